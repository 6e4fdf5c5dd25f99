/*
 * Carries reader messages over the headset jack with the native Manchester codec. The constructor
 * configures the shared NativeManchesterWrapper from the reader parameters, makes this object its
 * delegate, starts it and reports readiness one second later. sendData passes bytes straight to
 * the wrapper, and its onReceived and onSent callbacks go straight to the listener. The connection
 * state is just whether a TRRS plug is present.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.ReaderParameters;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterListener;
import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import java.io.IOException;

public class ManchesterTransport extends AudioTransport implements PinPlusTransport, NativeManchesterListener {

    private NativeManchesterWrapper mNativeManchesterWrapper;
    private TransportListener mTransportListener;
    private Handler mHandler = new Handler();

    public ManchesterTransport(Context context, final TransportListener transportListener, ReaderParameters parameters) {
        super(context);
        mTransportListener = transportListener;
        try {
            mNativeManchesterWrapper = NativeManchesterWrapper.getInstance();
            mNativeManchesterWrapper.setDelegate(this);
            mNativeManchesterWrapper.setSampleRateDivider(parameters.getTxSampleRateDivider());
            mNativeManchesterWrapper.setUseOpenSL(parameters.isUseOpenSL());
            // Voice-recognition or plain microphone input, chosen from the reader parameters.
            if(parameters.isUseVoiceRecognitionMode()) {
                mNativeManchesterWrapper.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            } else {
                mNativeManchesterWrapper.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mNativeManchesterWrapper.start(context);
            // Report the transport as ready after a short delay
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTransportListener.onTransportReady();
                }
            }, 1000);

        } catch (IOException e) {
            Log.e("Error initializing Manchester transport " + e);
            mTransportListener.onFatalTransportError();
        }
    }

    @Override
    public void sendData(byte[] dataToSend) {
        mNativeManchesterWrapper.send(dataToSend);

    }

    @Override
    public void cleanup() {
        // Removing the pending ready callback keeps a transport released within its first second
        // from reporting ready afterwards.
        mHandler.removeCallbacksAndMessages(null);
        mNativeManchesterWrapper.release();
    }

    @Override
    public void onReceived(int tag, byte[] bytes) {
        // The tag is ignored; received bytes go to the listener unchanged.
        mTransportListener.onReceive(bytes);
    }

    @Override
    public void onSent(int tag) {
        mTransportListener.onMessageSent();
    }

    @Override
    public boolean isConnected() {
        return mAudioPlugStateManager.isTrrsConnected();
    }

    @Override
    public void disconnect() {
        Log.w("stub -- does not apply to audio transport");
    }
}
