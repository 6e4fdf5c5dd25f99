/*
 * Immutable snapshot of an upload's progress. For example, 512 bytes sent of 2048 total means a
 * quarter is done.
 */
package com.fenvevo.readerlib.model;

/**
 * Progress of a Datecs firmware upload.
 */
public class UpdateDatecsFirmwareInfo {

    private final int mBytesSent;
    private final int mTotalBytes;

    public UpdateDatecsFirmwareInfo(int bytesSent, int totalBytes) {
        mBytesSent = bytesSent;
        mTotalBytes = totalBytes;
    }

    public int getBytesSent() {
        return mBytesSent;
    }

    public int getTotalBytes() {
        return mTotalBytes;
    }
}
