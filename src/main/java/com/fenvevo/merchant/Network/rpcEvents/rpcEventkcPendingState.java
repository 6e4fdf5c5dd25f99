/*
 * Holds one request's latest reply and a pending flag. A new request is allowed only when none is
 * in flight and the last reply is missing or an error.
 */
package com.fenvevo.merchant.Network.rpcEvents;

public class rpcEventkcPendingState<CLASS_OBJECT extends rpcEvent> {
    private CLASS_OBJECT mEntity = null;
    private boolean mPending = false;

    public CLASS_OBJECT getEntity() { return mEntity; }

    public void setEntity(CLASS_OBJECT entity) {
        mEntity = entity;
        setPending(false);
    }

    /**
     * A true answer also marks the request as pending, so a second call before setEntity or reset
     * returns false.
     */
    public boolean canRequest() {
        boolean canRequest = false;
        if (!getPending()) {
            canRequest = (mEntity == null || mEntity.isError());
        }

        if (canRequest) {
            mPending = true;
        }

        return canRequest;
    }

    public boolean getPending() { return mPending; }
    public void    setPending(boolean pending) { mPending =  pending; }

    public void reset() {
        setEntity(null);
    }

}
