package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;

import com.fenvevo.backend.PaymentBackend;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The read card screen warns of a PIN+ reader whose battery runs low, from the program's start: the battery level the
 * reader tells in its device info, the warning shown while the payment goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPlusBatteryWarningTest {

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
    public void warnsOfLowReaderBattery() {
        mHost.plugInPinPlusCableReader();
        NativeManchesterWrapper.setReader(100000000042L, "1.0.37.8", 20);
        mHost.startPayment(ProgramHost.samplePayment());

        mHost.waitForView("the battery warning", R.id.card_reader_pinplus_battery_warning);
        View skip = mHost.waitForView("the receipt screen", R.id.receipt_btn_skip);
        mHost.runUntil("the success screen to settle", ProgramHost.deadline(Duration.ofSeconds(2)));
        skip.performClick();
        Bundle result = mHost.awaitResult();

        assertEquals(1, result.getInt("result_code"));
        assertEquals(1, CoreState.Instance().getUserPreferences().getPinPlusBatteryLevelLowCounter());
    }

    @After
    public void close() {
        mHost.close();
    }
}
