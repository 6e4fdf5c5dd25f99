package com.fenvevo.merchant.util;

import android.content.ComponentName;

/**
 * Utilities for sharing the referral message.
 */
public class ReferralUtils {

    private static final String COMPONENT_INFO_PREFIX = "ComponentInfo{";

    /**
     * @param componentName the component the share went to, as {@link ComponentName#toString()}
     *                      or flattened ("package/class")
     * @return the package name of the app the message was shared with
     */
    public static String getSharedApp(String componentName) {
        String flattened = componentName;
        if (flattened.startsWith(COMPONENT_INFO_PREFIX) && flattened.endsWith("}")) {
            flattened = flattened.substring(COMPONENT_INFO_PREFIX.length(), flattened.length() - 1);
        }
        ComponentName component = ComponentName.unflattenFromString(flattened);
        return component != null ? component.getPackageName() : flattened;
    }
}
