package com.fenvevo.merchant.ui.Fragments;

import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Screen;

import java.math.BigDecimal;
import java.util.Map;

/**
 * The choice of a tip: each tip button's directive carries its amount as the param "tip_amount"
 * (a custom amount is typed into the field of that ref); the tip is added to the order.
 */
public class TippingFragment extends ServerScreenFragment {

    private static final String KEY_TIP_AMOUNT = "tip_amount";

    public static Fragment newInstance(Screen screen) {
        return withScreen(new TippingFragment(), screen);
    }

    @Override
    protected void onButtonChosen(ButtonData button, Map<String, Object> inputs) {
        // A typed amount is taken out of the inputs so it is not passed on with them. It wins over
        // the amount in the button's params.
        Object tip = inputs.remove(KEY_TIP_AMOUNT);
        Map<String, Object> params = button.getDirective().getParams();
        if (tip == null && params != null) {
            tip = params.get(KEY_TIP_AMOUNT);
        }
        if (tip != null) {
            try {
                // A comma is read as the decimal point, so "2,50" becomes 2.50. A malformed value
                // is logged and the tip is left unchanged, but the button still goes on.
                OrderModel.Instance().setTipAmount(new BigDecimal(tip.toString().replace(',', '.')));
            } catch (NumberFormatException e) {
                Log.e("Invalid tip amount: " + tip);
            }
        }
        super.onButtonChosen(button, inputs);
    }
}
