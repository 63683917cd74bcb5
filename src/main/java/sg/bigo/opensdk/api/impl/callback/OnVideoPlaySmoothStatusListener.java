package sg.bigo.opensdk.api.impl.callback;

/**
 * Receives updates on whether video playback is smooth.
 */
public interface OnVideoPlaySmoothStatusListener {
    void onVideoPlaySmoothStatusUpdate(boolean smooth);
}
