/*
 * Stand-in for com.datecs.audioreader.AudioReaderException of the Datecs audio-jack reader SDK (not available
 * here): a reader command that the reader answered with an error status.
 */
package com.datecs.audioreader;

import java.io.IOException;

public class AudioReaderException extends IOException {

    private final int mStatusCode;

    public AudioReaderException(String message, int statusCode) {
        super(message + " (status " + statusCode + ")");
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
