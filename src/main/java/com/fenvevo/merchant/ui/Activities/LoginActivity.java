package com.fenvevo.merchant.ui.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvevo.merchant.CoreState;

/**
 * The merchant's login, started when there is no valid access token.
 */
public class LoginActivity extends SumUpBaseActivity {

    private static final String EXTRA_ACCESS_TOKEN_EXPIRED = "access_token_expired";
    private static final String EXTRA_DEEP_LINK = "deep_link";

    /**
     * Starts the login in a new task in place of the app's screens.
     *
     * @param accessTokenExpired whether a login expired (rather than none was made)
     */
    public static void startForExpiredAccessToken(boolean accessTokenExpired) {
        startForExpiredAccessTokenPassingDeepLink(accessTokenExpired, null);
    }

    /**
     * As {@link #startForExpiredAccessToken(boolean)}, keeping the deep link to open after login.
     */
    public static void startForExpiredAccessTokenPassingDeepLink(boolean accessTokenExpired, String deepLink) {
        // This context need not be an activity, and starting an activity from any other context
        // needs FLAG_ACTIVITY_NEW_TASK.
        Context context = CoreState.Instance().getContext();
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK removes the screens already in the task, so Back cannot return to them
        // without logging in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(EXTRA_ACCESS_TOKEN_EXPIRED, accessTokenExpired);
        // A null deep link leaves the extra out rather than storing a null value under it.
        if (deepLink != null) {
            intent.putExtra(EXTRA_DEEP_LINK, deepLink);
        }
        context.startActivity(intent);
    }

    /**
     * The login has to open without an access token, so it opts out of that requirement.
     */
    @Override
    protected boolean requiresAccessToken() {
        return false;
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
    }
}
