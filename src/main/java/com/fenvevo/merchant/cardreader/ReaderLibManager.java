/*
 * Wraps the card reader library's singleton manager so the rest of the app can find, connect,
 * drive and power off one card reader at a time, and turns the reader's callbacks into events on
 * the app bus. Detection starts in detectCardReader or from a headphone-jack plug change, hands
 * typed parameters to the library, and ends when the attach listener starts the device with a
 * fresh OnCardReaderListener whose onReady posts CardReaderReadyEvent. Command methods pick the
 * device-specific call by checking the device's runtime type. The detection flag, plug state and
 * shut-down flag are shared by the listener callbacks and the public methods, and forgetDevice
 * resets them.
 */
package com.fenvevo.merchant.cardreader;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.BtSmartScannerFactory;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.LogType;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.cardreader.events.CardDetailsReceivedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.cardreader.events.CardStatusResultEvent;
import com.fenvevo.merchant.cardreader.events.DisplayedTextPleaseWaitResultEvent;
import com.fenvevo.merchant.cardreader.events.EchoResultEvent;
import com.fenvevo.merchant.cardreader.events.FirmwareInfoReceivedEvent;
import com.fenvevo.merchant.cardreader.events.LoadFileResultEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.PrepareFileLoadResultEvent;
import com.fenvevo.merchant.cardreader.events.ProtectedModeEnteredEvent;
import com.fenvevo.merchant.cardreader.events.SetCommParamsResultEvent;
import com.fenvevo.merchant.cardreader.events.WaitForCardResultEvent;
import com.fenvevo.merchant.events.PythiaLogEvent;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.BtSmartScanner;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.LogUtils;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.util.PinPlusUtils;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderLibManager
{
    /**
     * How long, in milliseconds, scanForAirs lets the Bluetooth Smart scan run before it stops the
     * scan and attaches the reader.
     */
    private static final int AIR_3G_READER_SCAN_BEFORE_CONNECTION_MS = 1000;
    /**
     * Encoded reader command, passed unchanged as the only entry of the list given to
     * processMessages by showDefaultMessageOnPinPlusDevice.
     */
    private static final String PINPLUS_SHOW_DEFAULT_MESSAGE = "ABUBAQsAAAABAAtTdW1VcCBQSU4rAP8A";
    /**
     * Encoded reader command sent by powerOffPinPlusDevice; its response is what lets
     * onProcessedMessage drop the device.
     */
    private static final String PINPLUS_DEVICE_POWER_OFF_COMMAND = "AAIBAQ4=";
    /**
     * Per-message timeout in milliseconds, paired with each command in processMessages; it is used
     * for the default-message command as well as for power off.
     */
    private static final int PINPLUS_DEVICE_POWER_OFF_TIMEOUT_MS = 5000;
    private static ReaderLibManager sInstance;

    /**
     * Adjusts the device's audio volume, since readers on the headphone jack need maximum volume
     * before they can be detected or woken.
     */
    protected AudioVolumeManager mAudioManager;
    /**
     * Listener passed to the current device's start call; kept so a later attach of an already
     * ready device can replay onReady on it instead of restarting it.
     */
    private CardReaderDevice.OnCardReaderListener mDeviceListener;
    /**
     * Last plug state reported by the jack listener; cable detection of non-Air readers returns
     * early while this is false.
     */
    private boolean mIsDevicePluggedIn;
    /**
     * Set when detectCardReader hands work to the library and cleared by onReady, by the reuse
     * path in the attach listener, or by forgetDevice; while set, further detectCardReader calls
     * return at once.
     */
    private boolean mDeviceDetectionInProgress;
    /**
     * Non-null only while a scan started by scanForAirs is running, which is how a second scan
     * request is turned away.
     */
    private BtSmartScanner mBtSmartScanner;
    /**
     * Set just before the power-off command is sent so the next processed-message callback forgets
     * the device.
     */
    private boolean mWasShutDownCommandSend;
    private CardReaderDeviceInfo mCurrentDeviceInfo;

    @Inject BtSmartScannerFactory mBtSmartScannerFactory;
    @Inject BluetoothHelper mBluetoothHelper;

    /**
     * Injects the fields first so the scanner factory and Bluetooth helper exist before any
     * detection, then starts the library with the app bus. mDeviceAttachedListener is a field
     * initializer, so it is already built when it is registered here.
     */
    @Inject
    protected ReaderLibManager(final Context context) {
        CoreState.Instance().inject(this);

        mAudioManager = new AudioVolumeManager(context);
        CardReaderManager.Init(context, CoreState.getBus(), false);

        CardReaderManager.getInstance().setOnDeviceAttachedListener(mDeviceAttachedListener);
    }

    public void stopFirmwareUpdate() {
        if (getDevice() instanceof DatecsTRRSChipReaderDevice) {
            ((DatecsTRRSChipReaderDevice) getDevice()).stopFirmwareUpdate();
        }
    }

    public int getVolumePercent() {
        // Integer percentage of the stream's maximum, rounded down: with current 7 and maximum 15
        // the result is 700 / 15 = 46.
        return (mAudioManager.getCurrentVolume() * 100) / mAudioManager.getMaxVolume();
    }

    /**
     * Lazy singleton: the first call creates the instance with the given context, and later calls
     * return it and ignore their argument.
     */
    @Deprecated
    public static ReaderLibManager getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new ReaderLibManager(context);
        }
        Log.v("returning instance: " + sInstance);

        return sInstance;
    }

    /**
     * Receives the library's result for every attach request, both new detections and the replay
     * that detectCardReader does for a device that is already ready.
     */
    private final CardReaderManager.OnDeviceAttachedListener mDeviceAttachedListener = new CardReaderManager.OnDeviceAttachedListener()
    {
        @Override
        public void onDeviceAttached(final CardReaderDevice device)
        {
            Log.v("onDeviceAttached() " + device);

            // A null device means the attach found nothing, so all detection state is reset and
            // listeners are told no reader was found.
            if (device == null) {
                // no device found, forget the last known one
                forgetDevice();

                CoreState.getBus().post(new CardReaderNotFoundEvent());
                return;
            }

            // device is already set up, reuse the existing listener
            if (isReadyToTransmit() && mDeviceListener != null) {

                // Calling onReady directly posts CardReaderReadyEvent again for subscribers
                // waiting on this detection, without restarting a running device.
                mDeviceListener.onReady(device);
                mDeviceDetectionInProgress = false;
                return;

            }

            // A new listener replaces any old one so callbacks from a previous device session are
            // not routed through stale state; its onReady will clear the detection flag.
            mDeviceListener = createCardReaderListener();
            device.start(mDeviceListener);
        }
    };

    /**
     * Installs at most one jack listener: if the library already holds one, whoever set it,
     * nothing is replaced.
     */
    public void installHotPlugListener() {
        if (CardReaderManager.getInstance().getOnTrrsStateChangeListener() != null) {
            return;
        }

        final CardReaderManager.OnTrrsStateChangeListener hotPlugListener = new CardReaderManager.OnTrrsStateChangeListener() {
            @Override
            public void onTrrs_StateChanged(boolean state) {
                ReaderLibManager.this.onPlugStateChanged(state);
            }
        };

        CardReaderManager.getInstance().setOnTrrsStateChangeListener(hotPlugListener);
    }

    public void clearHotPlugListener() {
        CardReaderManager.getInstance().setOnTrrsStateChangeListener(null);
    }

    private void onPlugStateChanged(final boolean isPlugged) {
        // Repeated reports of the same state are ignored, so volume changes and detection happen
        // only on a real change.
        if (mIsDevicePluggedIn == isPlugged) {
            return;
        }

        // The new state is stored before the checks below, so it stays correct even when a
        // Bluetooth reader is selected or audio permission is missing and nothing else happens.
        mIsDevicePluggedIn = isPlugged;

        if (CoreState.getReaderType() == null) {
            Log.i("Reader type is null");
            return;
        }

        if (CoreState.isBluetoothReaderSelected()) {
            return;
        }

        if (!hasAudioPermission()) {
            return;
        }

        // Any device from before the change is stopped and the detection flags are cleared, so
        // both plug and unplug start from a clean state.
        forgetDevice();

        if (mIsDevicePluggedIn) {
            try {
                setMaxVolume();
                // Detection over the cable is tried only if the volume actually reached maximum;
                // otherwise the plug event is still posted but no reader is searched for.
                if (isMaxVolume()) {
                    detectCardReader(CoreState.getReaderType(), ConnectionMode.CABLE);
                }
            } catch (final SecurityException e) {
                Log.e("Error setting volume " + e.getMessage());
            }
        } else {
            // On unplug the volume setting saved before it was maximised is restored.
            resetVolume();
        }

        // Posted only when the state changed and none of the early returns above were taken.
        CoreState.getBus().post(new CardReaderHotPluggedEvent(mIsDevicePluggedIn));
    }

    private boolean hasAudioPermission() {
        final int hasRecordAudioPermission = ContextCompat.checkSelfPermission(CoreState.Instance().getContext(), Manifest.permission.RECORD_AUDIO);
        return hasRecordAudioPermission == PackageManager.PERMISSION_GRANTED;
    }

    public void setMaxVolume() {
        mAudioManager.setMaxVolume();
    }

    public void resetVolume() {
        mAudioManager.restoreVolumeSetting();
    }

    public boolean isMaxVolume() {
        return mAudioManager.isMaxVolume();
    }

    /**
     * Stops the current device and drops the singleton so the next getInstance builds a new one;
     * the library manager is destroyed even when no instance exists.
     */
    public static void destroy()
    {
        if (sInstance != null) {
            sInstance.forgetDevice();
            sInstance = null;
        }

        CardReaderManager.destroy();
    }

    public boolean isDevicePluggedIn() {
        return mIsDevicePluggedIn;
    }

    public CardReaderDeviceInfo getCurrentDeviceInfo() {
        return mCurrentDeviceInfo;
    }

    /**
     * Synchronized so two callers cannot both pass the in-progress check and start two attaches. A
     * null reader type is a caller error and throws instead of returning.
     */
    public synchronized void detectCardReader(final ReaderType readerType, ConnectionMode connectionMode) {
        Log.v("detectCardReader() " + readerType + " / " + connectionMode);
        if (readerType == null) {
            throw new IllegalStateException("Reader type is null");
        }

        if (mDeviceDetectionInProgress) {
            return;
        }

        // has a device been attached previously, and are we able to transmit?
        if (getDevice() != null) {
            // A device that is still ready is reused by replaying the attach callback, which
            // reposts the ready event without any new connection work.
            if (isReadyToTransmit()) {
                mDeviceAttachedListener.onDeviceAttached(getDevice());
                return;
            }

            Log.e("Device found, but not ready to transmit. Cleaning up");
            // A device that exists but is not ready or not connected is stopped so the attach
            // below starts fresh.
            stopDevice();
        }

        // Cable readers other than the Air can only be found when something is plugged into the
        // jack, so without that there is nothing to detect and the flag stays clear.
        if (connectionMode == ConnectionMode.CABLE && readerType != ReaderType.PINPLUS_AIR && !mIsDevicePluggedIn) {
            return;
        }

        // Set before every branch below; on the scan path it stays set for the whole scan delay,
        // so repeated calls during the scan return at the check above.
        mDeviceDetectionInProgress = true;

        // This reader type needs no parameters and is attached through its own library call.
        if (readerType == ReaderType.CHIPSIG) {
            CardReaderManager.getInstance().attachDatecsDevice();
            return;
        }

        final ReaderParameters.Builder readerParametersBuilder = new ReaderParameters.Builder()
                .setConnectionMode(connectionMode)
                .setReaderType(readerType);

        // Every PIN+ path gets the saved Bluetooth name for this reader type, cable mode included.
        readerParametersBuilder.setBluetoothName(CoreState.Instance().getUserPreferences().getPinPlusBluetoothDeviceName(readerType));

        if (readerType == ReaderType.PINPLUS_GMX) {
            if (connectionMode == ConnectionMode.CABLE) {
                setPinPlusGmxCableReaderParameters(readerParametersBuilder);
            } else {
                setPinPlusGmxBtReaderParameters(readerParametersBuilder);
            }
        } else {
            // air
            if (connectionMode == ConnectionMode.BLUETOOTH_SMART) {
                // The saved address is set only for Bluetooth Smart; any Air request that reaches
                // this branch is treated as an Air, whatever its actual type.
                readerParametersBuilder.setAddress(CoreState.Instance().getUserPreferences().getPinPlusAirBtSmartAddress());
            }

            // scan before connecting unless the feature disables it
            if (!FeatureUtils.isFeatureEnabled("sumup_feature_no_scan_before_reconnect") && connectionMode == ConnectionMode.BLUETOOTH_SMART) {
                // When scanning is on, the attach happens later inside scanForAirs, so this method
                // returns without attaching.
                scanForAirs(readerParametersBuilder);
                return;
            }

        }
        // Reached for GMX in either mode, for non-GMX cable, and for Air over Bluetooth Smart when
        // the scan feature flag is on.
        CardReaderManager.getInstance().attachPinPlusDevice(readerParametersBuilder.create());

    }

    /**
     * Copies the saved Bluetooth address and the three hardware-variant flags from user
     * preferences, so the library can pick the right handling for the paired GMX reader.
     */
    private void setPinPlusGmxBtReaderParameters(final ReaderParameters.Builder readerParametersBuilder) {
        readerParametersBuilder.setAddress(CoreState.Instance().getUserPreferences().getPinPlusGmxBtSmartAddress());
        readerParametersBuilder.setIsWubleReader(CoreState.Instance().getUserPreferences().getPinPlusIsWubleReader());
        readerParametersBuilder.setIsPinCSR(CoreState.Instance().getUserPreferences().getPinPlusIsPinCSRReader());
        readerParametersBuilder.setIsPinLite(CoreState.Instance().getUserPreferences().getPinPlusIsPinLiteReader());
    }

    /**
     * Maximises volume and sends the audio wake-up before the attach, since the reader is reached
     * over the jack; the wake-up is skipped inside wakePinPlusAudio if the jack reports nothing
     * plugged.
     */
    private void setPinPlusGmxCableReaderParameters(final ReaderParameters.Builder readerParametersBuilder) {
        if (!isMaxVolume()) {
            setMaxVolume();
        }
        // send wake up signal to reader
        wakePinPlusAudio();

        // Transmit sample rate divider and voice-recognition mode come from stored Manchester
        // audio settings, so the audio link uses the stored setup for this device.
        ManchesterPreferences manchesterPreferences = CoreState.Instance().getUserPreferences().getManchesterPreferences();
        readerParametersBuilder.setTxSampleRateDivider(manchesterPreferences.getTxDivider());
        readerParametersBuilder.setUseVoiceRecognitionMode(manchesterPreferences.isUseVoiceRec());
    }

    /**
     * Drops any current device and detection state first, so a Bluetooth wake can run a full
     * detectCardReader instead of returning early on the in-progress flag or replaying a stale
     * device.
     */
    public void cleanAndWakePinPlusDevice() {
        forgetDevice();
        wakePinPlusDevice();
    }

    /**
     * Runs a fixed-length scan for Air service UUIDs and attaches only once the scan has fully
     * stopped. The found devices are not read here: the scan callback ignores its results.
     */
    private void scanForAirs(final ReaderParameters.Builder readerParametersBuilder) {
        if (mBtSmartScanner != null) {
            Log.w("scanForAirs() - scanning already in progress (probably consecutively from pressing back button and entering checkout again). Aborting.");

            return;
        }

        // Creating the scanner here also marks the scan as in progress until onScanStopped clears
        // it.
        mBtSmartScanner = mBtSmartScannerFactory.create(BtSmartAirTransport.PINPLUS_AIR_SERVICE_UUIDS, null);

        // end scan after a short period of time
        mBtSmartScanner.startScan(new BtSmartScanner.Callback() {
            @Override
            public void onScanResult(final List<ScannedPinPlusBluetoothDevice> scannedPinPlusReaders) {
            }
        });

        // The no-argument Handler binds to the calling thread's Looper, so this method must run on
        // a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mBtSmartScanner.stopScan(new BtSmartScanner.ScanStopListener() {
                    @Override
                    public void onScanStopped() {
                        // The scanner field is cleared before the attach, so a new scan can be
                        // started even if the attach result arrives later.
                        mBtSmartScanner = null;
                        CardReaderManager.getInstance().attachPinPlusDevice(readerParametersBuilder.create());
                    }
                });
            }
        }, AIR_3G_READER_SCAN_BEFORE_CONNECTION_MS);

    }

    /**
     * Does nothing unless a PIN+ reader is selected. The connection mode is read from the GMX
     * preference whatever the selected type is; cable mode means an audio wake-up, and any other
     * mode only acts when the Bluetooth Smart wake-up option is on.
     */
    public void wakePinPlusDevice() {
        if (!CoreState.isPinPlusSelected()) return;

        final ConnectionMode connectMode = CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode();
        if (connectMode == ConnectionMode.CABLE) {
            wakePinPlusAudio();
        }
        else if (CoreState.isWakeUpPinPlusBtSmartReader()) {
            // A Bluetooth wake-up needs both Bluetooth on and a saved device name; without either
            // there is nothing to connect to, so it returns quietly.
            if (!mBluetoothHelper.isBluetoothEnabled()) return;
            if (CoreState.Instance().getUserPreferences().getPinPlusBluetoothDeviceName(CoreState.getReaderType()) == null) return;
            detectCardReader(CoreState.getReaderType(), ConnectionMode.BLUETOOTH_SMART);
        }
    }

    public void wakePinPlusAudio() {
        // No audio wake-up is sent while nothing is plugged into the jack.
        if (!isDevicePluggedIn()) return;
        wakePinPlusAudioWithRetry();
    }

    /**
     * Tries the audio wake-up at most three times and stops at the first success; for example
     * fail, then success, means two calls. A third failure is dropped and nothing is reported.
     */
    private void wakePinPlusAudioWithRetry() {
        int retryCount = 0;
        boolean wakeUpSuccessful = false;
        while (!wakeUpSuccessful && retryCount < 3) {
            wakeUpSuccessful = PinPlusUtils.wakePinPlusAudio();
            retryCount ++;
        }
    }

    /**
     * Returns false when no device is ready. Only the TRRS chip reader issues a read; any other
     * ready device returns true without doing anything, and card details arrive later through
     * onReadComplete.
     */
    public boolean readCardInformation() {
        if (!isReadyToTransmit()) return false;

        if (getDevice() instanceof DatecsTRRSChipReaderDevice) {
            return ((DatecsTRRSChipReaderDevice)getDevice()).readCard();
        }

        return true;
    }

    /**
     * Returns false when not ready, otherwise the device's own result; the encrypted card data
     * arrives later through onEnteredProtectedMode. Device types that do not support it throw.
     */
    public boolean enterProtectedMode() throws UnsupportedReaderOperationException {
        if (!isReadyToTransmit()) return false;

        if (getDevice() instanceof DatecsEmvChipReaderDevice) {
            return ((DatecsEmvChipReaderDevice)getDevice()).enterProtectedMode();
        }
        if (getDevice() instanceof PinPlusReaderDevice) {
            return ((PinPlusReaderDevice)getDevice()).enterProtectedMode();
        }
        throw new UnsupportedReaderOperationException(getDevice(), DatecsEmvChipReaderDevice.class);
    }

    /**
     * The EMV chip reader gets the messages alone and ignores the timeouts, while a PIN+ device
     * gets them combined by Utils.merge, so for that path the two lists are expected to line up
     * entry by entry. Responses come back through onProcessedMessage.
     */
    public boolean processMessages(final List<String> encodedMessages, List<Integer> timeouts) throws UnsupportedReaderOperationException {
        if (!isReadyToTransmit()) {
            Log.e("Device not ready");
            return false;
        }

        if (getDevice() instanceof DatecsEmvChipReaderDevice) {
            return ((DatecsEmvChipReaderDevice)getDevice()).processMessage(encodedMessages);
        }
        if (getDevice() instanceof PinPlusReaderDevice) {
            return ((PinPlusReaderDevice)getDevice()).processMessages(Utils.merge(encodedMessages, timeouts));
        }

        throw new UnsupportedReaderOperationException(getDevice(), DatecsEmvChipReaderDevice.class);
    }

    /**
     * True means only that waiting was started; the outcome comes back through
     * onWaitingForCardResultDatecs or onWaitingForCardResultPinPlus as a WaitForCardResultEvent.
     */
    public boolean waitForCard() throws UnsupportedReaderOperationException {
        if (!isReadyToTransmit()) return false;

        if (getDevice() instanceof DatecsEmvChipReaderDevice) {
            ((DatecsEmvChipReaderDevice)getDevice()).waitForCard();
            return true;
        }
        if (getDevice() instanceof PinPlusReaderDevice) {
            ((PinPlusReaderDevice)getDevice()).waitForCard();
            return true;
        }

        throw new UnsupportedReaderOperationException(getDevice(), DatecsEmvChipReaderDevice.class);
    }

    public CardReaderDevice getDevice()
    {
        return CardReaderManager.getInstance().getDevice();
    }

    private void stopDevice()
    {
        CardReaderManager.getInstance().stopDevice();
    }

    /**
     * A device counts as usable only if it exists, reports ready and reports connected; failing
     * any one of these returns false.
     */
    public boolean isReadyToTransmit()
    {
        final CardReaderDevice device = getDevice();
        if (device == null) return false;
        if (!device.isReady()) return false;
        if (!device.isConnected()) return false;
        return true;
    }

    /**
     * Stops the device and resets the listener and all three flags, so the next detection starts
     * from nothing and the next attach builds a new listener.
     */
    public void forgetDevice()
    {
        stopDevice();
        mDeviceListener = null;
        mDeviceDetectionInProgress = false;
        mWasShutDownCommandSend = false;
    }

    public void disconnect() {
        CardReaderManager.getInstance().disconnectDevice();
    }

    /**
     * Each callback turns a device event into a bus event; onReady, onProcessedMessage and onError
     * also update this manager's state before posting.
     */
    private CardReaderDevice.OnCardReaderListener createCardReaderListener()
    {
        return new CardReaderDevice.OnCardReaderListener() {
            @Override
            public void onStarted(final CardReaderDevice device)
            {
            }

            @Override
            public void onReady(final CardReaderDevice device)
            {
                Log.d("Reader type: " + device.getDeviceId().getType());
                // A device whose type could not be found is rejected with an exception, so the
                // detection flag stays set and no ready event is posted.
                if (device.getDeviceId().getType() == CardReaderDevice.DeviceType.TYPE_UNKOWN) {
                    throw new IllegalStateException("Unknown device type");
                }

                mDeviceDetectionInProgress = false;
                // Device info is stored before the event is posted, so subscribers can read it
                // through getCurrentDeviceInfo.
                mCurrentDeviceInfo = device.getDeviceInfo();

                // send event
                final CardReaderReadyEvent event = new CardReaderReadyEvent(device);
                CoreState.getBus().post(event);
            }

            @Override
            public void onReadComplete(final CardReaderDevice device, final CardReaderDevice.CardInfo cardInfo)
            {
                CoreState.getBus().post(new CardDetailsReceivedEvent(cardInfo));
            }

            @Override
            public void onEnteredProtectedMode(final CardReaderDevice device, final ReaderResponse cardInfoEncrypted) {
                CoreState.getBus().post(new ProtectedModeEnteredEvent(cardInfoEncrypted));
            }

            @Override
            public void onDeviceInfoReceived(CardReaderDevice device) {
                Log.v("onDeviceInfoReceived() called: " + device.getDeviceInfo());
                CoreState.getBus().post(new PinPlusDeviceInfoEvent());
                Map<String, String> log = new HashMap<>();
                log.put("bt_cycle", "device_info");
                log.put("success", "true");
                // The reader name logged here is always the saved Air name, whatever reader type
                // produced the info.
                log.put("bt_sumup_reader_name", CoreState.Instance().getUserPreferences().getPinPlusBluetoothDeviceName(ReaderType.PINPLUS_AIR));
                log.put("bt_device_name", device.getDeviceInfo().getDeviceName());
                log.put("bt_device_firmware_version", device.getDeviceInfo().getFirmwareVersionString());
                log.put("bt_device_serial_number", device.getDeviceInfo().getSerialNumber());
                CoreState.getBus().post(new PythiaLogEvent(LogType.DEBUG, "BtCycle", log));
            }

            // Logs the failure twice: as a debug event on the bus and as a JSON message to the
            // backend. A JSONException while building the message drops the backend log without
            // notice.
            @Override
            public void onDeviceInfoError(PinPlusParseErrorException exc, ConnectionMode cnxMode) {
                Map<String, String> log = new HashMap<>();
                log.put("bt_cycle", "device_info");
                log.put("success", "false");
                CoreState.getBus().post(new PythiaLogEvent(LogType.DEBUG, "BtCycle", log));
                JSONObject message = new JSONObject();
                try {
                    message.put("identifier", "device_info_error");
                    message.put("message", exc.getMessage());
                    if (exc.getData() != null) {
                        // Raw reader bytes, if the exception carries them, are added as a hex
                        // string.
                        message.put("reader_response", HexUtils.bsToString(exc.getData()));
                    }
                    message.put("transport", cnxMode);
                    LogUtils.sendLogToBackend(message);
                } catch (JSONException e) {}
            }

            @Override
            public void onProcessedMessage(final CardReaderDevice device, final List<ReaderResponse> response)
            {
                // After a power-off command the device is forgotten before the response is posted,
                // so subscribers already see no ready device.
                if (mWasShutDownCommandSend) {
                    forgetDevice();
                }
                CoreState.getBus().post(new CardReaderResponseEvent(response));
            }

            @Override
            public void onWaitingForCardResultDatecs(CardReaderDevice device, Integer mProcessingResult) {
                Log.v("onWaitingForCardResultDatecs() called: mProcessingResult: " + mProcessingResult);
                CoreState.getBus().post(new WaitForCardResultEvent(mProcessingResult));
            }

            @Override
            public void onWaitingForCardResultPinPlus(CardReaderDevice device, ReaderResponse response) {
                Log.v("onWaitingForCardResultPinPlus() called: " + response.getBase64String());
                CoreState.getBus().post(new WaitForCardResultEvent(response));
            }

            @Override
            public void onCardStatusResult(final CardReaderDevice device, final ReaderResponse response) {
                CoreState.getBus().post(new CardStatusResultEvent(response));
            }

            @Override
            public void onError(final CardReaderDevice device, final List<ReaderResponse> deviceResponses, final ReaderError errorCode)
            {
                Log.v("onError event received. error code: " + errorCode);
                // For these two protected-mode errors a PIN+ device gets one attempt to leave
                // protected mode instead of the error being posted. The check runs only for these
                // codes and throws if the device is not ready or not a PinPlusReaderDevice.
                if ((errorCode == PinPlusReaderError.NOT_ALLOWED || errorCode == PinPlusReaderError.INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE)
                        && shouldPinPlusTryToLeaveProtectedMode()) {
                    leaveProtectedMode();
                    return;
                }
                // send event
                final CardReaderErrorEvent event = new CardReaderErrorEvent(errorCode, isReadyToTransmit(), deviceResponses);
                CoreState.getBus().post(event);
            }

            @Override
            public void onDisplayTextPleaseWait(final CardReaderDevice device) {
                CoreState.getBus().post(new DisplayedTextPleaseWaitResultEvent());
            }

            @Override
            public void onEchoResult(final CardReaderDevice device, final ReaderResponse response) {
                CoreState.getBus().post(new EchoResultEvent(response));
            }

            @Override
            public void onSetComParams(final CardReaderDevice device) {
                CoreState.getBus().post(new SetCommParamsResultEvent());
            }

            @Override
            public void onPrepareFileLoadResult(final CardReaderDevice device) {
                CoreState.getBus().post(new PrepareFileLoadResultEvent());
            }

            @Override
            public void onLoadFileResult(final CardReaderDevice device) {
                CoreState.getBus().post(new LoadFileResultEvent());
            }

            @Override
            public void onStopped(final CardReaderDevice cardReaderDevice) {

            }

            @Override
            public void onUpdateFirmwareInfo(final CardReaderDevice device, final UpdateDatecsFirmwareInfo firmwareInfo) {
                // Progress is sent as bytes sent and total bytes; for example 2048 of 8192 bytes
                // is a quarter done.
                CoreState.getBus().post(new FirmwareInfoReceivedEvent(firmwareInfo.getBytesSent(), firmwareInfo.getTotalBytes()));
            }
        };
    }

    /**
     * True until the current PIN+ device has marked an attempt to leave protected mode, which
     * limits recovery in onError to one try per device.
     */
    private boolean shouldPinPlusTryToLeaveProtectedMode() {
        if (!isReadyToTransmit()) {
            throw new IllegalStateException("Device not ready");
        }
        if (!(getDevice() instanceof PinPlusReaderDevice)) {
            throw new IllegalStateException("Not a PIN+ based reader");
        }
        PinPlusReaderDevice pinPlusReaderDevice = (PinPlusReaderDevice) getDevice();
        return !pinPlusReaderDevice.hasTriedToLeaveProtectedMode();
    }

    private void leaveProtectedMode() {
        if (!isReadyToTransmit()) {
            throw new IllegalStateException("Device not ready");
        }
        if (!(getDevice() instanceof PinPlusReaderDevice)) {
            throw new IllegalStateException("Not a PIN+ based reader");
        }
        PinPlusReaderDevice pinPlusReaderDevice = (PinPlusReaderDevice) getDevice();
        // The attempt is marked before any command is sent, so if leaving fails with the same
        // error, onError posts it instead of looping.
        pinPlusReaderDevice.setHasTriedToLeaveProtected(true);
        // use the stored leave command once if there is one, otherwise leave unencrypted
        String leaveProtectedModeCommand = CoreState.Instance().getUserPreferences().getLeaveProtectedModeCommand();
        if (leaveProtectedModeCommand == null) {
            pinPlusReaderDevice.leaveProtectedModeUnencrypted();
            return;
        }
        // A stored leave command is used once: it is cleared from preferences before being sent,
        // so a later recovery falls back to leaving unencrypted.
        CoreState.Instance().getUserPreferences().setLeaveProtectedModeCommand(null);
        pinPlusReaderDevice.leaveProtectedMode(leaveProtectedModeCommand);
    }

    public void powerOffPinPlusDevice() {
        // The flag is set before sending because the response callback reads it; it is cleared
        // again if the command was not sent, so a later unrelated response does not drop the
        // device.
        mWasShutDownCommandSend = true;
        try {
            if (!processMessages(Collections.singletonList(PINPLUS_DEVICE_POWER_OFF_COMMAND), Collections.singletonList(PINPLUS_DEVICE_POWER_OFF_TIMEOUT_MS))) {
                mWasShutDownCommandSend = false;
            }
        } catch (UnsupportedReaderOperationException e) {
            mWasShutDownCommandSend = false;
            Log.e("Sending power off command failed.", e);
        }
    }

    /**
     * Sends one display command and ignores whether it was sent; an unsupported device type is
     * only logged.
     */
    public void showDefaultMessageOnPinPlusDevice() {
        try {
            processMessages(Collections.singletonList(PINPLUS_SHOW_DEFAULT_MESSAGE), Collections.singletonList(PINPLUS_DEVICE_POWER_OFF_TIMEOUT_MS));
        } catch (UnsupportedReaderOperationException e) {
            Log.e("Sending command failed.", e);
        }
    }

    /**
     * True between the start of a detection and its ready callback or reset, including the whole
     * delayed scan before an Air attach.
     */
    public boolean isDetectionInProgress() {
        return mDeviceDetectionInProgress;
    }

}
