/*
 * Inspects JSON responses for one domain and reports to the backend when a single result carries
 * reader requests together with a signature screen. The response content reaches the caller
 * unchanged either way.
 */
package com.fenvevo.merchant.Network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvevo.merchant.util.LogUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Logs to the backend when a response contains both reader requests
 * and a signature screen command.
 */
public class ScreenAndReaderCommandsInterceptor implements Interceptor {

    private LogUtils mLogUtils;
    /**
     * Matched as a substring of the full request URL, so any URL containing it anywhere, path or
     * query included, is inspected.
     */
    private String mDomain;

    public ScreenAndReaderCommandsInterceptor(final String domain) {

        this(new LogUtils(), domain);
    }

    public ScreenAndReaderCommandsInterceptor(final LogUtils logUtils, final String domain) {

        mLogUtils = logUtils;
        mDomain = domain;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Response response = chain.proceed(request);

        // Responses for other URLs skip inspection and keep their original, unread body.
        if (!request.url().toString().contains(mDomain)) {
            return response;
        }

        ResponseBody body = response.body();
        if (body != null && isJsonResponse(body)) {

            // bytes() drains and closes the body, so it can't be read again; that is why a new
            // body is built below from these bytes even when nothing is logged.
            byte[] bytes = body.bytes();
            String bodyString = new String(bytes, "UTF-8");
            JsonElement element = new JsonParser().parse(bodyString);
            if (element instanceof JsonObject) {
                JsonObject jsonObject = (JsonObject) element;

                JsonElement resultElement = jsonObject.get("result");
                if (resultElement instanceof JsonObject) {
                    JsonObject resultObject = (JsonObject) resultElement;


                    // The expected shape is result.reader.requests plus result.show_screen; the
                    // instanceof checks make any other shape, such as a missing or non-object
                    // reader, end inspection without an error.
                    JsonObject readerObject = resultObject.get("reader") instanceof JsonObject ? resultObject.getAsJsonObject("reader") : null;
                    if (readerObject != null) {
                        JsonArray readerRequests = readerObject.get("requests") instanceof JsonArray ? readerObject.getAsJsonArray("requests") : null;
                        if (readerRequests != null && readerRequests.size() > 0) {

                            JsonElement showScreen = resultObject.get("show_screen");
                            // Example: show_screen "signature_pad" with one reader request is
                            // logged, while "receipt", an empty requests array or a non-primitive
                            // show_screen is not.
                            if (showScreen != null && showScreen.isJsonPrimitive() && showScreen.getAsString().contains("signature")) {
                                JsonObject log = new JsonObject();
                                log.addProperty("url", request.url().toString());
                                // The requests array is added as is, so the logged object shares
                                // it with the parsed tree, which is thrown away afterwards.
                                log.add("requests", readerRequests);
                                log.addProperty("show_screen", showScreen.getAsString());

                                mLogUtils.logToBackend("Received both reader and signature screen in the same response: " + log);
                            }

                        }
                    }
                }
            }

            // The body was consumed above, so it is rebuilt from the read bytes
            response = response
                    .newBuilder()
                    .body(ResponseBody.create(body.contentType(), bytes))
                    .build();
        }

        return response;
    }

    private boolean isJsonResponse(ResponseBody body) {
        // Content type is matched by substring, so both application/json and types such as
        // application/vnd.api+json count as JSON.
        return body != null && body.contentType() != null && body.contentType().toString().contains("json");
    }
}
