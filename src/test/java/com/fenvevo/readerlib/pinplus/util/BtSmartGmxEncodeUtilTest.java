package com.fenvevo.readerlib.pinplus.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenvevo.readerlib.pinplus.GmxInputCacheManager;
import com.fenvevo.readerlib.utils.HexUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * GMX Bluetooth Smart encoding: a frame with 0x0E bytes, sent in 20-byte chunks, is reassembled at its end-of-message
 * marker by GmxInputCacheManager and decoded back.
 */
public class BtSmartGmxEncodeUtilTest {

    @Test
    public void encodedFrameIsReassembledAndDecoded() {
        // A payload full of 0x0E bytes, framed with the same byte value passed in.
        byte[] frame = Utils.getFramedCommand(HexUtils.stringToBytes("0014FF01FE0E0E0E0E0E0E0E0E0E0E0E0E0E0E0E0E0E0E"), 0x0E);
        final List<byte[]> messages = new ArrayList<>();
        GmxInputCacheManager cache = new GmxInputCacheManager(new GmxInputCacheManager.MessageCompleteListener() {
            @Override
            public void onMessageComplete(byte[] message) {
                messages.add(message);
            }
        });

        // Each 20-byte chunk goes in on its own, as it would arrive over the link.
        for (byte[] chunk : ChunkUtil.chunk(BtSmartGmxEncodeUtil.encode(frame, true), 20)) {
            cache.addChunk(chunk);
        }

        // Exactly one message from all the chunks; an early or missing end would give two or none.
        assertEquals(1, messages.size());
        // Decoding undoes the encoding down to the framed command, byte for byte.
        assertArrayEquals(frame, BtSmartGmxEncodeUtil.decode(messages.get(0)));
    }
}
