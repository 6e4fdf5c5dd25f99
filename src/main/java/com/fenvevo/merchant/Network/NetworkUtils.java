/*
 * Downloads URLs synchronously over OkHttp and wraps that download in an AsyncTask that hands the
 * body text to a callback on the UI thread. Both downloadFile overloads end in the Request
 * version. That version builds a new client for each call, routes through an HTTP proxy when
 * CoreState reports proxy mode, and turns any non-2xx status into an IOException. DownloadTask
 * runs the download in doInBackground, then passes a null result to onError and text to onSuccess.
 */
package com.fenvevo.merchant.Network;

import android.os.AsyncTask;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtils {

    private NetworkUtils() {

    }

    public static Response downloadFile(final String filePath) throws IOException {
        return downloadFile(new Request.Builder().get().url(filePath).build());
    }

    /**
     * The caller owns the returned response and must close it; on a non-successful status the
     * response is closed here before the exception is thrown.
     */
    public static Response downloadFile(final Request request) throws IOException {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        if (CoreState.isProxyMode()) {
            int port = Utils.asInt(StringUtils.getAltString("", "8888"));
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("", port)));
        }

        OkHttpClient client = builder.build();

        Response response = client.newCall(request).execute();

        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }

        return response;
    }

    public static class DownloadTask extends AsyncTask<String, Void, String> {

        Callback mCallback;

        public DownloadTask(Callback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... url) {
            try {
                Response response = downloadFile(url[0]);
                return response == null ? null : response.body().string();
            } catch (IOException e) {
                Log.e("Error during download: ", e);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            mCallback.onCancelled();
        }

        @Override
        protected void onPostExecute(String response) {
            // doInBackground turns every failure into null, so onError gets no cause, while a
            // successful but empty body still goes to onSuccess.
            if (response == null) {
                mCallback.onError();
            } else {
                mCallback.onSuccess(response);
            }
        }

        public interface Callback {
            void onSuccess(String content);

            void onError();

            void onCancelled();
        }
    }

}
