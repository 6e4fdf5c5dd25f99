/*
 * Builds the startEmvFlow command for the transaction id from the checkout reply. It sends one
 * reader response, with the reader's device information merged into the same reader object.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Starts the EMV flow of a checked-out transaction with the reader's first response (entering
 * protected mode) and the reader's description.
 */
public class rpcActionStartEmvFlow extends rpcActionEmvBase {

    private static final String COMMAND = "startEmvFlow";

    public rpcActionStartEmvFlow(CheckoutResponseData checkoutResponseData, ReaderResponse readerResponse,
                                 CardReaderDeviceInfo deviceInfo) {
        super(COMMAND, checkoutResponseData.getId());
        addReaderBytes(Collections.singletonList(readerResponse));

        // Looked up after addReaderBytes, so the device info joins the reader object that call put
        // into the payload.
        JSONObject reader = jsonObject().optJSONObject(PARAM_READER);
        JSONObject readerInfo = createReaderInfo(deviceInfo);
        Iterator<String> keys = readerInfo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each key of the reader info is copied one at a time into that reader object.
            jsonUtil.setObject(reader, key, readerInfo.opt(key));
        }
    }
}
