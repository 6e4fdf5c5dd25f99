/*
 * Lazily creates one GsonHelper and returns it on every call; the method is synchronized so
 * concurrent first calls share one instance.
 */
package com.fenvevo.merchant.Network.json;

/**
 * Hands out the app's JSON parser.
 */
public final class JsonHelperFactory {

    private static JsonHelper sParser;

    private JsonHelperFactory() {
    }

    public static synchronized JsonHelper getParser() {
        if (sParser == null) {
            sParser = new GsonHelper();
        }
        return sParser;
    }
}
