package com.fenvevo.merchant.helpers;

import android.content.Context;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

import java.util.Calendar;

/**
 * Card data read by a Datecs (chip &amp; signature) reader: kept on the order, checked for expiry and
 * sent as an e-commerce checkout.
 */
public class DatecsReaderHelper {

    private final Context mContext;

    public DatecsReaderHelper(final Context context) {
        mContext = context;
    }

    /**
     * @return true if a card was read for the current order
     */
    public static boolean haveCardInfo() {
        // Static, as the card lives on the order singleton, not on this helper.
        return OrderModel.Instance().getCardInfo() != null;
    }

    public void setCardInfo(final CardReaderDevice.CardInfo cardInfo) {
        OrderModel.Instance().setCardInfo(cardInfo);
    }

    /**
     * A card is valid up to the end of its expiry month. Cards without an expiry date are not rejected.
     */
    public boolean isCardExpired(final CardReaderDevice.CardInfo cardInfo) {
        final int month = cardInfo.getMonth();
        int year = cardInfo.getYear();
        // A month or year of zero or less counts as no expiry date, so the card is accepted.
        if (month <= 0 || year <= 0) {
            return false;
        }
        // Two-digit years are read as 2000 plus the value, so 27 becomes 2027.
        if (year < 100) {
            year += 2000;
        }
        final Calendar now = Calendar.getInstance();
        final int currentYear = now.get(Calendar.YEAR);
        // Calendar months count from 0, so add 1 to compare with the card's month, 1 to 12.
        final int currentMonth = now.get(Calendar.MONTH) + 1;
        // Valid through the whole expiry month: a card ending in month 5 passes in month 5 of that
        // year and fails from month 6.
        return year < currentYear || (year == currentYear && month < currentMonth);
    }

    /**
     * Sends the card read for the order as a checkout, over the API of the card's scheme or else
     * that of the reader; the backend answers with the next screens or the result.
     */
    public void doEcomCheckout(final Reader reader, final CardScheme cardScheme, final CardReaderDevice.CardInfo cardInfo) {
        // The card is stored on the order before the request is posted, so haveCardInfo() holds
        // while the request runs.
        setCardInfo(cardInfo);

        // The scheme's API takes precedence; the reader's API is used only when the scheme gives
        // none.
        final Directive.Api api = cardScheme.getApi() != null ? cardScheme.getApi() : reader.getApi();
        // Set before posting, as the params form of the checkout request goes to the API set on
        // the checkout flow.
        CoreState.Instance().getCheckoutFlowController().setApi(api);
        CoreState.Instance().getPaymentController().setApi(api);

        final ReaderLibManager readerLibManager = CoreState.Instance().get(ReaderLibManager.class);
        // The handler first and null params select the params form of the request.
        CoreState.getBus().post(new SendCheckoutRequestEvent(
                new EcomCheckoutResponseHandler(), null, readerLibManager.getCurrentDeviceInfo()));
    }

    private class EcomCheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {

        EcomCheckoutResponseHandler() {
            // A processing dialog is shown through the progress handler while the request runs.
            super(ProgressDialogHelper.getProcessingDialog(mContext));
        }

        @Override
        public void onSuccess(rpcEventCheckout event) {
            // Ids and info are stored before any event is posted, so receivers of either event can
            // read them.
            TransactionHelper.storeTransactionIdsForOrder(event);
            TransactionHelper.storeTransactionInfo(event);
            // Screens mean the backend wants further steps; without them the transaction is
            // complete.
            if (event.hasScreens()) {
                CoreState.getBus().post(new CheckoutScreensReceivedEvent(event.getResultString()));
            } else {
                CoreState.getBus().post(new CompleteTransactionEvent(event.getCheckoutTransactionId(),
                        event.getTransactionStatus(), event.getResultString()));
            }
        }

        @Override
        public void showErrorMessage(rpcEvent event) {
        }

        @Override
        public void onError(rpcEvent event) {
            // An I/O error is reported as lost server connection; any other error as a failed
            // transaction.
            final TransactionStatus status = event.isIOError()
                    ? TransactionStatus.SERVER_CONNECTION_LOST : TransactionStatus.FAILED;
            CoreState.getBus().post(new CompleteTransactionEvent(event.getTransactionId(), status,
                    event.getResultString(), event.getPrintableErrorMessage(), event.getErrorCode()));
        }
    }
}
