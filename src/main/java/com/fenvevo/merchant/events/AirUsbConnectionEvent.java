package com.fenvevo.merchant.events;

/**
 * A PIN+ Air is plugged in over USB and the app may use it.
 */
public class AirUsbConnectionEvent {
}
