/*
 * Wraps an Exchange so that it is sent as one LBS request and its outcome feeds back into the
 * LbsImpl's retry state. run() gives the request a sequence number if it has none, records a send
 * stat, frames the request behind a 10-byte header, and sends it through the manager. It then
 * registers the request in the EnsureSender's pending list with a RetryCallback, which later
 * receives the answer or the timeout. onRequestDone counts timeouts against the LbsImpl and
 * disconnects it, unless the manager is not ready and its link state is disabled.
 */
package app.net.lbs.link;

import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import sg.bigo.opensdk.rtm.ChannelSendOpt;
import sg.bigo.opensdk.utils.Log;

import app.config.protocol.ProtocolMessage;
import app.bradato.stat.ProtoStatListener;
import app.bradato.stat.ProtoStatistic;
import app.bradato.stat.SendTask;
import app.protocol.Exchange;
import app.protocol.TimeoutPolicy;
import ensure.send.EnsureSender;

public final class LbsOperation<Req extends ProtocolMessage, Res extends ProtocolMessage> implements Exchange<Req, Res>, Runnable, LinkCallback {
    /**
     * Shared by all operations. Each timeout counts it up, and it resets to 0 on reaching 3, so
     * after onRequestDone it is always between 0 and 2.
     */
    public static AtomicInteger consecutiveTimeouts = new AtomicInteger(0);
    public final LbsImpl config;
    public String name;
    public final Exchange<Req, Res> sender;
    public long startTime;

    public LbsOperation(String name, LbsImpl lbs, Exchange<Req, Res> exchange) {
        this.name = name;
        this.config = lbs;
        this.sender = exchange;
    }

    @Override
    public boolean checkResponse(Res res) {
        return this.sender.checkResponse(res);
    }

    @Override
    public Req getRequest() {
        return this.sender.getRequest();
    }

    @Override
    public Res getResponse() {
        return this.sender.getResponse();
    }

    @Override
    public boolean isFinished() {
        return this.sender.isFinished();
    }

    @Override
    public boolean matches(Object obj) {
        // Two operations match when their wrapped exchanges match, and anything that is not an
        // LbsOperation never matches.
        return obj instanceof LbsOperation ? this.sender.matches(((LbsOperation) obj).sender) : false;
    }

    @Override
    public void run() {
        this.startTime = System.currentTimeMillis();
        ProtocolMessage request = this.sender.getRequest();
        // A seq of 0 means unassigned, so a number is drawn from the manager's shared counter. The
        // second check further down then finds the seq already set, so each request consumes one
        // number.
        if (request.seq() == 0) {
            request.setSeq(this.config.manager.seqGenerator.seq.incrementAndGet());
        }
        int seq = request.seq();
        int uri = request.uri();
        if (this.config.callback != null) {
            this.config.callback.onRequestSent(seq, uri);
        }
        Log.i("LbsOperationInternal", "request " + request);
        RetryCallback requestCallback = new RetryCallback(this, seq);
        BaseLbsLinkManager manager = this.config.manager;
        if (manager == null) {
            throw null;
        }
        int readTimeout = TimeoutPolicy.getReadTimeout();
        int maxRetry = 2;
        boolean multiResponse = false;
        boolean highPriority = false;
        boolean cancelled = false;
        if (request.seq() == 0) {
            request.setSeq(manager.seqGenerator.seq.incrementAndGet());
        }
        ProtoStatistic statistic = manager.protoStatistic;
        int sendUri = request.uri();
        int sendSeq = request.seq();
        ProtoStatListener statListener = statistic.host;
        // A send stat is recorded only when a host is set, the seq is non-zero, stat config is
        // enabled, the manager is ready, and the uri is not in blockedUris.
        if (statListener != null && sendSeq != 0
                && ((BaseLbsLinkManager) statListener).statConfig.enabled
                && ((BaseLbsLinkManager) statListener).isReady()) {
            if (statistic.blockedUris.get(sendUri)) {
                Log.d("ProtoStatistic2", "markSend skip uri:(uri: " + sendUri + ")");
            } else {
                statistic.runOrPost(new SendTask(statistic, sendUri, sendSeq), 0L);
                android.util.Log.i("ProtoStatistic2", "markSend: ");
            }
        }
        int packetUri = request.uri();
        // The buffer holds the body plus the header. For example, a 30-byte body gives a 40-byte
        // buffer whose first int is 40.
        int size = request.size() + 10;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // 10-byte header: total length, uri, result code
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(size);
        buffer.putInt(packetUri);
        // The outgoing header carries result code 200 at offset 8, the same offset LbsDataTask
        // reads the result code from.
        buffer.putShort((short) 200);
        ByteBuffer packet = request.marshall(buffer);
        // A size mismatch is only logged, and the packet is still sent.
        if (packet.position() != packet.capacity()) {
            android.util.Log.e("ProtoHelper",
                    "proto " + packetUri + " marshal wrong size=" + packet.capacity() + ", actual=" + packet.position());
        }
        // flip sets the limit to the written length and rewinds the position to 0 for sending.
        packet.flip();
        EnsureSender ensureSender = manager.ensureSender;
        ChannelSendOpt opt = ChannelSendOpt.CHANNEL_TCP_SEND;
        int packetSeq = request.seq();
        if (ensureSender == null) {
            throw null;
        }
        if (opt == ChannelSendOpt.CHANNEL_ENSURE_SEND) {
            ((BaseLbsLinkManager) ensureSender.sender).send(packet);
        } else {
            ((BaseLbsLinkManager) ensureSender.sender).send(packet);
        }
        // A timeout outside 0 to 600000 ms is replaced by a per-network default. Type 2 uses the
        // 2G setting or 20000, type 3 the 3G setting or 15000, and any other type the other
        // setting or 10000, each capped by maxReadTimeout. For example, type 3 with readTimeout3G
        // of 0 gives min(maxReadTimeout, 15000).
        if (readTimeout < 0 || readTimeout > TimeUnit.MINUTES.toMillis(10L)) {
            Log.e("EnsureSender", "send: invalid timeout:" + readTimeout);
            int networkType = TimeoutPolicy.networkType;
            if (networkType == 2) {
                int timeout = TimeoutPolicy.readTimeout2G;
                if (timeout <= 0) {
                    timeout = 20000;
                }
                readTimeout = Math.min(TimeoutPolicy.maxReadTimeout, timeout);
            } else if (networkType == 3) {
                int timeout = TimeoutPolicy.readTimeout3G;
                if (timeout <= 0) {
                    timeout = 15000;
                }
                readTimeout = Math.min(TimeoutPolicy.maxReadTimeout, timeout);
            } else {
                int timeout = TimeoutPolicy.readTimeoutOther;
                if (timeout <= 0) {
                    timeout = 10000;
                }
                readTimeout = Math.min(TimeoutPolicy.maxReadTimeout, timeout);
            }
        }
        EnsureSender.SendTask pendingRequest = new EnsureSender.SendTask<>();
        pendingRequest.buffer = packet;
        pendingRequest.opt = opt;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        pendingRequest.startTime = elapsedRealtime;
        pendingRequest.timeoutMs = readTimeout;
        pendingRequest.maxRetries = maxRetry;
        // The next send time is set a third of the timeout after now, so a 15000 ms timeout gives
        // 5000 ms.
        pendingRequest.nextSendTime = elapsedRealtime + readTimeout / 3;
        pendingRequest.resendCount = 0;
        pendingRequest.seq = packetSeq;
        pendingRequest.callback = requestCallback;
        pendingRequest.multiResponse = multiResponse;
        pendingRequest.highPriority = highPriority;
        pendingRequest.cancelled = cancelled;
        // The request is added under the same lock that LbsDataTask holds while scanning for
        // responses.
        synchronized (ensureSender.pending) {
            ensureSender.pending.add(pendingRequest);
        }
        ensureSender.sendCount++;
        // The check task is posted with a 1 s delay only when it is not already running. The flag
        // is tested and set under the sender's lock, so concurrent sends post it once.
        synchronized (ensureSender) {
            Log.v("EnsureSender", "startCheckTask mCheckTaskRunning=" + ensureSender.checkTaskRunning);
            if (!ensureSender.checkTaskRunning) {
                ensureSender.handler.postDelayed(ensureSender.checkTask, 1000L);
                ensureSender.checkTaskRunning = true;
            }
        }
    }

    @Override
    public void onRequestEnded(int seq, boolean answered) {
        if (this.config.callback != null) {
            this.config.callback.onRequestEnded(seq, answered);
        }
    }

    @Override
    public void onRequestSent(int seq, int uri) {
        if (this.config.callback != null) {
            this.config.callback.onRequestSent(seq, uri);
        }
    }

    public void onRequestDone(boolean timedOut) {
        if (timedOut && consecutiveTimeouts.incrementAndGet() >= 3) {
            consecutiveTimeouts.set(0);
        }

        this.sender.isFinished();
        if (System.currentTimeMillis() - this.startTime > 0L) {
            TimeoutPolicy.getReadTimeout();
        }

        // Each timeout adds one to connectAttempts, and RetryCallback.onResponse resets it to 0.
        // Once attempts reach maxRetries, the manager's failCount grows and maxRetries drops to 1,
        // so every further timeout counts as a failure until a response raises maxRetries again.
        if (timedOut) {
            this.config.connectAttempts++;
        }

        if (this.config.manager != null && this.config.connectAttempts >= this.config.maxRetries) {
            this.config.manager.failCount++;
            this.config.maxRetries = 1;
        }

        // The disconnect is skipped only when the manager is not ready and its link state is
        // disabled.
        if (!this.config.manager.isReady()) {
            BaseLbsLinkManager.LinkState linkState = this.config.manager.linkState;
            boolean enabled;
            synchronized (linkState) {
                enabled = linkState.enabled;
            }
            if (!enabled) {
                return;
            }
        }

        this.config.disconnect();
    }

    @Override
    public String getKey() {
        return this.name;
    }
}
