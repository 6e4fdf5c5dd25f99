package com.fenvevo.readerlib.model;

/**
 * An error reported by a reader or by its transport.
 */
public interface ReaderError {
    /**
     * The meaning of a code depends on the implementing class.
     */
    int getErrorCode();
}
