/*
 * Dispatches one packet received on an LBS link, first to the pending requests waiting on its uri
 * and then to the push listeners for that uri. Pending requests in the manager's EnsureSender are
 * matched first by response uri and then by sequence number. The body is unmarshalled once and
 * reused across candidates until one matches; after a match, the next candidate gets a freshly
 * unmarshalled instance. A matched single-response request leaves the pending list, a receive stat
 * is recorded, and its callback is posted to the sender's handler. Push listeners then all share
 * one message that is unmarshalled from wherever the buffer's position stands.
 */
package app.net.lbs.link;

import android.os.SystemClock;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.LinkedList;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.utils.Log;

import app.config.protocol.CommonRes;
import app.config.protocol.ProtocolMessage;
import app.bradato.stat.ProtoStatistic;
import app.bradato.stat.RecvTask;
import app.device.NetworkUtils;
import app.protocol.Listener;
import app.protocol.PushCallback;
import app.protocol.RequestCallback;
import ensure.send.EnsureSender;
import ensure.send.ResponseRunnable;
import session.stat.SendStatListener;

public class LbsDataTask implements Runnable {
    public final LbsLink link;
    public final int uri;
    public final ByteBuffer buffer;

    public LbsDataTask(LbsLink link, int uri, ByteBuffer buffer) {
        this.link = link;
        this.uri = uri;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        Listener owner = this.link.owner;
        int uri = this.uri;
        ByteBuffer buffer = this.buffer;
        BaseLbsLinkManager linkManager = (BaseLbsLinkManager) owner;
        if (linkManager == null) {
            throw null;
        }
        Log.v("tobsdk-net-lbs", "BaseLbsLinkManager.onData uri: " + uri + ", len:" + buffer.limit());
        EnsureSender sender = linkManager.ensureSender;
        if (sender == null) {
            throw null;
        }
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The result code is a little-endian short at offset 8, right after the 4-byte length and
        // the 4-byte uri, which is the header layout LbsOperation writes.
        short resCode = buffer.getShort(8);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        ProtocolMessage response = null;
        // The pending lock is held for the whole scan, and LbsOperation adds requests under the
        // same lock, so the iterator's remove never overlaps with an addition.
        synchronized (sender.pending) {
            Iterator iterator = sender.pending.iterator();
            while (iterator.hasNext()) {
                EnsureSender.SendTask request = (EnsureSender.SendTask) iterator.next();
                if (request.callback.getResUri() == uri) {
                    RequestCallback callback = request.callback;
                    if (callback == null) {
                        Log.e("EnsureSender", "onRes found null RequestCallback " + NetworkUtils.bufferToString(buffer));
                        continue;
                    }
                    // A response that failed the seq check is kept for the next candidate. For
                    // example, with pending seqs 5 and 7 and a packet carrying seq 7, the object
                    // unmarshalled for seq 5 is reused and matches seq 7.
                    if (response == null) {
                        response = request.callback.getNewInstance();
                        // the body follows the 10-byte packet header
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        buffer.position(10);
                        if (response != null) {
                            try {
                                // the header's result code, for the answers whose body has none
                                if (response instanceof CommonRes) {
                                    ((CommonRes) response).resCode = resCode;
                                }
                                response.unmarshall(buffer);
                            } catch (InvalidProtocolData e) {
                                Log.e("EnsureSender", "IProtocol.unmarshall failed", e);
                            }
                        } else {
                            Log.e("EnsureSender", "RequestCallback type refactor failed");
                        }
                        // If the callback's factory yields no instance, the scan stops and no
                        // request is answered, but push dispatch below still runs.
                        if (response == null) {
                            Log.e("EnsureSender", "onRes response == null");
                            break;
                        }
                    }
                    if (request.seq == response.seq()) {
                        if (sender.listener != null) {
                            SendStatListener statListener = sender.listener;
                            int seq = response.seq();
                            ProtoStatistic statistic = (ProtoStatistic) statListener;
                            if (statistic.host != null && seq != 0) {
                                statistic.runOrPost(new RecvTask(statistic, seq), 0L);
                                android.util.Log.i("ProtoStatistic2", "markRecv: ");
                            }
                        }
                        // Multi-response requests stay pending so that later packets with the same
                        // seq can reach them too. recvCount counts only the requests that are
                        // removed.
                        if (!request.multiResponse) {
                            iterator.remove();
                            sender.recvCount++;
                        }
                        // The posted runnable gets the same buffer object, whose position by then
                        // has moved past the body.
                        sender.handler.post(new ResponseRunnable(sender, callback, buffer, response));
                        Log.v("EnsureSender",
                                "onRes remove, total time=" + (elapsedRealtime - request.startTime) + ", seq="
                                + (request.seq & 0xffffffffL));
                        // Clearing the response makes the next matching request unmarshal its own
                        // instance, so two callbacks never share one message object.
                        response = null;
                    }
                }
            }
        }
        SparseArray pushListeners = linkManager.pushListeners;
        // The listener lock is held while every onPush runs on this task's thread.
        synchronized (pushListeners) {
            LinkedList list = (LinkedList) linkManager.pushListeners.get(uri);
            if (list != null && list.size() > 0) {
                try {
                    // The first listener's factory builds the message, and every listener receives
                    // that same instance.
                    ProtocolMessage message = ((PushCallback) list.get(0)).getNewInstance();
                    message.unmarshall(buffer);
                    for (int i = 0; i < list.size(); i++) {
                        ((PushCallback) list.get(i)).onPush(message);
                    }
                } catch (InvalidProtocolData e) {
                    Log.e("tobsdk-net-lbs", "IProtocol.unmarshall failed", e);
                }
            }
        }
    }
}
