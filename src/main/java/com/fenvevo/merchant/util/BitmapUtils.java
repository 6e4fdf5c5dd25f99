package com.fenvevo.merchant.util;

import android.content.Context;

import com.fenvevo.merchant.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Utilities for the server's images, which come in one URL per screen density.
 */
public class BitmapUtils {

    private static final List<String> DENSITIES = Arrays.asList("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi");

    /**
     * Picks the URL for this screen's density ("mdpi", "hdpi", ...); if there is none, the one
     * of the nearest higher density, else of the nearest lower one.
     *
     * @return the URL, or null if there is no image
     */
    public static String getImageUrlForScreenConfiguration(Context context, Map<String, String> resolutionToUrl) {
        if (resolutionToUrl == null || resolutionToUrl.isEmpty()) {
            return null;
        }

        String density = context.getString(R.string.sumup_setting_image_folder);
        if (resolutionToUrl.containsKey(density)) {
            return resolutionToUrl.get(density);
        }

        int index = Math.max(DENSITIES.indexOf(density), 0);
        for (int i = index + 1; i < DENSITIES.size(); i++) {
            if (resolutionToUrl.containsKey(DENSITIES.get(i))) {
                return resolutionToUrl.get(DENSITIES.get(i));
            }
        }
        for (int i = index - 1; i >= 0; i--) {
            if (resolutionToUrl.containsKey(DENSITIES.get(i))) {
                return resolutionToUrl.get(DENSITIES.get(i));
            }
        }
        return null;
    }
}
