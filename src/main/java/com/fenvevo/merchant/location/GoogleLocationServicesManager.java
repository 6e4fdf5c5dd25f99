package com.fenvevo.merchant.location;

import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.fenvevo.android.logging.Log;

import javax.inject.Inject;

/**
 * Implementation of {@link LocationManager} for Google Play Services
 */
public class GoogleLocationServicesManager implements LocationManager {

    /**
     * 1000 * 60 * 2 = 120000 ms between requested updates.
     */
    private static final long LOCATION_SCAN_INTERVAL = 1000 * 60 * 2; // 2 minutes

    private SettingsClient mSettingsClient;

    private Location mLatestLocation;

    /**
     * Tracks whether mLocationCallback is registered, so updates are never requested twice and
     * never removed when they were not requested.
     */
    private boolean mIsUpdating;

    private FusedLocationProviderClient mFusedLocationProviderClient;

    private LocationCallback mLocationCallback;

    @Inject
    public GoogleLocationServicesManager(SettingsClient settingsClient, FusedLocationProviderClient fusedLocationProviderClient) {
        mSettingsClient = settingsClient;
        mFusedLocationProviderClient = fusedLocationProviderClient;
        // The callback is created once, here, so the same instance passed to
        // requestLocationUpdates can later be passed to removeLocationUpdates.
        setLocationCallback();
    }

    /**
     * Checks if GPS or Network Location is enabled, if not triggers Google Location Settings dialog
     *
     * @param statusListener the listener that handles the result of the check, this would not be the bus!
     * @param activity       used to trigger the location settings dialog from the right surface
     */
    @Override
    public void areLocationServicesEnabled(final LocationStatusListener statusListener, final Activity activity) {
        LocationSettingsRequest request = new LocationSettingsRequest.Builder().addLocationRequest(buildRequest()).build();
        Task<LocationSettingsResponse> task = mSettingsClient.checkLocationSettings(request);

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse result) {
                statusListener.onStatus(result.getLocationSettingsStates().isLocationUsable(), false);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Without an activity, or with an error the user cannot resolve, no dialog can be
                // shown, so this is reported as a dialog failure.
                if (activity != null && exception instanceof ResolvableApiException) {
                    // Set when the resolution dialog could not be shown
                    boolean dialogFailed = false;
                    try {
                        ((ResolvableApiException) exception).startResolutionForResult(activity, 10);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e("Could not show dialog " + e.getMessage());
                        dialogFailed = true;
                    } finally {
                        // Reports unusable even when the dialog did open, because the user's
                        // answer is only known later through the activity result.
                        statusListener.onStatus(false, dialogFailed);
                    }
                } else {
                    statusListener.onStatus(false, true);
                }
            }
        });
    }

    /**
     * Updates the latest location and checks whether one is available
     *
     * @return true if we have a location, false otherwise
     */
    @Override
    public boolean hasRecentLocation() {
        // The query is asynchronous, so this checks the cache as it was before the query, and the
        // first call can return false even if a location arrives shortly after.
        updateLatestLocation();
        return mLatestLocation != null;
    }

    @Override
    public Location getLatestLocation() {
        // When nothing is cached yet, this starts a fetch but can still return null.
        return mLatestLocation != null ? mLatestLocation : updateLatestLocation();
    }


    /**
     * Request Location Updates
     */
    @Override
    public void startLocationScanning() {
        requestLocationUpdates();
    }

    /**
     * Start or continue listening for new locations
     */
    @Override
    public void requestLocationUpdates() {
        // Repeated calls are no-ops while updates are already registered.
        if (mIsUpdating) {
            return;
        }

        mIsUpdating = true;

        LocationRequest request = buildRequest();
        // With a null Looper, callbacks are delivered on the calling thread's Looper, so that
        // thread must have one.
        mFusedLocationProviderClient.requestLocationUpdates(request, mLocationCallback, null /** Looper **/);
    }

    /**
     * Stops listening for location updates
     */
    @Override
    public void endLocationScanning() {
        stopLocationUpdates();
    }

    /**
     * Builds the location request with all the parameters:
     * - PRIORITY_LOW_POWER does not require high accuracy but prioritises better battery efficiency
     * -Interval represents the desired rate at which you prefer to receive location updates
     *
     * @return the location request
     */
    private LocationRequest buildRequest() {
        // The settings check and the update request share this request, so the check matches what
        // is later asked for.
        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        request.setInterval(LOCATION_SCAN_INTERVAL);
        return request;
    }

    /**
     * Removes the location callback from the location provider
     */
    private void stopLocationUpdates() {
        if (mIsUpdating) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            mIsUpdating = false;
        }
    }

    /**
     * Asks for the last location available to the device, which updates the cache once it arrives
     * Location is only taken if the location availability is TRUE
     *
     * @return the location in the cache
     */
    private Location updateLatestLocation() {
        Task<LocationAvailability> locationAvailability = mFusedLocationProviderClient.getLocationAvailability();
        locationAvailability.addOnSuccessListener(new OnSuccessListener<LocationAvailability>() {
            @Override
            public void onSuccess(LocationAvailability availability) {
                // When no location is available, the cache is left as it was, not cleared.
                if (availability.isLocationAvailable()) {
                    mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // getLastLocation can succeed with a null location, which replaces any
                            // cached value with null.
                            mLatestLocation = location;
                        }
                    });
                }
            }
        });
        return mLatestLocation;
    }

    private void setLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {

                // A null result keeps the previous location.
                if (locationResult != null) {
                    mLatestLocation = locationResult.getLastLocation();
                }
            }
        };
    }

    LocationCallback getLocationCallback() {
        return mLocationCallback;
    }
}
