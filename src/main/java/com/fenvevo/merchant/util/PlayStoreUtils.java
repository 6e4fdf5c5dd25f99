/*
 * Builds update prompts that send the user to this app's store listing. Both dialog builders
 * return an AlertDialog without showing it, so the caller must call show(). Their update button
 * shares one listener, which opens the store by package name and falls back to a web page when no
 * app handles the market scheme.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.R;

public class PlayStoreUtils {

    /**
     * Offers only the update button, with no "later" choice; the dialog is created here but not
     * shown.
     */
    public static AlertDialog showForcedUpdateDialog(final Activity activity, String message) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNeutralButton(R.string.sumup_update_now, getUpdateDialogOnClickListener(activity))
                .create();
    }

    public static AlertDialog showUpdateDialog(final Activity activity, String message) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.sumup_update_now, getUpdateDialogOnClickListener(activity))
                .setNegativeButton(R.string.sumup_btn_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The later button only closes the dialog and changes no other state.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
    }

    private static DialogInterface.OnClickListener getUpdateDialogOnClickListener(final Activity activity) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToPlaystore(activity);
            }
        };
    }

    /**
     * Tries the market: URI first. If startActivity throws ActivityNotFoundException, the same
     * package id goes into a Play Store web link opened through UrlUtils.openUrl, which shows a
     * message when no browser can take it.
     */
    private static void goToPlaystore(final Activity activity) {
        try {
            final Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName()));
            activity.startActivity(i);
        } catch (ActivityNotFoundException ex) {
            // no app handles the market link, so open the store page in a browser
            UrlUtils.openUrl(activity, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getApplicationContext().getPackageName()));
        }
    }
}
