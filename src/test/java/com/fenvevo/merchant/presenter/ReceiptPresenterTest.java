/*
 * Builds a ReceiptPresenter on a parsed receipt screen whose phone field carries optional country
 * rules, and drives it through a RecordingUi that keeps the last values the presenter shows.
 * confirmedNumber sends a receipt by phone and reads back the number the presenter asks the
 * merchant to confirm, so a refused number reads as null. The validation test interleaves typing
 * and sending and finally checks that no send started.
 */
package com.fenvevo.merchant.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;

import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.print.event.ReceiptPrintingFailedEvent;
import com.fenvevo.merchant.serverdriven.model.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The receipt's input rules: an e-mail address must be one, and a phone number is brought into its international form
 * by the country rules of the receipt screen (the merchant's country for numbers without a country prefix) and must
 * be a mobile number of the right length. Input that breaks them is refused before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPresenterTest {

    /**
     * German rules: country prefix 49, trunk 0, mobile numbers starting 15 to 17, and 10 to 11
     * digits after the country prefix; "0151 2345 6789" loses its trunk 0, leaving 11 digits
     * starting 151, and is expected as "+49" followed by them.
     */
    private static final String GERMANY = "{\"country_code\":\"DE\",\"country_prefix\":\"49\","
            + "\"international_dial_prefix\":\"00\",\"national_trunk\":\"0\",\"mobile_prefix_regex\":\"1[5-7]\","
            + "\"subscriber_number_length_min\":10,\"subscriber_number_length_max\":11}";
    /**
     * Austrian rules: "+43 664 1234567" leaves 6641234567, 10 digits starting 66, inside 10 to 13.
     */
    private static final String AUSTRIA = "{\"country_code\":\"AT\",\"country_prefix\":\"43\","
            + "\"international_dial_prefix\":\"00\",\"national_trunk\":\"0\",\"mobile_prefix_regex\":\"6[5-9]\","
            + "\"subscriber_number_length_min\":10,\"subscriber_number_length_max\":13}";
    /**
     * Spliced into the phone field's JSON after its ref, hence the leading comma; local_country
     * gives the rules for numbers typed without a country prefix.
     */
    private static final String PHONE_RULES = ",\"validation\":{\"type\":\"phone\",\"phone_spec\":{"
            + "\"local_country\":" + GERMANY + ",\"countries\":[" + GERMANY + "," + AUSTRIA + "]}}";

    private final RecordingUi mUi = new RecordingUi();

    @Test
    public void normalisesMobileNumbersByCountryRules() throws Exception {
        ReceiptPresenter presenter = presenter(PHONE_RULES);

        assertEquals("+4915123456789", confirmedNumber(presenter, "0151 2345 6789"));
        assertEquals("+4915123456789", confirmedNumber(presenter, "0049 151/23456789"));
        assertEquals("+4915123456789", confirmedNumber(presenter, "+49 (0)151 23456789"));
        assertEquals("+436641234567", confirmedNumber(presenter, "+43 664 1234567"));
        // landline, too short, too long, not a number
        assertNull(confirmedNumber(presenter, "030 12345678"));
        assertNull(confirmedNumber(presenter, "0151 234567"));
        assertNull(confirmedNumber(presenter, "0151 234567890"));
        assertNull(confirmedNumber(presenter, "0151 CALL ME"));
        // a country without rules: any international number of 8 to 15 digits
        assertEquals("+447700900123", confirmedNumber(presenter, "+44 7700 900123"));
        assertNull(confirmedNumber(presenter, "+44 7700 900123 4567"));

        // without rules of the merchant's country, numbers need their country prefix
        presenter = presenter("");
        assertEquals("+4915123456789", confirmedNumber(presenter, "+49 151 23456789"));
        assertNull(confirmedNumber(presenter, "0151"));
    }

    @Test
    public void refusesInvalidInputBeforeSending() throws Exception {
        ReceiptPresenter presenter = presenter(PHONE_RULES);

        // An address without a domain part keeps send disabled, and the send attempt below must
        // not start a send (checked through mSent at the end).
        presenter.onEmailChanged(new SpannableStringBuilder("jane@example"));
        assertFalse(mUi.mSendEnabled);
        presenter.sendReceipt("", "jane@example", true);
        presenter.onEmailChanged(new SpannableStringBuilder("jane@example.com"));
        assertTrue(mUi.mSendEnabled);
        presenter.onPhoneNumberChanged(new SpannableStringBuilder("+49 151 2345-a"));
        assertTrue(mUi.mPhoneError);
        // A partial number with no bad characters clears the error colour while typing, but send
        // stays disabled.
        presenter.onPhoneNumberChanged(new SpannableStringBuilder("+49 151 2345"));
        assertFalse(mUi.mPhoneError);
        assertFalse(mUi.mSendEnabled);
        // On sending, the 7 digits after 49 fall below the minimum of 10, so the error colour
        // returns.
        presenter.sendReceipt("+49 151 2345", "jane@example.com", true);
        assertTrue(mUi.mPhoneError);

        assertNull(mUi.mConfirmedNumber);
        assertFalse(mUi.mSent);
    }

    private ReceiptPresenter presenter(String phoneValidation) throws Exception {
        // A receipt screen with an email field, a phone field and a send button; only the phone
        // field's validation differs between presenters.
        Screen screen = JsonHelperFactory.getParser().parseModel("{\"ref\":\"receipt\",\"type\":\"receipt\","
                + "\"sections\":[{\"ref\":\"receipt_input_section\",\"fields\":[{\"ref\":\"email\"},{\"ref\":\"phone\""
                + phoneValidation + "}]}],\"buttons\":[{\"ref\":\"send_success_receipt_button\",\"name\":\"Send\"}]}",
                Screen.class);
        return new ReceiptPresenter(mUi, screen, "TX1001");
    }

    /** The number the merchant is asked to confirm when sending the receipt by SMS, null if none. */
    private String confirmedNumber(ReceiptPresenter presenter, String phone) {
        // Reset first, so a refused number reads as null rather than the previous call's number.
        mUi.mConfirmedNumber = null;
        presenter.sendReceipt(phone, "", true);
        return mUi.mConfirmedNumber;
    }

    private static class RecordingUi implements ReceiptPresenter.ReceiptUI {
        String mConfirmedNumber;
        boolean mSendEnabled;
        boolean mPhoneError;
        boolean mSent;

        /**
         * Any progress dialog call, shown or hidden, counts as a send having started.
         */
        public void setProgressDialog(boolean show) {
            mSent = true;
        }

        public void setPrintingInProgress(boolean inProgress) {
        }

        public void setPrintingUI(boolean isVisible) {
        }

        public void showReceiptImageDownloadError() {
        }

        public void showReceiptPrintingError(ReceiptPrintingFailedEvent event) {
        }

        public void showPhoneNumberConfirmationDialog(String normalizedNumber, String email, String phoneNumber) {
            mConfirmedNumber = normalizedNumber;
        }

        public void displayShareSheet(File file) {
        }

        public void setPhoneNumber(String normalizedNumber) {
        }

        public void setPhoneNumberColor(boolean isError) {
            mPhoneError = isError;
        }

        public void setEmail(String email) {
        }

        public void setSendButtonState(boolean enabled) {
            mSendEnabled = enabled;
        }

        public void showRequestError() {
        }

        public void finishAfterSuccess() {
        }
    }
}
