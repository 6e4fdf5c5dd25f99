package com.fenvevo.merchant.events;

/**
 * The checkout is over; the shopping bag is emptied.
 */
public class ClearShoppingBagEvent {
}
