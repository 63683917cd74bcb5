/*
 * Runnable whose constructor builds a ProcessInfo and whose run method has an empty body.
 */
package app.audio.stats;

import android.os.Handler;

import app.log2.ProcessInfo;

public class AudioHandlerTask implements Runnable {

    public AudioHandlerTask(Handler handler) {
        new ProcessInfo();
    }

    @Override
    public void run() {
    }
}
