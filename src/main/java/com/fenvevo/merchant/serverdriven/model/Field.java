/*
 * Field is the serializable model for one server-defined input field: title, type, keyboard,
 * default and possible values, placeholder, validation, accessories, and disabled, hashed and
 * masked flags. getAccessories never returns null, and hasAccessories is built on it. KeyboardType
 * pairs each keyboard choice with an int code and a raw-input flag.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class Field extends RefEntity implements Serializable {

    private String mTitle;
    private Type mType;
    /**
     * Defaults to DEFAULT when no keyboard type is set.
     */
    private KeyboardType mKeyboardType = KeyboardType.DEFAULT;
    private String mDefaultValue;
    private String mPlaceholderText;
    private List<Accessory> mAccessories;
    private List<String> mPossibleValues;
    private Validation mValidation;
    private boolean mDisabled;
    private boolean mHashed;
    private boolean mMasked;
    private String mInfoUrl;

    public String getInfoUrl() {
        return mInfoUrl;
    }

    protected void setInfoUrl(final String infoUrl) {
        mInfoUrl = infoUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    protected void setTitle(String title) {
        mTitle = title;
    }

    public Type getType() {
        return mType;
    }

    protected void setType(Type type) {
        mType = type;
    }

    public KeyboardType getKeyboardType() {
        return mKeyboardType;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    protected void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    protected void setDefaultValue(String defaultValue) {
        mDefaultValue = defaultValue;
    }

    public List<String> getPossibleValues() {
        return mPossibleValues;
    }

    protected void setPossibleValues(List<String> possibleValues) {
        mPossibleValues = possibleValues;
    }

    public String getPlaceholderText() {
        return mPlaceholderText;
    }

    protected void setPlaceholderText(String placeholderText) {
        mPlaceholderText = placeholderText;
    }

    public Validation getValidation() {
        return mValidation;
    }

    protected void setValidation(Validation validation) {
        mValidation = validation;
    }

    /**
     * Replaces a null list with Collections.emptyList() and stores it, so the result is never
     * null. That list is immutable, and adding to it throws UnsupportedOperationException.
     */
    public List<Accessory> getAccessories() {
        if (mAccessories == null) {
            mAccessories = Collections.emptyList();
        }
        return mAccessories;
    }

    protected void setAccessories(final List<Accessory> accessories) {
        mAccessories = accessories;
    }

    public boolean isHashed() {
        return mHashed;
    }

    protected void setHashed(boolean hashed) {
        mHashed = hashed;
    }

    public boolean isMasked() {
        return mMasked;
    }

    protected void setMasked(boolean masked) {
        mMasked = masked;
    }

    /**
     * Goes through getAccessories, so a null list gives false instead of a NullPointerException.
     */
    public boolean hasAccessories() {
        return !getAccessories().isEmpty();
    }

    public boolean hasValidation() {
        return mValidation != null;
    }

    /**
     * Reads mAccessories directly, so it prints null until getAccessories has been called and []
     * afterwards.
     */
    @Override
    public String toString() {
        return new StringBuffer("Field{")
                .append("title='").append(mTitle).append('\'')
                .append(", type='").append(mType).append('\'')
                .append(", keyboardType='").append(mKeyboardType).append('\'')
                .append(", disabled=").append(mDisabled)
                .append(", defaultValue='").append(mDefaultValue).append('\'')
                .append(", possibleValues=").append(mPossibleValues)
                .append(", placeholderText='").append(mPlaceholderText).append('\'')
                .append(", validation=").append(mValidation)
                .append(", accessories=").append(mAccessories)
                .append(", hashed=").append(mHashed)
                .append(", masked=").append(mMasked)
                .append(", infoUrl='").append(mInfoUrl).append('\'')
                .append('}')
                .toString();
    }

    public enum Type {
        TEXT
    }

    /**
     * TEXT and DEFAULT carry the same code and flag, so getType and isRawInput cannot tell them
     * apart. NUMPAD is the only constant with raw input set.
     */
    public enum KeyboardType {
        PHONE(3, false),
        TEXT(1, false),
        NUMPAD(2, true),
        DEFAULT(1, false),
        EMAIL(32, false);

        private int mKeyboardType;
        private boolean mRawInput;

        KeyboardType(int type, boolean rawInput) {
            mKeyboardType = type;
            mRawInput = rawInput;
        }

        public final int getType() {
            return mKeyboardType;
        }

        public final boolean isRawInput() {
            return mRawInput;
        }
    }

}
