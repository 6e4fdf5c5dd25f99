/*
 * Parcelable value object that carries a transaction's code, external reference, mcc, soft
 * descriptor, result flag, TransactionInfo and URL between Android components. It has no setters
 * and its only constructor is protected and reads a Parcel, so its fields are filled from a parcel
 * or by code in this package. writeToParcel and that constructor must handle the same fields in
 * the same order, or every field after a mismatch is read wrongly.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class Transaction implements Parcelable {

    String mTxCode;
    String mExternalReference;
    String mMcc;
    String mSoftDescriptor;

    public String getTxCode() {
        return mTxCode;
    }

    public String getExternalReference() {
        return mExternalReference;
    }

    public String getMcc() {
        return mMcc;
    }

    public String getSoftDescriptor() {
        return mSoftDescriptor;
    }

    /**
     * Has three states: true, false, or null when no result is known.
     */
    Boolean mTxResult;

    public Boolean getTxResult() {
        return mTxResult;
    }

    TransactionInfo mInfo;

    public TransactionInfo getTxInfo() {
        return mInfo;
    }

    String mUrl;

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return "Transaction{" +
                "txCode='" + mTxCode + '\'' +
                ", txResult=" + mTxResult +
                ", info=" + mInfo +
                ", url=" + mUrl +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mTxCode);
        dest.writeString(this.mExternalReference);
        dest.writeString(this.mMcc);
        dest.writeString(this.mSoftDescriptor);
        // Parcel has no nullable boolean, so the value is written as one byte: 2 for null, 1 for
        // true, 0 for false.
        if (mTxResult == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (mTxResult ? 0x01 : 0x00));
        }
        // writeValue can carry null, and the matching readValue uses TransactionInfo's class
        // loader to rebuild the object.
        dest.writeValue(this.mInfo);
        dest.writeString(this.mUrl);
    }

    protected Transaction(Parcel in) {
        this.mTxCode = in.readString();
        this.mExternalReference = in.readString();
        this.mMcc = in.readString();
        this.mSoftDescriptor = in.readString();
        byte tmpMTxResult = in.readByte();
        // Reverses the byte encoding: 2 gives null, 0 gives false, and any other value gives true.
        this.mTxResult = tmpMTxResult == 0x02 ? null : tmpMTxResult != 0x00;
        this.mInfo = (TransactionInfo) in.readValue(TransactionInfo.class.getClassLoader());
        this.mUrl = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild Transaction objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Transaction> CREATOR = new Parcelable.Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel source) {
            return new Transaction(source);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };
}
