/*
 * Holds one lazily created shared counter starting at zero. decrement is synchronized on the
 * instance, so the first call leaves the count at -1.
 */
package app.log2;

public class RefCounter {

    public static RefCounter instance;
    public int count = 0;

    public static synchronized RefCounter getInstance() {
        if (instance == null) {
            instance = new RefCounter();
        }
        return instance;
    }

    public synchronized void decrement() {
        count--;
    }
}
