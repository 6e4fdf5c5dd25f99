/*
 * Drives a PinPlus card reader by turning each request into a reader command, queueing it on a
 * PinPlusReaderThread and passing the reply to the device listener. attachDevice creates the
 * PinPlusAdapter transport, and this device receives its ready and error callbacks through the
 * TransportControllerListener methods. startReaderThread needs a connected transport. Every
 * request except displayTextInsertCard goes through queueReaderCommand, which accepts it only
 * while the adapter exists and the reader state is STARTED. Each command callback calls next() on
 * the reader thread before handling the reply bytes, then notifies mListener or routes the failure
 * into onTransportError. The parsed device info is cached and backs getDeviceInfo, the battery
 * level and the firmware check.
 */
package com.fenvevo.readerlib.Devices;

import android.util.Base64;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;
import com.fenvevo.readerlib.pinplus.PinPlusAdapter;
import com.fenvevo.readerlib.pinplus.TransportController;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.BaseReaderCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.EchoCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.LoadFileCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.PayloadCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.ProcessMessageCommand;
import com.fenvevo.readerlib.pinplus.model.readercommands.SetComParamsCommand;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PinPlusReaderDevice extends CardReaderDevice implements TransportController.TransportControllerListener {

    /**
     * Given to the adapter at attach time, used to build the generic device info, and read for
     * reader type and connection mode when a device-info reply arrives.
     */
    protected ReaderParameters mReaderParameters;

    /**
     * Compared against the integer firmware version from the device info. A GMX reader on
     * Bluetooth Smart at or above this value gets setNewEOMSupported after each device-info reply.
     */
    public static final int FIRST_FIRMWARE_WITH_NEW_EOM_SUPPORT = 16786440;

    /**
     * Created in attachDevice and set back to null in stopReaderThread. While it is null, isReady
     * and isConnected return false, and setUnprotectedCommands, getConnectionMode and
     * setNewEOMSupported throw IllegalStateException.
     */
    private PinPlusAdapter mPinPlusAdapter;
    /**
     * Stays null until the first device-info reply parses. A failed parse leaves the previous
     * value in place, because the assignment never completes.
     */
    private PinPlusDeviceInfo mPinPlusDeviceInfo;

    // internal reader thread to queue commands in a different thread than the one of the caller
    private PinPlusReaderThread mReaderThread = null;

    /**
     * Only stored here; callers set it and read it back through the two accessors at the end of
     * the class.
     */
    private boolean mHasTriedToLeaveProtected;

    /**
     * No transport exists yet; attachDevice must run before any connection, thread or command
     * method is used.
     */
    public PinPlusReaderDevice(CardReaderManager manager, DeviceId id, ReaderParameters readerParameters) {
        super(manager, id);
        mReaderParameters = readerParameters;
    }

    public PinPlusDeviceInfo getPinPlusDeviceInfo() {
        return mPinPlusDeviceInfo;
    }

    @Override
    public CardReaderDeviceInfo getDeviceInfo() {
        // Returns null until a deviceInfo command has succeeded, so callers must handle a missing
        // reader description.
        if (mPinPlusDeviceInfo == null) {
            return null;
        }

        return mPinPlusDeviceInfo.getCardReaderDeviceInfo(mReaderParameters);
    }

    public void attachDevice() {
        // Passes this device as the adapter's listener argument, which matches the
        // TransportControllerListener callbacks implemented below.
        mPinPlusAdapter = new PinPlusAdapter(getContext(), mReaderParameters, this);
    }

    @Override
    protected boolean startReaderThread() {
        // Refuses to start a second thread while one is alive. A thread object that has already
        // ended is simply replaced.
        if (mReaderThread != null && mReaderThread.isAlive()) {
            return false;
        }

        if (isConnected()) {
            // The thread gets the adapter and the value mListener holds at this moment. The
            // command callbacks in this class read the field itself.
            mReaderThread = new PinPlusReaderThread(this, mPinPlusAdapter, mListener);
            mReaderThread.start();
        } else {
            return false;
        }
        return true;
    }

    public void disconnect() {
        // Neither stops the reader thread nor clears the adapter field. Calling it before
        // attachDevice, or after stopReaderThread, throws NullPointerException.
        mPinPlusAdapter.disconnect();
    }

    /**
     * Stops reader Thread and the adapter
     */
    @Override
    protected boolean stopReaderThread() {
        // The return value says only whether a thread existed; the adapter is stopped and cleared
        // either way.
        boolean ret = false;
        if (mReaderThread != null) {
            mReaderThread.finish();
            mReaderThread = null;
            ret = true;
        }

        if (mPinPlusAdapter != null) {
            mPinPlusAdapter.stop();
            mPinPlusAdapter = null;
        }

        return ret;
    }

    public boolean isReady() {
        // Both conditions are required: the adapter alone is not enough until the base class has
        // set the reader state to STARTED.
        return (mPinPlusAdapter != null
                && mReaderState == ReaderState.STATE_STARTED);
    }

    public boolean isConnected() {
        return mPinPlusAdapter != null
                && mPinPlusAdapter.isTransportConnected();
    }

    /**
     * When the device is not ready, a GENERAL_ERROR goes to onCardReaderError and false is
     * returned. An interruption while queueing also returns false, but reports no error.
     */
    private boolean queueReaderCommand(BaseReaderCommand command) {
        boolean ret = false;

        try {
            if (isReady()) {
                Log.d("Queuing " + command);
                mReaderThread.queue(command);
                ret = true;
            } else {
                //just post error ?
                onCardReaderError(PinPlusReaderError.GENERAL_ERROR);
                ret = false;
            }
        } catch (InterruptedException e) {
            ret = false;
        }

        return ret;
    }

    @Override
    public void onTransportReady() {
        // Reports the device to the manager as soon as the transport is up. The reader thread is
        // not started here.
        getManager().deviceAttached(this);
    }

    @Override
    public void onTransportError(PinPlusReaderError error) {
        onTransportError(error, null);
    }


    /**
     * Takes one of two paths. Before the device is ready, such as during detection, it stops the
     * device and reports a null device to the manager. Once ready, it clears the thread's pending
     * commands and sends the error through the thread, along with any partial responses.
     * readerResponses is null for single commands and only filled by processMessages.
     */
    private void onTransportError(PinPlusReaderError error, List<ReaderResponse> readerResponses) {
        Log.e("onTransportError() " + error);

        if (!isReady()) {
            Log.i("Device not ready, failing detection");
            stop();
            getManager().deviceAttached(null);

        } else {
            // The device can count as ready while the thread field is null, for example if
            // startReaderThread failed, so the thread is checked separately.
            if (mReaderThread == null) {
                Log.w("reader thread is already dead, ignoring");
                return;
            }

            mReaderThread.clearQueue();
            mReaderThread.sendError(this, error, readerResponses);
        }
    }

    public boolean setComParameters(int preCarrierMs, int rxDivider) {
        // preCarrierMs and rxDivider are handed unchanged to the command. The listener's
        // onSetComParams receives only the device, not the reply bytes.
        return queueReaderCommand(new SetComParamsCommand(ReaderCommandType.SetComParams, new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                Log.d("result: " + HexUtils.bsToString(result, false));

                String resultS = Base64.encodeToString(result, Base64.DEFAULT | Base64.NO_WRAP);

                mReaderThread.next();

                if (mListener != null) {
                    mListener.onSetComParams(PinPlusReaderDevice.this);
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        }, preCarrierMs, rxDivider));
    }

    public boolean deviceInfo() {
        return queueReaderCommand(new BaseReaderCommand(ReaderCommandType.DeviceInfo, new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                Log.d("result: " + HexUtils.bsToString(result, false));

                // next() runs before parsing, so it is called whether or not the reply parses.
                mReaderThread.next();

                try {
                    mPinPlusDeviceInfo = new PinPlusDeviceInfo(new ReaderResponse(result));
                } catch (PinPlusParseErrorException e) {
                    Log.e("Error parsing PIN+ device info");
                    // Internal builds rethrow the parse exception. Otherwise the failure is
                    // reported with the connection mode and then treated as a GENERAL_ERROR
                    // transport error, and onDeviceInfoReceived is not called.
                    if (CardReaderManager.getInstance().isInternalBuild()) {
                        // crash on internal builds
                        throw e;
                    }

                    // log on live. we can continue safely
                    mReaderThread.sendDeviceInfoError(e, mReaderParameters.getConnectionMode());
                    onError(PinPlusReaderError.GENERAL_ERROR);
                    return;
                }

                Log.d("Device info received " + mPinPlusDeviceInfo);

                // gmx BTLE requires sending a special Command if FW >= FIRST_FIRMWARE_WITH_NEW_EOM_SUPPORT
                if (mReaderParameters.getReaderType() == ReaderType.PINPLUS_GMX &&
                        mReaderParameters.getConnectionMode() == ConnectionMode.BLUETOOTH_SMART &&
                        getDeviceInfo().getFirmwareVersionInt() >= FIRST_FIRMWARE_WITH_NEW_EOM_SUPPORT ) {
                    setNewEOMSupported();
                }

                // The listener hears about the new info only after the EOM switch, when one
                // applies, has been passed to the adapter.
                if (mListener != null) {
                    mListener.onDeviceInfoReceived(PinPlusReaderDevice.this);
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        }));
    }

    public boolean enterProtectedMode() {
        return queueReaderCommand(new BaseReaderCommand(ReaderCommandType.EnterProtectedMode, new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                Log.d("result (KSN): " + HexUtils.bsToString(result, false));

                mReaderThread.next();

                // The whole reply, which is logged as the KSN, is wrapped in a ReaderResponse for
                // the listener.
                mListener.onEnteredProtectedMode(PinPlusReaderDevice.this, new ReaderResponse(result));
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        }));
    }

    public boolean echo(byte[] data, int numBytesReceived) {
        return queueReaderCommand(new EchoCommand(data, numBytesReceived, new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                Log.d("\"onCommand_Echo.result:  " + HexUtils.bsToString(result, false));
                mReaderThread.next();

                // Unlike transport errors, a failed status goes straight to the listener's onError
                // with the raw reply, and queued commands are not cleared.
                if (Utils.responseSuccessful(result)) {
                    if (mListener != null) {
                        mListener.onEchoResult(PinPlusReaderDevice.this, new ReaderResponse(result));
                    }
                } else {
                    Log.e("Echo Command failed: " + HexUtils.bsToString(result, false));

                    if (mListener != null) {
                        mListener.onError(PinPlusReaderDevice.this, Collections.singletonList(new ReaderResponse(result)), PinPlusReaderError.GENERAL_ERROR);
                    }
                }

                Log.d("onCommand_Echo.result: " + HexUtils.bsToString(result, false));
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        }));
    }

    public boolean prepareFileLoad(byte[] payload) {
        return queueReaderCommand(new PayloadCommand(ReaderCommandType.PrepareFileLoad, payload, new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                Log.d("onCommand_prepareFileLoad.result: " + HexUtils.bsToString(result, false));

                mReaderThread.next();

                // A failed status is reported directly to the listener with the reply;
                // onTransportError is only used for transport-level failures.
                if (Utils.responseSuccessful(result)) {
                    if (mListener != null) {
                        mListener.onPrepareFileLoadResult(PinPlusReaderDevice.this);
                    }
                } else {
                    Log.e("Prepare file load failed: " + HexUtils.bsToString(result, false));

                    if (mListener != null) {
                        mListener.onError(PinPlusReaderDevice.this, Collections.singletonList(new ReaderResponse(result)), PinPlusReaderError.GENERAL_ERROR);
                    }
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                Log.e("Error: " + error);
                onTransportError(error);
            }
        }));
    }

    public boolean loadFile(byte[] bs, boolean lastFile) {
        // lastFile is passed to the command to mark the final chunk. A failed status is sent
        // through the reader thread without the reply bytes and without clearing the queue.
        return queueReaderCommand(new LoadFileCommand(bs, lastFile, new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                Log.d("onCommand_loadFile.result: " + HexUtils.bsToString(result, false));

                mReaderThread.next();

                if (Utils.responseSuccessful(result)) {
                    if (mListener != null) {
                        mListener.onLoadFileResult(PinPlusReaderDevice.this);
                    }
                } else {
                    Log.e("Load file failed: " + HexUtils.bsToString(result, false));
                    mReaderThread.sendError(PinPlusReaderDevice.this, PinPlusReaderError.GENERAL_ERROR);
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                Log.e("Exception: " + error);
                onTransportError(error);
            }
        }));
    }

    public boolean waitForCard() {
        return queueReaderCommand(new BaseReaderCommand(ReaderCommandType.WaitForCard, new OnReaderResponse() {
            @Override
            public void onResult(byte[] readerResponseBs) {
                Log.d("onCommand_waitForCard.response.result: " + HexUtils.bsToString(readerResponseBs, false));
                mReaderThread.next();

                if (mListener != null) {
                    // The reply is forwarded whatever its status, so the listener has to read it
                    // from the ReaderResponse.
                    mListener.onWaitingForCardResultPinPlus(PinPlusReaderDevice.this, new ReaderResponse(readerResponseBs));
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        }));
    }

    public boolean cardStatus() {
        return queueReaderCommand(new BaseReaderCommand(ReaderCommandType.CardStatus, new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                mReaderThread.next();
                if (mListener != null) {
                    mListener.onCardStatusResult(PinPlusReaderDevice.this, new ReaderResponse(result));
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        }));
    }

    public boolean initTransaction() {
        return queueReaderCommand(new BaseReaderCommand(ReaderCommandType.InitTransaction, new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                mReaderThread.next();
                if (mListener != null) {
                    // Reported through the same onProcessedMessage callback as processMessages, as
                    // a one-element list.
                    mListener.onProcessedMessage(PinPlusReaderDevice.this, Collections.singletonList(new ReaderResponse(result)));
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        }));
    }

    public boolean leaveProtectedModeUnencrypted() {
        return queueReaderCommand(new BaseReaderCommand(ReaderCommandType.LeaveProtectedModeUnencrypted, new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                Log.d("leaveProtectedModeUnencrypted.result: " + HexUtils.bsToString(result, false));

                mReaderThread.next();
                // Queues a fresh deviceInfo request, so a successful exit is seen by the listener
                // as onDeviceInfoReceived and the cached info is refreshed.
                deviceInfo();
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        }));
    }

    public boolean leaveProtectedMode(String clearSerialNumber) {
        // Sends clearSerialNumber as a process-message command with the adapter's fixed
        // leave-protected-mode timeout. Success again leads to a new deviceInfo request.
        return queueReaderCommand(new ProcessMessageCommand(new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                Log.d("leaveProtectedMode.result: " + HexUtils.bsToString(result, false));

                mReaderThread.next();
                deviceInfo();
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        }, new CommandWithTimeout(clearSerialNumber, PinPlusAdapter.LEAVE_PROTECTED_MODE_TIMEOUT_MS)));
    }

    public void displayTextInsertCard(OnReaderResponse listener) {
        // Bypasses the queue and the readiness check; the reply goes only to the caller's
        // listener. A missing adapter throws NullPointerException.
        mPinPlusAdapter.displayTextInsertCard(listener);
    }

    public boolean displayTextPleaseWait() {
        return queueReaderCommand(new BaseReaderCommand(ReaderCommandType.DisplayTextPleaseWait, new OnReaderResponse() {
            @Override
            public void onResult(byte[] result) {
                Log.d("onCommand_displayTextPleaseWait.result: " + HexUtils.bsToString(result, false));
                mReaderThread.next();

                if (mListener != null) {
                    mListener.onDisplayTextPleaseWait(PinPlusReaderDevice.this);
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error);
            }
        }));
    }

    /**
     * Process a message with a timeout
     *
     * @param commandWithTimeout encrypted command to send
     * @return true if queued
     */
    public boolean processMessage(CommandWithTimeout commandWithTimeout) {
        return processMessages(Collections.singletonList(commandWithTimeout));
    }

    /**
     * All commands share one listener, and the listener reports only once, after every reply has
     * arrived. With three commands, the first two replies are only collected. The third makes the
     * count 3, equal to the list size, and onProcessedMessage receives all three in order.
     */
    public boolean processMessages(final List<CommandWithTimeout> commandsWithTimeout) {
        OnReaderResponse listener = new OnReaderResponse() {
            // Belongs to this call only. On a transport error, the responses collected so far are
            // handed to onTransportError as partial results.
            final List<ReaderResponse> mReaderResponseWithStatuses = new ArrayList<>();

            @Override
            public void onResult(byte[] result) {
                Log.d("onCommand_ProcessMessage(): result: " + HexUtils.bsToString(result, false));

                mReaderThread.next();

                ReaderResponse readerResponse = new ReaderResponse(result);
                mReaderResponseWithStatuses.add(readerResponse);

                if (mReaderResponseWithStatuses.size() == commandsWithTimeout.size()) {
                    Log.d("Posting result: " + mReaderResponseWithStatuses.size());
                    if (mListener != null) {
                        mListener.onProcessedMessage(PinPlusReaderDevice.this, mReaderResponseWithStatuses);
                    }
                }
            }

            @Override
            public void onError(PinPlusReaderError error) {
                onTransportError(error, mReaderResponseWithStatuses);
            }
        };

        for (CommandWithTimeout commandWithTimeout : commandsWithTimeout) {
            // If queueing fails partway, false is returned and the commands already queued stay
            // queued. The collected count can then never reach the list size, so
            // onProcessedMessage is not posted for this batch.
            if (!queueReaderCommand(new ProcessMessageCommand(listener, commandWithTimeout))) {
                Log.e("Error queueing commands");
                return false;
            }
        }

        return true;
    }

    public void setUnprotectedCommands(List<UnprotectedCommand> unprotectedCommands) {
        // Only valid between attachDevice and stopReaderThread.
        if (mPinPlusAdapter == null) {
            throw new IllegalStateException("PinPlusAdapter is null");
        }

        mPinPlusAdapter.setUnprotectedCommands(unprotectedCommands);
    }

    public ConnectionMode getConnectionMode() {
        // Reads the mode from the live adapter, not from mReaderParameters.
        if (mPinPlusAdapter == null) {
            throw new IllegalStateException("PinPlusAdapter is null");
        }
        return mPinPlusAdapter.getConnectionMode();
    }

    private void setNewEOMSupported() {
        // Reached from the device-info callback; it throws if the adapter was stopped before the
        // reply was handled.
        if (mPinPlusAdapter == null) {
            throw new IllegalStateException("PinPlusAdapter is null");
        }
        mPinPlusAdapter.setNewEOMSupported();
    }

    @Override
    public int getBatteryLevel() {
        // Uses the reader's own battery percentage once device info has been parsed, and the base
        // class value before that.
        if (getPinPlusDeviceInfo() != null) {
            return getPinPlusDeviceInfo().getBatteryStatePercent();
        }
        return super.getBatteryLevel();
    }

    public boolean hasTriedToLeaveProtectedMode() {
        return mHasTriedToLeaveProtected;
    }

    public void setHasTriedToLeaveProtected(boolean hasTried) {
        mHasTriedToLeaveProtected = hasTried;
    }
}
