/*
 * Extends the base callback for client requests with hooks for a decoded or raw response, a
 * timeout and an error code.
 */
package app.protocol;

import java.nio.ByteBuffer;

import sg.bigo.opensdk.utils.Log;

import app.config.protocol.ProtocolMessage;

/**
 * callback for client requests
 */
public abstract class RequestCallback<E extends ProtocolMessage> extends ProtocolBaseCallback<E> {
    public static final String TAG = "RequestCallback";

    public static int ERR_UNKNOWN = 0;
    public static int ERR_SERVICE_DISCONNECT = 1;

    public boolean needRawResponse() {
        return false;
    }


    public abstract void onResponse(E res);

    public void onResponse(ByteBuffer rawData, int resUri, int resSeq, String resClzName) {
    }

    public abstract void onTimeout();

    /**
     * A removal with isSend true is reported to the subclass as a timeout; with false, nothing
     * happens.
     */
    public void onRemoveSend(boolean isSend) {
        if (isSend) {
            Log.i(TAG, "RequestCallback onRemoveSend by reset " + getResClzName());
            onTimeout();
        }

    }

    /**
     * By default this only logs the code with the response uri, and getting that uri may build a
     * response instance.
     */
    public void onError(int errorCode) {
        Log.w(TAG, "RequestCallback onError " + errorCode + " not handled for " + this.getResUri());
    }
}
