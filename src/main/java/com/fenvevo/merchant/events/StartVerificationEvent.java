package com.fenvevo.merchant.events;

/**
 * The merchant is asked to verify the account (posted sticky for the dashboard).
 */
public class StartVerificationEvent {
}
