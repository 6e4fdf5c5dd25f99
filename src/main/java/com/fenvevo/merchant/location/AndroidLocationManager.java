/*
 * Provides the device location from the platform's network and GPS providers. Reads merge the last
 * known fix of each provider into one cached location and keep the newest by its timestamp.
 * Scanning registers one listener on each enabled provider, and its updates feed the same cache.
 * Ending the scan removes the listener from all providers, and the mIsUpdating flag stops a second
 * start from registering again.
 */
package com.fenvevo.merchant.location;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import com.fenvevo.android.logging.Log;

import javax.inject.Inject;

/**
 * Implementation of {@link LocationManager} on the platform's location service (network and GPS
 * providers), for devices without Google Play Services.
 */
public class AndroidLocationManager implements LocationManager {

    /**
     * Minimum time between updates from each provider. The distance filter passed with it is 0, so
     * an update needs no movement.
     */
    private static final long LOCATION_SCAN_INTERVAL = 1000 * 60 * 2; // 2 minutes
    private static final String[] PROVIDERS = {
            android.location.LocationManager.NETWORK_PROVIDER,
            android.location.LocationManager.GPS_PROVIDER
    };

    private final android.location.LocationManager mLocationManager;

    private Location mLatestLocation;

    private boolean mIsUpdating;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLatestLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Inject
    public AndroidLocationManager(android.location.LocationManager locationManager) {
        mLocationManager = locationManager;
    }

    /**
     * Checks whether the network or GPS provider is enabled. There is no dialog to turn them on.
     */
    @Override
    public void areLocationServicesEnabled(LocationStatusListener statusListener, Activity activity) {
        boolean enabled = false;
        for (String provider : PROVIDERS) {
            enabled |= isProviderEnabled(provider);
        }
        // With no dialog to offer, dialogFailed is simply the opposite of enabled. The activity
        // parameter is not used.
        statusListener.onStatus(enabled, !enabled);
    }

    /**
     * Updates the latest location and checks whether one is available
     *
     * @return true if we have a location, false otherwise
     */
    @Override
    public boolean hasRecentLocation() {
        // Goes through getLatestLocation, so each call also refreshes the cache from the
        // providers' last known fixes.
        return getLatestLocation() != null;
    }

    @Override
    public Location getLatestLocation() {
        for (String provider : PROVIDERS) {
            try {
                // A provider that throws is skipped. Without permission, the cached value is
                // returned, which may be null.
                updateLatestLocation(mLocationManager.getLastKnownLocation(provider));
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission, or no such provider on this device
            }
        }
        return mLatestLocation;
    }

    @Override
    public void startLocationScanning() {
        requestLocationUpdates();
    }

    @Override
    public void requestLocationUpdates() {
        if (mIsUpdating) {
            return;
        }

        for (String provider : PROVIDERS) {
            if (isProviderEnabled(provider)) {
                try {
                    mLocationManager.requestLocationUpdates(provider, LOCATION_SCAN_INTERVAL, 0,
                            mLocationListener, Looper.getMainLooper());
                    // Set as soon as any provider accepts the listener. If no provider is enabled
                    // or permitted, it stays false, so a later call tries again.
                    mIsUpdating = true;
                } catch (SecurityException e) {
                    Log.w("No permission for location updates from " + provider);
                }
            }
        }
    }

    @Override
    public void endLocationScanning() {
        if (mIsUpdating) {
            // One call detaches the listener from every provider it was registered with.
            mLocationManager.removeUpdates(mLocationListener);
            mIsUpdating = false;
        }
    }

    private boolean isProviderEnabled(String provider) {
        try {
            return mLocationManager.isProviderEnabled(provider);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // keeps the newest of the known locations
    private synchronized void updateLatestLocation(Location location) {
        // Synchronized so the compare and the replace happen as one step. Null is ignored, and an
        // equal time also replaces, so of two fixes with the same time the later one passed in
        // wins.
        if (location != null && (mLatestLocation == null || location.getTime() >= mLatestLocation.getTime())) {
            mLatestLocation = location;
        }
    }
}
