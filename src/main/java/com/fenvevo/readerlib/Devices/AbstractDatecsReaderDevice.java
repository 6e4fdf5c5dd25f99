package com.fenvevo.readerlib.Devices;

import com.fenvevo.readerlib.AudioPlugStateManager;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.datecs.AudioReaderFactoryImpl;
import com.fenvevo.readerlib.datecs.AudioReaderWrapper;

/**
 * Base for Datecs audio reader devices, tracking the TRRS plug state.
 */
public abstract class AbstractDatecsReaderDevice extends CardReaderDevice implements AudioPlugStateManager.ConnectionStateChangeListener {

    /**
     * Shared by all Datecs devices. It is created lazily with the context of the first device that
     * asks for it.
     */
    private static AudioReaderWrapper sAudioReaderWrapper;

    protected AudioPlugStateManager mAudioPlugStateManager;

    /**
     * Most generic constructor of the interface implementation. Device type and model need to be passed in accordingly.
     *
     * @param manager  the card reader manager
     * @param deviceId Id of device combining DeviceType and DeviceModel
     */
    public AbstractDatecsReaderDevice(CardReaderManager manager, DeviceId deviceId) {
        super(manager, deviceId);
        // The plug manager starts listening in its constructor, so headset events reach
        // onStateChanged before start() is called.
        mAudioPlugStateManager = new AudioPlugStateManager(manager.getContext(), this);
    }

    /**
     * @return static instance of audio reader wrapper.
     */
    AudioReaderWrapper getAudioReaderWrapper() {
        if (sAudioReaderWrapper == null) {
            sAudioReaderWrapper = new AudioReaderWrapper(new AudioReaderFactoryImpl(getContext()));
        }
        return sAudioReaderWrapper;
    }

    /**
     * Check whether the TRRS plug is connected
     *
     * @return true if connection is open
     */
    @Override
    public boolean isConnected() {
        return mAudioPlugStateManager.isTrrsConnected();
    }

    /**
     * Starts internal reading thread.
     *
     * @param listener listener which will be assigned all the callback events.
     */
    @Override
    public boolean start(OnCardReaderListener listener) {
        // Re-registers the plug receiver if an earlier stop() removed it. This is a no-op
        // otherwise.
        mAudioPlugStateManager.start();
        return super.start(listener);
    }

    /**
     * Stops internal reading thread.
     */
    @Override
    public boolean stop() {
        // Unregistered first, so no pause/resume can run during or after the stop. The STOPPED
        // state set by the base is ignored by onStateChanged anyway.
        mAudioPlugStateManager.stop();
        return super.stop();
    }

    @Override
    public void onStateChanged(boolean isTrrsConnected) {
        // Pauses only from STARTED and resumes only from PAUSED. A READY or STOPPED reader is
        // never started by plugging in, and the state changes only if the thread call succeeds.
        if (!isTrrsConnected && mReaderState == ReaderState.STATE_STARTED) {
            // stop the reader timeout thread if the audio cable was removed.
            if (stopReaderThread()) {
                mReaderState = ReaderState.STATE_PAUSED;
            }
        } else if (isTrrsConnected && mReaderState == ReaderState.STATE_PAUSED) {
            if (startReaderThread()) {
                mReaderState = ReaderState.STATE_STARTED;
            }

        }
    }
}
