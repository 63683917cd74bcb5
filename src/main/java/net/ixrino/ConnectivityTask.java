/*
 * Runnable that passes one connected value to one listener, catching any Throwable the listener
 * throws and printing its stack trace.
 */
package net.ixrino;

public class ConnectivityTask implements Runnable {

    public final ConnectivityListener listener;
    public final boolean connected;

    public ConnectivityTask(
            NetworkMonitorImpl networkMonitorImpl, ConnectivityListener listener, boolean connected) {
        this.listener = listener;
        this.connected = connected;
    }

    @Override
    public void run() {
        try {
            listener.onConnectivityChanged(connected);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
