package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.fenvevo.backend.PaymentBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * A card payment from the program's start: an app asks for a payment, the Datecs EMV reader on the jack reads the
 * card with the backend stand-in, the customer signs, and the app gets the successful result.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest extends ProgramTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        ProgramHost.startBackend(PaymentBackend.READER_CHIP_AND_SIGNATURE, null);
    }

    @Test
    public void paysWithEmvReaderAndSignature() {
        mHost.plugInDatecsEmvReader();

        Bundle result = mHost.payByCard(ProgramHost.samplePayment());

        // A successful payment returns result code 1. The failure tests expect 2.
        assertEquals(1, result.getInt("result_code"));
        assertEquals("Transaction successful.", result.getString("message"));
        // the code of the payment the backend concluded
        assertEquals("TX1001", result.getString("transaction_code"));
        // The screens are listed in the order they were shown, so the signature screen must come
        // between reading the card and success.
        assertEquals(Arrays.asList("ReadCardFragment", "SignatureFragment", "TxSuccessFragment"),
                mHost.fragmentsShown());
    }
}
