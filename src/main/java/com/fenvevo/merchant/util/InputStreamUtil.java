package com.fenvevo.merchant.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads streams into byte arrays.
 */
public class InputStreamUtil {

    private static final int BUFFER_SIZE = 8192;

    /**
     * @return all remaining bytes of the stream
     */
    public static byte[] getBytesFromInputStream(InputStream inputStream) throws IOException {
        return getBytesFromInputStream(inputStream, Integer.MAX_VALUE);
    }

    /**
     * @return the next {@code maxBytes} bytes of the stream, fewer only at its end (none when
     * the stream is at its end)
     */
    public static byte[] getBytesFromInputStream(InputStream inputStream, int maxBytes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int remaining = maxBytes;
        while (remaining > 0) {
            int read = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read == -1) {
                break;
            }
            bytes.write(buffer, 0, read);
            remaining -= read;
        }
        return bytes.toByteArray();
    }
}
