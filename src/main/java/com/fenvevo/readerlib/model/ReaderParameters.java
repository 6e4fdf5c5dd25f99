/*
 * Carries the settings used to create a reader: connection mode, reader type, address and
 * Bluetooth name, audio options and reader-variant flags. Instances come only from Builder.create,
 * which passes every builder field to the private constructor in one step. The constructor copies
 * them unchanged, except the transmit sample-rate divider, which it replaces with a default when
 * it is too small. After creation, only the connection mode can be changed, through
 * setConnectionMode.
 */
package com.fenvevo.readerlib.model;

/**
 * Contains the parameters to create the Reader e.g. bluetooth address
 */
public class ReaderParameters {

    /**
     * Not final, so setConnectionMode can replace it after construction.
     */
    private ConnectionMode mConnectionMode;
    private final ReaderType mReaderType;
    private final String mAddress;
    private final String mBluetoothName;
    private final boolean mUseVoiceRecognitionMode;
    private final boolean mIsWubleReader;
    private final boolean mIsPinCSR;
    private final int mTxSampleRateDivider;
    private boolean mUseOpenSL;
    private final boolean  mIsPinLite;

    /**
     * Only for internal use, use ReaderParameters.Builder to create
     */
    private ReaderParameters(ConnectionMode connectionMode, ReaderType readerType, String address,
                             String bluetoothName, boolean useVoiceRecognitionMode,
                             boolean useOpenSL, int txSampleRateDivider, boolean isWubleReader,
                             boolean isPinCSR, boolean isPinLite) {
        this.mConnectionMode = connectionMode;
        this.mBluetoothName = bluetoothName;
        this.mReaderType = readerType;
        this.mAddress = address;
        this.mUseVoiceRecognitionMode = useVoiceRecognitionMode;
        this.mIsWubleReader = isWubleReader;
        this.mIsPinCSR = isPinCSR;
        this.mIsPinLite = isPinLite;
        // dividers below the minimum fall back to the default
        if(txSampleRateDivider < 4) {
            this.mTxSampleRateDivider = 20;
        } else {
            this.mTxSampleRateDivider = txSampleRateDivider;
        }
        this.mUseOpenSL = useOpenSL;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getBluetoothName() {
        return mBluetoothName;
    }

    public boolean isUseVoiceRecognitionMode() {
        return mUseVoiceRecognitionMode;
    }

    /**
     * Mutates this object in place, so every reference to it sees the new mode.
     */
    public void setConnectionMode(ConnectionMode connectionMode) {
        this.mConnectionMode = connectionMode;
    }

    public int getTxSampleRateDivider() {
        return mTxSampleRateDivider;
    }

    public boolean isWubleReader() {
        return mIsWubleReader;
    }

    public boolean isPinCSR() {
        return mIsPinCSR;
    }

    public boolean isPinLite() {
        return mIsPinLite;
    }

    public boolean isUseOpenSL() {
        return mUseOpenSL;
    }

    @Override
    public String toString() {
        return "ReaderParameters{" +
                "mAddress='" + mAddress + '\'' +
                ", mBluetoothName='" + mBluetoothName + '\'' +
                ", mUseVoiceRecognitionMode=" + mUseVoiceRecognitionMode +
                ", mIsWubleReader=" + mIsWubleReader +
                ", mIsPinCSR=" + mIsPinCSR +
                ", mTxSampleRateDivider=" + mTxSampleRateDivider +
                ", mUseOpenSL=" + mUseOpenSL +
                ", mConnectionMode=" + mConnectionMode +
                ", mReaderType=" + mReaderType +
                '}';
    }

    /**
     * Builder to only set the parameters
     * which are needed in order to create the Reader.
     */
    public static class Builder {
        /**
         * Fields start at Java defaults: null for the objects, false for the flags and 0 for the
         * divider. create passes them on as they are, and the constructor turns the 0 divider into
         * 20.
         */
        private ConnectionMode mConnectionMode;
        private ReaderType mReaderType;
        private String mAddress;
        private String mBluetoothName;
        private boolean mUseVoiceRecognitionMode;
        private int mTxSampleRateDivider;
        private boolean mIsPinLite;
        private boolean mIsWubleReader;
        private boolean mIsPinCSR;
        private boolean mUseOpenSL;

        public Builder setConnectionMode(ConnectionMode connectionMode) {
            mConnectionMode = connectionMode;
            return this;
        }

        public Builder setReaderType(ReaderType readerType) {
            mReaderType = readerType;
            return this;
        }

        public Builder setAddress(String address) {
            mAddress = address;
            return this;
        }

        public Builder setBluetoothName(String bluetoothName) {
            mBluetoothName = bluetoothName;
            return this;
        }

        public Builder setUseVoiceRecognitionMode(boolean useVoiceRecognitionMode) {
            mUseVoiceRecognitionMode = useVoiceRecognitionMode;
            return this;
        }

        public Builder setUseOpenSL(boolean useOpenSL) {
            mUseOpenSL = useOpenSL;
            return this;
        }

        public Builder setTxSampleRateDivider(int divider) {
            mTxSampleRateDivider = divider;
            return this;
        }

        /**
         * Unlike the other setters, this one and the next two return void. They cannot be chained
         * and must be called as separate statements on the builder.
         */
        public void setIsPinCSR(boolean isPinCsr) {
            mIsPinCSR = isPinCsr;
        }

        public void setIsWubleReader(boolean isWubleReader) {
            mIsWubleReader = isWubleReader;
        }

        public void setIsPinLite(boolean isPinLite) {
            mIsPinLite = isPinLite;
        }

        /**
         * Each call builds a new ReaderParameters from the current builder fields, so the builder
         * can be changed and reused. Nothing is checked, so a reader type or address that was
         * never set arrives as null.
         */
        public ReaderParameters create() {
            return new ReaderParameters(mConnectionMode, mReaderType, mAddress, mBluetoothName, mUseVoiceRecognitionMode, 
                    mUseOpenSL, mTxSampleRateDivider, mIsWubleReader, mIsPinCSR, mIsPinLite);
        }
    }
}
