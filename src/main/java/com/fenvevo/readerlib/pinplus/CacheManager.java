package com.fenvevo.readerlib.pinplus;

/**
 * Reassembles the messages of a transport that delivers its input in chunks.
 */
public interface CacheManager {

    void reset();

    /**
     * A message may span several chunks. Each complete one is handed on whole.
     */
    void addChunk(byte[] chunk);

    interface MessageCompleteListener {
        void onMessageComplete(byte[] message);
    }
}
