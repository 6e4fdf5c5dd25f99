/*
 * Runs reader commands one at a time on their own thread: producers put commands on a blocking
 * queue with queue(), and run() takes each one, passes it to the PinPlusAdapter with its callback,
 * then blocks on a one-shot latch until next() or clearQueue() is called to signal that the
 * response has been handled. The listener gets onStarted first, then onReady only if the device is
 * connected, and onStopped once the thread ends. finish() sets a volatile flag and interrupts the
 * thread, so a blocked take or await throws and the loop exits. An exception raised while
 * dispatching is reported as a general error and processing carries on.
 */
package com.fenvevo.readerlib.Devices;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;
import com.fenvevo.readerlib.pinplus.PinPlusAdapter;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.model.readercommands.BaseReaderCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.EchoCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.LoadFileCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.PayloadCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.ProcessMessageCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.SetComParamsCommand;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class PinPlusReaderThread extends BaseReaderThread {
    private final PinPlusReaderDevice mDevice;
    /**
     * The queue has no capacity bound, so put() in queue() does not wait for space, and commands
     * are sent in the order they were queued.
     */
    private LinkedBlockingQueue<BaseReaderCommand> mMessageQueue = new LinkedBlockingQueue<>();
    /**
     * Written by finish() on another thread and read by the run loop, so it must be volatile for
     * the loop to see the change.
     */
    private volatile boolean mIsFinished;
    /**
     * Holds one latch per command in flight, each with a count of 1; run() replaces it after every
     * wait because a CountDownLatch cannot be reset.
     */
    private CountDownLatch mBarrier;
    private final PinPlusAdapter mPinPlusAdapter;

    public PinPlusReaderThread(PinPlusReaderDevice device, PinPlusAdapter pinPlusAdapter, CardReaderDevice.OnCardReaderListener listener) {
        super(listener);
        mDevice = device;
        mPinPlusAdapter = pinPlusAdapter;
        mBarrier = new CountDownLatch(1);
    }

    @Override
    public void run() {
        // The listener is optional here, so each lifecycle callback in run() is guarded against
        // null.
        if (mCardReaderListener != null) {
            mCardReaderListener.onStarted(mDevice);
        }

        // make sure the device is still connected
        if (mDevice.isConnected()) {
            // If the device is not connected, the thread reports a transport error, skips the
            // command loop entirely and goes straight to onStopped.
            if (mCardReaderListener != null) {
                mCardReaderListener.onReady(mDevice);
            }

            // start the loop; an error is reported and processing goes on until finished
            while (true) {
                try {
                    while (!hasFinished()) {
                        // Blocks until a command is queued; an interrupt from finish() makes take
                        // throw InterruptedException, which lands in the catch below.
                        BaseReaderCommand command = mMessageQueue.take();

                        Log.d("Sending command of type " + command.getType().toString());
                        // The cases that read extra fields cast the command to the subclass that
                        // carries them, so a type that does not match its class throws
                        // ClassCastException and is reported as a general error.
                        switch (command.getType()) {
                            case DeviceInfo:
                                sendDeviceInfo(command.getCallback());
                                break;
                            case SetComParams:
                                SetComParamsCommand comParamCommand = (SetComParamsCommand) command;
                                sendSetComParams(command.getCallback(), comParamCommand.getPreCarrierMs(), comParamCommand.getRxDivider());
                                break;
                            case EnterProtectedMode:
                                sendEnterProtectedMode(command.getCallback());
                                break;
                            case ProcessMessage:
                                ProcessMessageCommand message = (ProcessMessageCommand) command;
                                sendData(message.getCommandWithTimeout(), message.getCallback());
                                break;
                            case WaitForCard:
                                sendWaitForCard(command.getCallback());
                                break;
                            case CardStatus:
                                sendCardStatus(command.getCallback());
                                break;
                            case InitTransaction:
                                sendInitTransaction(command.getCallback());
                                break;
                            case DisplayTextPleaseWait:
                                sendDisplayTextPleaseWait(command.getCallback());
                                break;
                            case Echo:
                                EchoCommand echoCommand = (EchoCommand) command;
                                sendEcho(echoCommand.getMessage(), echoCommand.getResponseLength(), echoCommand.getCallback());
                                break;
                            case PrepareFileLoad:
                                PayloadCommand fileLoadCommand = (PayloadCommand) command;
                                sendPrepareFileLoad(fileLoadCommand.getMessage(), fileLoadCommand.getCallback());
                                break;
                            case LoadFile:
                                LoadFileCommand loadFileCommand = (LoadFileCommand) command;
                                sendLoadFile(loadFileCommand.getMessage(), loadFileCommand.isLastBlock(), loadFileCommand.getCallback());
                                break;
                            case LeaveProtectedModeUnencrypted:
                                sendLeaveProtectedModeUnencrypted(command.getCallback());
                                break;
                            default:
                                String errorMessage = "Unknown reader command received ";
                                Log.e(errorMessage);
                                // The catch below also handles this exception, so an unknown type
                                // becomes a GENERAL_ERROR report and the loop goes on to the next
                                // command.
                                throw new RuntimeException(errorMessage + command.getType());
                        }

                        // wait until we get a response
                        mBarrier.await();
                        // The await just above holds back the next take until next() opens the
                        // current latch; the new latch then guards the following command.
                        mBarrier = new CountDownLatch(1);
                    }
                    break;
                } catch (Exception e) {
                    // Once finish() has set the flag, sendError returns at once, so the interrupt
                    // used to stop the thread is not reported as an error.
                    sendError(mDevice, PinPlusReaderError.GENERAL_ERROR);
                }
            }
        } else {
            sendError(mDevice, PinPlusReaderError.TRANSPORT_ERROR);
            // nothing to close, we are not connected
        }

        if (mCardReaderListener != null) {
            mCardReaderListener.onStopped(mDevice);
        }
    }

    private void sendLeaveProtectedModeUnencrypted(OnReaderResponse callback) {
        mPinPlusAdapter.leaveProtectedModeUnencrypted(callback);
    }

    /**
     * Reports nothing once the thread has finished; otherwise it hands the error to the inherited
     * three-argument overload with null as the last argument.
     */
    public void sendError(CardReaderDevice device, PinPlusReaderError error) {
        if (hasFinished()) {
            return;
        }
        sendError(device, error, null);
    }

    private void sendDeviceInfo(OnReaderResponse callback) {
        mPinPlusAdapter.getDeviceInfo(callback);
    }

    /**
     * Forwards a device-info parse failure directly to the listener together with the connection
     * mode.
     */
    public void sendDeviceInfoError(PinPlusParseErrorException e, ConnectionMode mode) {
        mCardReaderListener.onDeviceInfoError(e, mode);
    }

    private void sendSetComParams(OnReaderResponse callback, int preCarrierMs, int rxDivider) {
        mPinPlusAdapter.setComParameters(callback, preCarrierMs, rxDivider);
    }

    private void sendPrepareFileLoad(byte[] payload, OnReaderResponse callback) throws IOException {
        mPinPlusAdapter.prepareFileLoad(payload, callback);
    }

    private void sendCardStatus(OnReaderResponse callback) {
        mPinPlusAdapter.cardStatus(callback);
    }

    private void sendInitTransaction(OnReaderResponse callback) {
        mPinPlusAdapter.initTransaction(callback);
    }

    private void sendEcho(byte[] echoMessage, int responseLength, OnReaderResponse callback) {
        mPinPlusAdapter.echoCommand(echoMessage, responseLength, callback);
    }

    private void sendEnterProtectedMode(OnReaderResponse callback) throws IOException {
        mPinPlusAdapter.enterProtectedMode(callback);
    }

    private void sendLoadFile(byte[] bytes, boolean isLastBlock, OnReaderResponse callback) throws IOException {
        mPinPlusAdapter.loadFile(bytes, isLastBlock, callback);
    }

    private void sendWaitForCard(OnReaderResponse callback) {
        mPinPlusAdapter.waitForCard(callback);
    }

    private void sendDisplayTextPleaseWait(OnReaderResponse callback) {
        mPinPlusAdapter.displayTextPleaseWait(callback);
    }

    private void sendData(CommandWithTimeout commandWithTimeout, OnReaderResponse callback) {
        mPinPlusAdapter.sendData(commandWithTimeout.getCommandBytes(), callback, commandWithTimeout.getTimeout());
    }

    /* PUBLIC */

    /**
     * Queue a command to be executed on the thread
     *
     * @param command the command to queue
     */
    public void queue(BaseReaderCommand command) throws InterruptedException {
        mMessageQueue.put(command);
    }

    /**
     * Move to processing the next message
     */
    public void next() {
        // Opens the current latch so run() can take the next command. If it is called before run()
        // reaches await, the latch is already open and that wait ends at once.
        mBarrier.countDown();
    }

    /**
     * Clear the queue of processing messages
     */
    public void clearQueue() {
        // Dropping pending commands alone would leave run() waiting on the latch of the command in
        // flight, so next() is called afterwards to release it.
        mMessageQueue.clear();
        next();
    }

    /**
     * Stop the thread
     */
    public void finish() {
        // The flag is set before the interrupt so that, when the blocked take or await throws, the
        // loop sees the thread as finished and exits instead of handling another command.
        mIsFinished = true;
        interrupt();
    }

    /**
     * Logs a warning every time it returns true, including the final loop check as the thread
     * stops.
     */
    private boolean hasFinished() {
        if (mIsFinished) {
            Log.w("this reader thread has finished");
        }
        return mIsFinished;
    }
}
