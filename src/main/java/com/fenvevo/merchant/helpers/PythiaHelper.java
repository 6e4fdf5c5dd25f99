package com.fenvevo.merchant.helpers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.events.PythiaLogEvent;
import com.fenvevo.readerlib.model.PythiaReaderLibLogEvent;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Collects the structured monitoring logs of the app and of the reader library (Pythia). The
 * monitoring service is not part of this build: the entries go to the log, tagged with the
 * configured Pythia environment.
 */
public class PythiaHelper {

    private boolean mRegistered;

    @Inject
    public PythiaHelper() {
    }

    public void init() {
        // EventBus throws if the same subscriber registers twice, so a second init does nothing.
        if (!mRegistered) {
            CoreState.getBus().register(this);
            mRegistered = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPythiaLogEvent(PythiaLogEvent event) {
        Log.i(format(event.getLogType() + " " + event.getMessage(), event.getCodes()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReaderLibLogEvent(PythiaReaderLibLogEvent event) {
        Log.i(format(event.getMessage(), event.getTags()));
    }

    /**
     * The environment is read for every entry, so a changed setting applies at once. Codes and
     * tags are appended as their toString.
     */
    private static String format(String message, Object codes) {
        return "pythia[" + CoreState.Instance().getPythiaEnvironment() + "] " + message + " " + codes;
    }
}
