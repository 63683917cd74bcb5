/*
 * Runs one shared selector thread that sends readiness events to NioHandler objects. register
 * opens the selector and starts the thread on first use, then registers the handler's channel with
 * the handler attached to its key. The loop calls onReadable, onWritable and finishConnect for
 * each selected key and changes interest sets by registering the channel again. mLock keeps
 * register and select from contending for the selector.
 */
package app.net.tcp;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import sg.bigo.opensdk.utils.Log;

public class NioRunner implements Runnable {
    public static final NioRunner INSTANCE = new NioRunner();

    /**
     * Read by the loop on each pass; it is set to true only when the thread starts and to false
     * only when opening the selector fails.
     */
    public volatile boolean mIsRunning;
    public volatile Selector mSelector;
    public volatile Thread mThread;
    public final ReentrantLock mLock = new ReentrantLock();

    public void register(NioHandler handler, int op) {
        SelectableChannel channel;

        // The monitor lets only one caller open the selector and start the thread; if open fails,
        // mThread stays null, so the next register tries again.
        synchronized (this) {
            if (mThread == null) {
                boolean opened;
                try {
                    mSelector = Selector.open();
                    opened = true;
                } catch (Exception e) {
                    Log.e("NIORunner", "NIO selector.open", e);
                    mIsRunning = false;
                    opened = false;
                }
                if (opened) {
                    mThread = new Thread(this, "yymeet-NetLoop");
                    Log.i("NIORunner", "NIO selector thread starting...");
                    mIsRunning = true;
                    mThread.start();
                }
            }
        }

        // Reached when opening failed, and then the handler's channel is not registered at all.
        if (mSelector == null) {
            Log.e("NIORunner", "mSelector is not started yet");
            return;
        }

        mLock.lock();
        try {
            // Wakes a blocked select so that channel.register, which can block while a selection
            // is in progress, goes ahead while the loop waits on mLock.
            mSelector.wakeup();
            channel = handler.getChannel();
            if (channel != null) {
                // Registering a channel that is already registered with this selector replaces its
                // interest set and attachment; run uses this to switch ops. A null channel is
                // skipped without a log.
                channel.register(mSelector, op, handler);
            }
        } catch (ClosedChannelException e) {
            Log.w("NIORunner", "nio channel closed", e);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void run() {
        Log.i("NIORunner", "NIO selector thread started");

        NioHandler handler;
        SelectionKey key;

        while (mIsRunning) {
            // Waits for a pending register() to finish before selecting again
            mLock.lock();
            mLock.unlock();

            try {
                // The one-second timeout bounds each wait, so mIsRunning is checked again at least
                // once a second.
                mSelector.select(1000);
                Iterator iterator = mSelector.selectedKeys().iterator();
                while (iterator.hasNext()) {
                    key = (SelectionKey) iterator.next();
                    try {
                        handler = (NioHandler) key.attachment();
                        if (handler != null && key.isValid()) {
                            if (handler.getChannel() != null) {
                                if (key.isReadable()) {
                                    handler.onReadable();
                                }

                                if (key.isValid() && key.isWritable()) {
                                    // Interest drops to OP_READ before onWritable, so a socket
                                    // that stays writable is not selected on every pass unless it
                                    // is registered for write again.
                                    register(handler, SelectionKey.OP_READ);
                                    handler.onWritable();
                                }

                                if (key.isValid() && key.isConnectable()) {
                                    if (handler.finishConnect()) {
                                        // After a connect completes, both read and write are
                                        // watched; the first writable event then runs the branch
                                        // above.
                                        register(handler, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                                    }
                                }
                            } else {
                                key.cancel();
                            }
                        }
                    } catch (CancelledKeyException keyException) {
                        Log.d("NIORunner", "Key is canceled", keyException);
                    } finally {
                        // Done in finally so a key leaves the selected set even when its handler
                        // threw; otherwise it would stay there and be handled again on the next
                        // pass.
                        iterator.remove();
                    }
                }
            } catch (CancelledKeyException ce) {
                // Ignore
            } catch (Exception e) {
                // Any other exception ends this pass; keys not yet reached stay in the selected
                // set and are handled on the next pass.
                Log.e("NIORunner", "NIO selector thread exception", e);
            }
        }

        Log.i("NIORunner", "NIO selector thread stopped");
    }
}
