package com.fenvevo.merchant.serverdriven.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * The merchant's previous card transaction, which the backend sends with the checkout screens so
 * that a second payment of the same card and amount can be noticed.
 */
public class LastTransaction implements Serializable {

    @SerializedName("last_4_digits")
    private String mLast4Digits;
    /**
     * Stays 0 when the value is absent, unlike the object fields, which stay null.
     */
    private int mStatus;
    private BigDecimal mAmount;
    private Date mTimeStamp;

    public String getLast4Digits() {
        return mLast4Digits;
    }

    /**
     * @return the transaction's status code (see TransactionStatus)
     */
    public int getStatus() {
        return mStatus;
    }

    public BigDecimal getAmount() {
        return mAmount;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    @Override
    public String toString() {
        return "LastTransaction{last4Digits='" + mLast4Digits + "', status=" + mStatus
                + ", amount=" + mAmount + ", timeStamp=" + mTimeStamp + '}';
    }
}
