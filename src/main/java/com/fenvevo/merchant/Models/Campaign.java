package com.fenvevo.merchant.Models;

/**
 * The merchant's referral campaign, as the details reply names it ("referral"). The app reads
 * nothing from it but its presence.
 */
public class Campaign {
}
