/*
 * Hosts the Bluetooth troubleshooting screen in a transparent fragment container. getIntent builds
 * the launch intent with a Mode extra. The base activity calls onSafeCreate only after its login
 * check, and onSafeCreate then reads that extra. SHORT fades in the retry fragment, and LONG adds
 * no fragment in this method. A missing mode ends creation with an IllegalArgumentException.
 */
package com.fenvevo.merchant.ui.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.PinPlusConnectionResultEvent;
import com.fenvevo.merchant.ui.Fragments.BtTroubleshootingFragment;
import com.fenvevo.merchant.ui.Fragments.BtTroubleshootingRetryFragment;

public class BtTroubleshootingActivity extends SumUpBaseActivity {

    public static final String EXTRA_TROUBLESHOOTING_MODE =
            "troubleshooting_mode";
    public static final String EXTRA_NEW_AIR_SETUP = "new_air_setup";

    public enum Mode {
        SHORT, LONG
    }

    public static final int REQUEST_BLUETOOTH_TROUBLESHOOTING = 1994;

    public static Intent getIntent(Context context, Mode mode) {
        Intent intent = new Intent(context, BtTroubleshootingActivity.class);
        intent.putExtra(EXTRA_TROUBLESHOOTING_MODE, mode);
        return intent;
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        // Dependency injection must run first, before any injected members are used further down.
        CoreState.Instance().inject(this);

        // Drops any stored PinPlusConnectionResultEvent so this screen does not start with a
        // connection result left over from earlier.
        CoreState.getBus().removeStickyEvent(PinPlusConnectionResultEvent.class);

        // The base class has already set up the Up button, and hiding the bar removes it along
        // with the title.
        getSupportActionBar().hide();
        setTitle(null);

        setContentView(R.layout.fragment_container_transparent);

        Bundle args = getIntent().getExtras();
        Mode troubleshootingMode;

        // A null check on the raw value; if the extra holds something other than a Mode, the
        // following cast throws ClassCastException.
        if (args.get(EXTRA_TROUBLESHOOTING_MODE) != null) {
            troubleshootingMode = (Mode) args.getSerializable(EXTRA_TROUBLESHOOTING_MODE);
        } else {
            throw new IllegalArgumentException("Missing troubleshooting mode");
        }
        switch (troubleshootingMode) {
            case SHORT: {
                this.showTroubleshootingFragment(BtTroubleshootingRetryFragment.newInstance());
                break;
            }
            case LONG: {
                break;
            }
            default: {
                throw new IllegalArgumentException("Illegal Argument: " +
                        "mTroubleshootingMode not recognized: " + troubleshootingMode);
            }
        }

    }

    /**
     * fadeInFragment replaces the container without adding to the back stack, so Back leaves the
     * activity instead of returning to the previous troubleshooting step.
     */
    public void showTroubleshootingFragment(BtTroubleshootingFragment fragment) {
        fadeInFragment(fragment);
    }

}
