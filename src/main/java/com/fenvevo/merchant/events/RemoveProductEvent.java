package com.fenvevo.merchant.events;

/**
 * A product was removed from the catalog.
 */
public class RemoveProductEvent {
}
