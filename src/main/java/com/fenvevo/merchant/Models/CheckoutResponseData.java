package com.fenvevo.merchant.Models;

/**
 * The transaction gateway's answer to a checkout (Gson model of the reply's result): the id of
 * the transaction that the EMV flow continues.
 */
public class CheckoutResponseData {

    private String mId;

    public String getId() {
        return mId;
    }

    @Override
    public String toString() {
        // An id missing from the reply prints as 'null'.
        return "CheckoutResponseData{id='" + mId + "'}";
    }
}
