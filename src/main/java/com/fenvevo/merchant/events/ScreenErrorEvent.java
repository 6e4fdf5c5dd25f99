package com.fenvevo.merchant.events;

/**
 * A checkout screen sent by the backend could not be shown; the running transaction is dropped.
 */
public class ScreenErrorEvent {
}
