/*
 * Appends timestamped lines to a text file in the SDK debug output directory, for the one instance
 * that Logger creates. The file is opened on the first writeLine after the instance exists and is
 * named from the opening time. It stays open until closeFile flushes and closes it and clears the
 * instance, so the next instance opens a new file. Both methods are synchronized on the class,
 * which also guards the shared SimpleDateFormat objects.
 */
package app.log2;

import android.util.Log;

import com.ralbevan.mobile.util.SdkEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
    public static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    public static final SimpleDateFormat lineTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public static FileLogger instance = null;
    public Writer writer;
    public boolean opened = false;

    public static synchronized void writeLine(String tag, String message) {
        FileLogger logger = instance;
        if (logger == null) {
            return;
        }
        // If opening fails, opened stays false, the line is dropped and the next call tries again.
        if (!logger.opened) {
            try {
                String timestamp = fileNameFormat.format(new Date());
                FileOutputStream fos = new FileOutputStream(new File(SdkEnvironment.debugOutputDir, "mediasdk_" + timestamp + ".txt"));
                logger.writer = new OutputStreamWriter(fos);
                logger.opened = true;
            } catch (Exception e) {
                Log.w("FileLogger", "open file log failed", e);
                logger.opened = false;
            }
        }
        if (logger.opened) {
            try {
                // Each line looks like [time:tag]message followed by a newline. Lines are not
                // flushed here, only in closeFile.
                logger.writer.write(String.format("[%s:%s]%s\n", lineTimeFormat.format(new Date()), tag, message));
            } catch (Exception e) {
                Log.w("FileLogger", "write log failed", e);
            }
        }
    }

    public static synchronized void closeFile() {
        FileLogger logger = instance;
        if (logger == null) {
            return;
        }
        if (logger.opened) {
            try {
                logger.writer.flush();
                logger.writer.close();
            } catch (Exception e) {
                Log.w("FileLogger", "close file logger failed", e);
            }
            logger.opened = false;
        }
        instance = null;
    }
}
