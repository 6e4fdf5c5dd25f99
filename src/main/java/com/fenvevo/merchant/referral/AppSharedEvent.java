package com.fenvevo.merchant.referral;

/**
 * The merchant shared the referral message with an app.
 */
public class AppSharedEvent {

    private final String mSharedApp;

    /**
     * Stores the package name as given; null is not rejected.
     */
    public AppSharedEvent(String sharedApp) {
        mSharedApp = sharedApp;
    }

    /**
     * @return the package name of the app the message was shared with
     */
    public String getSharedApp() {
        return mSharedApp;
    }

    @Override
    public String toString() {
        return "AppSharedEvent{sharedApp='" + mSharedApp + "'}";
    }
}
