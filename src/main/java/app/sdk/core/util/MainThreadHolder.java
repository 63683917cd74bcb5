package app.sdk.core.util;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler of the main thread, for work that must run there (such as listener callbacks).
 */
public final class MainThreadHolder {
    /**
     * Created when the class first loads. Work posted here runs on the main looper's thread,
     * whichever thread posts it.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThreadHolder() {
    }
}
