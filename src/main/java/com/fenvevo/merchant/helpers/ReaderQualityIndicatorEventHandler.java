package com.fenvevo.merchant.helpers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLogQualityIndicators;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicator;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicatorEvent;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Collects the link quality figures the reader library reports per command, from {@link #start()}
 * until {@link #finishAndSend(String)}, which sends them to the backend in one log entry.
 */
public class ReaderQualityIndicatorEventHandler {

    private final List<ReaderQualityIndicator> mIndicators = new ArrayList<>();
    private boolean mCollecting;

    @Inject
    public ReaderQualityIndicatorEventHandler() {
    }

    public void start() {
        // Figures left over from an operation that was never finished are dropped here.
        mIndicators.clear();
        // EventBus throws on a second registration, so a repeated start only clears the list.
        if (!mCollecting) {
            CoreState.getBus().register(this);
            mCollecting = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReaderQualityIndicatorEvent(ReaderQualityIndicatorEvent event) {
        mIndicators.add(event.getReaderQualityIndicator());
    }

    /**
     * Stops collecting and sends what was collected, if anything.
     *
     * @param identifier names the operation the figures belong to (e.g. the checkout), may be null
     */
    public void finishAndSend(String identifier) {
        // Unregistering first means no figure arrives while the list is sent and cleared.
        if (mCollecting) {
            CoreState.getBus().unregister(this);
            mCollecting = false;
        }
        // If nothing was collected, no request is made.
        if (mIndicators.isEmpty()) {
            return;
        }
        try {
            // A copy is handed over, because the list is cleared right after.
            rpcManager.Instance().postAction(new rpcActionLogQualityIndicators(new ArrayList<>(mIndicators), identifier));
        } catch (JsonParsingException | JSONException e) {
            Log.e("Could not build the quality indicator log", e);
        }
        // Also cleared after a failed build, so those figures do not go out with the next
        // operation.
        mIndicators.clear();
    }
}
