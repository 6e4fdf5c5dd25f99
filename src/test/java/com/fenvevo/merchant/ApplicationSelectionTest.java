/*
 * Runs a card payment that stops at application selection, then either picks the second
 * application or cancels. The setup before each test plugs in the EMV reader, sets the card,
 * starts a sample payment and taps the read-card button, so every test begins on the selection
 * screen. Results are read from the screen's list, the requests the test backend recorded, and the
 * result bundle returned to the calling app.
 */
package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.ListView;

import com.datecs.audioreader.AudioReaderManager;
import com.fenvevo.backend.PaymentBackend;
import com.fenvevo.merchant.serverdriven.model.ButtonData;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A card with two payment applications in the Datecs EMV reader: the backend stand-in asks which one to use, the
 * application selection screen lists them, and the choice goes to the backend, or the payment is cancelled there.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationSelectionTest extends ProgramTest {

    /**
     * One backend for the class, with the chip and signature profile.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        ProgramHost.startBackend(PaymentBackend.READER_CHIP_AND_SIGNATURE, null);
    }

    @Before
    public void insertVisaDankortCard() {
        mHost.plugInDatecsEmvReader();
        // The card the reader will report; its number decides which applications the backend
        // offers.
        AudioReaderManager.setCard("4571100000000008", "JANE DOE", 12, 29);
        mHost.startPayment(ProgramHost.samplePayment());
        mHost.waitForView("the read card button", R.id.checkout_action_button).performClick();
    }

    @Test
    public void paysWithTheChosenApplication() throws Exception {
        ListView applications = (ListView) mHost.waitForView("the applications", R.id.applications_list);
        // The backend offered two applications, and the second entry in the list is Dankort.
        assertEquals(2, applications.getCount());
        assertEquals("Dankort", ((ButtonData) applications.getItemAtPosition(1)).getName());

        // Selects position 1, the Dankort entry, as a user tap would.
        applications.performItemClick(null, 1, 1);
        mHost.signAndPay().performClick();

        // The application id sent in the first appSelection request must be the one of the chosen
        // entry.
        assertEquals("A0000001211010",
                ProgramHost.backendRequests("appSelection").get(0).getJSONObject("reader").getString("aid"));
        // Result code 1 for the finished payment, against 2 in the cancel test.
        assertEquals(1, mHost.awaitResult().getInt("result_code"));
    }

    @Test
    public void cancelsThePayment() throws Exception {
        // Cancels from the selection screen itself, before any signature.
        mHost.waitForView("the cancel button", R.id.button_cancel).performClick();

        mHost.waitForView("the failure screen", R.id.btn_dismiss).performClick();
        // The backend's cancel request carries the user as the reason.
        assertEquals("cancellation_by_user", ProgramHost.backendRequests("cancelPayment").get(0).getString("reason"));
        assertEquals("Payment cancelled", mHost.checkoutText(R.id.transaction_status));
        assertEquals("The card was not charged.", mHost.checkoutText(R.id.first_message));
        Bundle result = mHost.awaitResult();
        // The calling app gets result code 2 for the cancelled payment.
        assertEquals(2, result.getInt("result_code"));
    }
}
