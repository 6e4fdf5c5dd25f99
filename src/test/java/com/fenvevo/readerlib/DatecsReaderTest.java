package com.fenvevo.readerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.datecs.audioreader.AudioReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.model.ReaderResponse;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/**
 * Datecs readers on the audio jack, detected by CardReaderManager, with the Datecs SDK stand-in as the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class DatecsReaderTest {

    private final RecordingReaderListener mListener = new RecordingReaderListener();
    private Context mContext;

    @Before
    public void plugIn() {
        mContext = RuntimeEnvironment.getApplication();
        setPlugged(true);
        AudioReaderManager.setCard("4111111111111111", "JANE DOE", 12, 27);
        CardReaderManager.Init(mContext, new EventBus(), false);
        CardReaderManager.getInstance().setOnDeviceAttachedListener(mListener);
    }

    @After
    public void detach() {
        CardReaderManager.getInstance().stopDevice();
        CardReaderManager.destroy();
    }

    @Test
    public void readsCardWithChipAndSignatureReader() throws InterruptedException {
        DatecsTRRSChipReaderDevice device = (DatecsTRRSChipReaderDevice) attach("DATECS SCR");
        assertEquals("DT42", device.getDeviceInfo().getSerialNumber());
        assertEquals(64, device.getDeviceInfo().getBatteryLevel());

        device.readCard();

        CardReaderDevice.CardInfo card = (CardReaderDevice.CardInfo) mListener.await("read");
        assertEquals("4111111111111111", card.getCard());
        assertEquals(";4111111111111111=2712?", new String(card.getData()));
        assertFalse(card.isELV());
    }

    @Test
    public void readsCardAfterReplug() throws InterruptedException {
        DatecsTRRSChipReaderDevice device = (DatecsTRRSChipReaderDevice) attach("DATECS SCR");
        setPlugged(false);
        setPlugged(true);
        mListener.await("ready");

        device.readCard();

        assertEquals("4111111111111111", ((CardReaderDevice.CardInfo) mListener.await("read")).getCard());
    }

    @Test
    public void processesEmvMessageInProtectedMode() throws InterruptedException {
        DatecsEmvChipReaderDevice device = (DatecsEmvChipReaderDevice) attach("DATECS EMV");
        device.enterProtectedMode();
        mListener.await("protected");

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
        AudioReaderManager.setCard(null, null, 0, 0);

        device.processMessage(Collections.singletonList(Base64.encodeToString(new byte[]{0x21}, Base64.NO_WRAP)));

        assertEquals(9, processedResponse().getReaderError().getErrorCode());
    }

    private CardReaderDevice attach(String name) throws InterruptedException {
        AudioReaderManager.setReader(name, "1.2.0", "DT42", 64);
        CardReaderManager.getInstance().attachDatecsDevice();
        CardReaderDevice device = (CardReaderDevice) mListener.await("attached");
        mListener.await("ready");
        return device;
    }

    @SuppressWarnings("unchecked")
    private ReaderResponse processedResponse() throws InterruptedException {
        return ((List<ReaderResponse>) mListener.await("processed")).get(0);
    }

    private void setPlugged(boolean plugged) {
        mContext.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", plugged ? 1 : 0).putExtra("microphone", 1));
    }
}
