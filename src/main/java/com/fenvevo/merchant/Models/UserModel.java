/*
 * Holds the logged-in merchant's state in memory: an ApiInformation filled through its setters,
 * the UserDetails set once they arrive, and a ProductShelvesModel. Login state is read straight
 * from ApiInformation's access token. The merchant getters walk the details object and return
 * null, false or an empty list whenever a link in that chain is missing, so they can be called
 * before setUserDetails. The checkout preference and reader type come from matching the settings'
 * preference id against the details' preference list.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The logged-in merchant: the API information of the app that asked for the payment (its
 * affiliate key, app id and access token), the merchant's details as the backend sent them,
 * and the merchant's product shelves.
 */
public class UserModel {

    private final rpcManager mRpcManager;
    private final ApiInformation mApiInformation = new ApiInformation();
    private final ProductShelvesModel mShelvesModel = new ProductShelvesModel();
    /**
     * Null until setUserDetails is called; the merchant getters below all check for that.
     */
    private UserDetails mUserDetails;

    public UserModel(rpcManager rpcManager) {
        mRpcManager = rpcManager;
    }

    /**
     * The information an app passes when it asks for a payment through the API.
     */
    public static class ApiInformation {
        private String mAffiliateKey;
        private String mAppId;
        private String mAccessToken;
        private String mForeignTransactionId;
        private String mCallbackType;
        /**
         * Final and returned as-is by getAdditionalInfo, so callers fill it through the returned
         * map.
         */
        private final Map<String, String> mAdditionalInfo = new HashMap<>();

        public void setAffiliateKey(String affiliateKey) {
            mAffiliateKey = affiliateKey;
        }

        public String getAppId() {
            return mAppId;
        }

        public void setAppId(String appId) {
            mAppId = appId;
        }

        public void setAccessToken(String accessToken) {
            mAccessToken = accessToken;
        }

        public void setForeignTransactionId(String foreignTransactionId) {
            mForeignTransactionId = foreignTransactionId;
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        public String getForeignTransactionId() {
            return mForeignTransactionId;
        }

        public String getCallbackType() {
            return mCallbackType;
        }

        public Map<String, String> getAdditionalInfo() {
            return mAdditionalInfo;
        }

        /**
         * @return true if an app passed its affiliate key and app id
         */
        public boolean isApiInformationPopulated() {
            // Both values are needed here, whereas isAffiliateTransaction on the outer class
            // checks the affiliate key alone.
            return mAffiliateKey != null && mAppId != null;
        }
    }

    public ApiInformation APIInformation() {
        return mApiInformation;
    }

    // region: login

    public boolean isLoggedIn() {
        // Login depends only on the token, so clearAccessToken makes this false while the
        // affiliate key and app id stay set.
        return getAccessToken() != null;
    }

    public String getAccessToken() {
        return mApiInformation.mAccessToken;
    }

    public void clearAccessToken() {
        mApiInformation.mAccessToken = null;
    }

    public String getAffiliateKey() {
        return mApiInformation.mAffiliateKey;
    }

    /**
     * @return true if the payment was asked for by an app with its affiliate key
     */
    public boolean isAffiliateTransaction() {
        return mApiInformation.mAffiliateKey != null;
    }

    // endregion

    // region: merchant details

    public void setUserDetails(UserDetails userDetails) {
        mUserDetails = userDetails;
    }

    public UserDetails.Business getBusiness() {
        return mUserDetails != null ? mUserDetails.getBusiness() : null;
    }

    public String getBusinessName() {
        UserDetails.Business business = getBusiness();
        return business != null ? business.getBusinessName() : null;
    }

    public String getMerchantCode() {
        UserDetails.Business business = getBusiness();
        return business != null ? business.getMerchantCode() : null;
    }

    public String getServerCurrencyCode() {
        UserDetails.Business business = getBusiness();
        // Business, country and currency may each be absent; any missing step yields null instead
        // of an exception.
        if (business == null || business.getCountry() == null || business.getCountry().getCurrency() == null) {
            return null;
        }
        return business.getCountry().getCurrency().getCode();
    }

    public boolean getServerSetting_IncludingVat() {
        // False when details or settings are missing, so VAT counts as not included by default.
        return mUserDetails != null && mUserDetails.getSettings() != null && mUserDetails.getSettings().isIncludeVat();
    }

    public VatRate getVatRate(int vatId) {
        if (mUserDetails == null || mUserDetails.getData() == null) {
            return null;
        }
        for (VatRate vatRate : mUserDetails.getData().getVatRates()) {
            // Rates without an id are skipped, and the first rate whose id unboxes to vatId wins;
            // null means no match or no details.
            if (vatRate.getId() != null && vatRate.getId() == vatId) {
                return vatRate;
            }
        }
        return null;
    }

    public String getSupportPhoneNumber() {
        UserDetails.SupportPhone supportPhone = getSupportPhone();
        return supportPhone != null ? supportPhone.getUnformatted() : null;
    }

    public String getUserVisibleSupportPhoneNumber() {
        UserDetails.SupportPhone supportPhone = getSupportPhone();
        return supportPhone != null ? supportPhone.getFormatted() : null;
    }

    private UserDetails.SupportPhone getSupportPhone() {
        return mUserDetails != null && mUserDetails.getData() != null ? mUserDetails.getData().getSupportPhone() : null;
    }

    public List<BrandingLogo> getBrandingLogos() {
        if (mUserDetails == null || mUserDetails.getData() == null) {
            // An empty list replaces null only when details or their data are missing; otherwise
            // the data's own list is returned.
            return Collections.emptyList();
        }
        return mUserDetails.getData().getBrandingLogos();
    }

    /**
     * @return the checkout preference the merchant chose in the settings, null if there is none
     */
    public CheckoutPreference getSelectedCheckoutPreference() {
        if (mUserDetails == null || mUserDetails.getSettings() == null) {
            return null;
        }
        // Example: a settings id of 7 with preferences of ids 3 and 7 returns the second one; a
        // null id or no match returns null.
        Integer preferenceId = mUserDetails.getSettings().getCheckoutPreferenceId();
        if (preferenceId == null) {
            return null;
        }
        for (CheckoutPreference preference : mUserDetails.getCheckoutPreferences()) {
            if (preference.getId() == preferenceId) {
                return preference;
            }
        }
        return null;
    }

    /**
     * @return the reader type of the selected checkout preference, null if none is selected
     */
    public ReaderType getSelectedReaderType() {
        // Null whenever getSelectedCheckoutPreference finds no preference.
        CheckoutPreference preference = getSelectedCheckoutPreference();
        return preference != null ? preference.getReaderType() : null;
    }

    // endregion

    public ProductShelvesModel getShelvesModel() {
        return mShelvesModel;
    }
}
