/*
 * Checks that the TLV parser reads one- and two-byte tags and multi-byte lengths, and rejects a
 * value that runs past the input's end.
 */
package com.fenvevo.readerlib.utils.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.utils.HexUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ParserTest {

    @Test
    public void parsesOneAndTwoByteTagsAndLongLengths() {
        byte[] longValue = new byte[130];
        Arrays.fill(longValue, (byte) 0x11);

        // C1 01 01 is tag C1, length 1; 9F has all five low bits set, so the tag goes on into 02;
        // in DF01 81 82, 0x81 says one length byte follows, 0x82 = 130.
        List<TlvObj> tlvs = Parser.parse(HexUtils.stringToBytes("C10101" + "9F0203000042" + "DF018182" + HexUtils.bsToString(longValue)));

        assertEquals(3, tlvs.size());
        assertEquals(0xC1, tlvs.get(0).getTagAsInteger());
        assertEquals(0x9F02, tlvs.get(1).getTagAsInteger());
        assertArrayEquals(HexUtils.stringToBytes("000042"), tlvs.get(1).getValueBytes());
        assertEquals(0xDF01, tlvs.get(2).getTagAsInteger());
        assertArrayEquals(longValue, tlvs.get(2).getValueBytes());
    }

    @Test(expected = PinPlusParseErrorException.class)
    public void rejectsValueRunningPastTheEnd() {
        // The length says 5, but only 4 value bytes follow.
        Parser.parse(HexUtils.stringToBytes("C10501020304"));
    }
}
