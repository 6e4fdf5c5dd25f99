package com.fenvevo.readerlib.pinplus.util;

import java.io.ByteArrayOutputStream;

/**
 * Encoding of PIN+ frames on the GMX Bluetooth Smart data characteristic. A message ends with the end-of-message
 * marker (EOM) 0x0E 0x0E. So that the marker cannot occur inside a message, every 0x0E of the message is followed by
 * a stuffing byte 0x00. The reader always sends stuffed messages. Firmware with the new EOM support also reads
 * stuffed messages; older firmware takes the bare frame, found by its length header, followed by the EOM.
 */
public final class BtSmartGmxEncodeUtil {

    private static final byte EOM_BYTE = 0x0E;
    private static final byte STUFFING_BYTE = 0x00;

    private BtSmartGmxEncodeUtil() {
    }

    public static byte[] encode(byte[] data, boolean newEOMSupported) {
        // The capacity covers the two EOM bytes and a little stuffing. The stream grows if more is
        // needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 4);
        for (byte b : data) {
            out.write(b);
            // Example: 01 0E 02 becomes 01 0E 00 02 0E 0E with stuffing, and 01 0E 02 0E 0E
            // without.
            if (newEOMSupported && b == EOM_BYTE) {
                out.write(STUFFING_BYTE);
            }
        }
        out.write(EOM_BYTE);
        out.write(EOM_BYTE);
        return out.toByteArray();
    }

    /**
     * @param data a message as received, with or without its EOM
     */
    public static byte[] decode(byte[] data) {
        int length = data.length;
        // The EOM is stripped only when both last bytes are 0x0E. Otherwise the whole input is
        // decoded.
        if (length >= 2 && data[length - 1] == EOM_BYTE && data[length - 2] == EOM_BYTE) {
            length -= 2;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(length);
        for (int i = 0; i < length; i++) {
            out.write(data[i]);
            if (data[i] == EOM_BYTE) {
                // Skips the byte after each 0x0E, so 01 0E 00 02 decodes to 01 0E 02.
                i++;
            }
        }
        return out.toByteArray();
    }
}
