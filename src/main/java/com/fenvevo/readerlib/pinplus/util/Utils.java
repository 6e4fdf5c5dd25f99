package com.fenvevo.readerlib.pinplus.util;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.pinplus.model.CardStatus;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.utils.CRC16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Frame layout: STX (2), the command, two CRC bytes, then ETX (3).
 */
public class Utils {

    private Utils() {

    }

    public static byte[] addFrame(byte[] bytes) {
        return getFramedCommand(bytes, -1);
    }

    /**
     * The result is always 4 bytes longer than the input. A negative messageNumber leaves byte 3
     * unchanged.
     */
    public static byte[] getFramedCommand(byte[] commandWithoutFrame, int messageNumber) {
        final boolean encrypted = isProtected(commandWithoutFrame, false);
        final int protocolHeaderLength = encrypted ? 4 : 0;
        final int optionalHeaderLength = encrypted ? 1 : 0;

        byte[] result = new byte[1/* STX */+ commandWithoutFrame.length + 2 /* LRC Upper + LRC Lower */
                + 1 /* ETX */];
        result[0] = 2; // STX

        System.arraycopy(commandWithoutFrame, 0, result, 1, commandWithoutFrame.length);

        // Reads the payload length from framed bytes 1-2, which are the first two bytes of the
        // command.
        int messageLength = getPayloadLengthForFramedMessageFromHeader(result);

        // set message number

        if (!encrypted && messageNumber >= 0) {
            // The sequence number sits at framed index 3 and is written only for unprotected
            // commands.
            result[3] = newSequenceNumber(messageNumber);
        }

        CRC16 ccittCRC16 = new CRC16();
        int crcStart = 1;
        // The CRC starts after STX. Example: unprotected with payload length 5 gives crcLength 8,
        // the CRC at indexes 9-10 and ETX at 11, so the command must be 8 bytes. A header length
        // larger than the command makes arraycopy throw.
        int crcLength = 3 + messageLength + protocolHeaderLength + optionalHeaderLength;
        ccittCRC16.update(result, crcStart, crcLength);
        byte[] crc = ccittCRC16.toByteArray();
        System.arraycopy(crc, 0, result, 1 + crcLength, crc.length);
        result[1 + crcLength + 2] = 3; // ETX

        return result;
    }

    /**
     * Checks whether the given message is protected
     *
     * @param includesFraming
     *            true if the message starts with STX, so the checked byte is
     *            at index 1 instead of 0
     * @return Returns true if the required byte is set, otherwise false
     */
    public static boolean isProtected(byte[] bytes, boolean includesFraming) {
        // The high bit of the first header byte marks a protected message. Input too short to hold
        // that byte counts as unprotected.
        int idx = includesFraming ? 1 : 0;
        if (bytes.length < idx + 1) {
            return false;
        }

        boolean isProtected = false;
        if ((bytes[idx] & 0x80) != 0) {
            isProtected = true;
        }
        return isProtected;
    }

    /**
     * Removes the LRC, STX and ETX from a message.
     *
     * @param msg the framed message
     * @return Returns a byte-Array containing the message missing 4 Bytes.
     */
    public static byte[] removeFrame(byte[] msg) {
        // Assumes one leading byte and three trailing bytes. Input shorter than 4 bytes throws
        // NegativeArraySizeException.
        byte[] frameRemoved = new byte[msg.length - 4];
        System.arraycopy(msg, 1, frameRemoved, 0, frameRemoved.length);
        return frameRemoved;
    }

    /**
     * Checks the CardStatus byte sequence at 6, 7 for 0. Informs whether the
     * response indicates CHIP present. Can be used in raw message without
     * frame.
     */
    public static boolean cardDetected(byte[] bytes, boolean includesFraming) {
        return getCardStatus(bytes, includesFraming).isChipCardAvailable();
    }

    /**
     * Checks the CardStatus byte sequence at 6, 7 for 0. Informs whether the
     * response indicates Response Status. Can be used in raw message without
     * frame.
     */
    public static boolean cardStatusOk(byte[] bytes, boolean isFramed) {
        return getCardStatus(bytes, isFramed).isResponseStatusOk();
    }

    public static boolean cardMute(byte[] bytes, boolean isFramed) {
        return getCardStatus(bytes, isFramed).isCardMute();
    }

    /**
     * Checks the Status bytes at 6 and 7 of the framed message for the
     * timeout values 0xFF, 0xFE
     */
    public static boolean isCommandStatusTimeout(byte[] bytes, boolean isFramed) {
        byte[] framedMessageBytes = bytes;
        if (!isFramed) {
            framedMessageBytes = Utils.addFrame(bytes);
        }
        // Indexes 6 and 7 are framed offsets. Unframed input is framed first, so they match raw
        // indexes 5 and 6.
        return unsignedByte(framedMessageBytes[6]) == 0xFF
                && unsignedByte(framedMessageBytes[7]) == 0xFE;
    }

    private static CardStatus getCardStatus(byte[] rawMessage, boolean isFramed) {
        final byte[] response = isFramed ? rawMessage : addFrame(rawMessage);
        return new CardStatus(response);
    }

    /**
     * Needs at least 3 bytes: STX plus the two length bytes.
     */
    public static int getPayloadLengthForFramedMessageFromHeader(byte[] bytes)
            throws PinPlusParseErrorException {
        byte[] lengthBytes = new byte[2];
        int lengthFromIndex = 1;
        int lengthToIndex = lengthFromIndex + 2;
        if (lengthToIndex > bytes.length) {
            throw new PinPlusParseErrorException(
                    "Message too short. Does not contain two bytes for length. bytes.length: " + bytes.length);
        }

        System.arraycopy(bytes, lengthFromIndex, lengthBytes, 0, lengthBytes.length);
        return BaseMessage.calculateLengthForHeaderBytes(lengthBytes);
    }

    /**
     * Returns -1 for input under 2 bytes. Otherwise returns 4, or 5 when the protected bit is set
     * in framed byte 1.
     */
    public static int getExpectedCommandHeaderPlusProtocolHeaderLength(byte[] bytes) {
        if(bytes.length < 2)
            return -1;
        int addHeaderLength = 0;
        // check if command is protected
        if ((bytes[1] & 0x80) == 0x80) {
            addHeaderLength = 1;
        }
        return 4 + addHeaderLength;
    }

    public static boolean responseSuccessful(byte[] response) {
        // Indexes are used as given, so arrays shorter than 7 bytes throw.
        return response[5] == 0x00 && response[6] == 0x00;
    }

    public static int unsignedByte(byte b) {
        return b & 0xFF;
    }

    public static byte[] intToBytes(int i) {
        // Big-endian, for example 258 becomes {0, 0, 1, 2}.
        ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE / 8);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putInt(i);
        return bb.array();
    }

    @SuppressWarnings("SameParameterValue")
    public static byte[] concatBytes(byte[] b1, byte... b2) {
        return concatByteArrays(b1, b2);
    }

    public static byte[] concatBytes(byte... bytes) {
        // Adding an empty array returns a fresh copy of the input.
        return concatByteArrays(bytes, new byte[]{});

    }

    public static byte[] concatByteArrays(byte[]... arrays) {
        // Determine the length of the result array
        int totalLength = 0;
        for (byte[] array : arrays) {
            totalLength += array.length;
        }

        // create the result array
        byte[] result = new byte[totalLength];
        // copy the source arrays into the result array
        int currentIndex = 0;
        for (byte[] array : arrays) {
            for (byte anArray : array) {
                result[currentIndex++] = anArray;
            }
        }

        return result;
    }

    /**
     * Remaining bytes plus 12, capped at 0x800 (2048), times 10. Example: header length 100 with
     * 40 received gives (60 + 12) * 10 = 720. A null input or a parse failure gives 20480.
     */
    public static int getBrokenMessageTimeoutMS(final byte[] brokenCommand) {
        final int timeoutWhenNotReceivedCompleteMessageMaxMS = 0x800;
        final int timeoutWhenNotReceivedCompleteMessageMaxSafetyTimeoutMS = 12;
        final int timeoutWhenNotReceivedCompleteMessageMS;
        try {
            // remaining number of bytes still expected for the message
            int expectedLength = brokenCommand != null ? getPayloadLengthForFramedMessageFromHeader(brokenCommand)
                    - brokenCommand.length : timeoutWhenNotReceivedCompleteMessageMaxMS;
            timeoutWhenNotReceivedCompleteMessageMS = Math.min(expectedLength
                    + timeoutWhenNotReceivedCompleteMessageMaxSafetyTimeoutMS, timeoutWhenNotReceivedCompleteMessageMaxMS);
        } catch (Exception e) {
            Log.e("Could not determine message length", e);
            return 10 * timeoutWhenNotReceivedCompleteMessageMaxMS;
        }
        return 10 * (timeoutWhenNotReceivedCompleteMessageMS < 0 ? timeoutWhenNotReceivedCompleteMessageMaxMS
                : timeoutWhenNotReceivedCompleteMessageMS);
    }

    /**
     * This method merges the given lists to a list of {@link CommandWithTimeout}.
     *
     * @param commands The list with commands.
     * @param timeouts The list with the timeouts.
     * @return A list with {@link CommandWithTimeout}
     */
    public static List<CommandWithTimeout> merge(List<String> commands, List<Integer> timeouts) {
        List<CommandWithTimeout> commandWithTimeouts = new ArrayList<>();
        // The timeouts list must be at least as long as commands. Extra timeouts are ignored, and
        // a null entry throws on unboxing.
        for (int i = 0; i < commands.size(); i++) {
            String command = commands.get(i);
            Integer timeout = timeouts.get(i);
            commandWithTimeouts.add(new CommandWithTimeout(command, timeout.intValue()));
        }
        return commandWithTimeouts;
    }

    /**
     * This message returns the lengths block of the header for the given data.
     * Byte[0] = data.length >> 8
     * Byte[1] = data.length
     *
     * @param length the length of the data part in the frame
     * @return the length block
     */
    public static byte[] getBlockLengthBytes(int length) {
        byte[] lengths = new byte[2];

        // Example: 300 becomes {0x01, 0x2C}. Bits above 16 are dropped.
        lengths[0] = (byte) ((length) >> 8);
        lengths[1] = (byte) (length);

        return lengths;
    }

    public static byte newSequenceNumber(int messageNumber) {
        // Keeps only the low 8 bits, so 256 gives 0 and 257 gives 1.
        return (byte) messageNumber;
    }
}
