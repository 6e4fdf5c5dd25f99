/*
 * Holds a JSONObject of request parameters and fills it through fluent addKV overloads. It also
 * has helpers that add app, host-app, language, locale, affiliate and device sections under fixed
 * keys. The static addKV variants write into any JSONObject and ignore put failures, leaving that
 * key unchanged. The instance variants apply them to mParams and return this for chaining.
 * Subclasses can swap the parameter object through setParams. They must set mUserModel before
 * calling addAffiliateInfo, which dereferences it.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import android.content.pm.PackageManager;
import android.os.Build;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.helpers.LocationHelper;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class jsonEnvelope {
    protected static final String EMPTY_STRING = "";
    protected UserModel mUserModel;

    private JSONObject mParams;

    public jsonEnvelope() {
        // Starts with an empty object so addKV calls work right away.
        this(new JSONObject());
    }

    public jsonEnvelope(JSONObject params) {
        mParams = params;
    }

    public JSONObject jsonObject() {
        return mParams;
    }

    protected void setParams(JSONObject params) {
        mParams = params;
    }

    /**
     * Returns this so calls chain, e.g. env.addKV("a", 1).addKV("b", true) leaves {"a":1,"b":true}
     * in mParams.
     */
    public jsonEnvelope addKV(String key, Object value) {
        addKV(jsonObject(), key, value);
        return this;
    }

    public jsonEnvelope addKV(String key, boolean value) {
        addKV(jsonObject(), key, value);
        return this;
    }

    public jsonEnvelope addKV(String key, String value) {
        addKV(jsonObject(), key, value);
        return this;
    }

    public jsonEnvelope addKV(String key, double value) {
        addKV(jsonObject(), key, value);
        return this;
    }

    /**
     * org.json throws JSONException for a null key or a non-finite number; the catch drops that
     * write. With a null value, org.json removes any existing mapping for the key.
     */
    public static JSONObject addKV(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (Exception e) {
        }
        return jsonObject;
    }

    public static JSONObject addKV(JSONObject jsonObject, String key, boolean value) {
        try {
            jsonObject.put(key, value);
        } catch (Exception e) {
        }
        return jsonObject;
    }

    public static JSONObject addKV(JSONObject jsonObject, String key, String value) {
        try {
            jsonObject.put(key, value);
        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * A NaN or infinite double makes put throw, so such a value is silently not stored.
     */
    public static JSONObject addKV(JSONObject jsonObject, String key, double value) {
        try {
            jsonObject.put(key, value);
        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * Always adds the "app" section. The "host_app" section is added only when CoreState reports
     * SDK mode.
     */
    public void addAppInfo() {
        JSONObject appJson = new JSONObject();
        jsonUtil.setString(appJson, "version", "193231518");
        jsonUtil.setString(appJson, "version_name", "3.2.2");
        jsonUtil.setString(appJson, "id", CoreState.isSDK() ? "com.fenvevo.merchant.sdk" : "com.fenvevo.merchant");
        addKV("app", appJson);

        if (CoreState.isSDK()) {
            JSONObject hostAppJson = new JSONObject();
            // String concatenation turns the Integer into text. When the package lookup returned
            // null, the stored value is the text "null".
            jsonUtil.setString(hostAppJson, "version", getHostAppVersionCode() + "");
            jsonUtil.setString(hostAppJson, "target_sdk_version", getHostAppTargetSdkVersionCode() + "");
            jsonUtil.setString(hostAppJson, "id", getHostAppPackage());
            jsonUtil.setBool(hostAppJson, "with_GSL", LocationHelper.hasGoogleLocationServicesAPI());
            addKV("host_app", hostAppJson);
        }
    }

    /**
     * Reads versionCode for the package named by the current context. If the package manager
     * cannot find it, the method logs and returns null.
     */
    private Integer getHostAppVersionCode() {
        try {
            return CoreState.Instance().getContext().getPackageManager().getPackageInfo(getHostAppPackage(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("package: %s not found.", getHostAppPackage());
        }
        return null;
    }

    /**
     * Same lookup pattern as getHostAppVersionCode, but reads targetSdkVersion from
     * ApplicationInfo.
     */
    private Integer getHostAppTargetSdkVersionCode() {
        try {
            return CoreState.Instance().getContext().getPackageManager().getApplicationInfo(getHostAppPackage(), 0).targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("package: %s not found.", getHostAppPackage());
        }
        return null;
    }

    private String getHostAppPackage() {
        return CoreState.Instance().getContext().getPackageName();
    }

    public void addLanguage() {
        // Stores only the language code, e.g. "en" for an English-US default locale.
        addKV("language", Locale.getDefault().getLanguage());
    }

    public void addLocale() {
        // Locale.toString gives the full form, e.g. "en_US", unlike addLanguage.
        addKV("locale", Locale.getDefault().toString());
    }

    /**
     * Always writes "key" and "app_id". "tags" is added only when withAdditionalInfo is true, and
     * foreign_transaction_id and android_api_callback_type only when they are non-null. mUserModel
     * must be set before this call. When withAdditionalInfo is true, getAdditionalInfo must return
     * a map.
     */
    public void addAffiliateInfo(boolean withAdditionalInfo) {
        JSONObject affiliateJson = new JSONObject();
        jsonUtil.setString(affiliateJson, "key", mUserModel.getAffiliateKey());
        jsonUtil.setString(affiliateJson, "app_id", mUserModel.APIInformation().getAppId());

        if (withAdditionalInfo) {
            JSONObject affiliateExtra = new JSONObject();

            Map<String, String> additinalInfo = mUserModel.APIInformation().getAdditionalInfo();
            // Each entry is copied as a string value under its own key, so tags mirrors the map
            // one-to-one.
            for (String key : additinalInfo.keySet()) {
                addKV(affiliateExtra, key, additinalInfo.get(key));
            }

            jsonUtil.setObject(affiliateJson, "tags", affiliateExtra);
        }


        if (mUserModel.APIInformation().getForeignTransactionId() != null) {
            jsonUtil.setString(affiliateJson, "foreign_transaction_id", mUserModel.APIInformation().getForeignTransactionId());
        }

        if (mUserModel.APIInformation().getCallbackType() != null) {
            jsonUtil.setString(affiliateJson, "android_api_callback_type", mUserModel.APIInformation().getCallbackType());
        }

        addKV("affiliate", affiliateJson);
    }

    public void addDeviceInfo() {
        addKV("device", getDeviceInfoObject());
    }

    /**
     * Static so callers can build the device section without an envelope. It combines the stored
     * device UUID with Build fields.
     */
    public static JSONObject getDeviceInfoObject() {
        String uuid = CoreState.Instance().getUserPreferences().getDeviceUUID().toString();
        JSONObject deviceJson = new JSONObject();
        addKV(deviceJson, "name", Build.PRODUCT);
        addKV(deviceJson, "system_name", "Android");
        addKV(deviceJson, "model", Build.MODEL);
        addKV(deviceJson, "system_version", Build.VERSION.RELEASE);
        addKV(deviceJson, "uuid", uuid);
        return deviceJson;
    }
}
