package com.fenvevo.readerlib.model;

/**
 * The physical link to a reader: the cable (audio jack for GMX and Datecs readers, USB for the Air) or Bluetooth Smart.
 */
public enum ConnectionMode {
    /**
     * One value covers both cable kinds. The reader type tells them apart.
     */
    CABLE,
    BLUETOOTH_SMART,
    NOT_SET
}
