package com.fenvevo.merchant.location;

/**
 * Result of {@link LocationManager#areLocationServicesEnabled}.
 */
public interface LocationStatusListener {

    /**
     * @param locationUsable true if a location can be obtained
     * @param dialogFailed   true if location services are off and no dialog could be shown to
     *                       turn them on
     */
    void onStatus(boolean locationUsable, boolean dialogFailed);
}
