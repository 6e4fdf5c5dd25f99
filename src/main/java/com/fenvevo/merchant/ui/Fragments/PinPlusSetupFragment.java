/*
 * Base for reader-setup screens. It adds an optional close button, reports each screen to the host
 * activity and routes connection attempts through that activity. Every call casts getActivity() to
 * PinPlusSetupActivity, so subclasses work only inside that host. attemptConnection first asks for
 * the microphone when a GMX reader is to be used over cable. The permission result either retries
 * the connection or, when refused, backs out or explains the need, depending on the feature flag.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.PermissionUtils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

public abstract class PinPlusSetupFragment extends SetupFragment {

    /**
     * Read in onCreateView, so setShowCloseButton has an effect only when it is called before the
     * view is created.
     */
    private boolean mShowCloseButton = true;

    /**
     * Request code sent with the microphone request and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_MICROPHONE_PERMISSION = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = super.onCreateView(inflater, container, savedInstanceState);

        if (mShowCloseButton) {
            getLayoutInflater(savedInstanceState).inflate(R.layout.button_close, (ViewGroup) baseView);

            baseView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close acts like the back key and leaves the choice of the next screen to the
                    // activity.
                    getActivity().onBackPressed();
                }
            });
        }

        // Store screen in parent activity
        ((PinPlusSetupActivity) getActivity()).setLastScreen(getClass().getCanonicalName());

        return baseView;
    }

    public void attemptConnection(ConnectionMode connectionMode) {
        // Only a GMX reader over cable needs the microphone; every other combination connects
        // straight away.
        if (getReaderType() == ReaderType.PINPLUS_GMX &&
                connectionMode == ConnectionMode.CABLE &&
                !PermissionUtils.hasMicrophonePermission(getActivity())) {
            // The connection waits here; the result handler calls attemptConnection again once the
            // permission is granted.
            PermissionUtils.requestMicrophonePermission(this, REQUEST_MICROPHONE_PERMISSION);
        } else {
            ((PinPlusSetupActivity) getActivity()).setConnectionMode(connectionMode);
            ((PinPlusSetupActivity) getActivity()).handleConnectionRequest();
        }
    }

    protected void resetFragmentCounter() {
        ((PinPlusSetupActivity) getActivity()).resetFragmentCounter();
    }

    public ConnectionMode getConnectionMode() {
        return ((PinPlusSetupActivity) getActivity()).getConnectionMode();
    }

    public ReaderType getReaderType() {
        return ((PinPlusSetupActivity) getActivity()).getReaderType();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MICROPHONE_PERMISSION: {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The retry goes through the permission check again, which now passes and
                    // starts the connection.
                    attemptConnection(ConnectionMode.CABLE);
                } else {
                    // With the flag on, the denial is recorded through setCanAskPermission and the
                    // screen is left; otherwise a dialog explains why the permission is needed.
                    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                        PermissionUtils.setCanAskPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
                        getActivity().onBackPressed();
                    } else {
                        showMicrophonePermissionExplanation();
                    }
                }
                return;
            }
        }
    }

    private void showMicrophonePermissionExplanation() {
        // Final so the click listener can read it. True means the system will still show its
        // prompt, so OK asks again; false sends the user to the app settings instead.
        final boolean canShowExplanation = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO);
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.sumup_microphone_permission_request_text)
                .setPositiveButton(canShowExplanation ? R.string.sumup_btn_ok : R.string.sumup_app_permission_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (canShowExplanation) {
                            PermissionUtils.requestMicrophonePermission(getActivity(), REQUEST_MICROPHONE_PERMISSION);
                        } else {
                            PermissionUtils.startSettingsActivity(getActivity());
                        }
                    }
                })
                .setNeutralButton(R.string.sumup_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel closes the dialog and leaves the screen; because the dialog is
                        // not cancelable, this button is the only other way out.
                        dialog.dismiss();
                        getActivity().onBackPressed();
                    }
                })
                .setCancelable(false)
                .show();
    }

    public void setShowCloseButton(boolean showCloseButton) {
        this.mShowCloseButton = showCloseButton;
    }
}
