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
     * False when no application context is known yet.
     */
    public static boolean isAvailable() {
        AppContext.ensureInitialized();
        return AppContext.context != null && NetworkUtils.isNetworkConnected(AppContext.context);
    }
}
