/*
 * Maps a server-driven Screen's type to the checkout fragment that renders it, logging an error
 * and returning null when the type is null or not handled. Most types need only the Screen.
 * READ_CARD and STONE_PAYMENT also take the FlowState, and READ_CARD first records card as the
 * order's payment method. RECEIPT looks up the current transaction code. SIGNATURE builds a
 * SignatureData from the Screen's supplementary info plus the order total taken from FlowState.
 */
package com.fenvevo.merchant.ui.Fragments;

import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.PaymentMethod;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.SignatureData;
import com.fenvevo.merchant.util.BeanUtils;
import com.fenvevo.merchant.util.BitmapUtils;

import java.util.Map;

public class CheckoutFragmentFactory {

    /**
     * Callers must handle a null result. PAYMENT_OPTIONS and INSTALLMENTS both map to
     * ChoosePaymentTypeFragment.
     */
    public static Fragment createScreenFragment(Screen screen,
            FlowState flowState) {
        if (screen.getType() == null) {
            Log.e("!!! Null screen type for screen: " + screen.getRef());
            return null;
        }

        switch (screen.getType()) {
            case INFORMATION:
                return InformationFragment.newInstance(screen);
            case PAYMENT_OPTIONS:
                return ChoosePaymentTypeFragment.newInstance(screen);
            case MANUAL_PAYMENT:
                return ManualEntryFragment.newInstance(screen);
            case SMS_ENTRY:
                return MobilePaymentFragment.newInstance(screen);
            case READ_CARD:
                // Building this fragment changes the shared OrderModel as a side effect, even if
                // the fragment is never shown.
                OrderModel.Instance().setPaymentMethod(PaymentMethod.CARD);
                return ReadCardFragment.newInstance(screen, flowState);
            case INSTALLMENTS:
                return ChoosePaymentTypeFragment.newInstance(screen);
            case RECEIPT:
                // OrderModel must already hold a transaction when the receipt screen is built.
                String txCode = OrderModel.Instance().getTransaction().getTxCode();
                return TxSuccessFragment.newInstance(txCode, screen);
            case TX_FAILED:
                return TxFailedFragment.newInstance(screen);
            case APP_SELECT:
                return ApplicationSelectionFragment.newInstance(screen);
            case SIGNATURE:
                return SignatureFragment.newInstance(
                        createSignatureDataFromScreen(screen, flowState.getOrderTotal()));
            case TIPPING:
                return TippingFragment.newInstance(screen);
            case STONE_PAYMENT:
                return StoneCheckoutFragment.newInstance(screen, flowState);
            default:
                Log.e("!!! Unknown screen type for screen: " + screen.getRef());
                return null;
        }
    }

    /**
     * BeanUtils copies every supplementary-info entry onto matching SignatureData properties.
     * Images and type are then set explicitly from their keys, and the amount from the order
     * total. If the card scheme logos map is non-null after that, one URL is chosen for the
     * current screen configuration, using the context from CoreState.
     */
    private static SignatureData createSignatureDataFromScreen(Screen screen, String orderTotal) {
        SignatureData signatureData = new SignatureData();

        BeanUtils.populate(signatureData, screen.getSuppInfo());
        signatureData.setImages(screen.getSuppInfo("images", Map.class));
        signatureData.setType(screen.getSuppInfo("signature_screen_type", String.class));

        signatureData.setAmount(orderTotal);

        Map<String, String> cardSchemeLogos = signatureData.getCardSchemeLogos();
        if (cardSchemeLogos != null) {
            String cardSchemeLogoUrl = BitmapUtils.getImageUrlForScreenConfiguration(
                    CoreState.Instance().getContext(), cardSchemeLogos);
            signatureData.setCardSchemeLogo(cardSchemeLogoUrl);
        }

        return signatureData;
    }

}
