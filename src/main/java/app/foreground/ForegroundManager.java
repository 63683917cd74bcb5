/*
 * Abstract entry point for foreground tracking: callers take the shared AppForegroundManager from
 * getInstance, attach it with a context, then register ForegroundListener callbacks.
 */
package app.foreground;

import android.content.Context;

public abstract class ForegroundManager {

    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    public static class InstanceHolder {
        public static ForegroundManager instance = new AppForegroundManager();
    }

    public abstract void addListener(ForegroundListener foregroundListener);

    public abstract void attach(Context context);

    public static ForegroundManager getInstance() {
        return InstanceHolder.instance;
    }
}
