/*
 * Splits an incoming byte stream into messages that end with two consecutive 0x0E bytes. Bytes are
 * buffered across chunks, and the half-seen flag also survives between chunks, so a pair split
 * over two calls still ends a message. Each delivered message includes both 0x0E bytes.
 */
package com.fenvevo.readerlib.pinplus;

import java.io.ByteArrayOutputStream;

public class GmxInputCacheManager implements CacheManager {

    private boolean mFirstHalfofEOMRead;
    private MessageCompleteListener mOnCompleteListener;
    private ByteArrayOutputStream mByteOut;

    public GmxInputCacheManager(MessageCompleteListener onCompleteListener) {
        mOnCompleteListener = onCompleteListener;
        mByteOut = new ByteArrayOutputStream();
    }

    @Override
    public void reset() {
        if (mByteOut != null) {
            mByteOut.reset();
        }
        mFirstHalfofEOMRead = false;
    }

    @Override
    public void addChunk(byte[] chunk) {

        for (int i = 0; i < chunk.length; i++) {
            mByteOut.write(chunk[i]);

            if (chunk[i] == 0x0E) {
                if (mFirstHalfofEOMRead) {
                    mFirstHalfofEOMRead = false;
                    byte[] byteArray = mByteOut.toByteArray();
                    // full message read

                    mByteOut.reset();
                    // notify listener

                    mOnCompleteListener.onMessageComplete(byteArray);

                } else {
                    // first 0x0E was read, set and expect second one
                    mFirstHalfofEOMRead = true;
                }

            } else {
                // Any other byte breaks a pending pair, so 0E 41 0E ends nothing, while 41 0E 0E
                // ends a three-byte message.
                mFirstHalfofEOMRead = false;
            }
        }
    }
}
