/*
 * Stand-in for com.datecs.audioreader.AudioReaderManager of the Datecs audio-jack reader SDK (not available here).
 * The reader on the jack is simulated: whoever runs the program (a test, the start run) says which reader is plugged
 * in with setReader(...) (its identification name carries the model, e.g. "DATECS SCR" for chip and signature or
 * "DATECS EMV") and which card is in it with setCard(...). AudioReader handles work on that reader.
 */
package com.datecs.audioreader;

import android.content.Context;

public final class AudioReaderManager {

    static volatile String sName = "DATECS EMV";
    static volatile String sVersion = "1.0.4";
    static volatile String sSerialNumber = "DT10000001";
    static volatile int sBatteryLevel = 80;
    static volatile AudioReader.FinancialCard sCard;

    private AudioReaderManager() {
    }

    public static AudioReader getReader(Context context) {
        return new AudioReader();
    }

    /**
     * @param name the identification name, null when no reader is plugged in
     */
    public static void setReader(String name, String version, String serialNumber, int batteryLevel) {
        sName = name;
        sVersion = version;
        sSerialNumber = serialNumber;
        sBatteryLevel = batteryLevel;
    }

    /**
     * @param number the card number, null when no card is in the reader
     * @param year   two digits, as on the card
     */
    public static void setCard(String number, String holder, int month, int year) {
        sCard = number == null ? null : new AudioReader.FinancialCard(number, holder, month, year);
    }
}
