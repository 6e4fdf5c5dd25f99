/*
 * Draws one page of the reader-discovery overlay: a reader image with its serial suffix printed
 * over it. For steps that show the front, the page starts on the front image and flips to the
 * back. newInstance stores the step in the arguments bundle, onCreate reads it back, and
 * onCreateView uses its reader type and scanned device to pick the images and text. The flip is
 * posted half a second after the view is created and is skipped if the activity is gone by then.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.ReaderUtils;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;

public class PinPlusOverlayPageFragment extends Fragment {

    /**
     * Arguments key under which newInstance stores the step and onCreate reads it back.
     */
    private static final String EXTRA_STEP = "step";

    /**
     * Placed in front of the serial suffix in the overlay text.
     */
    private static final String PREFIX_OVERLAY = "##";

    /**
     * Fractions of the inflated layout's width and height used as left and top padding, which
     * places the overlay text over the reader image.
     */
    private static final double OVERLAY_POSITION_PERCENT_X = 0.47;
    private static final double OVERLAY_POSITION_PERCENT_Y = 0.535;

    private TextView mOverlay;
    private ImageView mPinPlusBackView;
    private ImageView mPinPlusFrontView;
    private View mPinPlusBackContainer;

    private PinPlusBluetoothDiscoveryFragment.PinPlusOverlayStep mStep;

    public static PinPlusOverlayPageFragment newInstance(PinPlusBluetoothDiscoveryFragment.PinPlusOverlayStep step) {
        Bundle args = new Bundle();
        // The step is passed as a Serializable in the arguments, so it is restored when the
        // fragment is recreated.
        args.putSerializable(EXTRA_STEP, step);

        PinPlusOverlayPageFragment fragment = new PinPlusOverlayPageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStep = (PinPlusBluetoothDiscoveryFragment.PinPlusOverlayStep) getArguments().getSerializable(EXTRA_STEP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pinplus_overlay_page,
                container,
                false);

        // Without a container the inflated view has no layout params to read, so the view is
        // returned with no overlay text, images or flip set up.
        if (container == null) {
            Log.w("container is null, not possible to calculate height and width. skipping");
            return view;
        }

        // Read from the inflated layout params, so these are the sizes the layout declares, not
        // measured sizes.
        int containerHeight = view.getLayoutParams().height;
        int containerWidth = view.getLayoutParams().width;

        mOverlay = view.findViewById(R.id.tv_overlay);
        // Truncated to int: for a 400 by 300 px layout the padding is 188 on the left and 160 on
        // top (300 × 0.535 = 160.5).
        mOverlay.setPadding((int) (containerWidth * OVERLAY_POSITION_PERCENT_X),
                (int) (containerHeight * OVERLAY_POSITION_PERCENT_Y),
                0,
                0);

        ScannedPinPlusBluetoothDevice scannedDevice = mStep.getScannedDevice();
        // The text is the prefix followed by the suffix derived from the scanned device's name.
        String serialSuffix = ReaderUtils.getSerialSuffix(scannedDevice.getName());
        mOverlay.setText(PREFIX_OVERLAY + serialSuffix);

        mPinPlusBackView = view.findViewById(R.id.iv_pinplus_back);
        mPinPlusBackContainer = view.findViewById(R.id.container_pinplus_back);
        mPinPlusFrontView = view.findViewById(R.id.iv_pinplus_front);

        // The back image is always set; the front image is added only when the step asks for it.
        setBackView();
        if (mStep.isShowFront()) {
            // Hiding the back container first means only the front is visible until the flip
            // animates the back in.
            mPinPlusBackContainer.setAlpha(0.0f);
            setFrontView();

            // The flip runs on the main thread 500 ms later; flip checks the activity itself
            // because the fragment may be gone by then.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flip();
                }
            }, 500L);
        }


        ImageView backgroundView = view.findViewById(R.id.iv_pinplus_background);

        // With the flag on, the backdrop is a primary-tinted circle; otherwise it is a fixed
        // circle drawable.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            Drawable background = DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.colorPrimary);
            backgroundView.setImageDrawable(background);
        } else {
            backgroundView.setImageResource(R.drawable.sumup_setup_blue_background_circle);
        }

        return view;
    }


    /**
     * Air readers whose scanned service UUID matches either lite UUID get the lite front, other
     * devices reporting isThreeG get the three_g front, and all others get the default front. The
     * reader-type test comes first, so a non-Air device never gets the lite image.
     */
    private void setFrontView() {
        // Set front drawable
        if (mStep.getReaderType() == ReaderType.PINPLUS_AIR &&
                (mStep.getScannedDevice().getServiceUUID().equals(BtSmartAirTransport.AIR_LITE_SERVICE_UUID) ||
                        mStep.getScannedDevice().getServiceUUID().equals(BtSmartAirTransport.AIR_LITE_V2_SERVICE_UUID))) {
            mPinPlusFrontView.setImageResource(R.drawable.pp_setup_scan_result_front_air_lite);
        } else if (mStep.getScannedDevice().isThreeG()) {
            mPinPlusFrontView.setImageResource(R.drawable.setup_scan_result_front_three_g);
        } else {
            mPinPlusFrontView.setImageResource(R.drawable.pp_setup_scan_result_front);
        }
    }

    /**
     * Air readers get the three_g or the air back image depending on isThreeG; every other reader
     * type gets the gmx back.
     */
    private void setBackView() {
        if (mStep.getReaderType() == ReaderType.PINPLUS_AIR) {
            mPinPlusBackView.setImageResource(mStep.getScannedDevice().isThreeG() ? R.drawable.setup_scan_result_back_three_g : R.drawable.pp_setup_scan_result_back_air);
        } else {
            mPinPlusBackView.setImageResource(R.drawable.pp_setup_scan_result_back_gmx);
        }
    }

    public void flip() {
        // Guards the delayed call: the animators need an activity context, so nothing runs once
        // the activity is null or finishing.
        if (getActivity() == null || getActivity().isFinishing()) return;

        Animator backAnim = AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip_right_in);
        backAnim.setTarget(mPinPlusBackContainer);
        Animator frontAnim = AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip_right_out);
        frontAnim.setTarget(mPinPlusFrontView);

        AnimatorSet set = new AnimatorSet();
        // Both animations start together, turning the back in while the front turns out.
        set.playTogether(backAnim, frontAnim);
        set.start();
    }

}
