/*
 * Accessory is a serializable model for an image attached to a button or field, with an optional
 * regex that decides when it applies. The regex is kept as text and compiled into a Pattern on
 * first request. Equality and hashing use only the image, image data and regex strings.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Pattern;

public class Accessory implements Serializable {

    private String mImage;
    private String mImageData;
    private String mRegex;
    /**
     * Transient, so it is left out of serialization and is null after deserialization;
     * getRegexPattern rebuilds it from mRegex when next asked.
     */
    private transient Pattern mRegexPattern;

    private Map<String, String> mImageMultiRes;

    public String getImage() {
        return mImage;
    }

    public String getImageData() {
        return mImageData;
    }

    public String getRegex() {
        return mRegex;
    }

    public Map<String, String> getImageMultiRes() {
        return mImageMultiRes;
    }

    /**
     * Compiles mRegex once and caches the result, so later calls reuse the same Pattern. Returns
     * null while mRegex is null. An invalid regex makes Pattern.compile throw
     * PatternSyntaxException on every call, because nothing is cached.
     */
    public Pattern getRegexPattern() {
        if (mRegex != null && mRegexPattern == null) {
            mRegexPattern = Pattern.compile(mRegex);
        }

        return mRegexPattern;
    }

    protected void setImage(String image) {
        mImage = image;
    }

    protected void setRegex(String regex) {
        mRegex = regex;
    }

    protected void setImageMultiRes(Map<String, String> imageMultiRes) {
        mImageMultiRes = imageMultiRes;
    }

    @Override
    public String toString() {
        return new StringBuffer("Accessory{")
                .append("image='").append(mImage).append('\'')
                .append(", imageData='").append(mImageData).append('\'')
                .append(", regex='").append(mRegex).append('\'')
                .append('}')
                .toString();
    }

    /**
     * Compares mImage, mImageData and mRegex with null-aware equality. mImageMultiRes and the
     * cached pattern play no part, so two accessories that differ only in their multi-resolution
     * map are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Accessory accessory = (Accessory) o;

        if (mImage != null ? !mImage.equals(accessory.mImage) : accessory.mImage != null)
            return false;
        if (mImageData != null ? !mImageData.equals(accessory.mImageData) : accessory.mImageData != null)
            return false;
        if (mRegex != null ? !mRegex.equals(accessory.mRegex) : accessory.mRegex != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, with 0 standing for null, so equal accessories
        // always hash alike.
        int result = mImage != null ? mImage.hashCode() : 0;
        result = 31 * result + (mImageData != null ? mImageData.hashCode() : 0);
        result = 31 * result + (mRegex != null ? mRegex.hashCode() : 0);
        return result;
    }

}
