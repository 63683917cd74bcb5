/*
 * Starts or archives the manager's statistics session when the connection state changes. State 0
 * starts a new session only if the host's stat config is enabled, and state 1 archives the current
 * session. Any other state value is ignored.
 */
package app.bradato.stat;

import app.device.NetworkUtils;
import app.net.lbs.link.LinkConfig;

public class ConnStatTask implements Runnable {

    private final int state;
    private final ProtoStatistic manager;

    public ConnStatTask(ProtoStatistic manager, int state) {
        this.manager = manager;
        this.state = state;
    }

    @Override
    public void run() {
        // 0: 连接建立，开始新的统计; 1: 连接断开，归档当前统计
        if (state == 0 && ((LinkConfig) manager.host).statConfig.enabled) {
            // A new session for state 0 replaces any current session without archiving it; every
            // session shares the manager's ignoredUris set.
            int flags = 0;
            manager.session = new ProtoStatSession((byte) NetworkUtils.getNetworkType(manager.context),
                flags, manager.ignoredUris);
        } else if (state == 1) {
            manager.archiveSession();
        }
    }
}
