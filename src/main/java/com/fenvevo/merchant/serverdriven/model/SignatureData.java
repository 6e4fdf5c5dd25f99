/*
 * Carries what a signature screen shows: signature type, business name, amount, cardholder, card
 * number and scheme logo, legal texts, button labels and an image map. Legal text falls back from
 * mLegalText to mLongLegalText. The type can also be set from a string. Scheme logos are read from
 * the image map under "card_scheme_logo".
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public class SignatureData extends RefEntity implements Serializable {
    public enum Type {
        SIGNATURE_CREDIT,
        SIGNATURE_ELV,
        SIGNATURE_ELV_LONG;
    }

    public static final String SIGNATURE_SCREEN_TYPE = "signature_screen_type";

    private String mShortLegalText;

    // Fallback for getLegalText() when mLegalText is not set
    private String mLongLegalText;

    private Type mType;
    private String mToBusiness;
    private String mAmount;
    private String mCardholderName;
    private String mCardSchemeLogo;
    private String mCardNumber;
    private String mLegalText;
    private String mPayButtonText;
    private String mCancelButtonText;
    /**
     * Values are untyped; only the "card_scheme_logo" entry is read here, as a map.
     */
    private Map<String, Object> mImages;

    public String getShortLegalText() {
        return mShortLegalText;
    }

    public void setShortLegalText(String shortLegalText) {
        mShortLegalText = shortLegalText;
    }

    /**
     * Returns mLegalText whenever it is non-null, even if empty; only null makes it fall back to
     * the long text.
     */
    public String getLegalText() {
        if (mLegalText != null) {
            return mLegalText;
        } else {
            return mLongLegalText;
        }
    }

    public void setLegalText(String legalText) {
        mLegalText = legalText;
    }

    public void setLongLegalText(String longLegalText) {
        mLongLegalText = longLegalText;
    }

    public String getToBusiness() {
        return mToBusiness;
    }

    public void setToBusiness(String toBusiness) {
        mToBusiness = toBusiness;
    }

    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String amount) {
        mAmount = amount;
    }

    public String getCardholderName() {
        return mCardholderName;
    }

    public void setCardholderName(String cardholderName) {
        mCardholderName = cardholderName;
    }

    public String getCardSchemeLogo() {
        return mCardSchemeLogo;
    }

    public void setCardSchemeLogo(String cardSchemeLogo) {
        mCardSchemeLogo = cardSchemeLogo;
    }

    public String getCardNumber() {
        return mCardNumber;
    }

    /**
     * Returns the last number characters. Example: card number "XXXX1234" with number 4 gives
     * substring(4, 8), i.e. "1234". number must lie between 0 and the length, and the card number
     * must be set, or this throws.
     */
    public String getSubstringOfCardNumber(int number) {
        return mCardNumber.substring(mCardNumber.length() - number, mCardNumber.length());
    }

    public void setCardNumber(String cardNumber) {
        mCardNumber = cardNumber;
    }

    public String getPayButtonText() {
        return mPayButtonText;
    }

    public void setPayButtonText(String payButtonText) {
        mPayButtonText = payButtonText;
    }

    public String getCancelButtonText() {
        return mCancelButtonText;
    }

    public void setCancelButtonText(String cancelButtonText) {
        mCancelButtonText = cancelButtonText;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    /**
     * Upper-cases with Locale.US before valueOf, so "signature_elv" becomes SIGNATURE_ELV. A name
     * outside Type throws IllegalArgumentException, and null throws NullPointerException.
     */
    public void setType(String type) {
        mType = Type.valueOf(type.toUpperCase(Locale.US));
    }

    public void setImages(Map<String, Object> images) {
        mImages = images;
    }

    /**
     * The value is cast to Map<String, String> without checking its entries, and a non-map value
     * throws ClassCastException. Returns null when there are no images or no such key.
     */
    public Map<String, String> getCardSchemeLogos() {
        if (mImages == null) {
            return null;
        } else if (mImages.containsKey("card_scheme_logo")) {
            return (Map<String, String>) mImages.get("card_scheme_logo");
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "SignatureData{" +
                "mType=" + mType +
                ", mToBusiness='" + mToBusiness + '\'' +
                ", mAmount='" + mAmount + '\'' +
                ", mCardholderName='" + mCardholderName + '\'' +
                ", mCardSchemeLogo='" + mCardSchemeLogo + '\'' +
                ", mCardNumber='" + mCardNumber + '\'' +
                ", mLegalText='" + mLegalText + '\'' +
                ", mShortLegalText='" + mShortLegalText + '\'' +
                ", mLongLegalText='" + mLongLegalText + '\'' +
                ", mPayButtonText='" + mPayButtonText + '\'' +
                ", mCancelButtonText='" + mCancelButtonText + '\'' +
                ", mImages=" + mImages +
                '}';
    }
}
