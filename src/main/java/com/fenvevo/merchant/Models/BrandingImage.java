package com.fenvevo.merchant.Models;

/**
 * One resolution of a branding logo (Gson model).
 */
public class BrandingImage {

    /**
     * Both fields stay null when the JSON has no matching key.
     */
    String mResolution;
    String mUrl;

    public String getResolution() {
        return mResolution;
    }

    public String getUrl() {
        return mUrl;
    }
}
