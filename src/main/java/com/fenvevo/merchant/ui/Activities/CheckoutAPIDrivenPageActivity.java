/*
 * Runs a backend-driven checkout inside one activity. On a fresh start it posts a checkout request
 * on the event bus; CheckoutResponseHandler stores the transaction data, has FlowState build the
 * screens from the answer and shows the first one. After that, bus events drive the flow:
 * ShowCheckoutScreenEvent follows a directive (open a screen, open a static fragment or activity,
 * call checkout again, or dismiss), while screen and completion events add screens or end on a
 * success or failure page. FlowState holds the screens and the order total and is saved with the
 * instance state, so a recreated activity does not request again.
 */
package com.fenvevo.merchant.ui.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.ui.Fragments.CheckoutFragment;
import com.fenvevo.merchant.ui.Fragments.TxFailedFragment;
import com.fenvevo.merchant.ui.Fragments.TxSuccessFragment;
import com.fenvevo.merchant.ui.Interfaces.CheckoutScreenTitleChangeListener;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.math.BigDecimal;

/**
 * Hosts the server-driven checkout: asks the backend for the checkout of the current order, shows
 * the screens it answers with and follows the directives of their buttons until the transaction
 * completes. The title and the order total are shown above the current screen.
 */
public class CheckoutAPIDrivenPageActivity extends SumUpBaseActivity implements CheckoutScreenTitleChangeListener {

    /**
     * Bundle key under which the FlowState is saved and restored.
     */
    private static final String STATE_FLOW_STATE = "flow_state";

    /**
     * Screens and order total of the current checkout; restored from the saved state, or created
     * new when a checkout starts.
     */
    private FlowState mFlowState;
    private View mSummaryView;
    private TextView mTitleView;
    private View mTotalBar;
    private TextView mTotalView;
    private TextView mTipView;
    /**
     * Lets onDestroy unregister only when registration took place, and only once.
     */
    private boolean mRegisteredWithBus;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_checkout_api_driven_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // When an action bar is already present, the layout's toolbar is hidden rather than added
        // as a second bar.
        if (getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            setUpActionBar();
        } else {
            toolbar.setVisibility(View.GONE);
        }
        mSummaryView = findViewById(R.id.summary_view);
        mTitleView = findViewById(R.id.toolbar_title);
        mTotalBar = findViewById(R.id.order_total_bar);
        mTotalView = findViewById(R.id.order_total);
        mTipView = findViewById(R.id.order_tip);
        // Shows the activity's title until a screen sets its own through onScreenTitleChange.
        mTitleView.setText(getTitle());

        CoreState.getBus().register(this);
        mRegisteredWithBus = true;

        if (savedInstanceState != null) {
            mFlowState = (FlowState) savedInstanceState.getSerializable(STATE_FLOW_STATE);
        }
        // No saved FlowState means a new checkout. A restored one only needs its total shown
        // again, because the fragment manager restores the fragments.
        if (mFlowState == null) {
            mFlowState = new FlowState();
            // A new checkout starts at the API
            CoreState.Instance().getCheckoutFlowController().setApi(Directive.Api.TRIANGLE);
            requestCheckout(new Params());
        } else {
            mTotalView.setText(mFlowState.getOrderTotal());
        }
    }

    @Override
    protected void onDestroy() {
        if (mRegisteredWithBus) {
            CoreState.getBus().unregister(this);
            mRegisteredWithBus = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_FLOW_STATE, mFlowState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause, resume and back are forwarded to the current page only when that page is a
        // CheckoutFragment.
        CheckoutFragment fragment = getCurrentCheckoutFragment();
        if (fragment != null) {
            fragment.handleActivityOnPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CheckoutFragment fragment = getCurrentCheckoutFragment();
        if (fragment != null) {
            fragment.handleActivityOnResume();
        }
    }

    @Override
    public void onBackPressed() {
        CheckoutFragment fragment = getCurrentCheckoutFragment();
        // The page may consume back; otherwise the default handling runs.
        if (fragment != null && fragment.handleOnBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    private CheckoutFragment getCurrentCheckoutFragment() {
        Fragment fragment = getCurrentFragment();
        return fragment instanceof CheckoutFragment ? (CheckoutFragment) fragment : null;
    }

    private void requestCheckout(Params params) {
        CoreState.getBus().post(new SendCheckoutRequestEvent(
                new CheckoutResponseHandler(), params, null));
    }

    /**
     * Handles the answer to a checkout request while the processing dialog given to the base
     * handler is shown.
     */
    private class CheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {

        CheckoutResponseHandler() {
            super(ProgressDialogHelper.getProcessingDialog(CheckoutAPIDrivenPageActivity.this));
        }

        @Override
        public void onSuccess(@NonNull rpcEventCheckout event) {
            // The answer can arrive after the activity has begun finishing; nothing is shown then.
            if (isFinishing()) {
                return;
            }
            // Transaction ids are stored for the order only when the answer has a checkout
            // transaction id, while the other transaction info is stored every time.
            if (event.getCheckoutTransactionId() != null) {
                TransactionHelper.storeTransactionIdsForOrder(event);
            }
            TransactionHelper.storeTransactionInfo(event);
            try {
                // createScreens reads the answer into the flow's screens and returns the name of
                // the first one to show; a parse failure ends on the failure page with error code
                // 0.
                String firstScreen = mFlowState.createScreens(event.getResultString());
                mTotalView.setText(mFlowState.getOrderTotal());
                showScreen(firstScreen);
            } catch (JsonParsingException e) {
                Log.e("Unable to read the checkout screens", e);
                showFailure(getString(R.string.sumup_transaction_unexpected_response), 0);
            }
        }

        @Override
        public void onError(@NonNull rpcEvent event) {
            if (!isFinishing()) {
                showFailure(event.getPrintableErrorMessage(), event.getErrorCode());
            }
        }

        @Override
        public void showErrorMessage(rpcEvent response) {
            // The failure screen tells the user
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowCheckoutScreen(ShowCheckoutScreenEvent event) {
        Directive directive = event.getDirective();
        // A directive without an action cannot be followed, so it is only logged.
        if (directive == null || directive.getAction() == null) {
            Log.e("Cannot follow directive " + directive);
            return;
        }
        // Pass-through parameters go into the order before any action runs, whatever the action
        // is.
        if (directive.getPassThroughParams() != null) {
            OrderModel.Instance().addPassThroughParams(directive.getPassThroughParams());
        }
        switch (directive.getAction()) {
            case OPEN_SCREEN:
                showScreen(directive.getScreenRef());
                break;
            case OPEN_STATIC_SCREEN:
                showStaticScreen(directive);
                break;
            case API_CALL:
                // API calls support only the checkout method; any other method is logged and
                // ignored.
                if (directive.getMethod() == Directive.Method.CHECKOUT) {
                    Params params = new Params();
                    if (directive.getParams() != null) {
                        params.put(directive.getParams());
                    }
                    // A numeric payment type in the params also sets the order's payment type;
                    // e.g. 2.0 parsed as a Double is stored as 2.
                    if (params.get(Params.Key.PAYMENT_TYPE) instanceof Number) {
                        OrderModel.Instance().setPaymentType(((Number) params.get(Params.Key.PAYMENT_TYPE)).intValue());
                    }
                    // Without an api in the directive, the flow controller keeps its current one.
                    if (directive.getApi() != null) {
                        CoreState.Instance().getCheckoutFlowController().setApi(directive.getApi());
                    }
                    requestCheckout(params);
                } else {
                    Log.e("Unsupported API call " + directive.getMethod());
                }
                break;
            case DISMISS:
                finish();
                break;
            default:
                Log.e("Unsupported directive " + directive);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckoutScreensReceived(CheckoutScreensReceivedEvent event) {
        // addScreens adds the received screens to the flow and returns the name of the screen to
        // show.
        showScreen(mFlowState.addScreens(event.getResultJson()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCompleteTransaction(CompleteTransactionEvent event) {
        // Completion either goes on with more screens or, when there are none, clears the page
        // stack and shows the success page with the order's transaction code, or the failure page
        // with the event's message, status and code.
        if (event.hasScreens()) {
            showScreen(mFlowState.addScreens(event.getResultJson()));
        } else if (event.isSuccessful()) {
            showCheckoutPage(TxSuccessFragment.newInstance(OrderModel.Instance().getTransactionCode()), false);
        } else {
            showCheckoutPage(TxFailedFragment.newInstance(event.getErrorMessage(), event.getStatus(),
                    event.getErrorCode()), false);
        }
    }

    private void showFailure(String message, int errorCode) {
        showCheckoutPage(TxFailedFragment.newInstance(message, TransactionStatus.FAILED, errorCode), false);
    }

    private void showScreen(String screenName) {
        // Both the screen data and its fragment must exist; an unknown or null name is logged and
        // leaves the current page in place.
        Screen screen = screenName == null ? null : mFlowState.getScreenData(screenName);
        Fragment fragment = screen == null ? null : mFlowState.getScreen(screenName);
        if (fragment == null) {
            Log.e("No checkout page for screen " + screenName);
            return;
        }
        // The application selection goes over the read card screen, whose transaction goes on
        // below it, and returns to it when done
        showCheckoutPage(fragment, screen.getType() == Screen.Type.APP_SELECT);
    }

    private void showStaticScreen(Directive directive) {
        // A reference with no static entry is ignored.
        StaticScreenEntry entry = FlowState.getStaticScreenForRef(directive.getScreenRef());
        if (entry == null) {
            return;
        }
        Bundle params = directive.getParamsAsBundle();
        // A fragment entry becomes the current checkout page, created by class name with the
        // directive's params as its arguments; an activity entry is started on top, with the
        // params as extras.
        if (entry.isFragment()) {
            showCheckoutPage(Fragment.instantiate(this, entry.getActivityClass().getName(), params), false);
        } else {
            Intent intent = new Intent(this, entry.getActivityClass());
            if (params != null) {
                intent.putExtras(params);
            }
            startActivity(intent);
        }
    }

    private void showCheckoutPage(Fragment fragment, boolean overCurrent) {
        // No page is shown once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        // Each page shows the total bar again if it wants it
        mTotalBar.setVisibility(View.GONE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // An overlay page is added above the current one and put on the back stack, so back
        // removes it and shows the page below; commitAllowingStateLoss lets this happen even after
        // the state was saved.
        if (overCurrent) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else {
            // Any other page first pops the whole back stack; the pop is skipped once the state is
            // saved, because popping then throws.
            if (!fragmentManager.isStateSaved()) {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            showFragment(fragment, false);
        }
    }

    @Override
    public void onScreenTitleChange(String title) {
        setTitle(title);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The title view is null until onSafeCreate finds it; a title set before that is skipped
        // here and picked up by setText(getTitle()) there.
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    @Override
    public void setSummaryViewColor(int color) {
        mSummaryView.setBackgroundColor(color);
    }

    @Override
    public TextView getTitleTextView() {
        return mTitleView;
    }

    /**
     * Shows or hides the tip added to the order next to the order total.
     */
    public void updateTipLabel(boolean show) {
        BigDecimal tip = OrderModel.Instance().calculateAmounts().tipAmount();
        // The tip shows only when it is asked for and positive; a null or zero tip hides the label
        // even when show is true.
        boolean hasTip = show && tip != null && tip.signum() > 0;
        if (hasTip) {
            mTipView.setText(getString(R.string.sumup_checkout_tip_amount,
                    LocalMoneyFormatUtils.formatAmount(tip, OrderModel.Instance().getCurrency())));
        }
        mTipView.setVisibility(hasTip ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the tip added to the order; the total bar is shown with it when there is one.
     */
    public void updateTipBar(boolean show) {
        updateTipLabel(show);
        // The total bar is only ever shown here, never hidden; showCheckoutPage hides it again for
        // each new page.
        if (mTipView.getVisibility() == View.VISIBLE) {
            mTotalBar.setVisibility(View.VISIBLE);
        }
    }
}
