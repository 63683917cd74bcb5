/*
 * Callback interface that reports a state change as a single started or stopped boolean.
 */
package media.callback;

public interface StateListener {
    void onStateChanged(final boolean isStarted);
}
