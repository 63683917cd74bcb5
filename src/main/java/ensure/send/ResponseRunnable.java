/*
 * Delivers one response to its request callback when run. When the callback's needRawResponse asks
 * for it, the callback gets the raw buffer with the message's uri, its seq and the callback's
 * response class name; otherwise it gets the parsed message.
 */
package ensure.send;

import java.nio.ByteBuffer;

import sg.bigo.opensdk.utils.Log;

import app.config.protocol.ProtocolMessage;
import app.protocol.RequestCallback;

public class ResponseRunnable implements Runnable {
    public final RequestCallback callback;
    public final ByteBuffer buffer;
    public final ProtocolMessage response;

    public ResponseRunnable(EnsureSender sender, RequestCallback callback, ByteBuffer rawResBuff, ProtocolMessage resBody) {
        this.callback = callback;
        this.buffer = rawResBuff;
        this.response = resBody;
    }

    @Override
    public void run() {
        // Any throwable from the callback is logged and dropped, so it does not reach the thread
        // running this.
        try {
            if (this.callback.needRawResponse()) {
                this.callback.onResponse(this.buffer, this.response.uri(), this.response.seq(), this.callback.getResClzName());
            } else {  
                this.callback.onResponse(this.response);
            }
        } catch (Throwable e) {
            Log.e("EnsureSender", "onResponse error " + e);
        }

    }
}
