/*
 * Serializable value holder for an animation type name and its list of option strings.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

public class Animation implements Serializable {

    /**
     * Package-private with no setters, so only code in this package can assign these fields.
     */
    String mType;
    List<String> mOptions;

    public String getType() {
        return mType;
    }

    public List<String> getOptions() {
        return mOptions;
    }

    @Override
    public String toString() {
        return "Animation{type='" + mType + "', " +
                "options=" + mOptions + "}";
    }
}
