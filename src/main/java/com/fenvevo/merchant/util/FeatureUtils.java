package com.fenvevo.merchant.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's feature switches, set at start; a feature that was never set is off.
 */
public class FeatureUtils {

    private static final Map<String, Boolean> sFeatures = new ConcurrentHashMap<>();

    public static boolean isFeatureEnabled(String feature) {
        Boolean enabled = sFeatures.get(feature);
        return enabled != null && enabled;
    }

    public static void setFeature(String feature, boolean enabled) {
        sFeatures.put(feature, enabled);
    }
}
