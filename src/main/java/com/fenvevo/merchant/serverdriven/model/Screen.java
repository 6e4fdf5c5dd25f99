/*
 * Models one server-driven screen: its type, title texts, sections, buttons, image, animation,
 * optional switch control and a free-form supplementary info map. Sections and buttons are looked
 * up by ref through RefEntity.getEntity. Null lists are replaced by empty ones on first access, so
 * callers can iterate without null checks. getSuppInfo gives a typed read of the info map.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Screen extends RefEntity implements Serializable {

    public static final String RECEIPT_URLS = "receipt_urls";
    public static final String IMAGES = "images";

    private Type mType;
    private List<Section> mSections;
    private List<ButtonData> mButtons;
    private String mTitle;
    private String mSubtitle;
    private String mText;
    private String mUrl;
    private String mMessage;
    private Integer mProgress;
    private boolean mSkippable;
    private Map<String, String> mImage;

    private Map<String, Object> mSuppInfo;
    private Animation mAnimation;

    private SwitchControl mSwitchControl;

    public Map<String, Object> getSuppInfo() {
        return mSuppInfo;
    }

    /**
     * Returns the value only when it is an instance of type, else null; a missing key, a null map
     * and a stored null all give null. Example: a Double stored under a key and read with
     * Integer.class returns null, not a converted number.
     */
    public <T> T getSuppInfo(String key, Class<T> type) {
        if (mSuppInfo != null && mSuppInfo.containsKey(key)) {
            if (type.isInstance(getSuppInfo().get(key))) {
                return type.cast(getSuppInfo().get(key));
            }
        }

        return null;
    }

    public String getMessage() {
        return mMessage;
    }

    public Integer getProgress() {
        return mProgress;
    }

    public boolean isSkippable() {
        return mSkippable;
    }

    public String getText() {
        return mText;
    }

    public SwitchControl getSwitchControl() {
        return mSwitchControl;
    }

    /**
     * True exactly when getSwitchControl would return non-null.
     */
    public boolean hasSwitchControl() {
        return mSwitchControl != null;
    }

    public enum Type {
        GENERIC_TABLE,
        PAYMENT_OPTIONS,
        INFORMATION,
        READ_CARD,
        SMS_ENTRY,
        MANUAL_PAYMENT,
        RECEIPT,
        APP_SELECT,
        TX_FAILED,
        SIGNATURE,
        INSTALLMENTS,
        TRANSACTION_PROGRESS,
        TIPPING,
        STONE_PAYMENT;
    }

    public Type getType() {
        return mType;
    }

    protected void setType(Type type) {
        mType = type;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Collections.emptyList is immutable, so adding to the returned list throws when no sections
     * were set.
     */
    public List<Section> getSections() {
        if (mSections == null) {
            mSections = Collections.emptyList();
        }

        return mSections;
    }

    public Section getSection(String key) {
        return getEntity(getSections(), key);
    }

    public List<ButtonData> getButtons() {
        if (mButtons == null) {
            mButtons = Collections.emptyList();
        }

        return mButtons;
    }

    public ButtonData getButton(String key) {
        return getEntity(getButtons(), key);
    }

    public Map<String, String> getImage() {
        return mImage;
    }

    public Animation getAnimation() {
        return mAnimation;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Screen{");
        sb.append("ref=\'").append(mRef).append('\'');
        sb.append(", type=\'").append(mType).append('\'');
        sb.append(", title=\'").append(mTitle).append('\'');
        sb.append(", subtitle=\'").append(mSubtitle).append('\'');
        sb.append(", sections=").append(mSections);
        sb.append(", buttons=").append(mButtons);
        sb.append('}');
        return sb.toString();
    }
}
