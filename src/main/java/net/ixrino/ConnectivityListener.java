/*
 * Callback that receives the new connected state after a change.
 */
package net.ixrino;

public interface ConnectivityListener {
    void onConnectivityChanged(boolean connected);
}
