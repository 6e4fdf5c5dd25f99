/*
 * Runs Datecs readers end to end through the manager. Setup fakes a plugged headset with a
 * microphone, sets the card the reader will report and calls Init, and each test attaches under a
 * reader name and waits on RecordingReaderListener for callbacks. The name passed to setReader
 * decides the device class: "DATECS SCR" gives a DatecsTRRSChipReaderDevice and "DATECS EMV" a
 * DatecsEmvChipReaderDevice. Tests cover card reads, replugging, stopping on unplug, errors once
 * the reader is gone, firmware upload and EMV messages in protected mode. The device and manager
 * are torn down after each test.
 */
package com.fenvevo.readerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.datecs.audioreader.AudioReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.datecs.AudioReaderWrapper;
import com.fenvevo.readerlib.datecs.DatecsReaderDetector;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Datecs readers on the audio jack, detected by CardReaderManager, with the Datecs SDK stand-in as the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class DatecsReaderTest {

    /**
     * Counted down by onStopped, so the unplug tests can wait up to five seconds for the reader
     * thread to end.
     */
    private final CountDownLatch mStopped = new CountDownLatch(1);
    /**
     * Only onStopped is overridden here, to release mStopped; every other callback goes to the
     * recorder's queue.
     */
    private final RecordingReaderListener mListener = new RecordingReaderListener() {
        @Override
        public void onStopped(CardReaderDevice device) {
            mStopped.countDown();
        }
    };
    private Context mContext;

    @Before
    public void plugIn() {
        mContext = RuntimeEnvironment.getApplication();
        // A sticky broadcast still reaches receivers registered after it was sent, so the plugged
        // state is in place before Init runs.
        setPlugged(true);
        // Every read in these tests returns this card until a test replaces it. The last two
        // numbers reappear in the track data as 27 then 12.
        AudioReaderManager.setCard("4111111111111111", "JANE DOE", 12, 27);
        CardReaderManager.Init(mContext, new EventBus(), false);
        CardReaderManager.getInstance().setOnDeviceAttachedListener(mListener);
    }

    @After
    public void detach() {
        // Stops any running device, then drops the manager so that the next test's Init builds a
        // new one.
        CardReaderManager.getInstance().stopDevice();
        CardReaderManager.destroy();
    }

    @Test
    public void readsCardWithChipAndSignatureReader() throws InterruptedException {
        DatecsTRRSChipReaderDevice device = (DatecsTRRSChipReaderDevice) attach("DATECS SCR");
        // Serial number and battery level are the values that attach passes to setReader.
        assertEquals("DT42", device.getDeviceInfo().getSerialNumber());
        assertEquals(64, device.getDeviceInfo().getBatteryLevel());

        device.readCard();

        CardReaderDevice.CardInfo card = (CardReaderDevice.CardInfo) mListener.await("read");
        assertEquals("4111111111111111", card.getCard());
        // The setCard numbers follow '=' in reverse order: 27, then 12.
        assertEquals(";4111111111111111=2712?", new String(card.getData()));
        assertFalse(card.isELV());
    }

    @Test
    public void readsCardAfterReplug() throws InterruptedException {
        DatecsTRRSChipReaderDevice device = (DatecsTRRSChipReaderDevice) attach("DATECS SCR");
        // Unplug, then replug. The same device object must report ready again before it can read.
        setPlugged(false);
        setPlugged(true);
        mListener.await("ready");

        device.readCard();

        assertEquals("4111111111111111", ((CardReaderDevice.CardInfo) mListener.await("read")).getCard());
    }

    @Test
    public void stopsChipAndSignatureReaderThreadWhenUnplugged() throws InterruptedException {
        attach("DATECS SCR");

        setPlugged(false);

        // Running the main looper delivers the unplug broadcast before the test waits on the
        // latch.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mStopped.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void stopsEmvReaderThreadWhenUnplugged() throws InterruptedException {
        attach("DATECS EMV");

        setPlugged(false);

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mStopped.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void reportsCommandAfterChipAndSignatureReaderFailedToStart() throws InterruptedException {
        // With no reader configured, starting the device fails and reports an error.
        AudioReaderManager.setReader(null, null, null, 0);
        // Built directly rather than through attach, because attach would wait for a ready event
        // that a failed start never sends.
        DatecsTRRSChipReaderDevice device = new DatecsTRRSChipReaderDevice(CardReaderManager.getInstance());
        device.start(mListener);
        mListener.await("error");

        // A command on the failed device must also end in an error callback instead of going
        // unanswered.
        device.readCard();

        mListener.await("error");
    }

    @Test
    public void reportsCommandAfterEmvReaderFailed() throws InterruptedException {
        DatecsEmvChipReaderDevice device = (DatecsEmvChipReaderDevice) attach("DATECS EMV");
        // Removes the reader after a normal attach, so the commands that follow fail.
        AudioReaderManager.setReader(null, null, null, 0);
        device.enterProtectedMode();
        mListener.await("error");

        device.waitForCard();

        mListener.await("error");
    }

    @Test
    public void detectsNoReaderWhenNoneCanBeCreated() {
        // The factory throws on every creation, so the detector finds no device and returns null.
        AudioReaderWrapper wrapper = new AudioReaderWrapper(() -> {
            throw new IOException("Audio device unavailable");
        });

        assertNull(new DatecsReaderDetector(CardReaderManager.getInstance(), wrapper) { }.getConnectedDevice());
    }

    @Test
    public void updatesFirmwareAfterStopWhileIdle() throws InterruptedException, IOException {
        DatecsTRRSChipReaderDevice device = (DatecsTRRSChipReaderDevice) attach("DATECS SCR");
        // Stopping an update while none is running must not keep the next update from starting.
        device.stopFirmwareUpdate();

        // The firmware image here is 300 zero bytes read from memory.
        device.updateFirmware(device.getFirmwareFileInformation(new ByteArrayInputStream(new byte[300])));

        // The first firmware event is discarded; the next one is expected to report all 300 bytes
        // sent.
        mListener.await("firmware");
        assertEquals(300, ((UpdateDatecsFirmwareInfo) mListener.await("firmware")).getBytesSent());
    }

    @Test
    public void processesEmvMessageInProtectedMode() throws InterruptedException {
        DatecsEmvChipReaderDevice device = (DatecsEmvChipReaderDevice) attach("DATECS EMV");
        device.enterProtectedMode();
        mListener.await("protected");

        // processMessage takes Base64 strings. NO_WRAP keeps line breaks out of the encoded
        // message.
        device.processMessage(Collections.singletonList(Base64.encodeToString(new byte[]{0x21, 0x55}, Base64.NO_WRAP)));

        ReaderResponse response = processedResponse();
        assertTrue(response.isSuccessful());
        assertEquals("A10055", response.getHexString());
    }

    @Test
    public void reportsReaderStatusOfFailedMessage() throws InterruptedException {
        DatecsEmvChipReaderDevice device = (DatecsEmvChipReaderDevice) attach("DATECS EMV");
        device.enterProtectedMode();
        mListener.await("protected");
        // Clearing the card after entering protected mode makes the next message fail at the
        // reader.
        AudioReaderManager.setCard(null, null, 0, 0);

        device.processMessage(Collections.singletonList(Base64.encodeToString(new byte[]{0x21}, Base64.NO_WRAP)));

        // The failure arrives as a processed response carrying the reader's error code, not
        // through onError.
        assertEquals(9, processedResponse().getReaderError().getErrorCode());
    }

    /**
     * Configures the reader under the given name and asks the manager to attach it. It then waits
     * for the attached event, where the listener starts the device, and then for ready. The device
     * from the attached event is returned.
     */
    private CardReaderDevice attach(String name) throws InterruptedException {
        AudioReaderManager.setReader(name, "1.2.0", "DT42", 64);
        CardReaderManager.getInstance().attachDatecsDevice();
        CardReaderDevice device = (CardReaderDevice) mListener.await("attached");
        mListener.await("ready");
        return device;
    }

    @SuppressWarnings("unchecked")
    private ReaderResponse processedResponse() throws InterruptedException {
        // Event values are stored as Object, so the cast is unchecked. Only the first response in
        // the list is examined.
        return ((List<ReaderResponse>) mListener.await("processed")).get(0);
    }

    private void setPlugged(boolean plugged) {
        // The plug state is 1 or 0, and the microphone extra is 1 in both cases.
        mContext.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", plugged ? 1 : 0).putExtra("microphone", 1));
    }
}
