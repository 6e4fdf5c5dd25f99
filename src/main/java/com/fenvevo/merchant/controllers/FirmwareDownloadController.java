/*
 * Asks the server whether a card reader needs a firmware update and downloads the update's files.
 * getFirmwareUpdateInfo posts an RPC built from the reader's device info, and
 * FirmwareInfoResponseHandler turns the reply into onFirmwareUpdateFound or
 * onNoFirmwareUpdateFound. startFirmwareDownload fetches each firmware file, plus its signature
 * when a URL is given, on an AsyncTask and reports the byte list or a failure through
 * OnFirmwareDownloadResult. cancelFirmwareDownload acts on the most recently started download.
 */
package com.fenvevo.merchant.controllers;

import android.os.AsyncTask;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.Models.FirmwareFile;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Network.NetworkUtils;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.util.InputStreamUtil;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FirmwareDownloadController {

    public interface OnFirmwareInfoResult {

        void onFirmwareUpdateFound(FirmwareInfo firmwareInfo);

        void onNoFirmwareUpdateFound();

    }

    public interface OnFirmwareDownloadResult {

        void onFirmwareDownloadSucceeded(List<FirmwareBytes> firmwareBytes);

        void onFirmwareDownloadFailed();

    }

    static class FirmwareInfoResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler {

        private final OnFirmwareInfoResult mCallback;

        public FirmwareInfoResponseHandler(OnFirmwareInfoResult callback) {
            mCallback = callback;
        }

        /**
         * An RPC failure ends in the same callback as an up-to-date reader, so a caller cannot
         * tell the two apart.
         */
        @Override
        public void onError(rpcEvent response) {
            mCallback.onNoFirmwareUpdateFound();
        }

        @Override
        public void onSuccess(rpcEvent response) {
            // The cast assumes the reply belongs to the rpcActionGetFirmwareUpdateInfo posted in
            // getFirmwareUpdateInfo.
            final rpcEventGetFirmwareUpdateInfo firmwareUpdateInfoEvent = (rpcEventGetFirmwareUpdateInfo)response;
            FirmwareInfo info = firmwareUpdateInfoEvent.getFirmwareInfo();

            if (info.isUpToDate()) {
                mCallback.onNoFirmwareUpdateFound();
            } else {
                FirmwareInfo firmwareInfo = firmwareUpdateInfoEvent.getFirmwareInfo();
                mCallback.onFirmwareUpdateFound(firmwareInfo);
            }
        }

        // Errors are reported as "no update found" instead of being shown.
        @Override
        public void showErrorMessage(rpcEvent response) {
        }

    }

    /**
     * Holds only the latest task: starting another download replaces the reference, after which
     * cancelFirmwareDownload cannot reach the earlier task.
     */
    private DownloadFirmwareTask mDownloadFirmwareAsyncTask;

    private static class DownloadFirmwareTask extends AsyncTask<List<FirmwareFile>, Void, List<FirmwareBytes>> {
        private OnFirmwareDownloadResult mCallback;

        public DownloadFirmwareTask(OnFirmwareDownloadResult callback) {
            mCallback = callback;
        }

        @Override
        protected List<FirmwareBytes> doInBackground(List<FirmwareFile>... firmwareFileSet) {
            try {
                List<FirmwareBytes> firmwareBytesSet = new ArrayList<>();
                // Only the first varargs element is read, which is the single list passed to
                // execute by startFirmwareDownload.
                for (FirmwareFile fwFile : firmwareFileSet[0]) {
                    InputStream fwStream = NetworkUtils.downloadFile(fwFile.getFirmwareUrl()).body().byteStream();
                    byte[] fwBytes = InputStreamUtil.getBytesFromInputStream(fwStream);

                    String signatureUrl = fwFile.getSignatureUrl();
                    // Without a signature URL, the file is kept with a null signature and no
                    // second request is made.
                    if (signatureUrl == null) {
                        firmwareBytesSet.add(new FirmwareBytes(null, fwBytes));
                        continue;
                    }

                    InputStream sigStream = NetworkUtils.downloadFile(signatureUrl).body().byteStream();
                    byte[] signatureBytes = InputStreamUtil.getBytesFromInputStream(sigStream);

                    firmwareBytesSet.add(new FirmwareBytes(signatureBytes, fwBytes));
                }

                return firmwareBytesSet;

            } catch (IOException e) {
                Log.e("Error downloading firmware: ", e);
                // Any IOException discards the files already fetched and returns null, which
                // onPostExecute reports as a failure.
                return null;
            }
        }

        /**
         * Once the task is cancelled, AsyncTask calls this instead of onPostExecute, so a
         * cancelled download reports failure even if every file arrived.
         */
        @Override
        protected void onCancelled() { mCallback.onFirmwareDownloadFailed(); }

        @Override
        protected void onPostExecute(List<FirmwareBytes> firmwareBytes) {
            if (firmwareBytes == null) {
                Log.e("Firmware download failed.");
                mCallback.onFirmwareDownloadFailed();
            } else {
                mCallback.onFirmwareDownloadSucceeded(firmwareBytes);
            }
        }
    }

    public void startFirmwareDownload(OnFirmwareDownloadResult callback, List<FirmwareFile> firmwareFileSet) {
        mDownloadFirmwareAsyncTask = new DownloadFirmwareTask(callback);
        mDownloadFirmwareAsyncTask.execute(firmwareFileSet);
    }

    public void cancelFirmwareDownload() {
        if (mDownloadFirmwareAsyncTask != null) {
            // Passing false does not interrupt a download in progress; the work continues, but its
            // result goes to onCancelled.
            mDownloadFirmwareAsyncTask.cancel(false);
        }
    }

    public void getFirmwareUpdateInfo(OnFirmwareInfoResult callback,
                                      CardReaderDeviceInfo deviceInfo) {
        final rpcActionGetFirmwareUpdateInfo action = new rpcActionGetFirmwareUpdateInfo(
                deviceInfo);
        // The firmware API's URL is set on the action before postAction sends it.
        EndpointResolver.setActionUrlForApi(action, Directive.Api.TXGW_READER_FW);
        rpcManager.Instance().postAction(action, new FirmwareInfoResponseHandler(callback));
    }

}
