package com.fenvevo.merchant.helpers;

import android.content.Intent;

/**
 * Reads what a push notification hands to the activity it opens.
 */
public class PushHelper {

    private static final String EXTRA_DEEP_LINK = "deep_link";

    /**
     * @return the deep link the intent carries (its extra, else its data URI), or null
     */
    public static String retrieveDeepLink(final Intent intent) {
        if (intent == null) {
            return null;
        }
        final String deepLink = intent.getStringExtra(EXTRA_DEEP_LINK);
        // The extra wins over the data URI. The result is null only when neither is set.
        return deepLink != null ? deepLink : intent.getDataString();
    }
}
