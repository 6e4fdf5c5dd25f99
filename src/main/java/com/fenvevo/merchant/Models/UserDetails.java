/*
 * Models a merchant account profile: settings and feature switches, the signed-in user, extra data
 * such as support phone, branding logos, VAT rates and signup rules, business details, description
 * fields and checkout preferences. Fields are package-private, and the only setter is for VAT
 * rates. @SerializedName marks the Gson JSON key wherever it differs from the field name. Many
 * getters swap a null field for a default (an empty list, a new ArrayList or
 * FeatureSetting.UNAVAILABLE), and most store that default back so later calls return the same
 * object. Getters with no substitution can return null.
 */
package com.fenvevo.merchant.Models;

import com.google.gson.annotations.SerializedName;
import com.fenvevo.merchant.serverdriven.model.Field;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * getSettings, getUser, getData and getBusiness return the raw fields and may yield null. Only the
 * two list getters supply defaults.
 */
public class UserDetails {
    Settings mSettings;
    User mUser;
    Data mData;
    Business mBusiness;
    List<Field> mDescription;
    List<CheckoutPreference> mCheckoutPreferences;


    /**
     * Replaces a null list with Collections.emptyList() and keeps it, so callers never get null.
     * That default is immutable, so adding to it throws UnsupportedOperationException.
     */
    public List<CheckoutPreference> getCheckoutPreferences() {
        if (mCheckoutPreferences == null) {
            mCheckoutPreferences = Collections.emptyList();
        }
        return mCheckoutPreferences;
    }

    public Business getBusiness() {
        return mBusiness;
    }

    public Settings getSettings() {
        return mSettings;
    }

    public User getUser() {
        return mUser;
    }

    public Data getData() {
        return mData;
    }

    /**
     * Unlike getCheckoutPreferences, this returns the empty default without storing it, so the
     * field stays null.
     */
    public List<Field> getDescription() {
        return mDescription == null ? Collections.<Field>emptyList() : mDescription;
    }

    /**
     * Business identity and address. Every getter returns its field as is, so any of them may be
     * null.
     */
    public static class Business {
        Country mCountry;
        MerchantCategory mMerchantCategory;
        String mBusinessName;
        String mMerchantCode;
        @SerializedName("address_line_1")
        String mAddressLine1;
        @SerializedName("address_line_2")
        String mAddressLine2;
        String mCity;
        String mPostCode;

        public String getMerchantCode() {
            return mMerchantCode;
        }

        public String getBusinessName() {
            return mBusinessName;
        }

        public Country getCountry() {
            return mCountry;
        }

        public String getAddressLine1() {
            return mAddressLine1;
        }

        public String getAddressLine2() {
            return mAddressLine2;
        }

        public String getCity() {
            return mCity;
        }

        public String getPostCode() {
            return mPostCode;
        }

        public MerchantCategory getMerchantCategory() {
            return mMerchantCategory;
        }
    }

    public static class Country {
        /**
         * Compare as ISOCODE_BRAZIL.equals(country.getIsoCode()), which gives false rather than
         * throwing when the ISO code is null.
         */
        public static final String ISOCODE_BRAZIL = "BR";

        String mIsoCode;
        String mEnName;
        Currency mCurrency;

        public String getIsoCode() {
            return mIsoCode;
        }

        public String getEnName() {
            return mEnName;
        }

        public Currency getCurrency() {
            return mCurrency;
        }
    }

    public static class Currency {
        String mCode;
        String mDescription;

        public String getCode() {
            return mCode;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    public static class MerchantCategory {
        String mCode;

        public String getCode() {
            return mCode;
        }
    }

    /**
     * Every FeatureSetting getter except getCard follows one rule: a null field is replaced by
     * FeatureSetting.UNAVAILABLE, written back, and returned.
     */
    public static class Settings {
        /**
         * Read from a JSON key that differs from the field name. getCard turns this boolean into a
         * FeatureSetting.
         */
        @SerializedName("sumup_card")
        boolean mCardEnabled;
        boolean mEmployeesEnabled;
        boolean mIncludeVat;
        boolean mPrintersUnavailable;
        List<BigDecimal> mTipRates;
        FeatureSetting mMobilePayment;
        FeatureSetting mReaderPayment;
        FeatureSetting mCashPayment;
        FeatureSetting mVirtualTerminalPayment;
        FeatureSetting mAdvancedMode;
        FeatureSetting mManualEntry;
        FeatureSetting mBarcodeScanner;
        FeatureSetting mReferral;
        FeatureSetting mTipping;
        /**
         * Boxed, so it is null when no preference id is set, and its getter supplies no default.
         */
        Integer mCheckoutPreferenceId;

        public boolean isIncludeVat() {
            return mIncludeVat;
        }

        /**
         * A missing setting means UNAVAILABLE, not OFF. Storing the default makes repeated calls
         * return the same constant.
         */
        public FeatureSetting getMobilePayment() {
            if (mMobilePayment == null) {
                mMobilePayment = FeatureSetting.UNAVAILABLE;
            }
            return mMobilePayment;
        }

        public FeatureSetting getReaderPayment() {
            if (mReaderPayment == null) {
                mReaderPayment = FeatureSetting.UNAVAILABLE;
            }
            return mReaderPayment;
        }

        public FeatureSetting getCashPayment() {
            if (mCashPayment == null) {
                mCashPayment = FeatureSetting.UNAVAILABLE;
            }
            return mCashPayment;
        }

        public FeatureSetting getVirtualTerminalPayment() {
            if (mVirtualTerminalPayment == null) {
                mVirtualTerminalPayment = FeatureSetting.UNAVAILABLE;
            }
            return mVirtualTerminalPayment;
        }

        public FeatureSetting getAdvancedMode() {
            if (mAdvancedMode == null) {
                mAdvancedMode = FeatureSetting.UNAVAILABLE;
            }
            return mAdvancedMode;
        }

        public FeatureSetting getManualEntry() {
            if (mManualEntry == null) {
                mManualEntry = FeatureSetting.UNAVAILABLE;
            }
            return mManualEntry;
        }

        public FeatureSetting getBarcodeScanner() {
            if (mBarcodeScanner == null) {
                mBarcodeScanner = FeatureSetting.UNAVAILABLE;
            }
            return mBarcodeScanner;
        }

        public FeatureSetting getReferral() {
            if (mReferral == null) {
                mReferral = FeatureSetting.UNAVAILABLE;
            }
            return mReferral;
        }

        public FeatureSetting getTipping() {
            if (mTipping == null) {
                mTipping = FeatureSetting.UNAVAILABLE;
            }
            return mTipping;
        }

        /**
         * Derived from the boolean on each call, so the result is only ON or OFF and never
         * UNAVAILABLE. A boolean left at its false default gives OFF.
         */
        public FeatureSetting getCard() {
            if (mCardEnabled) {
                return FeatureSetting.ON;
            }
            return FeatureSetting.OFF;
        }

        /**
         * A null list becomes an immutable empty list, which is then kept.
         */
        public List<BigDecimal> getTipRates() {
            if (mTipRates == null) {
                mTipRates = Collections.emptyList();
            }
            return mTipRates;
        }

        public Integer getCheckoutPreferenceId() {
            return mCheckoutPreferenceId;
        }

        public boolean isPrintersUnavailable() {
            return mPrintersUnavailable;
        }

        public boolean isEmployeesEnabled() {
            return mEmployeesEnabled;
        }
    }

    /**
     * User's name, e-mail and account flags. The name and e-mail fields map to snake_case JSON
     * keys, and the booleans are false unless set.
     */
    public static class User {
        @SerializedName("email")
        String mEMail;
        @SerializedName("first_name")
        String mFirstName;
        @SerializedName("last_name")
        String mLastName;
        String mCredentialsStone;
        boolean mIsMigratedPaylevenBr;
        boolean mSubAccount;

        public String getStoneCredentials() {
            return mCredentialsStone;
        }

        public boolean isMigratedPaylevenBr() {
            return mIsMigratedPaylevenBr;
        }

        public boolean isSubAccount() {
            return mSubAccount;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public String getEMail() {
            return mEMail;
        }

    }

    /**
     * The merchant_vat_rates key fills the VAT rate list, and the referral key fills mCampaign.
     */
    public static class Data {
        SupportPhone mSupportPhone;
        List<BrandingLogo> mBrandingLogos;
        @SerializedName("merchant_vat_rates")
        ArrayList<VatRate> mVatRates;
        Signup mSignup;

        @SerializedName("referral")
        Campaign mCampaign;

        public SupportPhone getSupportPhone() {
            return mSupportPhone;
        }

        public Signup getSignup() {
            return mSignup;
        }

        /**
         * A null list becomes an immutable empty list, which is then kept.
         */
        public List<BrandingLogo> getBrandingLogos() {
            if (mBrandingLogos == null) {
                mBrandingLogos = Collections.emptyList();
            }
            return mBrandingLogos;
        }

        /**
         * Sorts the caller's list in place by VatRate's natural ordering, then stores that same
         * list, so the caller also sees the sorted order. A null argument throws
         * NullPointerException from Collections.sort before the field changes. Rates assigned to
         * the field any other way are not sorted here.
         */
        public void setVatRates(ArrayList<VatRate> vatRates) {
            Collections.sort(vatRates);
            mVatRates = vatRates;
        }

        /**
         * Returns a mutable ArrayList. A null field becomes a new empty list that is stored, so
         * items the caller adds stay in this Data.
         */
        public ArrayList<VatRate> getVatRates() {
            if (mVatRates == null) {
                mVatRates = new ArrayList<>();
            }
            return mVatRates;
        }

        public Campaign getCampaign() {
            return mCampaign;
        }
    }

    public static class SupportPhone {
        String mFormatted;
        String mUnformatted;

        public String getFormatted() {
            return mFormatted;
        }

        public String getUnformatted() {
            return mUnformatted;
        }
    }

    /**
     * Signup rules. isEnforced is false unless set, and the list and proposal getters return the
     * raw fields.
     */
    public static class Signup {
        boolean mEnforced;
        String mUrl;
        String mLabel;
        String mSignupFlowType;
        List<VerificationProvider> mIdVerificationProviders;
        com.fenvevo.merchant.serverdriven.model.Error.Proposal mProposal;

        public boolean isEnforced() {
            return mEnforced;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getLabel() {
            return mLabel;
        }

        public String getSignupFlowType() {
            return mSignupFlowType;
        }

        /**
         * Unlike the list getters in Data and Settings, this has no empty-list default, so callers
         * must handle null.
         */
        public List<VerificationProvider> getIdVerificationProviders() {
            return mIdVerificationProviders;
        }

        /**
         * Returns mProposal, of the nested Proposal type from the serverdriven Error model, under
         * a getter name that differs from the field.
         */
        public com.fenvevo.merchant.serverdriven.model.Error.Proposal getVerificationProposal() {
            return mProposal;
        }
    }

    public static class VerificationProvider {
        String mType;

        public String getType() {
            return mType;
        }
    }
}
