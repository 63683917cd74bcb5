package lib.av.upload.client;

/**
 * Runs one log upload with the given parameters, for an executor.
 */
public class UploadTask implements Runnable {
    public final UploadClient.UploadParams params;

    public UploadTask(UploadClient.UploadParams params) {
        this.params = params;
    }

    @Override
    public void run() {
        // The callback is invoked on the thread that runs this task.
        UploadClient.upload(params.callback, params.deviceId, params.appId, params.expireDay,
                params.xlogUrl, params.token, params.dateFilter);
    }
}
