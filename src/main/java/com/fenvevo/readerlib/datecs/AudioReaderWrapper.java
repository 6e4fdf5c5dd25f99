/*
 * Wraps a Datecs AudioReader that is created lazily through a factory, and tracks power and
 * protected-mode state so that repeated power calls are not sent to the device. Every public call
 * that reaches the reader is synchronized and goes through getAudioReader(), so one thread at a
 * time talks to the device. close() clears both flags and drops the reader, and the next call then
 * builds a fresh one from the factory. The state getters at the end are not synchronized and only
 * log and return the flags.
 */
package com.fenvevo.readerlib.datecs;

import android.util.Base64;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.utils.HexUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper for {@link AudioReader} that takes care of multiple calls to the Datecs libs and knowing
 * exactly what state the underlying mAudioReader is in.
 */
public class AudioReaderWrapper {
    /**
     * Both flags reflect only calls made through this wrapper; they are reset by powerOff() and
     * close().
     */
    private boolean mPoweredOn = false;
    private boolean mProtectedMode = false;
    private AudioReader mAudioReader;
    private AudioReaderFactory mAudioReaderFactory;

    public AudioReaderWrapper(AudioReaderFactory audioReaderFactory) {
        mAudioReaderFactory = audioReaderFactory;
    }

    /**
     * Don't access mAudioReader directly from within the class (other than to log or close it) - use this getter method
     *
     * @return an instance of {@link AudioReader}
     * @throws IOException if no reader can be created
     */
    private AudioReader getAudioReader() throws IOException {
        // After close() the field is null again, so the next call creates a new reader from the
        // factory.
        if (mAudioReader == null) {
            try {
                mAudioReader = mAudioReaderFactory.getReader();
            } catch (IOException e) {
                Log.e("Exception getting new AudioReader: ", e);
                throw e;
            }
        }

        Log.d("audioReader: " + mAudioReader);
        return mAudioReader;
    }

    public synchronized byte[] enterProtectedMode() throws AudioReaderException, IOException {
        byte[] actual = getAudioReader().enterProtectedMode();
        // Set only after enterProtectedMode returns without throwing, so a failed attempt leaves
        // the flag unchanged.
        mProtectedMode = true;
        return actual;
    }

    public synchronized AudioReader.Battery getBattery() throws AudioReaderException, IOException {
        return getAudioReader().getBattery();
    }

    /**
     * Returns the identification of the Audio Reader.
     */
    public synchronized AudioReader.Identification getIdent() throws AudioReaderException, IOException {
        return getAudioReader().getIdent();
    }

    public synchronized String getSerialNumber() throws IOException {
        return getAudioReader().getSerialNumber();
    }

    public synchronized byte[] getLastSendData() throws IOException {
        return getAudioReader().getLastSentData();
    }

    public synchronized byte[] getLastRevdData() throws IOException {
        return getAudioReader().getLastRecvData();
    }

    public synchronized int getLastRetries() throws IOException {
        return getAudioReader().getLastRetries();
    }

    /**
     * Turn the mAudioReader off.
     *
     * @throws java.io.IOException
     */
    public synchronized void powerOff() throws IOException {
        try {
            // Protected mode is cleared even when the reader was never powered on, because
            // powering off always ends it.
            mProtectedMode = false;
            if (mPoweredOn) {
                // The flag is cleared before the device call, so a failed power-off still leaves
                // it false. The IOException then closes the whole reader, and the next use starts
                // from a new one.
                mPoweredOn = false;
                getAudioReader().powerOff();
            }
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    public synchronized void powerOn() throws IOException {
        if (!mPoweredOn) {
            getAudioReader().powerOn();
            // Set only after powerOn succeeds, so a failed attempt is retried on the next call
            // instead of being skipped.
            mPoweredOn = true;
        }
    }

    /**
     * Returns one response per input message, in the same order, and a failing message does not
     * stop the rest. For example, if the second of two messages throws an AudioReaderException
     * with status 5, the list holds two entries, and the second has a null payload and a
     * ChipSigReaderError(5).
     */
    public synchronized List<ReaderResponse> processMessages(List<String> messages) {
        List<ReaderResponse> responses = new ArrayList<>();

        for (String base64Message : messages) {
            byte[] serverMsg = null;
            Log.d(mAudioReader + "Processing: request: " + base64Message);
            byte[] cardMsg = Base64.decode(base64Message, Base64.NO_WRAP);
            // Zero marks success; any other value is a failure code, either the reader's own
            // status code or GENERAL_ERROR for an IOException.
            int code = 0;
            try {
                Log.d("processMessage(byte[]): " + HexUtils.bsToString(cardMsg, true));
                serverMsg = getAudioReader().processMessage(cardMsg);
            } catch (AudioReaderException e) {
                Log.e(e.toString());
                code = e.getStatusCode();
            } catch (IOException e) {
                Log.e(e.toString());
                code = ChipSigReaderError.GENERAL_ERROR;
            }

            ReaderResponse response;
            if (code != 0) {
                response = new ReaderResponse(serverMsg, new ChipSigReaderError(code));
            } else {
                response = new ReaderResponse(serverMsg);
            }
            responses.add(response);
        }
        return responses;
    }

    public synchronized AudioReader.CardResetResponse waitForCardAndEMVReset(int timeout) throws AudioReaderException, IOException {
        return getAudioReader().waitForCardAndEMVReset(timeout);
    }

    /**
     * Resets both flags even when no reader exists, so the wrapper always returns to its
     * powered-off, unprotected state.
     */
    public synchronized void close() {
        mPoweredOn = false;
        mProtectedMode = false;
        if (mAudioReader != null) {
            mAudioReader.close();
        }
        mAudioReader = null;
    }

    public boolean isPoweredOn() {
        Log.d("isPoweredOn: " + mPoweredOn);
        return mPoweredOn;
    }

    public boolean isProtectedMode() {
        Log.d("isProtectedMode: " + mProtectedMode);
        return mProtectedMode;
    }
}
