/*
 * Runs whole card payments through the checkout screens. Each test starts a payment with the
 * sample request and drives the reader and views through the host. It then checks the result
 * bundle, the fragments shown and the requests the backend recorded. The backend is started once
 * and kept in a static field, so tests can switch its tutorial flag, which the After method clears
 * again. Tests that leave a payment open end it with a back press and awaitResult, so the next
 * test does not start while a checkout is still running.
 */
package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.datecs.audioreader.AudioReaderManager;
import com.fenvevo.backend.PaymentBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The other paths of a card payment from the program's start, against the backend stand-in and the Datecs reader
 * stand-in: the receipt by e-mail and SMS, the chip and signature reader, the tutorial page and the read card screen's
 * warnings. Each payment that succeeds uses a card of its own, as the backend remembers the last one.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutPathsTest extends ProgramTest {

    /**
     * Shared by all tests of the class, so its tutorial flag outlives a single test unless reset.
     */
    private static PaymentBackend sBackend;

    @BeforeClass
    public static void startBackend() throws Exception {
        sBackend = ProgramHost.startBackend(PaymentBackend.READER_CHIP_AND_SIGNATURE, null);
    }

    @Test
    public void sendsReceiptByEmailAndSmsOnceValid() throws Exception {
        mHost.plugInDatecsEmvReader();
        // Runs the payment up to the receipt screen without ending it; the result arrives only
        // after a receipt is sent.
        mHost.payUntilReceipt(ProgramHost.samplePayment());
        Activity checkout = mHost.getCheckout().get();
        TextView email = checkout.findViewById(R.id.receipt_email);
        TextView phone = checkout.findViewById(R.id.receipt_phone);
        View send = checkout.findViewById(R.id.receipt_btn_send);

        email.setText("jane@");
        // The address has no domain, so the send button stays disabled.
        assertFalse(send.isEnabled());
        // a tap beside the fields puts the keyboard away
        InputMethodManager keyboard = checkout.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(email, 0);
        // The touch at 10,10 lands on the receipt layout itself, not on a field, and that is what
        // hides the keyboard.
        checkout.findViewById(R.id.layout_receipt).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // performClick calls the listener even on a disabled view; the single receipt request
        // asserted at the end shows that this click and the next one sent nothing.
        send.performClick();
        email.setText("jane@example.com");
        // a landline number gets no SMS
        phone.setText("030 12345678");
        // A valid address is not enough while the phone field holds a number that cannot get an
        // SMS.
        assertFalse(send.isEnabled());
        send.performClick();
        phone.setText("0151 2345 6789");
        assertTrue(send.isEnabled());
        send.performClick();
        // Before sending, a dialog asks to confirm the number in its international form: the
        // spaces are removed and the leading 0 is replaced by the country code.
        AlertDialog confirm = (AlertDialog) mHost.waitForDialog("the number to confirm", "+4915123456789");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming sends the receipt, which ends the payment and hands back the result.
        Bundle result = mHost.awaitResult();

        assertTrue(result.getBoolean("receipt_sent"));
        List<JSONObject> receipts = ProgramHost.backendRequests("requestReceipt");
        assertEquals(1, receipts.size());
        assertEquals("jane@example.com", receipts.get(0).getString("email"));
        assertEquals("+4915123456789", receipts.get(0).getString("phone"));
        // The receipt request names the transaction that this payment produced.
        assertEquals(result.getString("transaction_code"), receipts.get(0).getString("transaction_code"));
    }

    @Test
    public void paysWithChipAndSignatureReaderThroughCheckout() throws Exception {
        // The argument is the reader's version; 1.2.0 is accepted, unlike 0.9.8 in
        // refusesUnsupportedReaderAndCards.
        mHost.plugInDatecsScrReader("1.2.0");
        // Sets the card the reader will report: number, holder, expiry month and year.
        AudioReaderManager.setCard("5555555555554444", "JOHN ROE", 11, 31);

        Bundle result = mHost.payByCard(ProgramHost.samplePayment());

        assertEquals(1, result.getInt("result_code"));
        // The card data reaches the backend in the checkout request, and its track2 carries the
        // card number.
        JSONObject card = ecomCheckouts().get(0).getJSONObject("card");
        assertEquals("5555555555554444", card.getString("track2"));
        assertEquals(Arrays.asList("ReadCardFragment", "SignatureFragment", "TxSuccessFragment"),
                mHost.fragmentsShown());
    }

    @Test
    public void showsTutorialPageAndSendsItsSwitch() throws Exception {
        // The backend then reports the tutorial as pending, so the checkout shows the information
        // page before reading a card.
        sBackend.setTutorialPending(true);
        mHost.plugInDatecsEmvReader();
        mHost.startPayment(ProgramHost.samplePayment());

        CompoundButton hide = (CompoundButton) mHost.waitForView("the tutorial's switch", R.id.switch_control);
        Activity checkout = mHost.getCheckout().get();
        // The page is loaded from the backend's own base URL.
        assertEquals(sBackend.getUrl() + "tutorial/card-payment.html",
                shadowOf((WebView) checkout.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Do not show this again", mHost.checkoutText(R.id.switch_control_text));
        hide.performClick();
        // Clicking the switch sends the update at once, before the payment continues.
        mHost.runUntil("the switch to be sent", () -> !ProgramHost.backendRequests("merchantTutorialUpdate").isEmpty());
        mHost.waitForView("the continue button", R.id.continue_btn).performClick();
        mHost.waitForView("the read card button", R.id.checkout_action_button);

        JSONObject update = ProgramHost.backendRequests("merchantTutorialUpdate").get(0);
        assertEquals("hide_tutorial", update.getString("switch_ref"));
        assertTrue(update.getBoolean("switch_value"));
        assertEquals(Arrays.asList("InformationFragment", "ReadCardFragment"), mHost.fragmentsShown());
        // The payment is still at the read card screen; going back ends it so the next test starts
        // clean.
        mHost.getCheckout().get().onBackPressed();
        mHost.awaitResult();
    }

    @Test
    public void warnsOfChargingTheLastCardAgain() throws Exception {
        mHost.plugInDatecsScrReader("1.2.0");
        // This test repeats one card on purpose: the first payment succeeds, and the second uses
        // the same card and the same sample amount.
        AudioReaderManager.setCard("4000056655665556", "JANE DOE", 8, 30);
        mHost.payByCard(ProgramHost.samplePayment());

        mHost.startPayment(ProgramHost.samplePayment());
        mHost.waitForView("the read card button", R.id.checkout_action_button).performClick();
        // The warning comes right after the card is read, because the first charge is under a
        // minute old.
        AlertDialog warning = (AlertDialog) mHost.waitForDialog("the warning", "was charged 0 minutes ago");
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Bundle result = mHost.awaitResult();

        // Declining ends the payment with result code 2, and the backend received only the first
        // payment's card checkout.
        assertEquals(2, result.getInt("result_code"));
        assertEquals(1, ecomCheckouts().size());
    }

    @Test
    public void refusesUnsupportedReaderAndCards() {
        mHost.plugInDatecsScrReader("0.9.8");
        mHost.startPayment(ProgramHost.samplePayment());
        // Version 0.9.8 is refused before any card is read, and the dialog names the reader with
        // its version.
        mHost.waitForDialog("the unsupported reader notification", "[DATECS SCR, v0.9.8]");
        mHost.getCheckout().get().onBackPressed();
        mHost.awaitResult();

        AudioReaderManager.setCard("378282246310005", "JOHN ROE", 11, 31);
        // The reader reports this card and the checkout refuses it, asking for another card.
        readCardAndWaitFor("Please use another card.");
        AudioReaderManager.setCard("4012888888881881", "JOHN ROE", 1, 20);
        // An expiry of month 1, year 20 is in the past, so the card is refused with the expired
        // message.
        readCardAndWaitFor(RuntimeEnvironment.getApplication().getString(R.string.sumup_l10n_err_card_payment_expired));

        // None of the refused cards led to a checkout request carrying card data.
        assertTrue(ecomCheckouts().isEmpty());
    }

    /** A new payment with the chip and signature reader, whose card is refused with the message. */
    private void readCardAndWaitFor(String message) {
        // The reader is plugged in again with the accepted version, since the first part of
        // refusesUnsupportedReaderAndCards left the older version in place.
        mHost.plugInDatecsScrReader("1.2.0");
        mHost.startPayment(ProgramHost.samplePayment());
        mHost.waitForView("the read card button", R.id.checkout_action_button).performClick();
        mHost.waitForDialog("the card's refusal", message).dismiss();
        mHost.getCheckout().get().onBackPressed();
        mHost.awaitResult();
    }

    /**
     * Keeps only checkout requests that have a card field, so checkouts sent without card data are
     * not counted.
     */
    private static List<JSONObject> ecomCheckouts() {
        List<JSONObject> checkouts = new ArrayList<>();
        for (JSONObject request : ProgramHost.backendRequests("checkout")) {
            if (request.has("card")) {
                checkouts.add(request);
            }
        }
        return checkouts;
    }

    @After
    public void reset() {
        // Runs after every test, passed or failed, so a test that switched the tutorial on cannot
        // leave it on for the next one.
        sBackend.setTutorialPending(false);
    }
}
