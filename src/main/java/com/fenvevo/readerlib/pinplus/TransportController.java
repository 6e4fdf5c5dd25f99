/*
 * Sends one framed command at a time to a card reader over a transport chosen by TransportFactory,
 * and sorts each incoming frame into unsolicited message, ACK, NACK, error or final response.
 * sendData waits on a single-count CountDownLatch. That latch is released when the transport
 * becomes ready and when an exchange ends, whether by response, error or communication failure. So
 * a new command cannot start until the previous exchange has finished. Acknowledge, response,
 * initialization and garbled-input timeouts are Runnables posted to one Handler. Each state change
 * goes through TransportState, and a CommunicationFailedException from it resets the state to IDLE
 * and reports a fatal error. A single instance lives in a static field that prepare sets and stop
 * clears.
 */
package com.fenvevo.readerlib.pinplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.model.PinPlusUnsolicitedMessage;
import com.fenvevo.readerlib.pinplus.transport.BtSmartGmxTransport;
import com.fenvevo.readerlib.pinplus.transport.PinPlusTransport;
import com.fenvevo.readerlib.pinplus.transport.TransportListener;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;

public class TransportController implements TransportListener {

    /**
     * Set by the constructor and prepare, and cleared by stop. getInstance throws while it is
     * null.
     */
    private static TransportController sInstance;

    /**
     * Default initialization timeout. installInitializationErrorAction replaces it with one of the
     * three values below, checking PinCSR first, then Wuble, then the PINPLUS_AIR reader type.
     */
    private static final int INIT_TIMEOUT_MS = 5000;
    private static final int INIT_TIMEOUT_WUBLE = 6000;
    private static final int INIT_TIMEOUT_PINCSR_MS = 20000;
    private static final int INIT_TIMEOUT_AIR_BT_SMART = 20000;

    //The acknowledge timeout is 2.5 seconds plus a fixed time for each byte
    private static final int ACK_BASE_TIMEOUT_MS = 2500;
    /**
     * For example, a 20-byte frame gets 20 * 50 + 2500 = 3500 ms before the acknowledge timeout
     * fires.
     */
    private static final int ACK_PER_BYTE_TIMEOUT_MS = 50;

    private final ReaderParameters mReaderParameters;

    private OnReaderResponse mOnReaderResponse;
    private TransportController.TransportControllerListener mListener;
    private PinPlusTransport mPinPlusTransport;
    private final Context mContext;
    private final Handler mHandler;
    /**
     * Kept so resendCommand can send exactly the same bytes again.
     */
    private byte[] mLastMessage;
    /**
     * Taken from the sent frame. Every incoming frame except a NACK must carry this number.
     */
    private int mLastSequenceNumber;
    /**
     * NACKs are matched against the sequence number of the last ACK instead of the last command
     * sent.
     */
    private int mLastAckedSequenceNumber;
    /**
     * Has a count of one. It is replaced after each successful await, so every release lets
     * exactly one sender through.
     */
    private CountDownLatch mBarrier;
    /**
     * Serializes the waiting senders, so only one of them can pass a release before the latch is
     * replaced.
     */
    private final Object mBarrierLock = new Object();
    /**
     * Saved so the response timer can be started later, after an ACK arrives or a NACK is sent,
     * rather than when the command is sent.
     */
    private int mResponseTimeoutMilliseconds;
    private final EventBus mEventBus;
    private ReaderQualityIndicatorCollector mReaderQualityIndicatorCollector;

    /**
     * The same Runnable instances are reused so that Handler.removeCallbacks can cancel exactly
     * these pending timers.
     */
    private AcknowledgeTimeoutAction mAcknowledgeTimeoutAction = new AcknowledgeTimeoutAction();
    private ResponseTimeoutAction mResponseTimeoutAction = new ResponseTimeoutAction();
    private InitializationErrorAction mInitializationErrorAction = new InitializationErrorAction();
    private AudioGarbageTimeoutAction mAudioGarbageDelayAction = new AudioGarbageTimeoutAction();

    private TransportState mTransportState = TransportState.NOT_READY.resetCommunicationErrorCounters();

    /**
     * Volatile because onReceive reads it without the barrier lock. It is set after a broken cable
     * frame and cleared before every send or resend.
     */
    private volatile boolean mIgnoreAudioInput;

    /**
     * new Handler() binds to the Looper of the calling thread, so this constructor must run on a
     * thread that has one. All timers and resends then run on that thread.
     */
    TransportController(Context context, ReaderParameters parameters, TransportControllerListener listener) {
        mContext = context.getApplicationContext();
        mHandler = new Handler();
        sInstance = this;
        mReaderParameters = parameters;
        mEventBus = CardReaderManager.getInstance().getEventBus();
        mReaderQualityIndicatorCollector = new ReaderQualityIndicatorCollector(mEventBus);
        mListener = listener;
    }

    public static TransportController getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("You must call prepare() before using this method.");
        }
        return sInstance;
    }

    /**
     * The latch starts closed, so sendData blocks until onTransportReady releases it. The
     * initialization timer is posted before the transport is created.
     */
    protected void init() {
        installInitTimeout();
        mBarrier = new CountDownLatch(1);
        mPinPlusTransport = TransportFactory.getTransport(mContext, this, mReaderParameters);
    }

    /**
     * Fails if an instance already exists. Call stop first to allow a new prepare.
     */
    public static void prepare(Context context,
                               ReaderParameters readerParameters,
                               TransportControllerListener listener) {
        if (sInstance != null) {
            throw new IllegalStateException("Can not prepare, transport already initialized");
        }
        sInstance = new TransportController(context, readerParameters, listener);
        sInstance.init();
    }

    @Override
    public void installInitTimeout() {
        installInitializationErrorAction();
    }

    @Override
    public void cancelInitTimeout() {
        cancelInitializationErrorAction();
    }

    /**
     * Blocks the caller until the previous exchange ends or the transport becomes ready. If the
     * thread is interrupted while waiting, it returns without sending and without calling the
     * callback.
     */
    public void sendData(byte[] data, OnReaderResponse readerCallback, int responseTimeoutMilliseconds) {
        Log.d("sendData() " + readerCallback);

        try {
            synchronized (mBarrierLock) {
                Log.d("mBarrier.await(): SQN: " + getSequenceNumber(data));
                mBarrier.await();
                Log.d("mBarrier.await() done. SQN: " + getSequenceNumber(data));
                // A fresh closed latch makes the next sender wait until this exchange releases it.
                mBarrier = new CountDownLatch(1);
            }
        } catch (InterruptedException e) {
            Log.e("InterruptedException: " + e);
            return;
        }

        // Holds the same monitor as onReceive, so the state, callback and sequence number are all
        // in place before any reply is processed.
        synchronized (this) {
            mLastMessage = data;
            setTransportState(mTransportState.send());
            setOnReaderResponse(readerCallback);
            mLastSequenceNumber = getSequenceNumber(data);
            mResponseTimeoutMilliseconds = responseTimeoutMilliseconds;

            BaseMessage baseMessage = new BaseMessage(data, true);

            mReaderQualityIndicatorCollector.startRecordingEvent(baseMessage);

            // Only the acknowledge timer starts here. The response timer waits for the ACK.
            installAcknowledgeTimeoutAction(data);
            acceptAllAudioInput();

            Log.d("lib.sendData(): "
                    + HexUtils.bsToString(data, false)
                    + " timeout: " + responseTimeoutMilliseconds);

            mPinPlusTransport.sendData(data);
        }
    }

    /**
     * The checks run in a fixed order: ignore flag, idle states, parsing, sequence number,
     * unsolicited message, ACK, NACK, recoverable error, not-allowed error. Only a frame that
     * passes all of them reaches the callback as a response.
     */
    @Override
    public synchronized void onReceive(byte[] data) {
        if (mIgnoreAudioInput) {
            return;
        }

        if (mTransportState == TransportState.IDLE ||
                mTransportState == TransportState.STOPPED ||
                mTransportState == TransportState.NOT_READY) {
            //we have already handled the response for this command
            Log.e("Ignoring response received in " + mTransportState);
            return;
        }

        Log.d("Message received: " + HexUtils.bsToString(data, false));

        BaseMessage baseMessage;
        try {
            baseMessage = new BaseMessage(data, true);
        } catch (PinPlusParseErrorException e) {
            Log.e("Invalid message received: " + e.getMessage());
            handleBrokenMessage(data);
            return;
        }

        // A frame with a mismatched number still ends the exchange if it is a general error:
        // either with the protected-mode error, or by passing the error frame to the callback. Any
        // other mismatched frame counts as broken.
        if (!checkSequenceNumber(baseMessage)) {
            Log.e("Wrong sequence number: Expected: " +
                    mLastSequenceNumber +
                    ", received: " +
                    getSequenceNumber(data));
            if (baseMessage.isGeneralError()) {
                if (baseMessage.isInvalidSequenceNumberInProtectedMode()) {
                    handleInvalidSequenceNumberInProtectedMode();
                } else {
                    handleResponse(data);
                }
            } else {
                handleInvalidMessage();
            }
            return;
        }

        //Check if this is an unsolicited message, if yes, handle and skip out.
        //No response timing stuff
        if (baseMessage.isUnsolicitedMessage()) {
            handleUnsolicitedMessage(baseMessage);
            return;
        }

        //this is an awaited response
        if (baseMessage.isAck()) {
            handleAck(baseMessage);
            return;
        }

        //this is a NACK
        if (baseMessage.isNack()) {
            handleNack();
            return;
        }

        // A recoverable error counts as a broken frame, which leaves retrying to TransportState.
        if (baseMessage.isRecoverableError()) {
            handleInvalidMessage();
            return;
        }

        if (baseMessage.isNotAllowedError()) {
            handleNotAllowedError();
            return;
        }

        handleResponse(data);
    }

    /**
     * Ends the exchange. It resets the error counters, releases the barrier and only then reports
     * the error to the callback.
     */
    private void handleInvalidSequenceNumberInProtectedMode() {
        cancelResponseTimeoutAction();
        setTransportState(TransportState.IDLE.resetCommunicationErrorCounters());
        unblockBarrier();
        mOnReaderResponse.onError(PinPlusReaderError.INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE);
        setOnReaderResponse(null);
    }

    /**
     * The frame wrapper is stripped before onResult. The finally block releases the barrier even
     * if the callback throws.
     */
    private void handleResponse(byte[] data) {
        cancelResponseTimeoutAction();
        setTransportState(mTransportState.responseReceived());

        //finish the ReaderQualityIndicator
        ReaderQualityIndicator readerQualityIndicator = mReaderQualityIndicatorCollector.finishRecordingEvents(data);
        mReaderQualityIndicatorCollector.sendEvent(readerQualityIndicator, data);

        try {
            if (mOnReaderResponse != null) {
                Log.d("Sending response to callback: " + HexUtils.bsToString(data));
                mOnReaderResponse.onResult(Utils.removeFrame(data));
                setOnReaderResponse(null);
            } else {
                Log.e("Unexpected response received: " + (data == null ? "No Data" : HexUtils.bsToString(data)));
            }
        } finally {
            unblockBarrier();
        }
    }

    /**
     * Frames whose notification ID cannot be read are dropped. The switch only logs unknown IDs,
     * and every message that parses is still posted.
     */
    private void handleUnsolicitedMessage(BaseMessage baseMessage) {
        int notificationIdFromPayload;

        try {
            notificationIdFromPayload = PinPlusUnsolicitedMessage.getNotificationIdFromPayload(baseMessage.getPayload());
        } catch (IllegalArgumentException e) {
            // ignore this message if its notification ID is unknown
            return;
        }

        final PinPlusUnsolicitedMessage unsolicitedMessage =
                new PinPlusUnsolicitedMessage(baseMessage.getCommandId(), notificationIdFromPayload);

        //Handle different unsolicited messages
        switch (unsolicitedMessage.getNotificationId()) {
            case PinPlusUnsolicitedMessage.NOTIFICATION_ID_PIN_ENTRY:
            case PinPlusUnsolicitedMessage.NOTIFICATION_ID_DOUBLE_TAB:
                break;
            default:
                Log.d("Unknown notification ID" + unsolicitedMessage.getNotificationId());
        }

        // The event is posted to the EventBus from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mEventBus != null) {
                    mEventBus.post(unsolicitedMessage);
                }
            }
        });
    }

    /**
     * The condition holds only for a cable connection with a reader type other than PINPLUS_AIR.
     * Every other broken frame is counted as invalid right away.
     */
    private void handleBrokenMessage(byte[] data) {
        if (getConnectionMode() == ConnectionMode.CABLE &&
                (getConnectionMode() != ConnectionMode.CABLE || getReaderType() != ReaderType.PINPLUS_AIR)) {
            // All input is dropped and the acknowledge timer is cancelled. After a delay computed
            // from the frame, AudioGarbageTimeoutAction counts the frame as broken.
            mIgnoreAudioInput = true;
            cancelAcknowledgeTimeoutActions();
            installAudioGarbageDelayAction(data);
        } else {
            handleInvalidMessage();
        }
    }

    /**
     * TransportState.brokenResponseReceived decides the next step and throws once communication
     * has failed.
     */
    private void handleInvalidMessage() {
        try {
            mTransportState = mTransportState.brokenResponseReceived();
            setTransportState(mTransportState);
        } catch (CommunicationFailedException e) {
            handleCommunicationFailedException(e);
        }

        //error occurred in current transaction
        if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
            mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseErrorsReceived();
        }
    }

    /**
     * Ends the exchange the same way as the protected-mode sequence error, but reports
     * NOT_ALLOWED.
     */
    private void handleNotAllowedError() {
        cancelResponseTimeoutAction();
        setTransportState(TransportState.IDLE.resetCommunicationErrorCounters());
        unblockBarrier();
        mOnReaderResponse.onError(PinPlusReaderError.NOT_ALLOWED);
        setOnReaderResponse(null);
    }

    /**
     * nackReceived chooses the next state. It may throw, which turns the NACK into a fatal
     * transmission error.
     */
    private void handleNack() {

        if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
            mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseNacksReceived();
        }

        try {
            setTransportState(mTransportState.nackReceived());
        } catch (CommunicationFailedException e) {
            handleCommunicationFailedException(e);
        }
    }

    /**
     * Restarts the acknowledge timer for the stored frame. The send itself runs on the Handler
     * thread.
     */
    protected void resendCommand() {
        resetAcknowledgeTimeoutAction(mLastMessage);
        acceptAllAudioInput();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("ResendCommand: " + HexUtils.bsToString(mLastMessage, false));
                mPinPlusTransport.sendData(mLastMessage);

                if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                    mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseResends();
                }
            }
        });
    }

    /**
     * Built from a fixed command with the last sent sequence number. The acknowledge timer is
     * cancelled and the response timer restarted, because the reader's next frame is now the
     * expected reply.
     */
    protected void sendNack() {
        final byte[] message = Utils.getFramedCommand(HexUtils.stringToBytes("0004FF8001FFF8"), mLastSequenceNumber);
        cancelAcknowledgeTimeoutActions();
        resetResponseTimeoutAction();
        acceptAllAudioInput();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPinPlusTransport.sendData(message);

                if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                    mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseNackSent();
                }
            }
        });
    }

    /**
     * The ACK switches from waiting for the acknowledgement to waiting for the response. Its
     * sequence number is stored so a later NACK can be checked against it.
     */
    private void handleAck(BaseMessage baseMessage) {
        if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
            mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseAcksReceived();
        }

        cancelAcknowledgeTimeoutActions();
        resetResponseTimeoutAction();
        setTransportState(mTransportState.ackReceived());
        mLastAckedSequenceNumber = baseMessage.getSequenceNumber();
    }

    private void acceptAllAudioInput() {
        mIgnoreAudioInput = false;
    }

    private boolean checkSequenceNumber(BaseMessage baseMessage) {
        int sequenceNumber = baseMessage.getSequenceNumber();

        if (baseMessage.isNack()) {
            return mLastAckedSequenceNumber == sequenceNumber;
        }

        return mLastSequenceNumber == sequenceNumber;
    }

    /**
     * The sequence number is the fourth byte. A frame shorter than four bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    private int getSequenceNumber(byte[] data) {
        byte sequenceNumber = data[3];
        return Utils.unsignedByte(sequenceNumber);
    }

    /**
     * Releases the latch created in init or setYouTransactorService, which lets the first sendData
     * go ahead.
     */
    @Override
    public void onTransportReady() {
        cancelInitializationErrorAction();
        setTransportState(mTransportState.transportReady());
        mListener.onTransportReady();
        unblockBarrier();
    }

    @Override
    public void onTransportDisconnected() {
        onFatalError(PinPlusReaderError.TRANSPORT_DISCONNECTED);
    }

    /**
     * A non-fatal transport error is handled like a broken frame.
     */
    @Override
    public void onTransportError() {
        handleInvalidMessage();
    }

    @Override
    public void onFatalTransportError() {
        onFatalError(PinPlusReaderError.TRANSPORT_ERROR);
    }

    /**
     * In NOT_READY, the initialization error runs at once instead of waiting for its timer. In
     * STOPPED, nothing happens. Otherwise the quality event is closed with the error code, and the
     * error goes to the pending callback, or to the listener if there is no callback.
     */
    private synchronized void onFatalError(PinPlusReaderError error) {
        if (mTransportState == TransportState.NOT_READY) {
            //We never managed to establish a connection
            cancelInitializationErrorAction();
            mHandler.post(mInitializationErrorAction);
            return;
        } else if (mTransportState == TransportState.STOPPED) {
            //We already stopped and are no longer listening to the transport
            return;
        }
        Log.e("onFatalError() " + error);
        if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
            mReaderQualityIndicatorCollector.getCurrentEventBuilder().setErrorCode(error.getErrorCode());
            ReaderQualityIndicator readerQualityIndicator = mReaderQualityIndicatorCollector.finishRecordingEvents(null);
            mReaderQualityIndicatorCollector.sendEvent(readerQualityIndicator, null);
        }
        if (mOnReaderResponse != null) {
            mOnReaderResponse.onError(error);
            setOnReaderResponse(null);
        } else if (mListener != null) {
            mListener.onTransportError(error);
        }
        // After this, later fatal errors reach only a pending callback.
        mListener = null;
    }

    /**
     * Installs a transport from outside and closes the latch again, so sendData waits for the next
     * onTransportReady.
     */
    public void setYouTransactorService(PinPlusTransport transportService) {
        mBarrier = new CountDownLatch(1);
        mPinPlusTransport = transportService;
    }

    TransportState getTransportState() {
        return mTransportState;
    }

    /**
     * The state becomes IDLE before onFatalError runs, so onFatalError does not take its NOT_READY
     * or STOPPED early return and reports the error.
     */
    private void handleCommunicationFailedException(CommunicationFailedException e) {
        Log.e("handleCommunicationFailedException() " + e.getMessage());
        setTransportState(TransportState.IDLE.resetCommunicationErrorCounters());
        onFatalError(PinPlusReaderError.TRANSMISSION_ERROR);
        unblockBarrier();
    }

    private void unblockBarrier() {
        mBarrier.countDown();
    }

    public void disconnect() {
        mPinPlusTransport.disconnect();
    }

    public interface TransportControllerListener {
        public void onTransportReady();

        public void onTransportError(PinPlusReaderError error);
    }

    /**
     * Removes every pending timer and posted send. Marks STOPPED so onReceive and onFatalError
     * ignore the transport from then on, and clears the singleton so prepare can run again.
     */
    public void stop() {
        setOnReaderResponse(null);
        synchronized (this) {
            mHandler.removeCallbacksAndMessages(null);
            setTransportState(TransportState.STOPPED);
            sInstance = null;
            mPinPlusTransport.cleanup();
        }
    }

    private void setOnReaderResponse(OnReaderResponse readerCallback) {
        Log.d("setOnReaderResponse():" + readerCallback);
        mOnReaderResponse = readerCallback;
    }

    public void setTransportState(TransportState nextTransportState) {
        Log.d(mTransportState.name() + " -> " + nextTransportState);
        mTransportState = nextTransportState;
    }

    /**
     * The first match wins. For example, a PinCSR reader gets 20000 ms even if it is also a Wuble
     * reader.
     */
    private void installInitializationErrorAction() {
        long timeout = INIT_TIMEOUT_MS;

        if (mReaderParameters.isPinCSR()) {
            timeout = INIT_TIMEOUT_PINCSR_MS;
        } else if (mReaderParameters.isWubleReader()) {
            timeout = INIT_TIMEOUT_WUBLE;
        } else if (mReaderParameters.getReaderType() == ReaderType.PINPLUS_AIR) {
            timeout = INIT_TIMEOUT_AIR_BT_SMART;
        }
        mHandler.postDelayed(mInitializationErrorAction, timeout);
    }

    private void cancelInitializationErrorAction() {
        mHandler.removeCallbacks(mInitializationErrorAction);
    }

    private void installAcknowledgeTimeoutAction(byte[] data) {
        Log.d("installAcknowledgeTimeoutAction(): " + calculateAcknowledgeTimeout(data));
        mHandler.postDelayed(mAcknowledgeTimeoutAction, calculateAcknowledgeTimeout(data));
    }

    private void cancelAcknowledgeTimeoutActions() {
        mHandler.removeCallbacks(mAcknowledgeTimeoutAction);
    }

    private void resetAcknowledgeTimeoutAction(byte[] data) {
        cancelAcknowledgeTimeoutActions();
        installAcknowledgeTimeoutAction(data);
    }

    private void installResponseTimeoutAction() {
        Log.d("installResponseTimeoutAction(): " + " " + mResponseTimeoutMilliseconds);
        mHandler.postDelayed(mResponseTimeoutAction, mResponseTimeoutMilliseconds);
    }

    private void cancelResponseTimeoutAction() {
        mHandler.removeCallbacks(mResponseTimeoutAction);
    }

    private void resetResponseTimeoutAction() {
        cancelResponseTimeoutAction();
        installResponseTimeoutAction();
    }

    private void installAudioGarbageDelayAction(byte[] data) {
        Log.d("installAudioGarbageDelayAction(): " + " " + Utils.getBrokenMessageTimeoutMS(data));
        mHandler.postDelayed(mAudioGarbageDelayAction, Utils.getBrokenMessageTimeoutMS(data));
    }

    private void cancelAudioGarbageDelayAction() {
        mHandler.removeCallbacks(mAudioGarbageDelayAction);
    }

    public boolean isDeviceConnected(){
        return mPinPlusTransport.isConnected();
    }

    /* ------------------------------------------------------------------- */
    /* ---------------- Special Methods for BT Smart Reader -------------- */
    /* ------------------------------------------------------------------- */

    public void setNewEOMSupported() {
        // Does nothing for any transport other than BtSmartGmxTransport.
        if (mPinPlusTransport instanceof BtSmartGmxTransport) {
            ((BtSmartGmxTransport) mPinPlusTransport).setNewEOMSupported();
        }
    }

    /* ------------------------------------------------------------------- */
    /* --------------------------- Inner Classes ------------------------- */
    /* ------------------------------------------------------------------- */

    class AcknowledgeTimeoutAction implements Runnable {

        private AcknowledgeTimeoutAction() {
        }

        /**
         * acknowledgeTimeout chooses the next state. It throws once the retry limit is reached,
         * which ends in a transmission error.
         */
        @Override
        public void run() {
            try {
                setTransportState(mTransportState.acknowledgeTimeout());
            } catch (CommunicationFailedException e) {
                handleCommunicationFailedException(e);
            }

            if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseAckTimeouts();
            }
        }
    }

    class ResponseTimeoutAction implements Runnable {

        private ResponseTimeoutAction() {
        }

        /**
         * Works like the acknowledge timeout, but counts response timeouts in the quality event.
         */
        @Override
        public void run() {
            try {
                setTransportState(mTransportState.responseTimeout());
            } catch (CommunicationFailedException e) {
                handleCommunicationFailedException(e);
            }

            if (mReaderQualityIndicatorCollector.getCurrentEventBuilder() != null) {
                mReaderQualityIndicatorCollector.getCurrentEventBuilder().increaseResponseTimeouts();
            }
        }
    }

    class InitializationErrorAction implements Runnable {

        private InitializationErrorAction() {
        }

        /**
         * Fires when the transport did not become ready in time, or at once from onFatalError
         * while still NOT_READY.
         */
        @Override
        public void run() {
            setTransportState(mTransportState.initializationError());
            mListener.onTransportError(PinPlusReaderError.TRANSPORT_ERROR);
        }
    }

    class AudioGarbageTimeoutAction implements Runnable {

        private AudioGarbageTimeoutAction() {
        }

        /**
         * Runs after the garbled cable input has had time to pass. Input stays ignored until the
         * next send or resend.
         */
        @Override
        public void run() {
            handleInvalidMessage();
        }
    }

    protected ReaderQualityIndicatorCollector getReaderQualityIndicatorCollector() {
        return mReaderQualityIndicatorCollector;
    }

    /**
     * Returns 0 for null, so the acknowledge timer would fire at the next Handler turn.
     */
    protected static long calculateAcknowledgeTimeout(final byte[] value) {
        return value == null ? 0 : (value.length * ACK_PER_BYTE_TIMEOUT_MS) + ACK_BASE_TIMEOUT_MS;
    }

    @Override
    public void onMessageSent() {
        //Not used
    }

    public ConnectionMode getConnectionMode() {
        return mReaderParameters.getConnectionMode();
    }

    public ReaderType getReaderType() {
        return mReaderParameters.getReaderType();
    }
}
