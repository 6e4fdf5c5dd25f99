package com.fenvevo.merchant.events;

/**
 * Asks the read card screen to refresh itself, optionally with a transaction progress screen sent
 * by the backend.
 */
public class UpdateReadCardUiEvent {

    private final String mScreensJson;

    /**
     * No screens: the read card screen only refreshes itself.
     */
    public UpdateReadCardUiEvent() {
        this(null);
    }

    public UpdateReadCardUiEvent(final String screensJson) {
        mScreensJson = screensJson;
    }

    /**
     * Only null counts as no screens; an empty string still returns true.
     */
    public boolean hasScreens() {
        return mScreensJson != null;
    }

    public String getScreensJson() {
        return mScreensJson;
    }

    @Override
    public String toString() {
        return "UpdateReadCardUiEvent{" +
                "mScreensJson='" + mScreensJson + '\'' +
                '}';
    }
}
