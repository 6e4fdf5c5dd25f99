package com.fenvevo.merchant.Reporting;

import android.app.Activity;

/**
 * Crash and update reporting. Both are off in this build ({@code CoreState.isHockeyUpdates()} and
 * {@code isHockeyCrashReports()} are false) and no reporting service is linked.
 */
public class HockeyUtil {

    /**
     * The method body is empty, so it can be called from any activity with no check of the
     * reporting flags.
     */
    public static void showHockeyAppUpdateNofiticationIfApplicable(Activity activity) {
        // update notifications are off in this build: nothing to show
    }
}
