/*
 * Turns reader operations into PinPlus command frames and hands them to the TransportController
 * singleton, together with the listener and a timeout. Some commands are built here as hex strings
 * with a length prefix, an FF byte and a command code. Others are Base64 data from the
 * UnprotectedCommand list given to setUnprotectedCommands, which must be set before cardStatus,
 * initTransaction, the display and wait methods, or enterProtectedMode run. Every command passes
 * through the byte-array sendData, which frames it with the next sequence number before sending.
 */
package com.fenvevo.readerlib.pinplus;

import android.content.Context;
import android.util.Base64;

import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.ManchesterUtil;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PinPlusAdapter {

        private static final String COMMAND_GET_DEVICE_INFO = "0011000101C1C2C3C4C5C6C7C8C9CACBCCCDCECF";
    public static final int TIMEOUT_GET_DEVICE_INFO_MS = 30000;
    public static final String
            PREPARE_FILE_LOAD_COMMAND = "0208";
    public static final String
            LOAD_FILE_COMMAND = "0209";

    public static final int LEAVE_PROTECTED_MODE_TIMEOUT_MS = 5000;
    private static final int BLOCK_LENGTH_LENGTH = 2;
    private static final int BLOCK_NR_LENGTH = 1;
    private static final String
            ECHO_COMMAND = "01FE";
    private static final int ECHO_TIMEOUT_MS = 10000;
    private static final int FILE_LOAD_TIMEOUT_MILLISECONDS = 30000;

    private TransportController mTransportController;


    /**
     * Keyed by type, so a later command of the same type replaces an earlier one. A type that was
     * never set makes the lookups below throw a NullPointerException.
     */
    private Map<UnprotectedCommand.Type, UnprotectedCommand> mUnprotectedCommands = new HashMap<>();

    /**
     * Starts at 1 and is post-incremented on each send, so the first frame carries 1 and the next
     * carries 2, across every command kind.
     */
    private int mSequenceNumber = 1;

    public PinPlusAdapter(Context context, ReaderParameters parameters, TransportController.TransportControllerListener transportControllerListener) {
        // The controller is prepared with these arguments before the shared instance is fetched.
        TransportController.prepare(context, parameters, transportControllerListener);
        mTransportController = TransportController.getInstance();
    }

    public void setUnprotectedCommands(List<UnprotectedCommand> unprotectedCommands) {
        for (UnprotectedCommand unprotectedCommand : unprotectedCommands) {
            mUnprotectedCommands.put(unprotectedCommand.getType(), unprotectedCommand);
        }
    }

    public void setComParameters(OnReaderResponse onResultListener, int txWait, int rxDivider) {
        // The rx divider is converted to a frequency in millihertz and cast to int. The 30-second
        // device-info timeout is reused here.
        sendData(ManchesterUtil.createSetComParametersCommand(txWait,
                (int) ManchesterUtil.calcFrequencyMilliHz(rxDivider)), onResultListener, TIMEOUT_GET_DEVICE_INFO_MS);
    }

    public void getDeviceInfo(OnReaderResponse onResultListener) {
        sendData(COMMAND_GET_DEVICE_INFO, onResultListener, TIMEOUT_GET_DEVICE_INFO_MS);
    }

    public void cardStatus(OnReaderResponse onResultListener) {
        sendData(
                getByteForCommand(UnprotectedCommand.Type.CardStatus),
                onResultListener,
                getTimeoutForCommand(UnprotectedCommand.Type.CardStatus));
    }

    public void initTransaction(OnReaderResponse onResultListener) {
        sendData(
                getByteForCommand(UnprotectedCommand.Type.InitTransaction),
                onResultListener,
                getTimeoutForCommand(UnprotectedCommand.Type.InitTransaction));
    }

    public void displayTextInsertCard(OnReaderResponse onResultListener) {
        sendData(
                getByteForCommand(UnprotectedCommand.Type.DisplayInsertCard),
                onResultListener,
                getTimeoutForCommand(UnprotectedCommand.Type.DisplayInsertCard));
    }

    public void displayTextPleaseWait(OnReaderResponse onResultListener) {
        sendData(
                getByteForCommand(UnprotectedCommand.Type.DisplayPleaseWait),
                onResultListener,
                getTimeoutForCommand(UnprotectedCommand.Type.DisplayPleaseWait));
    }

    public void waitForCard(OnReaderResponse onResultListener) {
        sendData(
                getByteForCommand(UnprotectedCommand.Type.CardWait),
                onResultListener,
                getTimeoutForCommand(UnprotectedCommand.Type.CardWait));
    }

    /**
     * Leaves the protected mode with an unencrypted command.
     */
    public void leaveProtectedModeUnencrypted(OnReaderResponse onResultListener) {
        // The length field covers the two command bytes 02 02; the FF after it is not counted.
        String blockLength = HexUtils.bsToString(Utils.getBlockLengthBytes(BLOCK_LENGTH_LENGTH));
        String command = blockLength + "FF0202";
        sendData(command, onResultListener, LEAVE_PROTECTED_MODE_TIMEOUT_MS);
    }


    private void sendData(String command, OnReaderResponse onResultListener, int timeoutMs) {
        byte[] data = HexUtils.stringToBytes(command);
        sendData(data, onResultListener, timeoutMs);
    }

    public void sendData(byte[] command, OnReaderResponse onResultListener, int timeoutMs) {
        byte[] data = Utils.getFramedCommand(command, mSequenceNumber++);
        mTransportController.sendData(data, onResultListener, timeoutMs);
    }

    public void enterProtectedMode(OnReaderResponse onResultListener) {
        sendData(
                getByteForCommand(UnprotectedCommand.Type.EnterProtectedSession),
                onResultListener,
                getTimeoutForCommand(UnprotectedCommand.Type.EnterProtectedSession));

    }

    public void prepareFileLoad(byte[] signature, OnReaderResponse onResultListener) {
        String command = createPrepareFileLoadCommand(signature);
        sendData(command, onResultListener, FILE_LOAD_TIMEOUT_MILLISECONDS);
    }

    static String createPrepareFileLoadCommand(byte[] signature) {
        // The length counts the signature plus the 2-byte code 0208, but not FF, so a 64-byte
        // signature gives 66.
        String length = HexUtils.bsToString(Utils.getBlockLengthBytes(signature.length + PREPARE_FILE_LOAD_COMMAND.length() / 2), false);
        return length + "FF" + PREPARE_FILE_LOAD_COMMAND + HexUtils.bsToString(signature, false);
    }

    public void echoCommand(byte []data, int counter, OnReaderResponse onResultListener) {
        String command = createEchoCommand(data, counter);
        sendData(command, onResultListener, ECHO_TIMEOUT_MS);
    }

    public static String createEchoCommand(byte []data, int counter) {
        // The length is the 2-byte code 01FE, the data and a 2-byte block number, so 10 data bytes
        // give 14.
        int commandLength = ECHO_COMMAND.length() / 2 + data.length + 2;
        String blockLengthBytes = HexUtils.bsToString(Utils.getBlockLengthBytes(commandLength), false);
        // The counter becomes the 2-byte block number that follows the command code.
        String blockNr = HexUtils.bsToString(HexUtils.intToBinaryBs(counter, 2, 2, true));
        return blockLengthBytes + "FF" + ECHO_COMMAND + blockNr + HexUtils.bsToString(data);
    }

    public void loadFile(byte[] block, boolean isLastBlock, OnReaderResponse onResultListener) {
        String continuationFlag = "00";
        if (isLastBlock) {
            // The continuation flag is 01 only for the last block and 00 for every earlier one.
            continuationFlag = "01";
        }
        String command = createLoadFileCommand(block, continuationFlag);
        sendData(command, onResultListener, FILE_LOAD_TIMEOUT_MILLISECONDS);
    }

    public static String createLoadFileCommand(byte[] block, String continuationFlag) {
        // The outer length adds the 2-byte code, the 1-byte flag and the 2-byte inner length to
        // the block, so a 100-byte block gives 105, with an inner length of 100.
        String blockLength = HexUtils.bsToString(Utils.getBlockLengthBytes(block.length + LOAD_FILE_COMMAND.length() / 2 + 1 + BLOCK_LENGTH_LENGTH), false);
        String fileBlockLength = HexUtils.bsToString(Utils.getBlockLengthBytes(block.length), false);
        return blockLength + "FF" + LOAD_FILE_COMMAND + continuationFlag + fileBlockLength + HexUtils.bsToString(block, false);
    }

    public void disconnect() {
        mTransportController.disconnect();
    }

    public void stop() {
        mTransportController.stop();
    }

    @SuppressWarnings("ConstantConditions")
    private byte[] getByteForCommand(UnprotectedCommand.Type type) {
        // The stored command data is Base64-encoded. It is decoded to the raw command bytes that
        // sendData then frames.
        return Base64.decode(mUnprotectedCommands.get(type).getCommandData(), Base64.DEFAULT);
    }

    @SuppressWarnings("ConstantConditions")
    private int getTimeoutForCommand(UnprotectedCommand.Type type) {
        return mUnprotectedCommands.get(type).getAppTimeout();
    }

    public static byte[] getCommandGetDeviceInfo() {
        // Returns the unframed device-info command bytes, without a sequence number.
        return HexUtils.stringToBytes(COMMAND_GET_DEVICE_INFO);
    }

    public boolean isTransportConnected() {
        return mTransportController.isDeviceConnected();
    }

    public void setNewEOMSupported () {
        mTransportController.setNewEOMSupported();
    }

    public ConnectionMode getConnectionMode() {
        return mTransportController.getConnectionMode();
    }
}
