/*
 * Shows a server-driven information screen. A WebView loads the Screen's URL with headers from
 * WebViewUtils, a continue button posts the first button's directive in a ShowCheckoutScreenEvent,
 * and an optional switch posts a SendMerchantTutorialUpdateEvent with its ref and value on each
 * change. The Screen comes from fragment arguments injected in onCreate, and onCreateView and
 * onResume both read it. On each resume a spinner is shown while the page loads, and the
 * WebViewClient hides it when loading finishes. That client is detached in onPause.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.SendMerchantTutorialUpdateEvent;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.WebViewUtils;

import icepick.Icepick;

@FragmentWithArgs
public class InformationFragment extends CheckoutFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Injected in onCreate and null until then, which is why getTitle checks for null.
     */
    @Arg
    Screen mScreenData;

    private WebView mWebView;

    /**
     * Hides the spinner when a page finishes loading. It is attached in onResume and removed in
     * onPause, so it does not touch the view while paused.
     */
    private class TinyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            setProgressSpinnerVisible(false);
        }
    }

    public static Fragment newInstance(@NonNull Screen screen) {
        return InformationFragmentBuilder.newInformationFragment(screen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        InformationFragmentBuilder.injectArguments(InformationFragment.this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        boolean newEnabled = FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0");
        View rootView = inflater.inflate(newEnabled
                ? R.layout.fragment_information
                : R.layout.fragment_information_legacy, container, false);

        mWebView = rootView.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);

        setUpContinueButton(rootView);
        setUpSwitchControl(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page reloads on every resume, and the spinner stays visible until onPageFinished
        // fires.
        setProgressSpinnerVisible(true);
        mWebView.setWebViewClient(new TinyWebViewClient());
        mWebView.loadUrl(mScreenData.getUrl(), WebViewUtils.getSumUpHeader());
    }

    @Override
    public void onPause() {
        super.onPause();
        // mWebView is assigned only in onCreateView.
        if (mWebView != null) {
            mWebView.setWebViewClient(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with Icepick.restoreInstanceState in onCreate.
        Icepick.saveInstanceState(this, outState);
    }

    private void setUpContinueButton(View rootView) {
        // The Screen must have at least one button; get(0) throws on an empty list.
        final ButtonData buttonData = mScreenData.getButtons().get(0);

        Button buttonView = rootView.findViewById(R.id.continue_btn);
        buttonView.setText(buttonData.getName());
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreState.getBus().post(new ShowCheckoutScreenEvent(buttonData.getDirective()));
            }
        });
    }

    private void setUpSwitchControl(View rootView) {
        // Without a switch control, the whole switch row is hidden and no listener is attached, so
        // onCheckedChanged never fires.
        if (!mScreenData.hasSwitchControl()) {
            View root = rootView.findViewById(R.id.switch_control_root);
            root.setVisibility(View.GONE);
        } else {
            TextView textView = rootView.findViewById(R.id.switch_control_text);
            textView.setText(mScreenData.getSwitchControl().getText());

            CompoundButton switchView = rootView.findViewById(R.id.switch_control);
            // setChecked runs before the listener is attached, so applying the default value does
            // not post an event.
            switchView.setChecked(mScreenData.getSwitchControl().getDefaultValue());
            switchView.setOnCheckedChangeListener(InformationFragment.this);
        }
    }

    private void setProgressSpinnerVisible(boolean visible) {
        // Relies on getView, so it works only while the fragment's view exists; the client calls
        // it only while attached, between onResume and onPause.
        View progressSpinner = getView().findViewById(R.id.webview_spinner);
        progressSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each toggle posts right away, so flipping the switch twice sends two events.
        Params params = gatherInput(isChecked);
        Directive directive = mScreenData.getSwitchControl().getDirective();

        CoreState.getBus().post(new SendMerchantTutorialUpdateEvent(directive, null, params));
    }

    /**
     * For a switch with ref r toggled on, the params hold SWITCH_REF mapped to r and SWITCH_VALUE
     * mapped to true.
     */
    private Params gatherInput(boolean isChecked) {
        Params params = new Params();
        params.put(Params.Key.SWITCH_REF, mScreenData.getSwitchControl().getRef());
        params.put(Params.Key.SWITCH_VALUE, isChecked);
        return params;
    }

    @Override
    public String getTitle() {
        if (mScreenData != null) {
            return mScreenData.getTitle();
        }
        return null;
    }

}
