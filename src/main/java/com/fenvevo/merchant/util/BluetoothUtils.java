package com.fenvevo.merchant.util;

import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Bluetooth Smart utilities.
 */
public class BluetoothUtils {

    // advertising data types of service UUID lists
    private static final int AD_TYPE_UUID16_INCOMPLETE = 0x02;
    private static final int AD_TYPE_UUID16_COMPLETE = 0x03;
    private static final int AD_TYPE_UUID128_INCOMPLETE = 0x06;
    private static final int AD_TYPE_UUID128_COMPLETE = 0x07;
    private static final String BASE_UUID_FORMAT = "0000%04x-0000-1000-8000-00805f9b34fb";

    private static final String LENOVO_A3500_MODEL = "Lenovo A3500";

    /**
     * Reads the service UUIDs that a device advertises (16 and 128 bit lists) from its scan record.
     */
    public static List<UUID> parseUUIDs(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<>();
        if (advertisedData == null) {
            return uuids;
        }

        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            if (length == 0 || length > buffer.remaining()) {
                break;
            }
            int type = buffer.get() & 0xFF;
            int dataLength = length - 1;
            switch (type) {
                case AD_TYPE_UUID16_INCOMPLETE:
                case AD_TYPE_UUID16_COMPLETE:
                    while (dataLength >= 2) {
                        uuids.add(UUID.fromString(String.format(Locale.US, BASE_UUID_FORMAT, buffer.getShort() & 0xFFFF)));
                        dataLength -= 2;
                    }
                    break;
                case AD_TYPE_UUID128_INCOMPLETE:
                case AD_TYPE_UUID128_COMPLETE:
                    while (dataLength >= 16) {
                        long leastSignificantBits = buffer.getLong();
                        long mostSignificantBits = buffer.getLong();
                        uuids.add(new UUID(mostSignificantBits, leastSignificantBits));
                        dataLength -= 16;
                    }
                    break;
                default:
                    break;
            }
            buffer.position(buffer.position() + dataLength);
        }
        return uuids;
    }

    /**
     * On the Lenovo A3500 the scan records may lack the reader's service UUIDs (see
     * LenovoA3500BtScanner), so a reader set up before is looked up by a new scan each time.
     */
    public static boolean isBTRescanRequiredForDevice() {
        return Build.MODEL != null && Build.MODEL.startsWith(LENOVO_A3500_MODEL);
    }
}
