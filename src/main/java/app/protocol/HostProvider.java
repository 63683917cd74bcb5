package app.protocol;

import android.content.Context;

import java.util.List;

/**
 * Supplies the host and port lists the client connects to.
 */
public abstract class HostProvider {

    public HostProvider(Context context) {
    }

    public abstract List<String> getHosts();

    public abstract List<String> getBackupHosts();

    public abstract List<Integer> getPorts2();

    /**
     * Called when a host could not be resolved, before the backup hosts are tried; a provider
     * that keeps state about its hosts drops it here.
     */
    public void reset() {
    }
}
