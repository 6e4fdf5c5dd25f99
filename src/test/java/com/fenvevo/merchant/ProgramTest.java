package com.fenvevo.merchant;

import org.junit.After;
import org.junit.AfterClass;

/**
 * A test of the program in its host: each test has a fresh host, whose process ends after it, and the backend
 * stand-in runs for the test class. The class starts the backend for its merchant's reader in a @BeforeClass of its
 * own (ProgramHost.startBackend), as the app reads the backend's URL when it starts.
 */
public abstract class ProgramTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    final ProgramHost mHost = new ProgramHost(null);

    @AfterClass
    public static void stopBackend() {
        ProgramHost.stopBackend();
    }

    @After
    public void closeHost() {
        // Closing the host here ends the process even when the test failed.
        mHost.close();
    }
}
