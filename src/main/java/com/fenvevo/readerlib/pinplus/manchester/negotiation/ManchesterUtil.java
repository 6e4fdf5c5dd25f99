package com.fenvevo.readerlib.pinplus.manchester.negotiation;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

/**
 * Frequency maths of the Manchester audio link and the PIN+ command that sets the reader's side of it. A divider is
 * the number of audio samples per Manchester bit, so a link runs at sample rate / divider bits per second.
 */
public final class ManchesterUtil {

    // module 01, command 0D: wait before answering (ms, 2 bytes), sending frequency (mHz, 4 bytes)
    private static final String SET_COM_PARAMETERS_COMMAND = "010D";
    private static final int SET_COM_PARAMETERS_DATA_LENGTH = 6;

    private ManchesterUtil() {
    }

    public static int getDeviceSampleRate() {
        // The native output rate of the music stream, e.g. 44100 or 48000 Hz. Dividers count
        // samples at this rate.
        return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
    }

    /**
     * Example: 44100 Hz with divider 8 gives 5512.5 Hz.
     */
    public static double calcFrequencyHz(int sampleRate, int divider) {
        return (double) sampleRate / divider;
    }

    /**
     * @return the frequency of the given divider at the device's sample rate, in mHz
     */
    public static double calcFrequencyMilliHz(int divider) {
        // Example: 48000 Hz / 10 = 4800 Hz = 4800000 mHz.
        return calcFrequencyHz(getDeviceSampleRate(), divider) * 1000.0;
    }

    /**
     * @param txWaitMs            the time the reader waits before it answers
     * @param rxFrequencyMilliHz  the frequency the reader sends at (the phone's receiving side)
     * @return the unframed command
     */
    public static byte[] createSetComParametersCommand(int txWaitMs, int rxFrequencyMilliHz) {
        // The length counts the command code and its data: 2 bytes of 010D plus 6 data bytes = 8.
        String length = HexUtils.bsToString(Utils.getBlockLengthBytes(SET_COM_PARAMETERS_COMMAND.length() / 2
                + SET_COM_PARAMETERS_DATA_LENGTH));
        // Layout: length, FF, 010D, then the wait as 2 big-endian bytes and the frequency as 4
        // big-endian bytes. Higher bytes of larger values are cut off.
        return HexUtils.stringToBytes(length + "FF" + SET_COM_PARAMETERS_COMMAND
                + HexUtils.bsToString(HexUtils.intToBinaryBs(txWaitMs, 2, 2, true))
                + HexUtils.bsToString(HexUtils.intToBinaryBs(rxFrequencyMilliHz, 4, 4, true)));
    }
}
