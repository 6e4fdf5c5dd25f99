/*
 * Drives a USB link to the reader. The constructor claims interface 1 of the first attached
 * device, then after 50 ms on the main thread marks the link ready, notifies the listener and
 * starts a background reader. The reader thread feeds each bulk read into an AirInputCacheManager,
 * which calls onReceive for each completed message, while sendData writes on the caller's thread.
 * Failures go through cleanup, which clears the ready flag that the reader loop and isConnected
 * read, and then onFatalTransportError is reported.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.pinplus.AirInputCacheManager;
import com.fenvevo.readerlib.pinplus.CacheManager;
import com.fenvevo.readerlib.pinplus.util.PinPlusUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Implementation of possible USB transport for PinPlus
 */
public class UsbCableTransport implements PinPlusTransport {

    private final TransportListener mTransportListener;
    private UsbDeviceConnection mConnection;
    private UsbInterface mUsbInterface;
    private UsbEndpoint mWriteEndpoint;
    private UsbEndpoint mReadEndpoint;
    /**
     * Its backing array is handed directly to bulkTransfer, so a single read is capped at 4096
     * bytes.
     */
    private ByteBuffer mReadBuffer = ByteBuffer.allocate(4096);
    private final Object mReadBufferLock = new Object();

    private CacheManager mCacheManager;
    private Context mContext;

    /**
     * Volatile because the main-thread runnable and cleanup write it while the USB-Receiver thread
     * polls it.
     */
    private volatile boolean mIsTransportReady;

    public UsbCableTransport(final Context context, final TransportListener callback) {
        mTransportListener = callback;
        mContext = context;

        if (prepare()) {
            // start reading after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Must be true before readData starts, or the receiver loop would exit on its
                    // first check.
                    mIsTransportReady = true;
                    mTransportListener.onTransportReady();

                    readData();
                }
            }, 50);
        }
    }

    private boolean prepare() {
        mCacheManager = new AirInputCacheManager(new AirInputCacheManager.MessageListener() {
            @Override
            public void onMessageComplete(byte[] bytes) {
                mTransportListener.onReceive(bytes);
            }
        });

        // UsbManager
        UsbManager usbmanager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // Expects at least one attached device and takes whichever one the device map yields
        // first.
        UsbDevice device = usbmanager.getDeviceList().values().iterator().next();

        // Interface
        mUsbInterface = device.getInterface(1);

        // Endpoints
        mWriteEndpoint = mUsbInterface.getEndpoint(0);
        mReadEndpoint = mUsbInterface.getEndpoint(1);

        //Connection
        mConnection = usbmanager.openDevice(device);
        // The second argument forces the claim, detaching a kernel driver from the interface if
        // needed.
        if (!mConnection.claimInterface(mUsbInterface, true)) {
            Log.e("Cannot claim the interface: " + mUsbInterface);
            onCommunicationFailed();
            return false;
        }
        return true;
    }

    private void readData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int receiveLength;
                while (mIsTransportReady) {
                    if (!PinPlusUtils.isDeviceStillAttached(mContext)) {
                        onCommunicationFailed();
                        break;
                    }
                    // Timeout 0 blocks until data arrives; the buffer position is 0 here, so the
                    // get below copies exactly the bytes just received.
                    receiveLength = mConnection.bulkTransfer(mReadEndpoint, mReadBuffer.array(), mReadBuffer.array().length, 0);
                    if (receiveLength > 0) {
                        byte[] bytes = new byte[receiveLength];
                        mReadBuffer.get(bytes, 0, receiveLength);
                        ((Buffer) mReadBuffer).clear();
                        mCacheManager.addChunk(bytes);
                    } else if (receiveLength < 0 && mIsTransportReady) {
                        onCommunicationFailed();
                        break;
                    }
                }
            }
        }, "USB-Receiver").start();
    }

    @Override
    public synchronized void sendData(byte[] bytes) {
        if(!PinPlusUtils.isDeviceStillAttached(mContext)) {
            onCommunicationFailed();
            return;
        }

        // Drops any partially assembled inbound message before each new command is written.
        mCacheManager.reset();

        final int timeout = 0;
        final int length = bytes.length;
        final int response;
        response = mConnection.bulkTransfer(mWriteEndpoint, bytes, length, timeout);

        // A failed write notifies the listener before cleanup, the reverse of
        // onCommunicationFailed's order.
        if (response == -1) {
            Log.e("Cannot write to target");
            mTransportListener.onFatalTransportError();
            cleanup();
            return;
        }
    }

    private void onCommunicationFailed() {
        Log.e("onCommunicationFailed()");
        // Cleanup runs first, so the listener already sees isConnected() return false.
        cleanup();
        mTransportListener.onFatalTransportError();
    }

    @Override
    public synchronized void cleanup() {
        // Cleared before closing so the receiver loop stops and does not report its next failed
        // read.
        mIsTransportReady = false;
        mConnection.releaseInterface(mUsbInterface);
        mConnection.close();
    }

    @Override
    public boolean isConnected() {
        return mIsTransportReady;
    }

    @Override
    public void disconnect() {

    }
}
