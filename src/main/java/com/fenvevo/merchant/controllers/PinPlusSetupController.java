/*
 * Runs one connection attempt at a time. startDeviceScan or onBtSmartDeviceSelected reset the
 * retry count and call connect, which registers on the bus and starts detection; the event
 * subscriber then steps through reader events until postResult ends the attempt. A GMX on the
 * audio cable is detected only once plugged in, through the hot plug event or the delayed plug
 * check. Once ready, it first gets com parameters from the Manchester preferences, and its device
 * info is requested only after their result; other readers ask for device info straight away.
 * stopConnecting, called by postResult and unregister, removes the pending plug check and
 * unregisters.
 */
package com.fenvevo.merchant.controllers;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.SetCommParamsResultEvent;
import com.fenvevo.merchant.events.PinPlusConnectionResultEvent;
import com.fenvevo.merchant.events.PinPlusConnectionRetryEvent;
import com.fenvevo.merchant.events.PinPlusResultEvent;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Drives the connection part of the PIN+ setup: finds readers over Bluetooth LE (the scan result is
 * posted by the {@link PinPlusBTSmartDiscoveryController}), asks for USB access to an Air, connects
 * to the chosen reader over Bluetooth, the audio cable or USB, reads its device info and keeps the
 * reader's settings in the preferences. The outcome is posted sticky as a
 * {@link PinPlusConnectionResultEvent}; a retried attempt is announced with a
 * {@link PinPlusConnectionRetryEvent}.
 */
public class PinPlusSetupController {

    /**
     * Counts retries after the first failed detection, so one attempt runs at most three
     * detections: failures at counts 0 and 1 retry, and the failure at count 2 posts FAILURE.
     */
    private static final int MAX_CONNECTION_RETRIES = 2;
    /**
     * How long connect waits for the plug state when the audio reader is not yet reported as
     * plugged in.
     */
    private static final long AUDIO_PLUG_WAIT_MS = 1500;
    /**
     * Passed as the first argument of setComParameters when a GMX on the cable becomes ready.
     */
    private static final int PRE_CARRIER_MS = 30;
    // GMX firmware before this version speaks the fixed speed audio protocol; an update from it
    // moves the reader to the negotiable Manchester link
    private static final int FIRST_MANCHESTER_FIRMWARE_VERSION = 0x01002000;

    @Inject
    ReaderLibManager mReaderLibManager;

    /**
     * Created without a Looper, so it uses the looper of the constructing thread, and the delayed
     * plug check runs on that thread.
     */
    private final Handler mHandler = new Handler();

    private ReaderType mReaderType;
    private ConnectionMode mConnectionMode;
    /**
     * Starts empty and is weak, so the activity is not held; isLocationEnabled falls back to the
     * app context when no activity is set.
     */
    private WeakReference<PinPlusSetupActivity> mActivityReference = new WeakReference<>(null);
    /**
     * Null until it is set, or until the first Bluetooth scan takes the singleton.
     */
    private PinPlusBTSmartDiscoveryController mDiscoveryController;
    private ScannedPinPlusBluetoothDevice mSelectedDevice;
    /**
     * Set on a successful connection and kept afterwards, so isLegacyAudioFirmware can still read
     * it later.
     */
    private CardReaderDeviceInfo mCardReaderDeviceInfo;
    /**
     * True exactly while this object is registered on the bus for an attempt.
     */
    private boolean mConnecting;
    /**
     * Counts retries of the current attempt; it is reset by startDeviceScan and
     * onBtSmartDeviceSelected, not by connect.
     */
    private int mConnectionRetries;

    @Inject
    public PinPlusSetupController() {
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }

    public void setReaderType(ReaderType readerType) {
        mReaderType = readerType;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public void setConnectionMode(ConnectionMode connectionMode) {
        mConnectionMode = connectionMode;
    }

    public void setActivityReference(PinPlusSetupActivity activity) {
        mActivityReference = new WeakReference<>(activity);
    }

    public PinPlusBTSmartDiscoveryController getPinPlusBTSmartDiscoveryController() {
        return mDiscoveryController;
    }

    public void setPinPlusBTSmartDiscoveryController(PinPlusBTSmartDiscoveryController discoveryController) {
        mDiscoveryController = discoveryController;
    }

    public CardReaderDeviceInfo getCardReaderDeviceInfo() {
        return mCardReaderDeviceInfo;
    }

    /**
     * @return whether the chosen Bluetooth reader is a PIN+ lite, null if no reader was chosen
     */
    public Boolean isPinPlusLiteSelected() {
        // Boxed, so callers can tell no choice (null) apart from false.
        return mSelectedDevice == null ? null : mSelectedDevice.isPinPlusLite();
    }

    /**
     * @return true if the reader connected over the audio cable runs firmware from before the
     * Manchester link
     */
    public boolean isLegacyAudioFirmware() {
        // Null device info or a null firmware number counts as not legacy; only a GMX on the cable
        // whose firmware number is below the constant is legacy.
        return mReaderType == ReaderType.PINPLUS_GMX && mConnectionMode == ConnectionMode.CABLE
                && mCardReaderDeviceInfo != null && mCardReaderDeviceInfo.getFirmwareVersionInt() != null
                && mCardReaderDeviceInfo.getFirmwareVersionInt() < FIRST_MANCHESTER_FIRMWARE_VERSION;
    }

    public void onAirUsbSelected() {
        new AirUsbDiscoveryController().discover();
    }

    /**
     * Bluetooth: scans for readers, unless the known reader is reconnected after a firmware update.
     * Cable and USB: connects to the reader.
     */
    public void startDeviceScan(ReaderType readerType, ConnectionMode connectionMode, boolean firmwareUpdateMode) {
        // Type and mode are stored first because the event handlers and connect read them later.
        mReaderType = readerType;
        mConnectionMode = connectionMode;
        mConnectionRetries = 0;
        // In firmware update mode a Bluetooth reader is not scanned for and goes straight to
        // connect, as cable and USB do.
        if (connectionMode == ConnectionMode.BLUETOOTH_SMART && !firmwareUpdateMode) {
            // postResult posts LOCATION_DISABLED here without this object ever having registered;
            // stopConnecting then does nothing.
            if (!isLocationEnabled()) {
                postResult(PinPlusResultEvent.Result.LOCATION_DISABLED);
                return;
            }
            if (mDiscoveryController == null) {
                mDiscoveryController = PinPlusBTSmartDiscoveryController.getInstance();
            }
            // A null address scans for any reader of the type; the found readers are posted on the
            // bus by the discovery controller, not returned here.
            mDiscoveryController.startScan(readerType, null);
            return;
        }
        connect();
    }

    /**
     * Keeps the chosen reader as the one to use and connects to it.
     */
    public void onBtSmartDeviceSelected(ScannedPinPlusBluetoothDevice device) {
        // Kept for isPinPlusLiteSelected.
        mSelectedDevice = device;
        final PreferencesManager preferences = CoreState.Instance().getUserPreferences();
        // The name is stored per reader type; an Air keeps its address, pin pad and 3G flags, and
        // any other type keeps the GMX address and the variant flags.
        preferences.setPinPlusBluetoothDeviceName(mReaderType, device.getName());
        if (mReaderType == ReaderType.PINPLUS_AIR) {
            preferences.setPinPlusAirBtSmartAddress(device.getAddress());
            preferences.setPinPlusAirHasPinPad(device.isAirPin());
            preferences.setThreeG(device.isThreeG());
        } else {
            preferences.setPinPlusGmxBtSmartAddress(device.getAddress());
            preferences.setPinPlusIsWubleReader(device.isPinPlusWuble());
            preferences.setPinPlusIsPinCSRReader(device.isPinPlusCSR());
            preferences.setPinPlusIsPinLiteReader(device.isPinPlusLite());
        }
        // Each newly chosen reader starts with a full set of retries.
        mConnectionRetries = 0;
        connect();
    }

    public void abortBtScan(PinPlusBTSmartDiscoveryController.ScanAbortListener listener) {
        PinPlusBTSmartDiscoveryController.abortScan(listener);
    }

    public void forgetDevice() {
        mReaderLibManager.forgetDevice();
    }

    public void unregister() {
        stopConnecting();
    }

    private void connect() {
        // Registers only once per attempt, because greenrobot EventBus throws when an object is
        // registered twice.
        if (!mConnecting) {
            CoreState.getBus().register(this);
            mConnecting = true;
        }
        // Any earlier device is dropped so that detection starts from a clean state.
        mReaderLibManager.forgetDevice();
        // Only the GMX on the audio cable depends on the plug state; other combinations detect at
        // once.
        if (mReaderType == ReaderType.PINPLUS_GMX && mConnectionMode == ConnectionMode.CABLE) {
            mReaderLibManager.installHotPlugListener();
            if (mReaderLibManager.isDevicePluggedIn()) {
                detect();
            } else {
                // the plug state arrives shortly after the listener is installed
                mHandler.postDelayed(mCheckAudioPlugRunnable, AUDIO_PLUG_WAIT_MS);
            }
            return;
        }
        detect();
    }

    /**
     * Fires once after the wait; if the reader is still unplugged, the attempt ends with
     * NO_AUDIO_DEVICE_CONNECTED.
     */
    private final Runnable mCheckAudioPlugRunnable = new Runnable() {
        @Override
        public void run() {
            if (mReaderLibManager.isDevicePluggedIn()) {
                detect();
            } else {
                postResult(PinPlusResultEvent.Result.NO_AUDIO_DEVICE_CONNECTED);
            }
        }
    };

    private void detect() {
        // Removes the pending plug check, so a detection started by the hot plug event is not
        // followed by a second one from the delayed check.
        mHandler.removeCallbacks(mCheckAudioPlugRunnable);
        mReaderLibManager.detectCardReader(mReaderType, mConnectionMode);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderEvent(CardReaderEvent event) {
        // Events that arrive while no attempt runs are ignored.
        if (!mConnecting) {
            return;
        }
        // Expected order: ready, then the com parameters result (cable GMX only), then device
        // info, which completes the connection.
        if (event instanceof CardReaderReadyEvent) {
            onDeviceReady(((CardReaderReadyEvent) event).getDevice());
        } else if (event instanceof SetCommParamsResultEvent) {
            ((PinPlusReaderDevice) mReaderLibManager.getDevice()).deviceInfo();
        } else if (event instanceof PinPlusDeviceInfoEvent) {
            onConnected();
        } else if (event instanceof CardReaderHotPluggedEvent) {
            // Plugging in starts detection; unplugging ends the attempt at once, without retries.
            if (((CardReaderHotPluggedEvent) event).getPluggedIn()) {
                detect();
            } else {
                postResult(PinPlusResultEvent.Result.NO_AUDIO_DEVICE_CONNECTED);
            }
        } else if (event instanceof CardReaderNotFoundEvent || event instanceof CardReaderErrorEvent) {
            onConnectionFailed(event);
        }
    }

    private void onDeviceReady(CardReaderDevice device) {
        if (!(device instanceof PinPlusReaderDevice)) {
            // A ready device that is not a PIN+ counts as a failed attempt and uses up a retry.
            onConnectionFailed(null);
            return;
        }
        final PinPlusReaderDevice pinPlusDevice = (PinPlusReaderDevice) device;
        // For a GMX on the cable, device info is requested in the SetCommParamsResultEvent branch
        // after the reader confirms these parameters.
        if (mReaderType == ReaderType.PINPLUS_GMX && mConnectionMode == ConnectionMode.CABLE) {
            // the reader answers over audio at the speed kept from the last negotiation
            pinPlusDevice.setComParameters(PRE_CARRIER_MS,
                    CoreState.Instance().getUserPreferences().getManchesterPreferences().getRxDivider());
        } else {
            pinPlusDevice.deviceInfo();
        }
    }

    private void onConnected() {
        // Stored before postResult, which passes the info on only with SUCCESS.
        mCardReaderDeviceInfo = mReaderLibManager.getDevice().getDeviceInfo();
        if (mReaderType == ReaderType.PINPLUS_AIR) {
            // The connection mode of an Air is saved only after a successful connection.
            CoreState.Instance().getUserPreferences().setPinPlusAirConnectionMode(mConnectionMode);
        }
        postResult(PinPlusResultEvent.Result.SUCCESS);
    }

    private void onConnectionFailed(CardReaderEvent event) {
        Log.w("PIN+ connection attempt failed: " + event);
        mReaderLibManager.forgetDevice();
        // A retry calls detect directly, without connect's plug wait, and announces itself with a
        // retry event first.
        if (mConnectionRetries < MAX_CONNECTION_RETRIES) {
            mConnectionRetries++;
            CoreState.getBus().post(new PinPlusConnectionRetryEvent());
            detect();
            return;
        }
        postResult(PinPlusResultEvent.Result.FAILURE);
    }

    private void postResult(PinPlusResultEvent.Result result) {
        // Stops first, then posts sticky, so a screen that subscribes after the attempt ended
        // still receives the outcome.
        stopConnecting();
        CoreState.getBus().postSticky(new PinPlusConnectionResultEvent(result,
                result == PinPlusResultEvent.Result.SUCCESS ? mCardReaderDeviceInfo : null));
    }

    private void stopConnecting() {
        mHandler.removeCallbacks(mCheckAudioPlugRunnable);
        if (mConnecting) {
            CoreState.getBus().unregister(this);
            mConnecting = false;
        }
    }

    /**
     * Bluetooth LE scans find nothing while the location services are off (Android 6 and later).
     */
    private boolean isLocationEnabled() {
        // Before Android 6 the location check is skipped and scanning proceeds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        final Context context = mActivityReference.get() != null
                ? mActivityReference.get() : CoreState.Instance().getContext();
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without a LocationManager, the scan is allowed to run.
        if (locationManager == null) {
            return true;
        }
        // From Android 9 the overall location switch is read; before that, either the GPS or the
        // network provider being on is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
