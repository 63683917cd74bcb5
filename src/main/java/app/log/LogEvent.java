/*
 * Mutable record of one queued log line, recycled through a shared pool created with capacity 64.
 */
package app.log;

public class LogEvent {
    public static SynchronizedPoolBase<LogEvent> pool = new SynchronizedPool<LogEvent>(64);

    public int level;
    public String tag;
    public String content;
}
