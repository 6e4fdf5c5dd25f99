package com.fenvevo.merchant.events;

/**
 * A shelf of the catalog was created, renamed or removed.
 */
public class ShelvesEditedEvent {
}
