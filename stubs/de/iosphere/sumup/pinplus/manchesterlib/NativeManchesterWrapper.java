/*
 * Stand-in for the native Manchester audio modem library (de.iosphere.sumup.pinplus.manchesterlib: a JNI wrapper
 * and a .so that carry PIN+ frames over the audio jack; not available here). Instead of the audio line, frames go to
 * a PIN+ reader simulated in this package (PinPlusCableReader), and its answers come back to the delegate on the
 * modem's own thread, one frame per onReceived call, as the native library delivers them.
 *
 * Whoever runs the program (a test, the start run) sets the reader's identity with setReader(...) and whether a chip
 * card is in its slot with setCardInserted(...), switches it off and on with setReaderPoweredOn(...), and may limit
 * the audio line with setLineLimits(...): a frame sent faster than the line carries in its direction (the phone at
 * its output sample rate / divider, the reader at the frequency set by set communication parameters) arrives
 * damaged, as noise.
 */
package de.iosphere.sumup.pinplus.manchesterlib;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NativeManchesterWrapper {

    private static NativeManchesterWrapper sInstance;
    private static final PinPlusCableReader sReader = new PinPlusCableReader();
    private static volatile double sPhoneToReaderMaxHz = Double.MAX_VALUE;
    private static volatile double sReaderToPhoneMaxHz = Double.MAX_VALUE;

    private volatile NativeManchesterListener mDelegate;
    private ExecutorService mModem;
    private int mTag;
    private int mSampleRateDivider;
    private boolean mUseOpenSL;
    private int mAudioSource;

    private NativeManchesterWrapper() {
    }

    public static synchronized NativeManchesterWrapper getInstance() throws IOException {
        if (sInstance == null) {
            sInstance = new NativeManchesterWrapper();
        }
        return sInstance;
    }

    /**
     * Plugs in a reader with this identity, as its device info reports it.
     *
     * @param firmwareVersion four numbers, e.g. "1.0.37.8"
     */
    public static void setReader(long serialNumber, String firmwareVersion, int batteryPercent) {
        sReader.setIdentity(serialNumber, firmwareVersion, batteryPercent);
    }

    public static void setReaderPoweredOn(boolean poweredOn) {
        sReader.setPoweredOn(poweredOn);
    }

    /** The highest frequencies the line carries intact, from the phone to the reader and back. */
    public static void setLineLimits(double phoneToReaderMaxHz, double readerToPhoneMaxHz) {
        sPhoneToReaderMaxHz = phoneToReaderMaxHz;
        sReaderToPhoneMaxHz = readerToPhoneMaxHz;
    }

    public static void setCardInserted(boolean inserted) {
        sReader.setCardInserted(inserted);
    }

    public void setDelegate(NativeManchesterListener delegate) {
        mDelegate = delegate;
    }

    public synchronized void setSampleRateDivider(int divider) {
        mSampleRateDivider = divider;
    }

    public synchronized void setUseOpenSL(boolean useOpenSL) {
        mUseOpenSL = useOpenSL;
    }

    public synchronized void setAudioSource(int audioSource) {
        mAudioSource = audioSource;
    }

    public synchronized void start(Context context) {
        if (mModem == null) {
            mModem = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Manchester-Modem");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    public synchronized void send(byte[] data) {
        if (mModem == null) {
            throw new IllegalStateException("Modem not started");
        }
        final int tag = ++mTag;
        final byte[] frame = Arrays.copyOf(data, data.length);
        final double frequencyHz = (double) AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC)
                / mSampleRateDivider;
        mModem.execute(() -> {
            NativeManchesterListener delegate = mDelegate;
            if (delegate == null) {
                return;
            }
            delegate.onSent(tag);
            List<byte[]> answers = sReader.receive(frequencyHz > sPhoneToReaderMaxHz ? damaged(frame) : frame);
            boolean tooFast = sReader.getSendFrequencyMilliHz() / 1000.0 > sReaderToPhoneMaxHz;
            for (byte[] answer : answers) {
                delegate.onReceived(tag, tooFast ? damaged(answer) : answer);
            }
        });
    }

    public synchronized void release() {
        if (mModem != null) {
            mModem.shutdownNow();
            mModem = null;
        }
        mDelegate = null;
    }

    private static byte[] damaged(byte[] frame) {
        byte[] copy = Arrays.copyOf(frame, frame.length);
        copy[copy.length / 2] ^= 0x5A;
        return copy;
    }

    @Override
    public synchronized String toString() {
        return "NativeManchesterWrapper{divider=" + mSampleRateDivider + ", openSL=" + mUseOpenSL
                + ", audioSource=" + mAudioSource + "}";
    }
}
