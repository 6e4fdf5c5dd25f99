package com.fenvevo.readerlib.pinplus.model;

/**
 * A plain (not encrypted) PIN+ command supplied by the backend, with the time the app waits for its response.
 */
public class UnprotectedCommand {

    /**
     * The commands, each with its key in the backend's {@code unprotected_cmds} object.
     */
    public enum Type {
        /**
         * Each text must equal the backend's key exactly, so the texts must not change.
         */
        CardStatus("card_status"),
        InitTransaction("init_transaction"),
        DisplayInsertCard("display_insert_card"),
        DisplayPleaseWait("display_please_wait"),
        CardWait("card_wait"),
        EnterProtectedSession("enter_protected_session");

        private final String mText;

        Type(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }
    }

    private final Type mType;
    private final String mCommandData;
    private final int mAppTimeout;

    /**
     * @param commandData the command, base64 encoded
     */
    public UnprotectedCommand(Type type, String commandData, int appTimeout) {
        mType = type;
        mCommandData = commandData;
        mAppTimeout = appTimeout;
    }

    public Type getType() {
        return mType;
    }

    public String getCommandData() {
        return mCommandData;
    }

    public int getAppTimeout() {
        return mAppTimeout;
    }
}
