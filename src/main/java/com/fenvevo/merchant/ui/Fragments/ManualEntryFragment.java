package com.fenvevo.merchant.ui.Fragments;

import androidx.fragment.app.Fragment;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.PaymentMethod;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Screen;

import java.util.Map;

/**
 * The card's details typed in by hand (the fields of the screen's card field set); the payment
 * then goes through the manual entry gateway.
 */
public class ManualEntryFragment extends ServerScreenFragment {

    public static Fragment newInstance(Screen screen) {
        return withScreen(new ManualEntryFragment(), screen);
    }

    @Override
    protected void onButtonChosen(ButtonData button, Map<String, Object> inputs) {
        // Any button on this screen makes the payment a card payment entered by hand.
        OrderModel.Instance().setPaymentMethod(PaymentMethod.CARD);
        // Both controllers are pointed at the same gateway before the base handling runs, so they
        // agree on the API.
        CoreState.Instance().getCheckoutFlowController().setApi(Directive.Api.TXGW_MANUAL_ENTRY);
        CoreState.Instance().getPaymentController().setApi(Directive.Api.TXGW_MANUAL_ENTRY);
        super.onButtonChosen(button, inputs);
    }
}
