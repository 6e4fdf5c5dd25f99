/*
 * Checks that jsonUtil reads a value by its dotted path, here total.amount, and returns the whole
 * number 12 as both Double and Long when no default is given.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Values read from the backend's JSON by their path.
 */
public class jsonUtilTest {

    @Test
    public void wholeNumberIsReadWithoutDefault() throws Exception {
        JSONObject json = new JSONObject("{\"total\":{\"amount\":12}}");

        assertEquals(Double.valueOf(12), jsonUtil.getDouble(json, "total.amount", null));
        assertEquals(Long.valueOf(12), jsonUtil.getLong(json, "total.amount", null));
    }
}
