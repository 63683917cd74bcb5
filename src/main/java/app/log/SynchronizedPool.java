/*
 * Makes the base pool's acquire and release mutually exclusive through one lock object, so
 * producer threads and the XLOG_QUEUE worker can share LogEvent.pool.
 */
package app.log;

import androidx.annotation.NonNull;

/**
 * Synchronized pool implementation.
 */
public class SynchronizedPool<T> extends SynchronizedPoolBase<T> {
    public final Object lock = new Object();

    public SynchronizedPool(int capacity) {
        super(capacity);
    }

    @Override
    public T acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }

    @Override
    public boolean release(@NonNull T instance) {
        synchronized (lock) {
            return super.release(instance);
        }
    }

}
