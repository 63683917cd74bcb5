/*
 * Registers and unregisters a network receiver, and takes network status changes as ints.
 */
package sg.bigo.opensdk.api;

public interface INetworkStatusManager {

    void registerNetworkReceiver();

    void unRegisterNetworkReceiver();

    void onNetworkChanged(int status);
}
