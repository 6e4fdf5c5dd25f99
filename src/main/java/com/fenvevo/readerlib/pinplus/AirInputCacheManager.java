/*
 * Reassembles framed reader messages from a byte stream that arrives in arbitrary chunks. addChunk
 * appends each chunk to a cache, then cuts off as many complete messages as the cache holds and
 * hands each to the listener in arrival order. A trailing partial message stays cached for the
 * next chunk until reset discards it.
 */
package com.fenvevo.readerlib.pinplus;

import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.util.Utils;

import java.util.Arrays;

public class AirInputCacheManager implements CacheManager {
    byte[] mResponseCache;
    MessageListener mMessageListener;

    public AirInputCacheManager(MessageListener messageListener) {
        mMessageListener = messageListener;
        reset();
    }

    @Override
    public void reset() {
        mResponseCache = new byte[0];
    }

    @Override
    public synchronized void addChunk(byte[] chunk) {
        mResponseCache = Utils.concatByteArrays(mResponseCache, chunk);
        checkCacheForMessages();
    }

    private void checkCacheForMessages() {
        while (true) {
            if (mResponseCache.length == 0) {
                return;
            }
            int messageLength = 0;
            try {
                // If the header cannot be parsed yet, the exception is ignored and the length
                // stays 0, so the loop returns and waits for more bytes.
                messageLength = Utils.getPayloadLengthForFramedMessageFromHeader(mResponseCache);
            } catch (PinPlusParseErrorException e) {
            }
            if (messageLength <= 0) {
                return;
            }

            // get expected overall message length
            int expectedMessageLength = messageLength + (Utils.getExpectedCommandHeaderPlusProtocolHeaderLength(mResponseCache) + 3);

            // protected messages carry 4 extra bytes
            if (Utils.isProtected(mResponseCache, true)) {
                // Example: a 10-byte payload with a 5-byte command-plus-protocol header gives 10 +
                // 5 + 3 = 18 bytes, or 22 for a protected message.
                expectedMessageLength += 4;
            }
            if (expectedMessageLength <= 0) {
                return;
            }

            if (mResponseCache.length < expectedMessageLength) {
                return;
            }

            byte[] messageComplete = Arrays.copyOf(mResponseCache, expectedMessageLength);
            // The cache is trimmed before the listener runs, so a listener that calls addChunk
            // again on this thread sees only the remaining bytes.
            mResponseCache = Arrays.copyOfRange(mResponseCache, expectedMessageLength, mResponseCache.length);
            mMessageListener.onMessageComplete(messageComplete);
        }
    }

    public interface MessageListener{
        void onMessageComplete(byte[] message);
    }
}
