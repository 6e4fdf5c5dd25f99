package com.fenvevo.readerlib.pinplus.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ChunkUtil {

    private ChunkUtil() {
    }

    /**
     * Splits data into pieces of at most chunkSize bytes (the last one may be shorter).
     */
    public static List<byte[]> chunk(byte[] data, int chunkSize) {
        // Empty data gives an empty list, and chunkSize must be positive. Example: 10 bytes at
        // size 4 give pieces of 4, 4 and 2.
        List<byte[]> chunks = new ArrayList<>();
        for (int start = 0; start < data.length; start += chunkSize) {
            chunks.add(Arrays.copyOfRange(data, start, Math.min(data.length, start + chunkSize)));
        }
        return chunks;
    }
}
