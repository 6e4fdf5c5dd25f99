/*
 * Shows the server-described payment screen for the Stone terminal and puts the order total, in
 * 24-size text, at the top of the content. The FlowState travels in the fragment's arguments, so
 * the fragment must be created through newInstance for onCreateView to find it.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * The payment on the Stone (PAX) terminal: the screen's instructions with the amount to pay.
 */
public class StoneCheckoutFragment extends ServerScreenFragment {

    private static final String ARG_FLOW_STATE = "flowState";

    public static Fragment newInstance(Screen screen, FlowState flowState) {
        StoneCheckoutFragment fragment = withScreen(new StoneCheckoutFragment(), screen);
        fragment.getArguments().putSerializable(ARG_FLOW_STATE, flowState);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Read back from the key newInstance stored it under; without it getOrderTotal would fail
        // on null.
        FlowState flowState = (FlowState) getArguments().getSerializable(ARG_FLOW_STATE);
        TextView total = addText(flowState.getOrderTotal(), 24);
        if (total != null) {
            // The amount to pay goes above the instructions
            mContent.removeView(total);
            // The removal must come first, because Android refuses to add a view that still has a
            // parent.
            mContent.addView(total, 0);
        }
        return view;
    }
}
