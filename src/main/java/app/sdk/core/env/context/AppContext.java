package app.sdk.core.env.context;

import android.content.Context;

/**
 * The application context that the SDK's parts read; the engine sets it when it is built.
 */
public final class AppContext {
    /**
     * Volatile, so a context set on one thread is seen on others without locking.
     */
    public static volatile Context context;

    private AppContext() {
    }

    /**
     * Makes sure {@link #context} is there, taking the running application when nothing has set it
     * yet.
     */
    public static void ensureInitialized() {
        // Callers racing here may each look the application up; the later write wins.
        if (context != null) {
            return;
        }
        try {
            // Looked up by reflection because ActivityThread is not public API. A null result
            // fails the instanceof check and leaves context unset.
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                context = ((Context) app).getApplicationContext();
            }
        } catch (ReflectiveOperationException ignored) {
            // no application in this process: context stays unset
        }
    }
}
