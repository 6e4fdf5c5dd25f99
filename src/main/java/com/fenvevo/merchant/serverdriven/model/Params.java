/*
 * Stores named request parameters in a string-keyed map, with every key held in lower case. Typed
 * keys from the Key enum are written and read by their lower-cased enum name. Raw string keys from
 * field mappings are matched against Key case-insensitively, and any that don't match are stored
 * under their own lower-cased text. get(PassThroughKey) reads such entries, while get(String)
 * looks the key up exactly as given.
 */
package com.fenvevo.merchant.serverdriven.model;

import com.fenvevo.android.logging.Log;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Params implements Serializable {

    private Map<String, Object> mParams;

    public enum Key {
        SWITCH_REF,
        SWITCH_VALUE,
        CUSTOMER_MOBILE_PHONE,
        CUSTOMER_EMAIL_ADDRESS,
        PAYMENT_TYPE,
        SIGNATURE,
        TRANSACTION_CODE;
    }

    /**
     * Names read through get(PassThroughKey); they are not Key constants, so putPropertyByFieldRef
     * stores them through its fallback branch.
     */
    public enum PassThroughKey {
        INSTALLMENTS;
    }

    public Params() {
        mParams = new HashMap<>();
    }

    public Params(Key key, Object value) {
        this();
        put(key, value);
    }

    public void put(Key key, Object value) {
        mParams.put(key.name().toLowerCase(Locale.ROOT), value);
    }

    /**
     * Example: "Switch_Ref" upper-cases to SWITCH_REF, matches Key and is stored as "switch_ref";
     * "installments" finds no Key, logs an error and is stored as "installments". A later put with
     * the same lower-cased key replaces the earlier value.
     */
    public void putPropertyByFieldRef(String key, Object value) {
        final Key keyValue = findMatchingKeyValue(key.toUpperCase(Locale.ROOT));
        if(keyValue != null) {
            put(keyValue, value);
        } else {
            mParams.put(key.toLowerCase(Locale.ROOT), value);
        }
    }

    /**
     * Returns null instead of throwing when the name is not a Key constant, logging it each time;
     * callers upper-case first because valueOf is case-sensitive.
     */
    private Key findMatchingKeyValue(String enumName) {
        try {
            return Key.valueOf(enumName);
        } catch (IllegalArgumentException e) {
            Log.e("Unknown key from field mapping: " + enumName);
            return null;
        }
    }

    public boolean hasKey(Key key) {
        return mParams.containsKey(key.name().toLowerCase(Locale.ROOT));
    }

    public Collection<String> getKeys() {
        return mParams.keySet();
    }

    public Object get(Key key) {
        return mParams.get(key.name().toLowerCase(Locale.ROOT));
    }

    public Object get(PassThroughKey key) {
        return mParams.get(key.name().toLowerCase(Locale.ROOT));
    }

    /**
     * No lower-casing here, so the caller must pass the stored lower-case form, such as
     * "switch_ref".
     */
    public Object get(String key) {
        return mParams.get(key);
    }

    public boolean isEmpty() {
        return mParams.isEmpty();
    }

    public void put(Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            putPropertyByFieldRef(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Emits "{key:value}," per entry, leaving a trailing comma; empty params give an empty string.
     */
    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, Object> entry : mParams.entrySet()) {
            stringBuilder.append("{");
            stringBuilder.append(entry.getKey());
            stringBuilder.append(":");
            stringBuilder.append(entry.getValue());
            stringBuilder.append("},");
        }

        return stringBuilder.toString();
    }

    /**
     * Also logs an error for an unknown key, since it goes through findMatchingKeyValue.
     */
    public boolean isKnownKeyParam(String key) {
        return findMatchingKeyValue(key.toUpperCase(Locale.ROOT)) != null;
    }
}
