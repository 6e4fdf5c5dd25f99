package com.fenvevo.readerlib.utils;

/**
 * CRC-16-CCITT (polynomial 0x1021, initial value 0xFFFF, no final xor) as the PIN+ frames carry it.
 */
public class CRC16 {

    private static final int POLYNOMIAL = 0x1021;

    private int mValue = 0xFFFF;

    public void update(byte[] buf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            // Feeds the byte into the high bits, then shifts eight times, most significant bit
            // first.
            mValue ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                mValue = (mValue & 0x8000) != 0 ? (mValue << 1) ^ POLYNOMIAL : mValue << 1;
            }
            // Keeps the register at 16 bits, because the shifts carry into higher bits.
            mValue &= 0xFFFF;
        }
    }

    /**
     * 0xFFFF before any update. The value builds up across calls on the same instance.
     */
    public long getValue() {
        return mValue;
    }

    /**
     * @return the CRC most significant byte first, as it stands in a frame
     */
    public byte[] toByteArray() {
        // Example: CRC 0xABCD gives AB CD here, and CD AB from toInvertedByteArray.
        return new byte[]{(byte) (mValue >> 8), (byte) mValue};
    }

    /**
     * @return the CRC least significant byte first
     */
    public byte[] toInvertedByteArray() {
        return new byte[]{(byte) mValue, (byte) (mValue >> 8)};
    }

    @Override
    public String toString() {
        return String.format("%04X", mValue);
    }
}
