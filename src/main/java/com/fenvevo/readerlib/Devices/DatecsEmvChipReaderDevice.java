/*
 * Drives a Datecs audio-jack reader by sending every request through one blocking queue to a
 * single worker thread. Public calls such as processMessage, enterProtectedMode and waitForCard
 * wrap a command type and an optional string list, check isReady, and enqueue the command. The
 * worker probes the reader, reports onReady, and then handles commands one at a time through the
 * parent's audio reader wrapper, passing results to the listener. Starting needs a connected TRRS
 * plug. The loop ends when a StopReader command is taken, and onStopped is reported on every path
 * out of run.
 */
package com.fenvevo.readerlib.Devices;

import android.content.Context;
import android.os.SystemClock;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.datecs.audioreader.AudioReaderManager;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.utils.HexUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Driver for Datecs TRRS Reader using emv firmware on the device.
 */
public class DatecsEmvChipReaderDevice extends AbstractDatecsReaderDevice {
    /**
     * Current worker. A new one is created on each successful start. stopReaderThread sets this to
     * null at once, while the old thread may still be working through its queue.
     */
    private TRRSReaderThread mReaderThread = null;
    /**
     * Shared with the worker. It is recreated on each start, so a new thread never reads commands
     * left over from an earlier run.
     */
    private LinkedBlockingQueue<TRRSReaderThread.ReaderCommand> mMessageQueue = null;

    public DatecsEmvChipReaderDevice(CardReaderManager cardReaderManager) {
        super(cardReaderManager, DeviceId.ID_DATECS_EMV);
    }

    @Override
    protected boolean startReaderThread() {
        // A start happens only when no live worker exists. It returns false both when a worker is
        // alive and when the plug is out, so callers can tell a real start from a no-op.
        if (mReaderThread == null || !mReaderThread.isAlive()) {
            if (!mAudioPlugStateManager.isTrrsConnected()) {
                return false;
            }

            mMessageQueue = new LinkedBlockingQueue<TRRSReaderThread.ReaderCommand>();
            mReaderThread = new TRRSReaderThread(getContext(), mMessageQueue, this, mListener);
            mReaderThread.start();

            return true;
        }
        return false;
    }

    @Override
    protected boolean stopReaderThread() {
        boolean success = false;

        // Stopping does not wait for the thread. StopReader is queued behind any pending commands,
        // so those run first. The reference is then dropped, so a later start builds a new thread
        // even if the old one is still running. It returns false only when no worker was set.
        if (mReaderThread != null) {
            mMessageQueue.offer(new TRRSReaderThread.ReaderCommand(ReaderCommandType.StopReader));
            mReaderThread = null;
            success = true;
        }
        return success;
    }

    /**
     * A command is queued only when isReady holds. Otherwise GENERAL_ERROR goes to
     * onCardReaderError and the method returns false. An interrupted put returns false without
     * reporting an error.
     */
    private boolean sendReaderCommand(TRRSReaderThread.ReaderCommand readerCommand) {
        try {
            if (isReady()) {
                Log.v("sendReaderCommand( " + readerCommand + " )");
                mMessageQueue.put(readerCommand);
            } else {
                onCardReaderError(new ChipSigReaderError(ChipSigReaderError.GENERAL_ERROR));
                return false;
            }
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isReady() {
        // Both conditions are needed: the plug must be in and the state must be STATE_STARTED. The
        // worker's error path moves the state to STATE_STOPPED, after which this returns false.
        return mAudioPlugStateManager.isTrrsConnected() && mReaderState == ReaderState.STATE_STARTED;
    }

    @Override
    public void disconnect() {

    }

    public boolean processMessage(List<String> list) {
        // The list goes to the worker unchanged. Results arrive later through onProcessedMessage,
        // not through the return value.
        return sendReaderCommand(new TRRSReaderThread.ReaderCommand(ReaderCommandType.ProcessMessage, list));
    }

    public boolean enterProtectedMode() {
        return sendReaderCommand(new TRRSReaderThread.ReaderCommand(ReaderCommandType.EnterProtectedMode, null));
    }

    public void waitForCard() {
        // The boolean from sendReaderCommand is discarded, so a refused command is visible only
        // through onCardReaderError.
        sendReaderCommand(new TRRSReaderThread.ReaderCommand(ReaderCommandType.WaitForCard));
    }

    public static class TRRSReaderThread extends BaseReaderThread {
        /**
         * Holds a command type and an optional payload. Both are final, so the command does not
         * change while it waits in the queue.
         */
        static class ReaderCommand {
            private final ReaderCommandType mType;
            private final List<String> mPayLoad;

            ReaderCommandType getType() {
                return mType;
            }

            ReaderCommand(ReaderCommandType command) {
                mType = command;
                mPayLoad = null;
            }

            ReaderCommand(ReaderCommandType command, List<String> payload) {
                mType = command;
                mPayLoad = payload;
            }

            List<String> getPayLoad() {
                return mPayLoad;
            }

            @Override
            public String toString() {
                return "ReaderCommand{" +
                        "mPayLoad=" + mPayLoad +
                        ", mType=" + mType +
                        '}';
            }
        }

        /**
         * This value is also used as the standby pause after each probe in
         * isAudioReaderDeviceConnected, not only as the probe deadline.
         */
        private static final int TIMEOUT_DEVICE_READY_MS = 2500;
        private static final int POLL_INTERVAL_DEVICE_READY_MS = 250;

        private LinkedBlockingQueue<ReaderCommand> mMessageQueue;
        private DatecsEmvChipReaderDevice mDevice;
        private Context mContext;

        public TRRSReaderThread(
                Context context,
                LinkedBlockingQueue<ReaderCommand> messageQueue,
                DatecsEmvChipReaderDevice device,
                CardReaderDevice.OnCardReaderListener listener) {
            super(listener);
            mContext = context;
            mMessageQueue = messageQueue;
            mDevice = device;
        }

        @Override
        public void run() {
            // The listener sequence is onStarted, then onReady or an error, then onStopped.
            // onStopped fires even when the probe fails.
            if (mCardReaderListener != null) {
                mCardReaderListener.onStarted(mDevice);
            }

            if (waitForDeviceReady()) {
                if (mCardReaderListener != null) {
                    mCardReaderListener.onReady(mDevice);
                }
                boolean isRunning = true;
                while (isRunning) {
                    try {
                        // take blocks until a command arrives, so the thread is idle between
                        // requests.
                        ReaderCommand readerCommand = mMessageQueue.take();
                        Log.v("Sending " + readerCommand.getType().name());
                        switch (readerCommand.getType()) {
                            case EnterProtectedMode:
                                sendEnterProtectedMode();
                                break;
                            case ProcessMessage:
                                sendProcessMessages(readerCommand);
                                break;

                            case WaitForCard:
                                sendWaitForCard(readerCommand);
                                break;

                            case StopReader:
                                isRunning = false;
                                // The wrapper is powered off and closed only on the StopReader
                                // path.
                                mDevice.getAudioReaderWrapper().powerOff();
                                mDevice.getAudioReaderWrapper().close();
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // Any exception from a handler is reported as GENERAL_ERROR, including
                        // uncaught ones from sendProcessMessages. isRunning keeps its value, so
                        // the loop goes on unless StopReader had already cleared it.
                        sendError(mDevice, new ChipSigReaderError(ChipSigReaderError.GENERAL_ERROR));
                    }
                }
            } else {
                sendError(mDevice, new ChipSigReaderError(ChipSigReaderError.GENERAL_ERROR));
            }
            if (mCardReaderListener != null) {
                mCardReaderListener.onStopped(mDevice);
            }
        }

        @Override
        protected void sendError(CardReaderDevice cardReaderDevice, ReaderError error, List<ReaderResponse> responseList) {
            // Pending commands are dropped. stopReaderThread then queues StopReader into the
            // now-empty queue, so it is the next command taken. The state becomes STOPPED only if
            // a worker reference was still held, so a second error does not repeat the stop.
            mMessageQueue.clear();
            if (mDevice.stopReaderThread()) {
                mDevice.mReaderState = ReaderState.STATE_STOPPED;
            }
            super.sendError(cardReaderDevice, error, responseList);
        }

        private void sendWaitForCard(TRRSReaderThread.ReaderCommand readerCommand){
            try {
                // The raw result code is passed unchanged to onWaitingForCardResultDatecs. Reader
                // exceptions keep their status code, while IOException becomes GENERAL_ERROR.
                AudioReader.CardResetResponse response = mDevice.getAudioReaderWrapper().waitForCardAndEMVReset(100);
                Log.v("sendWaitForCard.response.result: " + response.result);
                if (mCardReaderListener != null) {
                    mCardReaderListener.onWaitingForCardResultDatecs(mDevice, response.result);
                }
            } catch (AudioReaderException e) {
                Log.e("AudioReaderException: ", e);
                sendError(mDevice, new ChipSigReaderError(e.getStatusCode()));
            } catch (IOException e) {
                Log.e("IOException: ", e);
                sendError(mDevice, new ChipSigReaderError(ChipSigReaderError.GENERAL_ERROR));
            }
        }

        private void sendEnterProtectedMode(){
            try {
                // Power-on is skipped when the reader is already on. The same applies to protected
                // mode, and in that case no onEnteredProtectedMode callback fires.
                if (!mDevice.getAudioReaderWrapper().isPoweredOn()) {
                    mDevice.getAudioReaderWrapper().powerOn();
                } else {
                    Log.w("audioReader is already in powered on");
                }
                if (!mDevice.getAudioReaderWrapper().isProtectedMode()) {
                    byte[] result = mDevice.getAudioReaderWrapper().enterProtectedMode();
                    Log.v("result: " + HexUtils.bsToString(result, true));
                    if (mCardReaderListener != null) {
                        mCardReaderListener.onEnteredProtectedMode(mDevice, new ReaderResponse(result));
                    }
                } else {
                    Log.w("AudioReader is already in protected mode");
                }
            } catch (AudioReaderException e) {
                sendError(mDevice, new ChipSigReaderError(e.getStatusCode()));
            } catch (IOException e) {
                sendError(mDevice, new ChipSigReaderError(ChipSigReaderError.GENERAL_ERROR));
            }
        }

        private void sendProcessMessages(TRRSReaderThread.ReaderCommand command){
            // No local catch here. Exceptions reach the loop in run and are reported as
            // GENERAL_ERROR.
            List<ReaderResponse> readerResponseList = mDevice.getAudioReaderWrapper()
                    .processMessages(command.getPayLoad());

            Log.v("result: " + readerResponseList);
            if (mCardReaderListener != null) {
                mCardReaderListener.onProcessedMessage(mDevice, readerResponseList);
            }
        }

        /**
         * The reader counts as present when getReader and powerOn both succeed. powerOff and close
         * run in finally in both cases.
         */
        private boolean isAudioReaderDeviceConnected() {
            AudioReader audioReader = null;
                try {
                    audioReader = AudioReaderManager.getReader(mContext);
                    audioReader.powerOn();
                } catch (Exception e) {
                    Log.e("Exception during powerOn()", e);
                    return false;
                } finally {
                    if (audioReader != null) {
                        try {
                            audioReader.powerOff();
                        } catch (Exception e) {
                            Log.e("Exception during powerOff()", e);
                        }
                        // close runs even when powerOff threw. The following sleep happens
                        // whenever a reader was obtained, so such a probe lasts at least 2500 ms.
                        audioReader.close();
                        // Give time to device to return in standby mode
                        SystemClock.sleep(TIMEOUT_DEVICE_READY_MS);
                    }
                }
            return true;
        }

        private boolean waitForDeviceReady() {
            // Trace: the deadline is now plus 2500 ms. If the first probe obtains a reader but
            // powerOn fails, its finally block sleeps 2500 ms, so the deadline has already passed
            // and false is returned after one try. The 250 ms retries happen only when getReader
            // itself fails fast, because no reader is obtained and so there is no sleep.
            long timeout = System.currentTimeMillis() + TIMEOUT_DEVICE_READY_MS;
            boolean result = isAudioReaderDeviceConnected();
            while (!result && (timeout > System.currentTimeMillis())) {
                SystemClock.sleep(POLL_INTERVAL_DEVICE_READY_MS);
                result = isAudioReaderDeviceConnected();
            }
            return result;
        }
    }
}
