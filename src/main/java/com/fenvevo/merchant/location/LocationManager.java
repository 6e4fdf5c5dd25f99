package com.fenvevo.merchant.location;

import android.app.Activity;
import android.location.Location;

/**
 * Source of the device location that is sent with each backend request.
 */
public interface LocationManager {

    /**
     * Checks whether a location can be obtained and reports it to the listener.
     *
     * @param activity used to show a dialog for enabling location services, may be null
     */
    void areLocationServicesEnabled(LocationStatusListener statusListener, Activity activity);

    /**
     * True when a location can be returned right now.
     */
    boolean hasRecentLocation();

    /**
     * @return the latest known location, or null if there is none
     */
    Location getLatestLocation();

    void startLocationScanning();

    /**
     * Continuous updates, until endLocationScanning stops them.
     */
    void requestLocationUpdates();

    /**
     * Stops the updates started by either start method.
     */
    void endLocationScanning();
}
