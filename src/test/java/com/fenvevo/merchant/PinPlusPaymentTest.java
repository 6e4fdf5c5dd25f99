package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvevo.backend.PaymentBackend;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A card payment with a PIN+ reader on the audio cable, from the program's start: the read card screen attaches the
 * reader, its device info goes to the backend stand-in, the EMV commands run in the reader's protected session, the
 * cardholder enters the PIN, and the app gets the successful result.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPlusPaymentTest {

    private final ProgramHost mHost = new ProgramHost(null);

    @BeforeClass
    public static void startBackend() throws Exception {
        ProgramHost.startBackend(PaymentBackend.READER_PIN_PLUS, null);
    }

    @AfterClass
    public static void stopBackend() {
        ProgramHost.stopBackend();
    }

    @Test
    public void paysWithPinPlusOnTheCable() {
        mHost.plugInPinPlusCableReader();
        mHost.startPayment(ProgramHost.samplePayment());
        // what the read card screen shows: its instructions and the views its animations add to the reader's image
        List<String> instructions = new ArrayList<>();
        ((TextView) mHost.waitForView("the read card screen", R.id.reader_instruction))
                .addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable text) {
                        instructions.add(text.toString());
                    }
                });
        List<View> animated = new ArrayList<>();
        ((ViewGroup) mHost.getCheckout().get().findViewById(R.id.group_card_reader_pinplus))
                .setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    public void onChildViewAdded(View parent, View child) {
                        animated.add(child);
                    }

                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        View skip = mHost.waitForView("the receipt screen", R.id.receipt_btn_skip);

        assertEquals(1, ProgramHost.backendRequests("deviceInfo").size());
        // the reader's notification of the PIN entry reached the read card screen: its message and animation
        assertTrue(instructions.toString(), instructions.contains("Enter the PIN on the card reader"));
        assertFalse(animated.isEmpty());
        long settled = System.currentTimeMillis() + 2000;
        mHost.runUntil("the success screen to settle", () -> System.currentTimeMillis() > settled);
        skip.performClick();
        Bundle result = mHost.awaitResult();
        assertEquals(1, result.getInt("result_code"));
        assertEquals("TX1001", result.getString("transaction_code"));
    }

    @After
    public void close() {
        mHost.close();
    }
}
