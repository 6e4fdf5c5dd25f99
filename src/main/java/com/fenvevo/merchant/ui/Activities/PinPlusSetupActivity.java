/*
 * Runs the card reader setup screens. It reads the reader type and connection mode from the
 * launching intent and stores them in an injected setup controller, then starts either a Bluetooth
 * scan or a cable connection attempt. Results come back as event-bus events and controller
 * callbacks, and each one swaps in the next full-screen fragment. A successful connection goes
 * through speed negotiation (audio cable only), then a firmware check, possibly a firmware
 * download and upload, and ends on a success screen. Failures walk a troubleshooting sequence
 * driven by attempt and scan counters, and a log event with counters and the last screen is posted
 * when the setup closes.
 */
package com.fenvevo.merchant.ui.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Models.FirmwareUpdateInfoModel;
import com.fenvevo.merchant.Models.LogType;
import com.fenvevo.merchant.Models.SpeedNegotiationConfigurations;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.NetworkUtils;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController;
import com.fenvevo.merchant.controllers.PinPlusFirmwareUpdateController;
import com.fenvevo.merchant.controllers.PinPlusSetupController;
import com.fenvevo.merchant.controllers.SpeedNegotiationController;
import com.fenvevo.merchant.events.AirUsbConnectionEvent;
import com.fenvevo.merchant.events.AirUsbConnectionFailedEvent;
import com.fenvevo.merchant.events.PinPlusBluetoothScanResultEvent;
import com.fenvevo.merchant.events.PinPlusConnectionResultEvent;
import com.fenvevo.merchant.events.PinPlusConnectionRetryEvent;
import com.fenvevo.merchant.events.PinPlusFirmwareUpdateResultEvent;
import com.fenvevo.merchant.events.PinPlusResultEvent;
import com.fenvevo.merchant.events.PythiaLogEvent;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.BluetoothStateChangeHelper;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Fragments.PinPlusAirUnsupportedFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusBtMoreHelpFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusBtPairingFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusBtScanFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusBtSmartErrorFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusBtToggleFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusConnectCableFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusConnectFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusConnectionSuccessFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusErrorFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusFirmwareUploadCancelledFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusFirmwareUploadFailedFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusFirmwareUploadOngoingFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusModeFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusNoAirUsbDeviceFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusNoAudioCableFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusNoLocationFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusNoUsbCableFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusPowerOnFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusSelectBtSmartDiscoveryFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusSetupFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusSpeedNegotiationFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusUsbPermissionRequiredFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusVolumeFragment;
import com.fenvevo.merchant.ui.Views.MaterialProgressDialogBuilder;
import com.fenvevo.merchant.util.EnvironmentUtil;
import com.fenvevo.merchant.util.FirmwareUpdateUtil;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PinPlusSetupActivity extends SumUpBaseActivity {

    /**
     * Intent extra keys. Reader type and connection mode are required, and onSafeCreate throws if
     * either is absent; the caller string is read with getString and only ends up in the posted
     * logs.
     */
    public static final String EXTRA_CONNECTION_MODE = "connection_mode";
    public static final String EXTRA_READER_TYPE = "reader_type";
    public static final String EXTRA_CALLER = "caller";
    public static final int REQUEST_PINPLUS_SETUP = 1001;
    /**
     * Boolean extra read with getBoolean, so it is false when absent; getIntent does not set it.
     */
    public static final String EXTRA_FIRMWARE_UPDATE_MODE = "firmware_update_mode";
    /**
     * Cable troubleshooting screens, shown one per failed cable connection in this order, with
     * mFragmentIndex as the cursor. Index 0 is the mode screen, which showIntroForModeSwitch shows
     * directly and then skips past.
     */
    private static final Class[] FRAGMENTS_GMX_CABLE = {PinPlusModeFragment.class, PinPlusPowerOnFragment.class,
            PinPlusVolumeFragment.class, PinPlusErrorFragment.class};
    /**
     * Message names for the two log events posted by buildAndPostReaderSetupFlowLog and
     * buildAndPostBtResetScreenLog.
     */
    public static final String PYTHIA_MESSAGE_AIR_SETUP_FLOW = "AirSetupFlow";
    public static final String PYTHIA_MESSAGE_AIR_BT_RESET_SCREEN = "AirBtResetScreen";
    /**
     * Ids for the managed dialogs that onCreateDialog builds; they are shown with showDialog and
     * discarded with removeDialog, so each showDialog after a removeDialog builds a fresh dialog.
     */
    private static final int DIALOG_CONFIRM_FIRMWARE_UPDATE = 2;
    private static final int DIALOG_CHECKING_FOR_FIRMWARE_UPDATE = 3;
    private static final int DIALOG_DOWNLOADING_FIRMWARE = 4;

    /**
     * Cursor into FRAGMENTS_GMX_CABLE. resetFragmentCounter sets it back to 0 on a mode switch or
     * after a successful firmware update.
     */
    int mFragmentIndex;
    boolean mIsFirmwareUpdateMode;
    /**
     * Set once a back press starts closing the activity, so later back presses are ignored while
     * the asynchronous scan abort in cleanAndFinish is still pending.
     */
    private boolean mIsAlreadyBackPressed;
    /**
     * Bond-state receiver, created for AIR devices in onBtSmartDeviceSelected. Non-null means it
     * is registered; cleanAndFinish and onDestroy each unregister it and set it to null, so the
     * second of them skips it.
     */
    private BroadcastReceiver mBluetoothPairingReceiver;
    /**
     * True from startScan until a scan result arrives or onStop's abort callback runs; only
     * Bluetooth scans set it.
     */
    private boolean mIsScanRunning;
    /**
     * Set by the abort callback in onStop, so onStart restarts the interrupted scan once when the
     * user returns.
     */
    private boolean mWentToBackgroundDuringScanning;

    @Inject
    BluetoothHelper mBluetoothHelper;
    @Inject
    PinPlusFirmwareUpdateController mPinPlusFirmwareUpdateController;
    @Inject
    SpeedNegotiationController mSpeedNegotiationController;
    @Inject
    PinPlusSetupController mSetupController;
    @Inject
    EventTracker mTracker;
    @Inject
    ReaderLibManager mReaderLibManager;

    /**
     * Per-mode counters that drive the troubleshooting choice and feed tracking;
     * switchGmxConnectionMode resets both to 0.
     */
    private long mNumOfBluetoothScans;
    private long mNumOfConnectionAttempts;
    private boolean mWasBluetoothToggled;
    /**
     * Starts at 0 and is set to 1, 3 or 5 as the troubleshooting screens advance; reported as-is
     * in the setup-flow log.
     */
    private int mTroubleShootScore;
    private boolean mIsSetupFailing;
    private String mCaller;
    /**
     * Counters used only for the setup-flow log. Unlike the two per-mode counters above, nothing
     * resets them, so they cover the whole life of the activity.
     */
    private int mScanCount;
    private boolean mIsActivityPaused;
    /**
     * Set only through setLastScreen; onBackPressed checks it for the more-help screen's name.
     */
    private String mLastScreen;
    private int mConnectionAttemptCount;

    /**
     * Builds the launch intent with the three extras that onSafeCreate reads; both enums go in as
     * Serializable and are read back with getSerializable.
     */
    public static Intent getIntent(Context context, ReaderType readerType, ConnectionMode cableConnectionMode, String pinplusSetupCaller) {
        Intent intent = new Intent(context, PinPlusSetupActivity.class);
        intent.putExtra(EXTRA_READER_TYPE, readerType);
        intent.putExtra(EXTRA_CONNECTION_MODE, cableConnectionMode);
        intent.putExtra(EXTRA_CALLER, pinplusSetupCaller);
        return intent;
    }


    /**
     * The theme is set before super.onCreate so that it is in effect when views are inflated
     * later, including by setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.SumUpThemeLegacy_WithTranslucentActionBar);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        // Injection must run first, because every controller and helper used below is an injected
        // field.
        CoreState.Instance().inject(this);
        // Removed before registering because handleConnectionResult is a sticky subscriber;
        // without this it would receive a result left over from an earlier setup as soon as the
        // activity registers.
        CoreState.getBus().removeStickyEvent(PinPlusConnectionResultEvent.class);
        CoreState.getBus().register(this);
        getSupportActionBar().hide();
        setTitle(null);
        setContentView(R.layout.fragment_container_transparent);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Both required extras are checked before any controller is touched; a missing one throws
        // rather than falling back to a default.
        final Bundle extras = getIntent().getExtras();
        if (extras.get(EXTRA_READER_TYPE) == null) {
            throw new IllegalArgumentException("Missing reader type");
        }

        if (extras.get(EXTRA_CONNECTION_MODE) == null) {
            throw new IllegalArgumentException("Missing connection type");
        }

        final ReaderType readerType = (ReaderType) extras.getSerializable(EXTRA_READER_TYPE);
        final ConnectionMode connectionMode = (ConnectionMode) extras.getSerializable(EXTRA_CONNECTION_MODE);
        mCaller = extras.getString(EXTRA_CALLER);

        //initialize the setup controller
        mSetupController.setReaderType(readerType);
        mSetupController.setConnectionMode(connectionMode);
        mSetupController.setActivityReference(this);

        mIsFirmwareUpdateMode = extras.getBoolean(EXTRA_FIRMWARE_UPDATE_MODE);

        // An AIR reader over Bluetooth needs a BLE-capable phone. Without BLE, only the
        // unsupported screen is shown and no scan or connection is started.
        if (getReaderType() == ReaderType.PINPLUS_AIR
                && getConnectionMode() == ConnectionMode.BLUETOOTH_SMART
                && !mBluetoothHelper.isBTLECapable()) {
            showAirUnsupportedFragment();
            return;
        }

        // getConnectionMode reads back from the controller, so it reflects the mode that was just
        // set.
        switch (getConnectionMode()) {
            case BLUETOOTH_SMART:
                startBluetoothSetup();
                break;
            case CABLE:
                startCableSetup();
                break;
            // NOT_SET is turned into a concrete mode and stored in the controller here, so later
            // code that switches on the mode does not see NOT_SET from this path.
            case NOT_SET: {
                if (getReaderType() == ReaderType.PINPLUS_AIR) {
                    throw new IllegalStateException("NOT_SET not allowed for ReaderType AIR");
                }
                //auto-set connection mode based on device capability
                if (mBluetoothHelper.isBTLECapable()) {
                    mSetupController.setConnectionMode(ConnectionMode.BLUETOOTH_SMART);
                    startBluetoothSetup();
                } else {
                    // Without BLE the cable mode is chosen, and the mode intro screen is shown
                    // instead of starting a connection.
                    mSetupController.setConnectionMode(ConnectionMode.CABLE);
                    showIntroForModeSwitch();
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Illegal Argument: ConnectionMode " + getConnectionMode());
        }
    }

    /**
     * Shows the scan screen without animation, then starts discovery, which may replace it with
     * another screen straight away.
     */
    private void startBluetoothSetup() {
        showFragment(Fragment.instantiate(this, PinPlusBtScanFragment.class.getName()), false);
        handleConnectionRequest();
    }

    private void startCableSetup() {
        showFragment(Fragment.instantiate(this, PinPlusConnectCableFragment.class.getName()), false);
        handleConnectionRequest();
    }

    /**
     * In cable mode the mode screen is FRAGMENTS_GMX_CABLE[0], so the cursor moves past it first.
     * Example: the index goes from 0 to 1, so the next cable failure shows the power-on screen
     * instead of this one again.
     */
    private void showIntroForModeSwitch() {
        if (getConnectionMode() == ConnectionMode.CABLE) {
            mFragmentIndex++;
        }
        showSetupFragment(PinPlusModeFragment.class);
    }

    private void showAirUnsupportedFragment() {
        showSetupFragment(PinPlusAirUnsupportedFragment.class);
    }

    public void showBtHelpScreen() {
        showSetupFragment(PinPlusBtToggleFragment.class);
    }

    /**
     * Restarts a Bluetooth scan that onStop aborted. The flag is cleared first, so the restart
     * happens once per return.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mWentToBackgroundDuringScanning) {
            mWentToBackgroundDuringScanning = false;
            startScan();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActivityPaused = false;
        mTracker.screen("/pinplus_setup");
    }

    /**
     * Re-registers with the bus after onStop unregistered it. The first registration happens in
     * onSafeCreate, so together they keep registration paired with onStop.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        CoreState.getBus().register(this);
    }

    /**
     * While unregistered, bus results are not delivered, except the sticky connection result,
     * which arrives on restart. A running Bluetooth scan is aborted, and its callback marks the
     * scan for restart in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        CoreState.getBus().unregister(this);
        if (mIsScanRunning) {
            mSetupController.abortBtScan(new PinPlusBTSmartDiscoveryController.ScanAbortListener() {
                @Override
                public void onScanAborted() {
                    mIsScanRunning = false;
                    mWentToBackgroundDuringScanning = true;
                }
            });
        }
    }

    /**
     * Managed-dialog factory used by showDialog. The confirm dialog is returned without being
     * shown, while both progress dialogs are shown here and then returned. Any other id throws.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_CONFIRM_FIRMWARE_UPDATE: {
                // The message is built from the firmware info held by the update controller when
                // the dialog is first created.
                String message = FirmwareUpdateUtil.getFirmwareUpdateMessage(mPinPlusFirmwareUpdateController.getFirmwareInfo(), this);
                return new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(R.string.sumup_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTracker.event("PIN+", "firmware_notification", "from_setup_now");
                                startFirmwareDownload();
                            }
                        })
                        .setNegativeButton(getString(R.string.sumup_btn_later), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Calls cancel instead of dismiss, so a tap on "later" goes
                                // through the cancel listener and tracks the same event as a
                                // back-key cancel.
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mTracker.event("PIN+", "firmware_notification", "from_setup_later");
                            }
                        })
                        .create();
            }
            case DIALOG_CHECKING_FOR_FIRMWARE_UPDATE:
                dialog = getCancelableDialogBuilder(R.string.sumup_checking_firmware_info);
                break;
            case DIALOG_DOWNLOADING_FIRMWARE:
                dialog = getCancelableDialogBuilder(R.string.sumup_downloading_firmware);
                break;
            default:
                throw new RuntimeException("Unexpected Dialog id: " + id);
        }
        dialog.show();
        return dialog;
    }

    /**
     * Builds a cancelable progress dialog. Cancelling it abandons the whole setup through
     * cleanAndFinish, not just the dialog.
     */
    private Dialog getCancelableDialogBuilder(int resId) {
        return new MaterialProgressDialogBuilder(this)
                .setMessage(resId)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cleanAndFinish();
                    }
                })
                .create();
    }

    /**
     * Entry point for every connection attempt, including the reconnect after a successful
     * firmware update. In Bluetooth mode without BLE it only shows a message. When the USB variant
     * is selected in core state, the USB path runs first and discovery starts only on its
     * connection event; otherwise discovery starts at once.
     */
    public void handleConnectionRequest() {

        if (getConnectionMode() == ConnectionMode.BLUETOOTH_SMART && !mBluetoothHelper.isBTLECapable()) {
            Utils.showMessage(this, getString(R.string.sumup_pp_setup_btle_not_available));
            return;
        }

        if (CoreState.isPinPlusAirUsbSelected()) {
            handleUsbConnectionRequest();
        } else {
            startDeviceDiscovery();
        }
    }

    public void handleUsbConnectionRequest() {
        mSetupController.onAirUsbSelected();
    }

    /**
     * On a USB connection event, shows the connecting screen and then continues with the same
     * discovery as the non-USB path.
     */
    @Subscribe
    public void onAirUsbConnection(AirUsbConnectionEvent event) {
        showConnectingFragment();
        startDeviceDiscovery();
    }

    /**
     * Maps each USB failure reason to its own help screen; an unrecognised reason throws.
     */
    @Subscribe
    public void onAirUsbConnectionFailed(AirUsbConnectionFailedEvent event) {
        switch (event.getReason()) {
            case PERMISSION_DENIED:
                showSetupFragment(PinPlusUsbPermissionRequiredFragment.class);
                break;
            case NO_USB_DEVICE:
                showSetupFragment(PinPlusNoUsbCableFragment.class);
                break;
            case NO_AIR_USB_DEVICE:
                showSetupFragment(PinPlusNoAirUsbDeviceFragment.class);
                break;
            default:
                throw new IllegalStateException("unknown reason: " + event.getReason());
        }
    }

    public void resetFragmentCounter() {
        mFragmentIndex = 0;
    }

    /**
     * Ends the running-scan state. An empty device list counts as a failed scan and advances
     * troubleshooting; otherwise the found devices are offered for selection. The scan count sent
     * to tracking is the per-mode counter, so it starts again from 0 after a mode switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void handleBluetoothScanResult(PinPlusBluetoothScanResultEvent e) {
        mIsScanRunning = false;
        if (e.getDevices().isEmpty()) {
            mTracker.compatibilityEvent("scan_failed", mNumOfBluetoothScans);
            showNextTroubleshootingFragment();
        } else {
            mTracker.compatibilityEvent("scan_successful", (long) e.getDevices().size());
            fadeInFragment(PinPlusSelectBtSmartDiscoveryFragment.newInstance(e.getDevices()));
        }
    }

    /**
     * Sticky, so a result posted while the activity was stopped is still handled on restart; the
     * event is removed first so it is handled only once. On success, speed negotiation runs only
     * when audio is selected outside firmware-update mode; otherwise the firmware check runs. Two
     * failure results get their own screens, and any other failure goes through troubleshooting.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handleConnectionResult(PinPlusConnectionResultEvent e) {

        CoreState.getBus().removeStickyEvent(e);

        if (e.isSuccess()) {
            if (getReaderType() == ReaderType.PINPLUS_GMX) {
                // Save the connection mode for GMX
                CoreState.Instance().getUserPreferences().setPinPlusGmxConnectionMode(getConnectionMode());
            }
            if (CoreState.isPinPlusGmxAudioSelected() && !mIsFirmwareUpdateMode) {
                doManchesterSpeedNegotation();
            } else {
                checkForFirmwareUpdates(e.getDeviceInfo());
            }
        } else if (e.getResult() == PinPlusResultEvent.Result.NO_AUDIO_DEVICE_CONNECTED) {
            showSetupFragment(PinPlusNoAudioCableFragment.class);
        } else if (e.getResult() == PinPlusResultEvent.Result.LOCATION_DISABLED) {
            showSetupFragment(PinPlusNoLocationFragment.class);
        } else {
            mTracker.compatibilityEvent("setup_detection_failed", mNumOfConnectionAttempts);
            showNextTroubleshootingFragment();
        }
    }

    /**
     * A retry only switches to the connecting screen, and showConnectingFragment does nothing when
     * that screen is already current.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConnectionRetry(PinPlusConnectionRetryEvent e) {
        showConnectingFragment();
    }

    /**
     * Flips between Bluetooth and cable. A switch to Bluetooth on a phone without BLE is refused
     * with a message and changes nothing. The hot-plug listener is installed for cable and cleared
     * for Bluetooth. The cursor and both per-mode counters are reset, so the new mode starts its
     * troubleshooting from the beginning.
     */
    public void switchGmxConnectionMode() {

        final ConnectionMode targetMode = getConnectionMode() == ConnectionMode.BLUETOOTH_SMART ? ConnectionMode.CABLE : ConnectionMode.BLUETOOTH_SMART;

        if (targetMode == ConnectionMode.BLUETOOTH_SMART && !mBluetoothHelper.isBTLECapable()) {
            Utils.showMessage(this, getString(R.string.sumup_pp_setup_btle_not_available));
            return;
        }

        mSetupController.setConnectionMode(targetMode);

        if (getConnectionMode() == ConnectionMode.CABLE) {
            mReaderLibManager.installHotPlugListener();
        } else {
            mReaderLibManager.clearHotPlugListener();
        }

        resetFragmentCounter();
        mNumOfConnectionAttempts = 0;
        mNumOfBluetoothScans = 0;
        showIntroForModeSwitch();
    }

    /**
     * Negotiation starts by fetching its configuration; the negotiation itself is started in the
     * fetch callback.
     */
    private void doManchesterSpeedNegotation() {
        fetchManchesterConfigurations();
    }

    /**
     * Downloads the negotiation configuration, picks the entry for this phone, shows the
     * negotiation screen with its duration and starts negotiating. A download error, a cancelled
     * download and a parse error all end in handleSpeedNegotiationResult with a failed result,
     * which closes the activity.
     */
    private void fetchManchesterConfigurations() {
        // a backend set for this run (EnvironmentUtil) serves the file too
        final String fileHost = System.getProperty(EnvironmentUtil.BACKEND_URL_PROPERTY, "https://frw.fenvevo.com/");
        // Adds a trailing slash when the host has none before appending the path. Example: "host"
        // becomes "host/", and "host/" stays "host/" because the slash before the end is replaced
        // by itself.
        final String configUrl = fileHost.replaceFirst("/?$", "/") + "man/speed_configuration-android.json";
        mSpeedNegotiationController.fetchConfigurations(configUrl, new NetworkUtils.DownloadTask.Callback() {
            @Override
            public void onSuccess(String content) {
                try {
                    // The configuration and its duration are resolved before anything is shown, so
                    // a parse failure jumps to onError with no screen change.
                    SpeedNegotiationConfigurations configurations = JsonHelperFactory.getParser().parseModel(content, SpeedNegotiationConfigurations.class);
                    SpeedNegotiationConfigurations.Configuration configuration = SpeedNegotiationController.getConfigurationForDevice(configurations);
                    int negotiationDuration = SpeedNegotiationController.getDurationForConfigMinutes(configuration);
                    showFragment(PinPlusSpeedNegotiationFragment.newInstance(negotiationDuration), false);
                    mSetupController.forgetDevice();
                    mSpeedNegotiationController.startNegotiation(configuration);
                } catch (JsonParsingException e) {
                    onError();
                }
            }

            @Override
            public void onError() {
                // Calls the result handler directly rather than posting to the bus, so the failure
                // is handled even while the activity is unregistered.
                PinPlusSetupActivity.this.handleSpeedNegotiationResult(new SpeedNegotiationController.ResultEvent(false));
            }

            @Override
            public void onCancelled() {
                onError();
            }
        });
    }

    /**
     * A firmware version of -1 throws. Otherwise the checking dialog is shown and the controller
     * is asked for updates. If an update is found in firmware-update mode, the download starts at
     * once. If one is found in normal mode, the confirm dialog appears over the success screen, so
     * the user can defer the update and still finish setup. With no update, the success screen
     * follows directly.
     */
    private void checkForFirmwareUpdates(CardReaderDeviceInfo deviceInfo) {
        if (deviceInfo.getFirmwareVersionInt() == -1) { // should never happen.
            throw new IllegalStateException("Firmware version can not be determined");
        }

        showDialog(DIALOG_CHECKING_FOR_FIRMWARE_UPDATE);

        mPinPlusFirmwareUpdateController.checkForFirmwareUpdate(new PinPlusFirmwareUpdateController.OnFirmwareInfoResult() {
            @Override
            public void onFirmwareUpdateFound(FirmwareInfo info) {
                removeDialog(DIALOG_CHECKING_FOR_FIRMWARE_UPDATE);

                // flag that the user has been notified about the update
                FirmwareUpdateInfoModel.Instance().setUserWasNotified(true);

                if (mIsFirmwareUpdateMode) {
                    startFirmwareDownload();
                } else {
                    showDialog(DIALOG_CONFIRM_FIRMWARE_UPDATE);
                    handlePinPlusConnectionSuccess();
                }
            }

            @Override
            public void onNoFirmwareUpdateFound() {
                removeDialog(DIALOG_CHECKING_FOR_FIRMWARE_UPDATE);
                handlePinPlusConnectionSuccess();
            }
        }, deviceInfo);
    }

    /**
     * Picks the next help screen after a failed scan or connection and marks the setup as failing
     * for back-press tracking. Bluetooth: while both per-mode counters are below 2, the generic
     * error screen is shown; after that, the more-help screen if Bluetooth was already toggled,
     * otherwise the toggle screen. Example: a first empty scan has scans=1 and attempts=0, so the
     * error screen appears; a second has scans=2, so the toggle screen appears. Cable steps
     * through FRAGMENTS_GMX_CABLE.
     */
    private void showNextTroubleshootingFragment() {
        mIsSetupFailing = true;
        switch (getConnectionMode()) {
            case BLUETOOTH_SMART:
                if (mNumOfConnectionAttempts < 2 && mNumOfBluetoothScans < 2) {
                    showSetupFragment(PinPlusBtSmartErrorFragment.class);
                    mTroubleShootScore = 1;
                } else if (mWasBluetoothToggled) {
                    showPinPlusMoreHelp();
                } else {
                    mTracker.compatibilityEvent("bt_toggle_screen_auto_shown");
                    showSetupFragment(PinPlusBtToggleFragment.class);
                }
                break;
            case CABLE:
                showNextFragment(FRAGMENTS_GMX_CABLE);
                break;
        }
    }

    /**
     * On success, continues to the firmware check using the device info held by the setup
     * controller. On failure, finishes directly with RESULT_OK without going through
     * cleanAndFinish.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSpeedNegotiationResult(SpeedNegotiationController.ResultEvent e) {
        if (e.isSuccessful()) {
            checkForFirmwareUpdates(mSetupController.getCardReaderDeviceInfo());
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Shows fragments[mFragmentIndex] and advances the cursor; once the cursor equals the array
     * length, every screen has been shown and the setup closes. Example with the four cable
     * screens: indexes 0 to 3 show one screen each, and the fifth call finishes.
     */
    private void showNextFragment(Class[] fragments) {
        if (mFragmentIndex == fragments.length) {
            cleanAndFinish();
        } else {
            showSetupFragment(fragments[mFragmentIndex++]);
        }
    }

    /**
     * Each screen shown through here is a newly instantiated fragment faded in, so no fragment
     * instance is reused between visits.
     */
    public void showSetupFragment(Class fragmentClass) {
        fadeInFragment(Fragment.instantiate(PinPlusSetupActivity.this, fragmentClass.getName()));
    }

    /**
     * Cable and firmware-update mode show the connecting screen. Otherwise the scan screen is
     * shown; if Bluetooth is off, the system is asked to enable it with request code 1 and the
     * method stops, so onActivityResult resumes discovery on approval or backs out on refusal.
     * Then the per-mode counter is incremented and the scan starts. A mode other than Bluetooth or
     * cable throws here.
     */
    private void startDeviceDiscovery() {

        if (getConnectionMode() == ConnectionMode.CABLE || mIsFirmwareUpdateMode) {
            // For GMX or Firmware update mode, display the connecting fragment
            showConnectingFragment();
        } else {
            // For AIR, display Searching screen
            showSetupFragment(PinPlusBtScanFragment.class);

            // Turn Bluetooth ON
            if (!mBluetoothHelper.isBluetoothEnabled()) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
                return;
            }

            // The discovery controller is attached only when missing, so a repeated discovery
            // reuses the one already set.
            if (mSetupController.getPinPlusBTSmartDiscoveryController() == null) {
                mSetupController.setPinPlusBTSmartDiscoveryController(PinPlusBTSmartDiscoveryController.getInstance());
            }
        }

        switch (getConnectionMode()) {
            case BLUETOOTH_SMART:
                mNumOfBluetoothScans++;
                break;
            case CABLE:
                mNumOfConnectionAttempts++;
                break;
            default:
                throw new IllegalArgumentException("Illegal Argument: ConnectionMode " + getConnectionMode());
        }

        startScan();
    }

    /**
     * Only Bluetooth scans are marked running and counted for the log, since onStop aborts only a
     * scan marked running; cable attempts go straight to the controller.
     */
    private void startScan() {
        if (getConnectionMode() == ConnectionMode.BLUETOOTH_SMART) {
            mIsScanRunning = true;
            mScanCount++;
        }
        mSetupController.startDeviceScan(getReaderType(), getConnectionMode(), mIsFirmwareUpdateMode);
    }

    // Called after the PinPlus setup stage completes successfully
    public void onSetupSuccessful() {
        // The result is set before cleanup, so it is in place when finish runs later in the abort
        // callback.
        setResult(RESULT_OK);
        // Setups started from checkout keep the device remembered; any other caller has it
        // forgotten.
        if (!isCalledFromCheckout()) {
            mSetupController.forgetDevice();
        }
        buildAndPostReaderSetupFlowLog();
        cleanAndFinish();
    }

    /**
     * Posts only when the AIR reader is selected. It sends the caller, the merchant code, and the
     * lifetime counters and last screen, with numbers turned into strings.
     */
    private void buildAndPostReaderSetupFlowLog() {
        if (!CoreState.isPinPlusAirSelected()) {
            return;
        }
        final Map<String, String> aCodes = new HashMap<>();
        aCodes.put("reader_setup_caller", mCaller);
        aCodes.put("merchant_code", CoreState.Instance().get(UserModel.class).getMerchantCode());
        aCodes.put("reader_setup_troubleshoot_score", String.valueOf(mTroubleShootScore));
        aCodes.put("reader_setup_connection_attempt_count", String.valueOf(mConnectionAttemptCount));
        aCodes.put("reader_setup_scan_count", String.valueOf(mScanCount));
        aCodes.put("reader_setup_last_screen", mLastScreen);
        CoreState.getBus().post(new PythiaLogEvent(LogType.INFO, PYTHIA_MESSAGE_AIR_SETUP_FLOW, aCodes));
    }

    /**
     * Same guard and common fields as the setup-flow log, plus the action the user took from the
     * reset screen.
     */
    public void buildAndPostBtResetScreenLog(String nextAction) {
        if (!CoreState.isPinPlusAirSelected()) {
            return;
        }
        final Map<String, String> aCodes = new HashMap<>();
        aCodes.put("reader_setup_caller", mCaller);
        aCodes.put("merchant_code", CoreState.Instance().get(UserModel.class).getMerchantCode());
        aCodes.put("reader_setup_next_action", nextAction);
        CoreState.getBus().post(new PythiaLogEvent(LogType.INFO, PYTHIA_MESSAGE_AIR_BT_RESET_SCREEN, aCodes));
    }

    /**
     * getCallingActivity is non-null only when this activity was started for a result, so a plain
     * start never counts as coming from checkout.
     */
    private boolean isCalledFromCheckout() {
        return getCallingActivity() != null &&
                getCallingActivity().getClassName().equals(CheckoutAPIDrivenPageActivity.class.getName());
    }

    /**
     * Request code 1 is the Bluetooth enable request from startDeviceDiscovery: approval retries
     * discovery, and refusal behaves like back. An OK result for request code 10 asks the current
     * setup fragment to attempt a connection in the current mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                startDeviceDiscovery();
            } else {
                onBackPressed();
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            final Fragment fragment = getCurrentFragment();
            if (fragment instanceof PinPlusSetupFragment) {
                ((PinPlusSetupFragment) fragment).attemptConnection(getConnectionMode());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * While the firmware upload or speed negotiation screen is showing, back only asks for
     * confirmation and leaves the back-pressed flag unset, so a later back press is still handled.
     * Otherwise the flag is set, failure tracking and logs are posted, and the setup closes.
     */
    @Override
    public void onBackPressed() {
        if (mIsAlreadyBackPressed) {
            return;
        }

        final Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof PinPlusFirmwareUploadOngoingFragment) {
                showConfirmCancelFWUpdateDialog();
                return;
            }

            if (fragment instanceof PinPlusSpeedNegotiationFragment) {
                showConfirmCancelSpeedNegotiationDialog();
                return;
            }
        }
        mIsAlreadyBackPressed = true;

        if (mIsSetupFailing) {
            if (mWasBluetoothToggled) {
                mTracker.compatibilityEvent("setup_failed_after_bt_toggle");
            }
            mTracker.compatibilityEvent("setup_failed");

        }

        buildAndPostReaderSetupFlowLog();
        // The reset-screen log is posted only when the last recorded screen name contains the
        // more-help fragment's name.
        if (mLastScreen.contains("PinPlusBtMoreHelpFragment")) {
            buildAndPostBtResetScreenLog("backpress_close_button");
        }
        cleanAndFinish();
    }

    /**
     * Tears down in order: the pairing receiver, firmware controller cleanup, setup controller
     * unregister, then the scan abort. finish runs only in the abort callback, so the activity
     * stays open until the abort reports back.
     */
    private void cleanAndFinish() {
        if (mBluetoothPairingReceiver != null) {
            unregisterReceiver(mBluetoothPairingReceiver);
            mBluetoothPairingReceiver = null;
        }

        mPinPlusFirmwareUpdateController.cleanup();
        mSetupController.unregister();

        mSetupController.abortBtScan(new PinPlusBTSmartDiscoveryController.ScanAbortListener() {
            @Override
            public void onScanAborted() {
                if (!isCalledFromCheckout()) {
                    mSetupController.forgetDevice();
                }
                finish();
            }
        });
    }

    /**
     * Confirming cancels the configuration download and aborts the negotiation; the activity
     * itself is not closed here.
     */
    private void showConfirmCancelSpeedNegotiationDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.sumup_pp_setup_cancel_negotiation)
                .setPositiveButton(getResources().getText(R.string.sumup_btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSpeedNegotiationController.cancelDownload();
                        mSpeedNegotiationController.abort();
                    }
                })
                .setNegativeButton(getResources().getText(R.string.sumup_btn_no), null)
                .create().show();
    }

    /**
     * Confirming only asks the update controller to cancel; no screen change happens here.
     */
    public void showConfirmCancelFWUpdateDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.sumup_pp_setup_firmware_cancel_sure)
                .setPositiveButton(getResources().getText(R.string.sumup_btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPinPlusFirmwareUpdateController.cancelFirmwareUpdate();
                    }
                })
                .setNegativeButton(getResources().getText(R.string.sumup_btn_no), null)
                .create().show();
    }

    /**
     * Shows the connecting screen and turns Bluetooth on; only in the completion callback is the
     * attempt counted and the device handed to the controller. For AIR devices the bonding
     * receiver is created once before connecting, so pairing progress can swap screens.
     */
    public void onBtSmartDeviceSelected(final ScannedPinPlusBluetoothDevice device) {
        showConnectingFragment();
        BluetoothStateChangeHelper.turnBluetoothOn(mBluetoothHelper, new BluetoothStateChangeHelper.Callback() {
                    @Override
                    public void onComplete() {
                        mNumOfConnectionAttempts++;
                        if (device.isAirPin()) {
                            // install the bonding receiver for AIR
                            if (mBluetoothPairingReceiver == null) {
                                initBondingReceiver();
                            }
                        }
                        mSetupController.onBtSmartDeviceSelected(device);
                    }
                }
        );
    }

    /**
     * Skips when the connecting screen is already current, so repeated retry events neither re-add
     * it nor raise the attempt count that is logged at the end.
     */
    public void showConnectingFragment() {
        final Fragment currentFragment = getCurrentFragment();
        //if we are already showing the connection progress just don't do anything.
        if (currentFragment == null || !currentFragment.getClass().equals(PinPlusConnectFragment.class)) {
            showSetupFragment(PinPlusConnectFragment.class);
            mConnectionAttemptCount++;
        }
    }

    /**
     * Shows the download progress dialog and starts the download, then puts the upload-ongoing
     * screen under the dialog straight away, so back presses ask for cancel confirmation. A
     * successful download starts the upload; a failed one reaches the same result handler as bus
     * results, with FW_DOWNLOAD_FAILED.
     */
    public void startFirmwareDownload() {
        showDialog(DIALOG_DOWNLOADING_FIRMWARE);
        mPinPlusFirmwareUpdateController.startFirmwareDownload(new PinPlusFirmwareUpdateController.OnFirmwareDownloadResult() {
            @Override
            public void onFirmwareDownloadSucceeded() {
                removeDialog(DIALOG_DOWNLOADING_FIRMWARE);
                mPinPlusFirmwareUpdateController.startFirmwareUpload();
            }

            @Override
            public void onFirmwareDownloadFailed() {
                removeDialog(DIALOG_DOWNLOADING_FIRMWARE);
                onFirmwareUpdateResult(PinPlusResultEvent.Result.FW_DOWNLOAD_FAILED);
            }
        });
        showSetupFragment(PinPlusFirmwareUploadOngoingFragment.class);
    }

    /**
     * Clears the failing flag so a later back press is not tracked as a failed setup, tracks
     * success, and shows the success screen with the firmware version string passed as its
     * "firmware_version" argument.
     */
    private void handlePinPlusConnectionSuccess() {
        mIsSetupFailing = false;
        if (mWasBluetoothToggled) {
            mTracker.compatibilityEvent("setup_successful_after_bt_toggle");
        }
        mTracker.compatibilityEvent("setup_detection_successful", mNumOfConnectionAttempts);
        mTracker.compatibilityEvent("setup_successful");

        Bundle bundle = new Bundle();
        bundle.putString("firmware_version", mSetupController.getCardReaderDeviceInfo().getFirmwareVersionString());
        PinPlusConnectionSuccessFragment fragment = new PinPlusConnectionSuccessFragment();
        fragment.setArguments(bundle);
        fadeInFragment(fragment);
    }

    /**
     * Reuses the downloaded file when the controller is ready to upload; otherwise downloads
     * again. Over cable, the load-file block size is set to 100 before the upload.
     */
    public void retryUpdate() {
        if (mPinPlusFirmwareUpdateController.isReadyToUpload()) {
            showSetupFragment(PinPlusFirmwareUploadOngoingFragment.class);
            if (getConnectionMode() == ConnectionMode.CABLE) {
                // use smaller upload blocks over the cable
                mPinPlusFirmwareUpdateController.setLoadFileBlockSize(100);
            }
            mPinPlusFirmwareUpdateController.startFirmwareUpload();
        } else {
            startFirmwareDownload();
        }
    }

    /**
     * Bus entry point for upload results; download failures reach the same handler directly from
     * startFirmwareDownload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleFirmwareUpdateResult(PinPlusFirmwareUpdateResultEvent e) {
        onFirmwareUpdateResult(e.getResult());
    }

    /**
     * SUCCESS reconnects from scratch: the cursor is reset and a new connection request runs. The
     * mode flag set here steers that reconnect. For cable with legacy audio firmware it is
     * cleared, so an audio selection goes through speed negotiation next; otherwise it is set, so
     * any further update found is downloaded without asking. Other results show the cancelled or
     * failed screens. Each case sets exactly one tracking name, which is sent once after the
     * switch.
     */
    private void onFirmwareUpdateResult(PinPlusResultEvent.Result result) {
        String eventType;
        switch (result) {
            case SUCCESS: {
                if (getConnectionMode() == ConnectionMode.CABLE && mSetupController.isLegacyAudioFirmware()) {
                    mIsFirmwareUpdateMode = false;
                    eventType = "fw_update_successful_to_man";
                } else {
                    mIsFirmwareUpdateMode = true;
                    eventType = "fw_update_successful";
                }
                resetFragmentCounter();
                handleConnectionRequest();
                break;
            }
            case FW_DOWNLOAD_FAILED:
                showSetupFragment(PinPlusFirmwareUploadFailedFragment.class);
                eventType = "fw_download_failed";
                break;
            case CANCELLED:
                showSetupFragment(PinPlusFirmwareUploadCancelledFragment.class);
                eventType = "fw_update_cancelled";
                break;
            default:
                showSetupFragment(PinPlusFirmwareUploadFailedFragment.class);
                eventType = "fw_update_failed";
                break;
        }
        mTracker.pinPlusEvent(eventType, getConnectionMode());

    }

    /**
     * Reader type and connection mode are kept only in the setup controller; these accessors read
     * and write it there.
     */
    public ReaderType getReaderType() {
        return mSetupController.getReaderType();
    }

    public void setReaderType(ReaderType readerType) {
        mSetupController.setReaderType(readerType);
    }

    public ConnectionMode getConnectionMode() {
        return mSetupController.getConnectionMode();
    }

    public void setConnectionMode(ConnectionMode connectionMode) {
        mSetupController.setConnectionMode(connectionMode);
    }

    /**
     * The paused flag only decides whether the delayed pairing toast in the bonding receiver is
     * shown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsActivityPaused = true;
    }

    /**
     * Unregisters the pairing receiver if cleanAndFinish has not already done so, as on the direct
     * finish after a failed speed negotiation.
     */
    @Override
    protected void onDestroy() {
        if (mBluetoothPairingReceiver != null) {
            unregisterReceiver(mBluetoothPairingReceiver);
            mBluetoothPairingReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Listens for bond-state changes and pairing requests. Bonded shows the connecting screen,
     * bonding shows the pairing screen, and a fall from bonding back to none is logged as a
     * bonding failure; none reached from any other state is ignored. A pairing request schedules a
     * toast 500 ms later on the main thread, shown only if the activity is not paused by then.
     */
    private void initBondingReceiver() {
        mBluetoothPairingReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                final Bundle extras = intent.getExtras();
                switch (action) {
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        final int PREV_BOND_STATE = extras.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
                        final int BOND_STATE = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE);
                        switch (BOND_STATE) {
                            case BluetoothDevice.BOND_BONDED:
                                showSetupFragment(PinPlusConnectFragment.class);
                                mTracker.compatibilityEvent("bonding_successful");
                                break;
                            case BluetoothDevice.BOND_BONDING:
                                showSetupFragment(PinPlusBtPairingFragment.class);
                                break;
                            case BluetoothDevice.BOND_NONE:
                                if (PREV_BOND_STATE == BluetoothDevice.BOND_BONDING) {
                                    Log.w("Bonding failed with " + device);
                                    mTracker.compatibilityEvent("bonding_failed");
                                }
                                break;
                        }
                        break;
                    case BluetoothDevice.ACTION_PAIRING_REQUEST:
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mIsActivityPaused) {
                                    mTracker.event("debug", "air_pairing_background");
                                    Toast.makeText(PinPlusSetupActivity.this, R.string.sumup_pairing_in_notification_bar, Toast.LENGTH_LONG).show();
                                }
                            }
                        }, 500);
                        break;
                }
            }
        };

        final IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Pairing-request broadcasts are added to the filter only on KitKat (API 19) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }

        registerReceiver(mBluetoothPairingReceiver, intentFilter);
    }

    /**
     * Records whether Bluetooth was toggled, which decides between the more-help and toggle
     * screens on later failures, and sets the troubleshooting score to 3 whatever the argument is.
     */
    public void setWasBluetoothToogled(boolean wasReconnect) {
        mTroubleShootScore = 3;
        mWasBluetoothToggled = wasReconnect;
    }

    /**
     * Shows the more-help screen and sets the troubleshooting score to 5.
     */
    public void showPinPlusMoreHelp() {
        showSetupFragment(PinPlusBtMoreHelpFragment.class);
        mTroubleShootScore = 5;
    }

    /**
     * The controller returns a nullable Boolean. The result is true only for a definite false, so
     * both null and true give false.
     */
    public boolean isNotPinPlusLite() {
        return mSetupController.isPinPlusLiteSelected() != null && !mSetupController.isPinPlusLiteSelected();
    }

    /**
     * Records the current screen name for the setup-flow log and the back-press check.
     */
    public void setLastScreen(String lastScreen) {
        mLastScreen = lastScreen;
    }
}
