/*
 * Tears down a failed link. Under the manager's lock it clears currentLink if this link held it,
 * and closes the link either way. It then drops the link from the tracked links and reports one
 * failure to the retry policy.
 */
package app.net.lbs.link;

import app.log.XlogFacade;

public class LinkErrorTask implements Runnable {

    public final LbsLink link;

    public LinkErrorTask(LbsLink link) {
        this.link = link;
    }

    @Override
    public void run() {
        LbsLink link = this.link;
        BaseLbsLinkManager manager = link.manager;
        synchronized (manager.lock) {
            if (manager.currentLink == link) {
                manager.currentLink = null;
                link.close();
            } else {
                link.close();
            }
        }
        BaseLbsLinkManager.LinkState state = manager.linkState;
        synchronized (state.links) {
            state.links.remove(link);
        }
        state.manager.retryPolicy.onFailure(1);
        XlogFacade.info("tobsdk-net-lbs", "BaseLbsLinkManager.onError " + link);
    }
}
