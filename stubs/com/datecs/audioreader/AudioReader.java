/*
 * Stand-in for com.datecs.audioreader.AudioReader of the Datecs audio-jack reader SDK (not available here): a handle
 * on the reader that AudioReaderManager simulates. Commands need the reader powered on; card commands need a card.
 * processMessage answers a command with its id | 0x80, status 00 and the command's data (command 31, read card data,
 * with the card's track 2 equivalent data, in clear as the stand-in holds no keys); enterProtectedMode answers
 * the key serial number (serial number and session counter); updateFirmware sends the image in blocks and reports
 * each one to its listener, which may abort.
 */
package com.datecs.audioreader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AudioReader {

    private static final int STATUS_NOT_POWERED = 3;
    private static final int STATUS_NOT_SUPPORTED = 4;
    private static final int STATUS_NOT_PROTECTED = 5;
    private static final int STATUS_NO_CARD = 9;
    private static final int CARD_INSERTED = 0;
    private static final int CMD_READ_CARD_DATA = 0x31;
    private static final int FIRMWARE_BLOCK_SIZE = 256;

    private static int sSessionCounter;

    private boolean mPoweredOn;
    private boolean mProtectedMode;
    private byte[] mLastSentData;
    private byte[] mLastRecvData;

    public static class Battery {
        public int level;
    }

    public static class Identification {
        public String name;
        public String version;
    }

    public static class CardResetResponse {
        public int result;
    }

    public static class FinancialCard {
        public String number;
        public String holder;
        public int month;
        public int year;
        public byte[] data;

        FinancialCard(String number, String holder, int month, int year) {
            this.number = number;
            this.holder = holder;
            this.month = month;
            this.year = year;
            // track 2 equivalent data
            this.data = String.format(";%s=%02d%02d?", number, year, month).getBytes(StandardCharsets.US_ASCII);
        }
    }

    public static class FirmwareInformation {
        public byte[] firmware;
    }

    public interface OnUpdateFirmwareListener {
        /**
         * @return true to abort the update
         */
        boolean onDataSend(int bytesSent, int totalBytes);
    }

    AudioReader() {
    }

    public static FirmwareInformation getFirmwareFileInformation(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        if (out.size() == 0) {
            throw new IOException("Empty firmware file");
        }
        FirmwareInformation information = new FirmwareInformation();
        information.firmware = out.toByteArray();
        return information;
    }

    public void powerOn() throws IOException {
        if (AudioReaderManager.sName == null) {
            throw new IOException("No reader on the audio jack");
        }
        mPoweredOn = true;
    }

    public void powerOff() throws IOException {
        mPoweredOn = false;
        mProtectedMode = false;
    }

    public void close() {
        mPoweredOn = false;
        mProtectedMode = false;
    }

    public Identification getIdent() throws IOException {
        checkPowered();
        Identification identification = new Identification();
        identification.name = AudioReaderManager.sName;
        identification.version = AudioReaderManager.sVersion;
        return identification;
    }

    public Battery getBattery() throws IOException {
        checkPowered();
        Battery battery = new Battery();
        battery.level = AudioReaderManager.sBatteryLevel;
        return battery;
    }

    public String getSerialNumber() throws IOException {
        checkPowered();
        return AudioReaderManager.sSerialNumber;
    }

    public byte[] enterProtectedMode() throws IOException {
        checkPowered();
        if (!AudioReaderManager.sName.contains("EMV")) {
            throw new AudioReaderException("Protected mode needs an EMV reader", STATUS_NOT_SUPPORTED);
        }
        mProtectedMode = true;
        byte[] serial = Arrays.copyOf(AudioReaderManager.sSerialNumber.getBytes(StandardCharsets.US_ASCII), 7);
        int counter;
        synchronized (AudioReader.class) {
            counter = ++sSessionCounter;
        }
        byte[] ksn = Arrays.copyOf(serial, 10);
        ksn[7] = (byte) (counter >> 16);
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
        return ksn;
    }

    public byte[] processMessage(byte[] message) throws IOException {
        mLastSentData = message;
        mLastRecvData = null;
        checkPowered();
        if (!mProtectedMode) {
            throw new AudioReaderException("Not in protected mode", STATUS_NOT_PROTECTED);
        }
        checkCard();
        if (message.length == 0) {
            throw new AudioReaderException("Empty command", STATUS_NOT_SUPPORTED);
        }
        byte[] data = message[0] == CMD_READ_CARD_DATA ? AudioReaderManager.sCard.data
                : Arrays.copyOfRange(message, 1, message.length);
        byte[] answer = new byte[data.length + 2];
        answer[0] = (byte) (message[0] | 0x80);
        answer[1] = 0x00;
        System.arraycopy(data, 0, answer, 2, data.length);
        mLastRecvData = answer;
        return answer;
    }

    public CardResetResponse waitForCardAndEMVReset(int timeout) throws IOException {
        checkPowered();
        CardResetResponse response = new CardResetResponse();
        response.result = AudioReaderManager.sCard != null ? CARD_INSERTED : STATUS_NO_CARD;
        return response;
    }

    public FinancialCard getFinancialCard() throws IOException {
        checkPowered();
        checkCard();
        return AudioReaderManager.sCard;
    }

    public void updateFirmware(FirmwareInformation information, OnUpdateFirmwareListener listener) throws IOException {
        checkPowered();
        int total = information.firmware.length;
        int sent = 0;
        while (sent < total) {
            int end = Math.min(sent + FIRMWARE_BLOCK_SIZE, total);
            mLastSentData = Arrays.copyOfRange(information.firmware, sent, end);
            sent = end;
            if (listener.onDataSend(sent, total)) {
                return;
            }
        }
    }

    public byte[] getLastSentData() {
        return mLastSentData;
    }

    public byte[] getLastRecvData() {
        return mLastRecvData;
    }

    public int getLastRetries() {
        return 0;
    }

    private void checkPowered() throws AudioReaderException {
        if (!mPoweredOn) {
            throw new AudioReaderException("Reader is not powered on", STATUS_NOT_POWERED);
        }
    }

    private void checkCard() throws AudioReaderException {
        if (AudioReaderManager.sCard == null) {
            throw new AudioReaderException("No card in the reader", STATUS_NO_CARD);
        }
    }
}
