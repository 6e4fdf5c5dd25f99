/*
 * Builds the JSON body of an RPC request. Each constructor call records the method name and target
 * API and takes the base URL from CoreState. It then fills the shared fields (location, access
 * token, language, locale, device and app info) through the envelope's addKV. Subclasses add their
 * own fields after super() returns and name the rpcEvent class for the reply. The add steps run
 * inside this constructor, so any subclass override of requiresAuthentication or getAccessToken
 * runs before the subclass's own fields are assigned and must not read them.
 */
package com.fenvevo.merchant.Network.rpcActions;

import android.location.Location;
import android.text.TextUtils;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcProtocol;
import com.fenvevo.merchant.jsonRpcUtilities.jsonEnvelope;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class rpcAction extends jsonEnvelope implements rpcProtocol {

    /**
     * Matches "id":- followed by digits and an optional trailing comma, so {"id":-3,"name":"x"}
     * becomes {"name":"x"}.
     */
    protected static final String NEGATIVE_IDS_PATTERN = "\"id\"\\:\\-[0-9]+(,)?";

    private final String mMethod;
    /**
     * Empty until setRpcId is called.
     */
    private String mRpcId = "";
    private String mBaseUrl;
    private String mTargetApi;

    public rpcAction(String method, String targetApi) {
        super();
        mMethod = method;
        mTargetApi = targetApi;
        // The base URL is read once here, so a later change in CoreState does not reach an action
        // that already exists unless setBaseUrl is called.
        mBaseUrl = CoreState.getApiBaseUrl();
        // Assigned before the add calls because addAccessToken reads it through getAccessToken.
        mUserModel = CoreState.Instance().get(UserModel.class);
        addLocation();
        addAccessToken();
        addLanguage();
        addLocale();
        addDeviceInfo();
        addAppInfo();
    }

    /**
     * Removes any "id":-N fields from a JSON object.
     * @param jsonObject
     * @return JSONObject stripped of negative ids, or the given object if the result can't be parsed.
     */
    public JSONObject removeNegativeIds(JSONObject jsonObject) {
        if (jsonObject != null) {
            String jsonObjectStr = jsonObject.toString();
            if (jsonObjectStr != null) {
                // remove everything looking like this: id:-1
                jsonObjectStr = jsonObjectStr.replaceAll(NEGATIVE_IDS_PATTERN, "");

                if (!TextUtils.isEmpty(jsonObjectStr)) {
                    try {
                        jsonObject = new JSONObject(jsonObjectStr);

                    } catch (JSONException e) {
                    }
                }
            }
        }

        return jsonObject;

    }

    public void setRpcId(String id) {
        mRpcId = id;
    }

    public String getRpcId() {
        return mRpcId;
    }

    public void addLocation() {
        Location location = CoreState.Instance().get(LocationManager.class).getLatestLocation();
        // With no known fix, a Location with provider "invalid" is sent, so lat, lon, accuracy and
        // the timestamp all come from its zero defaults instead of the key being left out.
        if (location == null) {
            location = new Location("invalid");
        }

        JSONObject loc = new JSONObject();
        addKV(loc, "lat", location.getLatitude());
        addKV(loc, "lon", location.getLongitude());
        addKV(loc, "horizontal_accuracy", location.getAccuracy());
        addKV(loc, "time_stamp", TimeUtils.getGMTDateAndTime(location.getTime()));
        addKV("location", loc);
    }

    private void addAccessToken() {
        // The token is sent only when this returns true and the token is non-null; subclasses
        // override requiresAuthentication to send unauthenticated calls.
        if (requiresAuthentication()) {
            final String accessToken = getAccessToken();
            if (accessToken != null) {
                addKV("accesstoken", accessToken);
            }
        }
    }

    protected String getAccessToken() {
        return mUserModel.getAccessToken();
    }

    protected boolean requiresAuthentication() {
        return true;
    }

    /**
     * Returns an empty object for a null reader. Otherwise each field is written only when
     * present, and an unsupported connection mode or reader type throws IllegalStateException. For
     * example, CABLE with PINPLUS_AIR gives "usb", and BLUETOOTH_SMART gives "btle" whatever the
     * reader type.
     */
    protected JSONObject createReaderInfo(CardReaderDeviceInfo readerInfo) {
        JSONObject reader = new JSONObject();
        if (readerInfo != null) {
            if (readerInfo.getSerialNumber() != null) {
                jsonUtil.setString(reader, "serial_number", readerInfo.getSerialNumber());
            }
            if (readerInfo.getFirmwareVersionString() != null) {
                jsonUtil.setString(reader, "firmware_vsn", readerInfo.getFirmwareVersionString());
            }
            if (readerInfo.getFirmwareVersionInt() != null) {
                jsonUtil.setInt(reader, "firmware_vsn_int", readerInfo.getFirmwareVersionInt());
            }
            if (readerInfo.getDeviceName() != null) {
                jsonUtil.setString(reader, "firmware_identifier", readerInfo.getDeviceName());
            }
            if (readerInfo.getBaseFirmwareVersion() != null) {
                jsonUtil.setInt(reader, "basefirmware_vsn_int", readerInfo.getBaseFirmwareVersion());
            }
            // Both -1 and 0 leave battery_level out; only positive levels are sent.
            if (readerInfo.getBatteryLevel() != -1) {
                if (readerInfo.getBatteryLevel() > 0) {
                    jsonUtil.setInt(reader, "battery_level", readerInfo.getBatteryLevel());
                }
            }

            final String connectionType;
            switch (readerInfo.getConnectionMode()) {
                case CABLE:
                    switch (readerInfo.getReaderType()) {
                        case CHIPSIG: // same as PINPLUS_GMX
                        case PINPLUS_GMX:
                            connectionType = "audio";
                            break;

                        case PINPLUS_AIR:
                            connectionType = "usb";
                            break;

                        default:
                            throw new IllegalStateException("Cable is not a valid connection mode for reader: " + readerInfo.getReaderType());
                    }
                    break;

                case BLUETOOTH_SMART:
                    connectionType = "btle";
                    break;

                default:
                    throw new IllegalStateException("Unknown connection mode " + readerInfo.getConnectionMode());
            }

            jsonUtil.setString(reader, "connection_type", connectionType);
        }

        return reader;
    }

    @Override
    public final String getMethod() {
        String returnValue = this.mMethod;
        // A null method name is reported as "" rather than null.
        if (returnValue == null) {
            returnValue = "";
        }

        return returnValue;
    }

    @Override
    public final String getTargetApi() {
        return mTargetApi;
    }

    @Override
    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.mBaseUrl = baseUrl;
    }

    /**
     * Normalises the target so that exactly one slash joins it to the base URL. Base "…/" with
     * "/pay" stores "pay", and a base without a trailing slash with "pay" stores "/pay". If either
     * value is null, nothing changes. The constructor stores targetApi as given, without this
     * step.
     */
    public void setTargetApi(String targetApi) {
        if (mBaseUrl != null && targetApi != null) {
            if (mBaseUrl.endsWith("/") && targetApi.startsWith("/")) {
                mTargetApi = targetApi.substring(1);
            } else if (!mBaseUrl.endsWith("/") && !targetApi.startsWith("/")) {
                mTargetApi = "/" + targetApi;
            } else {
                mTargetApi = targetApi;
            }
        }
    }

    /**
     * Subclasses name the rpcEvent class that the reply to this action is mapped to.
     */
    @Override
    public abstract Class<? extends rpcEvent> getEventClass();
}
