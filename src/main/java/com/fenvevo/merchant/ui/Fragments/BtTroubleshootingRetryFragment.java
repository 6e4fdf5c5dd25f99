/*
 * Builds the status view for a reader that was not found, naming the reader by the serial suffix
 * of the stored PINPLUS_AIR Bluetooth device name and showing a warning icon on a warning-coloured
 * circle. It supplies the texts, layouts and click handlers for the two setup buttons that the
 * SetupFragment base renders. The left button finishes the activity with RESULT_OK and a
 * new_air_setup flag. The right button, labelled retry, just finishes it.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.ReaderUtils;
import com.fenvevo.readerlib.model.ReaderType;

/**
 * Fragment used when the card reader could not be found
 */
public class BtTroubleshootingRetryFragment extends BtTroubleshootingFragment {

    public static BtTroubleshootingRetryFragment newInstance() {
        return new BtTroubleshootingRetryFragment();
    }

    @Override
    protected View createInstructionView(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View instructionView = inflater.inflate(R.layout.instruction_generic_status, container,
                false);

        // The suffix is taken from the device name stored in user preferences for the Air reader
        // type, and is then formatted into the not-found message.
        String cardReaderSerialSuffix = ReaderUtils.getSerialSuffix(
                CoreState.Instance().getUserPreferences()
                        .getPinPlusBluetoothDeviceName(ReaderType.PINPLUS_AIR));

        TextView statusText = instructionView.findViewById(R.id.tv_status);
        statusText.setText(
                getString(R.string.sumup_troubleshooting_reader_not_found, cardReaderSerialSuffix));

        ImageView statusImage = instructionView.findViewById(R.id.iv_status);
        // Both drawables come from this class's own overrides of the base hooks, defined further
        // down.
        statusImage.setImageDrawable(getTroubleshootingImageIcon());
        statusImage.setBackground(getTroubleshootingImageBackground());

        return instructionView;
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_pax_setup_add_terminal;
    }

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_secondary;
    }

    @Override
    protected void handleLeftButtonClick() {
        Log.i("Left button clicked");
        // The caller gets RESULT_OK with new_air_setup set to true. The right button finishes
        // without setting any result here, so the caller can tell the two choices apart.
        Intent intent = new Intent();
        intent.putExtra("new_air_setup", true);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    protected int getRightButtonText() {
        return R.string.sumup_button_retry;
    }

    @Override
    protected int getRightButtonLayout() {
        return R.layout.button_setup_primary;
    }

    @Override
    protected void handleRightButtonClick() {
        Log.i("Right button clicked");
        getActivity().finish();
    }

    @Override
    protected Drawable getTroubleshootingImageIcon() {
        // Passing null as the theme inflates the vector without resolving theme attributes.
        return VectorDrawableCompat.create(getResources(), R.drawable.sumup_vector_warning, null);
    }

    @Override
    protected Drawable getTroubleshootingImageBackground() {
        return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle,
                R.attr.sumupColorWarning);
    }

}
