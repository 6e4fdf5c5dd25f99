package com.fenvevo.merchant.serverdriven.model;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

/**
 * A screen of the app that the backend can open by its reference: a fragment of the checkout,
 * or an activity.
 */
public class StaticScreenEntry implements Serializable {

    private final Class<? extends Fragment> mFragmentClass;
    private final Class<? extends Activity> mActivityClass;
    private final boolean mIsFragment;

    public StaticScreenEntry(Class<? extends Fragment> fragmentClass, boolean isFragment) {
        mFragmentClass = fragmentClass;
        mActivityClass = null;
        mIsFragment = isFragment;
    }

    public StaticScreenEntry(Class<? extends Activity> activityClass) {
        mFragmentClass = null;
        mActivityClass = activityClass;
        mIsFragment = false;
    }

    public boolean isFragment() {
        return mIsFragment;
    }

    public Class<? extends Activity> getActivityClass() {
        return mActivityClass;
    }

    @Override
    public String toString() {
        return "StaticScreenEntry{" + (mIsFragment ? mFragmentClass : mActivityClass) + '}';
    }
}
