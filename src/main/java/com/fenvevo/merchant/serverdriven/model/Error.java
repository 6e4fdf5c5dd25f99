/*
 * Error is the serializable model of a server error: a numeric code, a message, and optional
 * detail data. The Data part can hold field-level validation failures, a title and message, and a
 * Proposal. A Proposal pairs a confirmation with a directive to offer the user. hasProposal checks
 * the whole Data-then-Proposal chain for null.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

public class Error implements Serializable {

    /**
     * Defaults to 0 when the payload gives no code.
     */
    private int mCode;
    private Data mData;
    private String mMessage;

    @Override
    public String toString() {
        return new StringBuffer("Error{")
                .append("code=").append(mCode)
                .append(", data=").append(mData)
                .append(", message='").append(mMessage).append('\'')
                .append('}')
                .toString();
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public Data getData() {
        return mData;
    }

    public void setData(Data data) {
        mData = data;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * False when there is no data or the data has no proposal, so a true result guarantees that
     * getData().getProposal() is non-null.
     */
    public boolean hasProposal() {
        if (getData() == null) {
            return false;
        } else {
            return getData().getProposal() != null;
        }
    }

    /**
     * Detail part of an error; mFieldRef and mFieldValidations point the failure at specific
     * fields.
     */
    public static class Data {

        private String mFieldRef;
        private List<FieldValidation> mFieldValidations;
        private String mMessage;
        private Proposal mProposal;
        private String mTitle;

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(final String title) {
            mTitle = title;
        }

        public String getFieldRef() {
            return mFieldRef;
        }

        public void setFieldRef(String fieldRef) {
            mFieldRef = fieldRef;
        }

        public List<FieldValidation> getFieldValidations() {
            return mFieldValidations;
        }

        public void setFieldValidations(List<FieldValidation> fieldValidations) {
            mFieldValidations = fieldValidations;
        }

        public String getMessage() {
            return mMessage;
        }

        public void setMessage(String message) {
            mMessage = message;
        }

        public Proposal getProposal() {
            return mProposal;
        }

        public void setProposal(final Proposal proposal) {
            mProposal = proposal;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "fieldRef='" + mFieldRef + '\'' +
                    ", fieldValidations=" + mFieldValidations +
                    ", message='" + mMessage + '\'' +
                    ", title='" + mTitle + '\'' +
                    ", proposal=" + mProposal +
                    '}';
        }
    }

    /**
     * A suggested next step: the confirmation to show and the directive to run if the user
     * accepts.
     */
    public static class Proposal {

        Confirmation mConfirmation;
        Directive mDirective;

        public Directive getDirective() {
            return mDirective;
        }

        public void setDirective(final Directive directive) {
            mDirective = directive;
        }

        public Confirmation getConfirmation() {
            return mConfirmation;
        }

        public void setConfirmation(final Confirmation confirmation) {
            mConfirmation = confirmation;
        }

        @Override
        public String toString() {
            return "Proposal{" +
                    "directive=" + mDirective +
                    ", confirmation=" + mConfirmation +
                    '}';
        }
    }

}
