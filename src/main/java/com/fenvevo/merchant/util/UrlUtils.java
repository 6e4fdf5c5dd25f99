/*
 * Opens URIs in an external viewer and checks the syntax of environment URLs.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {

    public static void openUrl(Activity context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // When no activity can take the ACTION_VIEW intent, a warning is logged and a cancelable
        // message dialog is shown instead; its OK button has no listener and just closes the
        // dialog.
        if (OSUtils.isIntentTypeSupported(context, intent)) {
            context.startActivity(intent);
        } else {
            Log.w("No web browser detected to open the url");
            new AlertDialog.Builder(context)
                    .setMessage(Utils.getString(R.string.sumup_no_web_browser))
                    .setPositiveButton(R.string.sumup_btn_ok, null)
                    .setCancelable(true)
                    .create().show();
        }
    }

    /**
     * Check if the given url is valid
     */
    public static boolean isEnvironmentUrlValid(String url) {
        if (url == null) {
            return false;
        }
        String regex = "^(https?|http?|\\w)://([-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]/|[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])";

        Pattern patt = Pattern.compile(regex);
        Matcher matcher = patt.matcher(url);
        return matcher.matches();
    }
}
