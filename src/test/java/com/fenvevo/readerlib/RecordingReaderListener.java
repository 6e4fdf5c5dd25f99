/*
 * Each callback becomes a named event holding one value: usually the response, the error or the
 * device info. The callbacks share a single thread-safe queue. Both card-wait callbacks use the
 * same name, so they cannot be told apart. Attaching starts the device with this same listener, so
 * the events that follow the attachment land in this queue as well. Waiting keeps the Robolectric
 * main looper running, and events with other names are dropped while a test waits.
 */
package com.fenvevo.readerlib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records the callbacks of a reader (from any thread) so that the test, on the main thread, can wait for them.
 */
class RecordingReaderListener implements CardReaderDevice.OnCardReaderListener, CardReaderManager.OnDeviceAttachedListener {

    /**
     * Each entry is a two-slot array: the callback name, then its value, which may be null.
     */
    private final BlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<>();

    /**
     * Runs the main looper until the callback of that name comes (others are skipped) and returns its argument.
     */
    Object await(String name) throws InterruptedException {
        // Each wait has a twenty-second deadline, measured in wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling runs callbacks posted to the main looper. Otherwise they would never run
            // while the test thread blocks here.
            shadowOf(Looper.getMainLooper()).idle();
            // The short poll lets the looper be idled again about every 20 ms. An event with
            // another name is taken and thrown away, so a later await cannot find it.
            Object[] event = mEvents.poll(20, TimeUnit.MILLISECONDS);
            if (event != null && event[0].equals(name)) {
                return event[1];
            }
        }
        throw new AssertionError("No " + name);
    }

    private void add(String name, Object value) {
        mEvents.add(new Object[]{name, value});
    }

    /**
     * A null device is recorded but not started. Any other device is started with this listener,
     * which then receives its ready or error events.
     */
    @Override
    public void onDeviceAttached(CardReaderDevice device) {
        add("attached", device);
        if (device != null) {
            device.start(this);
        }
    }

    @Override
    public void onReady(CardReaderDevice device) {
        add("ready", device);
    }

    @Override
    public void onProcessedMessage(CardReaderDevice device, List<ReaderResponse> readerResponses) {
        add("processed", readerResponses);
    }

    @Override
    public void onStarted(CardReaderDevice device) {
    }

    /**
     * Left empty so that tests can override it; both reader tests do, to release a latch.
     */
    @Override
    public void onStopped(CardReaderDevice device) {
    }

    @Override
    public void onSetComParams(CardReaderDevice device) {
        add("comParams", device);
    }

    @Override
    public void onEnteredProtectedMode(CardReaderDevice device, ReaderResponse response) {
        add("protected", response);
    }

    @Override
    public void onEchoResult(CardReaderDevice device, ReaderResponse response) {
        add("echo", response);
    }

    @Override
    public void onPrepareFileLoadResult(CardReaderDevice device) {
    }

    @Override
    public void onLoadFileResult(CardReaderDevice device) {
    }

    @Override
    public void onReadComplete(CardReaderDevice device, CardReaderDevice.CardInfo cardInfo) {
        add("read", cardInfo);
    }

    @Override
    public void onDeviceInfoError(PinPlusParseErrorException error, ConnectionMode connectionMode) {
        add("deviceInfoError", error);
    }

    @Override
    public void onDeviceInfoReceived(CardReaderDevice device) {
        // Stores the info as it stands at callback time, not the device.
        add("deviceInfo", device.getDeviceInfo());
    }

    @Override
    public void onError(CardReaderDevice device, List<ReaderResponse> readerResponses, ReaderError error) {
        // Only the error is kept; the responses passed along with it are dropped.
        add("error", error);
    }

    @Override
    public void onUpdateFirmwareInfo(CardReaderDevice device, UpdateDatecsFirmwareInfo updateDatecsFirmwareInfo) {
        add("firmware", updateDatecsFirmwareInfo);
    }

    @Override
    public void onCardStatusResult(CardReaderDevice device, ReaderResponse response) {
        add("cardStatus", response);
    }

    /**
     * Shares the name cardWait with the PIN+ variant. The value is an Integer here and a
     * ReaderResponse there.
     */
    @Override
    public void onWaitingForCardResultDatecs(CardReaderDevice device, Integer cardResult) {
        add("cardWait", cardResult);
    }

    @Override
    public void onWaitingForCardResultPinPlus(CardReaderDevice device, ReaderResponse response) {
        add("cardWait", response);
    }

    @Override
    public void onDisplayTextPleaseWait(CardReaderDevice device) {
    }
}
