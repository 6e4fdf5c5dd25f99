/*
 * Runs one card-present payment by passing messages back and forth between a payment server and a
 * card reader. A checkout request is posted first. After that, reader output is posted to the
 * server and server replies are turned into reader commands, UI updates or a completion event. The
 * generated state machine mFsm records which side the controller is waiting on, and the helper
 * predicates read its state name. Requests and reader results travel over the event bus: requests
 * are posted as events that carry a response handler, and reader results arrive in @Subscribe
 * methods on the main thread. mEventToResume holds a server request that was deferred because the
 * transaction was paused or the state did not allow sending. startNewTransaction must run before
 * anything else, because it sets the device, the reader manager and mFsm.
 */
package com.fenvevo.merchant.controllers;

import android.app.Dialog;
import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.UnsupportedReaderOperationException;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.cardreader.events.CardStatusResultEvent;
import com.fenvevo.merchant.cardreader.events.DisplayedTextPleaseWaitResultEvent;
import com.fenvevo.merchant.cardreader.events.ProtectedModeEnteredEvent;
import com.fenvevo.merchant.cardreader.events.WaitForCardResultEvent;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.DeviceInfoEvent;
import com.fenvevo.merchant.events.EmvUserActionEvent;
import com.fenvevo.merchant.events.PaymentEvent;
import com.fenvevo.merchant.events.ScreenErrorEvent;
import com.fenvevo.merchant.events.SendAppSelectionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendReaderResponseEvent;
import com.fenvevo.merchant.events.SendSignatureEvent;
import com.fenvevo.merchant.events.SendStartEmvFlowEvent;
import com.fenvevo.merchant.events.UnsolicitedMessageScreenEvent;
import com.fenvevo.merchant.events.UpdateReadCardUiEvent;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.LogUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;
import com.fenvevo.readerlib.pinplus.model.PinPlusUnsolicitedMessage;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;
import com.fenvevo.readerlib.pinplus.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import statemap.TransitionUndefinedException;

public class EmvCardReaderController {

  /**
   * Counts how many times the same non-inserted result is re-polled on the device before it is
   * sent to the server. The counter starts at 0 and the check is <=, so up to 16 re-polls happen
   * before the next identical result is forwarded.
   */
  private static final int TRIES_TO_READ_CARD_BEFORE_SENDING_REQ = 15;
  /**
   * Values compared with getDatecsProcessingResult. A result of 0 is never re-polled. 9 is also
   * the initial mLastCardResult, so a first missing-card result already counts as a repeat.
   */
  private static final int READER_RESULT_CARD_INSERTED = 0;
  private static final int READER_RESULT_CARD_MISSING = 9;
  private static final String MESSAGE_KEY_INSERT_CARD = "no_card_inserted";
  private static final String ACTION_INSERT_CARD = "insert_card";
  private static final String ACTION_STOP_ACTION = "stop";

  /**
   * Fragments matched with contains() against mFsm state names by the is... predicates below.
   */
  private static final String STATE_IN_PROTECTED_MODE = "InProtectedMode";
  private static final String STATE_EXIT = "Exit";
  private static final String STATE_WAIT_FOR_SERVER_RESPONSE = "WaitForServerResponse";
  private static final String STATE_WAIT_FOR_READER_RESPONSE = "WaitForReaderResponse";
  private static final String STATE_READER_PLUGGED_IN = "ReaderPluggedIn";

  /**
   * Labels passed to mTracker.startReaderTiming; each reader-result subscriber ends the timing
   * with endReaderTiming.
   */
  private static final String TIMING_EVENT_GET_CARD_STATUS = "get_card_status";
  private static final String TIMING_EVENT_DISPLAY_TEXT_INSERT_CARD = "display_text_insert_card";
  private static final String TIMING_EVENT_WAIT_FOR_CARD = "wait_for_card";
  private static final String TIMING_EVENT_ENTER_PROTECTED_MODE = "enter_protected_mode";
  private static final String TIMING_EVENT_DISPLAY_TEXT_PLEASE_WAIT = "display_text_please_wait";
  private static final String TIMING_EVENT_INIT_TRANSACTION = "init";
  private static final String TIMING_EVENT_POWER_OFF = "power_off";
  private static final String TIMING_EVENT_PROCESS_MESSAGE = "process_message";

  @Inject
  EventTracker mTracker;
  @Inject
  ReaderQualityIndicatorEventHandler mReaderQualityIndicatorEventHandler;

  /**
   * Filled by TxCheckoutResponseHandler and later sent with the device-info and start-EMV-flow
   * requests.
   */
  CheckoutResponseData mCheckoutResponseData;
  private int mLastCardResult;
  private int mNumberOfReadCardTries;
  /**
   * A server request waiting to be sent. While it is set, requestToServer sends it in place of
   * whatever request it was called with.
   */
  private PaymentEvent mEventToResume;
  /**
   * Set when a cancel is sent; reported as the status when the server later answers with a stop
   * action.
   */
  private TransactionStatus mTransactionCancellationStatus;
  private ReaderLibManager mReaderLibManager;
  private CardReaderDevice mDevice;
  /**
   * The card-status and wait-for-card replies are kept so they can be sent to the server together
   * with the protected-mode reply.
   */
  private ReaderResponse mCardStatusResponse;
  private ReaderResponse mWaitForCardResponse;
  /**
   * Key into mTransactionMessageMap for the message currently shown; changes only through
   * sendUpdateUiEvent.
   */
  private String mCurrentMessageId;
  private Map<String, String> mTransactionMessageMap;
  private boolean mRegisteredWithBus = false;
  private boolean mReaderWasUnplugged;
  /**
   * When true, the next reader response or error ends the transaction and stops the reader instead
   * of being forwarded. It is set when the server answers stop on the PinPlusReaderDevice path.
   */
  private boolean mIgnoreNextResponseFromReader;
  private boolean mTransactionRunning;
  private boolean mTransactionPaused;
  /**
   * An error from the device-info request, held until the next reader response so it is reported
   * at that point.
   */
  private rpcEvent mDeviceInfoErrorEvent;
  private boolean mIsPinPlusWaitingForCard;
  /**
   * Screens supplied by the server, looked up by notification id in handleUnsolicitedMessage.
   */
  private List<Screen> mUnsolicitedMessageScreens;

  EmvCardReaderControllerContext mFsm;

  @Inject
  public EmvCardReaderController() {
    // Fields marked @Inject are filled here from CoreState's injector.
    CoreState.Instance().inject(this);
  }

  /**
   * Order matters: flags are reset before the state machine is created, and the bus is registered
   * before the checkout is posted, so that reader events which follow reach this controller's
   * subscribers.
   */
  public void startNewTransaction(CardReaderDevice device, final ReaderLibManager readerLibManager,
      Map<String, String> transactionMessageMap) {
    this.mDevice = device;
    this.mReaderLibManager = readerLibManager;
    mReaderWasUnplugged = false;
    mTransactionMessageMap = transactionMessageMap;

    CoreState.Instance().getPaymentController().setApi(Directive.Api.TXGW);

    resetState();
    mEventToResume = null;
    initStateMachine();
    register();
    doTxCheckout();
  }

  /**
   * Passing false keeps mIgnoreNextResponseFromReader. sendCompleteTransactionEvent does this when
   * the reader still owes a response, so that the response is swallowed later. The reset also
   * marks the transaction as not running.
   */
  private void resetState(boolean resetIgnoreNextResponseFlag) {
    if (resetIgnoreNextResponseFlag) {
      mIgnoreNextResponseFromReader = false;
    }
    // Starting from CARD_MISSING makes a first missing-card result count as a repeat, so it is
    // re-polled rather than sent.
    mLastCardResult = READER_RESULT_CARD_MISSING;
    mNumberOfReadCardTries = 0;
    mCurrentMessageId = null;
    mTransactionRunning = false;
    mTransactionPaused = false;
    mDeviceInfoErrorEvent = null;
    mIsPinPlusWaitingForCard = false;
  }

  private void resetState() {
    resetState(true);
  }

  /**
   * PlugIn moves mFsm into the plugged-in state, in which isWaitingToSendRequestToServer returns
   * false, so no deferred request is sent until the flow moves on.
   */
  private void initStateMachine() {
    mFsm = new EmvCardReaderControllerContext(this);
    mFsm.PlugIn();
    mTransactionRunning = true;
  }

  /**
   * The reply is handled by TxCheckoutResponseHandler, which picks the next step depending on the
   * reader type.
   */
  private void doTxCheckout() {
    CoreState.getBus().post(new SendCheckoutRequestEvent(Directive.SEND_TXGW_CHECKOUT, mDevice.getDeviceInfo(),
        new TxCheckoutResponseHandler()));
  }

  public void register() {
    // A second register throws EventBusException, which is only logged. The flag is set either way
    // so that unregister still works.
    try {
      CoreState.getBus().register(this);
    }
    catch (EventBusException ex) {
      Log.w("Controller already registered on bus");
    }
    mRegisteredWithBus = true;
  }

  public void unregister() {
    if (mRegisteredWithBus) {
      CoreState.getBus().unregister(this);
      mRegisteredWithBus = false;
    }
  }

  public boolean hasEmvMessage() {
    // True only while a transaction runs and a message id has been set by a server response.
    return mTransactionMessageMap != null && mTransactionRunning && mCurrentMessageId != null;
  }

  public String getEmvMessage() {
    if (mTransactionMessageMap == null) {
      return null;
    }
    return mTransactionMessageMap.get(mCurrentMessageId);
  }

  public void pauseTransaction() {

    // From here on, requests to the server are parked in mEventToResume by isPausedTransaction
    // until resumeTransaction is called.
    mTransactionPaused = true;
  }

  public void forceCancelTransaction(EmvCancelReason reason) {
    forceCancelTransaction(reason, null);
  }

  /**
   * Replaces any pending request with a cancel carrying the leftover reader responses.
   * resumeTransaction sends it only if the current state allows; otherwise it stays pending and
   * replaces the next request that is sent.
   */
  public void forceCancelTransaction(EmvCancelReason reason, List<ReaderResponse> leftoverResponses) {
    rpcManager.Instance().clearResponseListeners();

    mEventToResume = new SendCancelPaymentEvent(reason, new ServerResponseHandler(), leftoverResponses);
    resumeTransaction();
  }

  public void cancelTransactionByUser(EmvCancelReason reason) {
    // A non-null pending event means an earlier request was held back, so the cancel can be sent
    // right away.
    boolean sentRequestToServer = mEventToResume != null;
    mEventToResume = new SendCancelPaymentEvent(reason, new ServerResponseHandler());
    mTransactionPaused = false;
    // A backgrounded app posts completion at once. On a Bluetooth Smart connection the cancel
    // stays parked while the controller is paused.
    if (reason == EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND) {
      CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.CANCELLED_IN_APP));
      if (CoreState.getConnectionMode() == ConnectionMode.BLUETOOTH_SMART) {
        mTransactionPaused = true;
        return;
      }
    }

    // While waiting for the reader, the cancel stays pending. The next reader response then calls
    // requestToServer, which sends this cancel instead of the reader data.
    if (reason == EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND || sentRequestToServer || !isWaitingForReaderResponse()) {
      resumeTransaction();
    }
  }

  public void resumeTransaction() {
    mTransactionPaused = false;

    // Nothing is sent while the state is waiting for the server, in protected mode, exiting or
    // just plugged in; the event stays in mEventToResume.
    if (isWaitingToSendRequestToServer() && mEventToResume != null) {
      sendRequestToServer(mEventToResume);
      mEventToResume = null;
    }
  }

  /**
   * Any TransitionUndefinedException from the state machine is logged to the backend and then
   * rethrown.
   */
  private void sendRequestToServer(PaymentEvent requestToServer) {
    try {
      requestToServer(requestToServer);
    }
    catch (TransitionUndefinedException e) {
      LogUtils.sendLogToBackend("sendRequestToServer crashed: " + e.getMessage());
      throw e;
    }
  }

  /**
   * The pending event wins over the argument. For example, if a cancel is pending while the reader
   * is busy, a later SendReaderResponseEvent arrives here, the cancel is posted and the reader
   * response is dropped.
   */
  private void requestToServer(PaymentEvent requestToServer) {
    if (isPausedTransaction(requestToServer)) {
      return;
    }

    // When paused, isPausedTransaction has already stored the event and returned early. This
    // branch only adopts the argument when nothing is pending.
    if (mEventToResume == null) {
      mEventToResume = requestToServer;
    }

    if (mEventToResume instanceof SendCancelPaymentEvent) {
      SendCancelPaymentEvent cancelPaymentEvent = (SendCancelPaymentEvent) mEventToResume;
      EmvCancelReason reason = cancelPaymentEvent.getReason();

      // The three app-side reasons count as CANCELLED_IN_APP; every other reason is reported as
      // READER_ERROR.
      if (reason == EmvCancelReason.CANCELLATION_BY_USER || reason == EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND || reason == EmvCancelReason.CANCELLATION_BACK_BUTTON_PRESSED) {
        mTransactionCancellationStatus = TransactionStatus.CANCELLED_IN_APP;
      }
      else {
        mTransactionCancellationStatus = TransactionStatus.READER_ERROR;
      }

      // For a cancel, the state machine moves to cancel, the reader is forgotten and checkout
      // timing ends before the event is posted.
      mFsm.Cancel();
      mReaderLibManager.forgetDevice();
      mTracker.endCheckoutReaderTiming();
    }
    else {
      mFsm.SendResponseToServer();
    }

    // The event is posted before the SendRequestToServer transition, and the pending slot is
    // cleared so it cannot be sent twice.
    CoreState.getBus().post(mEventToResume);
    mEventToResume = null;
    mFsm.SendRequestToServer();
  }

  private boolean isPausedTransaction(PaymentEvent event) {
    if (mTransactionPaused) {
      // Any event already pending is overwritten by this one.
      mEventToResume = event;
      return true;
    }
    return false;
  }

  private boolean isWaitingToSendRequestToServer() {
    // Substring match on the generated state name, so any state whose name contains one of the
    // four fragments blocks sending.
    String currentState = mFsm.getState().getName();
    boolean isNotInitiatingRequest = !(currentState.contains(STATE_WAIT_FOR_SERVER_RESPONSE) ||
        currentState.contains(STATE_IN_PROTECTED_MODE) || currentState.contains(STATE_EXIT) ||
        currentState.contains(STATE_READER_PLUGGED_IN));

    return isNotInitiatingRequest;
  }

  private boolean isWaitingForServerResponse() {
    return mFsm.getState().getName().contains(STATE_WAIT_FOR_SERVER_RESPONSE);
  }

  private boolean isWaitingForReaderResponse() {
    return mFsm.getState().getName().contains(STATE_WAIT_FOR_READER_RESPONSE);
  }

  private boolean isInProtectedModeState() {
    return mFsm.getState().getName().contains(STATE_IN_PROTECTED_MODE);
  }

  private boolean isInExitEmvState() {
    return mFsm.getState().getName().contains(STATE_EXIT);
  }

  PaymentEvent getEventToResume() {

    return mEventToResume;
  }

  public boolean isWaitingForCard() {

    return mIsPinPlusWaitingForCard;
  }

  private void handleErrorResponse(rpcEvent errorEvent) {
    // Errors are ignored once the state is exiting. Otherwise the state machine takes the error
    // transition and completion is posted with full cleanup or a partial reset.
    Log.e("Error for in emv response: " + errorEvent.getPrintableErrorMessage());

    if (isInExitEmvState()) {
      return;
    }

    mFsm.HandleError();

    // IO errors map to SERVER_CONNECTION_LOST, error codes 1006 and 1002 map to FAILED, and
    // anything else maps to UNEXPECTED_RESPONSE.
    if (errorEvent.isIOError()) {
      sendCompleteTransactionEvent(errorEvent, TransactionStatus.SERVER_CONNECTION_LOST);
    }
    else if (errorEvent.getErrorCode() == 1006 || errorEvent.getErrorCode() == 1002) {
      sendCompleteTransactionEvent(errorEvent, TransactionStatus.FAILED);
    }
    else {
      sendCompleteTransactionEvent(errorEvent, TransactionStatus.UNEXPECTED_RESPONSE);
    }
  }

  /**
   * Used on the non-PinPlusReaderDevice path when a reply carries no reader requests but does
   * carry a result action.
   */
  private void handleAction(final rpcEventEmvServerResponse response) {
    String action = response.getResultAction();

    if (ACTION_INSERT_CARD.equals(action)) {
      sendWaitForCardCommandToReader();
    }
    else if (ACTION_STOP_ACTION.equals(action)) {
      // Stop reports the status recorded by the last cancel, or UNKNOWN if no cancel was sent.
      mFsm.HandleStop();
      TransactionStatus status = TransactionStatus.UNKNOWN;
      if (mTransactionCancellationStatus != null) {
        status = mTransactionCancellationStatus;
      }
      sendCompleteTransactionEvent(response, status);
    }
    else {
      Log.e("Error, received unknown action in server response: " + action);
      // An unknown action ends the transaction as SERVER_CONNECTION_LOST and then moves the state
      // machine to error.
      sendCompleteTransactionEvent(response, TransactionStatus.SERVER_CONNECTION_LOST);
      mFsm.HandleError();
    }
  }

  private void sendWaitForCardCommandToReader() {
    try {
      // The state machine moves to polling before the reader is asked; the reader's result comes
      // back as WaitForCardResultEvent.
      mFsm.StartPollingCard();
      startReaderTiming(TIMING_EVENT_WAIT_FOR_CARD);
      mReaderLibManager.waitForCard();
    }
    catch (UnsupportedReaderOperationException e) {
      Log.e("Error: invalid reader for wait for card call", e);
      forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND);
    }
  }

  private void sendCommandsToReader(List<String> request, List<Integer> timeouts) {
    try {
      // The reader's replies arrive later as CardReaderResponseEvent and are forwarded by
      // onReaderResponse.
      mFsm.SendResponseToReader();
      startReaderTiming(TIMING_EVENT_PROCESS_MESSAGE);
      mReaderLibManager.processMessages(request, timeouts);
    }
    catch (UnsupportedReaderOperationException e) {
      Log.e("Error: invalid reader for process messages call", e);
      forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCardStatusResult(CardStatusResultEvent event) {
    mTracker.endReaderTiming(mDevice);
    handleCardStatusResult(event.getReaderResponse());
  }

  private void handleCardStatusResult(ReaderResponse readerResponse) {
    // Stored for handleWaitForCardResult and for the three-part bundle sent after protected mode;
    // the cast assumes a PinPlusReaderDevice.
    mCardStatusResponse = readerResponse;
    PinPlusReaderDevice pinPlusDevice = (PinPlusReaderDevice) mDevice;

    // If no card is present yet, the reader is asked to show insert-card text. Its callback only
    // ends the timing, and waitForCard is sent in both cases.
    if (!Utils.cardDetected(readerResponse.getBytes(), false)) {
      startReaderTiming(TIMING_EVENT_DISPLAY_TEXT_INSERT_CARD);
      pinPlusDevice.displayTextInsertCard(new OnReaderResponse() {

        @Override
        public void onResult(byte[] readerResponseEvent) {
          mTracker.endReaderTiming(mDevice);
        }

        @Override
        public void onError(PinPlusReaderError error) {
          mTracker.endReaderTiming(mDevice);
        }
      });
    }

    startReaderTiming(TIMING_EVENT_WAIT_FOR_CARD);
    pinPlusDevice.waitForCard();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onDisplayedTextPleaseWaitResult(DisplayedTextPleaseWaitResultEvent event) {
    mTracker.endReaderTiming(mDevice);
    handleDisplayedTextPleaseWait();
  }

  private void handleDisplayedTextPleaseWait() {
    proceedToProtectedMode();
  }

  private void proceedToProtectedMode() {
    enterProtectedMode();
  }

  private void sendUpdateUiEvent(String messageId) {
    // Posts only when the id changes. A null id is ignored, so the previous message stays on
    // screen.
    if (messageId != null && !messageId.equals(mCurrentMessageId)) {
      mCurrentMessageId = messageId;
      CoreState.getBus().post(new UpdateReadCardUiEvent());
    }
  }

  private void sendUpdateUiEventWithScreen(String screenJson) {
    CoreState.getBus().post(new UpdateReadCardUiEvent(screenJson));
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCardReaderError(CardReaderErrorEvent errorResult) {
    handleCardReaderError(errorResult);
  }

  private void handleCardReaderError(CardReaderErrorEvent errorResult) {
    Log.e("Reader error received: " + errorResult.getReaderError());

    // The reader quality record for this checkout is closed and sent before the error is handled.
    mReaderQualityIndicatorEventHandler.finishAndSend("pinplus#checkout#"
        + OrderModel.Instance().getClientUniqueTransactionId());

    // When paused, the reader error is turned into a background cancel that carries the reader's
    // responses.
    if (mTransactionPaused) {
      mFsm.UnPlug();
      forceCancelTransaction(EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND, errorResult.getReaderResponses());
    }
    else {
      // With a stop already received, HandleStop moves the state machine toward exit, which is why
      // the exit check that follows forgets the device.
      if (mIgnoreNextResponseFromReader) {
        mFsm.HandleStop();
      }
      if (isInExitEmvState()) {
        mReaderLibManager.forgetDevice();
      }
      else if (isInProtectedModeState()) {
        mFsm.HandleError();
        sendCompleteTransactionEvent(TransactionStatus.READER_ERROR);
      }
      else {
        mFsm.UnPlug();
        forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND, errorResult.getReaderResponses());
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCardReaderHotPlugged(CardReaderHotPluggedEvent event) {
    onDevicePlugStateChanged(event);
  }

  private void onDevicePlugStateChanged(CardReaderHotPluggedEvent event) {
    // Any plug change is treated as removal. A plug-in event is logged as invalid but still
    // unplugs and cancels.
    mReaderWasUnplugged = !event.getPluggedIn();

    if (event.getPluggedIn()) {
      Log.e("Invalid transition: Reader detected as plugged in!");
    }

    mFsm.UnPlug();

    // A running transaction gets a server cancel; otherwise a PinPlusReaderDevice is only stopped
    // locally.
    if (isTransactionRunning()) {
      forceCancelTransaction(EmvCancelReason.READER_UNPLUGGED);
    }
    else if (isPinPlusDeviceDetected()) {
      resetControllerStateAndStopReader();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEmvUserActionEvent(EmvUserActionEvent event) {
    // The handler carries the event's progress dialog; every action is sent through the pause and
    // state checks in sendRequestToServer.
    ServerResponseHandler handler = new ServerResponseHandler(event.getProgressDialog());
    PaymentEvent nextRequestEvent;

    switch (event.getUserAction()) {
      case CANCEL:
        nextRequestEvent = new SendCancelPaymentEvent(EmvCancelReason.CANCELLATION_BY_USER, handler);
        break;
      case SELECTION:
        nextRequestEvent = new SendAppSelectionEvent(event.getDirective(), handler);
        break;
      case SIGNATURE:
        nextRequestEvent = new SendSignatureEvent(event.getParams(), handler);
        break;
      default:
        throw new IllegalStateException("Unknown emv action event " + event.getUserAction());
    }
    sendRequestToServer(nextRequestEvent);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onScreenErrorEvent(ScreenErrorEvent screenErrorEvent) {
    Log.e("Screen error event received");

    // Drops all transaction state, forgets the reader and unsubscribes without informing the
    // server.
    resetControllerStateAndStopReader();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onWaitForCardResult(WaitForCardResultEvent event) {
    mTracker.endReaderTiming(mDevice);
    handleWaitForCardResult(event);
  }

  private void handleWaitForCardResult(WaitForCardResultEvent event) {
    // On the PinPlusReaderDevice path, mCardStatusResponse must already be set by the card-status
    // query in cardDetection.
    if (isPinPlusDeviceDetected()) {
      mWaitForCardResponse = event.getPinPlusReaderResponse();
      final byte[] waitForCardResult = mWaitForCardResponse.getBytes();
      PinPlusReaderDevice pinPlusDevice = (PinPlusReaderDevice) mDevice;

      if (Utils.cardStatusOk(waitForCardResult, false)) {
        // A card present at the status check goes straight to protected mode. A card that only
        // arrived during the wait first shows please-wait text, and that result then leads to
        // protected mode.
        if (Utils.cardDetected(mCardStatusResponse.getBytes(), false)) {
          proceedToProtectedMode();
        }
        else {
          startReaderTiming(TIMING_EVENT_DISPLAY_TEXT_PLEASE_WAIT);
          pinPlusDevice.displayTextPleaseWait();
        }
      }
      else if (Utils.isCommandStatusTimeout(waitForCardResult, false)) {
        forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND, Collections.singletonList(mWaitForCardResponse));
        mTracker.checkoutEvent("read_card_error", "pin+");
      }
      else {
        startReaderTiming(TIMING_EVENT_DISPLAY_TEXT_PLEASE_WAIT);
        pinPlusDevice.displayTextPleaseWait();
      }

      return;
    }

    // On other readers a null result is ignored; no request is sent and no re-poll is made.
    Integer datecsProcessingResult = event.getDatecsProcessingResult();
    if (datecsProcessingResult == null) {
      return;
    }

    // Trace for a run of 9s: the first 9 matches the initial last result, so it is re-polled,
    // tries becomes 1 and insert-card is shown. After 16 re-polls tries is 16, so the next 9 is
    // sent and the counter resets. A 0, or any result different from the last, is sent at once and
    // remembered.
    boolean validPreviousReaderResult = datecsProcessingResult != READER_RESULT_CARD_INSERTED;
    boolean sameReaderResultAsBefore = mLastCardResult == datecsProcessingResult;
    boolean underRequestLimit = mNumberOfReadCardTries <= TRIES_TO_READ_CARD_BEFORE_SENDING_REQ;

    if (validPreviousReaderResult && sameReaderResultAsBefore && underRequestLimit) {
      try {
        startReaderTiming(TIMING_EVENT_WAIT_FOR_CARD);
        mReaderLibManager.waitForCard();
      }
      catch (UnsupportedReaderOperationException e) {
        // The failure is only logged; the try counter below still increases.
        Log.e("Problem during waitForCard: ", e);
      }
      // Ask the user to insert a card on the first retry only
      if (++mNumberOfReadCardTries == 1 && datecsProcessingResult == READER_RESULT_CARD_MISSING) {
        sendUpdateUiEvent(MESSAGE_KEY_INSERT_CARD);
      }
    }
    else {
      mNumberOfReadCardTries = 0;
      mLastCardResult = datecsProcessingResult;
      sendRequestToServer(new SendReaderResponseEvent(datecsProcessingResult, new ServerResponseHandler()));
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCardReaderResponse(CardReaderResponseEvent event) {
    mTracker.endReaderTiming(mDevice);
    onReaderResponse(event);
  }

  private void onReaderResponse(CardReaderResponseEvent event) {
    // Any reader reply ends the wait for a card that initTransaction or cardDetection began.
    if (mIsPinPlusWaitingForCard) {
      mIsPinPlusWaitingForCard = false;
    }
    if (isInExitEmvState()) {
      return;
    }

    // A device-info error held by DeviceInfoResponseHandler is reported here, and this response is
    // not forwarded.
    if (mDeviceInfoErrorEvent != null) {
      handleErrorResponse(mDeviceInfoErrorEvent);
      mDeviceInfoErrorEvent = null;
      return;
    }

    // The flag is consumed once. The stop transition applies only if the transaction still runs,
    // and the reader is stopped either way.
    if (mIgnoreNextResponseFromReader) {
      mIgnoreNextResponseFromReader = false;
      if (isTransactionRunning()) {
        mFsm.HandleStop();
      }
      resetControllerStateAndStopReader();
      return;
    }

    List<ReaderResponse> responses = event.getReaderResponses();
    ServerResponseHandler handler = new ServerResponseHandler();
    // A null or empty response list cancels as READER_NOT_RESPOND; otherwise the list goes through
    // the pause and pending-event checks.
    if (responses == null || responses.size() <= 0) {
      Log.e("Reader did not respond, canceling transaction");
      forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND);
    }
    else {
      sendRequestToServer(new SendReaderResponseEvent(responses, handler));
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onProtectedModeEntered(ProtectedModeEnteredEvent event) {
    mTracker.endReaderTiming(mDevice);
    handleEnterProtectedModeReaderResult(event);
  }

  private void handleEnterProtectedModeReaderResult(ProtectedModeEnteredEvent event) {
    ReaderResponse enterProtectedModeResponse = event.getReaderResponse();

    if (isPinPlusDeviceDetected()) {
      new StringBuilder().append(" mCardStatusResponse: ").append(mCardStatusResponse.getBase64String());
      new StringBuilder().append("mWaitForCardResponse: ").append(mWaitForCardResponse.getBase64String());
      new StringBuilder().append(" protectedModeResult: ").append(enterProtectedModeResponse.getBase64String());

      // Sent in a fixed order: card status, wait for card, then protected mode. The bundle is
      // posted directly, without the pause check or state transitions of requestToServer.
      List<ReaderResponse> readerResponses = new ArrayList<>();
      readerResponses.add(mCardStatusResponse);
      readerResponses.add(mWaitForCardResponse);
      readerResponses.add(enterProtectedModeResponse);

      sendReaderResponsesToServer(readerResponses);
      return;
    }
    // Other readers start the EMV flow with the protected-mode reply alone.
    startEmvFlow(enterProtectedModeResponse);
  }

  public void enterProtectedMode() {
    // The transition comes before the reader call. If the reader cannot do it, the transaction
    // completes as READER_ERROR and stops.
    mFsm.EnterProtectedMode();

    try {
      startReaderTiming(TIMING_EVENT_ENTER_PROTECTED_MODE);
      mReaderLibManager.enterProtectedMode();
    }
    catch (UnsupportedReaderOperationException e) {
      Log.e("Error: invalid reader enter protected mode command", e);
      mFsm.HandleError();
      sendCompleteTransactionEvent(TransactionStatus.READER_ERROR);
    }
  }

  private void sendReaderResponsesToServer(List<ReaderResponse> readerResponses) {
    SendReaderResponseEvent event = new SendReaderResponseEvent(readerResponses, new ServerResponseHandler());
    CoreState.getBus().post(event);
  }

  private void startEmvFlow(ReaderResponse enterProtectedModeResponse) {
    // The StartEmvFlow and SendRequestToServer transitions bracket the post, in the same way
    // requestToServer does.
    mFsm.StartEmvFlow();
    SendStartEmvFlowEvent startEmvFlowEvent = new SendStartEmvFlowEvent(mCheckoutResponseData, enterProtectedModeResponse, mDevice.getDeviceInfo(), new ServerResponseHandler());

    CoreState.getBus().post(startEmvFlowEvent);
    mFsm.SendRequestToServer();
  }

  public void sendDeviceInfo() {
    DeviceInfoEvent event;
    // Assumes a PinPlusReaderDevice. The reply is handled by DeviceInfoResponseHandler, whose
    // errors are held until the next reader response.
    PinPlusReaderDevice pinPlusDevice = (PinPlusReaderDevice) mDevice;
    ReaderResponse readerResponse = pinPlusDevice.getPinPlusDeviceInfo().getReaderResponse();

    event = new DeviceInfoEvent(mCheckoutResponseData, readerResponse, new DeviceInfoResponseHandler());
    CoreState.getBus().post(event);
  }

  private void resetControllerStateAndStopReader() {
    // Also clears mIgnoreNextResponseFromReader and marks the transaction as not running.
    resetState();

    mReaderQualityIndicatorEventHandler.finishAndSend("pinplus#checkout#"
        + OrderModel.Instance().getClientUniqueTransactionId());

    stopReaderAndUnregisterListeners();
  }

  private void stopReaderAndUnregisterListeners() {
    // After this no bus events reach the controller until register is called again.
    mReaderLibManager.forgetDevice();
    unregister();
  }

  public boolean isTransactionRunning() {
    return mTransactionRunning;
  }

  void setTransactionRunning(boolean transactionRunning) {
    this.mTransactionRunning = transactionRunning;
  }

  private void sendCompleteTransactionEvent(rpcEvent event, TransactionStatus transactionStatus) {
    String transactionId = event.getTransactionId();
    String resultString = event.getResultString();
    String errorMessage = event.getPrintableErrorMessage();
    int errorCode = event.getErrorCode();

    CoreState.getBus().post(new CompleteTransactionEvent(transactionId, transactionStatus, resultString, errorMessage, errorCode));

    // On a PinPlusReaderDevice, when the reader still owes a response or the server sent reader
    // work, only the flags are reset, so the device and bus subscription stay active. For example,
    // a stop reply with no reader requests or commands, outside the reader-wait state, gets full
    // cleanup.
    if (isPinPlusDeviceDetected() && !canCleanUpOnCompletionEvent(event)) {
      resetState(false);
    }
    else {
      resetControllerStateAndStopReader();
    }

    mTracker.endCheckoutReaderTiming();
  }

  private boolean canCleanUpOnCompletionEvent(rpcEvent event) {
    // While a reader reply is outstanding, cleanup waits for it.
    if (isWaitingForReaderResponse()) {
      return false;
    }

    // Non-EMV events, such as checkout errors, carry no reader work, so cleanup may proceed.
    if (!(event instanceof rpcEventEmvServerResponse)) {
      return true;
    }

    rpcEventEmvServerResponse serverResponse = (rpcEventEmvServerResponse) event;

    return serverResponse.getReaderRequests().isEmpty()
        && serverResponse.getReaderUnprotectedCommands().isEmpty();
  }

  private void sendCompleteTransactionEvent(TransactionStatus transactionStatus) {
    // Uses the gateway id stored at checkout and always cleans up fully.
    String transactionId = OrderModel.Instance().getTxGatewayTransactionId();

    CoreState.getBus().post(new CompleteTransactionEvent(transactionId, transactionStatus));
    resetControllerStateAndStopReader();
  }

  private void turnOffPinPlusReader() {
    // Only a PinPlusReaderDevice is powered off; for other readers nothing is sent.
    if (isPinPlusDeviceDetected()) {
      startReaderTiming(TIMING_EVENT_POWER_OFF);
      mReaderLibManager.powerOffPinPlusDevice();
    }
  }

  private void handleTaggedPinPlusCommands(rpcEventEmvServerResponse response) {
    PinPlusReaderDevice pinPlusDevice = (PinPlusReaderDevice) mDevice;
    List<UnprotectedCommand> unprotectedCommands = response.getReaderUnprotectedCommands();
    // The device keeps the full command list; only the presence of an InitTransaction command
    // chooses the next step.
    setCommands(pinPlusDevice, unprotectedCommands);

    for (UnprotectedCommand command : unprotectedCommands) {

      // The first InitTransaction command found starts the transaction and returns; without one,
      // the card status is queried instead.
      if (command.getType().equals(UnprotectedCommand.Type.InitTransaction)) {
        initTransaction(pinPlusDevice);
        return;
      }
    }
    cardDetection(pinPlusDevice);
  }

  private class TxCheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {

    @Override
    public void onSuccess(rpcEventCheckout event) {
      // The checkout id becomes the gateway transaction id used by the status-only completion.
      mCheckoutResponseData = event.getCheckoutResponseData();
      OrderModel.Instance().setTxGatewayTransactionId(mCheckoutResponseData.getId());

      // A PinPlusReaderDevice sends device info first; other readers enter protected mode
      // immediately.
      if (isPinPlusDeviceDetected()) {
        sendDeviceInfo();
      }
      else {
        enterProtectedMode();
      }
    }

    @Override
    public void onError(rpcEvent errorEvent) {
      handleErrorResponse(errorEvent);
    }
  }

  class ServerResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventEmvServerResponse> {

    public ServerResponseHandler() {
    }

    public ServerResponseHandler(Dialog progressDialog) {
      super(progressDialog);
    }

    /**
     * Overridden with an empty body; errors reach handleErrorResponse through onError.
     */
    @Override
    public void showErrorMessage(rpcEvent errorEvent){

    }

    @Override
    public void onError(rpcEvent errorEvent) {
      handleErrorResponse(errorEvent);
    }

    @Override
    public void onSuccess(rpcEventEmvServerResponse responseEvent) {
      try {
        success(responseEvent);
      }
      catch (TransitionUndefinedException e) {
        LogUtils.sendLogToBackend("ServerResponseHandler.onSuccess crashed: " + e.getMessage());
        throw e;
      }
    }

    public void success(rpcEventEmvServerResponse responseEvent) {
      // Replies arriving after exit are dropped. A non-empty tx id updates the order before the
      // transaction info is stored.
      if (isInExitEmvState()) {
        return;
      }

      if (!TextUtils.isEmpty(responseEvent.getTxId())) {
        OrderModel.Instance().setTransactionId(responseEvent.getTxId());
      }

      TransactionHelper.storeTransactionInfo(responseEvent);

      sendUpdateUiEvent(responseEvent.getTransactionMessageKey());
      List<String> readerRequests = responseEvent.getReaderRequests();
      List<Integer> readerTimeouts = responseEvent.getReaderTimeouts();

      // The PinPlusReaderDevice branch always returns at its end; the chain below applies only to
      // other readers.
      if (CoreState.isPinPlusSelected()) {
        boolean transactionProgressScreen = responseEvent.hasTransactionProgressScreen();
        boolean actionStop = ACTION_STOP_ACTION.equals(responseEvent.getResultAction());

        if (responseEvent.hasScreens()) {
          // Progress screens are shown alongside reader work instead; a stop suppresses the
          // checkout screens.
          if (!transactionProgressScreen && !actionStop) {
            CoreState.getBus().post(new CheckoutScreensReceivedEvent(responseEvent.getResultString()));
            mFsm.ShowCheckoutScreen();
          }
        }
        if (actionStop) {
          // Set before completion so that resetState(false) keeps it and the reader's pending
          // reply is swallowed in onReaderResponse.
          mIgnoreNextResponseFromReader = true;
          TransactionStatus status = TransactionStatus.UNKNOWN;
          if (mTransactionCancellationStatus != null) {
            status = mTransactionCancellationStatus;
          }
          sendCompleteTransactionEvent(responseEvent, status);
        }

        // After the transaction ended, or for a device-info reply, nothing more is done if the
        // reader was unplugged.
        if (!isTransactionRunning() || this instanceof DeviceInfoResponseHandler) {
          if (mReaderWasUnplugged) {
            return;
          }
        }

        List<Screen> unsolicitedMessages = responseEvent.getUnsolicitedMessageScreens();
        if (unsolicitedMessages != null) {
          setUnsolictedMessages(unsolicitedMessages);
        }

        // Raw reader requests take precedence over unprotected commands; a reply with neither
        // sends nothing to the reader.
        if (!readerRequests.isEmpty()) {
          sendCommandsToReader(readerRequests, readerTimeouts);
          if (transactionProgressScreen) {
            sendUpdateUiEventWithScreen(responseEvent.getResultString());
          }
          final String leaveProtectedModeCommand = responseEvent.getLeaveProtectedModeCommand();
          // A leave-protected-mode command is saved in user preferences only when the reply also
          // carries reader requests.
          if (leaveProtectedModeCommand != null) {
            CoreState.Instance().getUserPreferences().setLeaveProtectedModeCommand(leaveProtectedModeCommand);
          }
        }
        else if (!responseEvent.getReaderUnprotectedCommands().isEmpty()) {
          handleTaggedPinPlusCommands(responseEvent);
          if (transactionProgressScreen) {
            sendUpdateUiEventWithScreen(responseEvent.getResultString());
          }
        }

        return;
      }
      // For other readers the precedence is reader requests, then result action, then screens, and
      // otherwise an error completion.
      if (!readerRequests.isEmpty()) {
        sendCommandsToReader(readerRequests, readerTimeouts);
      }
      else if (!TextUtils.isEmpty(responseEvent.getResultAction())) {
        handleAction(responseEvent);
      }
      else if (responseEvent.hasScreens()) {
        mFsm.ShowCheckoutScreen();
        CoreState.getBus().post(new CheckoutScreensReceivedEvent(responseEvent.getResultString()));
      }
      else {
        Log.e("Error: Cannot handle server response");
        sendCompleteTransactionEvent(responseEvent, TransactionStatus.SERVER_CONNECTION_LOST);
        mFsm.HandleError();
      }
    }
  }

  private void setUnsolictedMessages(List<Screen> unsolicitedMessages) {

    mUnsolicitedMessageScreens = unsolicitedMessages;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void handleUnsolicitedMessage(PinPlusUnsolicitedMessage event) {

    // Without a mapping from the server, the notification is logged and dropped.
    if (mUnsolicitedMessageScreens == null) {
      //this should never happen
      Log.e("Mapping for unsolicited messages is missing");
      return;
    }

    for (Screen screen : mUnsolicitedMessageScreens) {
      // Each screen ref is parsed as an int, so a non-numeric ref throws NumberFormatException.
      // The first match is posted; if none matches, nothing is posted.
      int screenUnsolicitedMessageId = Integer.parseInt(screen.getRef());

      if (screenUnsolicitedMessageId == event.getNotificationId()) {
        CoreState.getBus().post(new UnsolicitedMessageScreenEvent(screen));
        return;
      }
    }
  }

  /**
   * Same success handling as its parent; ServerResponseHandler.success checks instanceof to tell
   * device-info replies apart.
   */
  class DeviceInfoResponseHandler extends ServerResponseHandler {

    DeviceInfoResponseHandler() {
      super();
    }

    @Override
    public void onError(rpcEvent errorEvent) {
      // The reader is powered off and the error kept for onReaderResponse instead of being
      // reported now.
      turnOffPinPlusReader();
      mDeviceInfoErrorEvent = errorEvent;
    }
  }

  //PinPlusOnly
  private void setCommands(PinPlusReaderDevice pinPlusDevice, List<UnprotectedCommand> unprotectedCommands) {

    pinPlusDevice.setUnprotectedCommands(unprotectedCommands);
  }

  private void initTransaction(PinPlusReaderDevice pinPlusDevice) {
    startReaderTiming(TIMING_EVENT_INIT_TRANSACTION);
    mFsm.SendResponseToReader();
    pinPlusDevice.initTransaction();
    // Marked only after the command is issued; onReaderResponse clears the mark on the next reply.
    mIsPinPlusWaitingForCard = true;
  }

  private void cardDetection(PinPlusReaderDevice pinPlusDevice) {
    startReaderTiming(TIMING_EVENT_GET_CARD_STATUS);
    // The card-status reply arrives as CardStatusResultEvent and is stored for the later
    // wait-for-card and protected-mode steps.
    mFsm.SendResponseToReader();
    pinPlusDevice.cardStatus();
    mIsPinPlusWaitingForCard = true;
  }

  private boolean isPinPlusDeviceDetected() {
    // Checks the manager's current device, not mDevice, so it is false once forgetDevice has taken
    // effect.
    return mReaderLibManager.getDevice() instanceof PinPlusReaderDevice;
  }

  private void startReaderTiming(String eventName) {
    // Timings are labelled pin+ for a PinPlusReaderDevice and emv for every other reader.
    String readerName = isPinPlusDeviceDetected() ? "pin+" : "emv";
    mTracker.startReaderTiming(readerName, eventName);
  }
}
