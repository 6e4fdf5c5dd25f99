/*
 * Builds the instruction area of a reader setup screen from the devices that a subclass reports as
 * scanned. Each device becomes one step, and each step is shown as one page of a ViewPager under a
 * centred prompt. The step list is rebuilt every time the view is created. getSelectedDevice maps
 * the pager's current page back to its step, so it works only after createInstructionView has run
 * and while at least one device is listed.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.util.ViewUtils;
import com.fenvevo.readerlib.model.ReaderType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the card readers found by a Bluetooth scan as swipeable pages, each the reader with the end of its
 * serial number ({@link PinPlusOverlayPageFragment}), so that the user can pick theirs.
 */
public abstract class PinPlusBluetoothDiscoveryFragment extends PinPlusSetupFragment {

    /**
     * Holds the pager's steps in scan order. The adapter reads this list directly, so the list and
     * the pager must stay in step.
     */
    private final List<PinPlusOverlayStep> mSteps = new ArrayList<>();
    private ViewPager mViewPager;

    protected abstract List<ScannedPinPlusBluetoothDevice> getScannedDevices();

    @Override
    protected View createInstructionView(ViewGroup parentViewGroup) {
        // The list is cleared first so that recreating the view does not append duplicates of the
        // earlier pages.
        mSteps.clear();
        for (ScannedPinPlusBluetoothDevice device : getScannedDevices()) {
            // the first reader turns around to show its back with the serial number
            mSteps.add(new PinPlusOverlayStep(device, mSteps.isEmpty(), getReaderType()));
        }

        LinearLayout instructionView = new LinearLayout(getContext());
        instructionView.setOrientation(LinearLayout.VERTICAL);
        // the pager takes the height left above the buttons
        instructionView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        // below the close button in the top corner
        textView.setPadding(0, ViewUtils.convertDpToPx(getContext(), 32), 0, 0);
        textView.setText(R.string.sumup_pp_setup_select_reader);
        instructionView.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mViewPager = new ViewPager(getContext());
        // FragmentStatePagerAdapter needs the pager to have an id before it can attach its page
        // fragments.
        mViewPager.setId(R.id.view_pager);
        // The child fragment manager makes the page fragments belong to this fragment. The state
        // adapter keeps only the pages near the current one alive and saves the state of the
        // others.
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Pages are created on demand from the step at that position, so the step list
                // must not shrink while the pager is showing.
                return PinPlusOverlayPageFragment.newInstance(mSteps.get(position));
            }

            @Override
            public int getCount() {
                return mSteps.size();
            }
        });
        // Giving the pager zero height with a weight of 1 lets it take all the vertical space the
        // prompt leaves.
        instructionView.addView(mViewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        return instructionView;
    }

    /**
     * Returns the device on the visible page. This needs mViewPager to be set by
     * createInstructionView, and with no scanned devices mSteps.get throws
     * IndexOutOfBoundsException.
     */
    protected ScannedPinPlusBluetoothDevice getSelectedDevice() {
        return mSteps.get(mViewPager.getCurrentItem()).getScannedDevice();
    }

    /**
     * Data for one page: the scanned device, whether to show the reader's front (true only for the
     * first step), and the reader type fixed when the step was built. Because it is Serializable,
     * it can be carried in a Bundle.
     */
    public static class PinPlusOverlayStep implements Serializable {

        private final ScannedPinPlusBluetoothDevice mScannedDevice;
        private final boolean mShowFront;
        private final ReaderType mReaderType;

        PinPlusOverlayStep(ScannedPinPlusBluetoothDevice scannedDevice, boolean showFront, ReaderType readerType) {
            mScannedDevice = scannedDevice;
            mShowFront = showFront;
            mReaderType = readerType;
        }

        public ScannedPinPlusBluetoothDevice getScannedDevice() {
            return mScannedDevice;
        }

        public boolean isShowFront() {
            return mShowFront;
        }

        public ReaderType getReaderType() {
            return mReaderType;
        }
    }
}
