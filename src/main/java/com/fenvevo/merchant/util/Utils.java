package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;

/**
 * General utilities of the app: resources, parsing, validation and simple dialogs.
 */
public class Utils {

    private static final char MASK_CHARACTER = '*';

    public static String getString(int resId) {
        return CoreState.Instance().getContext().getString(resId);
    }

    /**
     * @return the integer value of the text, 0 if it is not a number
     */
    public static int asInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static int compare(int lhs, int rhs) {
        return Integer.compare(lhs, rhs);
    }

    /**
     * Replaces all digits but the last {@code unmaskedDigits} ones, e.g. ************1234.
     */
    public static String maskNumber(String number, int unmaskedDigits) {
        if (number == null) {
            return null;
        }
        StringBuilder masked = new StringBuilder(number);
        int digitsSeen = 0;
        for (int i = masked.length() - 1; i >= 0; i--) {
            if (Character.isDigit(masked.charAt(i))) {
                digitsSeen++;
                if (digitsSeen > unmaskedDigits) {
                    masked.setCharAt(i, MASK_CHARACTER);
                }
            }
        }
        return masked.toString();
    }

    public static void showMessage(Context context, String message) {
        showMessage(context, message, null);
    }

    public static void showMessage(Context context, String message, String title) {
        showMessage(context, message, title, null);
    }

    /**
     * Shows the message in a dialog with an OK button.
     *
     * @param onDismiss run when the dialog is closed, may be null
     */
    public static void showMessage(Context context, String message, String title, final Runnable onDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.sumup_btn_ok, null);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (onDismiss != null) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onDismiss.run();
                }
            });
        }
        builder.show();
    }

    /**
     * Asks the merchant to confirm the receipt's recipients, with the phone number as it will be
     * used (normalised to its international form).
     *
     * @param onConfirm called when the merchant confirms
     */
    public static void showPhoneNumberConfimationDialog(Activity activity, String normalizedNumber, String email,
                                                        String phoneNumber, DialogInterface.OnClickListener onConfirm) {
        StringBuilder message = new StringBuilder();
        if (!TextUtils.isEmpty(email)) {
            message.append(email).append('\n');
        }
        message.append(normalizedNumber);
        if (phoneNumber != null && !phoneNumber.equals(normalizedNumber)) {
            message.append(" (").append(phoneNumber).append(')');
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.sumup_fragment_send_receipt)
                .setMessage(message.toString())
                .setPositiveButton(R.string.sumup_btn_ok, onConfirm)
                .setNegativeButton(R.string.sumup_btn_cancel, null)
                .show();
    }

    /**
     * Logs the merchant out: the access token and the current order are dropped.
     */
    public static void logout() {
        CoreState.Instance().get(UserModel.class).clearAccessToken();
        OrderModel.reset();
    }

    /**
     * A TextWatcher for listeners that only need {@link #afterTextChanged(Editable)}.
     */
    public abstract static class AfterTextChangedOnlyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
