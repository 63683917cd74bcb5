/*
 * Routes requests over a shared link to a load-balancing server, queuing them until the link
 * manager reports ready. send() posts an operation straight to the request handler when ready;
 * otherwise it queues it, skipping duplicates, and asks the manager to connect. onLinkConnect then
 * replays or fails the queue and forwards the event to the outer listener. Connectivity changes
 * and sends each restart a 40-second idle timer, whose expiry marks the network unavailable. They
 * also post a NetworkCheckTask, which reconnects when the network returns or changes type.
 */
package app.net.lbs.link;

import android.content.Context;
import android.os.Handler;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import app.device.NetworkUtils;
import app.device.SdkHandlers;
import app.foreground.ForegroundManager;
import app.config.protocol.ProtocolMessage;
import app.protocol.Exchange;
import app.protocol.HostProvider;
import app.protocol.LbsStorage;
import app.protocol.NetworkClient;
import y.y.y.a.z.proxy.ProxyManager;
import net.ixrino.ConnectivityListener;
import net.ixrino.NetworkMonitorImpl;
import session.stat.SessionStatManager;
import session.stat.StatReporter;
import sg.bigo.opensdk.rtm.internal.lbs.NetworkData;
import sg.bigo.opensdk.utils.Log;

public class LbsImpl extends NetworkClient implements LbsLinkListener,
                                                       ConnectivityListener {
      public LbsLinkListener listener;
      public LinkCallback callback;
      public final Context context;
            public final LbsStorage networkData;
  public final ProxyManager proxyCache;
        public final HostProvider config;
      public final BaseLbsLinkManager manager;

   /**
    * Requests waiting for the link, guarded by their own monitor, which send, onLinkConnect and
    * NetworkCheckTask all lock. NetworkCheckTask reconnects using the first entry's name.
    */
   public final List<LbsOperation> queue = new ArrayList<>();

  /**
   * Last observed connectivity and network type; NetworkCheckTask compares fresh readings against
   * these to detect a return or a type change.
   */
  public boolean networkAvailable;
  public int networkType;
  public int    connectAttempts     = 0;
  public int    maxRetries          = 3;
  /**
   * Operations and network checks are posted to this handler, so they run one after another on its
   * looper.
   */
  public final Handler handler            = SdkHandlers.getReqHandler();
  public Runnable mDisconnectTask    = new Runnable() {
    @Override
    public void run() {
      Log.d("tobsdk-net-lbs", "mDisconnectTask run()");

      LbsImpl.this.disconnect();
    }
  };
  public SessionStatManager statManager;

  public final void restartDisconnectTimeout() {
    Log.v("tobsdk-net-lbs", "restartDisconnectTimeout");
    // Removing before reposting keeps at most one pending timeout, so each call pushes the
    // disconnect a full 40 seconds later.
    this.handler.removeCallbacks(this.mDisconnectTask);
    this.handler.postDelayed(this.mDisconnectTask, 40000L);
  }


  public LbsImpl(Context context, HostProvider config, StatReporter reporter) {
      this.context = context;
      this.config = config;
      networkData = new NetworkData(context, config);
      proxyCache = new ProxyManager(context, networkData, config);
      statManager = new SessionStatManager(context, reporter);
      // networkData is built first because the proxy manager and the link manager both take it.
      manager = new BaseLbsLinkManager(context, config, this, networkData, proxyCache, statManager);

      ((NetworkMonitorImpl) NetworkMonitorImpl.getInstance()).init(context);
      ForegroundManager.getInstance().attach(context);

      // Initial state is captured before the listener is registered, giving NetworkCheckTask a
      // baseline to compare against.
      this.networkAvailable = NetworkUtils.hasConnectedNetwork(context);
      this.networkType = NetworkUtils.getNetworkType(context);

      ((NetworkMonitorImpl) NetworkMonitorImpl.getInstance()).addListener(this);
  }

  @Override
  public void setClientCallback(LbsLinkListener listener) {
    this.listener = listener;
  }

  @Override
  public void setRequestHandler(LinkCallback callback) {
      this.callback = callback;
  }

  @Override
  public int getStatus() {
    // Advances the manager's shared sequence counter and returns the new value, so each call
    // yields a different number.
    return this.manager.seqGenerator.seq.incrementAndGet();
  }


    // 停止断网任务的继续执行
  public void disconnect() {
    this.manager.setNetworkAvailable(false);
    Log.v("tobsdk-net-lbs", "stopDisconnectTimeout");

    this.handler.removeCallbacks(this.mDisconnectTask);
  }


  @Override
  public <Req extends ProtocolMessage, Res extends ProtocolMessage> boolean send(
          Exchange<Req, Res> exchange) {
    restartDisconnectTimeout();
    synchronized (this) {
      this.handler.post(new NetworkCheckTask(this));
    }

    // The exchange key becomes the operation's name, which is passed to manager.connect.
    LbsOperation operation = new LbsOperation<>(exchange.getKey(), this,
            exchange);

    if (this.manager.isReady()) {
      this.handler.post(operation);
      return true;
    }

    synchronized (queue) {
      for (LbsOperation val : queue) {
        // A matching pending request makes this call return false without queuing, so this new
        // operation is dropped.
        if (val.matches(operation)) {
          Log.w("tobsdk-net-lbs",
                  "LbsImpl.postLbsOperation:a same request is pending: " + operation);
          return false;
        }
      }
      this.queue.add(operation);
    }

    // Called outside the queue lock; the queued operation is posted once onLinkConnect reports
    // success.
    this.manager.connect(operation.name);
    return true;
  }

  @Override
  public boolean isLinkReady() {
    return this.manager.isReady();
  }

  @Override
  public LinkConfig getSyncFlag() {
    return this.manager;
  }

  @Override
  public String markSessionStart(byte sessionType) {
    return this.statManager.markSessionStart(sessionType);
  }

  @Override
  public void markSessionEnd(String key, int errCode) {
    this.statManager.markSessionEnd(key, errCode);
  }

  @Override
  public void markForeground(boolean foreground) {
    this.statManager.markForeground(foreground);
  }

  public static boolean updateNetworkState(LbsImpl ins, boolean networkState) {
    ins.networkAvailable = networkState;
    return networkState;
  }

  @Override
  public void onConnectivityChanged(boolean available) {
    Log.i("tobsdk-net-lbs", "LbsImpl.onNetworkStateChanged available:" + available);

    // reset reconnect count for new network
    if (available && this.manager != null) {
      this.manager.reconnectCount = 0;
    }

    restartDisconnectTimeout();

    synchronized (this) {
      this.handler.post(new NetworkCheckTask(this));
    }
  }

  @Override
  public void onLinkConnect(boolean connected, boolean clearQueue) {
    Log.i("tobsdk-net-lbs", "onLbsLinkConnect  " + " connected = [" +
            connected + "]" + "+ clearQueue = [" + clearQueue + "] ");

    // 连接状态变化，要么发送queue中的消息，要么通知消息发送失败
    ArrayList<LbsOperation> copy = new ArrayList<>();
    synchronized (queue) {
      // With an empty queue there is nothing to copy, but the outer listener is still notified.
      if (!queue.isEmpty()) {
        copy.addAll(queue);
        // When the link neither connected nor asks to clear, the entries stay queued for a later
        // attempt and the copy goes unused.
        if (connected || clearQueue) {
          queue.clear();
        }
      }
    }
    if (connected) {
      for (LbsOperation item : copy) {
        // Replayed on the handler in their original queue order.
        handler.post(item);
      }
    } else if (clearQueue) {
      for (LbsOperation item : copy) {
        // A cleared queue fails each request immediately instead of leaving it to wait.
        item.onRequestDone(false);
      }
    }

    if (listener != null) {
      listener.onLinkConnect(connected, clearQueue);
    }
  }

  @Override
  public void onLinkConnectDetail(boolean connected, boolean clearQueue, int rounds, int connectCostOrFailures, int handshakeCost,
                                  int totalCost, boolean viaProxy, InetSocketAddress address) {

    if (listener != null) {
      listener.onLinkConnectDetail(connected, clearQueue, rounds, connectCostOrFailures, handshakeCost,
              totalCost, viaProxy, address);
    }
  }

}
