package com.fenvevo.readerlib.pinplus.transport;

/**
 * The byte pipe to a PIN+ reader.
 */
public interface PinPlusTransport {

    /**
     * @param data a framed message
     */
    void sendData(byte[] data);

    boolean isConnected();

    void cleanup();

    void disconnect();
}
