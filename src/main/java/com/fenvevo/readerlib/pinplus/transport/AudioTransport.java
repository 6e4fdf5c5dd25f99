package com.fenvevo.readerlib.pinplus.transport;

import android.content.Context;

import com.fenvevo.readerlib.AudioPlugStateManager;

/**
 * Base of the transports over the audio jack: tracks whether a plug with a microphone line is in.
 */
public abstract class AudioTransport {

    protected final AudioPlugStateManager mAudioPlugStateManager;

    public AudioTransport(Context context) {
        // Each transport builds its own manager in the constructor, so a Context is needed from
        // the start.
        mAudioPlugStateManager = new AudioPlugStateManager(context, null);
    }
}
