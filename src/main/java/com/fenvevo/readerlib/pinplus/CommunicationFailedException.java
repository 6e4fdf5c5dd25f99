package com.fenvevo.readerlib.pinplus;

/**
 * Too many NACKs, resends or broken responses: the link to the reader is given up.
 */
public class CommunicationFailedException extends Exception {

    /**
     * This is a checked exception, so callers must catch or declare it.
     */
    public CommunicationFailedException(String message) {
        super(message);
    }
}
