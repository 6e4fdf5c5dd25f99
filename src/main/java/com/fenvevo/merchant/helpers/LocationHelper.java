/*
 * Shows dialogs for a missing geolocation and checks whether the fused location library is on the
 * classpath.
 */
package com.fenvevo.merchant.helpers;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.Utils;

public class LocationHelper
{
    public static void showLocationDialog(final Context context)
    {
        // A plain message with no actions.
        Utils.showMessage(context,
                          context.getString(R.string.sumup_err_no_recent_geo_location_received),
                          context.getString(R.string.sumup_geolocation_unavailable_title));
    }

    public static void showLocationDialogForAffiliate(final Context context,
                                                      final Runnable cancelAction,
                                                      final Runnable retryAction)
    {
        // setCancelable(false) stops the back key and outside touches from closing the dialog, so
        // only its two buttons close it.
        new AlertDialog.Builder(context)
                .setTitle(Utils.getString(R.string.sumup_geolocation_unavailable_title))
                .setMessage(Utils.getString(R.string.sumup_err_no_recent_geo_location_received))
                .setNegativeButton(R.string.sumup_btn_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i)
                    {
                        // Either action may be null; the button then only closes the dialog.
                        if(cancelAction != null)
                        {
                            cancelAction.run();
                        }
                    }
                })
                .setPositiveButton(R.string.sumup_button_retry, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i)
                    {
                        // The dialog is closed before retryAction runs.
                        dialogInterface.dismiss();
                        if(retryAction != null)
                        {
                            retryAction.run();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    public static boolean hasGoogleLocationServicesAPI()
    {
        try
        {
            // The class is looked up by name, so its absence gives false instead of a link error.
            Class.forName("com.google.android.gms.location.FusedLocationProviderClient");
            return true;
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
