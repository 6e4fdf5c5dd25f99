package com.fenvevo.merchant.Models;

/**
 * A downloaded firmware file and its signature (null when the file has none).
 */
public class FirmwareBytes {

    private final byte[] mSignatureBytes;
    private final byte[] mBinaryBytes;

    /**
     * The arrays are kept as given, not copied. signatureBytes may be null; binaryBytes has no
     * check either.
     */
    public FirmwareBytes(byte[] signatureBytes, byte[] binaryBytes) {
        mSignatureBytes = signatureBytes;
        mBinaryBytes = binaryBytes;
    }

    public byte[] getSignatureBytes() {
        return mSignatureBytes;
    }

    public byte[] getBinaryBytes() {
        return mBinaryBytes;
    }
}
