/*
 * Checks two rules of the PIN+ cable link against the emulated reader: firmware goes to the reader
 * in blocks of a set size, and speed negotiation keeps within the dividers it is given. Before
 * each test, plugInReader logs in, plugs in a reader, starts recording bus events and installs the
 * hot-plug listener. After each test, reset clears the firmware release and lifts the line limits.
 * Helper steps clear mEvents before they act. That way await, which returns the first recorded
 * event of a type, sees only the events of that step.
 */
package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvevo.backend.PaymentBackend;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.Models.SpeedNegotiationConfigurations;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.controllers.PinPlusFirmwareUpdateController;
import com.fenvevo.merchant.controllers.SpeedNegotiationController;
import com.fenvevo.merchant.events.FirmwareFileLoadUpdateEvent;
import com.fenvevo.merchant.events.PinPlusFirmwareUpdateResultEvent;
import com.fenvevo.merchant.events.PinPlusResultEvent;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the PIN+ cable setup rests on, with the reader behind the Manchester modem stand-in: the firmware goes to
 * the reader in blocks, and the link speed negotiation keeps within its dividers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PinPlusSetupTest.AudioOutput.class)
public class PinPlusCableRulesTest extends ProgramTest {

    private static PaymentBackend sBackend;
    private List<Object> mEvents;
    private ReaderLibManager mReaders;

    @BeforeClass
    public static void startBackend() throws Exception {
        sBackend = ProgramHost.startBackend(PaymentBackend.READER_PIN_PLUS, null);
    }

    @Before
    public void plugInReader() {
        ProgramHost.logIn();
        PinPlusSetupTest.plugInReader();
        // Recording starts before the hot-plug listener is installed, so the events caused by the
        // plugged reader also land in mEvents.
        mEvents = ProgramHost.recordBusEvents();
        mReaders = ReaderLibManager.getInstance(RuntimeEnvironment.getApplication());
        mReaders.installHotPlugListener();
    }

    @After
    public void reset() {
        // Both resets undo what a test may have changed: no firmware release is offered, and the
        // line carries any speed again.
        sBackend.setFirmwareRelease(null, 0);
        NativeManchesterWrapper.setLineLimits(Double.MAX_VALUE, Double.MAX_VALUE);
    }

    @Test
    public void uploadsFirmwareInBlocksFlaggingOnlyTheLast() {
        // whole blocks, one byte into one more block, less than a block
        int[] lengths = {300, 301, 40};
        // Each pass offers a different release, and at the end asserts that the reader reports it.
        // That shows each upload was installed, not just sent.
        for (int i = 0; i < lengths.length; i++) {
            String release = "1.0.38." + i;
            sBackend.setFirmwareRelease(release, lengths[i]);
            PinPlusFirmwareUpdateController controller = CoreState.Instance().get(PinPlusFirmwareUpdateController.class);
            // A one-element array lets the anonymous callback set the flag that runUntil polls.
            boolean[] downloaded = {false};
            // connectReader supplies the reader's current device info, which the controller
            // compares with the backend's release. Either failure path throws, so the test stops
            // instead of waiting out runUntil.
            controller.checkForFirmwareUpdate(new PinPlusFirmwareUpdateController.OnFirmwareInfoResult() {
                @Override
                public void onFirmwareUpdateFound(FirmwareInfo firmwareInfo) {
                    controller.startFirmwareDownload(new PinPlusFirmwareUpdateController.OnFirmwareDownloadResult() {
                        @Override
                        public void onFirmwareDownloadSucceeded() {
                            downloaded[0] = true;
                        }

                        @Override
                        public void onFirmwareDownloadFailed() {
                            throw new AssertionError("download of " + release + " failed");
                        }
                    });
                }

                @Override
                public void onNoFirmwareUpdateFound() {
                    throw new AssertionError("no update to " + release);
                }
            }, connectReader());
            mHost.runUntil("the download of " + release, () -> downloaded[0]);
            // Cleared so the progress count below includes only this upload's events.
            mEvents.clear();
            // The block size is set before the upload starts, so 100 bytes per block gives the
            // expected counts below.
            controller.setLoadFileBlockSize(100);
            controller.startFirmwareUpload();

            assertEquals(PinPlusResultEvent.Result.SUCCESS, await(PinPlusFirmwareUpdateResultEvent.class).getResult());
            // a step for each block, none empty, the last one at 100%
            List<Integer> percents = new ArrayList<>();
            for (Object event : mEvents) {
                if (event instanceof FirmwareFileLoadUpdateEvent) {
                    percents.add(((FirmwareFileLoadUpdateEvent) event).getProgressPercent());
                }
            }
            // Ceiling division gives the number of blocks: (300+99)/100 = 3, (301+99)/100 = 4, and
            // (40+99)/100 = 1.
            assertEquals(lengths[i] + " bytes", (lengths[i] + 99) / 100, percents.size());
            assertEquals(100, (int) percents.get(percents.size() - 1));
            // the reader installs an image whose signature holds once the block flagged last is in
            assertEquals(release, connectReader().getFirmwareVersionString());
        }
    }

    @Test
    public void negotiatesWithinTheDividersOrFails() {
        // a line that carries any speed: down to the target dividers, not below
        assertTrue(negotiate());
        // With unlimited limits, negotiation reaches the target dividers of negotiate(): 10 for
        // the phone and 24 for the reader.
        assertDividers(10, 24);
        // the reader's answers carried at divider 40 only: it backs off up to the slowest, not beyond
        NativeManchesterWrapper.setLineLimits(Double.MAX_VALUE, PinPlusSetupTest.frequencyHz(40));
        assertTrue(negotiate());
        // The reader's divider ends at 40, above its starting divider of 36, because the line
        // carries the reader's answers only at divider 40 or higher.
        assertDividers(10, 40);
        // not even at divider 40: a failure, and the dividers kept stay
        NativeManchesterWrapper.setLineLimits(Double.MAX_VALUE, PinPlusSetupTest.frequencyHz(41));
        assertFalse(negotiate());
        // The stored dividers are still those of the previous successful run, so these three
        // negotiations must run in this order.
        assertDividers(10, 40);
    }

    /** Negotiates from reader divider 36 to 24 and from phone divider 20 to 10, as the backend's file says. */
    private boolean negotiate() {
        SpeedNegotiationConfigurations.Configuration configuration = new SpeedNegotiationConfigurations.Configuration();
        configuration.setRxStart(36);
        configuration.setRxTarget(24);
        configuration.setTxStart(20);
        configuration.setTxTarget(10);
        // Cleared so that await returns this run's result event, not one from an earlier
        // negotiation.
        mEvents.clear();
        CoreState.Instance().get(SpeedNegotiationController.class).startNegotiation(configuration);
        return await(SpeedNegotiationController.ResultEvent.class).isSuccessful();
    }

    private static void assertDividers(int tx, int rx) {
        // Reads the persisted preferences, so this checks what the controller saved, not only what
        // it reported.
        ManchesterPreferences dividers = CoreState.Instance().getUserPreferences().getManchesterPreferences();
        assertEquals(tx, dividers.getTxDivider());
        assertEquals(rx, dividers.getRxDivider());
    }

    /**
     * Clears events, detects a GMX reader on the cable and waits until it is ready, then asks for
     * device info. Calling it again after an upload reconnects and reads the firmware version that
     * is now installed.
     */
    private CardReaderDeviceInfo connectReader() {
        mEvents.clear();
        mReaders.detectCardReader(ReaderType.PINPLUS_GMX, ConnectionMode.CABLE);
        await(CardReaderReadyEvent.class);
        ((PinPlusReaderDevice) mReaders.getDevice()).deviceInfo();
        await(PinPlusDeviceInfoEvent.class);
        return mReaders.getDevice().getDeviceInfo();
    }

    /**
     * Polls the recorded events while runUntil advances the program, and returns the first one of
     * the type in recording order. The one-element array carries that event out of the lambda.
     */
    private <T> T await(Class<T> type) {
        Object[] found = new Object[1];
        mHost.runUntil(type.getSimpleName(), () -> {
            for (Object event : mEvents) {
                if (type.isInstance(event)) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }
}
