/*
 * Splits long messages into pieces of at most 512 chars and passes each piece, with the same tag,
 * to the wrapped sink at the requested level. Each level method wraps the matching delegate method
 * in an anonymous LogWriter, so the single writeChunked routine serves all five levels.
 */
package app.log;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 拆包传输日志
 */
public class ChunkingLogger implements LogSink {
    /**
     * Measured in String chars (UTF-16 units), not bytes.
     */
    private static final int MAX_PACKET_SIZE = 512;
    public final LogSink delegate;

    public ChunkingLogger(LogSink delegate) {
        this.delegate = delegate;
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public int verbose(String tag, String content) {
        return writeChunked(tag, content, new LogWriter() {
            @Override
            public int write(String tag, String content) {
                return delegate.verbose(tag, content);
            }
        });
    }

    @Override
    public int debug(String tag, String content) {
        return writeChunked(tag, content, new LogWriter() {
            @Override
            public int write(String tag, String content) {
                return delegate.debug(tag, content);
            }
        });
    }

    @Override
    public int info(String tag, String content) {
        return writeChunked(tag, content, new LogWriter() {
            @Override
            public int write(String tag, String content) {
                return delegate.info(tag, content);
            }
        });
    }

    @Override
    public int warn(String tag, String content) {
        return writeChunked(tag, content, new LogWriter() {
            @Override
            public int write(String tag, String content) {
                return delegate.warn(tag, content);
            }
        });
    }

    @Override
    public int error(String tag, String content) {
        return writeChunked(tag, content, new LogWriter() {
            @Override
            public int write(String tag, String content) {
                return delegate.error(tag, content);
            }
        });
    }

    public interface LogWriter {
        int write(String tag, String content);
    }

    public final int writeChunked(String tag, String content, LogWriter writer) {
        // Null or empty content writes nothing and returns 0.
        if (TextUtils.isEmpty(content)) {
            return 0;
        }
        if (content.length() <= MAX_PACKET_SIZE) {
            return writer.write(tag, content);
        }

        ArrayList<String> contents = new ArrayList<>();
        // A 1200-char message yields pieces 0-511, 512-1023 and 1024-1199; the last piece is taken
        // with substring(i) because fewer than 512 chars remain.
        for (int i=0; i<content.length(); i+= MAX_PACKET_SIZE) {
            contents.add(content.length()<(i+ MAX_PACKET_SIZE)?content.substring(i):content.substring(i, i+ MAX_PACKET_SIZE));
        }
        int r = 0;
        for (String item : contents) {
            r += writer.write(tag, item);
        }

        // Results are summed and collapsed to 1 if any piece was accepted, else 0.
        return r>0?1:0;
    }
}
