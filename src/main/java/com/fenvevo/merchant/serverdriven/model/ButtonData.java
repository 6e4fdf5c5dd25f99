/*
 * ButtonData is the serializable model for a server-defined button. It carries display flags, a
 * size, accessories, an optional confirmation, and the directives to run on press or cancel. Its
 * has* helpers hold the null and empty checks, so callers can test one condition instead of
 * several.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

public class ButtonData extends RefEntity implements Serializable {

    private String mName;
    private Confirmation mConfirmation;
    private boolean mDisabled;
    private boolean mPrimary;
    private boolean mProminent;
    private boolean mAllowed;
    private Directive mDirective;
    private String mAction;
    private String mAttachTo;
    private List<Accessory> mAccessories;
    private String mKeepHistory;
    private Skip mSkip;
    private Directive mCancelDirective;
    private boolean mApplyValidation;
    /**
     * Defaults to MEDIUM when nothing assigns a size.
     */
    private Size mSize = Size.MEDIUM;

    public boolean isAllowed() {
        return mAllowed;
    }

    public boolean getProminent() {
        return mProminent;
    }

    protected void setName(String name) {
        mName = name;
    }

    protected void setConfirmation(Confirmation confirmation) {
        mConfirmation = confirmation;
    }

    protected void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }

    public boolean isPrimary() {
        return mPrimary;
    }

    protected void setPrimary(boolean primary) {
        mPrimary = primary;
    }

    protected void setDirective(Directive directive) {
        mDirective = directive;
    }

    public String getAction() {
        return mAction;
    }

    protected void setAction(String action) {
        mAction = action;
    }

    public String getAttachTo() {
        return mAttachTo;
    }

    protected void setAttachTo(String attachTo) {
        mAttachTo = attachTo;
    }

    /**
     * Has the same null-or-empty check as hasAccessories below; both give false for a null list
     * and for an empty list.
     */
    public boolean hasAccesories() {
        return mAccessories != null && !mAccessories.isEmpty();
    }

    public List<Accessory> getAccessories() {
        return mAccessories;
    }

    protected void setAccessories(List<Accessory> accessories) {
        mAccessories = accessories;
    }

    public String getKeepHistory() {
        return mKeepHistory;
    }

    protected void setKeepHistory(String keepHistory) {
        mKeepHistory = keepHistory;
    }

    public Skip getSkip() {
        return mSkip;
    }

    protected void setSkip(Skip skip) {
        mSkip = skip;
    }

    public String getName() {
        return mName;
    }

    public Confirmation getConfirmation() {
        return mConfirmation;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public Directive getDirective() {
        return mDirective;
    }

    public Size getSize() {
        return mSize;
    }

    protected void setSize(Size size) {
        mSize = size;
    }

    public Directive getCancelDirective() {
        return mCancelDirective;
    }

    public boolean hasAccessories() {
        return mAccessories != null && !mAccessories.isEmpty();
    }

    /**
     * A false result means getCancelDirective returns null.
     */
    public boolean hasCancelDirective() {
        return mCancelDirective != null;
    }

    /**
     * True only when a confirmation exists, it holds a notification, and its show flag is set. A
     * confirmation with show=true but no notification counts as invalid.
     */
    public boolean hasValidConfirmation() {
        return mConfirmation != null && mConfirmation.getNotification() != null && mConfirmation.isShow();
    }

    public boolean isApplyValidation() {
        return mApplyValidation;
    }

    /**
     * The output leaves out prominent, allowed, size, cancel directive and applyValidation, so
     * those values do not appear in logs built from this string.
     */
    @Override
    public String toString() {
        return new StringBuffer("Button{")
                .append("name='").append(mName).append('\'')
                .append(", confirmation=").append(mConfirmation)
                .append(", disabled=").append(mDisabled)
                .append(", primary=").append(mPrimary)
                .append(", directive=").append(mDirective)
                .append(", action='").append(mAction).append('\'')
                .append(", attachTo='").append(mAttachTo).append('\'')
                .append(", accessories=").append(mAccessories)
                .append(", keepHistory='").append(mKeepHistory).append('\'')
                .append(", skip=").append(mSkip)
                .append('}')
                .toString();
    }

    /**
     * Button sizes; MEDIUM is the field default above.
     */
    public enum Size {
        LARGE, MEDIUM, SMALL
    }

}
