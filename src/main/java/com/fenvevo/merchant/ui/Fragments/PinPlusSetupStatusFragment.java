/*
 * Template for setup screens made of one status message and one image. createInstructionView
 * inflates the generic status layout and fills it from three abstract hooks that subclasses
 * implement. The getters expose the views for later updates and return null until the instruction
 * view has been created.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevo.merchant.R;

public abstract class PinPlusSetupStatusFragment extends PinPlusSetupFragment {

    protected TextView mStatusTextView;
    protected ImageView mStatusImageView;

    @Override
    protected View createInstructionView(ViewGroup parentViewGroup) {
        View instructionView = LayoutInflater.from(getActivity()).inflate(R.layout.instruction_generic_status, parentViewGroup, false);
        mStatusTextView = instructionView.findViewById(R.id.tv_status);
        mStatusImageView = instructionView.findViewById(R.id.iv_status);

        // The hooks run during view creation, so they can use the context and resources; a null
        // background clears the image's background.
        mStatusTextView.setText(getStatusText());
        mStatusImageView.setImageDrawable(getStatusImageIcon());
        mStatusImageView.setBackground(getStatusImageBackground());
        return instructionView;
    }

    protected abstract String getStatusText();

    protected abstract Drawable getStatusImageIcon();

    protected abstract Drawable getStatusImageBackground();

    public TextView getStatusTextView() {
        return mStatusTextView;
    }

    public ImageView getStatusImageView() {
        return mStatusImageView;
    }
}
