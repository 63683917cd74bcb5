/*
 * Declares the video side of the media engine on top of CommonEngine's shared channel calls: the
 * local render view and preview, camera control, video muting, orientation and encoding settings,
 * beauty effects, snapshots, stats and frame access. The members with default bodies let an
 * implementation skip optional features. Those defaults either do nothing or return a fixed
 * fallback: -1 for the int results and true for isFrontCamera. SwitchableVideoService forwards all
 * of these members to a chosen implementation, and EmptyVideoService leaves all of them without
 * effect.
 */
package app.audio;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.ralbevan.mobile.videosdk.LorleliaOrientation;
import com.ralbevan.mobile.videosdk.LorleliaVideoFrameParam;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import app.beautify.BeautifyEvents;
import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.impl.VideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.api.struct.WatermarkOptions;

public interface VideoEngine extends CommonEngine {

    void setRenderView(GLSurfaceView surfaceView);

    void setWatermarkBitmap(Bitmap bitmap, int rotation, int format);

    void updateRenderInfos(@NonNull Map<Integer, VideoRenderInfo> videoRenderInfoMap,
                           short channelLeaveCount, short channelJoinCount);

    void startPreview();

    void stopPreview();

    void switchCamera();

    boolean isCameraTorchSupported();

    void setCameraTorchOn(boolean torchOn);

    void muteLocalVideoStream(boolean muted);

    void muteAllRemoteVideoStreams(boolean muted);

    void muteRemoteVideoStream(long uid, boolean muted);

    void setDefaultMuteAllRemoteVideoStreams(boolean muted);

    void setLocalVideoMirrorMode(int mode);

    void setOrientation(LorleliaOrientation orientation);

    void setVideoEncodeMode(int mode);

    void enableBeautyMode(boolean enabled);

    void setBeautifyStrength(int strength);

    void setVideoRateArrays(int[] resolutionWidth, int[] resolutionHeight,
                            int[] maxFrameRate, int[] maxFrameRateForQVGA,
                            int[] maxBitRate, int[] coolingValueForQVGA,
                            int[] resolutionInit);

    void setVideoConfigs(Map<Integer, Integer> map);

    void setSmoothStatusListener(VideoPlaySmoothStatusListener listener);

    boolean getVideoPlaySmoothStatus();

    void clearRenderView();

    boolean snapshot(int uid, OutputStream stream);

    String getVersion();

    Map<String, Object> getVideoStats();

    void setBeautifyBigEye(int strength);

    void setBeautifyThinFace(int strength);

    void setBeautifyFilter(String folder, int filterIntensity);

    void setSticker(String stickerName);

    void getFaceNum();

    void setBeautifySkinWhite(String folder, int level);

    void enableVenusEngine(String licensePath);

    void setAllVideoMaxEncodeParams(int size, int frameRate);

    void setFaceNumListener(BeautifyEvents.IntEventListener listener);

    void setDrawFrameCallback(BigoBeautifyDrawFrameCallback callback);

    void onDrawFrame(byte[] bytes, int imageNum, int width, int height, int imageFormat);

    /**
     * Does nothing by default, so only a service that holds beauty resources needs to override it.
     */
    default void releaseBeautyResource() {}

    /**
     * Reports the front camera unless overridden, so a service without a camera still answers
     * true.
     */
    default boolean isFrontCamera() { return true;}

    default void setVideoParams(int width, int height, int frameRate, int minBitrate,
                        boolean externalSource, double frameRateScale) {}

    /**
     * Returns -1 by default, so pushing a frame to a service without custom capture reports a
     * failure rather than silently succeeding.
     */
    default int pushVideoFrame(ByteBuffer data, int length, LorleliaVideoFrameParam param, double timeStamp) {
        return -1;
    }

    default void enableCustomVideoCapture(boolean enabled) {}

    default void setRemoteRenderView(long uid, GLSurfaceView glSurfaceView, int renderMode) {}

    default void setRemoteRenderLayer(long uid, GLSurfaceView glSurfaceView, int renderMode) {}

    /**
     * Has no default body, so every implementation must decide what to return. EmptyVideoService
     * returns a zero-length array here.
     */
    byte[] getVideoFrameData(int format, Long platform);

    float getFrameRate();

    /**
     * Returns -1 unless overridden, the same failure value that pushVideoFrame returns.
     */
    default int setWatermark(WatermarkOptions options) { return -1; }

    default void setRemoteOrientation(long orientationInt) {};
}
