/*
 * Implements JsonHelper on one Gson instance set up with a custom field-naming strategy and an
 * enum adapter factory, so every parse and serialize call shares the same naming and enum rules.
 * Each method rejects null input with GsonParsingNullException. It then converts any exception,
 * that one and Gson's own alike, into JsonParsingException, so callers handle a single checked
 * type.
 */
package com.fenvevo.merchant.Network.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenvevo.merchant.serverdriven.model.RpcResult;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class GsonHelper implements JsonHelper {

    /**
     * Built once in the constructor and reused; a Gson instance is thread-safe, so concurrent
     * calls can share it.
     */
    private final Gson mGson;

    GsonHelper() {
        GsonBuilder builder = new GsonBuilder();

        builder.setFieldNamingStrategy(new SumUpFieldNamingStrategy());
        builder.registerTypeAdapterFactory(new LowercaseEnumTypeAdapterFactory());

        mGson = builder.create();
    }

    @Override
    public RpcResult parseResult(final String rawJson) throws JsonParsingException {
        try {
            if (rawJson == null) {
                throw new GsonParsingNullException();
            }

            // Gson returns null for the JSON literal null, so non-null input can still give a null
            // result.
            return mGson.fromJson(rawJson, RpcResult.class);
        } catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    public <T> T parseModel(final String rawJson, final Class<T> clazz) throws JsonParsingException {
        try {
            if (rawJson == null) {
                throw new GsonParsingNullException();
            }

            return mGson.fromJson(rawJson, clazz);
        } catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    public <T> List<T> parseModelList(final String rawJson,final Class<T[]> clazz) throws JsonParsingException {
        try {
            if (rawJson == null) {
                throw new GsonParsingNullException();
            }

            // clazz must be an array class such as Foo[].class. A JSON null gives a null array,
            // and Arrays.asList then throws, which the catch turns into JsonParsingException. The
            // list is fixed-size and backed by the array.
            T[] objects = mGson.fromJson(rawJson, clazz);
            return Arrays.asList(objects);
        } catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    public <T> T parse(final JSONObject jsonObject, final Class<T> clazz) throws JsonParsingException {
        try {
            if (jsonObject == null) {
                throw new GsonParsingNullException();
            }

            // The JSONObject is written out as text and parsed again, so it goes through the same
            // naming and enum rules as the string-based methods.
            return mGson.fromJson(jsonObject.toString(), clazz);
        } catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    public String toJsonString(final Object object) throws JsonParsingException {
        try {
            if (object == null) {
                throw new GsonParsingNullException();
            }

            return mGson.toJson(object);
        } catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }
}
