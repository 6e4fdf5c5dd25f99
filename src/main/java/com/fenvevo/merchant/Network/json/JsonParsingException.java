package com.fenvevo.merchant.Network.json;

/**
 * Thrown when JSON cannot be mapped to or from a model.
 */
public class JsonParsingException extends Exception {

    /**
     * The parser's own exception is kept as the cause, so its stack trace stays in logs.
     */
    public JsonParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
