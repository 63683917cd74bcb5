/*
 * Declares no methods; it is the type NetworkMonitorImpl.getInstance returns.
 */
package net.ixrino;

public interface ConnectivityMonitor {

}
