/*
 * Keeps the latest firmware check result for the connected card reader in one process-wide
 * instance. updateFirmwareInfo records the result together with the reader's serial number and the
 * uptime at which it arrived, and clears the notification flag. shouldCheckForUpdates reads that
 * state to throttle server queries, and isMandatoryDeadlineSoon uses the stored info to flag
 * deadlines within a week. reset discards all state so the next Instance() call starts empty.
 */
package com.fenvevo.merchant.Models;

import android.os.SystemClock;
import android.text.format.DateUtils;

import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import java.util.Calendar;
import java.util.Date;

public class FirmwareUpdateInfoModel {

    /**
     * Der Mindestabstand, in dem beim Server nach neuer Firmware gefragt wird.
     * Bei Zeiten, die kleiner sind als dieser Wert, wird nicht beim Server nach neuer Firmware
     * gefragt.
     */
    private static final int MIN_QUERY_INTERVAL_RELEASE_MS = (int) (6 * DateUtils.HOUR_IN_MILLIS);
    private static final int MIN_QUERY_INTERVAL_DEBUG_MS = (int) (10 * DateUtils.MINUTE_IN_MILLIS);
    /**
     * Six hours equals 21,600,000 ms, which fits in an int.
     */
    public static final int MIN_QUERY_INTERVAL_MS = MIN_QUERY_INTERVAL_RELEASE_MS;

    private static FirmwareUpdateInfoModel sInstance;
    private FirmwareInfo mFirmwareInfo;
    private Long mReceivedAtMs;
    private boolean mUserWasNotified;
    private String mSerialNumber;

    private FirmwareUpdateInfoModel() {
    }

    public static FirmwareUpdateInfoModel Instance() {
        if (sInstance == null) {
            sInstance = new FirmwareUpdateInfoModel();
        }
        return sInstance;
    }

    public static void reset() {
        sInstance = null;
    }


    /**
     * A null FirmwareInfo is the marker for no update, as isUpdateAvailable only tests for
     * non-null.
     */
    public void setNoUpdateAvailable(CardReaderDeviceInfo readerInfo) {
        updateFirmwareInfo(readerInfo, null);
    }

    /**
     * readerInfo must be non-null; the notification flag is cleared so each new result can be
     * shown to the user again.
     */
    public void updateFirmwareInfo(CardReaderDeviceInfo readerInfo, FirmwareInfo firmwareInfo) {
        setFirmwareInfo(firmwareInfo);
        setSerialNumber(readerInfo.getSerialNumber());
        // Uptime stops during deep sleep, so the throttle interval counts device-awake time, not
        // wall time.
        setReceivedAtMs(SystemClock.uptimeMillis());
        setUserWasNotified(false);
    }

    private void setSerialNumber(String serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    public boolean isUpdateAvailable() {
        return mFirmwareInfo != null;
    }

    /**
     * Returns true if nothing has been recorded yet, if a different reader serial number appears,
     * or once the interval has passed; when a serial number is stored, the reader's serial number
     * must be non-null.
     */
    public boolean shouldCheckForUpdates(CardReaderDeviceInfo readerInfo) {
        if (getReceivedAtMs() == null) {
            return true;
        }
        // neue seriennummer
        if (mSerialNumber != null
                && !readerInfo.getSerialNumber().equals(mSerialNumber)) {
            return true;
        }
        // ansonsten nur dann, wenn MIN_QUERY_INTERVAL_MS abgelaufen ist
        return getReceivedAtMs() + MIN_QUERY_INTERVAL_MS < SystemClock.uptimeMillis();
    }


    /**
     * Returns true when the earliest mandatory deadline lies less than seven days ahead by local
     * calendar, which includes deadlines already past.
     */
    public boolean isMandatoryDeadlineSoon() {
        if (mFirmwareInfo == null) {
            return false;
        }
        if (mFirmwareInfo.getMandatoryBy() == null) {
            return false;
        }

        // innerhalb einer woche
        Calendar dueDate = Calendar.getInstance();
        // Uses the wall clock, unlike the uptime-based throttle, because the deadline is an
        // absolute Date.
        dueDate.setTime(new Date());
        dueDate.add(Calendar.DATE, 7);

        Date oneWeekFromNow = dueDate.getTime();
        // after is strict, so a deadline exactly seven days from now does not count as soon.
        return oneWeekFromNow.after(mFirmwareInfo.getMandatoryBy());
    }

    public FirmwareInfo getFirmwareInfo() {
        return mFirmwareInfo;
    }

    private void setFirmwareInfo(FirmwareInfo firmwareInfo) {
        this.mFirmwareInfo = firmwareInfo;
    }

    public boolean wasUserNotified() {
        return mUserWasNotified;
    }

    public void setUserWasNotified(boolean userNotified) {
        this.mUserWasNotified = userNotified;
    }

    public Long getReceivedAtMs() {
        return mReceivedAtMs;
    }

    private void setReceivedAtMs(Long receivedAtMs) {
        this.mReceivedAtMs = receivedAtMs;
    }
}
