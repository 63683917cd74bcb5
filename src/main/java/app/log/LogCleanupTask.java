/*
 * Keeps the combined count of files in two directories at maxFiles by deleting the oldest, then
 * reschedules itself on the shared handler every five minutes.
 */
package app.log;

import java.io.File;
import java.util.Arrays;

import app.audio2.MediaUtil;
import app.config.common.util.HandlerHolder;

public final class LogCleanupTask implements Runnable {
    public final String firstDir;
    public final String secondDir;
    public final int maxFiles;

    public LogCleanupTask(String firstDir, String secondDir, int maxFiles) {
        this.firstDir = firstDir;
        this.secondDir = secondDir;
        this.maxFiles = maxFiles;
    }

    @Override
    public void run() {
        // Listing and deleting run on a new thread each pass so the handler's thread is not
        // blocked; any Throwable ends that pass silently.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final int count = maxFiles;
                    File[] logDirFiles = MediaUtil.listReadableFiles(firstDir);
                    File[] cacheDirFiles = MediaUtil.listReadableFiles(secondDir);
                    File[] files = new File[logDirFiles.length + cacheDirFiles.length];
                    System.arraycopy(logDirFiles, 0, files, 0, logDirFiles.length);
                    System.arraycopy(cacheDirFiles, 0, files, logDirFiles.length, cacheDirFiles.length);

                    Arrays.sort(files, new FileModifiedComparator());
                    // With 25 files and maxFiles 20, nDel is 5 and the five oldest go; a zero or
                    // negative nDel deletes nothing.
                    int nDel = files.length - count;
                    for (int i = 0; i < nDel; ++i) {
                        files[i].delete();
                    }
                } catch (Throwable e) {
                    // do nothing
                }
            }
        }).start();

        // Posted outside the spawned thread, so the next pass is scheduled even if this one
        // failed.
        HandlerHolder.handler.postDelayed(this, 5*60*1000);
    }
}
