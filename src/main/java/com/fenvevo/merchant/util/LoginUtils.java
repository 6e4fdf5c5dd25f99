/*
 * Login helpers that read stored credentials from the preferences held by CoreState, offer the
 * device's account email addresses for autocomplete, and show a blocking login-failure dialog.
 */
package com.fenvevo.merchant.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.managers.PreferencesManager;

import java.util.TreeSet;

/**
 * This class includes login-related utils.
 */
public class LoginUtils {

    public static boolean canLogInImmediately() {
        final PreferencesManager prefs = CoreState.Instance().getUserPreferences();
        final UserModel userModel = CoreState.Instance().get(UserModel.class);
        // The UserModel token is only read when CoreState.isSDK() is true, because &&
        // short-circuits.
        final boolean isSDKandHasToken = CoreState.isSDK() && userModel.APIInformation().getAccessToken() != null;
        // Immediate login needs either both a stored email and a stored hashed password, or SDK
        // mode with a non-null access token.
        return ((prefs.getEmailAddress() != null && prefs.getHashedPassword() != null) || isSDKandHasToken);
    }

    public static ArrayAdapter<String> getEmailAddressAdapter(Context context) {
        // TreeSet removes duplicate account names and sorts them in natural, case-sensitive String
        // order.
        final TreeSet<String> addresses = new TreeSet<>();
        AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            final String email = account.name;
            // Account names that are not valid email addresses are left out of the suggestions.
            if (Utils.isEmailValid(email)) {
                addresses.add(email);
            }
        }
        final int emailRowLayoutID = R.layout.login_email_row;
        return new ArrayAdapter<>(context, emailRowLayoutID, addresses.toArray(new String[addresses.size()]));
    }

    public static void showLoginFailedDialog(Activity activity, DialogInterface.OnClickListener okHandler) {
        // The dialog cannot be cancelled, so the OK button, which runs okHandler, is the only way
        // to dismiss it.
        new AlertDialog.Builder(activity).setTitle(Utils.getString(R.string.sumup_login_failed_title))
                .setMessage(Utils.getString(R.string.sumup_login_failed_message))
                .setPositiveButton(R.string.sumup_btn_ok, okHandler).setCancelable(false).create().show();
    }

    public static boolean isEmailAddressStored() {
        final PreferencesManager prefs = CoreState.Instance().getUserPreferences();
        return null != prefs.getEmailAddress();
    }
}
