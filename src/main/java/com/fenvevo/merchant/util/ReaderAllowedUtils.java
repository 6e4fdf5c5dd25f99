package com.fenvevo.merchant.util;

import android.text.TextUtils;

import com.fenvevo.merchant.serverdriven.model.Reader;

import java.util.List;
import java.util.Locale;

/**
 * Matches a detected card reader against the readers the backend allows for the checkout.
 */
public class ReaderAllowedUtils {

    /**
     * A reader is allowed when its description is part of the device's name (ignoring case) and
     * its Android versions list is empty or holds a version the device's version starts with.
     * A PIN+ reader is also allowed when the list does not name it, as {@link Reader#PIN_PLUS_READER}.
     *
     * @return the matching reader, or null if the device is not allowed
     */
    public static Reader findAllowedReader(List<Reader> readers, String deviceName, String deviceVersion) {
        if (readers != null && deviceName != null) {
            for (Reader reader : readers) {
                if (matchesName(reader, deviceName) && matchesVersion(reader, deviceVersion)) {
                    return reader;
                }
            }
        }
        if (Reader.PIN_PLUS_READER.getDescription().equals(deviceName)) {
            return Reader.PIN_PLUS_READER;
        }
        return null;
    }

    private static boolean matchesName(Reader reader, String deviceName) {
        String description = reader.getDescription();
        return !TextUtils.isEmpty(description)
                && deviceName.toLowerCase(Locale.US).contains(description.toLowerCase(Locale.US));
    }

    private static boolean matchesVersion(Reader reader, String deviceVersion) {
        List<String> versions = reader.getVersionAndroid();
        if (versions == null || versions.isEmpty()) {
            return true;
        }
        if (deviceVersion == null) {
            return false;
        }
        for (String version : versions) {
            if (deviceVersion.startsWith(version)) {
                return true;
            }
        }
        return false;
    }
}
