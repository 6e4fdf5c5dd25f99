package com.fenvevo.readerlib.Devices;

import android.content.Context;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.List;

/**
 * Basic card reader device. Every device controlled by the lib must derive from this one
 */
public abstract class CardReaderDevice {


    /**
     * Constant to say when battery level cannot be read.
     */
    public final static int BATTERY_READ_UNSUPPORTED = -1;

    /**
     * Stays 0 until setBatteryLevel() is called. BATTERY_READ_UNSUPPORTED (-1) marks a level that
     * cannot be read.
     */
    private int mBatteryLevel;
    private String mSerialNumber;
    private String mDeviceVersion;
    private String mDeviceName;

    /**
     * Pairs a type with a model. Both Datecs ids share MODEL_DATECS_TRRS and differ only in type.
     */
    public enum DeviceId {
        ID_UNKOWN(DeviceType.TYPE_UNKOWN, DeviceModel.MODEL_UNKOWN),
        ID_DATECS_CHIP(DeviceType.TYPE_ECOM, DeviceModel.MODEL_DATECS_TRRS),
        ID_DATECS_EMV(DeviceType.TYPE_EMV, DeviceModel.MODEL_DATECS_TRRS),
        ID_PINPLUS(DeviceType.TYPE_PINPLUS, DeviceModel.MODEL_PINPLUS);

        DeviceType deviceType;
        DeviceModel deviceModel;

        DeviceId(DeviceType dType, DeviceModel dModel) {
            deviceType = dType;
            deviceModel = dModel;
        }

        /**
         * Returns device type
         *
         * @return device type
         */
        public final DeviceType getType() {
            return deviceType;
        }

        /**
         * Returns device model
         *
         * @return device model
         */
        public final DeviceModel getModel() {
            return deviceModel;
        }

        /**
         * Textual representation of device
         *
         * @return textual representation
         */
        @Override
        public final String toString() {
            // For example, ID_PINPLUS gives "Device: Type=TYPE_PINPLUS, Model=MODEL_PINPLUS".
            return String.format("Device: Type=%s, Model=%s", deviceType.toString(), deviceModel.toString());
        }

    }

    public enum DeviceType {
        TYPE_UNKOWN,
        TYPE_ECOM,
        TYPE_EMV,
        TYPE_PINPLUS
    }

    public enum DeviceModel {
        MODEL_UNKOWN,
        MODEL_DATECS_TRRS,
        MODEL_PINPLUS
    }

    public enum ReaderState {
        STATE_READY,
        STATE_STARTED,
        STATE_PAUSED,
        STATE_STOPPED
    }

    private CardReaderManager mManager;
    private DeviceId mDeviceId; //device ID

    /**
     * Begins at READY. start() moves it to STARTED and stop() to STOPPED, only when the thread
     * call succeeds; subclasses may use PAUSED in between.
     */
    protected CardReaderDevice.ReaderState mReaderState = CardReaderDevice.ReaderState.STATE_READY;
    public OnCardReaderListener mListener;

    /**
     * Most generic constructor of the interface implementation. Device type and model need to be passed in accordingly.
     *
     * @param deviceId ID of device
     */
    public CardReaderDevice(CardReaderManager manager, DeviceId deviceId) {
        mManager = manager;
        mDeviceId = deviceId;
    }


    /**
     * Starts internal reading thread.
     *
     * @param listener listener which will be assigned all the callback events.
     */
    public boolean start(OnCardReaderListener listener) {
        // The listener is assigned before the thread starts, so callbacks during startup reach it.
        // If the start fails, the listener stays set and the state is unchanged.
        mListener = listener;

        if (startReaderThread()) {
            mReaderState = CardReaderDevice.ReaderState.STATE_STARTED;
            return true;
        }
        return false;
    }

    /**
     * Clears the listener and stops internal reading thread.
     */
    public boolean stop() {
        // The listener is cleared first, so no callbacks arrive even if stopping the thread fails.
        // The state becomes STOPPED only on success.
        mListener = null;
        if (stopReaderThread()) {
            mReaderState = CardReaderDevice.ReaderState.STATE_STOPPED;
            return true;
        }
        return false;
    }

    /**
     * This will disconnect the card reader.
     */
    public abstract void disconnect();

    /**
     * This has to be implemented in order to stop the internal reading thread.
     *
     * @return true if it worked correctly
     */
    protected abstract boolean stopReaderThread();

    /**
     * This has to be implemented in order to start the internal reading thread.
     *
     * @return true if it worked correctly
     */
    protected abstract boolean startReaderThread();

    /**
     * Check whether device is connected
     *
     * @return true if connection is open
     */
    public abstract boolean isConnected();

    /**
     * Check whether device is ready
     *
     * @return true if connection is open and ready
     */
    public abstract boolean isReady();

    /**
     * Returns device ID
     *
     * @return device ID
     */
    public final DeviceId getDeviceId() {
        return mDeviceId;
    }

    public CardReaderDeviceInfo getDeviceInfo() {
        // Battery, serial and version are whatever was last set. Reader type CHIPSIG and
        // connection mode CABLE are fixed for every subclass.
        return new CardReaderDeviceInfo(mDeviceId,
                mBatteryLevel,
                mSerialNumber,
                mDeviceVersion,
                getDeviceVersionInt(),
                null,
                mDeviceName,
                ReaderType.CHIPSIG,
                ConnectionMode.CABLE
        );
    }

    public interface CardInfo {
        public String getCard();

        public String getHolder();

        public byte[] getData();

        public int getYear();

        public int getMonth();

        public boolean isEncrypted();

        public boolean isELV();
    }

    public interface OnCardReaderListener {

        public void onReady(CardReaderDevice device);

        public void onProcessedMessage(CardReaderDevice device, List<ReaderResponse> readerResponses);

        public void onStarted(CardReaderDevice device);

        public void onStopped(CardReaderDevice device);

        public void onSetComParams(CardReaderDevice device);

        public void onEnteredProtectedMode(CardReaderDevice device, ReaderResponse response);

        public void onEchoResult(CardReaderDevice device, ReaderResponse response);

        public void onPrepareFileLoadResult(CardReaderDevice device);

        public void onLoadFileResult(CardReaderDevice device);

        public void onReadComplete(CardReaderDevice device, CardInfo cardInfo);

        public void onDeviceInfoError(PinPlusParseErrorException error, ConnectionMode connectionMode);

        public void onDeviceInfoReceived(CardReaderDevice device);

        public void onError(CardReaderDevice device, List<ReaderResponse> readerResponses, ReaderError error);

        public void onUpdateFirmwareInfo(CardReaderDevice device, UpdateDatecsFirmwareInfo updateDatecsFirmwareInfo);

        public void onCardStatusResult(CardReaderDevice device, ReaderResponse response);

        public void onWaitingForCardResultDatecs(CardReaderDevice device, Integer cardResult);

        public void onWaitingForCardResultPinPlus(CardReaderDevice device, ReaderResponse response);

        public void onDisplayTextPleaseWait(CardReaderDevice device);

    }

    /**
     * The error is logged even when no listener is set. The listener receives a null response
     * list.
     */
    protected final void onCardReaderError(ReaderError error) {
        Log.e("onError(): " + String.valueOf(error));
        if (mListener != null) {
            Log.e("onError(): " + String.valueOf(error));
            mListener.onError(this, null, error);
        }
    }

    protected Context getContext() {
        return mManager.getContext();
    }

    protected CardReaderManager getManager() {
        return mManager;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        mDeviceVersion = deviceVersion;
    }

    public Integer getDeviceVersionInt() {
        try {
            // Dots are removed before parsing, so "1.2.3" gives 123 and "10.02" gives 1002. A null
            // version or non-digit text is logged and returns null.
            return Integer.parseInt(mDeviceVersion.replace(".", ""));
        } catch (Exception e) {
            Log.e("Failed to parse device version " + mDeviceVersion, e);
            return null;
        }
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }
}
