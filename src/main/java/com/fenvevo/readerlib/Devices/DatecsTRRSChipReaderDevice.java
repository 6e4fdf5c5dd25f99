/*
 * Reads financial cards and updates firmware on a Datecs audio-jack reader, using a queue feeding
 * one worker thread. Each command opens its own AudioReader, powers it on, and closes it in
 * finally, so no connection is kept between commands. The volatile mIsReaderStopping flag, set by
 * stopReaderThread, lets the worker turn a card read that finishes during shutdown into a
 * READER_STOPPING error. Firmware progress goes to the listener through onUpdateFirmwareInfo, and
 * stopFirmwareUpdate raises a flag that the progress callback hands back to the library on each
 * step. Card data reaches the listener wrapped in DatecsTRRSChipReaderCardInfo.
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
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Driver for Datecs TRRS Reader.
 */
public class DatecsTRRSChipReaderDevice extends AbstractDatecsReaderDevice {

    /**
     * Volatile because the caller's thread writes it and the worker reads it. It is reset only
     * when startReaderThread creates a new worker.
     */
    private volatile boolean mIsReaderStopping;
    private TRRSReaderThread mReaderThread = null;
    private LinkedBlockingQueue<ReaderCommand> mMessageQueue = null;

    public DatecsTRRSChipReaderDevice(CardReaderManager cardReaderManager) {
        super(cardReaderManager, DeviceId.ID_DATECS_CHIP);
    }

    @Override
    protected boolean startReaderThread() {
        if (mReaderThread == null || !mReaderThread.isAlive()) {
            if (!mAudioPlugStateManager.isTrrsConnected()) {
                return false;
            }

            mMessageQueue = new LinkedBlockingQueue<ReaderCommand>();
            // Reset before the thread starts, so the new worker does not see a stop left over from
            // an earlier run.
            mIsReaderStopping = false;
            mReaderThread = new TRRSReaderThread(getContext(), mMessageQueue, this, mListener);
            mReaderThread.start();

            return true;
        }
        return false;
    }

    @Override
    protected boolean stopReaderThread() {
        boolean success = false;
        // Set before the null check, so the flag is true even when this returns false.
        mIsReaderStopping = true;

        if (mReaderThread != null) {
            mMessageQueue.offer(new ReaderCommand(ReaderCommandType.StopReader));
            mReaderThread = null;
            success = true;
        }
        return success;
    }

    /**
     * Same rule as a refused command elsewhere: when not ready, GENERAL_ERROR goes to
     * onCardReaderError and false is returned. An interrupted put returns false without a report.
     */
    private boolean sendReaderCommand(ReaderCommand readerCommand) {
        Log.v("sendReaderCommand() called with: command = [" + readerCommand + "]");
        try {
            if (isReady()) {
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
        return mAudioPlugStateManager.isTrrsConnected() && mReaderState == ReaderState.STATE_STARTED;
    }

    @Override
    public void disconnect() {

    }

    public boolean readCard() {
        // Card data arrives through onReadComplete, and failures through the error callback. The
        // return value only tells whether the command was queued.
        return sendReaderCommand(new ReaderCommand(ReaderCommandType.GetCardInfo));
    }

    public boolean updateFirmware(AudioReader.FirmwareInformation firmwareInformation) {
        // Progress and the final totals arrive through onUpdateFirmwareInfo.
        return sendReaderCommand(new ReaderCommand(ReaderCommandType.UpdateFirmware, firmwareInformation));
    }

    public AudioReader.FirmwareInformation getFirmwareFileInformation(InputStream is) throws IOException {
        // Static library call on the caller's thread. It ignores isReady and the queue.
        return AudioReader.getFirmwareFileInformation(is);
    }

    public void stopFirmwareUpdate(){
        // Has no effect once stopReaderThread has cleared mReaderThread. Otherwise it only raises
        // the flag that the running update's callback reads.
        if (mReaderThread != null) {
            mReaderThread.stopFirmwareUpdate();
        }
    }

    /**
     * The firmware information is set only by the UpdateFirmware constructor and is null for every
     * other command.
     */
    static class ReaderCommand {
        private final ReaderCommandType mType;
        private final AudioReader.FirmwareInformation mFirmwareInformation;

        public ReaderCommandType getType() {
            return mType;
        }

        ReaderCommand(ReaderCommandType command) {
            mType = command;
            mFirmwareInformation = null;
        }

        ReaderCommand(ReaderCommandType command, AudioReader.FirmwareInformation firmwareInformation) {
            mType = command;
            mFirmwareInformation = firmwareInformation;
        }

        public AudioReader.FirmwareInformation getFirmwareInformation() {
            return mFirmwareInformation;
        }

        @Override
        public String toString() {
            return "ReaderCommand{" +
                    "mType=" + mType +
                    ", mFirmwareInformation=" + mFirmwareInformation +
                    '}';
        }
    }

    /**
     * The reader thread responsible of the TRRS communication and notification of waiting listeners.
     */
    class TRRSReaderThread extends BaseReaderThread {

        /**
         * The deadline is 2500 ms with a probe every 250 ms, and there is no standby sleep after a
         * probe. That allows about ten retries after the first attempt.
         */
        private static final int TIMEOUT_DEVICE_READY_MS = 2500;
        private static final int POLL_INTERVAL_DEVICE_READY_MS = 250;

        private LinkedBlockingQueue<ReaderCommand> mMessageQueue;
        private DatecsTRRSChipReaderDevice mDevice;
        private Context mContext;
        /**
         * Written by the caller through stopFirmwareUpdate and read inside the progress callback.
         * It is cleared at the start of each update and after a cancelled one.
         */
        private volatile boolean mStopFirmwareUpdate;

        public TRRSReaderThread(
                Context context,
                LinkedBlockingQueue<ReaderCommand> messageQueue,
                DatecsTRRSChipReaderDevice device,
                CardReaderDevice.OnCardReaderListener listener) {
            super(listener);
            mContext = context;
            mMessageQueue = messageQueue;
            mDevice = device;
        }

        @Override
        public void run() {
            // As a non-static inner class, this thread reaches the outer mReaderThread,
            // mReaderState and mIsReaderStopping directly.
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
                        ReaderCommand readerCommand = mMessageQueue.take();
                        Log.v("Sending " + readerCommand.getType().name());
                        switch (readerCommand.getType()) {
                            case GetCardInfo:
                                sendGetCardInfo();
                                break;

                            case StopReader:
                                // Nothing is released here because each command already closes its
                                // own reader.
                                isRunning = false;
                                break;

                            case UpdateFirmware:
                                sendUpdateFirmware(readerCommand.getFirmwareInformation());
                                break;

                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // Any other exception is reported as GENERAL_ERROR, and the loop
                        // continues.
                        sendError(mDevice, new ChipSigReaderError(ChipSigReaderError.GENERAL_ERROR));
                    }
                }
            } else {
                // The state moves to STOPPED only if this thread is still the current worker. This
                // keeps a stale thread from stopping a newer one.
                if (mReaderThread == this && stopReaderThread()) {
                    mReaderState = ReaderState.STATE_STOPPED;
                }
                sendError(mDevice, new ChipSigReaderError(ChipSigReaderError.GENERAL_ERROR));
            }
            if (mCardReaderListener != null) {
                mCardReaderListener.onStopped(mDevice);
            }
        }

        private void sendGetCardInfo(){
            AudioReader audioReader = null;
            try {
                audioReader = AudioReaderManager.getReader(mContext);
                audioReader.powerOn();
                DatecsTRRSChipReaderCardInfo cardInfoDatecs = new DatecsTRRSChipReaderCardInfo(audioReader.getFinancialCard());
                // If shutdown began while getFinancialCard was blocking, the card data is dropped
                // and READER_STOPPING is reported. This branch is also taken when there is no
                // listener.
                if (mCardReaderListener != null && !mIsReaderStopping) {
                    mCardReaderListener.onReadComplete(mDevice, cardInfoDatecs);
                } else {
                    Log.w("Card info got back when already stopping");
                    sendError(mDevice, new ChipSigReaderError(ChipSigReaderError.READER_STOPPING));
                }
                // Skipped when an exception is thrown. close in finally still runs.
                audioReader.powerOff();
            } catch (AudioReaderException e) {
                Log.e("AudioReaderException " + e);
                sendError(mDevice, new ChipSigReaderError(e.getStatusCode()));
            } catch (Exception e) {
                Log.e("Exception " + e);
                // Unclassified exceptions during shutdown are reported as READER_STOPPING rather
                // than GENERAL_ERROR.
                if (mIsReaderStopping) {
                    Log.w("Reader already stopping");
                    sendError(mDevice, new ChipSigReaderError(ChipSigReaderError.READER_STOPPING));
                } else {
                    sendError(mDevice, new ChipSigReaderError(ChipSigReaderError.GENERAL_ERROR));
                }
            } finally {
                if (audioReader != null) {
                    audioReader.close();
                }
            }
        }

        private void sendUpdateFirmware(AudioReader.FirmwareInformation firmwareInformation) {
            AudioReader audioReader = null;
            mStopFirmwareUpdate = false;
            try {
                audioReader = AudioReaderManager.getReader(mContext);
                audioReader.powerOn();

                audioReader.updateFirmware(firmwareInformation, new AudioReader.OnUpdateFirmwareListener() {
                    @Override
                    public boolean onDataSend(int bytesSent, int totalBytes) {
                        if (mCardReaderListener != null) {
                            mCardReaderListener.onUpdateFirmwareInfo(mDevice, new UpdateDatecsFirmwareInfo(bytesSent, totalBytes));
                        }
                        Log.v("bytesSent/totalBytes: " + bytesSent + "/" + totalBytes + " mStopFirmwareUpdate: " + mStopFirmwareUpdate);

                        // The current stop flag goes back to the library on every progress step,
                        // so a stopFirmwareUpdate call is seen at the next step.
                        return mStopFirmwareUpdate;
                    }
                });

                // send final UpdateFirmwareInfo
                if (mStopFirmwareUpdate) {
                    // A cancelled update ends with a 0/0 report. A finished one ends with
                    // length/length, for example 4096/4096 for a 4096-byte image.
                    mStopFirmwareUpdate = false;
                    if (mCardReaderListener != null) {
                        mCardReaderListener.onUpdateFirmwareInfo(mDevice, new UpdateDatecsFirmwareInfo(0, 0));
                    }
                } else {
                    if (mCardReaderListener != null) {
                        mCardReaderListener.onUpdateFirmwareInfo(mDevice, new UpdateDatecsFirmwareInfo(firmwareInformation.firmware.length, firmwareInformation.firmware.length));
                    }
                }
                audioReader.powerOff();
            } catch (AudioReaderException e) {
                Log.e("AudioReaderException thrown during update: ", e);
                sendError(mDevice, new ChipSigReaderError(e.getStatusCode()));
            } catch (Exception e) {
                sendError(mDevice, new ChipSigReaderError(ChipSigReaderError.GENERAL_ERROR));
                Log.e("Exception thrown during update: ", e);
            } finally {
                if (audioReader != null) {
                    audioReader.close();
                }
            }
        }

        /**
         * Same probe as powerOn plus cleanup, but without a pause after closing.
         */
        private boolean isAudioReaderDeviceConnected() {
            AudioReader audioReader = null;
            try {
                audioReader = AudioReaderManager.getReader(mContext);
                audioReader.powerOn();
            } catch (Exception e) {
                Log.e("Exception during getting the reader or powerOn(): ", e);
                return false;
            } finally {
                if (audioReader != null) {
                    try {
                        audioReader.powerOff();
                    } catch (Exception e) {
                        Log.e("Exception during powerOff(): ", e);
                    }
                    audioReader.close();
                }
            }
            return true;
        }

        private boolean waitForDeviceReady() {
            // If getReader keeps failing, probes run at 0 ms and then about every 250 ms until
            // 2500 ms have passed, after which false is returned.
            long timeout = System.currentTimeMillis() + TIMEOUT_DEVICE_READY_MS;
            boolean result = isAudioReaderDeviceConnected();
            while (!result && (timeout > System.currentTimeMillis())) {
                SystemClock.sleep(POLL_INTERVAL_DEVICE_READY_MS);
                result = isAudioReaderDeviceConnected();
            }
            return result;
        }

        public boolean isStopFirmwareUpdate() {
            return mStopFirmwareUpdate;
        }

        public void stopFirmwareUpdate() {
            mStopFirmwareUpdate = true;
        }
    }

    /**
     * Implements {@link CardReaderDevice.CardInfo} for cards read by the Datecs TRRS reader.
     */
    public static class DatecsTRRSChipReaderCardInfo implements CardReaderDevice.CardInfo {
        /**
         * isELV treats any card number of exactly 19 characters as ELV. A null number makes
         * getCard().length() throw NullPointerException.
         */
        private static final int ELV_CARD_NUMBER_LENGTH = 19;

        /**
         * The library object is kept and read directly. getData returns its data array as is.
         */
        private AudioReader.FinancialCard mCardInfo;

        protected DatecsTRRSChipReaderCardInfo(AudioReader.FinancialCard cardInfo) {
            mCardInfo = cardInfo;
        }

        @Override
        public String getCard() {
            return mCardInfo.number;
        }

        @Override
        public String getHolder() {
            return mCardInfo.holder;
        }

        @Override
        public int getMonth() {
            return mCardInfo.month;
        }

        @Override
        public int getYear() {
            return mCardInfo.year;
        }

        @Override
        public byte[] getData() {
            return mCardInfo.data;
        }

        @Override
        public boolean isELV() {
            return getCard().length() == ELV_CARD_NUMBER_LENGTH;
        }

        @Override
        public boolean isEncrypted() {
            // Returns true for every card, whatever its data.
            return true;
        }
    }
}
