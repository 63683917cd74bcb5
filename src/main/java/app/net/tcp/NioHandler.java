/*
 * Callbacks that NioRunner's selector loop makes for one registered channel's readiness events.
 */
package app.net.tcp;

import java.nio.channels.SelectableChannel;

public interface NioHandler {
    SelectableChannel getChannel();

    void onReadable();

    void onWritable();

    boolean finishConnect();
}
