package com.fenvevo.merchant;

import com.fenvevo.backend.PaymentBackend;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program in its host, Robolectric, and takes one card payment from an app's request to its result:
 * {@code mvn -B test -Dtest=StartProgram}. The backend stand-in starts first (the app is pointed at it), then
 * Robolectric starts the application; the host does the rest (see ProgramHost) and prints the backend's calls, the
 * screens shown and the result handed back to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started before Robolectric creates the application in the test, so the app is given this
        // URL when it starts; every backend call is printed to System.out.
        PaymentBackend backend = ProgramHost.startBackend(PaymentBackend.READER_CHIP_AND_SIGNATURE, System.out);
        System.out.println("Backend stand-in at " + backend.getUrl());
    }

    @AfterClass
    public static void stopBackend() {
        // Stopped only after the test, so the backend answers every call the payment makes until
        // then.
        ProgramHost.stopBackend();
    }

    @Test
    public void takeCardPayment() {
        System.out.println("Application started: " + RuntimeEnvironment.getApplication().getClass().getName());
        ProgramHost host = new ProgramHost(System.out);
        host.plugInDatecsEmvReader();
        host.payByCard(ProgramHost.samplePayment());
        host.close();
    }
}
