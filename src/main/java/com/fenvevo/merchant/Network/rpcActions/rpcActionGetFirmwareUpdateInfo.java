package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetFirmwareUpdateInfo;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

/**
 * Asks whether a newer firmware is available for the given reader. The URL is set for the
 * reader firmware API by the caller.
 */
public class rpcActionGetFirmwareUpdateInfo extends rpcAction {

    private static final String COMMAND = "getFirmwareUpdateInfo";

    public rpcActionGetFirmwareUpdateInfo(CardReaderDeviceInfo readerInfo) {
        // The target API is left empty because the caller sets the reader firmware API's URL
        // before the action is posted.
        super(COMMAND, "");
        // All of the reader's device info goes under the single "reader" key.
        addKV("reader", createReaderInfo(readerInfo));
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetFirmwareUpdateInfo.class;
    }
}
