/*
 * Reads and writes the app's settings in the SharedPreferences taken from CoreState: account data,
 * a generated installation id, per-permission prompt flags and the card reader setup, including
 * the audio link dividers. Every setter commits with apply, which updates the in-memory values at
 * once and writes to disk in the background, so a getter called right after a setter sees the new
 * value. Getters return fixed defaults for keys never written. String setters given null remove
 * the key, so the default comes back.
 */
package com.fenvevo.merchant.managers;

import android.content.SharedPreferences;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.UUID;

/**
 * The app's stored settings: account, device id, permission prompts and the set up card reader,
 * kept in the app's SharedPreferences.
 */
public class PreferencesManager {

    /**
     * These are the names stored on disk; renaming a key loses any value already saved under the
     * old name.
     */
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_EMAIL_ADDRESS = "email_address";
    private static final String KEY_HASHED_PASSWORD = "hashed_password";
    private static final String KEY_DEVICE_UUID = "device_uuid";
    /**
     * Prefix only: the permission name is appended, giving one boolean per permission.
     */
    private static final String KEY_CAN_ASK_PERMISSION = "can_ask_permission_";

    private static final String KEY_GMX_CONNECTION_MODE = "pinplus_gmx_connection_mode";
    private static final String KEY_AIR_CONNECTION_MODE = "pinplus_air_connection_mode";
    private static final String KEY_GMX_BT_SMART_ADDRESS = "pinplus_gmx_bt_smart_address";
    private static final String KEY_AIR_BT_SMART_ADDRESS = "pinplus_air_bt_smart_address";
    /**
     * Prefix only: the reader type's enum name is appended, giving one stored name per reader
     * type.
     */
    private static final String KEY_BT_DEVICE_NAME = "pinplus_bt_device_name_";
    private static final String KEY_AIR_HAS_PIN_PAD = "pinplus_air_has_pin_pad";
    private static final String KEY_THREE_G = "pinplus_three_g";
    private static final String KEY_PIN_LITE = "pinplus_is_pin_lite";
    private static final String KEY_WUBLE = "pinplus_is_wuble";
    private static final String KEY_PIN_CSR = "pinplus_is_pin_csr";
    private static final String KEY_BATTERY_LOW_COUNTER = "pinplus_battery_level_low_counter";
    private static final String KEY_LEAVE_PROTECTED_MODE_COMMAND = "pinplus_leave_protected_mode_command";

    private static final String KEY_MANCHESTER_TX_DIVIDER = "manchester_tx_divider";
    private static final String KEY_MANCHESTER_RX_DIVIDER = "manchester_rx_divider";
    private static final String KEY_MANCHESTER_VOICE_REC = "manchester_use_voice_rec";
    // dividers of the audio link until a speed negotiation has found faster ones
    private static final int DEFAULT_TX_DIVIDER = 20;
    private static final int DEFAULT_RX_DIVIDER = 40;

    private final SharedPreferences mPreferences;

    public PreferencesManager() {
        // CoreState must already hold a SharedPreferences instance when this class is constructed.
        mPreferences = CoreState.Instance().get(SharedPreferences.class);
    }

    // region: generic values

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void setKV(String key, String value) {
        // Passing null as the value removes the key, so later reads return their default.
        mPreferences.edit().putString(key, value).apply();
    }

    // endregion

    // region: account and device

    public void setUserName(String userName) {
        setKV(KEY_USER_NAME, userName);
    }

    public String getEmailAddress() {
        return mPreferences.getString(KEY_EMAIL_ADDRESS, null);
    }

    public String getHashedPassword() {
        return mPreferences.getString(KEY_HASHED_PASSWORD, null);
    }

    /**
     * @return the id of this installation, made on first use and kept
     */
    public synchronized UUID getDeviceUUID() {
        // Synchronized so that two first calls cannot each generate and store a different id.
        // Because apply puts the value in memory before it returns, later reads get the same id
        // even before the disk write ends.
        String uuid = mPreferences.getString(KEY_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            mPreferences.edit().putString(KEY_DEVICE_UUID, uuid).apply();
        }
        // A stored value that is not in UUID form makes fromString throw IllegalArgumentException.
        return UUID.fromString(uuid);
    }

    /**
     * @return false once the user refused a permission for good (no explanation may be shown)
     */
    public Boolean canAskPermission(String permission) {
        // Defaults to true, so a permission that was never refused can still be asked for.
        return mPreferences.getBoolean(KEY_CAN_ASK_PERMISSION + permission, true);
    }

    public void setCanAskPermission(String permission, boolean canAsk) {
        mPreferences.edit().putBoolean(KEY_CAN_ASK_PERMISSION + permission, canAsk).apply();
    }

    // endregion

    // region: card reader

    public ConnectionMode getPinPlusGmxConnectionMode() {
        // Reads NOT_SET until a mode is stored for the GMX reader.
        return getConnectionMode(KEY_GMX_CONNECTION_MODE, ConnectionMode.NOT_SET);
    }

    public void setPinPlusGmxConnectionMode(ConnectionMode connectionMode) {
        setConnectionMode(KEY_GMX_CONNECTION_MODE, connectionMode);
    }

    /**
     * @return the Air's connection: Bluetooth Smart unless it was set up on the cable
     */
    public ConnectionMode getPinPlusAirConnectionMode() {
        return getConnectionMode(KEY_AIR_CONNECTION_MODE, ConnectionMode.BLUETOOTH_SMART);
    }

    public void setPinPlusAirConnectionMode(ConnectionMode connectionMode) {
        setConnectionMode(KEY_AIR_CONNECTION_MODE, connectionMode);
    }

    public String getPinPlusGmxBtSmartAddress() {
        return mPreferences.getString(KEY_GMX_BT_SMART_ADDRESS, null);
    }

    public void setPinPlusGmxBtSmartAddress(String address) {
        setKV(KEY_GMX_BT_SMART_ADDRESS, address);
    }

    public String getPinPlusAirBtSmartAddress() {
        return mPreferences.getString(KEY_AIR_BT_SMART_ADDRESS, null);
    }

    public void setPinPlusAirBtSmartAddress(String address) {
        setKV(KEY_AIR_BT_SMART_ADDRESS, address);
    }

    public String getPinPlusBluetoothDeviceName(ReaderType readerType) {
        // The key is the prefix plus readerType.name(), so a null readerType throws
        // NullPointerException.
        return mPreferences.getString(KEY_BT_DEVICE_NAME + readerType.name(), null);
    }

    public void setPinPlusBluetoothDeviceName(ReaderType readerType, String name) {
        setKV(KEY_BT_DEVICE_NAME + readerType.name(), name);
    }

    public boolean getPinPlusAirHasPinPad() {
        // Defaults to true: an Air reader that is not yet set up is taken to have a PIN pad.
        return mPreferences.getBoolean(KEY_AIR_HAS_PIN_PAD, true);
    }

    public void setPinPlusAirHasPinPad(boolean hasPinPad) {
        mPreferences.edit().putBoolean(KEY_AIR_HAS_PIN_PAD, hasPinPad).apply();
    }

    public boolean isThreeG() {
        return mPreferences.getBoolean(KEY_THREE_G, false);
    }

    public void setThreeG(boolean threeG) {
        mPreferences.edit().putBoolean(KEY_THREE_G, threeG).apply();
    }

    public boolean getPinPlusIsPinLiteReader() {
        return mPreferences.getBoolean(KEY_PIN_LITE, false);
    }

    public void setPinPlusIsPinLiteReader(boolean isPinLite) {
        mPreferences.edit().putBoolean(KEY_PIN_LITE, isPinLite).apply();
    }

    public boolean getPinPlusIsWubleReader() {
        return mPreferences.getBoolean(KEY_WUBLE, false);
    }

    public void setPinPlusIsWubleReader(boolean isWuble) {
        mPreferences.edit().putBoolean(KEY_WUBLE, isWuble).apply();
    }

    public boolean getPinPlusIsPinCSRReader() {
        return mPreferences.getBoolean(KEY_PIN_CSR, false);
    }

    public void setPinPlusIsPinCSRReader(boolean isPinCsr) {
        mPreferences.edit().putBoolean(KEY_PIN_CSR, isPinCsr).apply();
    }

    public int getPinPlusBatteryLevelLowCounter() {
        // Reads 0 when nothing is stored. This class only stores the number; any counting happens
        // in the caller.
        return mPreferences.getInt(KEY_BATTERY_LOW_COUNTER, 0);
    }

    public void setPinPlusBatteryLevelLowCounter(int counter) {
        mPreferences.edit().putInt(KEY_BATTERY_LOW_COUNTER, counter).apply();
    }

    /**
     * @return the command the backend sent for leaving the reader's protected mode, or null
     */
    public String getLeaveProtectedModeCommand() {
        return mPreferences.getString(KEY_LEAVE_PROTECTED_MODE_COMMAND, null);
    }

    public void setLeaveProtectedModeCommand(String command) {
        setKV(KEY_LEAVE_PROTECTED_MODE_COMMAND, command);
    }

    public ManchesterPreferences getManchesterPreferences() {
        // Missing keys fall back to dividers 20 and 40 with voice recognition off, so a fresh
        // install starts on the default audio link settings.
        return new ManchesterPreferences(
                mPreferences.getInt(KEY_MANCHESTER_TX_DIVIDER, DEFAULT_TX_DIVIDER),
                mPreferences.getInt(KEY_MANCHESTER_RX_DIVIDER, DEFAULT_RX_DIVIDER),
                mPreferences.getBoolean(KEY_MANCHESTER_VOICE_REC, false));
    }

    public void setManchesterPreferences(ManchesterPreferences manchesterPreferences) {
        // All three values go through one editor and one apply, so they are written together.
        mPreferences.edit()
                .putInt(KEY_MANCHESTER_TX_DIVIDER, manchesterPreferences.getTxDivider())
                .putInt(KEY_MANCHESTER_RX_DIVIDER, manchesterPreferences.getRxDivider())
                .putBoolean(KEY_MANCHESTER_VOICE_REC, manchesterPreferences.isUseVoiceRec())
                .apply();
    }

    private ConnectionMode getConnectionMode(String key, ConnectionMode defaultMode) {
        String mode = mPreferences.getString(key, null);
        // Stored as the enum name. A stored name that matches no constant makes valueOf throw
        // IllegalArgumentException instead of returning the default.
        return mode != null ? ConnectionMode.valueOf(mode) : defaultMode;
    }

    private void setConnectionMode(String key, ConnectionMode connectionMode) {
        // Null removes the key (see setKV), so the getter returns its default again. For example,
        // clearing the Air mode brings back BLUETOOTH_SMART.
        setKV(key, connectionMode != null ? connectionMode.name() : null);
    }

    // endregion
}
