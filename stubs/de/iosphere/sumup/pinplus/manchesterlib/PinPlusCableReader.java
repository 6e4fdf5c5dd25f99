/*
 * Part of the stand-in for the native Manchester audio modem library: the plain PIN+ reader at the other end of the
 * cable. It checks each frame (STX, length, sequence number, payload, CRC-16-CCITT big-endian, ETX), acknowledges it
 * (or NACKs a broken one with the last acknowledged sequence number), and answers the command with the same sequence
 * number. Commands by module and command id:
 *   01 01 device info (BER-TLV of the requested tags)   01 0B display text       01 0D set communication parameters
 *   01 0E power off                                     01 FE echo (2-byte answer length, data)
 *   02 01 enter protected session (answers a KSN)       02 02 leave protected session
 *   02 08 prepare file load                             02 09 load file block
 *   03 01 card status                                   03 02 wait for card      03 03 init transaction
 * Set communication parameters sets the frequency the reader sends at from then on (its answer already goes at it).
 * Prepare file load takes the signature of a firmware image, the load file blocks (continuation flag 01 on the last)
 * the image; after the last block the reader checks the signature (here: the image's SHA-256 digest, FF60 if wrong)
 * and restarts with the image's firmware, whose version is the image's first 4 bytes. A reader switched off
 * (setPoweredOn(false)) answers nothing.
 * A NACK from the app (80 01 FFF8) makes it send its last answer again, a repeated frame is acknowledged and answered
 * again without running it twice. In protected mode only protected frames and "leave" are allowed (others get
 * FF4D). Protected frames (length with bit 0x80, crypto header, data, 4-byte MAC) carry the command in clear here,
 * as the stand-in holds no keys; their answers are protected frames in the same form. The protected command 05 01
 * (PIN entry) has the cardholder enter the PIN first, of which the reader tells the app with the unsolicited
 * message 81 01 and the notification id 01 (PIN entry), before its answer.
 * The test host also puts this reader behind Robolectric's Bluetooth LE (GATT) and USB shadows, as a PIN+ Air or a
 * Bluetooth PIN+.
 */
package de.iosphere.sumup.pinplus.manchesterlib;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PinPlusCableReader {

    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int STATUS_OK = 0x0000;
    private static final int STATUS_NACK = 0xFFF8;
    private static final int STATUS_UNKNOWN_COMMAND = 0xFF01;
    private static final int STATUS_NOT_ALLOWED = 0xFF4D;
    private static final int STATUS_TIMEOUT = 0xFFFE;
    private static final int STATUS_FILE_REJECTED = 0xFF60;
    private static final int CARD_CHIP_AVAILABLE = 0x41;
    private static final byte NOTIFICATION_PIN_ENTRY = 1;

    private long mSerialNumber = 100000000001L;
    private byte[] mFirmwareVersion = {1, 0, 37, 8};
    private int mBatteryPercent = 90;
    private boolean mCardInserted = true;

    private boolean mProtectedMode;
    private int mLastAckedSequenceNumber;
    private byte[] mLastFrame;
    private byte[] mLastAnswer;
    private int mSessionCounter;
    private boolean mPoweredOn = true;
    private int mSendFrequencyMilliHz;
    private byte[] mFileSignature;
    private ByteArrayOutputStream mFile;

    public synchronized void setIdentity(long serialNumber, String firmwareVersion, int batteryPercent) {
        String[] parts = firmwareVersion.split("\\.");
        byte[] version = new byte[4];
        for (int i = 0; i < 4; i++) {
            version[i] = (byte) Integer.parseInt(parts[i]);
        }
        mSerialNumber = serialNumber;
        mFirmwareVersion = version;
        mBatteryPercent = batteryPercent;
        // a reader just plugged in: no session, nothing received yet
        mProtectedMode = false;
        mLastAckedSequenceNumber = 0;
        mLastFrame = null;
        mLastAnswer = null;
    }

    /** Switched on, the reader starts afresh: no session, sending at its slowest (frequency 0). */
    public synchronized void setPoweredOn(boolean poweredOn) {
        mPoweredOn = poweredOn;
        mProtectedMode = false;
        mSendFrequencyMilliHz = 0;
        mLastAckedSequenceNumber = 0;
        mLastFrame = null;
        mLastAnswer = null;
    }

    /** The frequency the reader sends at, in mHz; 0 before it was set: its slowest. */
    public synchronized int getSendFrequencyMilliHz() {
        return mSendFrequencyMilliHz;
    }

    synchronized void setCardInserted(boolean inserted) {
        mCardInserted = inserted;
    }

    /**
     * @return the frames the reader sends back, in order
     */
    public synchronized List<byte[]> receive(byte[] frame) {
        if (!mPoweredOn) {
            return Collections.emptyList();
        }
        if (!isIntact(frame)) {
            return Collections.singletonList(plainFrame(mLastAckedSequenceNumber, 0x80, 0x01, STATUS_NACK, null));
        }
        int sequenceNumber = frame[3] & 0xFF;
        boolean isProtected = (frame[1] & 0x80) != 0;
        if (!isProtected && (frame[4] & 0xFF) == 0x80 && (frame[5] & 0xFF) == 0x01) {
            // the app missed our answer
            return mLastAnswer == null ? Collections.<byte[]>emptyList() : Collections.singletonList(mLastAnswer);
        }
        List<byte[]> answers = new ArrayList<>();
        answers.add(plainFrame(sequenceNumber, 0x80, 0x01, STATUS_OK, null));
        if (!Arrays.equals(frame, mLastFrame)) {
            mLastFrame = frame;
            if (isProtected && mProtectedMode && (frame[5] & 0xFF) == 0x05 && (frame[6] & 0xFF) == 0x01) {
                // the cardholder enters the PIN on the keypad: the reader tells the app before it answers
                answers.add(frame(new byte[]{0, 3, (byte) sequenceNumber, (byte) 0x81, 0x01, NOTIFICATION_PIN_ENTRY}));
            }
            mLastAnswer = isProtected ? answerProtected(frame) : answerPlain(frame);
        }
        mLastAckedSequenceNumber = sequenceNumber;
        answers.add(mLastAnswer);
        return answers;
    }

    private static boolean isIntact(byte[] frame) {
        if (frame.length < 8 || (frame[0] & 0xFF) != STX) {
            return false;
        }
        int extra = (frame[1] & 0x80) != 0 ? 5 : 0;
        int length = ((frame[1] & 0x3F) << 8) | (frame[2] & 0xFF);
        int crcIndex = 4 + extra + length;
        if (frame.length != crcIndex + 3 || (frame[frame.length - 1] & 0xFF) != ETX) {
            return false;
        }
        int crc = ((frame[crcIndex] & 0xFF) << 8) | (frame[crcIndex + 1] & 0xFF);
        return crc == crc16(frame, 1, crcIndex - 1);
    }

    private byte[] answerPlain(byte[] frame) {
        int sequenceNumber = frame[3] & 0xFF;
        int length = ((frame[1] & 0x3F) << 8) | (frame[2] & 0xFF);
        int module = frame[4] & 0xFF;
        int command = frame[5] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 6, 4 + length);
        if (mProtectedMode && !(module == 0x02 && command == 0x02)) {
            return plainFrame(sequenceNumber, module, command, STATUS_NOT_ALLOWED, null);
        }
        byte[] extra = null;
        int status = STATUS_OK;
        switch ((module << 8) | command) {
            case 0x0101:
                extra = deviceInfo(data);
                break;
            case 0x010B:
            case 0x0303:
                break;
            case 0x010D:
                // the wait before answering (2 bytes, ms), then the frequency (4 bytes, mHz)
                mSendFrequencyMilliHz = (int) number(data, 2, 4);
                break;
            case 0x0208:
                mFileSignature = data;
                mFile = new ByteArrayOutputStream();
                break;
            case 0x0209:
                status = loadFileBlock(data);
                break;
            case 0x010E:
                mProtectedMode = false;
                break;
            case 0x01FE:
                extra = echo(data);
                break;
            case 0x0201:
                mProtectedMode = true;
                extra = keySerialNumber(++mSessionCounter);
                break;
            case 0x0202:
                mProtectedMode = false;
                break;
            case 0x0301:
                extra = new byte[]{(byte) (mCardInserted ? CARD_CHIP_AVAILABLE : 0)};
                break;
            case 0x0302:
                status = mCardInserted ? STATUS_OK : STATUS_TIMEOUT;
                break;
            default:
                status = STATUS_UNKNOWN_COMMAND;
        }
        return plainFrame(sequenceNumber, module, command, status, extra);
    }

    private byte[] answerProtected(byte[] frame) {
        int sequenceNumber = frame[3] & 0xFF;
        if (!mProtectedMode) {
            return plainFrame(sequenceNumber, 0x80, 0x00, STATUS_NOT_ALLOWED, null);
        }
        int length = ((frame[1] & 0x3F) << 8) | (frame[2] & 0xFF);
        int module = frame[5] & 0xFF;
        int command = length > 1 ? frame[6] & 0xFF : 0;
        if (module == 0x02 && command == 0x02) {
            mProtectedMode = false;
        }
        byte[] data = {(byte) module, (byte) command, (byte) (STATUS_OK >> 8), (byte) STATUS_OK};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x80 | (data.length >> 8));
        out.write(data.length);
        out.write(sequenceNumber);
        // crypto header: the reader's random number of this answer
        out.write(crc16(frame, 1, frame.length - 4) & 0xFF);
        out.write(data, 0, data.length);
        byte[] body = out.toByteArray();
        int mac = crc16(body, 3, body.length - 3);
        return frame(concat(body, new byte[]{(byte) (mac >> 8), (byte) mac, (byte) ~(mac >> 8), (byte) ~mac}));
    }

    /** A block: the continuation flag (01 on the last), its length (2 bytes), its bytes. */
    private int loadFileBlock(byte[] data) {
        int length = (int) number(data, 1, 2);
        if (mFile == null || data.length != 3 + length) {
            return STATUS_NOT_ALLOWED;
        }
        mFile.write(data, 3, length);
        if (data[0] != 1) {
            return STATUS_OK;
        }
        byte[] image = mFile.toByteArray();
        mFile = null;
        try {
            if (image.length < 4 || !Arrays.equals(MessageDigest.getInstance("SHA-256").digest(image), mFileSignature)) {
                return STATUS_FILE_REJECTED;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // the reader restarts with the new firmware
        mFirmwareVersion = Arrays.copyOf(image, 4);
        mProtectedMode = false;
        mSendFrequencyMilliHz = 0;
        return STATUS_OK;
    }

    private static long number(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length && i < data.length; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    private byte[] deviceInfo(byte[] requestedTags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte tag : requestedTags) {
            byte[] value = tagValue(tag & 0xFF);
            if (value != null) {
                out.write(tag);
                out.write(value.length);
                out.write(value, 0, value.length);
            }
        }
        return out.toByteArray();
    }

    private byte[] tagValue(int tag) {
        switch (tag) {
            case 0xC1: // SVPP software version
            case 0xCE: // base firmware version
                return mFirmwareVersion.clone();
            case 0xC6: // part number
                return "PIN+ GMX".getBytes();
            case 0xC7: // terminal serial number: shifted left by two, with two parity bits
                long serial = mSerialNumber;
                long parity = (Long.bitCount(serial & 0x5555555555555555L) & 1)
                        | ((Long.bitCount(serial & 0xAAAAAAAAAAAAAAAAL) & 1) << 1);
                return bytes((serial << 2) | parity, 6);
            case 0xCA: // maximum payload size
                return bytes(2048, 2);
            case 0xCB: // link module state
                return new byte[]{0x01};
            case 0xCC: // battery state in percent
                return new byte[]{(byte) mBatteryPercent};
            case 0xCD: // automatic power off timeout, seconds
                return bytes(300, 2);
            default:
                return null;
        }
    }

    private static byte[] echo(byte[] data) {
        int answerLength = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        byte[] payload = Arrays.copyOfRange(data, 2, data.length);
        byte[] answer = new byte[answerLength];
        for (int i = 0; i < answerLength && payload.length > 0; i++) {
            answer[i] = payload[i % payload.length];
        }
        return answer;
    }

    private byte[] keySerialNumber(int counter) {
        return concat(bytes(mSerialNumber, 7), bytes(counter, 3));
    }

    private static byte[] plainFrame(int sequenceNumber, int module, int command, int status, byte[] extra) {
        int extraLength = extra == null ? 0 : extra.length;
        int length = 4 + extraLength;
        byte[] body = new byte[3 + length];
        body[0] = (byte) (length >> 8);
        body[1] = (byte) length;
        body[2] = (byte) sequenceNumber;
        body[3] = (byte) module;
        body[4] = (byte) command;
        body[5] = (byte) (status >> 8);
        body[6] = (byte) status;
        if (extra != null) {
            System.arraycopy(extra, 0, body, 7, extraLength);
        }
        return frame(body);
    }

    private static byte[] frame(byte[] body) {
        int crc = crc16(body, 0, body.length);
        byte[] frame = new byte[body.length + 4];
        frame[0] = STX;
        System.arraycopy(body, 0, frame, 1, body.length);
        frame[body.length + 1] = (byte) (crc >> 8);
        frame[body.length + 2] = (byte) crc;
        frame[body.length + 3] = ETX;
        return frame;
    }

    private static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    private static byte[] bytes(long value, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[length - 1 - i] = (byte) (value >>> (8 * i));
        }
        return result;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
