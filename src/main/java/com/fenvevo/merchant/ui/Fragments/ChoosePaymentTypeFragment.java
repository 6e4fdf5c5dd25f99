package com.fenvevo.merchant.ui.Fragments;

import androidx.fragment.app.Fragment;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.PaymentMethod;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Screen;

import java.util.Map;

/**
 * The choice of the way to pay (card, cash, mobile) or of the number of instalments: one button
 * per option of the screen.
 */
public class ChoosePaymentTypeFragment extends ServerScreenFragment {

    public static Fragment newInstance(Screen screen) {
        return withScreen(new ChoosePaymentTypeFragment(), screen);
    }

    @Override
    protected void onButtonChosen(ButtonData button, Map<String, Object> inputs) {
        // A ref that names no payment method gives null, which keeps the order's previous method.
        PaymentMethod paymentMethod = PaymentMethod.create(button.getRef());
        if (paymentMethod != null) {
            OrderModel.Instance().setPaymentMethod(paymentMethod);
        }
        // The order is updated before the base handling runs, so that handling already sees the
        // new method.
        super.onButtonChosen(button, inputs);
    }
}
