/*
 * Describes one downloadable firmware file: firmware URL, signature URL, integer version and an
 * optional mandatory-by deadline. It implements Parcelable so it can be passed between Android
 * components; the Parcel constructor and writeToParcel must handle the fields in the same order
 * and the same types.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class FirmwareFile implements Parcelable {
    String mFirmwareUrl;
    String mSignatureUrl;
    int mFirmwareVsnInt;
    Date mMandatoryBy;

    public String getFirmwareUrl() {
        return mFirmwareUrl;
    }

    public String getSignatureUrl() {
        return mSignatureUrl;
    }

    public int getFirmwareVsnInt() {
        return mFirmwareVsnInt;
    }

    public Date getMandatoryBy() {
        return mMandatoryBy;
    }

    //region Parcelable
    public FirmwareFile() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: two strings, an int, then a long; any
     * change to one side must be mirrored in the other.
     */
    protected FirmwareFile(Parcel in) {
        mFirmwareUrl = in.readString();
        mSignatureUrl = in.readString();
        mFirmwareVsnInt = in.readInt();
        final long millis = in.readLong();
        // A stored -1 marks a missing deadline and restores null.
        mMandatoryBy = millis == -1 ? null : new Date(millis);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mFirmwareUrl);
        parcel.writeString(mSignatureUrl);
        parcel.writeInt(mFirmwareVsnInt);
        // A Date cannot be written directly, so its epoch milliseconds are written, with -1
        // standing for null.
        parcel.writeLong(mMandatoryBy != null ? mMandatoryBy.getTime() : -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<FirmwareFile> CREATOR
            = new Parcelable.Creator<FirmwareFile>() {
        @Override
        public FirmwareFile createFromParcel(Parcel in) {
            return new FirmwareFile(in);
        }

        @Override
        public FirmwareFile[] newArray(int size) {
            return new FirmwareFile[size];
        }
    };
    //endregion
}
