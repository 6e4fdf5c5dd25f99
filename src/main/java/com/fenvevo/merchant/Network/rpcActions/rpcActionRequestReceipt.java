/*
 * Asks the "payment" target to send the receipt for a transaction code to an email address, and to
 * a phone number when one is given, plus any extra parameters from the caller's map.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventRequestReceipt;

import java.util.Iterator;
import java.util.Map;

public class rpcActionRequestReceipt extends rpcAction {

    private static final String COMMAND = "requestReceipt";

    public rpcActionRequestReceipt(Map<String, Object> params, String transactionCode, String email, String phoneNumber) {
        super(COMMAND, "payment");
        addKV("transaction_code", transactionCode);
        // Email is always added even when null, while phone is added only when non-null.
        addKV("email", email);
        if (phoneNumber != null) {
            addKV("phone", phoneNumber);
        }
        // Extra parameters are added after the fixed fields, in the map's iteration order; a null
        // map adds nothing.
        addParams(params);
    }

    private void addParams(Map<String, Object> params) {
        if (params == null) {
            return;
        }
        Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            addKV(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Class getEventClass() {
        return rpcEventRequestReceipt.class;
    }
}
