/*
 * Holds the local country and the list of countries with phone input rules, and looks up a country
 * by code case-insensitively, caching each lookup.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.text.TextUtils;

import com.fenvevo.android.logging.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds information about the rules for phone number input.
 */
public class PhoneSpec implements Serializable {

    private Country mLocalCountry;
    private List<Country> mCountries = Collections.emptyList();
    private Map<String, Country> mMap;

    /**
     * Logs an error when the local country or its code is missing, but still returns the value,
     * which may be null.
     */
    public Country getLocalCountry() {
        if (mLocalCountry == null || TextUtils.isEmpty(mLocalCountry.getCountryCode())) {
            Log.e("Local country spec is null or otherwise invalid!");
        }
        return mLocalCountry;
    }

    public List<Country> getCountries() {
        return mCountries;
    }

    protected void setLocalCountry(Country country) {
        mLocalCountry = country;
    }

    protected void setCountries(List<Country> countries) {
        this.mCountries = countries;
    }

    /**
     * Results are cached per exact code string, and that includes null for a code with no matching
     * country. So "de" and "DE" get separate entries that resolve to the same Country.
     */
    public Country getValidationRuleForCountry(String countryCode) {
        if (mMap == null) {
            mMap = new HashMap<>();
        }

        if (!mMap.containsKey(countryCode)) {
            mMap.put(countryCode, findRuleFor(countryCode));
        }

        return mMap.get(countryCode);
    }

    /**
     * Returns the first country in list order whose code matches ignoring case; null when none
     * does or the list is empty.
     */
    private Country findRuleFor(String countryCode) {
        for (Country country : mCountries) {
            if (country.getCountryCode().equalsIgnoreCase(countryCode)) {
                return country;
            }
        }
        return null;
    }
}
