package lib.av.upload.client.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The single background thread that log uploads started on the main thread run on.
 */
public final class UploadExecutors {
    /**
     * A single thread runs uploads one at a time, in the order they were submitted. It is a
     * daemon, so it does not keep the JVM alive.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "xlog-upload");
        thread.setDaemon(true);
        return thread;
    });

    private UploadExecutors() {
    }
}
