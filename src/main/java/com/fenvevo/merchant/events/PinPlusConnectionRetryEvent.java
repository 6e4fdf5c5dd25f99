package com.fenvevo.merchant.events;

/**
 * A failed connection attempt to the PIN+ reader is being retried.
 */
public class PinPlusConnectionRetryEvent {
}
