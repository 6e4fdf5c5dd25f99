/*
 * Cancels a card payment on the signature screen or the read-card screen and checks the whole
 * outcome. Each test plugs in the EMV reader, starts a sample payment, taps read card, then
 * presses back and confirms the dialog. Unplugging the reader is the cancel on the read-card
 * screen. assertCancelled then checks the backend's first cancelPayment request, that the reader
 * manager holds no device, the failure screen's texts, and result code 2 for the caller. The chip
 * and signature test also reads the raw requests to check the gateway path and the transaction id.
 */
package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.datecs.audioreader.AudioReaderManager;
import com.fenvevo.backend.PaymentBackend;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.readerlib.CardReaderManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The merchant cancels a card payment with the Datecs EMV reader or the chip and signature reader: the backend
 * stand-in gets the cancel with its reason on the reader's gateway API, the reader is stopped, the failure screen says
 * the card was not charged, and the app that asked for the payment gets the failed result.
 */
@RunWith(RobolectricTestRunner.class)
public class CancelPaymentTest extends ProgramTest {

    /**
     * Kept so the chip and signature test can read raw requests, which include each request's
     * path.
     */
    private static PaymentBackend sBackend;

    @BeforeClass
    public static void startBackend() throws Exception {
        sBackend = ProgramHost.startBackend(PaymentBackend.READER_CHIP_AND_SIGNATURE, null);
    }

    /**
     * Every test starts with the EMV reader plugged in.
     */
    @Before
    public void plugInReader() {
        mHost.plugInDatecsEmvReader();
    }

    @Test
    public void cancelsOnTheSignatureScreen() throws Exception {
        mHost.startPayment(ProgramHost.samplePayment());
        mHost.waitForView("the read card button", R.id.checkout_action_button).performClick();
        mHost.waitForView("the signature screen", R.id.signature_widget_view);

        // Back on the signature screen brings up the dialog asking to cancel the pending payment.
        mHost.getCheckout().get().onBackPressed();
        confirm(mHost.getCheckout().get().getString(R.string.sumup_cancel_pending_payment_message));

        assertCancelled("cancellation_by_user", "Payment cancelled");
    }

    @Test
    public void cancelsChipAndSignaturePaymentOnTheSignatureScreen() throws Exception {
        // Plugs in the chip and signature reader with version "1.2.0" and sets a card for it.
        mHost.plugInDatecsScrReader("1.2.0");
        AudioReaderManager.setCard("5555555555554444", "JOHN ROE", 11, 31);
        mHost.startPayment(ProgramHost.samplePayment());
        mHost.waitForView("the read card button", R.id.checkout_action_button).performClick();
        mHost.waitForView("the signature screen", R.id.signature_widget_view);
        // The transaction id is read before cancelling, to compare with the cancel request.
        String transactionId = OrderModel.Instance().getTransactionId();

        mHost.getCheckout().get().onBackPressed();
        confirm(mHost.getCheckout().get().getString(R.string.sumup_cancel_pending_payment_message));

        assertCancelled("cancellation_by_user", "Payment cancelled");
        JSONObject cancel = null;
        // Keeps the last cancelPayment request seen.
        for (JSONObject request : sBackend.getServer().getRequests()) {
            cancel = "cancelPayment".equals(request.getString("method")) ? request : cancel;
        }
        // The cancel goes to the gateway path of this reader.
        assertEquals(PaymentBackend.GATEWAY_ECOM_READER, cancel.getString("path"));
        assertEquals(transactionId, cancel.getJSONObject("params").getString("tx_id"));
        // The cancel shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelsOnTheReadCardScreenByUnpluggingTheReader() throws Exception {
        // No card is set, so the payment waits on the read-card screen.
        AudioReaderManager.setCard(null, null, 0, 0);
        mHost.startPayment(ProgramHost.samplePayment());
        mHost.waitForView("the read card button", R.id.checkout_action_button).performClick();
        // Waits for the first readerResponses request, which shows the payment is waiting for a
        // card.
        mHost.runUntil("the payment to wait for the card",
                () -> ProgramHost.backendRequests("readerResponses").size() > 0);

        // the read card screen tells how to cancel: switch the reader off
        mHost.getCheckout().get().onBackPressed();
        confirm(mHost.getCheckout().get().getString(R.string.sumup_tx_cancel_power_off));
        // Unplugging the reader after confirming is what cancels the payment here.
        mHost.setJackPlugged(false);

        // The reason and the title are those for an unplugged reader, not for a user cancel.
        assertCancelled("reader_unplugged", "The card reader was unplugged");
    }

    /**
     * Waits for the dialog with this message and taps its positive button.
     */
    private void confirm(String message) {
        ((AlertDialog) mHost.waitForDialog("the dialog", message)).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
    }

    private void assertCancelled(String reason, String title) throws Exception {
        mHost.waitForView("the failure screen", R.id.btn_dismiss);
        // Checks the first cancelPayment request the backend recorded.
        assertEquals(reason, ProgramHost.backendRequests("cancelPayment").get(0).getString("reason"));
        // The reader was stopped, so the reader manager holds no device.
        assertNull(CardReaderManager.getInstance().getDevice());
        assertEquals(title, mHost.checkoutText(R.id.transaction_status));
        assertEquals("The card was not charged.", mHost.checkoutText(R.id.first_message));
        // Dismissing the failure screen ends the checkout and returns the result to the caller.
        mHost.waitForView("the failure screen", R.id.btn_dismiss).performClick();
        // Result code 2 for a cancelled payment.
        assertEquals(2, mHost.awaitResult().getInt("result_code"));
    }
}
