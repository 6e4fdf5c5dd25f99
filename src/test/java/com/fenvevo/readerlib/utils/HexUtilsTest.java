package com.fenvevo.readerlib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The conversions that PIN+ commands are built with (hex text that is parsed back) and that firmware numbers and
 * serial numbers are read with.
 */
public class HexUtilsTest {

    @Test
    public void hexTextRoundTrips() {
        // Spaces are skipped and lower case is read.
        byte[] bytes = HexUtils.stringToBytes("0a ff01");

        assertEquals("0AFF01", HexUtils.bsToString(bytes));
        // True puts a space between the bytes.
        assertEquals("0A FF 01", HexUtils.bsToString(bytes, true));
        // Null gives an empty string, not an exception.
        assertEquals("", HexUtils.bsToString(null));
        assertEquals("0A", HexUtils.intToHexString(10));
    }

    @Test
    public void convertsBigEndianNumbers() {
        // 258 is 0x0102, high byte first.
        assertArrayEquals(new byte[]{0x01, 0x02}, HexUtils.intToBinaryBs(258, 2, 2, true));
        assertArrayEquals(new byte[]{0x00, 0x10}, HexUtils.intToBinaryBs(16, 2, 2, true));
        // Only the first 4 of the 5 bytes are read; 0x7F is left out.
        assertEquals(0x01002508, HexUtils.binaryBsToInt(new byte[]{0x01, 0x00, 0x25, 0x08, 0x7F}, 4));
        assertEquals(0x1CBE991A14L, HexUtils.binaryBsToLong(new byte[]{0x1C, (byte) 0xBE, (byte) 0x99, 0x1A, 0x14}));
        // The byte is read unsigned: (byte) 200 is -56 in Java, and 200 comes back.
        assertEquals(200, HexUtils.byteToInt((byte) 200));
    }
}
