/*
 * Implements EventTracker by turning each call into one debug log line. Plain events pass their
 * arguments to log, with either a fixed category or the one given. Timings are kept as start times
 * in fields: a start method records the elapsed-realtime clock, and the matching end method logs
 * the elapsed milliseconds and then resets the start to NOT_STARTED. There are four independent
 * timings (reader, checkout reader, full checkout and welcome screen), and each holds one start at
 * a time, so a second start overwrites the first.
 */
package com.fenvevo.merchant.tracking;

import android.os.SystemClock;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;

import javax.inject.Inject;

/**
 * The {@link EventTracker} of this build: no analytics service is attached, each tracked screen,
 * event and timing is written to the log. Timings are measured from their start call to their end call.
 */
public class LogEventTracker implements EventTracker {

    /**
     * Sentinel start meaning no timing is running; elapsedRealtime is never negative, so -1 cannot
     * match a real start.
     */
    private static final long NOT_STARTED = -1;

    /**
     * Category and label saved by the last startReaderTiming, so endReaderTiming can log them
     * later.
     */
    private String mReaderTimingCategory;
    private String mReaderTimingLabel;
    private long mReaderTimingStart = NOT_STARTED;
    private long mCheckoutReaderTimingStart = NOT_STARTED;
    /**
     * Reader type name used as the label of the checkout reader timing; each
     * startCheckoutReaderTiming clears it, and setCardReaderForCheckoutReaderTiming sets it.
     */
    private String mCheckoutReader;
    private long mFullCheckoutTimingStart = NOT_STARTED;
    private long mWelcomeScreenTimingStart = NOT_STARTED;

    @Inject
    public LogEventTracker() {
    }

    @Override
    public void startSession(String startTimingLabel) {
        log("session", "start", startTimingLabel, null);
    }

    @Override
    public void speedNegotiationEvent(String label, int currentSpeedIndex, int supportedSpeedIndex,
                                      boolean success, long timing) {
        // The negotiation details are packed into the label, with the timing as the value; e.g.
        // label x, indices 2 and 3 and success true give x current=2 supported=3 success=true.
        log(CATEGORY_PIN_PLUS, "speed_negotiation", label + " current=" + currentSpeedIndex
                + " supported=" + supportedSpeedIndex + " success=" + success, timing);
    }

    @Override
    public void startReaderTiming(String label) {
        // Uses reader as the default category.
        startReaderTiming("reader", label);
    }

    @Override
    public void startReaderTiming(String category, String label) {
        mReaderTimingCategory = category;
        mReaderTimingLabel = label;
        mReaderTimingStart = now();
    }

    @Override
    public void endReaderTiming() {
        endReaderTiming(null);
    }

    @Override
    public void endReaderTiming(CardReaderDevice readerType) {
        // An end without a start, or a second end, logs nothing.
        if (mReaderTimingStart == NOT_STARTED) {
            return;
        }
        // readerName gives null for a null device, and log then leaves the label out of the line.
        logTiming(mReaderTimingCategory, mReaderTimingLabel, readerName(readerType), mReaderTimingStart);
        mReaderTimingStart = NOT_STARTED;
    }

    @Override
    public void screen(String screenLabel) {
        Log.d("track screen " + screenLabel);
    }

    @Override
    public void event(String category, String action) {
        log(category, action, null, null);
    }

    @Override
    public void event(String category, String action, String label) {
        log(category, action, label, null);
    }

    @Override
    public void event(String category, String action, String label, Long value) {
        log(category, action, label, value);
    }

    @Override
    public void compatibilityEvent(String action) {
        log(CATEGORY_COMPATIBILITY, action, null, null);
    }

    @Override
    public void compatibilityEvent(String action, Long deviceIndex) {
        log(CATEGORY_COMPATIBILITY, action, null, deviceIndex);
    }

    @Override
    public void pinPlusEvent(String action, ConnectionMode connectionMode) {
        // String.valueOf turns a null connection mode into the label text null instead of dropping
        // the label.
        log(CATEGORY_PIN_PLUS, action, String.valueOf(connectionMode), null);
    }

    @Override
    public void pinPlusEvent(String action, ConnectionMode connectionMode, Long timing) {
        log(CATEGORY_PIN_PLUS, action, String.valueOf(connectionMode), timing);
    }

    @Override
    public void checkoutEvent(String action) {
        log(CATEGORY_CHECKOUT, action, null, null);
    }

    @Override
    public void checkoutEvent(String action, String label) {
        log(CATEGORY_CHECKOUT, action, label, null);
    }

    @Override
    public void checkoutEvent(String action, String label, long value) {
        log(CATEGORY_CHECKOUT, action, label, value);
    }

    @Override
    public void startFullCheckoutTiming() {
        mFullCheckoutTimingStart = now();
    }

    @Override
    public void startWelcomeScreenTiming() {
        mWelcomeScreenTimingStart = now();
    }

    @Override
    public void startCheckoutReaderTiming() {
        mCheckoutReaderTimingStart = now();
        // Forgets the reader of an earlier checkout, so the new timing is not labelled with it.
        mCheckoutReader = null;
    }

    @Override
    public void recordCheckoutReaderTiming(TransactionStatus status) {
        // Logs an intermediate reading without resetting the start, so later records and the final
        // end are still measured from the same start.
        if (mCheckoutReaderTimingStart != NOT_STARTED) {
            // If no reader has been set, string concatenation puts the text null before the
            // status.
            logTiming(CATEGORY_CHECKOUT, "reader", mCheckoutReader + " " + status, mCheckoutReaderTimingStart);
        }
    }

    @Override
    public void endCheckoutReaderTiming() {
        if (mCheckoutReaderTimingStart == NOT_STARTED) {
            return;
        }
        // Here the label is only the reader name; when that is null, the line has no label.
        logTiming(CATEGORY_CHECKOUT, "reader", mCheckoutReader, mCheckoutReaderTimingStart);
        mCheckoutReaderTimingStart = NOT_STARTED;
    }

    @Override
    public void setCardReaderForCheckoutReaderTiming(CardReaderDevice cardReaderDevice) {
        mCheckoutReader = readerName(cardReaderDevice);
    }

    @Override
    public void endWelcomeScreenTiming(String screenName) {
        if (mWelcomeScreenTimingStart == NOT_STARTED) {
            return;
        }
        logTiming(CATEGORY_WELCOME_SCREEN, "shown", screenName, mWelcomeScreenTimingStart);
        mWelcomeScreenTimingStart = NOT_STARTED;
    }

    @Override
    public void endFullCheckoutTiming(TransactionStatus status) {
        if (mFullCheckoutTimingStart == NOT_STARTED) {
            return;
        }
        // String.valueOf turns a null status into the label null.
        logTiming(CATEGORY_CHECKOUT, "full", String.valueOf(status), mFullCheckoutTimingStart);
        mFullCheckoutTimingStart = NOT_STARTED;
    }

    @Override
    public void networkTiming(long timingValue, String metricName, String step, String label) {
        // The metric name becomes the category and the step becomes the action, with the timing as
        // the value.
        log(metricName, step, label, timingValue);
    }

    @Override
    public void printerEvent(String label, String action) {
        log(CATEGORY_PRINTER, action, label, null);
    }

    @Override
    public void receiptScreenEvent(String label, String action) {
        log(CATEGORY_RECEIPT_SCREEN, action, label, null);
    }

    @Override
    public void receiptScreenEvent(String action) {
        log(CATEGORY_RECEIPT_SCREEN, action, null, null);
    }

    @Override
    public void welcomeScreenEvent(String label, String action) {
        log(CATEGORY_WELCOME_SCREEN, action, label, null);
    }

    @Override
    public void welcomeScreenEvent(String action) {
        log(CATEGORY_WELCOME_SCREEN, action, null, null);
    }

    @Override
    public void tippingEvent(String label, String action) {
        log(CATEGORY_TIPPING, action, label, null);
    }

    @Override
    public void drawerEvent(String label, String action) {
        log(CATEGORY_DRAWER, action, label, null);
    }

    private static long now() {
        // elapsedRealtime counts milliseconds since boot and keeps counting in deep sleep, so
        // changes to the wall clock do not distort the timings.
        return SystemClock.elapsedRealtime();
    }

    private static String readerName(CardReaderDevice device) {
        return device == null ? null : String.valueOf(device.getDeviceId().getType());
    }

    private static void logTiming(String category, String action, String label, long startMs) {
        // Example: a start at 10000 ms and an end at 12500 ms log the value 2500.
        log(category, action, label, now() - startMs);
    }

    private static void log(String category, String action, String label, Long value) {
        // Example: category printer, action print, and null label and value give track
        // printer/print; with label a and value 5 the line is track printer/print/a = 5.
        Log.d("track " + category + "/" + action + (label == null ? "" : "/" + label)
                + (value == null ? "" : " = " + value));
    }
}
