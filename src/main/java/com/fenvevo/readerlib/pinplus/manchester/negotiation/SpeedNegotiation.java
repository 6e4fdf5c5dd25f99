/*
 * Negotiates Manchester communication speeds with a PIN+ reader by stepping a reader-side divider
 * and a phone-side divider, then stress-testing each with echo commands.
 * newNegotiatedPinPlusReaderDevice resets the parameters and sends the first command, and each
 * later command is chosen by onResponse or onError from the current mState, so one of those two
 * must be called once per command sent. Every command sent also queues a SpeedNegotiationInfo
 * snapshot, which onReaderQualityIndicatorEvent pops in FIFO order to pair with the reader's
 * quality event. All Callback methods are posted to the main looper.
 */
package com.fenvevo.readerlib.pinplus.manchester.negotiation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.pinplus.PinPlusAdapter;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicatorEvent;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.NegotiationParameters;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.SpeedNegotiationInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.utils.HexUtils;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * State machine for speed negotiation between device and PIN+ reader.
 */
public class SpeedNegotiation {

    /**
     * Phases in the order a successful run passes through them, with IDLE both before the start
     * and after the end.
     */
    public enum State {
        IDLE,
        RESET_COMM_PARAMS,
        FETCH_DEVICE_INFO_INITIAL,
        RX,
        RX_TEST,
        TX,
        TX_TEST,
        FETCH_DEVICE_INFO_FINAL
    }

    /**
     * Reasons passed to Callback.onError. Each one is sent only after mState has been set back to
     * IDLE.
     */
    public enum Error {
        RX_TOO_LOW,
        RX_TOO_LARGE,
        TX_TOO_LOW,
        TX_TOO_LARGE,
        FETCH_DEVICE_INFO
    }

    /**
     * Every method here is invoked through MAIN_THREAD, never directly from the method that
     * triggered it.
     */
    public interface Callback {
        public void onAborted(PinPlusReaderDevice device, SpeedNegotiationInfo info);
        public void onStateChange(PinPlusReaderDevice device, SpeedNegotiationInfo info,
                State newState);
        public void onProcessedMessage(PinPlusReaderDevice device, SpeedNegotiationInfo info,
                ReaderQualityIndicatorEvent event);
        public void onError(PinPlusReaderDevice device, SpeedNegotiationInfo info, Error error);
    }

    /**
     * One snapshot is added per command sent and one is polled per quality event, so the head
     * always belongs to the oldest command still awaiting its event. resetCommParams clears it, so
     * snapshots left from an earlier run are dropped.
     */
    private final Queue<SpeedNegotiationInfo> mInfoQueue = new ConcurrentLinkedQueue<>();
    /**
     * Shared by all instances. Posting through it keeps callbacks off the caller's stack, even
     * when the caller is already on the main thread.
     */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    /**
     * Timeout given to every CommandWithTimeout this class sends.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * RX and TX tests double the echo payload from MIN up to MAX, then restart at MIN up to
     * MAX_REPEATS more times.
     */
    private static final int RX_TEST_PAYLOAD_LENGTH_MIN = 16;
    private static final int RX_TEST_PAYLOAD_LENGTH_MAX = 1024;
    private static final int RX_TEST_MAX_REPEATS = 2;
    private static final int TX_TEST_PAYLOAD_LENGTH_MIN = 16;
    private static final int TX_TEST_PAYLOAD_LENGTH_MAX = 1024;
    private static final int TX_TEST_MAX_REPEATS = 2;

    private final Context mContext;

    private final EventBus mBus;

    private Callback mCallback;

    private NegotiationParameters mNegotationParameters = null;

    /**
     * Read once in the constructor and used for every divider-to-frequency conversion.
     */
    private volatile int mSampleRate;

    /**
     * Volatile so that abort, possibly called from another thread, sees and publishes the current
     * phase.
     */
    private volatile State mState;

    private volatile PinPlusDeviceInfo mPinPlusDeviceInfo;

    private NativeManchesterWrapper mManchesterWrapper;

    private int mTxPayloadLength;
    private int mTxTestRepeats;
    /**
     * Set once the TX divider has been decremented in the current TX phase, and cleared by
     * startTx.
     */
    private boolean mTxDividerWasDecreased;

    /**
     * Phone-side divider, applied to mManchesterWrapper by tx and resetCommParams.
     */
    private volatile int mTxDivider;

    /**
     * Reader-side divider, sent to the reader as a frequency by rx.
     */
    private volatile int mRxDivider;

    private int mRxPayloadLength;

    private int mRxTestRepeats;

    private volatile PinPlusReaderDevice mDevice;

    private volatile ReaderParameters mParameters;

    /**
     * Registers with the bus right away, so quality events reach this instance from construction
     * on.
     */
    public SpeedNegotiation(Context context, EventBus bus) {
        mContext = context;
        mState = State.IDLE;
        mSampleRate = ManchesterUtil.getDeviceSampleRate();
        mBus = bus;
        bus.register(this);
    }

    /**
     * Start speed negotiation for a {@link PinPlusReaderDevice}.
     *
     * @param callback the callback
     * @param device the {@link PinPlusReaderDevice}
     * @param readerParameters reader parameters
     * @param negotiationParameters parameters for the negotiation
     * @throws RuntimeException if anything goes wrong
     */
    public void newNegotiatedPinPlusReaderDevice(PinPlusReaderDevice device,
            ReaderParameters readerParameters,
            NegotiationParameters negotiationParameters, Callback callback) throws RuntimeException {

        if (callback == null) {
            throw new IllegalArgumentException("Callback is null");
        }
        if (device == null) {
            throw new IllegalArgumentException("CardReaderDevice is null");
        }
        if (readerParameters == null) {
            throw new IllegalArgumentException("ReaderParameters is null");
        }
        if (negotiationParameters == null) {
            throw new IllegalArgumentException("NegotiationParameters is null");
        }
        // Only one negotiation at a time. Completion, abort and every error path return the state
        // to IDLE.
        if (mState != State.IDLE) {
            throw new IllegalStateException("Should be in state IDLE");
        }

        mDevice = device;
        mCallback = callback;

        // Cleared so that snapshots taken before the initial device-info fetch carry no device
        // info.
        mPinPlusDeviceInfo = null;
        mParameters = readerParameters;
        mNegotationParameters = negotiationParameters;

        try {
            mManchesterWrapper = NativeManchesterWrapper.getInstance();
        } catch (IOException e) {
            // The IOException from getInstance is turned into an unchecked IllegalStateException.
            throw new IllegalStateException("Cannot access NativeManchesterWrapper");
        }

        // Sends the first command. Everything after that is driven by onResponse or onError.
        resetCommParams();
    }

    /**
     * Abort the negotiation. Note that after calling this method,
     * there is the chance that onStateChange() is
     * called first, followed by onAborted() (a race condition)
     * <p/>
     * <br><br>
     * Also note that onProcessedMessage might still be called
     *
     * @return true if an abort was forced, otherwise false
     */
    public boolean abort() {
        // Nothing is running, so there is nothing to abort.
        if (mState == State.IDLE) {
            return false;
        }

        // Taken before the state changes, so onAborted reports the dividers in effect at the
        // moment of the abort.
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();

        Log.e(String.format("Aborting SpeedNegotiation. Current State: %s Params: %s", mState,
                info));

        // Commands already sent may still be answered. onResponse and onError then only log
        // through their default branches, because IDLE has no case.
        mState = State.IDLE;

        // we cannot assume that processMessage() will get
        // a callback so we should send most of stuff by ourselves
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onAborted(mDevice, info);
            }
        });

        return true;
    }

    /**
     * receive all events from the reader device
     *
     * @param event a ReaderQualityIndicatorEvent as the response for a previous command
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReaderQualityIndicatorEvent(final ReaderQualityIndicatorEvent event) {
        // Pairs this event with the snapshot of the oldest outstanding command. This relies on
        // events arriving in the order the commands were sent.
        final SpeedNegotiationInfo info = mInfoQueue.poll();
        if (info == null) {
            Log.e(String.format(
                    "onReaderQualityIndicatorEvent called but info queue is already empty. Event %s",
                    event));
            return;
        }

        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onProcessedMessage(mDevice, info, event);
            }
        });
    }

    private void sendError(final Error error) {
        // The snapshot is captured now, before the post, so it reflects the dividers at the moment
        // the error occurred.
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onError(mDevice, info, error);
            }
        });
    }

    /**
     * The reader divider must lie between the negotiation's reader stop value and 40. On failure
     * the state is set to IDLE before the error is posted, which ends the run.
     */
    private boolean validateRxWithCallback(int divider) {
        if (divider < mNegotationParameters.getReaderDividerStop()) {
            Log.e("RX: Error. Divider too low");
            mState = State.IDLE;
            sendError(Error.RX_TOO_LOW);
            return false;
        }

        // 40 is the same ceiling that the RX branch of onResponse stops at and that onError clamps
        // to.
        if (divider > 40) {
            Log.e("RX: Error. Divider too large");
            mState = State.IDLE;
            sendError(Error.RX_TOO_LARGE);
            return false;
        }

        return true;
    }

    /**
     * Same as the RX check, but bounded by the phone stop value and 20.
     */
    private boolean validateTxWithCallback(int divider) {
        if (divider < mNegotationParameters.getPhoneDividerStop()) {
            Log.e("TX: Error. Divider too low");
            mState = State.IDLE;
            sendError(Error.TX_TOO_LOW);
            return false;
        }

        if (divider > 20) {
            Log.e("TX: Error. Divider too large");
            mState = State.IDLE;
            sendError(Error.TX_TOO_LARGE);
            return false;
        }

        return true;
    }

    /**
     * Begins stepping the reader divider down. Each successful rx response leads the RX branch of
     * onResponse to send the next lower divider.
     */
    private void startRx(int divider) {
        if (!validateRxWithCallback(divider)) {
            return;
        }

        mState = State.RX;
        mRxDivider = divider;
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStateChange(mDevice, info, mState);
            }
        });
        rx(mRxDivider);
    }

    /**
     * Used both on entry from RX and to retry after an error at a bumped divider. Each call
     * restarts the payload at 16 with zero repeats.
     */
    private void startRxTest(int divider) {
        if (!validateRxWithCallback(divider)) {
            return;
        }

        mRxPayloadLength = RX_TEST_PAYLOAD_LENGTH_MIN;
        mRxTestRepeats = 0;

        // only report the state change if we start fresh
        if (mState != State.RX_TEST) {
            final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onStateChange(mDevice, info, State.RX_TEST);
                }
            });
        }
        mState = State.RX_TEST;
        // Re-sends set-com-parameters at this divider first. Its response then starts the echo
        // sequence.
        rx(divider);
    }

    /**
     * Begins stepping the phone divider down. Each successful 8-byte echo leads the TX branch of
     * onResponse to try the next lower divider.
     */
    private void startTx(int divider) {
        if (!validateTxWithCallback(divider)) {
            return;
        }

        mTxDividerWasDecreased = false;
        mState = State.TX;
        mTxDivider = divider;
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStateChange(mDevice, info, State.TX);
            }
        });
        tx(divider);
    }

    /**
     * Mirrors startRxTest for the phone side. Echoes are sent at the divider already applied by
     * tx.
     */
    private void startTxTest(int divider) {
        if (!validateTxWithCallback(divider)) {
            return;
        }

        mTxPayloadLength = TX_TEST_PAYLOAD_LENGTH_MIN;
        mTxTestRepeats = 0;

        // only report the state change if we start fresh
        if (mState != State.TX_TEST) {
            final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onStateChange(mDevice, info, State.TX_TEST);
                }
            });
        }
        mState = State.TX_TEST;
        tx(divider);
    }

    /**
     * Restores every counter to its start value so a new run does not inherit state from a
     * previous run.
     */
    private void resetCommParams() {
        // clear information we do not need anymore
        mInfoQueue.clear();

        mState = State.RESET_COMM_PARAMS;
        mRxDivider = mNegotationParameters.getReaderDividerStart();
        mRxPayloadLength = RX_TEST_PAYLOAD_LENGTH_MIN;
        mRxTestRepeats = 0;
        mTxDivider = mNegotationParameters.getPhoneDividerStart();
        mTxPayloadLength = TX_TEST_PAYLOAD_LENGTH_MIN;
        mTxTestRepeats = 0;

        // The phone-side divider is applied before any command goes out, so the first commands use
        // the starting phone divider.
        mManchesterWrapper.setSampleRateDivider(mTxDivider);

        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStateChange(mDevice, info, mState);
            }
        });
        // Sends set-com-parameters at the reader start divider. Its response or error moves the
        // run to FETCH_DEVICE_INFO_INITIAL.
        rx(mRxDivider);

    }

    private void startDeviceInfo(State state) {
        mState = state;
        final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStateChange(mDevice, info, state);
            }
        });

        // The device-info command also queues a snapshot, so later quality events stay aligned
        // with their commands.
        mInfoQueue.add(info);
        mDevice.processMessage(new CommandWithTimeout(createDeviceInfoCommand(), TIMEOUT_MS));
    }

    /**
     * on successful response
     *
     * @param responseList response list from the reader
     */
    public void onResponse(List<ReaderResponse> responseList) {
        // Each case consumes the answer to the command sent in that state and sends exactly one
        // follow-up command, or finishes the run.
        switch (mState) {

            case RESET_COMM_PARAMS:
                startDeviceInfo(State.FETCH_DEVICE_INFO_INITIAL);
                break;

            case FETCH_DEVICE_INFO_INITIAL:
                // The snapshots taken from here on carry this device info.
                mPinPlusDeviceInfo = new PinPlusDeviceInfo(responseList.get(0));
                startRx(mNegotationParameters.getReaderDividerStart());
                break;

            case RX:
                // Example: reader start 12 and stop 8. Successes at 12, 11, 10 and 9 each send the
                // next lower divider, and the success at 8 enters RX_TEST at 8.
                if (mRxDivider == mNegotationParameters.getReaderDividerStop() || mRxDivider == 40) {
                    startRxTest(mRxDivider);
                } else {
                    rx(--mRxDivider);
                }
                break;

            case RX_TEST:
                // If every command succeeds, one divider gets 6 echoes (32 to 1024) after the
                // initial set-com-parameters, then two repeats of 7 echoes (16 to 1024), for 20
                // echoes in all before TX starts.
                if (mRxPayloadLength < RX_TEST_PAYLOAD_LENGTH_MAX) {
                    mRxPayloadLength *= 2;
                    rxTest(mRxPayloadLength);
                } else if (mRxTestRepeats < RX_TEST_MAX_REPEATS) {
                    mRxPayloadLength = RX_TEST_PAYLOAD_LENGTH_MIN;
                    mRxTestRepeats++;
                    rxTest(mRxPayloadLength);
                } else {
                    startTx(mNegotationParameters.getPhoneDividerStart());
                }

                break;

            case TX:
                // Example: phone start 16 and stop 12. Successful 8-byte echoes at 16, 15, 14 and
                // 13 each step the divider down, and the success at 12 enters TX_TEST at 12.
                if ((mTxDividerWasDecreased && mTxDivider == 20)
                        || mTxDivider == mNegotationParameters.getPhoneDividerStop()) {
                    startTxTest(mTxDivider);
                } else {
                    mTxDividerWasDecreased = true;
                    tx(--mTxDivider);
                }
                break;

            case TX_TEST:
                // Same doubling and repeat scheme as RX_TEST. The first round follows tx's 8-byte
                // echo, so it starts at 32.
                if (mTxPayloadLength < TX_TEST_PAYLOAD_LENGTH_MAX) {
                    mTxPayloadLength *= 2;
                    txTest(mTxPayloadLength);
                } else if (mTxTestRepeats < TX_TEST_MAX_REPEATS) {
                    mTxPayloadLength = TX_TEST_PAYLOAD_LENGTH_MIN;
                    mTxTestRepeats++;
                    txTest(mTxPayloadLength);
                } else {
                    startDeviceInfo(State.FETCH_DEVICE_INFO_FINAL);
                }
                break;

            case FETCH_DEVICE_INFO_FINAL: {
                // Set before the callback, so the final onStateChange reports IDLE and a new
                // negotiation may start at once.
                mState = State.IDLE;
                try {
                    mPinPlusDeviceInfo = new PinPlusDeviceInfo(responseList.get(0));
                    final SpeedNegotiationInfo info = getCurrentSpeedNegotationInfo();
                    // A non-empty queue means quality events are still pending for commands
                    // already answered. This is only logged.
                    if (mInfoQueue.size() > 0) {
                        Log.e("Finished before receiving QualityIndicatorEvent.");
                    }

                    MAIN_THREAD.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onStateChange(mDevice, info, mState);
                        }
                    });
                } catch (PinPlusParseErrorException e) {
                    // If parsing fails, the run ends with FETCH_DEVICE_INFO instead of the final
                    // state change.
                    Log.e("Error parsing PIN+ device info: " + e.getMessage());
                    sendError(Error.FETCH_DEVICE_INFO);
                }
                break;
            }
            default:
                Log.e(String.format("State: %s", mState),
                        new IllegalStateException("Should not be in this state"));
        }
    }

    /**
     * On error response
     *
     * @param responseList response list from the reader
     */
    public void onError(List<ReaderResponse> responseList) {
        switch (mState) {
            // Failures in the two setup phases are logged and the run still moves on. After a
            // failed initial fetch, mPinPlusDeviceInfo stays null.
            case RESET_COMM_PARAMS:
                Log.e(String.format("%s:ERROR", mState));
                startDeviceInfo(State.FETCH_DEVICE_INFO_INITIAL);
                break;

            case FETCH_DEVICE_INFO_INITIAL:
                Log.e(String.format("%s:ERROR", mState));
                startRx(mNegotationParameters.getReaderDividerStart());
                break;

            case RX: {
                // Backs off by two, capped at 40. Example: a failure at divider 9 sets 11 and
                // starts RX_TEST at 11.
                mRxDivider += 2;
                mRxDivider = Math.min(mRxDivider, 40);
                startRxTest(mRxDivider);
                break;
            }
            case RX_TEST: {
                // Raises the divider by one and restarts the whole test. Passing 40 ends the run
                // with RX_TOO_LARGE.
                startRxTest(++mRxDivider);
                break;
            }
            case TX: {
                // Any TX failure raises the divider by one and moves straight to testing. Passing
                // 20 ends the run with TX_TOO_LARGE.
                startTxTest(++mTxDivider);
                break;
            }
            case TX_TEST: {
                startTxTest(++mTxDivider);
                break;
            }
            case FETCH_DEVICE_INFO_FINAL: {
                // Logs the current snapshot, then ends the run with a FETCH_DEVICE_INFO error.
                Log.e(String.format("%s:ERROR INFO: %s", mState, getCurrentSpeedNegotationInfo()));
                mState = State.IDLE;
                sendError(Error.FETCH_DEVICE_INFO);
                break;
            }
            default: {
                Log.e(String.format("State: %s", mState),
                        new IllegalStateException("Should not be in this state"));
            }
        }
    }

    private void rx(int rxDivider) {
        // The frequency from ManchesterUtil is scaled by 1000 and truncated to an int before it
        // goes into the command.
        final int freq = (int) (ManchesterUtil.calcFrequencyHz(mSampleRate, rxDivider) * 1000.0);

        // The snapshot is queued before sending, so queue order matches send order.
        mInfoQueue.add(getCurrentSpeedNegotationInfo());
        // The constant 30 is the same value getCurrentSpeedNegotationInfo records as the first
        // field of every snapshot.
        mDevice.processMessage(
                new CommandWithTimeout(ManchesterUtil.createSetComParametersCommand(
                        30, freq), TIMEOUT_MS));

    }

    private void rxTest(int payloadLength) {
        mInfoQueue.add(getCurrentSpeedNegotationInfo());
        mDevice.processMessage(
                new CommandWithTimeout(createEchoCommandWithPayloadLength(payloadLength),
                        TIMEOUT_MS));
    }

    private void tx(int txDivider) {
        // The phone divider takes effect locally through the native wrapper. The fixed 8-byte echo
        // then checks that the reader still answers at that setting.
        mManchesterWrapper.setSampleRateDivider(txDivider);

        mInfoQueue.add(getCurrentSpeedNegotationInfo());
        mDevice.processMessage(new CommandWithTimeout(
                createEchoCommandWithPayloadLength(8), TIMEOUT_MS));
    }

    private void txTest(int payloadLength) {
        mInfoQueue.add(getCurrentSpeedNegotationInfo());
        mDevice.processMessage(
                new CommandWithTimeout(createEchoCommandWithPayloadLength(payloadLength),
                        TIMEOUT_MS));
    }

    /**
     * Builds a new snapshot on each call from the current dividers, their frequencies, the reader
     * parameters and whatever device info has been fetched so far.
     */
    private SpeedNegotiationInfo getCurrentSpeedNegotationInfo() {
        return new SpeedNegotiationInfo(30,
                mRxDivider,
                mTxDivider,
                ManchesterUtil.calcFrequencyHz(mSampleRate, mRxDivider),
                ManchesterUtil.calcFrequencyHz(mSampleRate, mTxDivider),
                mParameters,
                mPinPlusDeviceInfo);
    }

    private static byte[] createDeviceInfoCommand() {
        return PinPlusAdapter.getCommandGetDeviceInfo();
    }

    private static byte[] createEchoCommandWithPayloadLength(int payloadLength) {
        // Random content with a new Random per call, so echo payloads differ between commands.
        final byte[] payload = new byte[payloadLength];
        final Random rand = new Random();
        rand.nextBytes(payload);
        // PinPlusAdapter builds the echo as a String, which HexUtils turns into the bytes to send.
        return HexUtils.stringToBytes(PinPlusAdapter.createEchoCommand(payload, payloadLength));
    }
}
