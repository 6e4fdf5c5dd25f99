/*
 * Holds one branding logo entry from JSON, mapped by Gson annotations, with its size limits,
 * usage, type and a list of images at various resolutions. getImageUrlForUsageAndResolution
 * combines the stored usage and image list to return the first usable image URL for a requested
 * usage and resolution, or null.
 */
package com.fenvevo.merchant.Models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BrandingLogo {


    @SerializedName("maxwidth")
    int mMaxWidth = 0;

    @SerializedName("maxheight")
    int mMaxHeight = 0;

    List<BrandingImage> mImages = null;

    String mType;
    String mUsage;


    public int getMaxWidth() {
        return mMaxWidth;
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    public List<BrandingImage> getImages() {
        return mImages;
    }

    public String getType() {
        return mType;
    }

    public String getUsage() {
        return mUsage;
    }


    public String getImageUrlForUsageAndResolution(String usage, String resolution) {

        // The usage argument must be non-null; a null stored usage, a missing list or an empty
        // list all give null before any image is checked.
        if (!usage.equalsIgnoreCase(this.getUsage()) || this.getImages() == null || this.getImages().isEmpty()) {
            return null;
        }

        for (BrandingImage img : this.getImages()) {

            // Each image's resolution must be non-null; matching ignores case, so "HDPI" matches
            // "hdpi".
            if (img.getResolution().equalsIgnoreCase(resolution)) {

                // A matching image with an empty or non-http URL is skipped and the search
                // continues, so a later image with the same resolution can still win; the "http"
                // prefix also admits "https".
                if (!TextUtils.isEmpty(img.getUrl()) && img.getUrl().startsWith("http")) {
                    return img.getUrl();
                }
            }

        }

        return null;

    }
}
