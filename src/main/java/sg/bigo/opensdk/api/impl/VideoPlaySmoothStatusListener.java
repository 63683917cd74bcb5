/*
 * Relays the engine's smooth-playback status to a replaceable app listener. The listener is read
 * under the lock and called outside it, so it can be set or cleared from another thread while
 * updates arrive; with no listener set, updates are dropped.
 */
package sg.bigo.opensdk.api.impl;

import com.ralbevan.mobile.videosdk.YYVideoInterface;

import sg.bigo.opensdk.api.impl.callback.OnVideoPlaySmoothStatusListener;

public class VideoPlaySmoothStatusListener implements YYVideoInterface.OnVideoPlaySmoothStatusListener {

    public OnVideoPlaySmoothStatusListener mListener;

    public void setListener(OnVideoPlaySmoothStatusListener callback) {
        synchronized (this) {
            this.mListener = callback;
        }
    }

    @Override
    public void onVideoPlaySmoothStatusUpdate(boolean status) {
        OnVideoPlaySmoothStatusListener listener;
        synchronized (this) {
            listener = mListener;
        }
        if (listener != null) {
            listener.onVideoPlaySmoothStatusUpdate(status);
        }
    }
}
