/*
 * Holds a shared two-thread pool for HTTP work, and its callback type.
 */
package app.protocol.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpExecutors {
    public static ExecutorService executor = Executors.newFixedThreadPool(2);

    public interface FetchCallback {
    }
}
