/*
 * Data holder for speed-negotiation settings: a map from device keys to lists of Filter, and a map
 * from names to Configuration. A Filter holds a config string and optional API-level bounds, which
 * matchesLe and matchesGe test. A Configuration holds rx and tx start and target values and a
 * voice-recognition flag. Apart from those checks and toString there is no logic. All fields are
 * package-private and can be null until a setter or code in this package sets them.
 */
package com.fenvevo.merchant.Models;

import java.util.List;
import java.util.Map;

public class SpeedNegotiationConfigurations {
    public static class Filter {
        String mConfig;
        Integer mApiLevelLe;
        Integer mApiLevelGe;

        public String getConfig() {
            return mConfig;
        }

        public void setConfig(String config) {
            mConfig = config;
        }

        public Integer getApiLevelLe() {
            return mApiLevelLe;
        }

        public void setApiLevelLe(Integer apiLevelLe) {
            mApiLevelLe = apiLevelLe;
        }

        public Integer getApiLevelGe() {
            return mApiLevelGe;
        }

        public void setApiLevelGe(Integer apiLevelGeq) {
            mApiLevelGe = apiLevelGeq;
        }

        /**
         * A null bound matches every level, and the test is inclusive. Example: a bound of 22
         * matches level 22 and fails level 23.
         */
        public boolean matchesLe(int apiLevel) {
            if (null == mApiLevelLe) {
                return true;
            }
            return apiLevel <= mApiLevelLe;
        }

        /**
         * Inclusive lower bound, with null matching any level. Combined with matchesLe, a filter
         * with bounds 21 and 23 accepts levels 21 to 23.
         */
        public boolean matchesGe(int apiLevel) {
            if (null == mApiLevelGe) {
                return true;
            }
            return apiLevel >= mApiLevelGe;
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "config='" + mConfig + '\'' +
                    ", apiLevelLe=" + mApiLevelLe +
                    ", apiLevelGe=" + mApiLevelGe +
                    '}';
        }
    }

    public static class Configuration {
        String mDescription;
        /**
         * Boxed types let each value be absent; the getters return null in that case rather than a
         * default.
         */
        Integer mRxStart;
        Integer mTxStart;
        Integer mRxTarget;
        Integer mTxTarget;
        Boolean mUseVoiceRec;

        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String description) {
            mDescription = description;
        }

        public Integer getRxStart() {
            return mRxStart;
        }

        public void setRxStart(Integer rxStart) {
            mRxStart = rxStart;
        }

        public Integer getTxStart() {
            return mTxStart;
        }

        public void setTxStart(Integer txStart) {
            mTxStart = txStart;
        }

        public Integer getRxTarget() {
            return mRxTarget;
        }

        public void setRxTarget(Integer rxTarget) {
            mRxTarget = rxTarget;
        }

        public Integer getTxTarget() {
            return mTxTarget;
        }

        public void setTxTarget(Integer txTarget) {
            mTxTarget = txTarget;
        }

        public Boolean getUseVoiceRec() {
            return mUseVoiceRec;
        }

        public void setUseVoiceRec(Boolean useVoiceRec) {
            mUseVoiceRec = useVoiceRec;
        }

        @Override
        public String toString() {
            return "Configuration{" +
                    "description='" + mDescription + '\'' +
                    ", rxStart=" + mRxStart +
                    ", txStart=" + mTxStart +
                    ", rxTarget=" + mRxTarget +
                    ", txTarget=" + mTxTarget +
                    ", useVoiceRec=" + mUseVoiceRec +
                    '}';
        }

    }

    /**
     * The getters return these stored maps themselves, not copies, so callers share them with this
     * object.
     */
    Map<String, List<Filter>> mDevices;
    Map<String, Configuration> mConfigurations;

    public Map<String, List<Filter>> getDevices() {
        return mDevices;
    }

    public void setDevices(Map<String, List<Filter>> devices) {
        mDevices = devices;
    }

    public Map<String, Configuration> getConfigurations() {
        return mConfigurations;
    }

    public void setConfigurations(Map<String, Configuration> configurations) {
        mConfigurations = configurations;
    }

    @Override
    public String toString() {
        return "SpeedNegotiationConfigurations{" +
                "devices=" + mDevices +
                ", configurations=" + mConfigurations +
                '}';
    }
}
