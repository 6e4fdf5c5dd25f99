/*
 * Shows a non-cancellable alert with the given icon, title and message and a single OK button.
 * Pressing OK calls the listener, which goes on to the system permission request.
 */
package com.fenvevo.merchant.helpers;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Interfaces.PermissionExplanationDialogListener;

/**
 * Explains why the app needs a permission before the system asks for it.
 */
public class PermissionDialogHelper {

    public static void showPermissionExplanationDialog(final Activity activity,
                                                       final PermissionExplanationDialogListener listener,
                                                       @DrawableRes final int icon,
                                                       @StringRes final int title,
                                                       @StringRes final int message) {
        // A missing or finishing activity gets no dialog, and then the listener is never called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // With cancelling turned off, back and outside touches do not close the dialog, so OK is
        // the only way out and it always leads to the listener.
        new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.sumup_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is not checked for null, so callers must pass one.
                        listener.onPermissionContinueButtonClicked();
                    }
                })
                .show();
    }
}
