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
import com.fenvevo.merchant.Models.OrderModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A card payment with a PIN+ reader on the audio cable, from the program's start: the read card screen attaches the
 * reader, its device info goes to the backend stand-in, the EMV commands run in the reader's protected session, the
 * cardholder enters the PIN, and the app gets the successful result. The reader library notes the link quality
 * figures of each command, from the reader's detection on, and the app sends them to the backend stand-in in one log
 * entry when the payment ends.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPlusPaymentTest extends ProgramTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        ProgramHost.startBackend(PaymentBackend.READER_PIN_PLUS, null);
    }

    @Test
    public void paysWithPinPlusOnTheCableAndLogsTheLinkQualityOnceAtTheEnd() throws Exception {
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
        View skip = mHost.awaitReceiptScreen();
        // Built from the same client transaction id that the app's log entry is expected to carry.
        String logIdentifier = "pinplus#checkout#" + OrderModel.Instance().getClientUniqueTransactionId();

        // Exactly one device info request reaches the backend for the payment.
        assertEquals(1, ProgramHost.backendRequests("deviceInfo").size());
        // the reader's notification of the PIN entry reached the read card screen: its message and animation
        assertTrue(instructions.toString(), instructions.contains("Enter the PIN on the card reader"));
        // Any child added to the reader's image group is taken as the animation having run.
        assertFalse(animated.isEmpty());
        skip.performClick();
        Bundle result = mHost.awaitResult();
        assertEquals(1, result.getInt("result_code"));
        assertEquals("TX1001", result.getString("transaction_code"));
        assertLinkQualityLoggedOnce(logIdentifier);
    }

    /** The one log entry of the payment's link quality: the figures of each command, and their totals. */
    private static void assertLinkQualityLoggedOnce(String identifier) throws Exception {
        List<JSONObject> logs = ProgramHost.backendRequests("log");
        // Exactly one log request: the figures go out once, at the end, not once per command.
        assertEquals(1, logs.size());
        assertEquals("info", logs.get(0).getString("log_level"));
        assertEquals(identifier, logs.get(0).getString("identifier"));
        JSONObject message = logs.get(0).getJSONObject("message");
        assertEquals("audio_pp", message.getString("connection_type"));
        JSONArray events = message.getJSONArray("events");
        boolean deviceInfo = false;
        boolean protectedSession = false;
        int commandBytes = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // optString gives an empty string for a missing key, so events without these ids
            // simply do not match.
            deviceInfo |= "01".equals(event.optString("module_id")) && "01".equals(event.optString("command_id"));
            protectedSession |= event.has("rnd_srv");
            // getInt throws when cmd_length is missing, so every event must carry it.
            commandBytes += event.getInt("cmd_length");
        }
        // from the detection (the reader's device info) to the EMV commands of the protected session
        assertTrue(events.toString(), deviceInfo && protectedSession);
        // The total's cmd_length is the sum over all events, and ack_recv equals the number of
        // events, one acknowledgement per command.
        assertEquals(commandBytes, message.getJSONObject("total").getInt("cmd_length"));
        assertEquals(events.length(), message.getJSONObject("total").getInt("ack_recv"));
    }
}
