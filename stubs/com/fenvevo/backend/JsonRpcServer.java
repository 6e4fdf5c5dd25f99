/*
 * Part of the stand-in for the payment backend and its transaction gateway (see PaymentBackend): a small JSON-RPC 2.0
 * server over HTTP on this machine's loopback address. Each request is POSTed to a path (an API target such as
 * /api/0.1/payment, or a gateway endpoint such as /api/checkout/v0) and dispatched on that path and its "method" to
 * the handler registered with on(path, method, handler). The reply echoes the request's id and carries either
 * "result" or "error", never both. Files (e.g. firmware images) are fetched from it with GET at the paths given to
 * file(path, handler). While set offline, it answers nothing: each connection drops, as when the network is down.
 */
package com.fenvevo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class JsonRpcServer {

    private static final int METHOD_NOT_FOUND = -32601;
    private static final int INTERNAL_ERROR = -32603;

    /** Answers one JSON-RPC method: the request's params in, the reply's result out. */
    public interface Handler {
        JSONObject handle(JSONObject params) throws RpcError, JSONException;
    }

    /** Computes the content of a file when it is fetched. */
    public interface FileHandler {
        byte[] content();
    }

    /** An error reply: its code, message and data (data.message is what the app shows). */
    public static class RpcError extends Exception {
        final int mCode;
        final JSONObject mData;

        public RpcError(int code, String message, JSONObject data) {
            super(message);
            mCode = code;
            mData = data;
        }
    }

    private final HttpServer mServer;
    private final Map<String, Handler> mHandlers = new ConcurrentHashMap<>();
    private final Map<String, FileHandler> mFiles = new ConcurrentHashMap<>();
    private final List<JSONObject> mRequests = new CopyOnWriteArrayList<>();
    private volatile PrintStream mLog;
    private volatile boolean mOffline;

    /**
     * @param port the port to listen on, 0 for any free one
     */
    public JsonRpcServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::exchange);
    }

    public void on(String path, String method, Handler handler) {
        mHandlers.put(path + "#" + method, handler);
    }

    /** Serves a file at the path, fetched with GET besides the JSON-RPC methods. */
    public void file(String path, FileHandler handler) {
        mFiles.put(path, handler);
    }

    /** Prints a line for each call (path, method and the reply's outcome) to the given stream. */
    public void setLog(PrintStream log) {
        mLog = log;
    }

    /** The requests received so far, oldest first, each with the "path" it was posted to. */
    public List<JSONObject> getRequests() {
        return mRequests;
    }

    /** While offline, requests get no reply: their connection drops, as when the network is down. */
    public void setOffline(boolean offline) {
        mOffline = offline;
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The base URL of this server, ending with "/". */
    public String getUrl() {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/";
    }

    private void exchange(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (mOffline) {
            // no answer: the connection drops, as when the network is down
            log(path + " dropped (offline)");
            exchange.close();
            return;
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            sendFile(exchange, path);
            return;
        }
        String reply;
        try {
            reply = reply(path, new JSONObject(read(exchange.getRequestBody()))).toString();
        } catch (Exception e) {
            log(path + " failed: " + e);
            reply = "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":" + INTERNAL_ERROR + ",\"message\":"
                    + JSONObject.quote(String.valueOf(e)) + "}}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void sendFile(HttpExchange exchange, String path) throws IOException {
        FileHandler file = mFiles.get(path);
        byte[] content = file != null ? file.content() : null;
        log("GET " + path + (content != null ? "" : " -> not found"));
        exchange.sendResponseHeaders(content != null ? 200 : 404, content != null ? content.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (content != null) {
                out.write(content);
            }
        }
    }

    private JSONObject reply(String path, JSONObject request) throws JSONException {
        String method = request.optString("method");
        JSONObject params = request.optJSONObject("params");
        JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
        mRequests.add(new JSONObject(request.toString()).put("path", path));
        Handler handler = mHandlers.get(path + "#" + method);
        try {
            if (handler == null) {
                throw new RpcError(METHOD_NOT_FOUND, "Method not found: " + method + " at " + path, null);
            }
            synchronized (this) {
                reply.put("result", handler.handle(params != null ? params : new JSONObject()));
            }
            log(path + " " + method);
        } catch (RpcError e) {
            JSONObject data = e.mData != null ? e.mData : new JSONObject().put("message", e.getMessage());
            reply.put("error", new JSONObject().put("code", e.mCode).put("message", e.getMessage()).put("data", data));
            log(path + " " + method + " -> error " + e.mCode + " " + e.getMessage());
        }
        return reply;
    }

    private void log(String line) {
        PrintStream log = mLog;
        if (log != null) {
            log.println("[backend] " + line);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
