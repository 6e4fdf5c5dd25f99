/*
 * Base for troubleshooting screens that adds a close button on top of the SetupFragment view, with
 * subclasses supplying the status icon and its background through the two abstract methods.
 * onCreateView inflates the close-button layout into the base view. When the new-design flag is
 * on, it tints the button with the theme's primary colour. A click on the button triggers the
 * activity's back navigation.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.ThemeUtils;

public abstract class BtTroubleshootingFragment extends SetupFragment {

    protected abstract Drawable getTroubleshootingImageIcon();

    protected abstract Drawable getTroubleshootingImageBackground();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The button is attached directly to the base view, so that view must be a ViewGroup or
        // the cast throws.
        getLayoutInflater(savedInstanceState).inflate(R.layout.button_close,
                (ViewGroup) view);

        ImageView btnClose = view.findViewById(R.id.btn_close);

        boolean newEnabled = FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0");
        if (newEnabled) {
            btnClose.setColorFilter(
                    ThemeUtils.getColorFromThemeAttribute(R.attr.colorPrimary, getContext()));
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }
}
