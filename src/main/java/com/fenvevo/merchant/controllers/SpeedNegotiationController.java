/*
 * Works in two phases that the caller starts in turn: fetchConfigurations downloads the
 * configurations and hands them to the caller's callback, then getConfigurationForDevice and
 * startNegotiation pick one and start it. startNegotiation registers on the bus and attaches the
 * reader. onCardReaderReady then creates a SpeedNegotiation, which gets the reader's responses and
 * errors through the subscribers here and reports back through the Callback methods. Each end goes
 * through finish, which does its work once per start thanks to mRunning. It unregisters this
 * object and the SpeedNegotiation, forgets the reader on failure, tracks the outcome with its
 * duration and posts the ResultEvent.
 */
package com.fenvevo.merchant.controllers;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.Models.SpeedNegotiationConfigurations;
import com.fenvevo.merchant.Network.NetworkUtils;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicatorEvent;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.SpeedNegotiation;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.NegotiationParameters;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.SpeedNegotiationInfo;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Finds the fastest audio link a PIN+ on the cable and this phone manage: fetches the negotiation
 * configurations, picks the one for this phone, connects the reader with the configuration's start
 * dividers and runs {@link SpeedNegotiation} on it, feeding it the reader's answers. The negotiated
 * dividers are kept as the Manchester preferences; the outcome is posted as a {@link ResultEvent}.
 */
public class SpeedNegotiationController implements SpeedNegotiation.Callback {

    /**
     * Outcome of a speed negotiation.
     */
    public static class ResultEvent {
        private final boolean mSuccessful;

        public ResultEvent(boolean successful) {
            mSuccessful = successful;
        }

        public boolean isSuccessful() {
            return mSuccessful;
        }

        @Override
        public String toString() {
            return "SpeedNegotiationController.ResultEvent{" +
                    "mSuccessful=" + mSuccessful +
                    '}';
        }
    }

    /**
     * Key used both for the fallback device entry and for the fallback configuration.
     */
    private static final String DEFAULT = "default";
    // rough cost of the negotiation: one divider step, and the payload tests at the end
    private static final int SECONDS_PER_DIVIDER_STEP = 10;
    /**
     * Added once to the divider steps in getDurationForConfigMinutes.
     */
    private static final int SECONDS_FOR_TESTS = 60;

    @Inject
    Context mContext;
    @Inject
    ReaderLibManager mReaderLibManager;
    @Inject
    EventTracker mTracker;

    /**
     * Replaced on each fetch, so cancelDownload only reaches the latest task.
     */
    private NetworkUtils.DownloadTask mDownloadTask;
    private SpeedNegotiation mSpeedNegotiation;
    /**
     * Built in startNegotiation and read in onCardReaderReady, so a ready event is only handled
     * after a start.
     */
    private ReaderParameters mReaderParameters;
    private NegotiationParameters mNegotiationParameters;
    /**
     * Stored with the negotiated dividers on success.
     */
    private boolean mUseVoiceRec;
    /**
     * True from startNegotiation until finish, which is the same span in which this object is
     * registered on the bus.
     */
    private boolean mRunning;
    /**
     * Start of the elapsed time reported to the tracker.
     */
    private long mStartMs;

    @Inject
    public SpeedNegotiationController() {
    }

    public void fetchConfigurations(String url, NetworkUtils.DownloadTask.Callback callback) {
        mDownloadTask = new NetworkUtils.DownloadTask(callback);
        mDownloadTask.execute(url);
    }

    public void cancelDownload() {
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }
    }

    /**
     * The configuration for this phone: the first filter whose API level range fits, looked up by
     * model, then manufacturer, then the "default" device entry; else the "default" configuration.
     */
    public static SpeedNegotiationConfigurations.Configuration getConfigurationForDevice(
            SpeedNegotiationConfigurations configurations) {
        // Example: if the MODEL entry has no filter that fits the API level, the MANUFACTURER
        // entry is tried next, then the "default" entry. A filter naming a configuration missing
        // from byName is skipped.
        final Map<String, SpeedNegotiationConfigurations.Configuration> byName = configurations.getConfigurations();
        final Map<String, List<SpeedNegotiationConfigurations.Filter>> devices = configurations.getDevices();
        if (devices != null) {
            for (String device : new String[]{Build.MODEL, Build.MANUFACTURER, DEFAULT}) {
                final List<SpeedNegotiationConfigurations.Filter> filters = devices.get(device);
                if (filters == null) {
                    continue;
                }
                for (SpeedNegotiationConfigurations.Filter filter : filters) {
                    // Both range checks are made against the running API level, and the named
                    // configuration must exist.
                    if (filter.matchesGe(Build.VERSION.SDK_INT) && filter.matchesLe(Build.VERSION.SDK_INT)
                            && byName.containsKey(filter.getConfig())) {
                        return byName.get(filter.getConfig());
                    }
                }
            }
        }
        // Reached when there are no device entries or nothing fits; Map.get returns null if there
        // is no "default" configuration either.
        return byName.get(DEFAULT);
    }

    public static int getDurationForConfigMinutes(SpeedNegotiationConfigurations.Configuration configuration) {
        // Example: rx 8 to 4 and tx 8 to 6 give 6 steps, so 60 + 60 = 120 seconds and (120 + 59) /
        // 60 = 2 minutes; 125 seconds would round up to 3.
        final int steps = Math.abs(configuration.getRxStart() - configuration.getRxTarget())
                + Math.abs(configuration.getTxStart() - configuration.getTxTarget());
        final int seconds = steps * SECONDS_PER_DIVIDER_STEP + SECONDS_FOR_TESTS;
        return (seconds + 59) / 60;
    }

    public void startNegotiation(SpeedNegotiationConfigurations.Configuration configuration) {
        // A missing flag counts as false.
        mUseVoiceRec = Boolean.TRUE.equals(configuration.getUseVoiceRec());
        mNegotiationParameters = new NegotiationParameters(configuration.getRxStart(), configuration.getRxTarget(),
                configuration.getTxStart(), configuration.getTxTarget());
        // The reader is first attached at the configuration's start tx divider; SpeedNegotiation
        // moves it toward the targets.
        mReaderParameters = new ReaderParameters.Builder()
                .setConnectionMode(ConnectionMode.CABLE)
                .setReaderType(ReaderType.PINPLUS_GMX)
                .setTxSampleRateDivider(configuration.getTxStart())
                .setUseVoiceRecognitionMode(mUseVoiceRec)
                .create();

        // A second start while running does not register twice, because greenrobot EventBus throws
        // on a double registration.
        if (!mRunning) {
            CoreState.getBus().register(this);
            mRunning = true;
        }
        mStartMs = SystemClock.elapsedRealtime();

        // Drops the old device, raises the volume to the maximum and wakes the audio reader, then
        // attaches it; the outcome arrives as a ready or not found event.
        mReaderLibManager.forgetDevice();
        if (!mReaderLibManager.isMaxVolume()) {
            mReaderLibManager.setMaxVolume();
        }
        mReaderLibManager.wakePinPlusAudio();
        CardReaderManager.getInstance().attachPinPlusDevice(mReaderParameters);
    }

    public void abort() {
        // Without a negotiation, or when abort returns false, the run ends here as failed.
        if (mSpeedNegotiation != null && mSpeedNegotiation.abort()) {
            // onAborted follows
            return;
        }
        finish(false, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderReady(CardReaderReadyEvent event) {
        if (!(event.getDevice() instanceof PinPlusReaderDevice)) {
            Log.e("Speed negotiation needs a PIN+, found " + event.getDevice());
            finish(false, null);
            return;
        }
        // Gets the bus; finish unregisters it from that bus.
        mSpeedNegotiation = new SpeedNegotiation(mContext, CoreState.getBus());
        // A RuntimeException while setting up the negotiated device ends the run as failed.
        try {
            mSpeedNegotiation.newNegotiatedPinPlusReaderDevice((PinPlusReaderDevice) event.getDevice(),
                    mReaderParameters, mNegotiationParameters, this);
        } catch (RuntimeException e) {
            Log.e("Speed negotiation could not start", e);
            finish(false, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderNotFound(CardReaderNotFoundEvent event) {
        finish(false, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderResponse(CardReaderResponseEvent event) {
        // Responses that arrive before a negotiation exists are dropped.
        if (mSpeedNegotiation != null) {
            mSpeedNegotiation.onResponse(event.getReaderResponses());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderError(CardReaderErrorEvent event) {
        // Before a negotiation exists, a reader error ends the run; afterwards it is left to the
        // negotiation to decide.
        if (mSpeedNegotiation != null) {
            mSpeedNegotiation.onError(event.getReaderResponses());
        } else {
            finish(false, null);
        }
    }

    @Override
    public void onAborted(PinPlusReaderDevice device, SpeedNegotiationInfo info) {
        finish(false, info);
    }

    @Override
    public void onStateChange(PinPlusReaderDevice device, SpeedNegotiationInfo info, SpeedNegotiation.State newState) {
        Log.d("Speed negotiation state " + newState + ": " + info);
        // Only a return to IDLE counts as success; the dividers from the info and the voice
        // recognition flag become the Manchester preferences.
        if (newState == SpeedNegotiation.State.IDLE) {
            // back to idle without error: the final device info was read at the negotiated speed
            CoreState.Instance().getUserPreferences().setManchesterPreferences(
                    new ManchesterPreferences(info.getTxDivider(), info.getRxDivider(), mUseVoiceRec));
            finish(true, info);
        }
    }

    @Override
    public void onProcessedMessage(PinPlusReaderDevice device, SpeedNegotiationInfo info, ReaderQualityIndicatorEvent event) {
        Log.d("Speed negotiation message " + info + ": " + event);
    }

    @Override
    public void onError(PinPlusReaderDevice device, SpeedNegotiationInfo info, SpeedNegotiation.Error error) {
        Log.e("Speed negotiation failed: " + error + " " + info);
        finish(false, info);
    }

    private void finish(boolean success, SpeedNegotiationInfo info) {
        // Later calls, such as an error after an abort, do nothing, so only one ResultEvent is
        // posted per start.
        if (!mRunning) {
            return;
        }
        mRunning = false;
        CoreState.getBus().unregister(this);
        if (mSpeedNegotiation != null) {
            CoreState.getBus().unregister(mSpeedNegotiation);
            mSpeedNegotiation = null;
        }
        if (!success) {
            // Only a failed run forgets the reader; after success, the device set up at the
            // negotiated speed stays attached.
            mReaderLibManager.forgetDevice();
        }
        // Without info, both dividers are tracked as -1.
        mTracker.speedNegotiationEvent(success ? "successful" : "failed",
                info == null ? -1 : info.getRxDivider(), info == null ? -1 : info.getTxDivider(),
                success, SystemClock.elapsedRealtime() - mStartMs);
        CoreState.getBus().post(new ResultEvent(success));
    }
}
