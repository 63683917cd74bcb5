/*
 * Implements VideoEngine with no behaviour, so the video path can be called safely when video is
 * unavailable. Every void method returns at once and changes nothing. Every query reports the
 * neutral answer: false for the boolean checks, an empty version string, a fresh empty stats map,
 * a zero-length frame array and a frame rate of 0. Members it does not override keep the
 * VideoEngine defaults, so pushVideoFrame and setWatermark return -1 and isFrontCamera returns
 * true. SwitchableVideoService builds one as its default service when Constants.SUPPORT_VIDEO is
 * false.
 */
package app.audio;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.ralbevan.mobile.videosdk.LorleliaOrientation;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.beautify.BeautifyEvents;
import app.rtc.lbs.ChannelInfo2;
import app.rtc.lbs.ChannelJoinInfo;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.api.impl.VideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.utils.Log;

public class EmptyVideoService implements VideoEngine {

    public static final String TAG = Constants.getLogTag(EmptyVideoService.class);

    /**
     * Construction only writes this log line, so the log records that the no-op video service was
     * chosen.
     */
    public EmptyVideoService() {
        Log.i(TAG, "EmptyVideoService create.");
    }

    @Override
    public void setRenderView(GLSurfaceView surfaceView) {

    }

    @Override
    public void setWatermarkBitmap(Bitmap bitmap, int rotation, int format) {

    }

    @Override
    public void updateRenderInfos(Map<Integer, VideoRenderInfo> infos,
                                  short channelLeaveCount, short channelJoinCount) {

    }

    @Override
    public void startPreview() {

    }

    @Override
    public void stopPreview() {

    }

    @Override
    public void switchCamera() {

    }

    @Override
    public boolean isCameraTorchSupported() {
        // Always reports no torch, matching setCameraTorchOn below, which ignores its argument.
        return false;
    }

    @Override
    public void setCameraTorchOn(boolean isOn) {

    }

    @Override
    public void muteLocalVideoStream(boolean muted) {

    }

    @Override
    public void muteAllRemoteVideoStreams(boolean muted) {

    }

    @Override
    public void muteRemoteVideoStream(long uid, boolean muted) {

    }

    @Override
    public void setDefaultMuteAllRemoteVideoStreams(boolean muted) {

    }

    @Override
    public void setLocalVideoMirrorMode(int mode) {

    }

    @Override
    public void setOrientation(LorleliaOrientation orientation) {

    }

    @Override
    public void setVideoEncodeMode(int mode) {

    }

    @Override
    public void enableBeautyMode(boolean enabled) {

    }

    @Override
    public void setBeautifyStrength(int strength) {

    }

    @Override
    public void setVideoRateArrays(int[] resolutionWidth, int[] resolutionHeight,
                                   int[] maxFrameRate, int[] maxFrameRateForQVGA,
                                   int[] maxBitRate, int[] coolingValueForQVGA,
                                   int[] resolutionInit) {
    }

    @Override
    public void setVideoConfigs(Map<Integer, Integer> map) {

    }

    @Override
    public void setSmoothStatusListener(VideoPlaySmoothStatusListener listener) {

    }

    @Override
    public boolean getVideoPlaySmoothStatus() {
        return false;
    }

    @Override
    public void clearRenderView() {

    }

    @Override
    public boolean snapshot(int uid, OutputStream outStream) {
        // Returns false without writing anything to outStream, so the caller still owns the stream
        // and must close it.
        return false;
    }

    @Override
    public void setClientRole(int clientRole) {

    }

    @Override
    public void setRemoteMediaState(long uid, boolean enabled, int type) {

    }

    @Override
    public void setRemoteStreamType(long uid, int streamIdx) {

    }

    @Override
    public void setServerIpList(long uid, List<IpInfo> ips) {

    }

    @Override
    public void setPlayoutMode(int mode) {

    }

    @Override
    public void setPublishMode(int mode) {

    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public boolean isConnected() {
        // Never connected, because joinChannel below never joins.
        return false;
    }

    @Override
    public boolean joinChannel(ChannelJoinInfo channelJoinInfo) {
        // A caller sees every join as failed.
        return false;
    }

    @Override
    public void leaveChannel() {

    }

    @Override
    public void setChannelInfo(ChannelInfo2 channelInfo2) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void pushAudioFrame(ByteBuffer audioFrameData) {

    }

    @Override
    public void setMediaSideCallback(BigoMediaSideCallback callback) {

    }

    @Override
    public void setSwitchListener(SwitchCallback listener) {

    }

    @Override
    public String getVersion() {
        // An empty string, not null, so callers can log or compare it without a null check.
        return "";
    }

    @Override
    public Map<String, Object> getVideoStats() {
        // Builds a new map on each call, so a caller that adds to it does not change what later
        // calls return.
        return new HashMap<>();
    }

    @Override
    public void setBeautifyBigEye(int bigEyeValue) {

    }

    @Override
    public void setBeautifyThinFace(int thinFaceValue) {

    }

    @Override
    public void setBeautifyFilter(String filterName, int filterIntensity) {

    }

    @Override
    public void setSticker(String stickerName) {

    }

    @Override
    public void getFaceNum() {

    }

    @Override
    public void setFaceNumListener(BeautifyEvents.IntEventListener listener) {

    }

    @Override
    public void setBeautifySkinWhite(String filename, int level) {

    }

    @Override
    public void enableVenusEngine(String licensePath) {

    }

    @Override
    public void setAllVideoMaxEncodeParams(int sizeLevel, int fps) {

    }

    @Override
    public void setDrawFrameCallback(BigoBeautifyDrawFrameCallback callback) {

    }

    @Override
    public void onDrawFrame(byte[] bytes, int imageNum, int width, int height,
                            int imageFormat) {

    }

    @NotNull
    @Override
    public byte[] getVideoFrameData(int format, @Nullable Long platform) {
        // A zero-length array satisfies @NotNull; callers should check its length rather than test
        // for null.
        return new byte[0];
    }

    @Override
    public float getFrameRate() {
        // A frame rate of 0, since no frames are ever produced.
        return 0;
    }
}
