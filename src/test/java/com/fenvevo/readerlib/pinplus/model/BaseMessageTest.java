/*
 * Checks the PIN+ frame format on its own. It builds a framed command and parses it back, and
 * verifies the checksum against a known value. It also rejects damaged frames and recognises ACK,
 * NACK and protected messages.
 */
package com.fenvevo.readerlib.pinplus.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.CRC16;
import com.fenvevo.readerlib.utils.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * PIN+ framing: STX, length, sequence number, payload, CRC-16-CCITT (big-endian), ETX.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseMessageTest {

    @Test
    public void framesCommandAndParsesItBack() {
        // The FF in the command's third byte is a slot: framing writes sequence number 9 there, so
        // the frame starts 02 00 03 09 01 FE 05.
        byte[] frame = Utils.getFramedCommand(HexUtils.stringToBytes("0003FF01FE05"), 9);

        // These fourteen hex digits are STX followed by the six command bytes; the CRC comes after
        // them.
        assertEquals("0200030901FE05", HexUtils.bsToString(frame).substring(0, 14));
        assertEquals(0x03, frame[frame.length - 1]);
        BaseMessage message = new BaseMessage(frame, true);
        assertEquals(9, message.getSequenceNumber());
        assertEquals(0x01, message.getModuleId());
        assertEquals(0xFE, message.getCommandId());
        // Removing the frame gives back the command with the sequence number already written in.
        assertArrayEquals(HexUtils.stringToBytes("00030901FE05"), Utils.removeFrame(frame));
    }

    @Test
    public void checksumIsCcittBigEndian() {
        CRC16 crc = new CRC16();
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        crc.update(data, 0, data.length);

        // "123456789" is the usual CRC check input, and 0x29B1 is its result for the CCITT variant
        // that starts from 0xFFFF.
        assertEquals(0x29B1, crc.getValue());
        assertArrayEquals(new byte[]{0x29, (byte) 0xB1}, crc.toByteArray());
    }

    @Test
    public void rejectsDamagedFrames() {
        byte[] frame = Utils.getFramedCommand(HexUtils.stringToBytes("0003FF01FE05"), 9);
        // Byte 6 is the last command byte, 05. Flipping one of its bits leaves the length intact
        // and breaks only the CRC.
        frame[6] ^= 0x10;
        assertParseError(frame, "CRC16 mismatch");
        frame[6] ^= 0x10;
        // With the bit restored, overwriting the closing 03 makes the frame fail as a length
        // mismatch instead.
        frame[frame.length - 1] = 0x00;
        assertParseError(frame, "Length mismatch");
    }

    @Test
    public void recognisesAckNackAndProtectedMessages() {
        // These are parsed without a frame. ACK and NACK differ only in their last two bytes, 0000
        // versus FFF8.
        assertTrue(new BaseMessage(HexUtils.stringToBytes("00040780010000"), false).isAck());
        assertTrue(new BaseMessage(HexUtils.stringToBytes("0004078001FFF8"), false).isNack());
        BaseMessage message = new BaseMessage(HexUtils.stringToBytes("8002075A030311223344"), false);
        assertTrue(message.isProtectedMessage());
        // The random server number, 0x5A, is the byte right after sequence number 07.
        assertEquals(0x5A, message.getRandomServerNumber());
    }

    private static void assertParseError(byte[] frame, String reason) {
        try {
            new BaseMessage(frame, true);
            fail("Parsed a damaged frame");
        } catch (PinPlusParseErrorException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(reason));
        }
    }
}
