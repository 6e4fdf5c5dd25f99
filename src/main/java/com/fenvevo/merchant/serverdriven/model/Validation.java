/*
 * Describes input validation rules: a type, an optional flag, a regex for the final value and one
 * checked while typing, their error messages, a matches string and phone rules. Each regex is
 * compiled to a Pattern lazily on first request and cached.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.regex.Pattern;

public class Validation implements Serializable {

    private Type mType;
    /**
     * Boxed, so isOptional returns null when the flag was never set.
     */
    private Boolean mOptional;
    private String mRegex;
    /**
     * Transient, so it is not serialized; after deserialization it is null and is rebuilt from
     * mRegex on the next getRegexPattern call.
     */
    private transient Pattern mRegexPattern;
    private String mRegexDuringTyping;
    private transient Pattern mRegexTypingPattern;
    private String mErrorMessage;
    private String mErrorDuringTyping;
    private String mMatches;
    private PhoneSpec mPhoneSpec;

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Validation{");
        sb.append("optional='").append(mOptional).append('\'');
        sb.append(", type='").append(mType).append('\'');
        sb.append(", regex='").append(mRegex).append('\'');
        sb.append(", regexDuringTyping='").append(mRegexDuringTyping).append('\'');
        sb.append(", errorMessage='").append(mErrorMessage).append('\'');
        sb.append(", matches='").append(mMatches).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public enum Type {
        PHONE,
        LUHN
    }

    public String getErrorDuringTyping() {
        return mErrorDuringTyping;
    }

    public Boolean isOptional() {
        return mOptional;
    }

    protected void setOptional(boolean optional) {
        this.mOptional = optional;
    }

    public Type getType() {
        return mType;
    }

    protected void setType(Type type) {
        this.mType = type;
    }

    public String getRegex() {
        return mRegex;
    }

    protected void setRegex(String regex) {
        this.mRegex = regex;
    }

    public String getRegexDuringTyping() {
        return mRegexDuringTyping;
    }

    protected void setRegexDuringTyping(String regexDuringTyping) {
        this.mRegexDuringTyping = regexDuringTyping;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public PhoneSpec getPhoneSpec() {
        return mPhoneSpec;
    }

    protected void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }

    public String getMatches() {
        return mMatches;
    }

    protected void setMatches(String matches) {
        this.mMatches = matches;
    }

    /**
     * Returns null when no regex is set, and an invalid regex throws PatternSyntaxException here.
     * The pattern compiled on the first call is reused on later calls, including after setRegex.
     */
    public Pattern getRegexPattern() {
        if (mRegex != null && mRegexPattern == null) {
            mRegexPattern = Pattern.compile(mRegex);
        }

        return mRegexPattern;
    }

    /**
     * Same lazy scheme for the while-typing regex, cached in the transient mRegexTypingPattern.
     */
    public Pattern getRegexWhileTypingPattern() {
        if (mRegexDuringTyping != null && mRegexTypingPattern == null) {
            mRegexTypingPattern = Pattern.compile(mRegexDuringTyping);
        }

        return mRegexTypingPattern;
    }
}
