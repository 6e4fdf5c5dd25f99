package com.fenvevo.merchant.Network.rpcActions.pinplus;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionEmvBase;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.Collections;

/**
 * Sends the PIN+ reader's device information (its answer to the device info command) for a
 * checked-out transaction.
 */
public class rpcActionDeviceInfo extends rpcActionEmvBase {

    private static final String COMMAND = "deviceInfo";

    public rpcActionDeviceInfo(CheckoutResponseData checkoutResponseData, ReaderResponse readerResponse) {
        super(COMMAND, checkoutResponseData.getId());
        // The single device info answer is wrapped in a list because addReaderBytes takes a list.
        addReaderBytes(Collections.singletonList(readerResponse));
    }
}
