package com.fenvevo.merchant.ui.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCheckToken;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.PushHelper;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.ThemeUtils;
import com.fenvevo.merchant.util.ViewUtils;

/**
 * Base {@link android.app.Activity}.
 */
public abstract class SumUpBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that it applies to the views created there.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            ThemeUtils.setSumUp20Theme(this);
        }

        // When app is started again after it was killed in the background, do a fast check whether
        // we are still logged in (this will not verify if access token is still valid).
        if (!CoreState.Instance().get(UserModel.class).isLoggedIn() && requiresAccessToken()) {
            Log.w("App was killed in the background, redirecting to login");
            LoginActivity.startForExpiredAccessTokenPassingDeepLink(false, PushHelper.retrieveDeepLink(getIntent()));
            // super.onCreate must still run before finish(), or the platform rejects the activity.
            // Passing null keeps saved fragments from being restored into a screen that is
            // closing.
            super.onCreate(null);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        // On tablets the user may rotate freely. Phones keep the orientation declared for the
        // activity.
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        setUpActionBar();

        // The options menu is rebuilt whenever the back stack changes, so each fragment shown gets
        // its own menu items.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // Re-set up the ActionBar with the overflow menu
                supportInvalidateOptionsMenu();
            }
        });

        // Subclasses run here, after login check, theme, action bar and listener are in place.
        onSafeCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (CoreState.Instance().isAppInBackground()) {
            // The flag is cleared first, so the token check runs once per return from background
            // and not on every resume.
            CoreState.Instance().setAppInBackground(false);

            if (CoreState.Instance().get(UserModel.class).isLoggedIn()) {
                rpcManager.Instance().postAction(new rpcActionCheckToken());
            }
        }
    }

    // onCreate but most things handled in the super class have already been done.  Override this instead of onCreate.
    protected abstract void onSafeCreate(Bundle savedInstanceState);

    /**
     * Override this and return false to allow access to an activity without
     * being logged in.
     */
    protected boolean requiresAccessToken() {
        return true;
    }

    /**
     * Default setup for ActionBar.
     * <p/>
     * Override to not set Up Home button if activity is top level (accessible from drawer for example).
     */
    protected void setUpActionBar() {

        if (getSupportActionBar() != null) {
            // Show the Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up behaves exactly like back, including the down animation.
        if (itemId == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // overridePendingTransition has effect only when called right after the call that starts
        // or ends the transition.
        animateDown();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        animateUp();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        animateUp();
    }

    /**
     * Sets a string value for given widget.
     *
     * @param widgetResId Resource id of a label.
     * @param text        value to be set.
     */
    protected void setLabel(final int widgetResId, final int text) {
        // The number is shown as decimal text, not looked up as a string resource: 5 becomes "5".
        final String content = Integer.toString(text);
        setLabel(widgetResId, content);
    }

    /**
     * Sets a string value for given widget.
     *
     * @param widgetResId Resource id of a label.
     * @param text        value to be set.
     */
    protected void setLabel(final int widgetResId, final CharSequence text) {
        ViewUtils.setLabel(this, widgetResId, text);
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        showFragment(R.id.fragment_container, fragment, addToBackStack);
    }

    public void slideInFragment(Fragment fragment) {
        // Not added to the back stack, so back does not return to the previous fragment. The same
        // holds for fadeInFragment.
        showFragment(R.id.fragment_container, fragment, false, R.anim.slide_in_right, R.anim.slide_out_left, -1, -1);
    }

    public void fadeInFragment(Fragment fragment) {
        showFragment(R.id.fragment_container, fragment, false, R.anim.fade_in, R.anim.fade_out, -1, -1);
    }

    public void showFragment(final Fragment fragment,
                             final String tag,
                             final boolean addToBackStack) {
        showFragment(R.id.fragment_container, fragment, tag, addToBackStack, -1, -1, -1, -1);
    }

    /**
     * Convenience method to present a fragment inside the main part of this activity
     *
     * @param fragment     to show
     * @param addToBackStk add to back stack
     */
    public void showFragment(final int id, final Fragment fragment, final boolean addToBackStk) {
        showFragment(id, fragment, addToBackStk, -1, -1, -1, -1);
    }

    public void showFragment(final int id, final Fragment fragment, final boolean addToBackStk, int enter, int exit, int popEnter, int popExit) {

        // The default tag is the simple class name, which is what getFragment(Class) looks up.
        showFragment(id, fragment, fragment.getClass().getSimpleName(), addToBackStk, enter, exit, popEnter, popExit);
    }

    public void showFragment(final int id,
                             final Fragment fragment,
                             final String tag,
                             final boolean addToBackStk,
                             int enter,
                             int exit,
                             int popEnter,
                             int popExit) {

        // No transaction is started on a closing activity.
        if (isFinishing()) {
            Log.i("Activity is finishing, not showing fragment");
            return;
        }

        final FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        if (addToBackStk) {
            // The standard open transition is used only when no pop animations are given, so it
            // does not override custom ones.
            if (popEnter == -1 && popExit == -1) {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
            // The entry has no name and can only be popped by position.
            transaction.addToBackStack(null);
        }

        // -1 means "not set". If any one of the four is set, all four are passed on as they are.
        if (enter != -1 || exit != -1 || popEnter != -1 || popExit != -1) {
            transaction.setCustomAnimations(enter, exit, popEnter, popExit);
        }

        transaction.replace(id, fragment, tag);
        // Allows commits after the state is saved. Such a change is lost if the activity is later
        // recreated from that state.
        transaction.commitAllowingStateLoss();
    }


    /**
     * Convenience to find a fragment on its TAG
     */
    public Fragment getFragment(final Class<? extends Fragment> tag) {
        return getFragment(tag.getSimpleName());
    }

    public Fragment getFragment(final String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Convenience to find the fragment when we don't know which one it is
     */
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Animate down.
     */
    public void animateDown() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Animate up.
     */
    public void animateUp() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
