/*
 * Level-named write operations plus flush; AsyncXlogLogger and ChunkingLogger return 1 when a
 * message is accepted and 0 otherwise.
 */
package app.log;

public interface LogSink {

    void flush();

    int verbose(String tag, String content);

    int debug(String tag, String content);

    int info(String tag, String content);

    int warn(String tag, String content);

    int error(String tag, String content);
}
