/*
 * Shows firmware-upload progress during reader setup as a circular progress view and a status
 * line, both updated by an event-bus subscriber as upload events arrive. The fragment registers on
 * the shared bus in onCreate and unregisters in onDestroy. createInstructionView builds the views
 * that the subscriber writes into, so the handler expects that view to exist. The screen is kept
 * awake only between onResume and onPause. The cancel button hands the decision to the host
 * activity's confirmation dialog.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.FirmwareFileLoadUpdateEvent;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.ui.Views.CircleProgress;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.ThemeUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PinPlusFirmwareUploadOngoingFragment extends PinPlusSetupFragment {

    private TextView mStatusTextView;
    private ImageView mStatusImageView;
    private CircleProgress mCircleProgressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so progress events are delivered for the
        // fragment's whole created lifetime, not only while it is visible.
        CoreState.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the display awake during the upload; onPause clears the flag again, so it applies
        // only while this fragment is resumed.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CoreState.getBus().unregister(this);
    }

    @Override
    protected View createInstructionView(ViewGroup parentViewGroup) {
        View instructionView = LayoutInflater.from(getActivity()).inflate(R.layout.instruction_firmware_update_progress, parentViewGroup, false);
        mStatusTextView = instructionView.findViewById(R.id.tv_status);
        mStatusImageView = instructionView.findViewById(R.id.iv_status);

        mStatusTextView.setText(getString(R.string.sumup_pp_setup_text_firmware_update_ongoing));

        mCircleProgressView = instructionView.findViewById(R.id.circle_progress);
        // The completed arc uses the theme's primary color and the remaining arc its primary-dark
        // color.
        mCircleProgressView.setFinishedColor(ThemeUtils.getColorFromThemeAttribute(R.attr.colorPrimary, getContext()));
        mCircleProgressView.setUnfinishedColor(ThemeUtils.getColorFromThemeAttribute(R.attr.colorPrimaryDark, getContext()));

        // With the flag on, the status image becomes a primary-tinted circle and the progress view
        // is stretched to fill its parent; otherwise a fixed background drawable is used and the
        // progress view keeps the size its layout gives it.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            Drawable backgroundDrawable = DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.colorPrimary);
            mStatusImageView.setImageDrawable(backgroundDrawable);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mCircleProgressView.setLayoutParams(params);
        } else {
            mStatusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.pp_setup_firmware_update_bg));
        }
        return instructionView;
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_cancel;
    }

    /**
     * The cast requires the host to be PinPlusSetupActivity, and that activity's dialog decides
     * whether the update is cancelled.
     */
    @Override
    protected void handleLeftButtonClick() {
        ((PinPlusSetupActivity) getActivity()).showConfirmCancelFWUpdateDialog();
    }

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_secondary;
    }

    /**
     * Delivered on the main thread, so the view updates below run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressUpdate(FirmwareFileLoadUpdateEvent event) {
        String statusText;
        // Integer division drops the sub-second remainder, so for example 61999 ms becomes 61 s.
        long remainingTimeSeconds = event.getEstimatedRemainingTimeMs() / 1000;

        // A finished upload shows the installing text, whatever time estimate the event carries.
        if (event.getProgressPercent() == 100) {
            statusText = getString(R.string.sumup_pp_setup_firmware_update_installing);
        } else if (remainingTimeSeconds > 60) {
            // Rounds up to whole minutes by adding one after truncating: 150 s gives 2 + 1 = 3,
            // and 61 s gives 1 + 1 = 2.
            int remainingTimeMinutes = (int) (remainingTimeSeconds / 60) + 1;
            statusText = getString(R.string.sumup_pp_setup_firmware_update_minutes_remaining, remainingTimeMinutes);
        } else {
            // Any estimate of 60 s or less, including 0, shows the one-minute text.
            statusText = getString(R.string.sumup_pp_setup_firmware_update_one_minute_remaining);
        }

        mCircleProgressView.setProgress(event.getProgressPercent());
        // The ongoing text stays on top, followed by a blank line and then the status line for
        // this event.
        mStatusTextView.setText(getString(R.string.sumup_pp_setup_text_firmware_update_ongoing) + "\n\n" + statusText);
    }
}
