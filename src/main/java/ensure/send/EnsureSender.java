/*
 * Keeps requests that must be delivered in a shared pending list, and from checkTask on the
 * request handler it retries them or expires them. Each pass locks the list and removes tasks past
 * startTime plus timeoutMs, reporting each to its callback and to the stat listener. For the
 * remaining tasks it queues a PendingPacket when the next resend time has passed or an early ack
 * was flagged. The queued packets are sent through the sender, cast to LinkConfig, only after the
 * lock is released. The task reposts itself every second while the list holds tasks and removes
 * itself once the list is empty.
 */
package ensure.send;

import android.os.Handler;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import sg.bigo.opensdk.rtm.ChannelSendOpt;
import sg.bigo.opensdk.utils.Log;

import app.device.SdkHandlers;
import app.config.protocol.ProtocolMessage;
import app.protocol.RequestCallback;
import app.protocol.ServiceMarker;
import session.stat.SendStatListener;
import app.net.lbs.link.LinkConfig;
import app.bradato.stat.ProtoStatistic;
import app.bradato.stat.TimeoutTask;
import app.device.NetworkUtils;
import app.log.XlogFacade;
import app.audio2.MediaUtil;

public class EnsureSender {
    public ServiceMarker sender;
    /**
     * Guarded by its own monitor; checkTask reads and removes tasks only while synchronized on it.
     */
    public final LinkedList<SendTask> pending;                 // all pending tasks
    public Handler handler;
    public SendStatListener listener;
    public Runnable checkTask;
    public boolean checkTaskRunning;
    public int sendCount;
    public int recvCount;
    public int retryLimit;

    public EnsureSender(ServiceMarker sender, SendStatListener listener) {
        handler = SdkHandlers.getReqHandler();
        pending = new LinkedList();
        checkTask = new Runnable() {
            @Override
            public void run() {
                // One timestamp is used for the whole pass, so every task is judged against the
                // same now.
                long now = SystemClock.elapsedRealtime();
                ArrayList<PendingPacket> sends = new ArrayList();//pendingpacket 是对sendtask的一层重新封装,用来重传的

                synchronized(pending) {//pending 实际上是一个linkedlist,
                    Log.v("EnsureSender", "checkTask count=" + pending.size());
                    Iterator iterator = pending.iterator();

                    while (true) {
                        if (!iterator.hasNext()) {
                            if (pending.isEmpty()) {//如果链表是空的
                                stopCheckTask();//最终直接在这里移除一个runnable
                                break;
                            }

                            handler.postDelayed(checkTask, 1000L);//这里还是延时1秒再把自己发出去
                            break;
                        }

                        SendTask task = (SendTask)iterator.next();
                        // A task expires once its whole window has passed; for example, startTime
                        // 1000 with timeoutMs 5000 expires on the first pass after 6000.
                        if (task.startTime + (long)task.timeoutMs < now)
                        {//如果超时
                            // Removed through the iterator, so the list is not changed under the
                            // running loop.
                            iterator.remove();
                            // Masking with 4294967295L prints the int values as unsigned 32-bit
                            // numbers.
                            XlogFacade.info("EnsureSender", "checkTask send timeout, reqUri=" + NetworkUtils.formatIdPair(MediaUtil.readHeaderInt(task.buffer)) + ", resUri=" + NetworkUtils.formatIdPair(task.callback.getResUri()) + ", seq=" + ((long)task.seq & 4294967295L));
                            task.callback.onTimeout();
                            if (EnsureSender.this.listener != null) {
                                ProtoStatistic statistic = (ProtoStatistic) EnsureSender.this.listener;
                                int seq = task.seq;
                                // A zero seq is not reported, and nothing is posted unless the
                                // statistic has a handler.
                                if (statistic.handler != null && seq != 0) {
                                    statistic.runOrPost(new TimeoutTask(statistic, seq), 0L);
                                    android.util.Log.i("ProtoStatistic2", "markTimeout: ");
                                }
                            }
                        } else {
                            // A pre-send or quick-resend ack forces a resend only when the
                            // matching send flag is also set.
                            boolean preSendRecvedAck = task.preSendFlag && task.preSendAck;
                            boolean quickResendRecvedAck = task.quickResendSent && task.quickResendAck;

                            if (task.nextSendTime < now || preSendRecvedAck || quickResendRecvedAck) {
                                // Rewinds so the send reads the whole packet again from position
                                // 0.
                                task.buffer.rewind();
                                // Spreads maxRetries+1 sends across the timeout and advances from
                                // the old due time, not from now, so sends stay on a fixed grid;
                                // for example, timeoutMs 9000 with maxRetries 2 gives one send
                                // every 3000 ms.
                                task.nextSendTime += (long)(task.timeoutMs / (task.maxRetries + 1));
                                ++task.resendCount;
                                if ((LinkConfig) EnsureSender.this.sender == null) {
                                    throw new NullPointerException();
                                }
                                boolean noTcpBackup = false;
                                // When a pre-send ack triggers this resend, a pending quick-resend
                                // ack is used up too, so one ack causes only one early resend.
                                if (preSendRecvedAck && task.quickResendAck) {
                                    task.quickResendAck = false;
                                }

                                task.quickResendSent = false;
                                task.preSendAck = false;
                                // The packet's seq field carries the task's resend count, not the
                                // request seq, and the packet holds the task's own buffer
                                // reference.
                                sends.add(new PendingPacket(task.opt, task.resendCount, task.buffer, noTcpBackup, preSendRecvedAck));
                                XlogFacade.info("EnsureSender", "checkTask resend, reqUri=" + ((long)MediaUtil.readHeaderInt(task.buffer) & 4294967295L) + ", resUri=" + ((long)task.callback.getResUri() & 4294967295L) + ", seq=" + ((long)task.seq & 4294967295L) + ", noTcp=" + noTcpBackup + ", quickResend=" + quickResendRecvedAck + ", preSend=" + preSendRecvedAck);
                            }
                        }
                    }
                }
                // Sending happens after the synchronized block, so the pending list is not locked
                // while the link sends.
                Iterator packetIterator = sends.iterator();

                while(packetIterator.hasNext()) {
                    PendingPacket pkt = (PendingPacket)packetIterator.next();
                    if (pkt.opt == ChannelSendOpt.CHANNEL_ENSURE_SEND) {
                        if (pkt.seq % 2 == 1) {
                            ((LinkConfig) EnsureSender.this.sender).send(pkt.buffer);
                        } else {
                            ChannelSendOpt tcpOpt = ChannelSendOpt.CHANNEL_TCP_SEND;
                            ((LinkConfig) EnsureSender.this.sender).send(pkt.buffer);
                        }
                    } else {
                        ((LinkConfig) EnsureSender.this.sender).send(pkt.buffer);
                    }
                }
            }
        };
        this.listener = listener;
        this.sender = sender;
    }

    /**
     * Synchronized on the sender itself rather than on the pending list; removing the callback
     * also drops a pass that was posted but has not run yet.
     */
    public final synchronized void stopCheckTask() {
        Log.v("EnsureSender", "stopCheckTask mCheckTaskRunning=" + checkTaskRunning);
        handler.removeCallbacks(checkTask);
        checkTaskRunning = false;
    }

    /**
     * One request awaiting its response: its encoded packet, its retry schedule and the ack flags
     * that checkTask reads and clears.
     */
    public static class SendTask<E extends ProtocolMessage> {
        public ByteBuffer buffer;
        public ChannelSendOpt opt;
        public RequestCallback<E> callback;
        public int seq;
        /**
         * startTime and nextSendTime use the elapsedRealtime clock, since checkTask compares them
         * with it; timeoutMs bounds the whole request from startTime.
         */
        public long startTime;
        public int timeoutMs;
        public int maxRetries;
        public long nextSendTime;
        public int resendCount;
        public boolean quickResendSent;
        public boolean quickResendAck;
        public boolean preSendFlag;
        public boolean preSendAck;
        public boolean unusedFlag;
        // a request answered more than once stays pending after a response
        public boolean multiResponse;
        public boolean highPriority;
        public boolean cancelled;
    }

    /**
     * Holds what checkTask needs to send one retry after the pending lock has been released.
     */
    public static class PendingPacket {
        public ChannelSendOpt opt;
        public int seq;
        public ByteBuffer buffer;
        public boolean noTcp;
        public boolean preSend;

        public PendingPacket(ChannelSendOpt opt, int seq, ByteBuffer buffer, boolean noTcp, boolean preSend) {
            this.opt = opt;
            this.seq = seq;
            this.buffer = buffer;
            this.noTcp = noTcp;
            this.preSend = preSend;
        }
    }
}
