package com.fenvevo.merchant.events;

/**
 * A product of the catalog was created or changed.
 */
public class ProductEditedEvent {
}
