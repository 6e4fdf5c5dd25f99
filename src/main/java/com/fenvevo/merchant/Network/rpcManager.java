/*
 * Queues JSON-RPC actions, sends them in the background and turns each JSON response into an event
 * on the thread that created the manager. postAction gives the action an RPC id, stores the action
 * and its extra data under that id, and queues it on RpcThread. RpcThread takes actions one at a
 * time and hands each to a worker thread, with a semaphore capping live workers at two. Each
 * worker posts the raw response to mHandler. processEvent matches the response to its listener by
 * id, builds the event by reflection, handles access-token errors and passes the event to
 * RpcEventProgressHelper.
 */
package com.fenvevo.merchant.Network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.jsonRpcUtilities.JsonRpcClient;
import com.fenvevo.merchant.jsonRpcUtilities.JsonRpcHttpClient;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.ui.Activities.LoginActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class rpcManager {

    private static rpcManager sInstance;

    /**
     * Keyed by RPC id. An entry is added before its action is queued and removed when its response
     * is processed, when queueing is interrupted, or by clearResponseListeners; after removal the
     * response carries no extra data.
     */
    protected final Map<String, Pair<rpcAction, Object>> mResponseListeners = new HashMap<>();

    /**
     * The no-argument Handler binds to the looper of the constructing thread, and Instance checks
     * that this is the main thread before creating one, so events are processed on the main
     * thread.
     */
    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RpcResponse response = (RpcResponse) msg.obj;
            processEvent(response.mEventClass, response.mJsonResponse);
        }
    };

    /**
     * Started in the constructor, so the worker loop runs from the moment the manager exists.
     */
    private final RpcThread mThread = new RpcThread();
    private static final int MAX_CONCURRENT_REQUESTS = 2;

    protected rpcManager() {
        mThread.setName("RpcThread");
        mThread.start();
    }

    /**
     * Returns rpcManager singleton main instance, creates it if it doesn't exist
     *
     * @return Singleton instance of rpcManager
     */
    public static rpcManager Instance() {

        if (sInstance == null) {

            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalThreadStateException("Must be created from the main thread!");
            }

            // An instance already held by CoreState is used before a new one is built.
            sInstance = CoreState.Instance().get(rpcManager.class);
            if (sInstance == null) {
                sInstance = new rpcManager();
            }
        }
        return sInstance;
    }

    public static void reset() {
        if (sInstance != null) {
            // The interrupt breaks the loop out of take or acquire so that run returns; worker
            // threads already started still finish and post to the old handler.
            sInstance.mThread.interrupt();
        }
        sInstance = null;
    }

    public void postAction(final rpcAction action) {
        postAction(action, false, null);
    }

    public void postAction(final rpcAction action, Object extraData) {
        postAction(action, false, null, extraData);
    }

    public void postAction(final rpcAction action, final boolean addOnTop, final Object progressDialog) {
        postAction(action, addOnTop, progressDialog, null);
    }

    public void postAction(final rpcAction action, final boolean addOnTop, final Object progressDialog, Object extraData) {

        String rpcId = getRpcIdForAction(action);
        Pair<rpcAction, Object> pair = new Pair<>(action, extraData);
        // Registered before queueing, so the entry exists before any response for it can arrive.
        mResponseListeners.put(rpcId, pair);

        mThread.sendAction(action, addOnTop);
    }

    private void processEvent(Class<? extends rpcEvent> eventClass, JSONObject jsonResponse) {

        String id = jsonUtil.getString(jsonResponse, "id");
        // Removal makes each id resolve once; a response with an unknown or repeated id still
        // builds an event, but with null extra data.
        Pair<rpcAction, Object> pair = mResponseListeners.remove(id);
        Object extraData = pair == null ? null : pair.second;

        rpcEvent event = getEventForResponse(eventClass, jsonResponse);
        if (event == null) {
            return;
        }

        if (event.isError()) {

            // Outside SDK mode an expired token starts login and returns before
            // RpcEventProgressHelper.finish runs; in SDK mode the error is logged and finished
            // like any other.
            if (isAccessTokenInvalid(event)) {
                CoreState.Instance().get(UserModel.class).clearAccessToken();
                if (!CoreState.isSDK()) {
                    LoginActivity.startForExpiredAccessToken(true);
                    return;
                }
            }

            Log.e("Event " + event.getClass().getSimpleName() + " - Reason: " + event.getPrintableErrorMessage());
        }

        RpcEventProgressHelper.finish(extraData, event);
    }

    private static String getRpcIdForAction(rpcAction action) {

        String rpcId = action.getRpcId();

        if (TextUtils.isEmpty(rpcId)) {
            // The id is the first 8 characters of the device UUID, a hash sign and a fresh random
            // UUID, 8 + 1 + 36 = 45 characters. It is stored on the action, so later calls return
            // the same id.
            rpcId = CoreState.Instance().getUserPreferences().getDeviceUUID().toString().substring(0, 8) + "#" + UUID.randomUUID().toString();
            action.setRpcId(rpcId);
        }

        return rpcId;
    }

    /**
     * The event class needs a public constructor taking a JSONObject; any reflective failure is
     * logged and gives null, and processEvent then drops the response.
     */
    private static rpcEvent getEventForResponse(final Class<? extends rpcEvent> clazz, final JSONObject jsonResponse) {

        rpcEvent event = null;

        try {
            Constructor<? extends rpcEvent> constructor = clazz.getConstructor(JSONObject.class);
            event = constructor.newInstance(jsonResponse);

        } catch (InvocationTargetException e) {
            Log.e("Failed to create event class: " + clazz.getSimpleName() + ", response: " + jsonResponse, e.getCause());
        } catch (NoSuchMethodException e) {
            Log.e("Failed to create event class: " + clazz.getSimpleName() + ", response: " + jsonResponse, e);
        } catch (InstantiationException e) {
            Log.e("Failed to create event class: " + clazz.getSimpleName() + ", response: " + jsonResponse, e);
        } catch (IllegalAccessException e) {
            Log.e("Failed to create event class: " + clazz.getSimpleName() + ", response: " + jsonResponse, e);
        }

        return event;
    }

    private static boolean isAccessTokenInvalid(rpcEvent event) {

        JSONObject jsonObject = event.getErrorAsJson();
        int errorCode = event.getErrorCode();

        String endpointName = jsonUtil.getString(jsonObject, "data.endpoint_name", null);

        // Error codes 1 to 3 of the "general" endpoint mean the access token is no longer usable
        return "general".equalsIgnoreCase(endpointName)
                && (errorCode == 1 || errorCode == 2 || errorCode == 3);
    }

    public void clearResponseListeners() {
        mResponseListeners.clear();
    }

    private final class RpcThread extends Thread {
        /**
         * Unbounded, so put never blocks; addFirst lets a caller place an action ahead of
         * everything already queued.
         */
        private final BlockingDeque<rpcAction> mQueue = new LinkedBlockingDeque<>();

        /**
         * Looked up once, when this thread object is created during rpcManager construction.
         */
        JsonRpcClient mRpcClient = CoreState.Instance().get(JsonRpcHttpClient.class);

        /**
         * The loop acquires a permit before starting each worker, and the worker releases it after
         * posting its result; with two permits, a third action waits until a worker finishes.
         */
        Semaphore mRpcRequestSemaphore = new Semaphore(MAX_CONCURRENT_REQUESTS);

        /**
         * Add the action to the bottom or the top of the queue.
         *
         * @param addOnTop Pass true to add to the top of the queue.
         */
        final void sendAction(final rpcAction action, final boolean addOnTop) {

            try {
                if (addOnTop) {
                    mQueue.addFirst(action);
                } else {
                    mQueue.put(action);
                }
            } catch (InterruptedException e) {
                // Only put can be interrupted; the listener is dropped so that no entry waits for
                // a response that will never come.
                mResponseListeners.remove(action.getRpcId());
            }
        }

        private rpcAction getNextAction() throws InterruptedException {

            return mQueue.take();
        }

        @Override
        public final void run() {

            while (true) {

                final rpcAction action;
                try {
                    action = getNextAction();
                    if (action == null) {
                        continue;
                    }
                } catch (InterruptedException e) {
                    return;
                }

                try {
                    mRpcRequestSemaphore.acquire();
                } catch (InterruptedException e) {
                    return;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        final JSONObject response = mRpcClient.callObject(action);

                        // The event class travels with the response because the handler only sees
                        // the message; handleMessage does not check what, the 0.
                        mHandler.obtainMessage(0, new RpcResponse(action.getEventClass(), response)).sendToTarget();

                        mRpcRequestSemaphore.release();
                    }
                }).start();

            }

        }
    }

    protected static final class RpcResponse {
        final Class<? extends rpcEvent> mEventClass;
        final JSONObject mJsonResponse;

        RpcResponse(final Class<? extends rpcEvent> eventClass, final JSONObject jsonResponse) {
            mEventClass = eventClass;
            mJsonResponse = jsonResponse;
        }
    }
}
