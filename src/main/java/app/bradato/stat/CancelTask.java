/*
 * Stops tracking one request by sequence number in the manager's current statistics session; when
 * no session is active, it does nothing.
 */
package app.bradato.stat;

public class CancelTask implements Runnable {

    private final int seq;
    private final ProtoStatistic manager;

    public CancelTask(ProtoStatistic manager, int seq) {
        this.manager = manager;
        this.seq = seq;
    }

    @Override
    public void run() {
        ProtoStatSession statInfo = this.manager.session;
        if (statInfo != null) {
            statInfo.cancel(this.seq);
        }
    }
}
