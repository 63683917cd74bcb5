/*
 * Extends the engine callback with local first-frame, video size and network quality events; each
 * method has an empty body to override.
 */
package sg.bigo.opensdk.api;

public abstract class IAVEngineCallbackEx extends IAVEngineCallback {
    public void onFirstLocalAudioFrame(int elapsed) {}

    public void onFirstLocalVideoFrame(int height, int width, int elapsed) {}

    public void onVideoSizeChanged(long uid, int width, int height, int rotation) {}

    public void onNetworkQuality(long uid, int txQuality, int rxQuality) {}
}
