/*
 * Attaches a PIN+ GMX reader in cable mode through CardReaderManager and drives it. Setup fakes a
 * plugged headset, gives the reader behind NativeManchesterWrapper a serial, firmware and battery,
 * attaches, and waits for ready. Each test then issues one call and waits on
 * RecordingReaderListener for the matching event. The tests cover device info, entering protected
 * mode, a protected exchange, a refused command, com parameters and stopping. Protected mode goes
 * through the enterProtectedMode helper, which installs the session command first.
 */
package com.fenvevo.readerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A PIN+ attached over the audio cable, as ReaderLibManager attaches it, with the reader at the other end of the
 * Manchester modem stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPlusCableReaderTest {

    /**
     * Counted down by onStopped, so stopsReaderThread can wait for the reader thread to end.
     */
    private final CountDownLatch mStopped = new CountDownLatch(1);
    private final RecordingReaderListener mListener = new RecordingReaderListener() {
        @Override
        public void onStopped(CardReaderDevice device) {
            mStopped.countDown();
        }
    };
    private PinPlusReaderDevice mDevice;

    @Before
    public void attachReader() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        // deviceInfo reports these values back. The serial also reappears inside the key serial
        // number checked after entering protected mode.
        NativeManchesterWrapper.setReader(123456789012L, "1.0.37.8", 77);
        CardReaderManager.Init(context, new EventBus(), false);
        CardReaderManager.getInstance().setOnDeviceAttachedListener(mListener);
        CardReaderManager.getInstance().attachPinPlusDevice(new ReaderParameters.Builder()
                .setReaderType(ReaderType.PINPLUS_GMX).setConnectionMode(ConnectionMode.CABLE).create());
        // the audio transport reports ready after a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The ready event carries the device itself, and every test drives that object.
        mDevice = (PinPlusReaderDevice) mListener.await("ready");
    }

    @After
    public void detachReader() {
        // Stops the reader, then drops the manager so that the next test's Init builds a new one.
        CardReaderManager.getInstance().stopDevice();
        CardReaderManager.destroy();
    }

    @Test
    public void readsDeviceInfo() throws InterruptedException {
        mDevice.deviceInfo();

        CardReaderDeviceInfo info = (CardReaderDeviceInfo) mListener.await("deviceInfo");
        assertEquals("123456789012", info.getSerialNumber());
        assertEquals("1.0.37.8", info.getFirmwareVersionString());
        // Each dotted part of the firmware string is one byte of the int: 0x01 = 1, 0x00 = 0, 0x25
        // = 37, 0x08 = 8.
        assertEquals(Integer.valueOf(0x01002508), info.getFirmwareVersionInt());
        assertEquals(77, info.getBatteryLevel());
    }

    @Test
    public void exchangesProtectedMessage() throws InterruptedException {
        enterProtectedMode();
        // This is the same protected message BaseMessageTest parses, with sequence number 7 in its
        // third byte.
        String command = Base64.encodeToString(HexUtils.stringToBytes("8002075A030311223344"), Base64.NO_WRAP);

        // The single command is combined with its 5000 timeout before being handed to the device.
        mDevice.processMessages(Utils.merge(Collections.singletonList(command), Collections.singletonList(5000)));

        @SuppressWarnings("unchecked")
        List<ReaderResponse> responses = (List<ReaderResponse>) mListener.await("processed");
        // Responses come back without a frame, so they are parsed with false. The answer keeps the
        // request's sequence number, 7.
        BaseMessage answer = new BaseMessage(responses.get(0).getBytes(), false);
        assertTrue(answer.isProtectedMessage());
        assertEquals(7, answer.getSequenceNumber());
    }

    @Test
    public void refusesPlainCommandInProtectedMode() throws InterruptedException {
        enterProtectedMode();

        // This Base64 command, sent once protected mode is on, must come back as NOT_ALLOWED
        // instead of being processed.
        mDevice.processMessages(Utils.merge(Collections.singletonList("AAIBAQ4="), Collections.singletonList(5000)));

        assertEquals(PinPlusReaderError.NOT_ALLOWED, mListener.await("error"));
    }

    @Test
    public void setsComParameters() throws InterruptedException {
        // Only the confirmation event is checked, not the values taken over.
        mDevice.setComParameters(30, 20);

        mListener.await("comParams");
    }

    @Test
    public void stopsReaderThread() throws InterruptedException {
        // Stopping through the manager must still reach onStopped within five seconds.
        CardReaderManager.getInstance().stopDevice();

        assertTrue(mStopped.await(5, TimeUnit.SECONDS));
    }

    private void enterProtectedMode() throws InterruptedException {
        // The EnterProtectedSession command must be installed before enterProtectedMode is called.
        // Its third byte, FF, is the slot that framing fills with the sequence number, as in
        // BaseMessageTest.
        mDevice.setUnprotectedCommands(Arrays.asList(new UnprotectedCommand(UnprotectedCommand.Type.EnterProtectedSession,
                Base64.encodeToString(HexUtils.stringToBytes("0002FF0201"), Base64.NO_WRAP), 5000)));
        mDevice.enterProtectedMode();
        byte[] answer = ((ReaderResponse) mListener.await("protected")).getBytes();
        // The answer must report success. Its bytes 7 to 13 hold the serial 123456789012, which is
        // 0x1CBE991A14, padded with leading zeros to seven bytes.
        assertTrue(Utils.responseSuccessful(answer));
        // the key serial number starts with the reader's serial number
        assertArrayEquals(HexUtils.stringToBytes("00001CBE991A14"), Arrays.copyOfRange(answer, 7, 14));
    }
}
