/*
 * Finds out which Datecs audio reader is attached by powering it on, reading its identification
 * name and matching that name against substrings. A name containing SCR becomes a TRRS chip
 * device, one containing EMV becomes an EMV chip device, and one containing MSR is rejected. The
 * finally block powers off and closes the wrapper on every path, so each detection is a full power
 * cycle. Null is returned for an unmatched name or any handled failure.
 */
package com.fenvevo.readerlib.datecs;

import android.content.Context;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.utils.HexUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DatecsReaderDetector {

    /**
     * String.matches must match the whole string, so the leading and trailing ".*" turn each
     * pattern into a contains-substring test.
     */
    public static final String EMV_REGEX = ".*EMV.*";
    public static final String MSR_REGEX = ".*MSR.*";
    public static final String SCR_REGEX = ".*SCR.*";
    private final AudioReaderWrapper mAudioReaderWrapper;
    private final CardReaderManager mManager;

    public DatecsReaderDetector(Context context, CardReaderManager manager) {
        this(manager, new AudioReaderWrapper(new AudioReaderFactoryImpl(context)));
    }

    protected DatecsReaderDetector(CardReaderManager manager, AudioReaderWrapper audioReaderWrapper) {
        mAudioReaderWrapper = audioReaderWrapper;
        mManager = manager;
    }

    public CardReaderDevice getConnectedDevice() {
        CardReaderDevice device = null;

        try {
            if (!mAudioReaderWrapper.isPoweredOn()) {
                mAudioReaderWrapper.powerOn();
            }

            AudioReader.Identification ident = mAudioReaderWrapper.getIdent();
            String deviceName = ident.name;

            // The order of tests decides mixed names: MSR is checked first and SCR before EMV, so
            // a name such as "X-SCR-EMV" yields a DatecsTRRSChipReaderDevice.
            if (deviceName.matches(MSR_REGEX)) {
                // The IOException thrown here goes to the catch below, so an MSR reader is logged
                // and null is returned.
                throw new IOException("MSR is not supported anymore");
            } else if (deviceName.matches(SCR_REGEX)) {
                device = new DatecsTRRSChipReaderDevice(mManager);
            } else if (deviceName.matches(EMV_REGEX)) {
                device = new DatecsEmvChipReaderDevice(mManager);
            }

            if (device != null) {
                device.setDeviceName(ident.name);
                device.setDeviceVersion(ident.version);
                device.setSerialNumber(mAudioReaderWrapper.getSerialNumber());
                // Only AudioReaderException is handled here; an IOException while reading the
                // battery still reaches the outer catch and discards the device.
                try {
                    if (mAudioReaderWrapper.getBattery() != null) {
                        device.setBatteryLevel(mAudioReaderWrapper.getBattery().level);
                    }
                } catch (AudioReaderException exc) {
                    // Non-fatal, battery level is unknown
                    device.setBatteryLevel(CardReaderDevice.BATTERY_READ_UNSUPPORTED);
                }
            }

        } catch (IOException ex) {
            Log.e("IOException during DatecsReaderDetection. Failed to detect Datecs reader", ex);
            device = null;
        } catch (ArrayIndexOutOfBoundsException ex) {
            // This exception is treated as a fault inside the Datecs library, so the reader's last
            // exchange is also sent to the backend before null is returned.
            Log.e("ArrayIndexOutOfBoundsException during DatecsReaderDetection. Fatal error in Datecs Reader Library");
            sendExceptionToLogger(ex);
            device = null;
        } finally {
            try {
                // A failed power-off sets the device to null even when detection itself succeeded,
                // and close() still runs afterwards.
                if (mAudioReaderWrapper.isPoweredOn()) {
                    mAudioReaderWrapper.powerOff();
                }
            } catch (Exception e) {
                Log.e("In finally: Exception while powering off Datecs reader.", e);
                device = null;
            }
            mAudioReaderWrapper.close();
        }
        return device;
    }

    /**
     * Runs from the catch, before the finally block closes the wrapper, so the last sent data,
     * received data and retry count are read from the same reader that failed. The fields are
     * nested under "chipsig_exception" and logged through the manager singleton; a failure while
     * building the report is only logged.
     */
    private void sendExceptionToLogger(Exception ex) {
        try {
            JSONObject exceptionJson = new JSONObject();
            exceptionJson.put("type", ex.getClass().getCanonicalName());
            exceptionJson.put("message", ex.getMessage());
            exceptionJson.put("lastSentData", HexUtils.nullSafeBsToString(mAudioReaderWrapper.getLastSendData(), false));
            exceptionJson.put("lastRecvData", HexUtils.nullSafeBsToString(mAudioReaderWrapper.getLastRevdData(), false));
            exceptionJson.put("lastRetries", mAudioReaderWrapper.getLastRetries());

            JSONObject jsonExtra = new JSONObject();
            jsonExtra.put("chipsig_exception", exceptionJson);
            BackendLogEvent chipSigException = new BackendLogEvent(jsonExtra);
            CardReaderManager.getInstance().logToBackend(chipSigException);
        } catch (IOException | JSONException e) {
            Log.e("Exception while analysing exception", e);
        }
    }
}
