/*
 * Runtime permission helpers for the camera, location and microphone. Each request method branches
 * on the "sumup_feature_sumup_2_0" feature flag. When the flag is on, PermissionDialogHelper first
 * shows an explanation dialog, and its Continue button either asks the system or opens the app's
 * settings page. When the flag is off, the system prompt is requested directly. Continue asks the
 * system when shouldShowRequestPermissionRationale is true or when the per-permission flag stored
 * in user preferences by setCanAskPermission allows it; otherwise it sends the user to settings.
 * Results go to the caller's onRequestPermissionsResult with the given request code.
 */
package com.fenvevo.merchant.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.PermissionDialogHelper;
import com.fenvevo.merchant.ui.Interfaces.PermissionExplanationDialogListener;

/**
 * Helper class with Permission related convenience methods.
 */
public class PermissionUtils {

    /**
     * Checks only the CAMERA permission.
     */
    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The fragment variant uses Fragment.requestPermissions, so the result is delivered to the
     * fragment rather than its activity.
     */
    public static void requestCameraPermission(final Fragment fragment, final int requestCode) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            requestPermission(
                fragment,
                requestCode,
                Manifest.permission.CAMERA,
                R.drawable.vector_permission_camera_explanation,
                R.string.sumup_verification_camera_permission_request_title,
                R.string.sumup_camera_permission_request_text);
        } else {
            fragment.requestPermissions(
                new String[]{Manifest.permission.CAMERA},
                requestCode);
        }
    }

    public static void requestCameraPermission(final Activity activity, final int requestCode) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            requestPermission(
                activity,
                requestCode,
                Manifest.permission.CAMERA,
                R.drawable.vector_permission_camera_explanation,
                R.string.sumup_verification_camera_permission_request_title,
                R.string.sumup_camera_permission_request_text);
        } else {
            ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.CAMERA},
                requestCode);
        }
    }

    /**
     * True only when both coarse and fine location are granted.
     */
    public static boolean hasLocationPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests only the first missing permission, coarse before fine. Callers should check
     * hasLocationPermissions first, because calling this with both granted throws.
     */
    public static void requestLocationPermissions(final Activity activity, final int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                requestPermission(
                    activity,
                    requestCode,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    R.drawable.vector_permission_location_explanation,
                    R.string.sumup_location_permission_request_title,
                    R.string.sumup_location_permission_request_text);
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    requestCode);
            }
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                requestPermission(
                    activity,
                    requestCode,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    R.drawable.vector_permission_location_explanation,
                    R.string.sumup_location_permission_request_title,
                    R.string.sumup_location_permission_request_text);
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    requestCode);
            }
        } else {
            throw new IllegalStateException("Permission already granted, should not have been requested");
        }
    }

    /**
     * Checks only the RECORD_AUDIO permission.
     */
    public static boolean hasMicrophonePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static void requestMicrophonePermission(final Activity activity, final int requestCode) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            requestPermission(
                activity,
                requestCode,
                Manifest.permission.RECORD_AUDIO,
                R.drawable.vector_permission_microphone_explanation,
                R.string.sumup_verification_microphone_permission_request_title,
                R.string.sumup_microphone_permission_request_text);
        } else {
            ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.RECORD_AUDIO},
                requestCode);
        }
    }

    /**
     * The fragment variant, with the result delivered to the fragment's
     * onRequestPermissionsResult.
     */
    public static void requestMicrophonePermission(final Fragment fragment, final int requestCode) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            requestPermission(
                fragment,
                requestCode,
                Manifest.permission.RECORD_AUDIO,
                R.drawable.vector_permission_microphone_explanation,
                R.string.sumup_verification_microphone_permission_request_title,
                R.string.sumup_microphone_permission_request_text);
        } else {
            fragment.requestPermissions(
                new String[]{Manifest.permission.RECORD_AUDIO},
                requestCode);
        }
    }

    /**
     * Shows the explanation dialog first. The system prompt or the settings screen opens only
     * after the user presses Continue.
     */
    private static void requestPermission(final Activity activity,
                                          final int requestCode,
                                          final String permission,
                                          @DrawableRes final int explanationIcon,
                                          @StringRes final int title,
                                          @StringRes final int explanationMessage) {
        PermissionDialogHelper.showPermissionExplanationDialog(
            activity,
            new PermissionExplanationDialogListener() {

                @Override
                public void onPermissionContinueButtonClicked() {
                    // The system prompt is used when a rationale can be shown or the stored flag
                    // allows asking. Otherwise the user is sent to the app's settings, where the
                    // permission can be granted by hand.
                    if (canShowExplanation(activity, permission)
                        || getCanAskPermission(permission)) {
                        // From Android 8.0 only explicitly requested permissions of a group are
                        // granted. Location requests on those versions therefore name both fine
                        // and coarse, so either one brings both.
                        ActivityCompat.requestPermissions(
                            activity,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                && (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                                || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
                                ? new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION}
                                : new String[]{permission},
                            requestCode);
                    } else {
                        startSettingsActivity(activity);
                    }
                }
            },
            explanationIcon,
            title,
            explanationMessage);
    }

    /**
     * Unlike the activity variant, this one requests only the single permission, even for location
     * on Android 8.0 and above.
     */
    private static void requestPermission(final Fragment fragment,
                                          final int requestCode,
                                          final String permission,
                                          @DrawableRes final int explanationIcon,
                                          @StringRes final int title,
                                          @StringRes final int explanationMessage) {
        PermissionDialogHelper.showPermissionExplanationDialog(
            fragment.getActivity(),
            new PermissionExplanationDialogListener() {

                @Override
                public void onPermissionContinueButtonClicked() {
                    // The rationale check runs against the fragment's current host activity.
                    if (canShowExplanation(fragment.getActivity(), permission)
                        || getCanAskPermission(permission)) {
                        fragment.requestPermissions(
                            new String[]{permission},
                            requestCode);
                    } else {
                        startSettingsActivity(fragment.getActivity());
                    }
                }
            },
            explanationIcon,
            title,
            explanationMessage);
    }

    /**
     * Opens the system details screen for this app's own package. If no activity handles it, the
     * failure is logged, not thrown.
     */
    public static void startSettingsActivity(Activity activity) {
        final Intent applicationSettingsIntent = new Intent();
        applicationSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        applicationSettingsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(applicationSettingsIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("Could not start Settings app.", e);
        }
    }

    public static void setCanAskPermission(Activity activity, String permission) {
        // Stores whether a rationale could be shown right now as the can-ask flag for this
        // permission. That value is read later by getCanAskPermission in the dialog's Continue
        // handler.
        boolean explanationNeeded = canShowExplanation(activity, permission);
        CoreState.Instance().getUserPreferences().setCanAskPermission(permission, explanationNeeded);
    }

    private static Boolean getCanAskPermission(String permission) {
        // Reads the per-permission can-ask flag from user preferences, as last written by
        // setCanAskPermission.
        return CoreState.Instance().getUserPreferences().canAskPermission(permission);
    }

    private static Boolean canShowExplanation(Activity activity, String permission) {
        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Fine location is mapped to coarse, so both location permissions share the same
            // rationale answer.
            permission = Manifest.permission.ACCESS_COARSE_LOCATION;
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
