/*
 * Contract for converting between backend JSON and model objects; every method declares
 * JsonParsingException for a failed mapping.
 */
package com.fenvevo.merchant.Network.json;

import com.fenvevo.merchant.serverdriven.model.RpcResult;

import java.util.List;

import org.json.JSONObject;

/**
 * Maps the backend's JSON to the app's models and back.
 */
public interface JsonHelper {

    /**
     * Reads a whole RPC reply into an RpcResult rather than into a specific model.
     */
    RpcResult parseResult(String rawJson) throws JsonParsingException;

    <T> T parseModel(String rawJson, Class<T> clazz) throws JsonParsingException;

    <T> List<T> parseModelList(String rawJson, Class<T[]> clazz) throws JsonParsingException;

    <T> T parse(JSONObject jsonObject, Class<T> clazz) throws JsonParsingException;

    String toJsonString(Object object) throws JsonParsingException;
}
