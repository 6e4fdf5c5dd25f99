/*
 * Builds a JSON-RPC 2.0 request from an rpcAction, hands it to the subclass transport through
 * doJSONRequest, and returns that response as it is. When the transport throws JsonRpcException,
 * callObject does not rethrow it. It builds a reply shaped like a JSON-RPC error instead, carrying
 * the request id and an error object. Exceptions of any other type propagate to the caller.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcProtocol;

import org.json.JSONObject;

/**
 * This is a base class for JsonRpcClients
 */
public abstract class JsonRpcClient implements rpcProtocol {

    /**
     * Subclasses perform the actual transfer. targetApi, method and baseUrl come straight from the
     * action, and throwing JsonRpcException makes callObject build an error reply instead.
     */
    abstract protected JSONObject doJSONRequest(JSONObject rpcRequest, String targetApi, String method, String baseUrl);

    public JSONObject callObject(rpcAction rpcAction) {
        JSONObject rpcRequest = new JSONObject();

        // setup generic json rpc parameters:
        setJsonRpcActionAttributes(rpcAction, rpcRequest);

        // do rpc request
        JSONObject result = null;
        try {
            // Only JsonRpcException is caught here, so other runtime exceptions from the transport
            // reach the caller.
            return doJSONRequest(rpcRequest, rpcAction.getTargetApi(), rpcAction.getMethod(), rpcAction.getBaseUrl());
        } catch (JsonRpcException e) {
            JSONObject errorDataExtract = new JSONObject(); //OPTIONAL
            // The exception message is copied to both error.data.message and error.message.
            jsonUtil.setString(errorDataExtract, "message", e.getMessage());

            JSONObject error = new JSONObject();
            jsonUtil.setObject(error, "data", errorDataExtract);
            jsonUtil.setString(error, "message", e.getMessage());
            jsonUtil.setInt(error, "code", e.getErrorCode());
            jsonUtil.setBool(error, "isIOException", e.isIOException());

            JSONObject rpcResult = new JSONObject();

            // Reusing the request id lets callers match this error reply to its request, as they
            // would a server reply.
            jsonUtil.setString(rpcResult, "id", rpcAction.getRpcId());
            jsonUtil.setObject(rpcResult, "error", error);

            result = rpcResult;
        }
        return result;
    }


    /**
     * The keys written here contain no dots, so jsonUtil's path walk puts them at the top level.
     * The "params" key is left out when the action supplies no parameters.
     */
    private static void setJsonRpcActionAttributes(rpcAction rpcAction, JSONObject rpcRequest) {
        jsonUtil.setString(rpcRequest, "id", rpcAction.getRpcId());
        jsonUtil.setString(rpcRequest, "method", rpcAction.getMethod());
        jsonUtil.setString(rpcRequest, "jsonrpc", "2.0");

        // set action params
        JSONObject params = rpcAction.jsonObject();
        if (params != null) {
            jsonUtil.setObject(rpcRequest, "params", params);
        }
    }
}
