/*
 * Confirmation is the serializable description of a confirm prompt: a notification to show, a show
 * flag, and the texts for the OK and cancel buttons. ButtonData.hasValidConfirmation treats it as
 * usable only when the notification is present and show is true.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

public class Confirmation implements Serializable {

    private Notification mNotification;
    private boolean mShow;
    private String mOkText;
    private String mCancelText;

    public Notification getNotification() {
        return mNotification;
    }

    public void setNotification(final Notification notification) {
        mNotification = notification;
    }

    /**
     * A confirmation with this flag false is ignored by ButtonData.hasValidConfirmation even when
     * it has a notification.
     */
    public boolean isShow() {
        return mShow;
    }

    public void setShow(final boolean show) {
        mShow = show;
    }

    public String getOkText() {
        return mOkText;
    }

    public void setOkText(final String okText) {
        mOkText = okText;
    }

    public String getCancelText() {
        return mCancelText;
    }

    public void setCancelText(final String cancelText) {
        mCancelText = cancelText;
    }

    @Override
    public String toString() {
        return new StringBuffer("Confirmation{")
                .append("notification=").append(mNotification)
                .append(", show=").append(mShow)
                .append(", okText='").append(mOkText).append('\'')
                .append(", cancelText='").append(mCancelText).append('\'')
                .append('}')
                .toString();
    }
}
