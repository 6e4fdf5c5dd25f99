/*
 * Runs one Bluetooth LE device search as a series of scan rounds and collects the devices it sees.
 * Each round runs on its own worker thread. Subclasses start and stop the radio scan and pass each
 * sighting to onNewResult. Each round is stopped by a timeout, by an outside stopScan, or by
 * abortScan when Bluetooth turns off. Stopping goes from stopScan, to MSG_STOP on the worker, to
 * handleStop, to a listener posted back on the main thread. When this scanner is its own stop
 * listener, onScanStopped either starts another round or delivers the sorted devices to the
 * callback.
 */
package com.fenvevo.merchant.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class BaseBtSmartScanner implements Handler.Callback, BtSmartScanner, BtSmartScanner.ScanStopListener
{
    /**
     * Number of rounds run before an empty result is delivered. With the 3000 ms period, a search
     * that finds nothing lasts about 15 s before the callback gets an empty list.
     */
    private static final int MAX_SCAN_ATTEMPTS = 5;

    /**
     * Length of one round in milliseconds, counted from startScan to the timeout runnable's
     * stopScan.
     */
    private static final int SCAN_PERIOD = 3 * 1000; // 3sec

    /**
     * Signal floor in dBm. A sighting at -90 is dropped, while one at exactly -85 is kept.
     */
    private static final int RSSI_THRESHOLD = -85;

    /**
     * Codes for the messages that drive the worker handler.
     */
    private static final int MSG_START = 1;
    private static final int MSG_NEW_RESULT = 2;
    private static final int MSG_STOP = 3;

    protected List<UUID> mServicesUuids;
    protected String mPreviousAddress;

    protected BluetoothAdapter mBluetoothAdapter;
    protected BtSmartScanner.Callback mCallback;

    /**
     * Devices kept in this set carry over between retry rounds. It is cleared only after delivery
     * or after a stop that came from outside.
     */
    private final Set<ScannedPinPlusBluetoothDevice> mDevices = new HashSet<>();

    /**
     * Worker-thread handler. It and the timeout handler are rebuilt by each startScan and set to
     * null by handleStop.
     */
    private Handler mHandler;
    private Handler mTimeoutHandler;
    private HandlerThread mHandlerThread;
    /**
     * Listener to notify once the worker has stopped. It is either this scanner (timeout or abort)
     * or an outside caller.
     */
    private ScanStopListener mScanStopListener;

    private BluetoothReceiver mBluetoothReceiver;

    protected BaseBtSmartScanner(final List<UUID> serviceUuids, final String previousAddress)
    {
        mServicesUuids = serviceUuids;
        mPreviousAddress = previousAddress;
        final BluetoothManager btManager = (BluetoothManager) CoreState.Instance().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter can be null on hardware without Bluetooth; the subclasses check for that
        // before use.
        mBluetoothAdapter = btManager.getAdapter();
    }

    /**
     * Set from startScan until stopScan. It blocks a second start or stop and makes onNewResult
     * drop late sightings.
     */
    private boolean mIsScanning;

    @Override
    public synchronized void startScan(final BtSmartScanner.Callback callback)
    {
        ensureMainThread();
        if (mIsScanning)
        {
            Log.w("Scanning already in progress");
            return;
        }

        mIsScanning = true;
        mCallback = callback;
        // Each round needs a fresh thread, because handleStop quits the previous one.
        mHandlerThread = new HandlerThread("BT-Scanner");
        this.mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), this);
        // With no looper given, this handler binds to the main looper, so the timeout runs on the
        // main thread as stopScan requires.
        mTimeoutHandler = new Handler();
        // Cleared at each round start, so only an abort during the current round stops the
        // retries.
        mIsAborted = false;
        installTimeout();
        registerBluetoothReceiver();
        mHandler.obtainMessage(MSG_START, callback).sendToTarget();
    }

    @Override
    public synchronized void stopScan(final ScanStopListener listener)
    {
        ensureMainThread();
        if (!mIsScanning)
        {
            Log.w("Scanning already stopped");
            // The listener is called even when nothing is running, so a caller waiting on it
            // always goes on.
            listener.onScanStopped();
            return;
        }
        // Cleared first so that sightings arriving now and the pending timeout both become no-ops.
        mIsScanning = false;
        mScanStopListener = listener;
        unregisterBluetoothReceiver();

        if (mHandlerThread == null || !mHandlerThread.isAlive())
        {
            Log.e("BT-Scanner randomly died");
            // The worker can no longer handle MSG_STOP, so the listener is told right away; the
            // subclass stop() is not called on this path.
            listener.onScanStopped();
            return;
        }
        else
        {
            mHandler.obtainMessage(MSG_STOP).sendToTarget();
        }
    }

    private int mScanCount;
    private boolean mIsAborted;

    @Override
    public void onScanStopped()
    {
        // mCallback is null once results have gone out, so a late stop cannot deliver them twice.
        if (mCallback != null)
        {
            mScanCount++;
            // Worked case with no devices and no abort: counts 1 to 4 start a new round, and count
            // 5 delivers an empty list. One kept device, or an abort, delivers after the current
            // round.
            if (!mIsAborted && mDevices.isEmpty() && mScanCount != MAX_SCAN_ATTEMPTS)
            {
                startScan(mCallback);
            }
            else
            {
                final List<ScannedPinPlusBluetoothDevice> results = new ArrayList<>(mDevices);
                // Sorted by the natural order of ScannedPinPlusBluetoothDevice.
                Collections.sort(results);
                mCallback.onScanResult(results);
                mCallback = null;
                mScanCount = 0;
                mDevices.clear();
            }
        }
    }

    /**
     * Both hooks run on the worker thread: start() on MSG_START, and stop() from within
     * handleStop.
     */
    protected abstract void start();

    protected abstract void stop();

    private void installTimeout()
    {
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Passing this as the listener routes the end of the round into onScanStopped,
                // which decides between a retry and delivery.
                if (mIsScanning)
                {
                    stopScan(BaseBtSmartScanner.this);
                }
            }
        };

        mTimeoutHandler.postDelayed(runnable, SCAN_PERIOD);
    }

    private void ensureMainThread()
    {
        if (Looper.getMainLooper() != Looper.myLooper())
        {
            throw new IllegalStateException("Must be called from main thread");
        }
    }

    @Override
    public boolean handleMessage(final Message msg)
    {
        // throws on unknown message codes
        translateMessage(msg.what);
        switch (msg.what)
        {
            case MSG_NEW_RESULT:
                handleNewResult((ScannedPinPlusBluetoothDevice) msg.obj);
                return true;
            case MSG_START:
                start();
                return true;
            case MSG_STOP:
                handleStop();
                return true;
            default:
                return false;
        }
    }

    private String translateMessage(final int what)
    {
        switch (what)
        {
            case MSG_NEW_RESULT:
                return "MSG_NEW_RESULT";
            case MSG_START:
                return "MSG_START";
            case MSG_STOP:
                return "MSG_STOP";
            default:
                throw new IllegalStateException("unknown message: " + what);
        }
    }

    /**
     * Called from the subclasses' scan callbacks. It shares the object lock with startScan,
     * stopScan and handleStop.
     */
    protected synchronized void onNewResult(final BluetoothDevice result, final int rssi, final UUID serviceUUID)
    {
        if (mIsScanning)
        {
			ScannedPinPlusBluetoothDevice scannedDevice = new ScannedPinPlusBluetoothDevice(result.getName(), result.getAddress(), serviceUUID, rssi);
			mHandler.obtainMessage(MSG_NEW_RESULT, scannedDevice).sendToTarget();
        }
    }

    private void handleNewResult(final ScannedPinPlusBluetoothDevice scannedDevice)
    {
        // Only entries with both a name and an address can be kept.
        if (scannedDevice.getName() != null && scannedDevice.getAddress() != null)
        {
            if (scannedDevice.getRssi() < RSSI_THRESHOLD)
            {
                // signal too weak
                return;
            }

            // devices already detected are ignored by the set
            mDevices.add(scannedDevice);
        }
        else
        {
            Log.e("Device information incomplete");
        }
    }

    private synchronized void handleStop()
    {
        // Drops the pending timeout and any queued MSG_NEW_RESULT, so nothing from this round runs
        // after the stop.
        mTimeoutHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mTimeoutHandler = null;
        stop();

        final Handler handler = new Handler(Looper.getMainLooper());
        // Posted to the main thread, because the listener may call startScan, which throws on any
        // other thread.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mScanStopListener != BaseBtSmartScanner.this)
                {
                    // stopped from outside: the own hook below does not run, so the next scan starts afresh
                    mDevices.clear();
                    mScanCount = 0;
                }
                mScanStopListener.onScanStopped();
                mScanStopListener = null;
            }
        });

        // quit lets this message finish; later messages for this looper are not handled.
        mHandlerThread.quit();
        mHandlerThread = null;
    }

    private class BluetoothReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Reacting already at TURNING_OFF stops the scan before the adapter is fully off.
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF)
                {
                    // bluetooth off -> we reset everything
                    abortScan();
                }
            }
        }
    }

    /**
     * Registered once per startScan and unregistered in stopScan, so the two calls stay paired.
     */
    protected void registerBluetoothReceiver()
    {
        mBluetoothReceiver = new BluetoothReceiver();
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        CoreState.Instance().getContext().registerReceiver(mBluetoothReceiver, filter);
    }

    protected void unregisterBluetoothReceiver()
    {
        CoreState.Instance().getContext().unregisterReceiver(mBluetoothReceiver);
        mBluetoothReceiver = null;
    }

    protected void abortScan()
    {
        // The flag makes onScanStopped deliver what has been collected instead of starting another
        // round.
        mIsAborted = true;
        stopScan(BaseBtSmartScanner.this);
    }
}
