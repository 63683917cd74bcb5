package lib.av.core.xlog;

import xlog.Callback;

/**
 * The log uploader that the engine hands out: asks the log server whether an upload task waits
 * for this device, and runs that query in a loop.
 */
public interface ITraceLogUploader extends Callback {

    /**
     * Runs a single query; startQueryUploadLoop keeps querying.
     */
    void queryUploadXlog();

    void startQueryUploadLoop();
}
