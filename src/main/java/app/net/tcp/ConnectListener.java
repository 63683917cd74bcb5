package app.net.tcp;

/**
 * Marker type passed through to connections; it declares no callbacks.
 */
public interface ConnectListener {
}
