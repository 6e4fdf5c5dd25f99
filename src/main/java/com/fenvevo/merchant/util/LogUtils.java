/*
 * Wraps a text or JSON message in an rpcActionLog and hands it to rpcManager.Instance().postAction
 * on the main thread. Both static senders go through post, which runs at once on the main thread
 * and queues otherwise. logToBackend only forwards to the static text sender.
 */
package com.fenvevo.merchant.util;

import android.os.Handler;
import android.os.Looper;

import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcManager;

import org.json.JSONObject;

/**
 * Sends error reports to the backend log. Callable from any thread: the request is posted from
 * the main thread.
 */
public class LogUtils {

    public LogUtils() {
    }

    public void logToBackend(String message) {
        sendLogToBackend(message);
    }

    public static void sendLogToBackend(final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                postAction(new rpcActionLog(message));
            }
        });
    }

    public static void sendLogToBackend(final JSONObject message) {
        post(new Runnable() {
            @Override
            public void run() {
                postAction(new rpcActionLog(message));
            }
        });
    }

    private static void post(Runnable runnable) {
        // On the main thread the action is posted at once; from any other thread it is queued to
        // the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // The runnable runs after the main thread's current work, so the message may be sent
            // after this call returns.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private static void postAction(rpcAction action) {
        rpcManager.Instance().postAction(action);
    }
}
