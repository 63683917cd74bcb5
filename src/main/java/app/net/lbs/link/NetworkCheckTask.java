/*
 * Rechecks connectivity on the handler. When a network is up and either it was down before or its
 * type changed, it marks the manager available and reconnects for the oldest queued request.
 */
package app.net.lbs.link;

import app.device.NetworkUtils;

public class NetworkCheckTask implements Runnable {

    public final LbsImpl lbs;

    public NetworkCheckTask(LbsImpl lbs) {
        this.lbs = lbs;
    }

    @Override
    public void run() {
        boolean network = NetworkUtils.hasConnectedNetwork(lbs.context);
        // 网络重连后，继续尝试connect
        int ntype = NetworkUtils.getNetworkType(lbs.context);
        if (network && (!lbs.networkAvailable || lbs.networkType != ntype)) {
            // 网络从无->有 或者网络类型发生变更，启动lbs,或终止当前lbs，并尝试重新建立lbs
            lbs.manager.setNetworkAvailable(true);

            // 尝试建立连接
            synchronized (lbs.queue) {
                if (!lbs.queue.isEmpty()) {
                    lbs.manager.connect(lbs.queue.get(0).name);
                }
            }
        }
        // Saved even when nothing changed, so the next run compares against the latest reading.
        LbsImpl.updateNetworkState(lbs, network);
        lbs.networkType = ntype;
    }
}
