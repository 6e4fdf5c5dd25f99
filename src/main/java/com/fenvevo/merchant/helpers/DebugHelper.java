package com.fenvevo.merchant.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import com.fenvevo.android.logging.Log;

/**
 * Shows diagnostic messages on screen in debuggable builds only; other builds just log them.
 */
public class DebugHelper {

    public static void showDebugMessage(final Context context, final String message) {
        Log.d(message);
        // The debuggable flag is read from the app at run time; with a null context, the message
        // is only logged.
        if (context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
