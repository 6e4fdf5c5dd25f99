/*
 * Drives card-reader detection for one checkout screen and hands the result to either an EMV
 * transaction or an e-commerce card checkout. The scan-start methods pick a path from the selected
 * reader type, Bluetooth state, audio volume and stored Bluetooth device name, then ask
 * ReaderLibManager to detect. Results arrive on the event bus in onCardReaderEvent, which routes
 * ready, not-found, error, card-details and device-info events to handlers that retry, rescan,
 * prompt the UI or start checkout. The presenter must be registered (onStart) to receive events,
 * and delayed Handler runnables show setup or troubleshooting UI if a PinPlus reader has not
 * reported device info in time.
 */
package com.fenvevo.merchant.presenter;

import android.content.Context;
import android.os.Handler;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardDetailsReceivedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.SetCommParamsResultEvent;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.PinPlusBluetoothScanResultEvent;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.DatecsReaderHelper;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.PinPlusReaderHelper;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.LastTransaction;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.BtTroubleshootingActivity;
import com.fenvevo.merchant.ui.Fragments.ReadCardUI;
import com.fenvevo.merchant.util.BluetoothUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.ReaderAllowedUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CardReaderPresenter {
  /**
   * Delay before the troubleshooting screen opens when a PinPlus Air reader has not reported
   * device info; 7 * 1000 = 7000 ms.
   */
  private static final long PINPLUS_CONNECTION_TIMEOUT_TO_TROUBLESHOOTING_SCREEN_MS = 7 * 1000;
  /**
   * Delay before the PinPlus setup button is shown when device info has not arrived; also 7000 ms.
   */
  private static final long PINPLUS_CONNECTION_TIMEOUT_TO_SETUP_BTN_MS = 7 * 1000;
  /**
   * Battery percentage at or below which a low-battery reading is counted; 75 counts, 76 resets
   * the counter.
   */
  public static final int PINPLUS_MIN_BATTERY_LEVEL = 75;
  /**
   * Extra forced detection attempts for non-PinPlus readers after not-found events; with 2, the
   * first and second misses retry and the third gives up.
   */
  public static final long AUDIO_READER_MAX_CONNECTION_RETRIES = 2;
  /**
   * startDeviceScan triggers a Bluetooth rescan for GMX Bluetooth Smart readers when
   * mPinPlusConnectionRetries equals exactly this value.
   */
  static final int PINPLUS_NUM_OF_RETRIES_TO_TRY_DISCOVERY = 2;

  private static final String SUPP_INFO_TRANSACTION_MESSAGES = "transaction_messages";

  @Inject
  BluetoothHelper mBluetoothHelper;
  @Inject
  EmvCardReaderController mEmvCardReaderController;
  @Inject
  EventTracker mTracker;
  @Inject
  ReaderLibManager mReaderLibManager;
  @Inject
  ReaderQualityIndicatorEventHandler mReaderQualityIndicatorEventHandler;

  private final Context mContext;
  private final ReadCardUI mReadCardUI;
  private final Screen mScreenData;
  private final FlowState mFlowState;

  /**
   * Counts not-found events for non-PinPlus readers and is compared against
   * AUDIO_READER_MAX_CONNECTION_RETRIES in onDeviceNotFound.
   */
  public long mChipSigConnectionRetries = 0;

  private Reader mCurrentReader;
  private CardReaderDevice mDetectedDevice;
  /**
   * Set once a detected device matches no allowed reader, and kept for later queries through
   * isUnsupportedDeviceDetected.
   */
  private boolean mUnsupportedDeviceDetected;
  private String mReaderSetUpCaller;
  /**
   * Incremented on each PinPlus retry and reset to 0 by prepareForPinPlusSetup; also reported with
   * rescan tracking events.
   */
  int mPinPlusConnectionRetries;
  /**
   * True between a PinPlus retry and the next device-info event or setup start, so the UI can show
   * retry state.
   */
  private boolean mIsPinPlusDetectionRetryInProgress;
  /**
   * While true, PinPlus retries and Bluetooth scan results are ignored so detection does not
   * compete with the setup flow; cleared by initDetection.
   */
  private boolean mPinPlusSetupInProgress;
  /**
   * Records whether the delayed setup button was shown, so onBackPressed can log a failed
   * detection only in that case.
   */
  private boolean mPinPlusSetupButtonIsShown;

  DatecsReaderHelper mDatecsReaderHelper;
  PinPlusReaderHelper mPinPlusReaderHelper;
  /**
   * Runs the delayed setup, troubleshooting and volume-check runnables; unregister clears every
   * pending callback on it.
   */
  private Handler mHandler = new Handler();

  public CardReaderPresenter(Context context, ReadCardUI readCardUI, Screen screenData,
                             FlowState flowState) {
    // Injection fills the @Inject fields, so it must run before any of them are used.
    CoreState.Instance().inject(this);

    mContext = context;
    mReadCardUI = readCardUI;
    mScreenData = screenData;
    mFlowState = flowState;

    mDatecsReaderHelper = new DatecsReaderHelper(context);
    mPinPlusReaderHelper = new PinPlusReaderHelper();
  }

  /**
   * Registers for bus events before installing the hot-plug listener so plug events are not
   * missed.
   */
  public void onStart() {
    register();
    mReaderLibManager.installHotPlugListener();
  }

  public void onStop() {
    unregister();

    // A running EMV transaction still needs the detected device and the reader connection, so
    // nothing is released.
    if (isEmvTransactionRunning()) {
      return;
    }
    mDetectedDevice = null;
    // PinPlus readers keep their ReaderLibManager device across stops; other readers are forgotten
    // so the next start detects again.
    if (!isPinPlusSelected()) {
      mReaderLibManager.forgetDevice();
    }
  }

  /**
   * Entry point for detection: it runs PinPlus setup if it is required, otherwise it starts the
   * first timed scan.
   */
  public void initDetection() {
    mPinPlusSetupInProgress = false;
    // Detection needs a checkout preference; without one it fails fast with an
    // IllegalStateException instead of scanning.
    if (CoreState.Instance().get(UserModel.class).getSelectedCheckoutPreference() == null) {
      throw new IllegalStateException("No checkout preference selected in user model " +
              "- Not sent by the backend?");
    }

    if (isPinPlusSelected() && PinPlusReaderHelper.isSetupRequired()) {
      setReaderSetUpCaller("checkout_no_reader_setup");
      prepareForPinPlusSetup();
    } else {
      startFirstDeviceScan();
    }
  }


  /**
   * Same as startDeviceScan, but for PinPlus it first arms one delayed fallback: the
   * troubleshooting screen or the setup button.
   */
  private void startFirstDeviceScan() {
    if (isPinPlusSelected()) {
      // The troubleshooting screen is used only when its feature flag is on, the reader is PinPlus
      // Air and the 3G preference is off; all other PinPlus cases get the setup button.
      if (FeatureUtils.isFeatureEnabled("sumup_new_troubleshooting_flow") &&
              CoreState.getReaderType() == ReaderType.PINPLUS_AIR &&
              !CoreState.Instance().getUserPreferences().isThreeG()) {
        mHandler.postDelayed(mShowTroubleshootingRetryScreenRunnable,
                PINPLUS_CONNECTION_TIMEOUT_TO_TROUBLESHOOTING_SCREEN_MS);
      } else {
          mHandler.postDelayed(mShowSetupButtonRunnable,
              PINPLUS_CONNECTION_TIMEOUT_TO_SETUP_BTN_MS);
      }
    }
    startDeviceScan();
  }

  /**
   * Checks run in order and the first one that fails returns early, so a scan only starts once its
   * preconditions hold.
   */
  public void startDeviceScan() {
    // Air over USB skips the Bluetooth, volume and rescan checks and starts detection at once.
    if (CoreState.isPinPlusAirUsbSelected()) {
      startDeviceDetection();
      return;
    }
    // A Bluetooth PinPlus reader cannot be reached with Bluetooth off, so the UI is asked to
    // prompt instead of scanning.
    if (CoreState.isPinPlusBluetoothReaderSelected() && !isBluetoothEnabled()) {
      mReadCardUI.promptForBluetooth();
      return;
    }
    // Non-Bluetooth readers that are plugged in need maximum volume; promptForVolumeIncrease then
    // polls and calls back here once volume is at maximum.
    if (!CoreState.isPinPlusBluetoothReaderSelected() && mReaderLibManager.isDevicePluggedIn()
        && !mReaderLibManager.isMaxVolume()) {
      promptForVolumeIncrease();
      return;
    }

    // For GMX Bluetooth Smart, a rescan replaces detection after the second retry, when
    // BluetoothUtils says it is needed, or when no device name is stored; results come back in
    // handleScanResult.
    if (CoreState.isPinPlusGMXBtSmartSelected()) {
      // Equality is used, so with the limit 2 only the retry that brings the count to exactly 2
      // forces a rescan; later retries fall through to the name check.
      if (mPinPlusConnectionRetries == PINPLUS_NUM_OF_RETRIES_TO_TRY_DISCOVERY
          || BluetoothUtils.isBTRescanRequiredForDevice()) {
        if (!mReaderLibManager.isDetectionInProgress()) {
          mPinPlusReaderHelper.startPinPlusBTRescan();
        }
        return;
      }
      if (CoreState.Instance().getUserPreferences()
          .getPinPlusBluetoothDeviceName(ReaderType.PINPLUS_GMX) == null) {
        if (!mReaderLibManager.isDetectionInProgress()) {
          mPinPlusReaderHelper.startPinPlusBTRescan();
        }
        return;
      }
    }

    // If card details are already held, detection is not restarted.
    if (DatecsReaderHelper.haveCardInfo()) {
      return;
    }
    startDeviceDetection();
  }

  /**
   * Starts the quality counters and timers before detecting, so they cover the whole detection.
   */
  private void startDeviceDetection() {
    // start the reader quality counters for detection
    mReaderQualityIndicatorEventHandler.start();
    mTracker.startReaderTiming("detection");
    mTracker.startCheckoutReaderTiming();
    mReaderLibManager.detectCardReader(CoreState.getReaderType(), CoreState.getConnectionMode());
  }

  /**
   * Called on the main thread for every CardReaderEvent while registered; handlers may start
   * scans, checkouts or UI changes.
   */
  @SuppressWarnings("unused")
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCardReaderEvent(CardReaderEvent event) {
    // The return also skips updateCardUi, so the screen is not refreshed by detection events
    // during a transaction.
    if (isEmvTransactionRunning()) {
      // Leave processing of all events to active transaction, if any.
      return;
    }
    if (event instanceof CardReaderErrorEvent) {
      onCardReaderError((CardReaderErrorEvent) event);
    } else if (event instanceof CardReaderHotPluggedEvent) {
      onDevicePlugStateChanged(((CardReaderHotPluggedEvent) event).getPluggedIn());
    } else if (event instanceof CardReaderNotFoundEvent) {
      mTracker.endReaderTiming();
      onDeviceNotFound();
    } else if (event instanceof CardReaderReadyEvent) {
      onDeviceReady(((CardReaderReadyEvent) event).getDevice());
    } else if (event instanceof CardDetailsReceivedEvent) {
      // We are done detecting.
      mTracker.endReaderTiming(mDetectedDevice);
      onCardDetailsReceived(((CardDetailsReceivedEvent) event).getCardDetails());
    } else if (event instanceof PinPlusDeviceInfoEvent) {
      mTracker.endReaderTiming(mDetectedDevice);
      mTracker.setCardReaderForCheckoutReaderTiming(mDetectedDevice);
      // After comm parameters are set, the next branch requests device info, the same call
      // onPinPlusDeviceReady makes for non-audio GMX readers.
      handlePinPlusDeviceInfoEvent();
    } else if (event instanceof SetCommParamsResultEvent) {
      ((PinPlusReaderDevice) mDetectedDevice).deviceInfo();
    }

    // Runs after every handled event, and after events of any other subclass, so the UI reflects
    // the latest presenter state.
    mReadCardUI.updateCardUi();
  }

  /**
   * Accepts the device only if it matches an allowed reader from the flow state, then sets the API
   * for checkout and payment and starts the path for its device type.
   */
  private void onDeviceReady(final CardReaderDevice device) {
    try {
      Reader matchingReader = ReaderAllowedUtils.findAllowedReader(mFlowState.getReaders(),
          device.getDeviceName(),
          device.getDeviceVersion());
      // No allowed reader matched: the device is not stored and the unsupported flag stays set.
      if (matchingReader == null) {
        mTracker.endReaderTiming(device);
        mReadCardUI.handleUnsupportedDevice(device);
        mUnsupportedDeviceDetected = true;
        return;
      }
      mTracker.compatibilityEvent("detection_successful");

      mCurrentReader = matchingReader;
      mDetectedDevice = device;
      // PinPlus timing ends later, when the device-info event arrives.
      if (!detectedDeviceIsPinPlusReader()) {
        mTracker.endReaderTiming(device);
        mTracker.setCardReaderForCheckoutReaderTiming(device);
      }
      // Both controllers must use the matched reader's API before any checkout starts.
      CoreState.Instance().getCheckoutFlowController().setApi(mCurrentReader.getApi());
      CoreState.Instance().getPaymentController().setApi(mCurrentReader.getApi());

      // With card details already held, the read-card button or PinPlus start is skipped.
      if (DatecsReaderHelper.haveCardInfo()) {
        return;
      }

      // ECOM and EMV readers wait for a user card read; PinPlus goes on to configure or query the
      // device; any other type throws.
      switch (mDetectedDevice.getDeviceId().getType()) {
        case TYPE_ECOM:
        case TYPE_EMV:
          mReadCardUI.initReadCardButton();
          break;
        case TYPE_PINPLUS:
          onPinPlusDeviceReady();
          return;
        default:
          throw new IllegalStateException("Unknown reader type");
      }
    } catch (NullPointerException e) {
      // A null anywhere in matching or setup ends the transaction as READER_NOT_DETECTED instead
      // of crashing.
      Log.e("Unexpected NullPointerException: ", e);
      CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.READER_NOT_DETECTED));
    }
  }

  /**
   * Plugging in restarts the scan; unplugging drops the stored device so stale state is not
   * reused.
   */
  private void onDevicePlugStateChanged(boolean pluggedIn) {
    if (pluggedIn) {
      startDeviceScan();
    } else {
      mDetectedDevice = null;
      mReaderLibManager.forgetDevice();
    }
  }

  /**
   * Either sets comm parameters for GMX audio (a SetCommParamsResultEvent then leads to
   * deviceInfo) or asks for device info directly.
   */
  private void onPinPlusDeviceReady() {
    if (!(mDetectedDevice instanceof PinPlusReaderDevice)) {
      throw new IllegalStateException("Not a PIN+ reader");
    }
    PinPlusReaderDevice pinPlusDevice = (PinPlusReaderDevice) mDetectedDevice;

    // The second argument comes from the stored Manchester preferences; the 30 is passed as given.
    if (CoreState.isPinPlusGmxAudioSelected()) {
      pinPlusDevice.setComParameters(30,
          CoreState.Instance().getUserPreferences().getManchesterPreferences().getRxDivider());
    } else {
      ((PinPlusReaderDevice) mDetectedDevice).deviceInfo();
    }
  }

  /**
   * Posted 7000 ms after a PinPlus scan starts; handlePinPlusDeviceInfoEvent removes it once
   * device info arrives in time.
   */
  Runnable mShowSetupButtonRunnable = new Runnable() {
    @Override
    public void run() {
      mPinPlusSetupButtonIsShown = true;
      mReadCardUI.showPinPlusSetupButton(true);
    }
  };

  /**
   * Posted instead of the setup button for PinPlus Air under the troubleshooting flag and removed
   * the same way.
   */
  private Runnable mShowTroubleshootingRetryScreenRunnable = new Runnable() {
    @Override
    public void run() {
      mReadCardUI.startTroubleshooting(BtTroubleshootingActivity.Mode.SHORT);
    }
  };

  /**
   * Device info means the PinPlus reader is connected: both pending fallbacks are cancelled,
   * battery is recorded and the EMV transaction starts.
   */
  private void handlePinPlusDeviceInfoEvent() {
    if (FeatureUtils.isFeatureEnabled("sumup_new_troubleshooting_flow")) {
      // The troubleshooting runnable is only posted when this flag is on, so it is removed under
      // the same condition.
      mHandler.removeCallbacks(mShowTroubleshootingRetryScreenRunnable);
    }
    mReadCardUI.showPinPlusSetupButton(false);
    mHandler.removeCallbacks(mShowSetupButtonRunnable);

    PinPlusReaderDevice pinPlusReader = (PinPlusReaderDevice) mDetectedDevice;
    mIsPinPlusDetectionRetryInProgress = false;
    // Updates the persisted low-battery counter before checkout starts.
    this.onPinPlusBatteryLevelRead(pinPlusReader.getPinPlusDeviceInfo());
    mPinPlusSetupButtonIsShown = false;
    startEmvCheckout(pinPlusReader);
    // Firmware update check runs after the transaction has been started.
    PinPlusReaderHelper.checkForFirmwareUpdates(pinPlusReader.getDeviceInfo());
  }

  /**
   * PinPlus misses always retry through retryPinPlusDeviceScan; other readers get a limited number
   * of forced cable detections.
   */
  private void onDeviceNotFound() {
    if (isPinPlusSelected()) {
      retryPinPlusDeviceScan();
      return;
    }
    // Pre-increment before the compare: misses one and two retry, the third (3 > 2) ends the
    // transaction.
    ++mChipSigConnectionRetries;

    // The device is forgotten and detection is forced to CHIPSIG over cable, whatever reader type
    // is selected.
    if (mChipSigConnectionRetries <= AUDIO_READER_MAX_CONNECTION_RETRIES) {
      mReaderLibManager.forgetDevice();
      //force reader to be chipsig
      mReaderLibManager.detectCardReader(ReaderType.CHIPSIG,
          ConnectionMode.CABLE);
    } else {
      mTracker.compatibilityEvent("detection_failed");
      CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.READER_NOT_DETECTED));
    }
  }

  /**
   * Receives Bluetooth rescan results started from startDeviceScan.
   */
  @SuppressWarnings("unused")
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void handleScanResult(PinPlusBluetoothScanResultEvent event) {
    // Results are dropped during setup so the setup flow owns the Bluetooth connection.
    if (mPinPlusSetupInProgress) {
      Log.w("Event should not be threaded here. Aborting");
      return;
    }

    // The first found device's name is stored for the selected reader type, so the next
    // startDeviceScan passes the missing-name check.
    if (!event.getDevices().isEmpty()) {
      mTracker.pinPlusEvent("rescan_sucessful", ConnectionMode.BLUETOOTH_SMART,
          Long.valueOf(mPinPlusConnectionRetries));
      CoreState.Instance().getUserPreferences()
          .setPinPlusBluetoothDeviceName(CoreState.getReaderType(),
              event.getDevices().get(0).getName());
      startDeviceDetection();
    } else {
      mTracker.pinPlusEvent("rescan_failed", ConnectionMode.BLUETOOTH_SMART,
          Long.valueOf(mPinPlusConnectionRetries));
      // An empty scan is reposted as a PinPlus transport error, which onCardReaderEvent sends into
      // retryPinPlusDeviceScan while registered.
      CoreState.getBus().post(new CardReaderErrorEvent(PinPlusReaderError.TRANSPORT_ERROR, false, null));
    }
  }

  /**
   * Resets retry state and marks setup in progress before aborting any Bluetooth scan, so late
   * scan results and retries are ignored.
   */
  public void prepareForPinPlusSetup() {
    mReaderLibManager.forgetDevice();
    mPinPlusSetupInProgress = true;
    mIsPinPlusDetectionRetryInProgress = false;
    mPinPlusConnectionRetries = 0;
    
    // Setup starts only in the abort callback, once the scan has stopped, using the connection
    // mode stored for Air or GMX.
    mPinPlusReaderHelper.abortBTScan(new PinPlusBTSmartDiscoveryController.ScanAbortListener() {
      @Override
      public void onScanAborted() {
        if (CoreState.isPinPlusAirSelected()) {
          mReadCardUI.startPinPlusSetup(CoreState.Instance().getUserPreferences().getPinPlusAirConnectionMode());
        } else {
          mReadCardUI.startPinPlusSetup(CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode());
        }
      }
    });
  }

  /**
   * Aborts without a callback, so nothing follows the abort.
   */
  public void abortBTScan() {
    mPinPlusReaderHelper.abortBTScan(null);
  }

  /**
   * Returns -1 when no device has been detected.
   */
  public int getBatteryLevel() {
    return mDetectedDevice == null ? -1 : mDetectedDevice.getBatteryLevel();
  }

  /**
   * The counter counts consecutive low readings: 75, 70 and 75 give 3; any reading above 75 resets
   * it to 0.
   */
  private void onPinPlusBatteryLevelRead(PinPlusDeviceInfo deviceInfo) {
    if (deviceInfo.getBatteryStatePercent() <= PINPLUS_MIN_BATTERY_LEVEL) {
      int previousNumOfEvents = CoreState.Instance().getUserPreferences()
          .getPinPlusBatteryLevelLowCounter();
      CoreState.Instance().getUserPreferences()
          .setPinPlusBatteryLevelLowCounter(++previousNumOfEvents);
    } else {
      CoreState.Instance().getUserPreferences().setPinPlusBatteryLevelLowCounter(0);
    }
  }

  /**
   * PinPlus errors always retry; any other error is treated as a ChipSigReaderError.
   */
  private void onCardReaderError(CardReaderErrorEvent event) {
    ReaderError error = event.getReaderError();

    if (error instanceof PinPlusReaderError) {
      handlePinPlusError();
    } else {
      handleChipSigError((ChipSigReaderError) error);
    }
  }

  private void handlePinPlusError() {
    retryPinPlusDeviceScan();
  }

  /**
   * Forgets the device, marks the retry and bumps the count before scanning again, so
   * startDeviceScan sees the new count for its rescan decision.
   */
  private void retryPinPlusDeviceScan() {
    // Retries would interfere with setup, so they are skipped while it runs.
    if (mPinPlusSetupInProgress) {
      return;
    }
    mReaderLibManager.forgetDevice();
    mIsPinPlusDetectionRetryInProgress = true;
    mPinPlusConnectionRetries++;
    startDeviceScan();
  }

  /**
   * With a device present, an error means the card could not be read; otherwise the error code
   * chooses between unsupported device, failed transaction or logging only.
   */
  private void handleChipSigError(ChipSigReaderError error) {
    if (mDetectedDevice != null) {
      mReadCardUI.handleUnreadableCard();
      mTracker.compatibilityEvent("read_card_error");
    } else if (error.getErrorCode() == ChipSigReaderError.GENERAL_ERROR) {
      // With no device detected, GENERAL_ERROR is shown as an unsupported device with no device
      // object.
      mDetectedDevice = null;
      mReadCardUI.handleUnsupportedDevice(null);
    } else if (error.getErrorCode() == ChipSigReaderError.READER_STOPPING) {
      CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.FAILED));
    } else {
      Log.e("Unhandled error" + error.getErrorCode());
    }
  }

  /**
   * Checks the card against the matched reader in order: unknown scheme, blocked scheme, expired
   * card; only a card that passes all three goes to checkout.
   */
  private void onCardDetailsReceived(CardReaderDevice.CardInfo cardInfo) {
    // finish the reader quality counters once card details have been read
    mReaderQualityIndicatorEventHandler.finishAndSend(null);

    // Needs mCurrentReader, which is set only when onDeviceReady matched an allowed reader.
    CardScheme cardScheme = mCurrentReader.getCardScheme(cardInfo.getCard());
    if (cardScheme == null) {
      mReadCardUI.handleUnsupportedCard(mCurrentReader.getNotificationUnmatchedCard());
    } else if (cardScheme.isBlocked()) {
      mReadCardUI.handleUnsupportedCard(cardScheme.getNotification());
    } else if (mDatecsReaderHelper.isCardExpired(cardInfo)) {
      mReadCardUI.handleExpiredCard();
    } else {
      // Great, we found a card!
      mReaderLibManager.forgetDevice();
      // The checkout timing ends at the first successful card read, before stored card info or the
      // double-transaction check.
      mTracker.endCheckoutReaderTiming();
      mTracker.compatibilityEvent("read_card_successful");
      mDatecsReaderHelper.setCardInfo(cardInfo);

      // A possible repeat of the last transaction shows a dialog with minutes elapsed;
      // doEcomCheckout is not called on this path.
      if (isDoubleTransaction()) {
        long minutesSinceLastTx = getMinutesSinceLastTx(mFlowState.getLastTransaction());
        mReadCardUI.showDoubleTransactionDialog(cardScheme, cardInfo, minutesSinceLastTx);
      } else {
        doEcomCheckout(cardScheme, cardInfo);
      }
    }
  }

  /**
   * Transaction messages come from the screen's supplementary info; the UI is told once the
   * controller has started.
   */
  public void startEmvCheckout(CardReaderDevice pinPlusReader) {

    // Raw Map as returned; may be whatever the screen data holds under the key.
    Map transactionMessages = mScreenData.getSuppInfo(SUPP_INFO_TRANSACTION_MESSAGES, Map.class);
    mEmvCardReaderController.startNewTransaction(pinPlusReader, mReaderLibManager, transactionMessages);
    mReadCardUI.onEmvCheckoutStarted();
  }

  /**
   * Returns true when a running transaction was cancelled, so the caller knows the pause was
   * handled.
   */
  public boolean cancelEmvTransactionOnPause() {
    if (isEmvTransactionRunning()) {
      // Over Bluetooth Smart the transport is disconnected as well as the transaction cancelled by
      // the controller.
      if (CoreState.getConnectionMode() == ConnectionMode.BLUETOOTH_SMART) {
        Log.i("For bluetooth, cancelling will happen by disconnecting the transport");
        mReaderLibManager.disconnect();
      }
      mEmvCardReaderController.cancelTransactionByUser(EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND);
      return true;
    }
    return false;
  }


  /**
   * Uses the reader matched in onDeviceReady; also called from the double-transaction dialog path
   * through the UI.
   */
  public void doEcomCheckout(CardScheme cardScheme, CardReaderDevice.CardInfo cardInfo) {
    mDatecsReaderHelper.doEcomCheckout(mCurrentReader, cardScheme, cardInfo);
  }

  /**
   * Result is passed through from ReaderLibManager.
   */
  public boolean readCardInformation() {
    return mReaderLibManager.readCardInformation();
  }

  public boolean hasEmvMessage() {
    return mEmvCardReaderController.hasEmvMessage();
  }

  public String getEmvMessage() {
    return mEmvCardReaderController.getEmvMessage();
  }

  public void resumeTransaction() {
    mEmvCardReaderController.resumeTransaction();
  }

  public void pauseTransaction() {
    mEmvCardReaderController.pauseTransaction();
  }

  /**
   * Checked by event handling, stop, pause and back handling to leave the active transaction
   * alone.
   */
  public boolean isEmvTransactionRunning() {
    return mEmvCardReaderController.isTransactionRunning();
  }

  private boolean isWaitingForCard() {
    return mEmvCardReaderController.isWaitingForCard();
  }

  public int getVolumePercent() {
    return mReaderLibManager.getVolumePercent();
  }

  public boolean isDevicePluggedIn() {
    return mReaderLibManager.isDevicePluggedIn();
  }

  public Reader getCurrentReader() {
    return mCurrentReader;
  }

  public CardReaderDevice.DeviceType getDetectedDeviceType() {
    return mDetectedDevice == null ? null : mDetectedDevice.getDeviceId().getType();
  }

  public CardReaderDevice getDetectedDevice() {
    return mDetectedDevice;
  }

  /**
   * Both ECOM and EMV count as the card-reading type; false when no device is detected.
   */
  public boolean detectedDeviceIsChipSigReader() {
    return getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_ECOM
        || getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_EMV;
  }

  public boolean detectedDeviceIsPinPlusReader() {
    return getDetectedDeviceType()
        == CardReaderDevice.DeviceType.TYPE_PINPLUS;
  }

  private boolean isPinPlusSelected() {
    return CoreState.isPinPlusSelected();
  }

  public boolean isPinPlusDetectionRetryInProgress() {
    return mIsPinPlusDetectionRetryInProgress;
  }

  public boolean isUnsupportedDeviceDetected() {
    return mUnsupportedDeviceDetected;
  }

  protected boolean isBluetoothEnabled() {
    return mBluetoothHelper.isBluetoothEnabled();
  }

  /**
   * False when nothing is plugged in, so callers cannot read max volume on an unplugged reader.
   */
  public boolean isMaxVolume() {
    return mReaderLibManager.isDevicePluggedIn() && mReaderLibManager.isMaxVolume();
  }

  /**
   * Compares the current order with the flow's last transaction.
   */
  public boolean isDoubleTransaction() {
    return OrderModel.Instance().isDoubleTransaction(mFlowState.getLastTransaction());
  }

  public void register() {
    CoreState.getBus().register(this);
  }

  public void unregister() {
    // Clears all delayed runnables on the handler, so no setup button, troubleshooting or volume
    // poll fires after unregistering.
    mHandler.removeCallbacksAndMessages(null);

    // Unregistering when not registered throws IllegalArgumentException, which is ignored so
    // repeated calls do nothing.
    try {
      CoreState.getBus().unregister(this);
    } catch (IllegalArgumentException ignored) {
    }
  }

  /**
   * Called when back is pressed.
   *
   * @return true if transaction is running - so that event is consumed and no additional handling
   * according to fragment behaviour are added.
   */
  public boolean onBackPressed() {
    // Without a running transaction the presenter stops listening and aborts scanning; with one,
    // the back press is consumed and instructions are shown.
    if (!isEmvTransactionRunning()) {
      unregister();
      // Failed detection is logged only if the setup button had appeared and no device was found.
      if (mPinPlusSetupButtonIsShown && getDetectedDevice() == null) {
        mTracker.compatibilityEvent("detection_failed");
      }
      abortBTScan();
      return false;
    } else {
      mReadCardUI.showTxCancelPowerOffInstructions();
      return true;
    }
  }

  /**
   * Minutes are truncated: 150000 ms since the last transaction gives 2.
   */
  protected static long getMinutesSinceLastTx(LastTransaction lastTransaction) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(lastTransaction.getTimeStamp());
    long lastTxMillis = calendar.getTimeInMillis();
    long nowMillis = System.currentTimeMillis();
    // Negative if the stored time stamp is in the future.
    long timePast = nowMillis - lastTxMillis;
    return TimeUnit.MILLISECONDS.toMinutes(timePast);
  }

  /**
   * Label stored for later reading, set to "checkout_no_reader_setup" by initDetection before
   * setup.
   */
  public void setReaderSetUpCaller(String caller) {
    mReaderSetUpCaller = caller;
  }

  public String getReaderSetUpCaller() {
    return mReaderSetUpCaller;
  }
  
  /**
   * Polls once a second through promptForVolumeIncrease until max volume, then resumes the scan.
   */
  Runnable mCheckVolumeRunnable = new Runnable() {
    @Override
    public void run() {
      // Also false when the reader was unplugged, so polling continues until unregister clears it.
      if (isMaxVolume()) {
        mReadCardUI.updateCardUi();
        startDeviceScan();
      } else {
        promptForVolumeIncrease();
      }
    }
  };

  private void promptForVolumeIncrease() {
    mReadCardUI.updateCardUi();
    // Each poll reposts itself, giving one check every 1000 ms.
    mHandler.postDelayed(mCheckVolumeRunnable,
        1000);
  }
}
