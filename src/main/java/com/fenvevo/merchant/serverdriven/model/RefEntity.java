/*
 * Gives screen components a ref string and a shared lookup that finds a component in a list by its
 * ref.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

/**
 * Base class for screen components. Ensures that all named components have a ref attribute.
 */
public class RefEntity implements Serializable {

    protected String mRef;

    public String getRef() {
        return mRef;
    }

    protected void setRef(String ref) {
        mRef = ref;
    }

    /**
     * Linear scan returning the first entry whose ref equals key; null if the list or key is null
     * or nothing matches, and entries with a null ref never match.
     */
    protected static <T extends RefEntity> T getEntity(List<T> collection, String key) {
        if (collection != null && key != null) {
            for (T entry : collection) {
                if (key.equals(entry.getRef())) {
                    return entry;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.format("BaseEntity{ref=%s}", mRef);
    }
}
