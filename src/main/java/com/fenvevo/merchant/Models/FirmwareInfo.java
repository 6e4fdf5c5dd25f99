/*
 * Holds the server's firmware check result: whether the reader is up to date and the list of
 * firmware files. getMandatoryBy reduces the files' individual deadlines to the single earliest
 * one.
 */
package com.fenvevo.merchant.Models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

// REST model. Gson kümmert sich um die Konversion
public class FirmwareInfo {
    @SerializedName("up_to_date")
    boolean mIsUpToDate;

    @SerializedName("firmware")
    List<FirmwareFile> mFirmwareFiles;

    public boolean isUpToDate() {
        return mIsUpToDate;
    }

    public List<FirmwareFile> getFirmwareFiles() {
        return mFirmwareFiles;
    }

    /**
     * Scans every file and keeps the earliest non-null deadline; files without a deadline are
     * ignored. With deadlines A and B where B is earlier, B is returned; a null list or no
     * deadlines gives null.
     */
    public Date getMandatoryBy() {
        if (mFirmwareFiles == null) {
            return null;
        }

        Date absoluteDeadline = null;
        for (FirmwareFile file : mFirmwareFiles) {
            if (file.getMandatoryBy() != null) {
                // before is strict, so among equal deadlines the first one seen is kept.
                if (absoluteDeadline == null
                        || file.getMandatoryBy().before(absoluteDeadline)) {
                    absoluteDeadline = file.getMandatoryBy();
                }
            }
        }

        return absoluteDeadline;
    }
}
