/*
 * Parses PIN+ device-info answers into CardReaderDeviceInfo and checks that short or truncated
 * answers throw. Each answer is a seven-byte header followed by tag, length and value blocks, and
 * the assertions tie each block to the value it yields.
 */
package com.fenvevo.readerlib.pinplus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.utils.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinPlusDeviceInfoTest {

    /**
     * An AIR reader set to cable mode; the device name still comes out as air.
     */
    private static final ReaderParameters AIR_OVER_CABLE = new ReaderParameters.Builder()
            .setReaderType(ReaderType.PINPLUS_AIR).setConnectionMode(ConnectionMode.CABLE).create();

    @Test
    public void readsSerialFirmwareAndBattery() {
        // serial 1234567 shifted by two with parity bits 01; battery 55 %
        byte[] response = HexUtils.stringToBytes("001E0301010000" + "C10401002508" + "CE0401000101"
                + "C7060000004B5A1D" + "CC0137" + "CB0101");

        CardReaderDeviceInfo info = new PinPlusDeviceInfo(new ReaderResponse(response)).getCardReaderDeviceInfo(AIR_OVER_CABLE);

        assertEquals("000001234567", info.getSerialNumber());
        assertEquals("1.0.37.8", info.getFirmwareVersionString());
        assertEquals(Integer.valueOf(0x01002508), info.getFirmwareVersionInt());
        assertEquals(Integer.valueOf(0x01000101), info.getBaseFirmwareVersion());
        assertEquals(55, info.getBatteryLevel());
        assertEquals("air", info.getDeviceName());
    }

    @Test
    public void isNoBornDeviceWithoutLinkModuleState() {
        // no link module state, then an empty one
        assertFalse(new PinPlusDeviceInfo(new ReaderResponse(HexUtils.stringToBytes("000A0301010000" + "C10401002508")))
                .isBornDevice());
        // A CB block of length zero counts as no state, the same as having no block.
        assertFalse(new PinPlusDeviceInfo(new ReaderResponse(HexUtils.stringToBytes("000C0301010000" + "C10401002508"
                + "CB00"))).isBornDevice());
    }

    @Test
    public void rejectsShortAndTruncatedAnswers() {
        // In the answers that parse, the second byte counts the bytes after the third (0x1E for 30
        // of 33). Here it claims 4, but only 3 follow.
        assertParseError(HexUtils.stringToBytes("000403010100"));
        // Here the length fits, but the C1 block declares four value bytes and only two follow.
        assertParseError(HexUtils.stringToBytes("00080301010000C1040102"));
    }

    private static void assertParseError(byte[] response) {
        try {
            new PinPlusDeviceInfo(new ReaderResponse(response));
            fail("Parsed a broken device info");
        } catch (PinPlusParseErrorException e) {
            // The exception must carry the data it failed on.
            assertNotNull(e.getData());
        }
    }
}
