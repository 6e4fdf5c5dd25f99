package com.fenvevo.readerlib.utils;

import java.util.Locale;

/**
 * Conversions between bytes, hex strings and big-endian numbers.
 */
public final class HexUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    /**
     * @return the bytes as contiguous upper case hex, "" for null
     */
    public static String bsToString(byte[] bs) {
        return bsToString(bs, false);
    }

    /**
     * @param spaced true to separate the bytes by a blank (for reading), false for contiguous hex
     */
    public static String bsToString(byte[] bs, boolean spaced) {
        if (bs == null) {
            return "";
        }
        // Three chars per byte covers the spaced form. The contiguous form needs only two.
        StringBuilder sb = new StringBuilder(bs.length * 3);
        for (int i = 0; i < bs.length; i++) {
            if (spaced && i > 0) {
                sb.append(' ');
            }
            // Masking after the shift keeps sign extension of negative bytes out: 0xF0 gives F and
            // 0.
            sb.append(HEX_DIGITS[(bs[i] >> 4) & 0x0F]).append(HEX_DIGITS[bs[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * @return the hex string, or null for null
     */
    public static String nullSafeBsToString(byte[] bs, boolean spaced) {
        return bs == null ? null : bsToString(bs, spaced);
    }

    /**
     * @param hex hex digits, either case; blanks between bytes are skipped
     */
    public static byte[] stringToBytes(String hex) {
        // Only blanks are removed. Tabs or a 0x prefix fail the digit check and throw.
        String digits = hex.replace(" ", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * @param minLength the result has at least this many bytes
     * @param maxLength and at most this many (higher bytes are cut off)
     * @param bigEndian most significant byte first
     */
    public static byte[] intToBinaryBs(int value, int minLength, int maxLength, boolean bigEndian) {
        int length = 1;
        // Finds the smallest byte count that holds the value, e.g. 2 for 300. The unsigned shift
        // makes negatives take 4.
        while (length < 4 && (value >>> (8 * length)) != 0) {
            length++;
        }
        // Example: 300 (0x012C) with min 1 and max 1 gives the single byte 2C, with the high byte
        // 01 cut off.
        length = Math.min(Math.max(length, minLength), maxLength);
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            // Lengths over four get zero bytes, which go in front when big-endian.
            byte b = (byte) (i < 4 ? value >>> (8 * i) : 0);
            result[bigEndian ? length - 1 - i : i] = b;
        }
        return result;
    }

    /**
     * @return the first {@code length} bytes as a big-endian number
     */
    public static int binaryBsToInt(byte[] bs, int length) {
        int result = 0;
        // Bytes past bs.length are ignored. Beyond four bytes, the first ones shift out of the
        // int.
        for (int i = 0; i < Math.min(length, bs.length); i++) {
            result = (result << 8) | (bs[i] & 0xFF);
        }
        return result;
    }

    /**
     * @return all bytes as a big-endian number
     */
    public static long binaryBsToLong(byte[] bs) {
        long result = 0;
        for (byte b : bs) {
            // Only the last eight bytes survive for longer arrays. An empty array gives 0.
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * @return upper case hex with an even number of digits, e.g. "0A"
     */
    public static String intToHexString(int value) {
        String hex = Integer.toHexString(value).toUpperCase(Locale.ROOT);
        // Negative values give eight digits, e.g. -1 gives FFFFFFFF.
        return hex.length() % 2 == 0 ? hex : "0" + hex;
    }
}
