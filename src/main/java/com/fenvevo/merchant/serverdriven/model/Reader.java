/*
 * Describes a card reader offered for payment: its button text, description, supported Android
 * versions, API and the card schemes it accepts. getCardScheme picks the first scheme whose regex
 * finds a match in a card number. A PIN+ reader is built in code with card schemes ignored.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class Reader implements Serializable {

    /**
     * Built once at class load; getPinPlusReader itself returns a fresh instance on every call.
     */
    public static final Reader PIN_PLUS_READER = getPinPlusReader();

    private String mButtonText;
    private String mDescription;
    private Notification mNotificationUnmatchedCard;
    private List<CardScheme> mCardSchemes;
    private List<String> mVersionAndroid;
    private boolean mIgnoreCardSchemes;
    private Directive.Api mApi;

    public Directive.Api getApi() {
        return mApi;
    }

    public List<CardScheme> getCardSchemes() {
        return mCardSchemes;
    }

    void setCardSchemes(CardScheme ... cardSchemes) {
        mCardSchemes = Arrays.asList(cardSchemes);
    }

    public String getButtonText() {
        return mButtonText;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<String> getVersionAndroid() {
        return mVersionAndroid;
    }

    /**
     * find() matches anywhere in the number, so a regex must anchor with ^ to test a prefix.
     * Schemes are tried in list order, those without a regex are skipped, and each pattern is
     * compiled again per call. Returns null for null or empty input, no scheme list, or no match.
     */
    public CardScheme getCardScheme(String strippedManualCardNumber) {
        if (TextUtils.isEmpty(strippedManualCardNumber)) {
            return null;
        }
        final List<CardScheme> cardSchemes = getCardSchemes();
        if (cardSchemes == null) {
            return null;
        }
        for (CardScheme cardScheme : cardSchemes) {
            final String regex = cardScheme.getRegex();
            if (regex != null) {
                Pattern regexPattern = Pattern.compile(regex);
                if (regexPattern.matcher(strippedManualCardNumber).find()) {
                    return cardScheme;
                }
            }
        }
        return null;
    }

    public Notification getNotificationUnmatchedCard() {
        return mNotificationUnmatchedCard;
    }

    public boolean isIgnoreCardSchemes() {
        return mIgnoreCardSchemes;
    }

    /**
     * Sets no button text, notification or card schemes, so those getters return null for this
     * reader.
     */
    public static Reader getPinPlusReader() {
        Reader reader = new Reader();
        reader.mVersionAndroid = Collections.singletonList("1.0");
        reader.mApi = Directive.Api.TXGW_PINPLUS_READER;
        reader.mIgnoreCardSchemes = true;
        reader.mDescription = "PIN+";
        return reader;
    }

    @Override
    public String toString() {
        return "Reader{" +
                "description=" + mDescription +
                "\', notification=" + mNotificationUnmatchedCard +
                ", version=" + mVersionAndroid +
                ", ignore card schemes=" + mIgnoreCardSchemes +
                ", api=" + mApi +
                '}';
    }
}
