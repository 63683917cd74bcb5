/*
 * Receives link outcomes: a plain connected or cleared-queue notice, and a detailed one with
 * rounds, costs, proxy use and address.
 */
package app.net.lbs.link;

import java.net.InetSocketAddress;

public interface LbsLinkListener {
    public void onLinkConnect(boolean connected, boolean clearQueue);

    public void onLinkConnectDetail(boolean connected, boolean clearQueue, int rounds, int connectCostOrFailures, int handshakeCost, int totalCost, boolean viaProxy ,
                                    InetSocketAddress address);
}
