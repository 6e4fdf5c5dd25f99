/*
 * CardScheme is the serializable model for a card scheme, matched by regex. It also carries the
 * API to route through, a per-resolution disclaimer icon map, a signature screen type, a
 * notification and a blocked flag. The icon URL is resolved through BitmapUtils using the device
 * context.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.content.Context;

import com.fenvevo.merchant.util.BitmapUtils;

import java.io.Serializable;
import java.util.Map;

public class CardScheme implements Serializable {

    private String mRegex;
    private Directive.Api mApi;
    private Map<String, String> mDisclaimerIcon;
    private SignatureData.Type mSignatureScreenType;
    private Notification mNotification;
    private boolean mBlocked;

    public String getRegex() {
        return mRegex;
    }

    /**
     * Package-private, so only classes in this package can change the regex.
     */
    void setRegex(String regex) {
        mRegex = regex;
    }

    public Directive.Api getApi() {
        return mApi;
    }

    /**
     * Gives BitmapUtils the context and the icon map and returns whatever URL it picks for the
     * current screen configuration.
     */
    public String getIconUrl(final Context context) {
        return BitmapUtils.getImageUrlForScreenConfiguration(context, mDisclaimerIcon);
    }

    public Map<String, String> getDisclaimerIcon() {
        return mDisclaimerIcon;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public boolean isBlocked() {
        return mBlocked;
    }

    public SignatureData.Type getSignatureScreenType() {
        return mSignatureScreenType;
    }

    /**
     * Prints every field, including the blocked flag and the raw icon map.
     */
    @Override
    public String toString() {
        return "CardScheme{" +
                "regex=" + mRegex + "\', " +
                "api=" + mApi + "', " +
                "disclaimerIcon=" + mDisclaimerIcon +  ", " +
                "signatureScreenType=" + mSignatureScreenType +  ", " +
                "notification=" + mNotification +  ", " +
                "blocked=" + mBlocked +
                "}";
    }
}
