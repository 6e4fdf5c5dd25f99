package com.fenvevo.readerlib.utils.tlv;

import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parser for a flat sequence of BER-TLV data objects.
 */
public final class Parser {

    /**
     * Only static methods; the class is never instantiated.
     */
    private Parser() {
    }

    /**
     * @throws PinPlusParseErrorException if an object runs past the end of the data
     */
    public static List<TlvObj> parse(byte[] data) {
        // Empty input gives an empty list. Objects come back in input order, each holding its own
        // copy of the tag and value bytes.
        List<TlvObj> result = new ArrayList<>();
        int pos = 0;
        while (pos < data.length) {
            // tag: more bytes follow when the low five bits are all set, then while bit 8 is set
            int tagStart = pos;
            if ((data[pos++] & 0x1F) == 0x1F) {
                // A tag that runs to the end of the data stops here, and the check below then
                // rejects it as having no length.
                while (pos < data.length && (data[pos++] & 0x80) != 0) {
                    // subsequent tag byte
                }
            }
            byte[] tag = Arrays.copyOfRange(data, tagStart, pos);
            if (pos >= data.length) {
                throw new PinPlusParseErrorException("TLV without length at " + tagStart, data);
            }
            // length: short form below 0x80, else the low bits give the number of length bytes
            int length = data[pos++] & 0xFF;
            // Example: 0x82 0x01 0x00 gives count 2 and length 0x0100 = 256. A lone 0x80 gives
            // count 0 and length 0.
            if ((length & 0x80) != 0) {
                int count = length & 0x7F;
                length = 0;
                for (int i = 0; i < count; i++) {
                    if (pos >= data.length) {
                        throw new PinPlusParseErrorException("TLV length truncated at " + tagStart, data);
                    }
                    length = (length << 8) | (data[pos++] & 0xFF);
                }
            }
            // Four length bytes can set the sign bit, so a negative length is rejected here.
            // Comparing against data.length - pos cannot overflow the way pos + length could.
            if (length < 0 || length > data.length - pos) {
                throw new PinPlusParseErrorException("TLV value truncated at " + tagStart, data);
            }
            result.add(new TlvObj(tag, Arrays.copyOfRange(data, pos, pos + length)));
            pos += length;
        }
        return result;
    }
}
