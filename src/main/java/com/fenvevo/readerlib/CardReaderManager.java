package com.fenvevo.readerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.datecs.DatecsReaderDetector;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.PythiaReaderLibLogEvent;
import com.fenvevo.readerlib.model.ReaderParameters;

import org.greenrobot.eventbus.EventBus;

/**
 * A facade which hides all the card reader device related logics from the currently used application. It attaches
 * either a PIN+ device or a Datecs audio device and notifies about TRRS plug state changes.
 */
public class CardReaderManager {

    /**
     * Singleton created by Init() and cleared by destroy(). It is null until Init() runs.
     */
    private static CardReaderManager sInstance;

    private Context mContext;
    private BroadcastReceiver mReceiver = null;

    private OnTrrsStateChangeListener mOnTrrsStateChangeListener = null;
    private final EventBus mEventBus;
    private final boolean mIsInternalBuild;

    private CardReaderManager(Context context, EventBus eventBus, boolean isInternalBuild) {
        mContext = context;
        mEventBus = eventBus;
        mIsInternalBuild = isInternalBuild;
    }

    /**
     * @return the currently attached card reader device, or {@code null} if none is attached.
     */
    public CardReaderDevice getDevice() {
        return mCardReaderDevice;
    }

    /**
     * Cancels a pending Datecs detection and stops the current card reader device.
     */
    public void stopDevice() {
        // Cancel the detection task before stopping the device. Nulling the field makes a late
        // onPostExecute of that task fail its identity check and drop its result.
        if (mDatecsConnectionThread != null) {
            mDatecsConnectionThread.cancel(true);
            mDatecsConnectionThread = null;
        }
        if (mCardReaderDevice != null) {
            mCardReaderDevice.stop();
            mCardReaderDevice = null;
        }
    }

    public void disconnectDevice() {
        if (mCardReaderDevice != null) {
            mCardReaderDevice.disconnect();
        }
    }

    private CardReaderDevice mCardReaderDevice;
    private OnDeviceAttachedListener mDeviceAttachedListener;
    private AsyncTask<Void, Void, CardReaderDevice> mDatecsConnectionThread;

    /**
     * Sets the DeviceAttachedListener
     */
    public void setOnDeviceAttachedListener(OnDeviceAttachedListener listener) {
        mDeviceAttachedListener = listener;
    }

    /**
     * Initializes the {@link CardReaderManager}. You have to call the {@link #Init(Context, EventBus, boolean)} method
     * before using, but it's safe to call it multiple times.
     *
     * @param context the context to be used for Android Bus and BT adapter
     */
    public static void Init(Context context, EventBus eventBus, boolean isInternalBuild) {
        // Only the first call creates the instance. Later calls with a different context, bus or
        // flag are ignored until destroy() runs.
        if (sInstance == null) {
            sInstance = new CardReaderManager(context, eventBus, isInternalBuild);
        }
    }

    /**
     * Initializes the {@link CardReaderManager}. You have to call the {@link #Init(Context)} method
     * before using, but it's safe to call it multiple times. This one passes no EventBus and marks the build as
     * internal.
     *
     * @param context the context to be used for Android Bus and BT adapter
     */
    public static void Init(Context context) {
        // No event bus is supplied, and the build is flagged as internal.
        Init(context, null, true);
    }

    /**
     * @return the singleton instance of {@link CardReaderManager}.
     */
    public static CardReaderManager getInstance() {
        return sInstance;
    }

    public static void destroy() {
        if (sInstance != null) {
            // Clearing the listener unregisters the headset receiver before the instance is
            // dropped. The current device and any detection task are left as they are.
            sInstance.setOnTrrsStateChangeListener(null);
            sInstance = null;
        }
    }

    /**
     * @return the event bus used to post log events.
     */
    public EventBus getEventBus() {
        return mEventBus;
    }

    /**
     * @return a callback for the TRRS state changes.
     */
    public OnTrrsStateChangeListener getOnTrrsStateChangeListener() {
        return mOnTrrsStateChangeListener;
    }

    /**
     * Sets a handler for the card reader manager. Once set, the handler will notify you about changes in the connection
     * state of the Audio Magstripe Reader connected to the phone's TRRS switch.
     *
     * @param handler the handler to be notified on connection state changes. You can pass
     *                {@code null} to remove the current handler.
     */
    public void setOnTrrsStateChangeListener(OnTrrsStateChangeListener handler) {
        mOnTrrsStateChangeListener = handler;
        // The receiver is registered on the first non-null listener and unregistered when null is
        // passed. Swapping one listener for another keeps the existing registration.
        if (mReceiver == null && handler != null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean state = (intent.getExtras().getInt("state", 0) == 1);
                    boolean hasMic = (intent.getExtras().getInt("microphone", 0) == 1);
                    // The field is read at delivery time, so a listener replaced after
                    // registration still receives events.
                    if (mOnTrrsStateChangeListener != null) {
                        mOnTrrsStateChangeListener.onTrrs_StateChanged(state && hasMic);
                    }
                }
            };
            mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        } else if (mReceiver != null && mOnTrrsStateChangeListener == null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void attachPinPlusDevice(ReaderParameters readerParameters) {
        // The PIN+ path attaches on the calling thread. It has no detection task and does not call
        // the attach listener here.
        mCardReaderDevice = new PinPlusReaderDevice(this, CardReaderDevice.DeviceId.ID_PINPLUS, readerParameters);
        mCardReaderDevice.setDeviceName("PIN+");
        ((PinPlusReaderDevice) mCardReaderDevice).attachDevice();
    }

    public void attachDatecsDevice() {
        // Keeping the task lets stopDevice() cancel it. Starting another attach replaces the
        // field, so the earlier task's result is discarded in onPostExecute.
        mDatecsConnectionThread = new DeviceConnectionThread();
        mDatecsConnectionThread.execute();
    }

    private class DeviceConnectionThread extends AsyncTask<Void, Void, CardReaderDevice> {

        @Override
        protected CardReaderDevice doInBackground(Void... params) {
            DatecsReaderDetector datecsReaderDetector = new DatecsReaderDetector(getContext(), CardReaderManager.this);
            return datecsReaderDetector.getConnectedDevice();
        }

        @Override
        protected void onPostExecute(CardReaderDevice result) {
            // Identity check: a task that was cancelled or superseded no longer matches the field.
            if (this != mDatecsConnectionThread) {
                // canceled before onPostExecute was called
                return;
            }
            // We can still notify about empty card reader device being returned
            deviceAttached(result);
        }
    }

    public void deviceAttached(CardReaderDevice device) {
        // Results arriving after destroy() are dropped.
        if (sInstance == null)
            return;

        mCardReaderDevice = device;
        // The attach listener must be set before any attach. It is called even when detection
        // returns null.
        mDeviceAttachedListener.onDeviceAttached(mCardReaderDevice);
    }

    /**
     * Posts reader related log events on the event bus. The event is always posted from the main thread.
     *
     * @param event the event to be logged.
     */
    public void logToBackend(final BackendLogEvent event) {
        // On the main thread the event is posted directly. Otherwise it is handed to the main
        // looper, so subscribers always see it on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            getEventBus().post(event);
        } else {
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    getEventBus().post(event);
                }
            });
        }
    }

    /**
     * Posts reader related log events on the event bus. In contrast to the previous log method, this posts on the
     * calling thread.
     *
     * @param event the event to be logged.
     */
    public void logToPythia(PythiaReaderLibLogEvent event) {
        // Posts on the caller's thread, with no looper switch.
        getEventBus().post(event);
    }

    public boolean isInternalBuild() {
        return mIsInternalBuild;
    }

    /**
     * This listener will be notified when the headset plug state changes.
     */
    public interface OnTrrsStateChangeListener {
        public void onTrrs_StateChanged(boolean isPlugged);
    }

    public interface OnDeviceAttachedListener {
        public void onDeviceAttached(CardReaderDevice device);
    }


}
