package com.fenvevo.merchant.jsonRpcUtilities;

import com.fenvevo.android.logging.Log;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends JSON-RPC requests over HTTP: the request is POSTed to {@code baseUrl + targetApi} and the
 * JSON-RPC reply (result or error) is returned. A failed connection, an HTTP error without a
 * JSON-RPC reply or an unreadable reply is thrown as {@link JsonRpcException}.
 */
public class JsonRpcHttpClient extends JsonRpcClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    // JSON-RPC codes for failures of the call itself (server error range and parse error)
    private static final int ERROR_CODE_CONNECTION = -32000;
    private static final int ERROR_CODE_PARSE = -32700;

    private final OkHttpClient mHttpClient;

    @Inject
    public JsonRpcHttpClient(OkHttpClient httpClient) {
        mHttpClient = httpClient;
    }

    @Override
    protected JSONObject doJSONRequest(JSONObject rpcRequest, String targetApi, String method, String baseUrl) {
        // A null target means the base URL is the whole endpoint.
        final String url = targetApi != null ? baseUrl + targetApi : baseUrl;

        final Request request;
        try {
            request = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .post(RequestBody.create(JSON, rpcRequest.toString()))
                    .build();
        } catch (IllegalArgumentException | NullPointerException e) {
            // A malformed or null URL fails here, before any I/O. It gets the connection code but
            // is not flagged as an I/O failure.
            throw new JsonRpcException("Invalid URL for " + method + ": " + url, ERROR_CODE_CONNECTION, false);
        }

        final int httpCode;
        final String body;
        // try-with-resources closes the response, so the body has to be read inside the block.
        try (Response response = mHttpClient.newCall(request).execute()) {
            httpCode = response.code();
            ResponseBody responseBody = response.body();
            body = responseBody != null ? responseBody.string() : null;
        } catch (IOException e) {
            Log.w("JSON-RPC call " + method + " to " + url + " failed: " + e);
            // Some IOExceptions carry no message, so the exception text is used instead.
            throw new JsonRpcException(e.getMessage() != null ? e.getMessage() : e.toString(), ERROR_CODE_CONNECTION, true);
        }

        // an error reply may come with an HTTP error status; it is still the answer to the call
        JSONObject reply = parseReply(body);
        if (reply == null) {
            // The HTTP status counts only when there is no JSON-RPC reply. A non-2xx status, e.g.
            // 503, becomes the error code.
            if (httpCode < 200 || httpCode >= 300) {
                throw new JsonRpcException("HTTP " + httpCode + " for " + method, httpCode, false);
            }
            // A 2xx answer whose body is empty or not a JSON-RPC reply.
            throw new JsonRpcException("Reply to " + method + " is not JSON-RPC", ERROR_CODE_PARSE, false);
        }
        return reply;
    }

    private static JSONObject parseReply(String body) {
        if (body == null || body.isEmpty()) {
            return null;
        }
        try {
            JSONObject reply = new JSONObject(body);
            // Valid JSON counts as a reply only if it has a result or an error member.
            return reply.has("result") || reply.has("error") ? reply : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
