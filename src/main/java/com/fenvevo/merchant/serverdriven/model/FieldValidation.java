/*
 * FieldValidation is a serializable record of one validation failure. It ties a field reference to
 * a message and an optional notification, and arrives in Error.Data's field validation list.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

public class FieldValidation implements Serializable {

    /**
     * Reference naming the field this failure belongs to.
     */
    private String mFieldRef;
    private Notification mNotification;
    private String mMessage;

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public void setNotification(Notification notification) {
        mNotification = notification;
    }

    public String getFieldRef() {
        return mFieldRef;
    }

    public void setFieldRef(String fieldRef) {
        mFieldRef = fieldRef;
    }

    @Override
    public String toString() {
        return new StringBuffer("FieldValidation{")
                .append("fieldRef='").append(mFieldRef).append('\'')
                .append(", notification=").append(mNotification)
                .append(", message='").append(mMessage).append('\'')
                .append('}')
                .toString();
    }
}
