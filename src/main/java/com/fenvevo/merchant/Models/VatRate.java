package com.fenvevo.merchant.Models;

import android.os.Build;

import com.fenvevo.merchant.helpers.VatRateHelper;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Ordering uses the id only. Two rates with equal ids compare as 0 whatever their rate or
 * description.
 */
public class VatRate implements Comparable<VatRate> {

    private Integer mId;

    private String mRate;

    private String mDescription;

    public VatRate() {
    }

    public Integer getId() {
        return mId;
    }

    public String getRate() {
        return mRate;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setId(Integer id) {
        this.mId = id;
    }

    public void setRate(String rate) {
        this.mRate = rate;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    @Override
    public int compareTo(VatRate other) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Integer.compare(this.getId(), other.getId());
        } else {
            if (this.getId() < other.getId()) {
                return -1;
            } else if (this.getId().intValue() == other.getId().intValue()) {
                return 0;
            } else {
                return 1;
            }
        }
    }


    /**
     * The condensed display percentage followed by "%".
     */
    public String getAsDisplayString() {
        String rateString = getRate(VatRateHelper.FMT_CONDENSED_DISPLAY);
        return rateString + "%";
    }

    public BigDecimal getRateValue() {
        final String rate = getRate(VatRateHelper.FMT_BACKEND);
        return BackendMoneyFormatUtils.asBigDecimal(rate);
    }

    // FMT_CONDENSED_DISPLAY: percent for display, FMT_EDITOR_DISPLAY: percent for editing, anything else: fraction in backend format
    public String getRate(int howToShow) {
        String backendFormat = mRate;
        double rateDouble = BackendMoneyFormatUtils.asDouble(backendFormat);
        switch (howToShow) {
            case VatRateHelper.FMT_CONDENSED_DISPLAY:
                return VatRateHelper.sNFVatFormatDisplay.format(rateDouble * 100);
            case VatRateHelper.FMT_EDITOR_DISPLAY:
                return VatRateHelper.sNFVatFormatEditorDisplay.format(rateDouble * 100);
            default:
                return VatRateHelper.sNFVatFormatBackend.format(rateDouble);
        }
    }

    @Override
    public String toString() {
        return "VatRate{" +
                "id=" + mId +
                ", rate='" + mRate + '\'' +
                ", description='" + mDescription + '\'' +
                '}';
    }

    /**
     * Holds a single snapshot. saveState overwrites it, and restoreState consumes it.
     */
    private final Map<String, Object> mSavedState = new HashMap<>();

    public void saveState() {
        mSavedState.put("id", mId);
        mSavedState.put("rate", mRate);
        mSavedState.put("description", mDescription);
    }

    /**
     * Without a preceding saveState, the map is empty and all three fields become null. The map is
     * cleared afterwards, so a second call also nulls them.
     */
    public void restoreState() {
        this.mId = (Integer) mSavedState.get("id");
        this.mRate = (String) mSavedState.get("rate");
        this.mDescription = (String) mSavedState.get("description");
        mSavedState.clear();
    }


}
