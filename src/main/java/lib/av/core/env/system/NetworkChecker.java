package lib.av.core.env.system;

import app.device.NetworkUtils;
import app.sdk.core.env.context.AppContext;

/**
 * Tells whether the device has a connected network, for work that would only fail without one.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True when a connection is up; it does not check that any server can be reached.
     */
    public static boolean isAvailable() {
        return NetworkUtils.isNetworkConnected(AppContext.context);
    }
}
