package com.fenvevo.readerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A mechanism to detect when an audio devices is plugged in to the device. Uses a
 * {@link BroadcastReceiver} to do all the magic around.
 */
public class AudioPlugStateManager {

    public interface ConnectionStateChangeListener {
        public void onStateChanged(boolean isTrrsConnected);
    }

    private Context mContext;
    private boolean mIsTrrsConnected = false;
    private BroadcastReceiver mReceiver;
    private ConnectionStateChangeListener mListener;

    public AudioPlugStateManager(Context context, ConnectionStateChangeListener listener) {
        mContext = context;
        mListener = listener;
        start();
    }

    /**
     * @return returns whether or not the TRRS plug is currently connected.
     */
    public boolean isTrrsConnected() {
        return mIsTrrsConnected;
    }

    /**
     * Make the manager listen to headset plug broadcasts about plugging in and out devices from
     * the phone headset port.
     */
    public void start() {
        // start() is idempotent. The constructor already calls it, so without this guard a later
        // start() from the device would register a second receiver.
        if (mReceiver != null) {
            return;
        }

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a plug reported as inserted (1) with a microphone (1) counts as a TRRS
                // connection. A headphone plug without a mic, or missing extras (defaulting to 0),
                // reads as disconnected.
                boolean state = (intent.getExtras().getInt("state", 0) == 1);
                boolean hasMic = (intent.getExtras().getInt("microphone", 0) == 1);
                mIsTrrsConnected = state && hasMic;

                if (mListener != null) {
                    mListener.onStateChanged(mIsTrrsConnected);
                }
            }
        };
        // ACTION_HEADSET_PLUG is sticky, so registerReceiver returns the last broadcast. Reading
        // it here makes isTrrsConnected() correct immediately after construction.
        Intent initialState = mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        if (initialState != null) {
            boolean state = (initialState.getExtras().getInt("state", 0) == 1);
            boolean hasMic = (initialState.getExtras().getInt("microphone", 0) == 1);
            mIsTrrsConnected = state && hasMic;
        }
    }

    public void stop() {
        mContext.unregisterReceiver(mReceiver);
        // Clearing the field lets a later start() register again.
        mReceiver = null;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (mReceiver != null) {
                stop();
            }
        } finally {
            super.finalize();
        }
    }

}
