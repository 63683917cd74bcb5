/*
 * Defers the link state's notifyState call, with the captured connected flag, until whichever
 * thread runs this task executes it.
 */
package app.net.lbs.link;

public class StateNotifyTask implements Runnable {
    public final boolean connected;
    public final BaseLbsLinkManager.LinkState target;

    public StateNotifyTask(BaseLbsLinkManager.LinkState linkState, boolean connected) {
        this.target = linkState;
        this.connected = connected;
    }

    @Override
    public void run() {
        this.target.notifyState(this.connected);
    }
}
