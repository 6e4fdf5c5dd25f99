/*
 * Shared base for the checkout screens. It pushes each screen's title to the host on resume and
 * shows the order total bar once the activity exists. It keeps at most one dialog open at a time
 * and dismisses it on stop. It also offers helpers for loading server-provided images, for
 * clearing the order and finishing, and for reporting results to the calling app through
 * LoadSumUpPaymentsActivity. Subclasses must provide getTitle and may override handleOnBackPressed
 * and shouldShowTotalBar. The pause and resume hooks may be overridden too, but overrides must
 * call super.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.events.ClearShoppingBagEvent;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Interfaces.CheckoutScreenTitleChangeListener;
import com.fenvevo.merchant.util.BitmapUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.KeyboardUtils;

import java.util.Map;

public abstract class CheckoutFragment extends SumUpBaseFragment {

    /**
     * The single dialog this fragment owns; showDialog replaces it and onStop dismisses it.
     */
    private Dialog mDialog;

    @Override
    public void onResume() {
        super.onResume();
        String fragmentTitle = getTitle();
        if (fragmentTitle != null) {
            // With the new-design flag on, the host activity must implement
            // CheckoutScreenTitleChangeListener or the cast throws; with the flag off, the
            // activity title is set directly.
            boolean newEnabled = FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0");
            if (newEnabled) {
                CheckoutScreenTitleChangeListener listener
                        = (CheckoutScreenTitleChangeListener) getActivity();
                listener.onScreenTitleChange(fragmentTitle);
            } else {
                getActivity().setTitle(getTitle());
            }
        }
    }

    @CallSuper
    public void handleActivityOnPause() {
        // NO-OP
    }

    @CallSuper
    public void handleActivityOnResume() {
        // NO-OP
    }

    @Override
    public void onStop() {
        // Closes any open dialog once the fragment stops, so it is not left showing after the
        // screen leaves the foreground.
        dismissDialog();
        super.onStop();
    }

    public boolean handleOnBackPressed() {
        return false;
    }

    public abstract String getTitle();

    /**
     * Reads the images map from the screen's supplementary info and takes the String-to-String map
     * stored under key. BitmapUtils picks one URL from that map for the current screen
     * configuration, and the image loads only if the URL starts with http. A missing images map, a
     * missing key or no chosen URL leaves the view unchanged; for example, a chosen value of
     * "/img/a.png" is skipped, while an https URL passes the check.
     */
    protected void setUpImageView(Screen screenData, ImageLoader imageLoader, ImageView imageView,
            String key) {
        Map<String, Object> images = screenData.getSuppInfo("images", Map.class);
        if (images == null) {
            return;
        }

        String imageUrl = null;

        Map<String, String> imageResolutions = (Map<String, String>) images.get(key);
        if (imageResolutions != null) {
            imageUrl = BitmapUtils.getImageUrlForScreenConfiguration(getActivity(),
                    imageResolutions);
        }

        if (imageUrl != null && imageUrl.startsWith("http")) {
            imageLoader.displayImage(imageUrl, imageView);
        }
    }

    /**
     * Clears the order pad and hides the keyboard before finishing. With the catalog flag on, it
     * also posts ClearShoppingBagEvent so that listeners can clear the shopping bag.
     */
    protected void cleanOrderTransactionDataAndFinish() {
        OrderModel.Instance().clearOrderPad();
        KeyboardUtils.hideKeyboard(getActivity());

        if (FeatureUtils.isFeatureEnabled("sumup_feature_catalog_2_0")) {
            CoreState.getBus().post(new ClearShoppingBagEvent());
        }

        getActivity().finish();
    }

    public void showConfirmCancelPayment(DialogInterface.OnClickListener positiveOnClickListener,
            DialogInterface.OnClickListener negativeOnClickListener) {
        String title = getString(R.string.sumup_cancel_pending_payment_title);
        String message = getString(R.string.sumup_cancel_pending_payment_message);

        // The dialog cannot be cancelled, so the user has to answer with one of the two buttons.
        Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.sumup_btn_yes, positiveOnClickListener)
                .setNegativeButton(R.string.sumup_btn_no, negativeOnClickListener)
                .create();

        showDialog(dialog);
    }

    public void showDialog(Dialog dialog) {
        // Any previous dialog is dismissed first, so at most one dialog from this fragment is
        // showing.
        dismissDialog();
        mDialog = dialog;
        mDialog.show();
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The total bar belongs to the activity's layout, so it is looked up only once the
        // activity is created; if the view is absent, nothing happens.
        if (shouldShowTotalBar()) {
            showTotalBar();
        }
    }

    protected boolean shouldShowTotalBar() {
        return true;
    }

    private void showTotalBar() {
        View totalBar = getActivity().findViewById(R.id.order_total_bar);
        if (totalBar != null) {
            totalBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Errors pass false as the last argument. The two success helpers both pass result code 1 with
     * the same message and differ only in that flag.
     */
    protected void sendAffiliateResponseError(int resultCode, String message) {
        LoadSumUpPaymentsActivity.sendAffiliateResponse(getActivity(),
                resultCode, message, false);
    }

    protected void sendAffiliateResponseSuccessWithReceipt() {
        LoadSumUpPaymentsActivity.sendAffiliateResponse(getActivity(),
                1, "Transaction successful.", true);
    }

    protected void sendAffiliateResponseSuccessWithoutReceipt() {
        LoadSumUpPaymentsActivity.sendAffiliateResponse(getActivity(),
                1, "Transaction successful.", false);
    }

}
