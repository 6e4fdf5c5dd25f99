/*
 * Maps the reader type held in CoreState to a short category string, and trims serial numbers to
 * their last characters.
 */
package com.fenvevo.merchant.util;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.readerlib.model.ConnectionMode;

public class ReaderUtils {

    public static String getReaderCategory() {
        switch (CoreState.getReaderType()) {
            case PINPLUS_GMX:
                // For the GMX reader the category depends on the saved connection mode: CABLE
                // gives "pin_audio", and any other mode gives "pin_bt".
                return CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode() == ConnectionMode.CABLE ? "pin_audio" : "pin_bt";
            case PINPLUS_AIR:
                return "air";
            case CHIPSIG:
                return "chipsig";
            default:
                throw new IllegalStateException("Unknown reader type " + CoreState.getReaderType());
        }
    }

    /**
     * The serial must be non-null and at least three characters long, otherwise substring throws;
     * "AB12345" gives "345".
     */
    public static String getSerialSuffix(String serialNumber) {
        // last three characters of the serial number
        return serialNumber.substring(serialNumber.length() - 3);
    }
}
