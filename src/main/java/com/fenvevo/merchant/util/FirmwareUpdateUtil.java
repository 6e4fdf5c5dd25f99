package com.fenvevo.merchant.util;

import android.content.Context;

import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Texts about card reader firmware updates.
 */
public class FirmwareUpdateUtil {

    /**
     * @return the message offering the update, with the date from which it is mandatory if the
     * backend set one
     */
    public static String getFirmwareUpdateMessage(FirmwareInfo firmwareInfo, Context context) {
        Date mandatoryBy = firmwareInfo != null ? firmwareInfo.getMandatoryBy() : null;
        if (mandatoryBy == null) {
            return context.getString(R.string.sumup_firmware_update_available);
        }
        return context.getString(R.string.sumup_firmware_update_mandatory,
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(mandatoryBy));
    }
}
