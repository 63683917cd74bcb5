/*
 * Runnable that hands one foreground value to one listener; any Throwable the listener throws is
 * caught and printed so it does not escape the handler's loop.
 */
package app.foreground;

public class ForegroundTask implements Runnable {
    public final ForegroundManager.ForegroundListener listener;
    public final boolean foreground;

    public ForegroundTask(AppForegroundManager appForegroundManager, ForegroundManager.ForegroundListener listener, boolean foreground) {
        this.listener = listener;
        this.foreground = foreground;
    }

    @Override
    public void run() {
        try {
            this.listener.onForegroundChanged(this.foreground);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
