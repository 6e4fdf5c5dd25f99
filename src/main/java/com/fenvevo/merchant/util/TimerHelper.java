package com.fenvevo.merchant.util;

import javax.inject.Inject;

/**
 * Injectable home of the app's timers. No timer of this build goes through it.
 */
public class TimerHelper {

    @Inject
    public TimerHelper() {
    }
}
