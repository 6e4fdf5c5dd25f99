package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.fenvevo.backend.PaymentBackend;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The read card screen warns of a PIN+ reader whose battery runs low, from the program's start: the battery level the
 * reader tells in its device info, the warning shown while the payment goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPlusBatteryWarningTest extends ProgramTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        ProgramHost.startBackend(PaymentBackend.READER_PIN_PLUS, null);
    }

    @Test
    public void warnsOfLowReaderBattery() {
        mHost.plugInPinPlusCableReader();
        // The last figure is 20 here against 90 in PinPlusSetupTest.plugInReader, and it is set
        // before the payment starts so the reader's first device info carries it.
        NativeManchesterWrapper.setReader(100000000042L, "1.0.37.8", 20);
        mHost.startPayment(ProgramHost.samplePayment());

        mHost.waitForView("the battery warning", R.id.card_reader_pinplus_battery_warning);
        mHost.awaitReceiptScreen().performClick();
        Bundle result = mHost.awaitResult();

        assertEquals(1, result.getInt("result_code"));
        // The one warning shown in this payment raises the stored low-battery counter exactly
        // once.
        assertEquals(1, CoreState.Instance().getUserPreferences().getPinPlusBatteryLevelLowCounter());
    }
}
