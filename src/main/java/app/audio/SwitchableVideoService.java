/*
 * Forwards each VideoEngine call to whichever of two services is current: the default service, or
 * an advanced beauty service that exists only when VideoService.DEBUG is set. The constructor
 * builds the services, wires face-count events through to the app callback, and starts with the
 * default service current. switchService changes the current service and tells the other one to
 * leave the channel. Most calls read currentService at call time, so listeners, views and settings
 * applied before a switch stay on the service that was current then. A few calls always target the
 * default service, and enableVenusEngine targets both.
 */
package app.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.ralbevan.mobile.videosdk.LorleliaOrientation;
import com.ralbevan.mobile.videosdk.LorleliaVideoFrameParam;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.beautify.BeautifyEvents;
import app.log.XlogFacade;
import app.log2.Logger;
import app.rtc.lbs.ChannelInfo2;
import app.rtc.lbs.ChannelJoinInfo;
import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.api.impl.VideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.api.struct.WatermarkOptions;
import sg.bigo.opensdk.rtm.IpInfo;

/**
 * 将调用转发给当前选中的视频服务（缺省服务或高级美颜服务）
 */
public class SwitchableVideoService implements VideoEngine {
    public static final String TAG = Constants.getLogTag(SwitchableVideoService.class);

    /**
     * Read on every forwarded call and written only by the constructor and switchService. The
     * fields are public and non-final with no locking, so the service in effect is the one stored
     * at the moment of each call.
     */
    public VideoEngine currentService;
    public VideoEngine defaultService;
    /**
     * Stays null unless VideoService.DEBUG was set at construction. While it is null,
     * switchService does nothing and only the default service is ever used.
     */
    public VideoEngine advancedService;
    
    public SwitchableVideoService(Context context, IAVContext api, @NonNull ClientState clientState) {
        if (VideoService.DEBUG) {
            advancedService = new BeautifyService(context);
            // Routes face-count events from the beauty service to the engine callback, so the app
            // receives counts whichever service produced them.
            advancedService.setFaceNumListener(value -> {
                XlogFacade.info(TAG, "onFaceNumGot ADVANCED_BEAUTY nums = " + value);

                api.getAVEngineCallback().onFaceNumGot(value);
            });
        }

        // With video unsupported, the default is a no-op EmptyVideoService, and every call
        // forwarded to it has no effect.
        defaultService = Constants.SUPPORT_VIDEO ? new VideoService(context, api, clientState) : new EmptyVideoService();
        currentService = defaultService;
        // Registers directly on defaultService, not through setFaceNumListener, which would target
        // whichever service is current. The face-count wiring set up here therefore survives any
        // later switch.
        defaultService.setFaceNumListener(value -> {
            XlogFacade.info(TAG, "onFaceNumGot nums = " + value);

            api.getAVEngineCallback().onFaceNumGot(value);
        });
    }

    /**
     * Passing true selects the default service and false selects the advanced one. The service not
     * chosen has leaveChannel called on it even when the choice is unchanged: switching to the
     * default while already on the default still makes the advanced service leave. The newly
     * current service is not joined here, so a later joinChannel goes through it.
     */
    public void switchService(boolean useDefault) {
        // Without an advanced service there is nothing to switch to, so currentService stays on
        // the default and the call only logs a warning.
        if (advancedService == null) {
            Logger.logWarn(TAG, "switchService is not support, because beautyS is null");
            return;
        }
        // Picks the service to make current from the flag.
        VideoEngine service = useDefault? defaultService: advancedService;

        currentService = service;
        // currentService has just been assigned, so this compares the chosen service with the
        // default to decide which of the two must leave the channel.
        if (currentService == defaultService) {
            advancedService.leaveChannel();
        } else {
            defaultService.leaveChannel();
        }
    }

    /**
     * Only the advanced service holds beauty resources here. The default service's implementation,
     * if it has one, is not called through this wrapper.
     */
    @Override
    public void releaseBeautyResource() {
        if (advancedService != null) {
            advancedService.releaseBeautyResource();
        }
    }

    @Override
    public void resume() {
        currentService.resume();
    }

    @Override
    public void pause() {
        currentService.pause();
    }

    @Override
    public boolean isConnected() {
        return currentService.isConnected();
    }

    @Override
    public boolean joinChannel(ChannelJoinInfo channelJoinInfo) {
        return currentService.joinChannel(channelJoinInfo);
    }

    @Override
    public void setChannelInfo(ChannelInfo2 channelInfo2) {
        currentService.setChannelInfo(channelInfo2);
    }

    @Override
    public void leaveChannel() {
        currentService.leaveChannel();
    }

    /**
     * Destroys only the current service, so the service not in use is left alive.
     */
    @Override
    public void destroy() {
        currentService.destroy();
    }

    @Override
    public void pushAudioFrame(ByteBuffer audioFrameData) {
        currentService.pushAudioFrame(audioFrameData);
    }

    @Override
    public void setMediaSideCallback(BigoMediaSideCallback callback) {
        currentService.setMediaSideCallback(callback);
    }

    @Override
    public void setClientRole(int clientRole) {
        currentService.setClientRole(clientRole);
    }

    @Override
    public void setRemoteMediaState(long uid, boolean audio, int type) {
        currentService.setRemoteMediaState(uid, audio, type);
    }

    /**
     * The listener goes to the current service only, so the other service does not receive it.
     */
    @Override
    public void setSwitchListener(SwitchCallback listener) {
        currentService.setSwitchListener(listener);
    }

    @Override
    public void setRemoteStreamType(long uid, int streamIdx) {
        currentService.setRemoteStreamType(uid, streamIdx);
    }

    /**
     * The value received as appid is forwarded in the interface's uid position unchanged.
     */
    @Override
    public void setServerIpList(long appid, List<IpInfo> ips) {
        currentService.setServerIpList(appid, ips);
    }

    @Override
    public void setPlayoutMode(int mode) {
        currentService.setPlayoutMode(mode);
    }

    @Override
    public void setPublishMode(int mode) {
        currentService.setPublishMode(mode);
    }

    @Override
    public void setRenderView(GLSurfaceView surfaceView) {
        currentService.setRenderView(surfaceView);
    }

    @Override
    public void setWatermarkBitmap(Bitmap bitmap, int rotation, int format) {
        currentService.setWatermarkBitmap(bitmap, rotation, format);
    }

    @Override
    public void updateRenderInfos(@NonNull Map<Integer, VideoRenderInfo> videoRenderInfoMap,
                                  short channelLeaveCount,
                                  short channelJoinCount) {
        currentService.updateRenderInfos(videoRenderInfoMap, channelLeaveCount, channelJoinCount);
    }

    @Override
    public void startPreview() {
        currentService.startPreview();
    }

    @Override
    public void stopPreview() {
        currentService.stopPreview();
    }

    @Override
    public void switchCamera() {
        currentService.switchCamera();
    }

    @Override
    public boolean isCameraTorchSupported() {
        return currentService.isCameraTorchSupported();
    }

    @Override
    public void setCameraTorchOn(boolean isOn) {
        currentService.setCameraTorchOn(isOn);
    }

    @Override
    public void muteLocalVideoStream(boolean muted) {
        currentService.muteLocalVideoStream(muted);
    }

    @Override
    public void muteAllRemoteVideoStreams(boolean muted) {
        currentService.muteAllRemoteVideoStreams(muted);
    }

    @Override
    public void muteRemoteVideoStream(long uid, boolean muted) {
        currentService.muteRemoteVideoStream(uid, muted);
    }

    @Override
    public void setDefaultMuteAllRemoteVideoStreams(boolean muted) {
        currentService.setDefaultMuteAllRemoteVideoStreams(muted);
    }

    @Override
    public void setLocalVideoMirrorMode(int mode) {
        currentService.setLocalVideoMirrorMode(mode);
    }

    @Override
    public void setOrientation(LorleliaOrientation orientation) {
        currentService.setOrientation(orientation);
    }

    @Override
    public void setVideoEncodeMode(int mode) {
        currentService.setVideoEncodeMode(mode);
    }

    @Override
    public void enableBeautyMode(boolean enabled) {
        currentService.enableBeautyMode(enabled);
    }

    @Override
    public void setBeautifyStrength(int strength) {
        currentService.setBeautifyStrength(strength);
    }

    @Override
    public void setVideoRateArrays(int[] resolutionWidth, int[] resolutionHeight,
                                   int[] maxFrameRate, int[] maxFrameRateForQVGA,
                                   int[] maxBitRate, int[] coolingValueForQVGA,
                                   int[] resolutionInit) {
        currentService.setVideoRateArrays(resolutionWidth, resolutionHeight, maxFrameRate,
                maxFrameRateForQVGA, maxBitRate, coolingValueForQVGA, resolutionInit);
    }

    @Override
    public void setVideoConfigs(Map<Integer, Integer> map) {
        currentService.setVideoConfigs(map);
    }

    @Override
    public void setSmoothStatusListener(VideoPlaySmoothStatusListener listener) {
        currentService.setSmoothStatusListener(listener);
    }

    @Override
    public boolean getVideoPlaySmoothStatus() {
        return currentService.getVideoPlaySmoothStatus();
    }

    @Override
    public void clearRenderView() {
        currentService.clearRenderView();
    }

    @Override
    public boolean snapshot(int uid, OutputStream outStream) {
        return currentService.snapshot(uid, outStream);
    }

    @Override
    public String getVersion() {
        return currentService.getVersion();
    }

    @Override
    public Map<String, Object> getVideoStats() {
        return currentService.getVideoStats();
    }

    @Override
    public void setBeautifyBigEye(int bigEyeValue) {
        currentService.setBeautifyBigEye(bigEyeValue);
    }

    @Override
    public void setBeautifyThinFace(int thinFaceValue) {
        currentService.setBeautifyThinFace(thinFaceValue);
    }

    @Override
    public void setBeautifyFilter(String filterName, int filterIntensity) {
        currentService.setBeautifyFilter(filterName, filterIntensity);
    }

    @Override
    public void setSticker(String stickerName) {
        currentService.setSticker(stickerName);
    }

    @Override
    public void getFaceNum() {
        currentService.getFaceNum();
    }

    @Override
    public void setBeautifySkinWhite(String filename, int level) {
        currentService.setBeautifySkinWhite(filename, level);
    }

    /**
     * Goes to both services rather than the current one, so either service has the engine ready
     * after a switch. The advanced service first releases its beauty resources, then enables the
     * engine with the same licensePath.
     */
    @Override
    public void enableVenusEngine(String licensePath) {
        if (advancedService != null) {
            advancedService.releaseBeautyResource();
            advancedService.enableVenusEngine(licensePath);
        }
        defaultService.enableVenusEngine(licensePath);
    }

    @Override
    public void setAllVideoMaxEncodeParams(int sizeLevel, int fps) {
        currentService.setAllVideoMaxEncodeParams(sizeLevel, fps);
    }

    /**
     * Replaces the listener on the current service only, so the constructor's wiring stays on the
     * other service.
     */
    @Override
    public void setFaceNumListener(BeautifyEvents.IntEventListener listener) {
        currentService.setFaceNumListener(listener);
    }

    @Override
    public void setDrawFrameCallback(BigoBeautifyDrawFrameCallback callback) {
        currentService.setDrawFrameCallback(callback);
    }

    @Override
    public void onDrawFrame(byte[] bytes, int imageNum, int width, int height,
                            int imageFormat) {
        currentService.onDrawFrame(bytes, imageNum, width, height, imageFormat);
    }

    @Override
    public void setVideoParams(int width, int height, int frameRate, int minBitrate,
                        boolean externalSource, double frameRateScale) {
        currentService.setVideoParams(width, height, frameRate, minBitrate, externalSource, frameRateScale);
    }

    @Override
    public int pushVideoFrame(ByteBuffer data, int length, LorleliaVideoFrameParam param, double timeStamp) {
        return currentService.pushVideoFrame(data, length, param, timeStamp);
    }

    @Override
    public void enableCustomVideoCapture(boolean enabled) {
        currentService.enableCustomVideoCapture(enabled);
    }

    @Override
    public void setRemoteRenderView(long uid, GLSurfaceView glSurfaceView, int renderMode) {
        currentService.setRemoteRenderView(uid, glSurfaceView, renderMode);
    }

    @Override
    public void setRemoteRenderLayer(long uid, GLSurfaceView glSurfaceView, int renderMode) {
        currentService.setRemoteRenderLayer(uid, glSurfaceView, renderMode);
    }

    /**
     * Always reads frames from the default service, even while the advanced service is current.
     */
    @NotNull
    @Override
    public byte[] getVideoFrameData(int format, @Nullable Long platform) {
        return defaultService.getVideoFrameData(format, platform);
    }

    @Override
    public float getFrameRate() {
        return currentService.getFrameRate();
    }

    /**
     * Watermarks always go to the default service. With EmptyVideoService as the default, this
     * returns the interface default of -1.
     */
    @Override
    public int setWatermark(WatermarkOptions options) {
        return defaultService.setWatermark(options);
    }
    @Override
    public boolean isFrontCamera() {
        return currentService.isFrontCamera();
    }

    @Override
    public boolean isInBackground() {
        return currentService.isInBackground();
    }

    /**
     * Always sent to the default service, whichever service is current.
     */
    @Override
    public void setRemoteOrientation(long orientationInt) {
        defaultService.setRemoteOrientation(orientationInt);
    }
}
