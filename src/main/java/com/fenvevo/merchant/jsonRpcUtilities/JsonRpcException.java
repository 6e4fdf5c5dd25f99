package com.fenvevo.merchant.jsonRpcUtilities;

/**
 * A JSON-RPC call that did not bring back a reply: the connection failed, the server answered
 * with an HTTP error, or the reply was not JSON-RPC. {@link JsonRpcClient} turns it into an
 * error reply.
 */
public class JsonRpcException extends RuntimeException {

    /**
     * The JSON-RPC error code, or the HTTP status when the server answered with an HTTP error and
     * no reply.
     */
    private final int mErrorCode;
    private final boolean mIOException;

    public JsonRpcException(String message, int errorCode, boolean ioException) {
        super(message);
        mErrorCode = errorCode;
        mIOException = ioException;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * @return true if the call failed on the connection (no answer from the server)
     */
    public boolean isIOException() {
        return mIOException;
    }
}
