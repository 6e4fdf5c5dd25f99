/*
 * Uploads firmware files to a PinPlus reader, one block at a time, and reports progress on the
 * bus. Before uploading, the caller sets the device and the firmware list. For each file,
 * `uploadSignature` (or `uploadNextFile`) sends the signature through `prepareFileLoad`.
 * `uploadBinary` then sends the first binary block, and each later `onFileBlockLoaded` call sends
 * the next block until all are sent, then reports `SUCCESS` to the listener. Progress counts bytes
 * across all files until `resetProgress` is called.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.events.FirmwareFileLoadUpdateEvent;
import com.fenvevo.merchant.events.PinPlusResultEvent;
import com.fenvevo.merchant.util.InputStreamUtil;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PinPlusFirmwareFileLoadController {

    /**
     * 0x200 is 512 bytes per block unless `setLoadFileBlockSize` changes it.
     */
    private static final int DEFAULT_LOAD_FILE_BLOCK_SIZE_IN_BYTES = 0x200;

    private List<FirmwareBytes> mFirmwareBytes;
    private FirmwareFileLoadResultListener mFirmwareFileLoadResultListener;

    private PinPlusReaderDevice mPinPlusReaderDevice;

    private InputStream mBinaryFileInputStream;

    private int mLoadFileBlockSizeInBytes = DEFAULT_LOAD_FILE_BLOCK_SIZE_IN_BYTES;

    /**
     * Index of the block just sent within the current file; reset per file in `uploadBinary`.
     */
    private int mCurrentBlockIndex;
    private int mBlockCount;
    private int mBlockLength;
    private long mFileLoadStartTimeMs;
    /**
     * Binary bytes acknowledged so far across all files; only `resetProgress` clears it.
     */
    private int mNumOfBytesLoaded;
    /**
     * Sum of all binary lengths, used as the progress denominator.
     */
    private int mTotalByteSize;

    public interface FirmwareFileLoadResultListener {
        void onFileLoadResult(PinPlusResultEvent.Result result);
    }

    public PinPlusFirmwareFileLoadController(FirmwareFileLoadResultListener firmwareFileLoadResultListener) {
        mFirmwareFileLoadResultListener = firmwareFileLoadResultListener;
    }

    /**
     * Starts a file with its signature only; the binary upload is a separate `uploadBinary` call.
     */
    public void uploadNextFile(int index) {
        uploadSignature(index);
    }

    public void uploadSignature(int index) {
        mPinPlusReaderDevice.prepareFileLoad(mFirmwareBytes.get(index).getSignatureBytes());
    }

    public void uploadBinary(int index) {
        try {
            final byte[] binaryBytes = mFirmwareBytes.get(index).getBinaryBytes();

            // Ceiling division gives the number of blocks, e.g. 1300 bytes with 512-byte blocks
            // gives (1300+511)/512 = 3.
            mBlockCount = (binaryBytes.length + mLoadFileBlockSizeInBytes - 1) / mLoadFileBlockSizeInBytes;

            this.mBinaryFileInputStream = new ByteArrayInputStream(binaryBytes);
            final byte[] nextBlockBytes = InputStreamUtil.getBytesFromInputStream(mBinaryFileInputStream, mLoadFileBlockSizeInBytes);

            mCurrentBlockIndex = 0;
            mFileLoadStartTimeMs = System.currentTimeMillis();
            mBlockLength = nextBlockBytes.length;
            // The flag marks the last block, which is true here only when the whole file fits in
            // one block.
            mPinPlusReaderDevice.loadFile(nextBlockBytes, mBlockCount == 1);
        } catch (IOException e) {
            Log.e("IOException during reading bin resource");
            // A read failure is reported to the listener as `FAILURE` instead of being thrown.
            mFirmwareFileLoadResultListener.onFileLoadResult(PinPlusResultEvent.Result.FAILURE);
        }
    }

    public void onFileBlockLoaded() {
        mCurrentBlockIndex++;
        // Adds the length of the block just acknowledged, which was stored when that block was
        // sent.
        mNumOfBytesLoaded = mNumOfBytesLoaded + mBlockLength;
        final float progress = (float) mNumOfBytesLoaded / mTotalByteSize;
        // Extrapolates elapsed time from the fraction done, e.g. 2000 ms at 0.25 progress gives
        // 2000 / 0.25 × 0.75 = 6000 ms left.
        final long remainingTimeMs = (long) ((System.currentTimeMillis() - mFileLoadStartTimeMs) / progress * (1.0F - progress));

        // The percentage is truncated, so 0.256 is posted as 25.
        CoreState.getBus().post(new FirmwareFileLoadUpdateEvent(remainingTimeMs, (int)(progress * 100.0F)));

        try {
            // Once the index reaches the block count, every block of this file has been
            // acknowledged and the file is reported as a success.
            if (mCurrentBlockIndex < mBlockCount) {
                final boolean lastBlock = mCurrentBlockIndex == mBlockCount - 1;
                final byte[] nextBlockBytes;
                if (lastBlock) {
                    // the last block takes whatever is left in the stream
                    nextBlockBytes = InputStreamUtil.getBytesFromInputStream(mBinaryFileInputStream);
                } else {
                    nextBlockBytes = InputStreamUtil.getBytesFromInputStream(mBinaryFileInputStream, mLoadFileBlockSizeInBytes);
                }
                mBlockLength = nextBlockBytes.length;
                mPinPlusReaderDevice.loadFile(nextBlockBytes, lastBlock);
            } else {
                onResult(PinPlusResultEvent.Result.SUCCESS);
            }
        } catch (IOException e) {
            Log.e("IOException during uploading bin file:", e);
            mFirmwareFileLoadResultListener.onFileLoadResult(PinPlusResultEvent.Result.FAILURE);
        }
    }

    private void onResult(PinPlusResultEvent.Result result) {
        mFirmwareFileLoadResultListener.onFileLoadResult(result);
    }

    public void setPinPlusReaderDevice(PinPlusReaderDevice pinPlusReaderDevice) {
        mPinPlusReaderDevice = pinPlusReaderDevice;
    }

    private void closeFirmwareFileInputStream() {
        // The stream exists only after `uploadBinary` has run, so cleanup before any upload does
        // nothing.
        if (mBinaryFileInputStream == null) {
            return;
        }

        try {
            mBinaryFileInputStream.close();
        } catch (IOException e) {
            Log.e("IOException during closing stream", e);
        }
    }

    /**
     * Takes effect at the next `uploadBinary`, where the block count and the first read use it.
     */
    public void setLoadFileBlockSize(int loadFileBlockSizeInBytes) {
        mLoadFileBlockSizeInBytes = loadFileBlockSizeInBytes;
    }

    public void cleanup() {
        closeFirmwareFileInputStream();
    }

    /**
     * Only binary lengths count towards the total; signature bytes are excluded from progress.
     */
    public void setFirmwareBytes(List<FirmwareBytes> firmwareBytes) {
        mFirmwareBytes = firmwareBytes;

        int totalBytes = 0;
        for (FirmwareBytes bytes : firmwareBytes) {
            totalBytes = totalBytes + bytes.getBinaryBytes().length;
        }
        mTotalByteSize = totalBytes;
    }

    public boolean hasFirmwareBytes() {
        return mFirmwareBytes != null;
    }

    /**
     * Call before a new upload session so progress starts from zero again.
     */
    public void resetProgress() {
        mNumOfBytesLoaded = 0;
    }
}
