/*
 * Builds the transport for a reader, choosing first by reader type and then by connection mode. A
 * GMX reader gets ManchesterTransport over cable or BtSmartGmxTransport over Bluetooth Smart. An
 * AIR reader gets UsbCableTransport over cable or BtSmartAirTransport over Bluetooth Smart. Any
 * other reader type or connection mode throws IllegalStateException.
 */
package com.fenvevo.readerlib.pinplus;

import android.content.Context;

import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.transport.BtSmartGmxTransport;
import com.fenvevo.readerlib.pinplus.transport.ManchesterTransport;
import com.fenvevo.readerlib.pinplus.transport.PinPlusTransport;
import com.fenvevo.readerlib.pinplus.transport.TransportListener;
import com.fenvevo.readerlib.pinplus.transport.UsbCableTransport;

public class TransportFactory {

    public static PinPlusTransport getTransport(
            final Context context,
            final TransportListener transportListener,
            final ReaderParameters readerParameters) {

        final ReaderType readerType = readerParameters.getReaderType();
        // A null reader type throws NullPointerException from the enum switch before any case is
        // checked.
        switch (readerType) {
            case PINPLUS_GMX:
                return getGmxTransport(context, transportListener, readerParameters);
            case PINPLUS_AIR:
                return getAirTransport(context, transportListener, readerParameters);
            default:
                throw new IllegalStateException("Invalid reader type " + readerParameters.getReaderType());
        }
    }

    private static PinPlusTransport getAirTransport(
            final Context context,
            final TransportListener transportListener,
            final ReaderParameters readerParameters) {

        final ConnectionMode connectionMode = readerParameters.getConnectionMode();
        // Only the Bluetooth Smart transport receives readerParameters. The cable transport gets
        // only the context and listener.
        switch (connectionMode) {
            case CABLE:
                return new UsbCableTransport(context, transportListener);
            case BLUETOOTH_SMART:
                return new BtSmartAirTransport(context, transportListener, readerParameters);
            default:
                throw new IllegalStateException("Invalid connection mode " + readerParameters.getConnectionMode());
        }
    }

    private static PinPlusTransport getGmxTransport(
            final Context context,
            final TransportListener transportListener,
            final ReaderParameters readerParameters) {

        final ConnectionMode connectionMode = readerParameters.getConnectionMode();
        // A null connection mode throws NullPointerException, just as a null reader type does in
        // getTransport.
        switch (connectionMode) {
            case CABLE:
                return new ManchesterTransport(context, transportListener, readerParameters);
            case BLUETOOTH_SMART:
                return new BtSmartGmxTransport(context, transportListener, readerParameters);
            default:
                throw new IllegalStateException("Invalid connection mode " + readerParameters.getConnectionMode());
        }
    }
}
