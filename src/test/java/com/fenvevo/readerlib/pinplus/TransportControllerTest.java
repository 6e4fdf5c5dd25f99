/*
 * Drives TransportController directly. Setup prepares it for a GMX reader in cable mode and swaps
 * in a transport that records each frame sent. It then lets the one-second ready delay pass and
 * sends COMMAND with a 60-second timeout. Each test feeds frames through onReceive or advances the
 * main looper clock, then checks the transport state, the frames sent and mResults. The command
 * callback and the transport listener both write to mResults, so a count there covers both paths.
 */
package com.fenvevo.readerlib.pinplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.transport.PinPlusTransport;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ACK, NACK and resend rules of the PIN+ link, with the reader's side played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportControllerTest {

    /**
     * Framed with sequence number 5. The ACK, response and NACK frames in the tests repeat that 5
     * in their third byte.
     */
    private static final byte[] COMMAND = Utils.getFramedCommand(HexUtils.stringToBytes("0002FF0101"), 5);

    /**
     * Each frame the controller hands to the transport, in order; the first comes from setup's
     * sendData.
     */
    private final List<byte[]> mSent = new ArrayList<>();
    /**
     * Byte-array responses and errors, in arrival order, from both the command callback and the
     * transport listener.
     */
    private final List<Object> mResults = new ArrayList<>();
    private TransportController mController;

    private final OnReaderResponse mCallback = new OnReaderResponse() {
        @Override
        public void onResult(byte[] result) {
            mResults.add(result);
        }

        @Override
        public void onError(PinPlusReaderError error) {
            mResults.add(error);
        }
    };

    @Before
    public void prepare() {
        Context context = RuntimeEnvironment.getApplication();
        CardReaderManager.Init(context, new EventBus(), false);
        TransportController.prepare(context, new ReaderParameters.Builder().setReaderType(ReaderType.PINPLUS_GMX)
                .setConnectionMode(ConnectionMode.CABLE).create(), new TransportController.TransportControllerListener() {
                    @Override
                    public void onTransportReady() {
                    }

                    @Override
                    public void onTransportError(PinPlusReaderError error) {
                        mResults.add(error);
                    }
                });
        mController = TransportController.getInstance();
        // Replaces the real transport: sends are only recorded, and the link always reports
        // connected.
        mController.setYouTransactorService(new PinPlusTransport() {
            @Override
            public void sendData(byte[] data) {
                mSent.add(data);
            }

            @Override
            public boolean isConnected() {
                return true;
            }

            @Override
            public void cleanup() {
            }

            @Override
            public void disconnect() {
            }
        });
        // the audio transport reports ready after a second
        idle(1000);
        // Every test starts with this command waiting for its ACK. The 60000 passed with it is the
        // span that reportsNotAllowedCommand lets run out.
        mController.sendData(COMMAND, mCallback, 60000);
    }

    @After
    public void stop() {
        mController.stop();
        CardReaderManager.destroy();
    }

    @Test
    public void deliversResponseAfterAck() {
        // An ACK with sequence 5, shaped like BaseMessageTest's ACK, moves the controller from
        // waiting for the ACK to waiting for the response.
        mController.onReceive(reader("00040580010000"));
        assertEquals(TransportState.WAIT_FOR_RESPONSE, mController.getTransportState());

        mController.onReceive(reader("000505010100002A"));

        // The response is passed on as received, still framed, and the link returns to IDLE.
        assertArrayEquals(HexUtils.stringToBytes("000505010100002A"), (byte[]) mResults.get(0));
        assertEquals(TransportState.IDLE, mController.getTransportState());
    }

    @Test
    public void resendsOnNackUntilTooManyResends() {
        // Three NACKs arrive. The first two each cause a resend of the identical frame, and the
        // third ends the command with TRANSMISSION_ERROR, so 1 + 2 = 3 frames are sent.
        for (int i = 0; i < 3; i++) {
            // a NACK carries the last acknowledged sequence number
            mController.onReceive(reader("0004008001FFF8"));
            // Lets any resend posted to the main looper run before the next NACK arrives.
            idle(0);
        }

        assertEquals(3, mSent.size());
        assertArrayEquals(COMMAND, mSent.get(2));
        assertEquals(PinPlusReaderError.TRANSMISSION_ERROR, mResults.get(0));
    }

    @Test
    public void resendsWhenAckTimesOut() {
        // Advancing exactly the computed ACK timeout triggers one resend, and the controller goes
        // on waiting for the ACK.
        idle(TransportController.calculateAcknowledgeTimeout(COMMAND));

        assertEquals(2, mSent.size());
        assertEquals(TransportState.WAIT_FOR_ACK, mController.getTransportState());
    }

    @Test
    public void nacksBrokenResponse() {
        mController.onReceive(reader("00040580010000"));
        byte[] broken = reader("000505010100002A");
        // Index 7 of the frame is a payload byte, since STX sits at 0. Flipping one bit there
        // leaves the CRC wrong.
        broken[7] ^= 0x01;

        mController.onReceive(broken);
        // Waits the broken-message timeout computed for this frame before looking for the NACK.
        idle(Utils.getBrokenMessageTimeoutMS(broken));

        // The NACK repeats the response's sequence 5 and ends in FFF8 like BaseMessageTest's NACK.
        // The controller keeps waiting for a good response.
        assertArrayEquals(reader("0004058001FFF8"), mSent.get(1));
        assertEquals(TransportState.WAIT_FOR_RESPONSE, mController.getTransportState());
    }

    @Test
    public void reportsNotAllowedCommand() {
        mController.onReceive(reader("00040580010000"));

        // Arriving after the ACK, this answer to the command is reported as NOT_ALLOWED and closes
        // the command.
        mController.onReceive(reader("0004050101FF4D"));

        assertEquals(PinPlusReaderError.NOT_ALLOWED, mResults.get(0));
        assertEquals(TransportState.IDLE, mController.getTransportState());
        // the command is over: no timeout of it reports it again
        idle(60000);
        assertEquals(1, mResults.size());
    }

    @Test
    public void reportsInvalidSequenceNumberInProtectedModeOnce() {
        mController.onReceive(reader("00040580010000"));

        // a general error, with the sequence number the reader expected
        mController.onReceive(reader("0004068000FF25"));
        // Running past the command's 60-second timeout must not add a timeout error on top of the
        // sequence error.
        idle(60000);

        // Since both the callback and the listener write to mResults, this proves the error was
        // reported exactly once in total.
        assertEquals(Collections.singletonList(PinPlusReaderError.INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE), mResults);
    }

    @Test
    public void sendsOneWaitingCommandPerResponse() throws InterruptedException {
        // Setup's command is still unanswered, so both extra sends must wait.
        Thread[] senders = new Thread[2];
        for (int i = 0; i < senders.length; i++) {
            senders[i] = new Thread(() -> mController.sendData(COMMAND, mCallback, 60000));
            senders[i].start();
        }
        for (Thread sender : senders) {
            // Spins until both threads are parked inside sendData, so both are waiting before the
            // response arrives.
            while (sender.getState() != Thread.State.WAITING && sender.getState() != Thread.State.BLOCKED) {
                Thread.sleep(5);
            }
        }

        mController.onReceive(reader("00040580010000"));
        mController.onReceive(reader("000505010100002A"));
        // Gives the released sender time to send its frame and return.
        Thread.sleep(300);
        int stillWaiting = 0;
        for (Thread sender : senders) {
            stillWaiting += sender.isAlive() ? 1 : 0;
            // The sender still waiting is interrupted so that join can return.
            sender.interrupt();
            sender.join();
        }

        // the first command, then one of the two waiting; the other waits for its response
        assertEquals(1, stillWaiting);
        assertEquals(2, mSent.size());
    }

    private static byte[] reader(String unframed) {
        // Wraps reader bytes given as hex in the frame parsed by BaseMessage, with CRC and end
        // marker.
        return Utils.addFrame(HexUtils.stringToBytes(unframed));
    }

    private static void idle(long millis) {
        // Advances the main looper clock and runs each task that falls due within that span; 0
        // runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
