package app.log;

import androidx.annotation.NonNull;

/**
 * A fixed-size pool of reusable instances; {@link SynchronizedPool} adds the locking.
 */
public class SynchronizedPoolBase<T> {
    public final Object[] pool;
    public int poolSize;

    public SynchronizedPoolBase(int capacity) {
        pool = new Object[capacity];
    }

    /**
     * Returns a pooled instance, or null when the pool is empty.
     */
    @SuppressWarnings("unchecked")
    public T acquire() {
        // Last in, first out: the most recently released instance is handed out first.
        if (poolSize > 0) {
            int last = poolSize - 1;
            T instance = (T) pool[last];
            // The slot is cleared so the pool keeps no reference to an instance it has handed out.
            pool[last] = null;
            poolSize--;
            return instance;
        }
        return null;
    }

    /**
     * Returns true if the instance was kept, false if the pool is full.
     */
    public boolean release(@NonNull T instance) {
        // There is no duplicate check, so releasing the same instance twice stores it twice.
        if (poolSize < pool.length) {
            pool[poolSize] = instance;
            poolSize++;
            return true;
        }
        return false;
    }
}
