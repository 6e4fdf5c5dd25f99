/*
 * Keeps the state of one firmware update across three calls that must come in this order:
 * checkForFirmwareUpdate stores the found FirmwareInfo, startFirmwareDownload needs that info and
 * hands the downloaded files to the file load controller, and startFirmwareUpload walks those
 * files by index. While uploading, the controller is registered on the bus and reader events drive
 * it. A prepare result starts the binary of the current file, and a load result moves on by one
 * block. The file load controller reports each finished file back through onFileLoadResult.
 * mUploading makes register and unregister happen once each, and finishUpload posts at most one
 * result per upload.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.LoadFileResultEvent;
import com.fenvevo.merchant.cardreader.events.PrepareFileLoadResultEvent;
import com.fenvevo.merchant.events.PinPlusFirmwareUpdateResultEvent;
import com.fenvevo.merchant.events.PinPlusResultEvent;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Updates the firmware of the connected PIN+ reader: asks the backend whether an update exists,
 * downloads its files ({@link FirmwareDownloadController}) and uploads them one after the other to
 * the reader ({@link PinPlusFirmwareFileLoadController}: signature first, then the binary in blocks).
 * The outcome of the upload is posted as a {@link PinPlusFirmwareUpdateResultEvent}.
 */
public class PinPlusFirmwareUpdateController implements PinPlusFirmwareFileLoadController.FirmwareFileLoadResultListener {

    public interface OnFirmwareInfoResult {
        void onFirmwareUpdateFound(FirmwareInfo firmwareInfo);

        void onNoFirmwareUpdateFound();
    }

    public interface OnFirmwareDownloadResult {
        void onFirmwareDownloadSucceeded();

        void onFirmwareDownloadFailed();
    }

    /**
     * Supplies the connected device and its readiness for the upload, and is told to forget the
     * reader after a successful update.
     */
    @Inject
    ReaderLibManager mReaderLibManager;

    private final FirmwareDownloadController mDownloadController = new FirmwareDownloadController();
    /**
     * Gets this controller as its listener, so onFileLoadResult is how a finished file comes back
     * here.
     */
    private final PinPlusFirmwareFileLoadController mFileLoadController = new PinPlusFirmwareFileLoadController(this);

    /**
     * Set only when a check finds an update; startFirmwareDownload reads its files, so calling it
     * before such a check throws a NullPointerException.
     */
    private FirmwareInfo mFirmwareInfo;
    private OnFirmwareDownloadResult mDownloadResult;
    /**
     * Taken from the size of the downloaded list; mCurrentFileIndex runs from 0 up to mFileCount -
     * 1 during an upload.
     */
    private int mFileCount;
    private int mCurrentFileIndex;
    /**
     * mUploading is true exactly while this object is registered on the bus; mCancelled is only
     * read when the next reader answer arrives.
     */
    private boolean mUploading;
    private boolean mCancelled;

    @Inject
    public PinPlusFirmwareUpdateController() {
    }

    public void checkForFirmwareUpdate(final OnFirmwareInfoResult callback, CardReaderDeviceInfo deviceInfo) {
        mDownloadController.getFirmwareUpdateInfo(new FirmwareDownloadController.OnFirmwareInfoResult() {
            @Override
            public void onFirmwareUpdateFound(FirmwareInfo firmwareInfo) {
                mFirmwareInfo = firmwareInfo;
                callback.onFirmwareUpdateFound(firmwareInfo);
            }

            @Override
            public void onNoFirmwareUpdateFound() {
                callback.onNoFirmwareUpdateFound();
            }
        }, deviceInfo);
    }

    public FirmwareInfo getFirmwareInfo() {
        return mFirmwareInfo;
    }

    public void startFirmwareDownload(OnFirmwareDownloadResult callback) {
        // Kept in a field rather than captured, so cleanup can null it and a download result that
        // arrives later reaches nobody.
        mDownloadResult = callback;
        mDownloadController.startFirmwareDownload(new FirmwareDownloadController.OnFirmwareDownloadResult() {
            @Override
            public void onFirmwareDownloadSucceeded(List<FirmwareBytes> firmwareBytes) {
                // The bytes go to the file load controller, and their count bounds the file index
                // in onFileLoadResult.
                mFileLoadController.setFirmwareBytes(firmwareBytes);
                mFileCount = firmwareBytes.size();
                if (mDownloadResult != null) {
                    mDownloadResult.onFirmwareDownloadSucceeded();
                }
            }

            @Override
            public void onFirmwareDownloadFailed() {
                if (mDownloadResult != null) {
                    mDownloadResult.onFirmwareDownloadFailed();
                }
            }
        }, mFirmwareInfo.getFirmwareFiles());
    }

    public boolean isReadyToUpload() {
        return mFileLoadController.hasFirmwareBytes();
    }

    public void setLoadFileBlockSize(int blockSize) {
        mFileLoadController.setLoadFileBlockSize(blockSize);
    }

    public void startFirmwareUpload() {
        final CardReaderDevice device = mReaderLibManager.getDevice();
        // All three conditions are needed: a PIN+ device, a link ready to transmit and downloaded
        // files; otherwise FAILURE is posted at once without registering on the bus.
        if (!(device instanceof PinPlusReaderDevice) || !mReaderLibManager.isReadyToTransmit() || !isReadyToUpload()) {
            Log.e("Firmware upload not possible, reader: " + device);
            CoreState.getBus().post(new PinPlusFirmwareUpdateResultEvent(PinPlusResultEvent.Result.FAILURE));
            return;
        }
        // A second start while an upload runs does not register again; greenrobot EventBus throws
        // on a double registration.
        if (!mUploading) {
            CoreState.getBus().register(this);
            mUploading = true;
        }
        // Each start begins from the first file with progress reset and any earlier cancel
        // forgotten.
        mCancelled = false;
        mFileLoadController.setPinPlusReaderDevice((PinPlusReaderDevice) device);
        mFileLoadController.resetProgress();
        mCurrentFileIndex = 0;
        mFileLoadController.uploadNextFile(mCurrentFileIndex);
    }

    /**
     * Stops a running download, or the upload after the block being sent.
     */
    public void cancelFirmwareUpdate() {
        // The upload is not stopped here: the flag is checked at the next prepare or load result,
        // which then finishes with CANCELLED.
        mDownloadController.cancelFirmwareDownload();
        mCancelled = true;
    }

    /**
     * Ends without posting a result, unlike finishUpload, and drops the download callback.
     */
    public void cleanup() {
        mDownloadResult = null;
        stopUpload();
        mFileLoadController.cleanup();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrepareFileLoadResult(PrepareFileLoadResultEvent event) {
        if (mCancelled) {
            finishUpload(PinPlusResultEvent.Result.CANCELLED);
            return;
        }
        // The reader has accepted the preparation of the current file, so the binary of the same
        // index follows.
        mFileLoadController.uploadBinary(mCurrentFileIndex);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadFileResult(LoadFileResultEvent event) {
        if (mCancelled) {
            finishUpload(PinPlusResultEvent.Result.CANCELLED);
            return;
        }
        // Each load result acknowledges one block; the file load controller sends the next block
        // or reports the file through onFileLoadResult.
        mFileLoadController.onFileBlockLoaded();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderError(CardReaderErrorEvent event) {
        Log.e("Reader error during firmware upload: " + event);
        finishUpload(PinPlusResultEvent.Result.FAILURE);
    }

    @Override
    public void onFileLoadResult(PinPlusResultEvent.Result result) {
        // Example with two files: the first SUCCESS raises the index to 1, which is below 2, so
        // file 1 is uploaded; the second raises it to 2 and the upload finishes with SUCCESS. Any
        // other result skips the increment and finishes with that result.
        if (result == PinPlusResultEvent.Result.SUCCESS && ++mCurrentFileIndex < mFileCount) {
            mFileLoadController.uploadNextFile(mCurrentFileIndex);
            return;
        }
        finishUpload(result);
    }

    private void finishUpload(PinPlusResultEvent.Result result) {
        // Events that arrive after the upload has ended, such as a reader error after cancelling,
        // post nothing.
        if (!mUploading) {
            return;
        }
        stopUpload();
        if (result == PinPlusResultEvent.Result.SUCCESS) {
            // the reader restarts with the new firmware and has to be connected again
            mReaderLibManager.forgetDevice();
        }
        CoreState.getBus().post(new PinPlusFirmwareUpdateResultEvent(result));
    }

    private void stopUpload() {
        if (mUploading) {
            CoreState.getBus().unregister(this);
            mUploading = false;
        }
    }
}
