package com.fenvevo.merchant.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.util.ReferralUtils;

/**
 * A receiver notification to receive whenever an app from the app selector is selected.
 */
public class AppShareReceiver extends BroadcastReceiver {
    /**
     * This string matches the platform's Intent.EXTRA_CHOSEN_COMPONENT key.
     */
    private static final String EXTRA_CHOSEN = "android.intent.extra.CHOSEN_COMPONENT";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Broadcasts without a chosen component are ignored and post nothing.
            if (bundle.keySet().contains(EXTRA_CHOSEN)) {
                Object targetName = bundle.get(EXTRA_CHOSEN);
                if (targetName == null) {
                    // A key that is present but mapped to null throws instead of posting an event.
                    throw new IllegalStateException("EXTRA_CHOSEN should not be null");
                }

                // Passes the string form of the extra, whatever type it holds.
                final AppSharedEvent appSharedEvent = new AppSharedEvent(
                        ReferralUtils.getSharedApp(targetName.toString()));

                // Post to the bus the event we are interested in.
                CoreState.getBus().post(appSharedEvent);
            }
        }
    }
}
