/*
 * Handles the button chosen on the mobile payment screen. It marks the shared order as a mobile
 * payment, copies the customer's phone number from the screen inputs into the order, and then
 * passes the button to the base server screen.
 */
package com.fenvevo.merchant.ui.Fragments;

import androidx.fragment.app.Fragment;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.PaymentMethod;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.Screen;

import java.util.Locale;
import java.util.Map;

/**
 * The customer's mobile phone number, to which the payment request goes by SMS.
 */
public class MobilePaymentFragment extends ServerScreenFragment {

    /**
     * The input key comes from the enum constant's name, lowercased with the root locale so the
     * device language cannot change it; for example, CUSTOMER_MOBILE_PHONE becomes
     * customer_mobile_phone.
     */
    private static final String REF_CUSTOMER_MOBILE_PHONE = Params.Key.CUSTOMER_MOBILE_PHONE.name().toLowerCase(Locale.ROOT);

    public static Fragment newInstance(Screen screen) {
        return withScreen(new MobilePaymentFragment(), screen);
    }

    @Override
    protected void onButtonChosen(ButtonData button, Map<String, Object> inputs) {
        OrderModel.Instance().setPaymentMethod(PaymentMethod.MOBILE);
        Object phone = inputs.get(REF_CUSTOMER_MOBILE_PHONE);
        // If the phone input is missing, any phone number already stored in the order stays
        // unchanged.
        if (phone != null) {
            OrderModel.Instance().setCustomerPhone(phone.toString());
        }
        // This is called last, so the order is already updated when the base class acts on the
        // button.
        super.onButtonChosen(button, inputs);
    }
}
