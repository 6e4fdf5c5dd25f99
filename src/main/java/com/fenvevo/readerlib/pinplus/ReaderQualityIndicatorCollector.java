/*
 * Collects quality statistics for one reader command at a time and publishes them on an EventBus
 * from the main thread. startRecordingEvent opens a fresh builder from the outgoing message. Other
 * code may bump counters through getCurrentEventBuilder. finishRecordingEvents closes the builder
 * with response data and elapsed time, and sendEvent delivers the result.
 */
package com.fenvevo.readerlib.pinplus;

import android.os.Handler;
import android.os.Looper;

import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class ReaderQualityIndicatorCollector {
    private ReaderQualityIndicator.Builder mCurrentEventBuilder;
    private EventBus mBus;
    private boolean mIsProtectedMessage;

    public ReaderQualityIndicatorCollector(EventBus bus) {
        mBus = bus;
    }

    /**
     * Replaces any builder in progress, so the duration later measured starts at this call.
     */
    public void startRecordingEvent(BaseMessage message) {
        mCurrentEventBuilder = new ReaderQualityIndicator.Builder()
                .setCmdLength(message.getLengthWithoutFrame())
                .setSeqNo(HexUtils.intToHexString(message.getSequenceNumber()))
                .setTimeStamp(new Date());

        mIsProtectedMessage = message.isProtectedMessage();
        // Protected messages record the server random value instead of command and module ids.
        if (mIsProtectedMessage) {
            mCurrentEventBuilder.setRandomServerValue(HexUtils.intToHexString(message.getRandomServerNumber()));
        } else {
            mCurrentEventBuilder.setCommandId(HexUtils.intToHexString(message.getCommandId()))
                    .setModuleId(HexUtils.intToHexString(message.getModuleId()));
        }
    }

    /**
     * Needs a prior startRecordingEvent. A null response leaves response length at zero and sets
     * no PED random value. Byte 4 is read from the framed response, not the stripped one.
     */
    public ReaderQualityIndicator finishRecordingEvents(byte[] response) {
        if (response != null) {
            mCurrentEventBuilder.setRspLength(Utils.removeFrame(response).length);
            if (mIsProtectedMessage) {
                mCurrentEventBuilder.setRandomPEDValue(HexUtils.intToHexString(Utils.unsignedByte(response[4])));
            }
        }

        return mCurrentEventBuilder
                .setDuration()
                .create();
    }

    public void sendEvent(final ReaderQualityIndicator indicator, final byte[] response) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper lets callers on any thread send; the bus is checked for null
        // only when the runnable runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mBus != null) {
                    ReaderQualityIndicatorEvent event = new ReaderQualityIndicatorEvent(indicator, response);
                    mBus.post(event);
                }
            }
        });
    }

    public ReaderQualityIndicator.Builder getCurrentEventBuilder(){
        return mCurrentEventBuilder;
    }
}
