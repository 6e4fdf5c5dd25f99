package com.fenvevo.merchant.util;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Utilities for the backend's web pages shown in the app.
 */
public class WebViewUtils {

    /**
     * @return the headers for loading a backend page: the merchant's access token, if logged in,
     * and the app's language
     */
    public static Map<String, String> getSumUpHeader() {
        Map<String, String> headers = new HashMap<>();
        // Without a token, no Authorization header is sent at all rather than an empty bearer.
        String accessToken = CoreState.Instance().get(UserModel.class).getAccessToken();
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        // A language tag such as "de-DE", taken from the device's default locale.
        headers.put("Accept-Language", Locale.getDefault().toLanguageTag());
        return headers;
    }
}
