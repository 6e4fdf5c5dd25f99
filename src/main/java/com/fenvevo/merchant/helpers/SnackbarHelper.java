/*
 * Builds snackbars with white message text: an indefinite no-connection snackbar with a retry
 * action, and a long one for any string resource. Both recolor the text by finding the material
 * snackbar_text view inside the snackbar's layout.
 */
package com.fenvevo.merchant.helpers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.fenvevo.merchant.R;

public class SnackbarHelper {

    public static void getNoConnectionSnackbar(View view, View.OnClickListener retryOnClickListener) {
        // Builds the snackbar and shows it at once without returning it, so nothing is kept for
        // dismissing it later; createNoConnectionSnackBar returns the instance instead.
        createNoConnectionSnackBar(view, retryOnClickListener).show();
    }

    public static Snackbar createNoConnectionSnackBar(View view, View.OnClickListener retryOnClickListener) {
        // LENGTH_INDEFINITE keeps the snackbar on screen until it is dismissed or the retry action
        // is tapped.
        Snackbar  snackbar = Snackbar.make(view, R.string.sumup_connection_lost, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.sumup_btn_retry, retryOnClickListener);
        setSnackBarTextColor(snackbar, view.getResources().getColor(R.color.sumup_white));

        return snackbar;
    }

    public static Snackbar createSnackBarLong(View view, int resoureId) {
        final Snackbar snackbar = Snackbar.make(view, resoureId, Snackbar.LENGTH_LONG);
        int textColorResouceId = R.color.sumup_white;
        final Context context = view.getContext();
        setSnackBarTextColor(snackbar, ContextCompat.getColor(context, textColorResouceId));
        return snackbar;
    }

    private static void setSnackBarTextColor(Snackbar snackbar, int color) {
        // Relies on the material library's snackbar_text id being present in the snackbar view.
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextColor(color);
    }

}
