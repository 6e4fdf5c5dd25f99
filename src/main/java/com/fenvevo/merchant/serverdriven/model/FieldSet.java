/*
 * FieldSet is a serializable group of Fields keyed by string, with a type and an ordered list of
 * display types. getField looks up a Field by display type, relying on DisplayType turning into
 * the lower-case map key.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FieldSet extends RefEntity implements Serializable {

    /**
     * Keys must be the lower-case display type names for getField to find them.
     */
    private Map<String, Field> mFields;
    private String mType;
    private List<DisplayType> mDisplay;

    public String getType() {
        return mType;
    }

    public List<DisplayType> getDisplay() {
        return mDisplay;
    }

    public Map<String, Field> getFields() {
        return mFields;
    }

    /**
     * Looks up the key from DisplayType.toString, e.g. EXPIRATION_MONTH becomes
     * "expiration_month". Returns null when that key is absent, and throws NullPointerException
     * when mFields is null.
     */
    public Field getField(final DisplayType displayType) {
        return mFields.get(displayType.toString());
    }

    @Override
    public String toString() {
        return new StringBuffer("FieldSet{")
                .append("fields=").append(mFields)
                .append(", type='").append(mType).append('\'')
                .append(", display=").append(mDisplay)
                .append('}')
                .toString();
    }

    public enum DisplayType {
        NAME, NUMBER, EXPIRATION_MONTH, EXPIRATION_YEAR, CVV;

        /**
         * Locale.ROOT keeps the lower-casing the same on every device locale. Under a Turkish
         * locale, for example, "I" would otherwise lower-case to a dotless i and break the map
         * key.
         */
        @Override
        public final String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

}
