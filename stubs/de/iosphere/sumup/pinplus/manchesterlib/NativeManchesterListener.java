/*
 * Stand-in for the listener interface of the native Manchester audio modem library
 * (de.iosphere.sumup.pinplus.manchesterlib, a JNI wrapper with a .so that is not available here).
 */
package de.iosphere.sumup.pinplus.manchesterlib;

public interface NativeManchesterListener {

    /**
     * One complete frame received from the reader.
     */
    void onReceived(int tag, byte[] bytes);

    /**
     * The frame given to {@link NativeManchesterWrapper#send(byte[])} has been played out.
     */
    void onSent(int tag);
}
