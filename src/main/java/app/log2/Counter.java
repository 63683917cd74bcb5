/*
 * Holds one process-wide int counter that starts at zero and has no locking.
 */
package app.log2;

public class Counter {
    public static int count = 0;
}
