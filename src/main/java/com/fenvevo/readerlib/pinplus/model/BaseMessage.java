/*
 * Parses and validates one reader frame laid out as STX, a three-byte header whose last byte is
 * the sequence number, an optional one-byte crypto header, the payload, an optional four-byte MAC,
 * a two-byte CRC16 and ETX. The constructor frames raw input when asked, then checks STX, the ETX
 * position derived from the header length, and the CRC, in that order. It throws
 * PinPlusParseErrorException on the first failure. All fields are filled once during construction,
 * and the predicates classify the message from module id, command id and the two status bytes. The
 * static checks are public, so other parsers can run the same validation.
 */
package com.fenvevo.readerlib.pinplus.model;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.CRC16;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class BaseMessage {

    // START CHARACTER
    public static final byte STX = 0x02;
    public static final int STX_LENGTH = 1;

    // END CHARACTER
    public static final byte ETX = 0x03;
    public static final int ETX_LENGTH = 1;

    // CRC
    public static final int CRC16_LENGTH = 2;

    // HEADER LENGTH
    public static final int HEADER_LENGTH = 3;
    /**
     * Only protected messages carry these: a one-byte crypto header right after the header and a
     * four-byte MAC right before the CRC. Both are added into every offset computed past the
     * payload.
     */
    public static final int MAC_LENGTH = 4;
    public static final int CRYPTO_HEADER_LENGTH = 1;

    // SEQUENCE NUMBER
    public static final int SEQUENCE_NUMBER_LENGTH = 1;
    public static final String DEFAULT_SEQUENCE_NUMBER = "FF";

    // MODULE ID
    public static final int MODULE_ID_LENGTH = 1;

    // COMMAND ID
    public static final int COMMAND_ID_LENGTH = 1;

    // negative response messages
    private static final int MODULE_ID_GENERAL_ERROR = 128;
    /**
     * Module ids compared with the byte after the header: 128 marks protocol-status and
     * general-error replies, and 129 marks unsolicited messages.
     */
    private static final int MODULE_ID_UNSOLICITED_MESSAGE = 129;
    private static final int COMMAND_ID_INVALID = 0;

    // PROTOCOL STATUS for negative response messages
    public static final int ACK_STATUS = 0x0;
    /**
     * Protocol status is the big-endian value of payload bytes 2 and 3; for example, bytes 0xFF
     * 0xF8 give 255 * 256 + 248 = 0xFFF8, a NACK.
     */
    public static final int NACK_STATUS = 0xFFF8;

    // COMMAND_STATUS for protection related errors
    private static final int INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE_ERROR = 0xFF25;


    public static final int MAX_MSG_LENGTH = 2048;

    /**
     * Holds the framed bytes; when the caller passes an already framed array, this is that same
     * array rather than a copy, and getBytes returns it too.
     */
    private final byte[] mBytes;
    private int mLength;
    private int mSequenceNumber;
    /**
     * Filled only for protected messages, from the byte right after the header; module and command
     * id then stay 0, so every module/command predicate is false for them.
     */
    private int mRandomServerNumber;
    private int mModuleId;
    private int mCommandId;
    private CRC16 mCRC16;
    private final byte[] mPayload;
    /**
     * Only one of these two is set per message: protocol status for module 128 command 1,
     * otherwise command status when the payload has more than three bytes; the other stays 0.
     */
    private int mProtocolStatus;
    private int mCommandStatus;

    private final boolean mIsProtectedMessage;

    protected BaseMessage(final byte[] message) {
        this(message, true);
    }

    public BaseMessage(final byte[] message, boolean isFramed) {

        int protectedLengthHeader = 0;
        int macLength = 0;

        if (null == message || 0 == message.length) {
            throw new PinPlusParseErrorException("Empty message");
        }
        // Protection is detected on the input as given, before any frame is added, so isFramed
        // must describe the array passed in.
        mIsProtectedMessage = Utils.isProtected(message, isFramed);
        if (mIsProtectedMessage) {
            protectedLengthHeader = CRYPTO_HEADER_LENGTH;
            macLength = MAC_LENGTH;
        }
        byte[] fixedMessage;
        if (!isFramed) {
            fixedMessage = Utils.addFrame(message);
        } else {
            fixedMessage = message;
        }
        mBytes = fixedMessage;

        if (!checkSTX(fixedMessage)) {
            throw new PinPlusParseErrorException("No STX found.");
        }
        // The header length counts the payload only; crypto header, MAC, CRC and framing bytes are
        // added separately below.
        mLength = Utils.getPayloadLengthForFramedMessageFromHeader(fixedMessage);

        if (!checkLengthAndETX(fixedMessage, mLength, mIsProtectedMessage)) {
            throw new PinPlusParseErrorException("Length mismatch. Expected ETX at : "
                    + (STX_LENGTH
                    + HEADER_LENGTH
                    + protectedLengthHeader
                    + mLength
                    + macLength
                    + CRC16_LENGTH));
        }
        // Index 3 is the last header byte; module and command id sit at indices 4 and 5 in
        // unprotected frames.
        mSequenceNumber = Utils.unsignedByte(mBytes[STX_LENGTH + HEADER_LENGTH - SEQUENCE_NUMBER_LENGTH]);
        if (mIsProtectedMessage) {
            mRandomServerNumber = Utils.unsignedByte(mBytes[STX_LENGTH + HEADER_LENGTH]);
        } else {
            mModuleId = Utils.unsignedByte(mBytes[STX_LENGTH + HEADER_LENGTH]);
            mCommandId = Utils.unsignedByte(mBytes[STX_LENGTH + HEADER_LENGTH + MODULE_ID_LENGTH]);
        }

        mPayload = new byte[mLength];
        // The payload is copied from index 4, so in unprotected frames payload[0] and payload[1]
        // are module and command id and payload[2..3] the status word; in protected frames it
        // begins with the crypto header byte.
        System.arraycopy(fixedMessage, STX_LENGTH + HEADER_LENGTH, mPayload, 0, mLength);
        if (isProtocolStatusResponse()) {
            mProtocolStatus = Utils.unsignedByte(mPayload[2]) * 256 + Utils.unsignedByte(mPayload[3]);
        } else if (mPayload.length > 3) {
            mCommandStatus = Utils.unsignedByte(mPayload[2]) * 256 + Utils.unsignedByte(mPayload[3]);
        }

        mCRC16 = new CRC16();
        // The CRC covers everything from the first header byte up to the byte before the CRC:
        // three header bytes (the three one-byte lengths sum to HEADER_LENGTH), the crypto header,
        // the payload and the MAC. For an unprotected length of 6 that is indices 1 to 9.
        mCRC16.update(fixedMessage, STX_LENGTH, SEQUENCE_NUMBER_LENGTH + MODULE_ID_LENGTH + COMMAND_ID_LENGTH + protectedLengthHeader + mLength + macLength);
        if (!checkCRC(mCRC16.getValue(), fixedMessage, mLength, mIsProtectedMessage)) {
            throw new PinPlusParseErrorException("CRC16 mismatch");
        }
    }

    /**
     * Returns the internal array; changes made through it are not validated again.
     */
    public byte[] getBytes() {
        return mBytes;
    }


    /**
     * Given a complete message as byte array ensure that it is internally consistent.
     *
     * @param message      a complete, properly framed message
     * @param length       length as found in the header bytes of the message
     * @param isProtected  whether the message carries a crypto header and a MAC
     * @return true unless the {@link #ETX} is not in the respective position.
     */
    public static boolean checkLengthAndETX(final byte[] message,
                                            final int length, boolean isProtected) {
        int macLength = 0;
        int protectedHeaderLength = 0;
        if (isProtected) {
            macLength = MAC_LENGTH;
            protectedHeaderLength = 1;
        }
        // Worked example: unprotected with length 6 gives 1 + 3 + 6 + 2 = 12, so ETX must be the
        // 13th byte; protected with the same length gives 1 + 3 + 4 + 1 + 6 + 2 = 17.
        int etxIndex = STX_LENGTH +
                HEADER_LENGTH +
                macLength +
                protectedHeaderLength +
                length +
                CRC16_LENGTH;

        // A frame too short to hold ETX throws instead of returning false; bytes after the ETX
        // position are not examined.
        if ((etxIndex) >= message.length) {
            throw new PinPlusParseErrorException("Message Underrun. " +
                    "Expected ETX position: " + etxIndex
                    + ", message length: " + message.length);
        }
        return message[etxIndex] == ETX;
    }

    /**
     * Reads index 0 directly, so an empty array throws ArrayIndexOutOfBoundsException; the
     * constructor rejects empty input before calling this.
     */
    public static boolean checkSTX(final byte[] message) {
        // the first byte in a message should be STX
        return message[0] == STX;
    }

    /**
     * Checks if the checksum of a framed message is correct.
     *
     * @param crc           a checksum
     * @param message       the check summed message
     * @param length        length as found in the message header (between this and ETX)
     * @return true if the given checksum is correct
     */
    public static boolean checkCRC(long crc,
                                   final byte[] message, final int length, boolean isProtected) {
        int macLength = 0;
        int protectedHeaderLength = 0;
        if (isProtected) {
            macLength = MAC_LENGTH;
            protectedHeaderLength = CRYPTO_HEADER_LENGTH;
        }

        // The CRC sits directly after the payload and MAC, just before ETX; for an unprotected
        // length of 6 it occupies indices 10 and 11.
        int crcIndex =
                STX_LENGTH + HEADER_LENGTH + macLength + protectedHeaderLength + length;

        byte[] crcBuffer = new byte[CRC16_LENGTH];

        System.arraycopy(message, crcIndex,
                crcBuffer,
                0, CRC16_LENGTH);

        final ByteBuffer wrapped = ByteBuffer.wrap(crcBuffer);
        // ByteBuffer reads big-endian, so the first CRC byte is the high byte; masking turns the
        // sign-extended short into 0..65535 so it compares with the unsigned calculated value.
        final int crcFromArrayToShort = wrapped.getShort() & 0xFFFF; // convert to unsigned short
        if (crc == crcFromArrayToShort) {
            return true;

        }

        // Mismatches are logged with both values in hex before returning false; the constructor
        // turns false into an exception.
        Log.e("CRC Mismatch: Calculated" + Long.toHexString(crc) + " Received " +
                Integer.toHexString(crcFromArrayToShort));
        return false;
    }



    /**
     * Calculate the length included in the header.
     *
     * @param headerBytes array containing the two length header bytes
     * @return the length of the following data
     */
    public static int calculateLengthForHeaderBytes(final byte[] headerBytes) {
        // ignore MSB 1 and 2
        headerBytes[0] &= ~0x80;
        // Clearing bits 0x80 and 0x40 changes the caller's array in place; for {0xC1, 0x02} the
        // first byte becomes 0x01 and the result is 1 * 256 + 2 = 258.
        headerBytes[0] &= ~0x40;
        // merge
        return (Utils.unsignedByte(headerBytes[0]) * 256 + Utils.unsignedByte(headerBytes[1]));
    }



    public int getLength() {
        return mLength;
    }

    /**
     * Computed from the array length, so it includes the header, any crypto header and MAC, and
     * the payload: a 13-byte unprotected frame gives 13 - 1 - 2 - 1 = 9.
     */
    public int getLengthWithoutFrame() {
        return mBytes.length - STX_LENGTH - CRC16_LENGTH - ETX_LENGTH;
    }

    public int getSequenceNumber() {
        return mSequenceNumber;
    }

    public CRC16 getCRC16() {
        return mCRC16;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public int getCommandId() {
        return mCommandId;
    }

    public int getModuleId() {
        return mModuleId;
    }

    public int getRandomServerNumber() {
        return mRandomServerNumber;
    }

    public boolean isProtectedMessage() {
        return mIsProtectedMessage;
    }

    public boolean isProtocolStatusResponse() {
        // Module 128 with command 1; the constructor uses this to decide whether payload bytes 2
        // and 3 are read as protocol status or as command status.
        return mModuleId == MODULE_ID_GENERAL_ERROR && mCommandId == 1;
    }

    public boolean isLoadFileResponse() {
        return mModuleId == 2 && mCommandId == 9;
    }

    public boolean isAck() {
        return isProtocolStatusResponse() && mProtocolStatus == ACK_STATUS;
    }

    public boolean isUnsolicitedMessage() {
        return  !mIsProtectedMessage && mModuleId == MODULE_ID_UNSOLICITED_MESSAGE;
    }

    public boolean isNack() {
        return isProtocolStatusResponse() && mProtocolStatus == NACK_STATUS;
    }

    // recoverable by repeating the request
    public boolean isRecoverableError() {
        // Only load-file replies (module 2, command 9) can be recoverable; every other message
        // returns false whatever its status.
        if (isLoadFileResponse()) {
            return mCommandStatus == 0xFFFB || mCommandStatus == 0xFF4D;
        }

        return false;
    }

    /**
     * Checks the command status alone, without looking at module or command id.
     */
    public boolean isNotAllowedError() {
        return mCommandStatus == 0xFF4D;
    }

    public boolean isGeneralError() {
        return mCommandId == COMMAND_ID_INVALID && mModuleId == MODULE_ID_GENERAL_ERROR;
    }

    public boolean isInvalidSequenceNumberInProtectedMode() {
        // Requires module 128 with command 0; since that is not a protocol-status reply, the
        // status compared here comes from the command-status branch of the constructor.
        return isGeneralError() && mCommandStatus == INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE_ERROR;
    }


    @Override
    public String toString() {
        return "BaseMessage{" +
                "mLength=" + mLength +
                ", mSequenceNumber=" + mSequenceNumber +
                ", mModuleId=" + mModuleId +
                ", mCommandId=" + mCommandId +
                ", mCRC16=" + mCRC16 +
                ", mPayload=" + Arrays.toString(mPayload) +
                ", mBytes=" + Arrays.toString(mBytes) +
                ", mProtocolStatus=" + mProtocolStatus +
                ", mCommandStatus=" + mCommandStatus +
                ", mRandomServerNumber=" + mRandomServerNumber +
                ", mIsProtectedMessage=" + mIsProtectedMessage +
                '}';
    }
}
