/*
 * Country carries the phone-number rules of one country and exposes them through
 * CountryValidationRule. The rules are country prefix, international dial prefix, national trunk,
 * a mobile-prefix regex and the allowed subscriber number lengths. isEmpty tells callers whether
 * the core prefix data is present.
 */
package com.fenvevo.merchant.serverdriven.model;

import com.fenvevo.merchant.validators.CountryValidationRule;

import java.io.Serializable;

public class Country implements CountryValidationRule, Serializable {

    private String mCountryCode;
    private String mCountryPrefix;
    private String mInternationalDialPrefix;
    private String mMobilePrefixRegex;
    private String mNationalTrunk;
    /**
     * Both length bounds are ints and default to 0 when no value is set, so a missing bound looks
     * like a length of zero.
     */
    private int mSubscriberNumberLengthMax;
    private int mSubscriberNumberLengthMin;

    public String getCountryCode() {
        return mCountryCode;
    }

    @Override
    public String getCountryPrefix() {
        return mCountryPrefix;
    }

    protected void setCountryPrefix(String countryPrefix) {
        mCountryPrefix = countryPrefix;
    }

    /**
     * Returns mInternationalDialPrefix; the interface name and the field name differ.
     */
    @Override
    public String getInternationalPrefix() {
        return mInternationalDialPrefix;
    }

    protected void setInternationalDialPrefix(String internationalDialPrefix) {
        mInternationalDialPrefix = internationalDialPrefix;
    }

    @Override
    public String getMobilePrefixRegex() {
        return mMobilePrefixRegex;
    }

    protected void setMobilePrefixRegex(String mobilePrefixRegex) {
        mMobilePrefixRegex = mobilePrefixRegex;
    }

    @Override
    public String getNationalTrunk() {
        return mNationalTrunk;
    }

    protected void setNationalTrunk(String nationalTrunk) {
        mNationalTrunk = nationalTrunk;
    }

    @Override
    public int getSubscriberNumberLengthMax() {
        return mSubscriberNumberLengthMax;
    }

    protected void setSubscriberNumberLengthMax(int subscriberNumberLengthMax) {
        mSubscriberNumberLengthMax = subscriberNumberLengthMax;
    }

    @Override
    public int getSubscriberNumberLengthMin() {
        return mSubscriberNumberLengthMin;
    }

    protected void setSubscriberNumberLengthMin(int subscriberNumberLengthMin) {
        mSubscriberNumberLengthMin = subscriberNumberLengthMin;
    }

    /**
     * True when any of the international dial prefix, national trunk or country prefix is null.
     * The mobile regex and the length bounds are not checked, so a country with all three prefixes
     * but no regex is not empty.
     */
    @Override
    public boolean isEmpty() {
        return mInternationalDialPrefix == null || mNationalTrunk == null || mCountryPrefix == null;
    }

}
