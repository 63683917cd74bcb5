package app.sdk.log;

import app.log.LogSink;
import app.log2.FileLogger;

/**
 * A log sink that writes every entry to the SDK's debug log file through {@link FileLogger}.
 */
public class FileChannel implements LogSink {

    /**
     * Makes sure the file logger exists, so that the lines written here reach the file.
     */
    public static FileChannel create() {
        // Locking on the FileLogger class means two concurrent create calls build only one logger.
        synchronized (FileLogger.class) {
            if (FileLogger.instance == null) {
                FileLogger.instance = new FileLogger();
            }
        }
        // Each call returns a new sink, and every one writes through the single shared FileLogger.
        return new FileChannel();
    }

    @Override
    public void flush() {
    }

    @Override
    public int verbose(String tag, String content) {
        // Every level goes to the same file in the same way, so the level itself is not recorded
        // here.
        FileLogger.writeLine(tag, content);
        return 1;
    }

    @Override
    public int debug(String tag, String content) {
        FileLogger.writeLine(tag, content);
        return 1;
    }

    @Override
    public int info(String tag, String content) {
        FileLogger.writeLine(tag, content);
        return 1;
    }

    @Override
    public int warn(String tag, String content) {
        FileLogger.writeLine(tag, content);
        return 1;
    }

    @Override
    public int error(String tag, String content) {
        FileLogger.writeLine(tag, content);
        return 1;
    }
}
