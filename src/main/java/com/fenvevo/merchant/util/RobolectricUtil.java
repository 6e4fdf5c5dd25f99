package com.fenvevo.merchant.util;

import android.os.Build;

/**
 * Tells whether the code runs on a device or in a Robolectric test.
 */
public class RobolectricUtil {

    private static final String ROBOLECTRIC_FINGERPRINT = "robolectric";

    public static boolean isRoboUnitTest() {
        return ROBOLECTRIC_FINGERPRINT.equals(Build.FINGERPRINT);
    }
}
