/*
 * Turns the reply to a firmware update query into a FirmwareInfo by mapping the whole result
 * object.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

import org.json.JSONObject;

public class rpcEventGetFirmwareUpdateInfo extends rpcEvent {

    public rpcEventGetFirmwareUpdateInfo(JSONObject json) {
        super(json);
    }

    public FirmwareInfo getFirmwareInfo() {
        // A parse failure is logged and yields null, so callers must check for null before reading
        // the firmware info.
        try {
            return JsonHelperFactory.getParser().parse(getResultObject(), FirmwareInfo.class);
        } catch (JsonParsingException e) {
            Log.e("Unable to parse firmware update info", e);
        }
        return null;
    }
}
