package com.fenvevo.readerlib.pinplus.util;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Locale;

/**
 * utility methods for pinplus protocol (firmware version, device serial and so on)
 */
public class PinPlusUtils {

    public static final int SVPP_SOFTWARE_VERSION_BYTES_LENGTH = 4;

    /**
     * A null version yields 0 instead of throwing.
     */
    public static int getFirmwareVersionInteger(byte[] softwareVersion) {
        if (softwareVersion == null) {
            return 0;
        }

        // expecting 4 bytes, converted to a single integer
        return HexUtils.binaryBsToInt(softwareVersion, SVPP_SOFTWARE_VERSION_BYTES_LENGTH);
    }

    /**
     * Converts byte[] firmwareVersionBytes to a String in format x.x.x.x
     *
     * @param firmwareVersionBytes
     *            the firmwareVersionBytes to calculate
     * @return String with the firmwareVersion
     */
    public static String getFirmwareVersionAsString(byte[] firmwareVersionBytes) {
        if (firmwareVersionBytes == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < firmwareVersionBytes.length; i++) {
            sb.append(Utils.unsignedByte(firmwareVersionBytes[i]));

            if (i < firmwareVersionBytes.length - 1) {
                sb.append(".");
            }
        }

        return sb.toString();
    }

    public static String getSerialNumberAsString(byte[] serialNumberBytes) {
        // Zero-padded to at least 12 digits, for example 12345 becomes "000000012345".
        // Locale.ENGLISH keeps ASCII digits on any device locale.
        return String.format(Locale.ENGLISH, "%012d", getSerialNumberAsLong(serialNumberBytes));
    }

    /**
     * An empty array gives 0, and a null array throws. Example: a stored value of 29 (binary
     * 11101) becomes 7 (binary 111).
     */
    public static long getSerialNumberAsLong(byte[] serialNumberBytes) {
        // The stored serial number is the binary serial shifted 2 bits to the
        // left, with 2 parity bits appended.
        if (serialNumberBytes.length == 0) {
            return 0;
        }

        // simply remove the two parity bits that were added by the card reader
        return HexUtils.binaryBsToLong(serialNumberBytes) >> 2;
    }

    /**
     * plays a 1.5 second 1kHz sine wave and returns false if the AudioTrack
     * could not be initialized
     */
    public static boolean wakePinPlusAudio() {

        // runtime in sec
        final double duration = 1.5;
        final int sampleRate = 8000;
        // 1.5 s at 8000 Hz gives 12000 samples, which is 24000 bytes of 16-bit PCM.
        final int numSamples = (int) (duration * sampleRate);
        // double array will be filled with samples
        final double sample[] = new double[numSamples];
        final byte audioByteSource[] = new byte[2 * numSamples];

        // samples per sine period: 8000 samples/s / 8 = 1kHz
        final int samplesPerCycle = 8;

        // Fill Sine as sine wave double[]
        for (int i = 0; i < numSamples; i++) {
            sample[i] = Math.sin(i * Math.PI * 2 / samplesPerCycle);
        }

        // Convert to byte array
        int idx = 0;
        for (int i = 0; i < numSamples; i++) {
            // Scaling by Short.MAX_VALUE keeps each sample within -32767..32767, so the short cast
            // never wraps.
            final int valD = (int) (sample[i] * Short.MAX_VALUE);

            // in double bytes, little endian
            final short val = (short) valD;
            // Low byte first, matching the little-endian layout of ENCODING_PCM_16BIT.
            final byte byte0 = (byte) (val & 0x00ff);
            final byte byte1 = (byte) ((val & 0xff00) >>> 8);
            audioByteSource[idx++] = byte0;
            audioByteSource[idx++] = byte1;

        }

        // init AudioTrack
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                audioByteSource.length, AudioTrack.MODE_STATIC);
        // In MODE_STATIC the whole clip must be written before play(). The buffer size equals the
        // clip length.
        track.write(audioByteSource, 0, audioByteSource.length);

        if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
            Log.w("AudioTrack not initialized. Aborting play()");
            track.release();
            return false;
        }

        track.play();

        return true;
    }

    /**
     * Returns true while any USB device is listed, not only the reader.
     */
    public static boolean isDeviceStillAttached(Context context) {
        final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final boolean deviceListEmpty = manager.getDeviceList().isEmpty();
        if (deviceListEmpty) {
            Log.w("Device plugged out!");
            return false;
        }
        return true;
    }
}
