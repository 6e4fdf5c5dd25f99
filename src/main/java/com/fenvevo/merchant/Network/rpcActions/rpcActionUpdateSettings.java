/*
 * Builds an "updateDetails" request to the "user" target that carries a single setting inside a
 * "settings" object. The static factories choose among three private constructors by Java overload
 * resolution, and the reply is mapped to rpcEventGetDetails. For example, changeCheckoutPreference
 * uses the int constructor. changeIncludingVat autoboxes its boolean and uses the Object
 * constructor. changeFeatureSetting with a List uses the List constructor.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class rpcActionUpdateSettings extends rpcAction {

    private final static String COMMAND = "updateDetails";

    public static rpcActionUpdateSettings changeIncludingVat(boolean isEnabled) {
        return new rpcActionUpdateSettings("include_vat", isEnabled);
    }

    public static rpcActionUpdateSettings changeCheckoutPreference(int preferenceId) {
        return new rpcActionUpdateSettings("checkout_preference_id", preferenceId);
    }

    public static rpcActionUpdateSettings changeFeatureSetting(String propertyName, String propertyValue) {
        // No String constructor exists, so a String value goes to the Object constructor.
        return new rpcActionUpdateSettings(propertyName, propertyValue);
    }

    public static rpcActionUpdateSettings changeFeatureSetting(String propertyName, Object propertyValue) {
        return new rpcActionUpdateSettings(propertyName, propertyValue);
    }

    public static rpcActionUpdateSettings changeFeatureSetting(String propertyName, List propertyValue) {
        return new rpcActionUpdateSettings(propertyName, propertyValue);
    }

    private rpcActionUpdateSettings(String propertyName, int propertyValue) {
        super(COMMAND, "user");

        JSONObject settings = new JSONObject();
        jsonUtil.setInt(settings, propertyName, propertyValue);

        addKV("settings", settings);
    }

    private rpcActionUpdateSettings(String propertyName, Object propertyValue) {
        super(COMMAND, "user");

        JSONObject settings = new JSONObject();
        jsonUtil.setObject(settings, propertyName, propertyValue);

        addKV("settings", settings);
    }

    private rpcActionUpdateSettings(String propertyName, List list) {
        super(COMMAND, "user");
        JSONObject settings = new JSONObject();
        // The list is copied into a JSONArray, so its elements become array entries rather than
        // one object value.
        jsonUtil.setArrayObject(settings, propertyName, new JSONArray(list));
        addKV("settings", settings);
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetDetails.class;
    }
}
