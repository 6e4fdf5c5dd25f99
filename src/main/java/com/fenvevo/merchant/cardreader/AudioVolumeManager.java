package com.fenvevo.merchant.cardreader;

import android.content.Context;
import android.media.AudioManager;

/**
 * Controls the volume of the music stream, which carries the signal to audio jack readers: raises it
 * to the maximum while a reader is plugged in and gives the user's setting back afterwards.
 */
public class AudioVolumeManager {

    /**
     * Stream volumes are never negative, so -1 can mark that no volume is saved.
     */
    private static final int NO_SAVED_VOLUME = -1;

    private final AudioManager mAudioManager;
    private int mSavedVolume = NO_SAVED_VOLUME;

    public AudioVolumeManager(final Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getCurrentVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public boolean isMaxVolume() {
        return getCurrentVolume() >= getMaxVolume();
    }

    public void setMaxVolume() {
        // Only the first call saves the volume. Repeated calls keep the user's setting rather than
        // the raised one.
        if (mSavedVolume == NO_SAVED_VOLUME) {
            mSavedVolume = getCurrentVolume();
        }
        // Flags 0 means no volume panel is shown to the user.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getMaxVolume(), 0);
    }

    public void restoreVolumeSetting() {
        if (mSavedVolume == NO_SAVED_VOLUME) {
            return;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSavedVolume, 0);
        // Reset so that the next setMaxVolume saves the volume again and a second restore does
        // nothing.
        mSavedVolume = NO_SAVED_VOLUME;
    }
}
