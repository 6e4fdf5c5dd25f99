/*
 * Holds per-command communication statistics for the reader link. A mutable nested Builder fills
 * them in, and create() freezes them. Callers make a Builder, whose timestamp defaults to the
 * moment it is constructed. They bump its counters as ACKs, NACKs, errors, resends and timeouts
 * happen, set lengths and identifiers, then call create(). The private constructor copies every
 * Builder value into final fields and turns the Date into text through TimeUtils, so later Builder
 * changes do not reach an indicator already created.
 */
package com.fenvevo.readerlib.pinplus;

import com.fenvevo.readerlib.utils.TimeUtils;

import java.util.Date;

/**
 * ReaderQualityIndicator event, only Data class
 * Can be used to track the communications integrity of a single command
 * exchanged with the reader.
 */
public class ReaderQualityIndicator {
    /**
     * Time stamp of the command - fully human-readable GMT Date format
     */
    private final String mTimeStamp;
    /**
     * Command roundtrip duration (ms): measured by the App
     */
    private final long mDurationMs;
    /**
     * Response length without frame
     */
    private final int mRspLength;
    /**
     * Command length without frame
     */
    private final int mCmdLength;
    /**
     * Number of ACKs received from the reader
     */
    private final int mAckRecv;
    /**
     * Number of errors received from the reader
     */
    private final int mErrorRecv;
    /**
     * Number of NACKs received from the reader
     */
    private final int mNackRecv;
    /**
     * Number of resends
     */
    private final int mResend;
    /**
     * Number of NACKs sent to the reader
     */
    private final int mNackSent;
    /**
     * Number of timeouts while receiving ACK from the reader
     */
    private final int mAckTimeouts;
    /**
     * Number of timeouts while receiving response from the reader
     */
    private final int mRecvTimeouts;
    /**
     * Internal error code
     */
    private final int mErrorCode;
    /**
     * Command module id
     */
    private final String mModuleId;
    /**
     * Command id
     */
    private final String mCommandId;
    /**
     * Sequence number
     */
    private final String mSeqNo;
    /**
     * Random server number
     */
    private final String mRndSrv;
    /**
     * Random ped number
     */
    private final String mRndPed;

    /**
     * Only Builder.create() reaches this constructor; it snapshots the builder's current values,
     * so one builder can yield several indicators taken at different moments.
     */
    private ReaderQualityIndicator(Builder builder) {
        // Formatted once here, so getTimeStamp returns the text form and the builder's Date object
        // itself is not kept.
        mTimeStamp = TimeUtils.getGMTFormatFullDate(builder.mTimeStamp);
        mDurationMs = builder.mDurationMs;
        mRspLength = builder.mRspLength;
        mCmdLength = builder.mCmdLength;
        mAckRecv = builder.mAckRecv;
        mErrorRecv = builder.mErrorRecv;
        mNackRecv = builder.mNackRecv;
        mResend = builder.mResend;
        mNackSent = builder.mNackSent;
        mAckTimeouts = builder.mAckTimeouts;
        // The builder counts these as response timeouts; the field here uses the receive-timeout
        // name for the same value, and getResponseTimeouts returns it.
        mRecvTimeouts = builder.mResponseTimeouts;
        mErrorCode = builder.mErrorCode;
        mModuleId = builder.mModuleId;
        mCommandId = builder.mCommandId;
        mSeqNo = builder.mSeqNo;
        mRndSrv = builder.mRandomServerValue;
        mRndPed = builder.mRandomPEDValue;
    }

    public String getTimeStamp() {
        return mTimeStamp;
    }

    public long getDurationMs() {
        return mDurationMs;
    }

    public int getRspLength() {
        return mRspLength;
    }

    public int getCmdLength() {
        return mCmdLength;
    }

    public int getAckRecv() {
        return mAckRecv;
    }

    public int getErrorRecv() {
        return mErrorRecv;
    }

    public int getNackRecv() {
        return mNackRecv;
    }

    public int getResend() {
        return mResend;
    }

    public int getNackSent() {
        return mNackSent;
    }

    public int getAckTimeouts() {
        return mAckTimeouts;
    }

    public int getResponseTimeouts() {
        return mRecvTimeouts;
    }

    public String getModuleId() {
        return mModuleId;
    }

    public String getCommandId() {
        return mCommandId;
    }

    public String getSeqNo() {
        return mSeqNo;
    }

    public String getRndSrv() {
        return mRndSrv;
    }

    public String getRndPed() {
        return mRndPed;
    }

    @Override
    public String toString() {
        // Unset String fields appear as null inside the quotes, since string concatenation turns a
        // null reference into the text null.
        return "ReaderQualityIndicator{" +
                "timeStamp='" + mTimeStamp + '\'' +
                ", durationMs=" + mDurationMs +
                ", rspLength=" + mRspLength +
                ", cmdLength=" + mCmdLength +
                ", ackRecv=" + mAckRecv +
                ", errorRecv=" + mErrorRecv +
                ", nackRecv=" + mNackRecv +
                ", resend=" + mResend +
                ", nackSent=" + mNackSent +
                ", ackTimeouts=" + mAckTimeouts +
                ", recvTimeouts=" + mRecvTimeouts +
                ", errorCode=" + mErrorCode +
                ", moduleId='" + mModuleId + '\'' +
                ", commandId='" + mCommandId + '\'' +
                ", seqNo='" + mSeqNo + '\'' +
                ", rndSrv='" + mRndSrv + '\'' +
                ", rndPed='" + mRndPed + '\'' +
                '}';
    }

    /**
     * Mutable accumulator for one command exchange; every setter and increase method returns this
     * so calls can be chained, and all counters start at zero by Java default.
     */
    public static class Builder {
        /**
         * Defaults to the builder's creation time, which setDuration() then uses as the start
         * point when no other timestamp has been set.
         */
        private Date mTimeStamp = new Date();
        private long mDurationMs;
        private int mRspLength;
        private int mCmdLength;
        private int mAckRecv;
        private int mErrorRecv;
        private int mNackRecv;
        private int mResend;
        private int mNackSent;
        private int mAckTimeouts;
        private int mResponseTimeouts;
        private String mModuleId;
        private String mCommandId;
        private int mErrorCode;
        private String mSeqNo;
        private String mRandomServerValue;
        private String mRandomPEDValue;

        /**
         * Each increase method adds exactly one to its counter, so callers call it once per event
         * they observe.
         */
        public Builder increaseResponseTimeouts() {
            mResponseTimeouts++;
            return this;
        }

        public Builder setModuleId(String moduleId) {
            mModuleId = moduleId;
            return this;
        }

        public Builder setCommandId(String commandId) {
            mCommandId = commandId;
            return this;
        }

        public Builder setTimeStamp(Date timeStamp) {
            mTimeStamp = timeStamp;
            return this;
        }

        /**
         * Writes the same mDurationMs field as setDurationMs and setDuration(); whichever of the
         * three runs last wins, and the int is widened to long.
         */
        public Builder setDuration(int duration) {
            mDurationMs = duration;
            return this;
        }

        public Builder setRspLength(int rspLength) {
            mRspLength = rspLength;
            return this;
        }

        public Builder setDurationMs(long durationMs) {
            mDurationMs = durationMs;
            return this;
        }

        public Builder setCmdLength(int cmdLength) {
            mCmdLength = cmdLength;
            return this;
        }

        public Builder increaseAcksReceived() {
            mAckRecv++;
            return this;
        }

        public Builder increaseErrorsReceived() {
            mErrorRecv++;
            return this;
        }

        public Builder increaseNacksReceived() {
            mNackRecv++;
            return this;
        }

        public Builder increaseResends() {
            mResend++;
            return this;
        }

        public Builder increaseNackSent() {
            mNackSent++;
            return this;
        }

        public Builder increaseAckTimeouts() {
            mAckTimeouts++;
            return this;
        }

        public Builder setErrorCode(int errorCode) {
            mErrorCode = errorCode;
            return this;
        }

        /**
         * Measures elapsed wall time from mTimeStamp to now: a timestamp of 1000 ms and a current
         * time of 1250 ms gives 250. It overwrites any duration set earlier, so call it last if
         * the measured value should stand.
         */
        public Builder setDuration() {
            long duration = new Date().getTime() - mTimeStamp.getTime();
            setDurationMs(duration);
            return this;
        }

        public Builder setSeqNo(String seqNo) {
            mSeqNo = seqNo;
            return this;
        }

        public Builder setRandomServerValue(String randomServerValue) {
            mRandomServerValue = randomServerValue;
            return this;
        }

        public Builder setRandomPEDValue(String randomPEDValue) {
            mRandomPEDValue = randomPEDValue;
            return this;
        }

        /**
         * Can be called more than once; each call builds a new indicator from the values held at
         * that moment.
         */
        public ReaderQualityIndicator create() {
            return new ReaderQualityIndicator(this);
        }
    }
}
