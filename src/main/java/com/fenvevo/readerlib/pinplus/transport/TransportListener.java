package com.fenvevo.readerlib.pinplus.transport;

/**
 * Callbacks from a transport to its controller.
 */
public interface TransportListener {

    /**
     * @param data one complete framed message from the reader
     */
    void onReceive(byte[] data);

    void onTransportReady();

    void onTransportDisconnected();

    void onTransportError();

    void onFatalTransportError();

    void onMessageSent();

    /**
     * The transport arms and cancels, through these two calls, a timeout that the listener owns.
     */
    void installInitTimeout();

    void cancelInitTimeout();
}
