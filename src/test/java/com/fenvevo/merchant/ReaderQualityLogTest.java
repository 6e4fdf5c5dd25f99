package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fenvevo.backend.PaymentBackend;
import com.fenvevo.merchant.Models.OrderModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * The link quality figures of the PIN+ reader on the audio cable: the reader library notes them for each command
 * of a card payment, from the reader's detection on, and the app sends them to the backend stand-in in one log entry
 * when the payment ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderQualityLogTest {

    private final ProgramHost mHost = new ProgramHost(null);

    @BeforeClass
    public static void startBackend() throws Exception {
        ProgramHost.startBackend(PaymentBackend.READER_PIN_PLUS, null);
    }

    @AfterClass
    public static void stopBackend() {
        ProgramHost.stopBackend();
    }

    @After
    public void close() {
        mHost.close();
    }

    @Test
    public void qualityOfPaymentIsSentOnceAtItsEnd() throws Exception {
        mHost.plugInPinPlusCableReader();
        mHost.startPayment(ProgramHost.samplePayment());
        View skip = mHost.waitForView("the receipt screen", R.id.receipt_btn_skip);
        String identifier = "pinplus#checkout#" + OrderModel.Instance().getClientUniqueTransactionId();
        mHost.runUntil("the success screen to settle", ProgramHost.deadline(Duration.ofSeconds(2)));
        skip.performClick();
        mHost.awaitResult();

        List<JSONObject> logs = ProgramHost.backendRequests("log");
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
            deviceInfo |= "01".equals(event.optString("module_id")) && "01".equals(event.optString("command_id"));
            protectedSession |= event.has("rnd_srv");
            commandBytes += event.getInt("cmd_length");
        }
        // from the detection (the reader's device info) to the EMV commands of the protected session
        assertTrue(events.toString(), deviceInfo && protectedSession);
        assertEquals(commandBytes, message.getJSONObject("total").getInt("cmd_length"));
        assertEquals(events.length(), message.getJSONObject("total").getInt("ack_recv"));
    }
}
