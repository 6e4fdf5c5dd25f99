package com.fenvevo.readerlib.utils.tlv;

/**
 * One BER-TLV data object: its tag bytes and its value.
 */
public class TlvObj {

    private final byte[] mTag;
    private final byte[] mValue;

    public TlvObj(byte[] tag, byte[] value) {
        // The arrays are kept as passed, not copied. Parser hands each object arrays of its own.
        mTag = tag;
        mValue = value;
    }

    /**
     * @return the tag bytes as a big-endian number, e.g. 0xC1 or 0x9F02
     */
    public int getTagAsInteger() {
        int tag = 0;
        for (byte b : mTag) {
            // Masking stops bytes above 0x7F from sign-extending. Example: tag bytes 9F 02 give
            // 0x9F02.
            tag = (tag << 8) | (b & 0xFF);
        }
        return tag;
    }

    public byte[] getValueBytes() {
        return mValue;
    }
}
