package com.fenvevo.merchant.helpers;

import android.app.Dialog;
import android.content.Context;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Views.MaterialProgressDialogBuilder;

/**
 * Class to create progress dialogs shown while the user is waiting.
 *
 */
public class ProgressDialogHelper {

    /**
     * Creates and shows a progress dialog with the given message
     *
     * @param context  the context
     * @param string   the message
     *
     * @return an indeterminate progress dialog
     */
    private static Dialog createDialog(final Context context, final String string) {
        // The dialog is shown before it is returned, so callers get a visible dialog and must
        // dismiss it themselves.
        final Dialog dialog = new MaterialProgressDialogBuilder(context)
                .setMessage(string)
                .create();
        // Only touches outside are blocked. Other cancelling follows the builder's defaults.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Creates a progress dialog depending on a resource string
     *
     * @param context      the context
     * @param stringResId  the string resource Id
     *
     * @return an indeterminate progress dialog
     */
    public static Dialog getDialog(Context context, int stringResId) {
        // The resource is resolved with the given context, so the message follows that context's
        // configuration.
        return getDialog(context, context.getString(stringResId));
    }

    /**
     * Creates a progress dialog with the given string
     *
     * @param context      the context
     * @param string the string
     *
     * @return an indeterminate progress dialog
     */
    public static Dialog getDialog(Context context, String string) {
        return createDialog(context, string);
    }

    /**
     *
     * @param context The context in which this is created
     * @return A progress dialog showing the processing message, not cancelable by touching outside
     */
    public static Dialog getProcessingDialog(final Context context) {
        // This is the same as getDialog with the processing string, and it is shown right away.
        return ProgressDialogHelper.getDialog(context, R.string.sumup_l10n_app_processing);
    }
}
