/*
 * Runs card payments that fail at different points and checks that each ends on the failure screen
 * with the expected message, and that dismissing it gives the requesting app result code 2. The
 * backend is started once and kept static so a test can take its server offline, and the After
 * method brings it back online. One test also listens on the bus with StatusPolls to time the
 * status requests made after the connection drops.
 */
package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;

import com.datecs.audioreader.AudioReaderManager;
import com.fenvevo.backend.PaymentBackend;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A card payment that fails: the reader, the backend stand-in or the connection to it. Each ends on the failure
 * screen with its message, and the app that asked for the payment gets the failed result.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentFailureTest extends ProgramTest {

    private static PaymentBackend sBackend;

    @BeforeClass
    public static void startBackend() throws Exception {
        sBackend = ProgramHost.startBackend(PaymentBackend.READER_CHIP_AND_SIGNATURE, null);
    }

    @Test
    public void readerSwitchedOffEndsOnTheReaderError() {
        mHost.plugInDatecsEmvReader();
        mHost.startPayment(ProgramHost.samplePayment());
        View read = mHost.waitForView("the read card button", R.id.checkout_action_button);
        // Clearing the reader after the button has appeared means the click finds no reader.
        AudioReaderManager.setReader(null, null, null, 0);
        read.performClick();

        assertFailure(R.string.sumup_transaction_cancelled_reader_error);
    }

    @Test
    public void backendErrorEndsWithItsMessage() {
        // The amount extra replaces the sample's amount; 0.50 is below the backend's minimum, and
        // the backend's message is shown as it is.
        mHost.startPayment(ProgramHost.samplePayment().putExtra("amount", "0.50"));

        mHost.waitForView("the failure screen", R.id.btn_dismiss);
        assertEquals("The amount is below the minimum card payment of 1.00 EUR.",
                mHost.checkoutText(R.id.first_message));
        mHost.waitForView("the failure screen", R.id.btn_dismiss).performClick();
        assertEquals(2, mHost.awaitResult().getInt("result_code"));
    }

    @Test
    public void lostConnectionPollsTheStatusUntilItIsFinal() {
        mHost.plugInDatecsEmvReader();
        StatusPolls polls = new StatusPolls();
        // Registered before the payment starts, so the first status request is recorded too.
        CoreState.getBus().register(polls);
        mHost.startPayment(ProgramHost.samplePayment());
        mHost.waitForView("the read card button", R.id.checkout_action_button).performClick();
        ProgramHost.sign(mHost.waitForView("the signature screen", R.id.signature_widget_view));

        // Going offline after signing but before paying makes the payment request itself lose its
        // connection.
        sBackend.getServer().setOffline(true);
        mHost.waitForView("the pay button", R.id.button_confirm).performClick();
        mHost.waitForView("the status poll", R.id.progress_wait_for_server);
        assertEquals(mHost.getCheckout().get().getString(R.string.sumup_transaction_connection_lost),
                mHost.checkoutText(R.id.first_message));
        // At least two polls are recorded while offline before the server comes back, which gives
        // at least one interval to check below.
        mHost.runUntil("a poll to fail", () -> polls.mTimes.size() >= 2);
        sBackend.getServer().setOffline(false);

        mHost.waitForView("the failure screen", R.id.btn_dismiss);
        // Once the server is online again, the status reply is final and the payment shows as
        // stopped.
        assertEquals("The payment was stopped", mHost.checkoutText(R.id.transaction_status));
        // pending, then final
        assertTrue(ProgramHost.backendRequests("getTransactionStatus").size() >= 2);
        // Every gap between consecutive polls is at least 2000 ms, so the polls are spaced out
        // rather than sent back to back.
        for (int i = 1; i < polls.mTimes.size(); i++) {
            assertTrue(polls.mTimes.get(i) - polls.mTimes.get(i - 1) >= 2000);
        }
        mHost.waitForView("the failure screen", R.id.btn_dismiss).performClick();
        assertEquals(2, mHost.awaitResult().getInt("result_code"));
    }

    /** The times of the status requests, on the app's clock. */
    public static class StatusPolls {
        /**
         * A CopyOnWriteArrayList, since the subscriber adds entries while the test's wait loop
         * reads the list.
         */
        final List<Long> mTimes = new CopyOnWriteArrayList<>();

        /**
         * EventBus requires a subscriber method to be public.
         */
        @Subscribe
        public void onPoll(SendGetTransactionStatusRequest request) {
            // SystemClock runs on Robolectric's controlled clock, so the gaps measure the app's
            // own delays rather than real time.
            mTimes.add(SystemClock.uptimeMillis());
        }
    }

    /**
     * Takes a string resource id and resolves it through the checkout activity, so the expected
     * text is the one the screen itself would load.
     */
    private void assertFailure(int message) {
        mHost.waitForView("the failure screen", R.id.btn_dismiss);
        assertEquals(mHost.getCheckout().get().getString(message), mHost.checkoutText(R.id.first_message));
        mHost.waitForView("the failure screen", R.id.btn_dismiss).performClick();
        assertEquals(2, mHost.awaitResult().getInt("result_code"));
    }

    @After
    public void reset() {
        // Brings the server back online after every test, so a failure midway through
        // lostConnectionPollsTheStatusUntilItIsFinal cannot leave later tests offline.
        sBackend.getServer().setOffline(false);
    }
}
