/*
 * Serializable holder of a backend message and its title, with getters only; no setter or
 * constructor fills the fields here, so they stay null until set from outside.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * A message from the backend with its title.
 */
public class Notification implements Serializable {

    private String mTitle;
    private String mMessage;

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "Notification{title='" + mTitle + "', message='" + mMessage + "'}";
    }
}
