package com.fenvevo.merchant.Models;

/**
 * State of a merchant feature in the backend's settings ("on", "off", "unavailable").
 */
public enum FeatureSetting {
    /**
     * The constant names must stay the upper case of the backend's values. Renaming one breaks
     * that mapping.
     */
    ON,
    OFF,
    UNAVAILABLE
}
