package com.fenvevo.merchant.Network.json;

/**
 * Thrown when there is no JSON (or no object) to parse.
 */
public class GsonParsingNullException extends Exception {

    public GsonParsingNullException() {
        // The message is fixed, with no cause and no hint of which input was missing.
        super("Nothing to parse: null input");
    }
}
