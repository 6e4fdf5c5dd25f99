package com.fenvevo.merchant.serverdriven.model;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

/**
 * A screen of the app that the backend can open by its reference: a fragment of the checkout,
 * or an activity.
 */
public class StaticScreenEntry implements Serializable {

    // the fragment's class when mIsFragment, else the activity's
    private final Class<?> mActivityClass;
    private final boolean mIsFragment;

    /**
     * The flag alone decides how the class is opened: with false a fragment class is handled like
     * an activity and started by an Intent.
     */
    public StaticScreenEntry(Class<? extends Fragment> fragmentClass, boolean isFragment) {
        mActivityClass = fragmentClass;
        mIsFragment = isFragment;
    }

    /**
     * Activities are always started by an Intent, so the flag is fixed to false.
     */
    public StaticScreenEntry(Class<? extends Activity> activityClass) {
        mActivityClass = activityClass;
        mIsFragment = false;
    }

    public boolean isFragment() {
        return mIsFragment;
    }

    public Class<?> getActivityClass() {
        return mActivityClass;
    }

    @Override
    public String toString() {
        return "StaticScreenEntry{" + mActivityClass + '}';
    }
}
