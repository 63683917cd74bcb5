/*
 * Adapts a BIGOBeautify beautifier to the VideoEngine interface. Most video-engine calls have
 * empty bodies or return fixed values, and the real work is beautifying camera frames. Setters for
 * smoothing, big eye, thin face, filter, skin white and sticker push values into the beautifier,
 * its config and its effect renderer, and create the renderer lazily when it is needed.
 * onDrawFrame converts a raw camera frame to I420, turns it upright and hands it either to the GPU
 * effect renderer or to the input frame slot. It then turns the result back, restores the pixel
 * format and overwrites the caller's array. Shared state lives in beautifier fields guarded by
 * lock, pushLock and pullLock, and releaseBeautyResource takes lock then pushLock to wake waiters
 * and reset the frame writer.
 */
package app.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.WindowManager;

import com.ralbevan.mobile.beautifysdk.BIGOBeautify;
import com.ralbevan.mobile.videosdk.LorleliaOrientation;
import com.ralbevan.mobile.videosdk.AutoToucherWrapper;
import com.ralbevan.mobile.videosdk.VideoTransform;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.videosdk.render.FrameInfo;

import app.beautify.BeautifyConfig;
import app.beautify.BeautifyEvents;
import app.log.XlogFacade;
import app.log2.Logger;
import app.rtc.lbs.ChannelInfo2;
import app.rtc.lbs.ChannelJoinInfo;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.api.impl.VideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.utils.Log;
import com.ralbevan.mobile.videosdk.VideoEncoderConfiguration.VideoResolutionConfigType;

public class BeautifyService implements VideoEngine, BIGOBeautify.Handle {

    /**
     * Tag used for every XlogFacade and Log call in this class; the Logger calls use their own
     * literal tags instead.
     */
    public static final String LOG_TAG = Constants.getLogTag(BeautifyService.class);
    public static final int DEFAULT_RESOLUTION_TYPE =
            VideoResolutionConfigType.Resolution_1User_high.getValue();

    /**
     * The single beautifier behind every method. Some methods throw NullPointerException
     * explicitly when it is null, while others dereference it directly.
     */
    public BIGOBeautify beautifier;

    /**
     * Callbacks registered through setSwitchListener. Being a HashSet, registering the same
     * callback twice keeps one entry.
     */
    public final Set<SwitchCallback> listeners = new HashSet<>();

    /**
     * Builds the beautifier from the given context with a false flag, then logs creation. No other
     * setup happens here.
     */
    public BeautifyService(Context context) {
        new HashMap<>();
        context.getApplicationContext();
        this.beautifier = new BIGOBeautify(context, false);
        XlogFacade.info(LOG_TAG,"BeautifyService create.");
    }

    @Override public void destroy() {
    }

    @Override public void setServerIpList(long uid, List<IpInfo> list) {
    }

    @Override public void setChannelInfo(ChannelInfo2 channelInfo) {
    }

    /**
     * Leaving a channel only logs and turns file logging off. With no beautifier it throws
     * NullPointerException instead.
     */
    @Override public void leaveChannel() {
        if (beautifier != null) {
            Logger.logInfo("BIGOBeautify", "VideoSdk stop service 2");
            Logger.setFileLogEnabled(false);
        }else {
        	throw new NullPointerException();
        }
    }

    @Override public boolean joinChannel(ChannelJoinInfo channelJoinInfo) {
        return false;
    }

    @Override public void setPlayoutMode(int mode) {
    }

    @Override public void setPublishMode(int mode) {}

    @Override public void pushAudioFrame(ByteBuffer byteBuffer) {
    }

    @Override public void setRenderView(GLSurfaceView glSurfaceView) {
    }

    /**
     * A null callback is ignored rather than stored.
     */
    @Override public void setSwitchListener(SwitchCallback switchCallback) {
        if (switchCallback != null) {
            listeners.add(switchCallback);
        }
    }

    @Override public void updateRenderInfos(@NonNull Map<Integer, VideoRenderInfo> videoRenderInfoMap, short channelLeaveCount,
            short channelJoinCount) {
    }

    @Override public void setWatermarkBitmap(Bitmap bitmap, int rotation, int format) {
    }

    @Override public void setMediaSideCallback(BigoMediaSideCallback bigoMediaSideCallback) {
    }

    @Override public void startPreview() {

    }

    @Override public void stopPreview() {

    }

    @Override public void setClientRole(int clientRole) {
    }

    @Override public void muteLocalVideoStream(boolean muted) {

    }


    @Override public void muteAllRemoteVideoStreams(boolean muted) {
    }

    @Override public void muteRemoteVideoStream(long uid, boolean muted) {
    }

    @Override public void setRemoteMediaState(long uid, boolean enabled, int type) {
    }

    @Override public void setRemoteStreamType(long uid, int streamIdx) {
    }

    @Override public void setDefaultMuteAllRemoteVideoStreams(boolean muted) {
    }

    @Override public void switchCamera() {

    }

    @Override public void setLocalVideoMirrorMode(int mode) {
    }

    @Override
    public void setOrientation(LorleliaOrientation lorleliaOrientation) {

    }

    @Override
    public void setVideoEncodeMode(int mode) {

    }

    /**
     * Turns file logging on or off to match Constants.DEBUG_ENABLED. Throws NullPointerException
     * when there is no beautifier.
     */
    @Override
    public void resume() {
        boolean debugEnabled = Constants.DEBUG_ENABLED;
        if (beautifier != null) {
            Logger.setFileLogEnabled(debugEnabled);
        }else{
        	throw new NullPointerException();
        }
    }

    /**
     * The running flag set by isConnected decides whether anything is stopped. Any exception,
     * including the explicit NullPointerException, is caught and logged as a warning, so pause
     * itself never throws and always ends with the unPrepare log.
     */
    @Override
    public void pause() {

        try {
            BIGOBeautify beautify = beautifier;
            if (beautify == null) {
                throw new NullPointerException();
            }
            Logger.logInfo("BIGOBeautify","YYVideo release resident");
            if (!beautify.running) {
                Logger.logDebug("BIGOBeautify","has no sdk to release2...");
            } else {
                Logger.logInfo("BIGOBeautify", "VideoSdk stop service 2");
                Logger.setFileLogEnabled(false);
            }
        } catch (Exception x) {
            Log.w(LOG_TAG, "VideoService unPrepare stop video failed", x);
        }
        XlogFacade.info(LOG_TAG,"VideoService unPrepare");
    }

    @Override public void enableBeautyMode(boolean enabled) {
    }

    @Override public void setBeautifyStrength(int strength) {
    	BIGOBeautify beautify = beautifier;
        if (beautify != null) {
            int smoothLevel = strength;
            // Positive input is negated so that strength 30 and -30 both give smoothStrength = -30. The value
            // is then clamped to -100..0, and the stored param is the positive value again.
            if (smoothLevel > 0) {
                smoothLevel = -smoothLevel;
            }
            beautify.smoothStrength = Math.min(Math.max(smoothLevel, -100), 0);
            // Config group 0 stores the magnitude. For example, strength 150 becomes -150, clamps
            // to -100 and is stored as "100", while strength 0 stores "0".
            beautify.config.setParam(0, BeautifyConfig.touchParamKeys[0], Integer.toString(-beautify.smoothStrength));
            Logger.logInfo("BIGOBeautify","setBeautifyStrength.  smooth = " + beautify.smoothStrength);
        }else{
        	throw new NullPointerException();
        }
    }

    @Override public void setVideoRateArrays(int[] resolutionWidth, int[] resolutionHeight, int[] maxFrameRate, int[] maxFrameRateForQVGA,
            int[] maxBitRate, int[] coolingValueForQVGA, int[] resolutionInit) {

    }

    @Override public void setVideoConfigs(Map<Integer, Integer> map) {

    }

    @Override public void setSmoothStatusListener(VideoPlaySmoothStatusListener videoPlaySmoothStatusListener) {

    }

    @Override public boolean getVideoPlaySmoothStatus() {
        return false;
    }

    @Override public void clearRenderView() {

    }

    @Override public boolean snapshot(int uid, OutputStream stream) {
        return false;
    }

    @Override public boolean isCameraTorchSupported() {
        return false;
    }

    @Override public void setCameraTorchOn(boolean torchOn) {

    }

    /**
     * Returns true whenever it does not throw. Calling it twice leaves running true and only logs
     * the second time.
     */
    @Override public boolean isConnected() {
        XlogFacade.info(LOG_TAG,"VideoService bindService.");
        BIGOBeautify beautify = beautifier;
        // Marking the sdk as created (running) is done under the beautifier's monitor. Throws if no
        // context was kept, and creating it a second time only logs.
        synchronized (beautify) {
            if (beautify.context == null) {
                throw new IllegalStateException(
                        "context==null when bind(),plz re-create YYVideo with context");
            }
            if (beautify.running) {
                Logger.logDebug("BIGOBeautify", "sdk has been created...");
            } else {
                beautify.running = true;
            }
        }
        // After the running flag is set, file logging is switched off.
        if (beautifier != null) {
            Logger.setFileLogEnabled(false);
        }else{
        	throw new NullPointerException();
        }
        return true;
    }

    /**
     * The returned text is only the statistics header line followed by a newline.
     */
    @Override public String getVersion() {
        StringBuilder infoBuilder = new StringBuilder();
        infoBuilder.append("----------Video statistics----------\n");
        return infoBuilder.toString();
    }

    @Override public Map<String, Object> getVideoStats() {
        return new HashMap<>();
    }

    /**
     * The big-eye value goes in the first argument of setBeautyLevels with -1 in the second;
     * setBeautifyThinFace swaps these positions.
     */
    @Override public void setBeautifyBigEye(int value) {
    	beautifier.setBeautyLevels(value, -1);
    }

    @Override public void setBeautifyThinFace(int value) {
    	beautifier.setBeautyLevels(-1, value);
    }

    @Override public void setBeautifyFilter(String lutImgPath, int progress) {
    	BIGOBeautify beautify = beautifier;
        // The effect renderer is created lazily (effectInitialized false) before any call that uses effectRender.
        if (!beautify.effectInitialized) {
            beautify.initEffectRender();
        }
        // The filter LUT path and progress go to the renderer under the FILTER type. Unlike skin
        // white, nothing is written to the config here.
        beautify.effectRender.updateLutParam(EffectRender.lutProcessType.FILTER, lutImgPath, progress);
        Logger.logInfo("setFilterProgress","lutImgPath:" + lutImgPath + " ,progress:" + progress);
    }

    /**
     * A null or empty directory unloads the current material and writes the literal string "null"
     * at touchParamKeys[4]. A non-empty one lazily creates the renderer and loads the sticker from
     * that directory.
     */
    @Override public void setSticker(String materialDir) {
        if (materialDir == null || materialDir.isEmpty()) {
            BIGOBeautify beautify = beautifier;
            beautify.effectRender.unloadMaterial();
            beautify.config.setParam(0, BeautifyConfig.touchParamKeys[4], "null");
            Logger.logInfo("BIGOBeautify", "unloadMaterial.");
        } else {
        	BIGOBeautify beautify = beautifier;
            if (!beautify.effectInitialized) {
                beautify.initEffectRender();
            }
            beautify.effectRender.loadStickerMaterial(materialDir);
            Logger.logInfo("BIGOBeautify","loadStickerMaterial, materialDir:" + materialDir);
        }
    }

    /**
     * The count goes to the listener set by setFaceNumListener. It is delivered immediately when
     * the renderer is working, or later from onDrawFrame otherwise.
     */
    @Override
    public void getFaceNum() {
    	BIGOBeautify beautify = beautifier;
        if (!beautify.effectInitialized) {
            beautify.initEffectRender();
        }
        if (beautify.effectRender.isEffectRenderWorking()) {
            int result = beautify.effectRender.getFaceNumRender();
            beautify.listener.onEvent(result);
        } else {
            // The renderer is not running, so the request is flagged in faceNumRequested and answered on the next
            // processed frame in onDrawFrame.
            beautify.faceNumRequested = true;
        }
    }

    /**
     * LUT beautify is enabled before the FACE_BEAUTIFY LUT is updated, and the progress is also
     * recorded at touchParamKeys[1] in config group 0.
     */
    @Override public void setBeautifySkinWhite(String lutImgPath, int progress) {
        BIGOBeautify beautify = beautifier;
        if (!beautify.effectInitialized) {
            beautify.initEffectRender();
        }
        beautify.effectRender.enableLutBeautify(true);
        beautify.effectRender.updateLutParam(EffectRender.lutProcessType.FACE_BEAUTIFY, lutImgPath, progress);
        beautify.config.setParam(0, BeautifyConfig.touchParamKeys[1], Integer.toString(progress));
        Logger.logInfo("setWhitenProgress","lutImgPath:" + lutImgPath + " ,progress:" + progress);
    }

    /**
     * The same string is passed as both renderer arguments, and only when the beautifier kept a
     * context; otherwise the call does nothing.
     */
    @Override
    public void enableVenusEngine(String str) {
    	BIGOBeautify beautify = beautifier;
        Context context = beautify.context;
        if (context != null) {
            beautify.effectRender.enableVenusEngine(context, str, str);
        }
    }

    @Override
    public void setAllVideoMaxEncodeParams(int size, int frameRate) {
    }

    /**
     * A null listener is ignored, so the previously set listener stays in place.
     */
    @Override
    public void setFaceNumListener(BeautifyEvents.IntEventListener listener) {
        if (listener != null) {
            beautifier.listener = listener;
        }
    }

    /**
     * A non-null callback is wrapped in DrawFrameListener; a null one clears the observer.
     * onDrawFrame calls reportParams only while an observer is set.
     */
    @Override
    public void setDrawFrameCallback(BigoBeautifyDrawFrameCallback callback) {
        DrawFrameListener observer = null;
        XlogFacade.info(LOG_TAG,"BeautifyService setBigoDrawFrameCallback ");
        if (callback != null) {
            observer = new DrawFrameListener(callback);
        }
        beautifier.observer = observer;
    }

    /**
     * Processes one camera frame in place: data is both input and output. Frame facts go into
     * config group 1 and the outcome of each transform step into group 2. Camera dimensions are
     * reset from the raw size on every call, because a previous call may have swapped them.
     */
    @Override
    public void onDrawFrame(byte[] data, int pixelFormat, int cameraRawWidth, int cameraRawHeight, int cameraOrientation) {
        int rotation;

        BIGOBeautify beautify = beautifier;
        beautify.pixelFormat = pixelFormat;
        beautify.width = cameraRawWidth;
        beautify.height = cameraRawHeight;
        beautify.frameWidth = cameraRawWidth;
        beautify.frameHeight = cameraRawHeight;
        // If the window service lookup fails, the error is logged and the rotation stays 0. Any
        // unmatched Surface value also leaves 0 degrees.
        int displayRotation = 0;
        try {
            displayRotation = ((WindowManager) beautify.context.getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        } catch (Exception e) {
            Logger.logErrorWithThrowable("BIGOBeautify", "failed to get default display rotation",
                    e);
        }
        int displayDegrees = 0;
        switch (displayRotation) {
            case Surface.ROTATION_0:
                displayDegrees = 0;
                break;
            case Surface.ROTATION_90:
                displayDegrees = 90;
                break;
            case Surface.ROTATION_180:
                displayDegrees = 180;
                break;
            case Surface.ROTATION_270:
                displayDegrees = 270;
                break;
        }
        if (beautify.mirrored) {
            // Mirror state mirrored decides whether the display rotation is added to the camera
            // orientation or subtracted from it. For example, camera 270 with display 90 gives 0
            // when mirrored is set and 180 when it is not. The +360 keeps the result non-negative.
            rotation = (cameraOrientation + displayDegrees) % 360;
        } else {
            rotation = (cameraOrientation - displayDegrees + 360) % 360;
        }
        beautify.rotation = rotation;
        // noQuarterTurn means the frame needs no 90/270 rotation, and reversed means it needs flipping or the
        // opposite quarter turn. Any value other than these four multiples of 90 leaves noQuarterTurn and reversed as
        // they were.
        if (rotation == 0) {
            beautify.noQuarterTurn = true;
            beautify.reversed = false;
        } else if (rotation == 90) {
            beautify.noQuarterTurn = false;
            beautify.reversed = false;
        } else if (rotation == 180) {
            beautify.noQuarterTurn = true;
            beautify.reversed = true;
        } else if (rotation == 270) {
            beautify.noQuarterTurn = false;
            beautify.reversed = true;
        }

        // Pixel format, rotation, width, height and input length go to frameInfoKeys 0, 1, 2, 3
        // and 6. The output length is added at index 7 near the end.
        beautify.config.setParam(1,
                BeautifyConfig.frameInfoKeys[0],
                Integer.toString(beautify.pixelFormat));
        beautify.config.setParam(1,
                BeautifyConfig.frameInfoKeys[1],
                Integer.toString(beautify.rotation));
        beautify.config.setParam(1,
                BeautifyConfig.frameInfoKeys[2],
                Integer.toString(beautify.width));
        beautify.config.setParam(1,
                BeautifyConfig.frameInfoKeys[3],
                Integer.toString(beautify.height));
        beautify.config.setParam(1,
                BeautifyConfig.frameInfoKeys[6],
                Integer.toString(data.length));

        byte[] inputImage = null;
        BIGOBeautify.FrameWriter writer = beautify.frameWriter;
        // I420 size is a full luma plane plus two quarter-size chroma planes, so 640x480 gives
        // 307200 + 153600 = 460800 bytes. The scratch buffer is only reallocated when too small,
        // so it may be longer than the current frame.
        int total = beautify.width * beautify.height * 3 / 2;
        if (beautify.scratchBuffer == null ||
                beautify.scratchBuffer.length < total) {
        	beautify.scratchBuffer =
                    new byte[total];
            Logger.logInfo( "BIGOBeautify", "init cameraBufData, mCameraRawWidth:" +
                    beautify.width + "  mCameraRawHeight" +
                    beautify.height);
        }
        // I420 is copied as is, NV21 is copied and then converted in place, and RGBA is converted
        // from data straight into the scratch buffer. Any other format leaves inputImage null.
        if (beautify.pixelFormat ==
                BIGOBeautify.PixelFormat.I420.intValue()) {
            System.arraycopy(data, 0, beautify.scratchBuffer, 0, total);
            inputImage = beautify.scratchBuffer;
        } else if (beautify.pixelFormat ==
                BIGOBeautify.PixelFormat.NV21.intValue()) {
            System.arraycopy(data, 0, beautify.scratchBuffer, 0, total);
            VideoTransform.convertNv21toYuv420p(
                    beautify.scratchBuffer,
                    beautify.width,
                    beautify.height);
            inputImage = beautify.scratchBuffer;
        } else if (beautify.pixelFormat ==
                BIGOBeautify.PixelFormat.RGBA.intValue()) {
            VideoTransform.convertRGBAto420p(
                    beautify.scratchBuffer,
                    data,
                    beautify.width,
                    beautify.height,
                    true, 709);
            inputImage = beautify.scratchBuffer;
        }
        // For an unsupported format, transformKeys[0] records "error", the observer is sent a
        // report and the caller's data is left untouched.
        if (inputImage == null) {
            Logger.logError("BIGOBeautify",
                    "[onDrawFrame] bigobeautify is not work! inputImage is not in (yuv420p,nv21,rgba).");
            beautify.config.setParam(2,
                    BeautifyConfig.transformKeys[0], "error");
            if (beautify.observer != null) {
                beautify.config.reportParams(beautify.observer);
            }
            return;
        } else {
            beautify.config.setParam(2,
                    BeautifyConfig.transformKeys[0], "succ");
        }
        writer = beautify.frameWriter;
        // The fps printout runs only when fpsEnabled is set.
        if (beautify.fpsEnabled) {
            writer.fpsPrinter.printFps();
        }
        // The lock guards the cached camera buffer and its dimensions while they are rotated and
        // swapped below; it is released in the finally even when the frame is skipped.
        beautify.lock.lock();

        boolean rendered = false;
        try {
            // The labeled block lets the empty-frame check skip the rest of processing while still
            // reaching the finally that releases lock. rendered then stays false.
            processFrame:
            {
                long timestamp = writer.timestamp;
                // The counter stops at 11, so the paused = true step runs once, on the first
                // frame after release resets the counter to 1.
                if (writer.frameCounter <= 10) {
                    if (writer.frameCounter == 1) {
                        beautify.paused = true;
                    }
                    writer.frameCounter++;
                }

                // skip frames until the camera delivers a non-empty image
                if (!writer.ready) {
                    // A frame counts as blank when every luma byte is 0 and every chroma byte is
                    // -128; a frame whose chroma bytes are all 0 is skipped too. Once one frame
                    // passes, ready stays true and the scan stops until releaseBeautyResource
                    // clears it.
                    boolean blackFrame = true;
                    for (int i = 0; i < beautify.frameHeight * beautify.frameWidth; i++) {
                        if (beautify.scratchBuffer[i] == 0) continue;
                        blackFrame = false;
                        break;
                    }
                    if (blackFrame) {
                        for (int i = beautify.frameHeight * beautify.frameWidth;
                             i < beautify.scratchBuffer.length; i++) {
                            if (beautify.scratchBuffer[i] == -128) continue;
                            blackFrame = false;
                            break;
                        }
                    }
                    boolean allZerosUV = true;
                    for (int i = beautify.frameHeight * beautify.frameWidth;
                         i < beautify.scratchBuffer.length; i++) {
                        if (beautify.scratchBuffer[i] == 0) continue;
                        allZerosUV = false;
                        break;
                    }
                    if (blackFrame || allZerosUV) {
                        break processFrame;
                    }
                    writer.ready = true;
                }
                // These locals follow the frame's current orientation and are swapped with the
                // stored dimensions when a quarter turn is applied.
                int width = beautify.frameWidth;
                int height = beautify.frameHeight;

                // Counts mostly dark frames (block size 32, 95 percent threshold) against normal
                // ones in the darkFrameCount and normalFrameCount counters.
                if (AutoToucherWrapper.IsBlackFrame(beautify.scratchBuffer,
                        width,
                        height,
                        32,
                        0.95f)) {
                    beautify.darkFrameCount.incrementAndGet();
                } else {
                    beautify.normalFrameCount.incrementAndGet();
                }

                // For rotation 180 the image is flipped in place; for rotation 0 it is left
                // unchanged.
                if (beautify.noQuarterTurn) {
                    if (beautify.reversed) {
                        VideoTransform.upsideDownYv12(beautify.scratchBuffer, width, height);
                    }
                } else {
                    // The rotation target is reallocated whenever its size no longer matches width
                    // times height times 3/2.
                    if (writer.buffer == null ||
                            writer.buffer.length != width * height * 3 / 2) {
                        writer.buffer = new byte[width * height * 3 / 2];
                    }
                    if (beautify.reversed) {
                        // When noQuarterTurn is false the frame is rotated by 90 or 270 degrees into the
                        // scratch buffer, depending on reversed. The two buffers are then swapped, and
                        // width and height are exchanged to match the rotated image.
                        AutoToucherWrapper.bigo_rotate270(writer.buffer, beautify.scratchBuffer, width,
                                height);
                    } else {
                        AutoToucherWrapper.bigo_rotate90(writer.buffer, beautify.scratchBuffer, width,
                                height);
                    }
                    byte[] temp = writer.buffer;
                    writer.buffer = beautify.scratchBuffer;
                    beautify.scratchBuffer = temp;
                    // For example, a 640x480 frame becomes width 480 and height 640. The stored
                    // frameWidth and frameHeight are updated so later code in this call uses the
                    // upright size.
                    width = beautify.frameHeight;
                    height = beautify.frameWidth;
                    beautify.frameWidth = width;
                    beautify.frameHeight = height;
                }

                // A pending face-count request from getFaceNum is answered here, from the
                // upright CPU image, when the effect renderer was not working; faceNumRequested is
                // cleared after the listener is notified.
                if (beautify.faceNumRequested) {
                    int faceNum = beautify.effectRender.getFaceNumNone(width, height, 1,
                            beautify.scratchBuffer);
                    beautify.listener.onEvent(faceNum);
                    beautify.faceNumRequested = false;
                }
                // closed is read once so the frame fill and the mirroring decision use the same
                // value.
                boolean closed = beautify.closed;
                boolean effectRenderWorking = beautify.effectRender.isEffectRenderWorking();
                // changeImageRender is true only on a frame where the renderer's working state
                // differs from the previous frame. On-off-on would give true, true, true, while
                // on-on gives false the second time.
                boolean changeImageRender = writer.lastEffectRenderWorking != effectRenderWorking;
                writer.lastEffectRenderWorking = effectRenderWorking;

                if (effectRenderWorking) {
                    // Smoothing is applied on the CPU before the GPU path only when a strength is
                    // set; smoothStrength is kept in the range -100..0.
                    if (beautify.smoothStrength != 0) {
                        AutoToucherWrapper.bigo_touchimageWithStrength(beautify.scratchBuffer, width, height, 2,
                                beautify.smoothStrength);
                    }
                    // outputFrame is filled under pullLock. The last argument is false because
                    // smoothing already ran on the CPU just above.
                    beautify.pullLock.lock();
                    try {
                        writer.fillFrame(beautify.outputFrame,
                                timestamp,
                                width,
                                height,
                                closed,
                                false);
                        beautify.outputFrame.changeRenderAndCpu = changeImageRender;

                    } finally {
                        beautify.pullLock.unlock();
                    }

                    // Mirroring is applied only when mirrored is set and closed is not. After the
                    // render request, rendered marks that the result must be waited for.
                    beautify.effectRender.setImageMirrored(beautify.mirrored && !closed);
                    beautify.effectRender.requestRender();
                    rendered = true;
                } else {
                    // Without the renderer, the frame goes into inputFrame under pushLock, flagged
                    // for smoothing when a strength is set. frameAvailable is signalled for any
                    // thread waiting on it.
                    beautify.pushLock.lock();
                    try {
                        FrameInfo inputFrame = beautify.inputFrame;
                        writer.fillFrame(inputFrame,
                                timestamp,
                                width,
                                height,
                                closed,
                                beautify.smoothStrength != 0);
                        beautify.frameAvailable.signal();
                    } finally {
                        beautify.pushLock.unlock();
                    }
                }
            }
        } finally {
            beautify.lock.unlock();
        }
        if (rendered) {
            // Only the renderer path waits here. A frame marked skipped also ends the loop without
            // isNew being set.
            beautify.pushLock.lock();
            // Blocks on condition frameAvailable until the processed frame is marked new or skipped.
            // releaseBeautyResource sets isNew and signals all waiters so this loop cannot wait
            // forever. Interrupts are swallowed and the loop re-checks.
            while (!beautify.inputFrame.isNew) {
                if (!beautify.inputFrame.isSkipped) {
                    Logger.logDebug("BIGOBeautify", "[onDrawFrame] wait for frameToBeProcessed.isNew.");
                    try {
                        beautify.frameAvailable.await();
                    } catch (InterruptedException x) {
                        x.printStackTrace();
                    }
                    continue;
                }
                break;
            }
            beautify.pushLock.unlock();
            // transformKeys[1] records whether this frame took the renderer path and waited for
            // its result.
            beautify.config.setParam(2, BeautifyConfig.transformKeys[1],
                    Boolean.toString(true));
        } else {
            beautify.config.setParam(2, BeautifyConfig.transformKeys[1],
                    Boolean.toString(false));
        }

        // The caller's working buffer spareBuffer and the processed frame buffer are exchanged so neither is
        // copied. isNew is cleared so the next frame waits again.
        byte[] inputBuff = beautify.spareBuffer;
        beautify.spareBuffer = beautify.inputFrame.data;
        beautify.inputFrame.data = inputBuff;
        beautify.inputFrame.isNew = false;
        // If the exchange brought back no buffer, the step is recorded as "error", reported, and
        // the caller's data is left as it was.
        if (beautify.spareBuffer == null) {
            Logger.logError("BIGOBeautify", "[onDrawFrame] bigobeautify is not work! myData is null.");
            beautify.config.setParam(2, BeautifyConfig.transformKeys[2], "error");
            if (beautify.observer != null) {
                beautify.config.reportParams(beautify.observer);
            }
            return;
        }else{
        	beautify.config.setParam(2, BeautifyConfig.transformKeys[2], "succ");
        }

        // The same smoothStrength field serves as strength for both smoothing calls.
        if (beautify.inputFrame.needSmoothTouched) {
            AutoToucherWrapper.bigo_touchimageWithStrength(beautify.spareBuffer,
                    beautify.frameWidth, beautify.frameHeight, 2, beautify.smoothStrength);
        }
        byte[] result;
        byte[] frameBuff = beautify.spareBuffer;
        int width = beautify.frameWidth;
        int height = beautify.frameHeight;
        // This undoes the earlier turn: a reversed quarter turn now uses rotate90 where the
        // forward step used rotate270, and a 180 frame is flipped back. frameWidth and frameHeight
        // already hold the upright size, so swapping them restores the camera size, e.g. 480x640
        // back to 640x480.
        if (beautify.noQuarterTurn) {
            result = frameBuff;
            if (beautify.reversed) {
                VideoTransform.upsideDownYv12(frameBuff, width, height);
            }
        } else {
            result = new byte[width * height * 3 / 2];
            if (beautify.reversed) {
                AutoToucherWrapper.bigo_rotate90(result, frameBuff, width, height);
            } else {
                AutoToucherWrapper.bigo_rotate270(result, frameBuff, width, height);
            }
            width = beautify.frameHeight;
            height = beautify.frameWidth;
        }
        byte[] outData;
        // NV21 is restored in place. RGBA needs a new array of width times height times 4 bytes,
        // so 640x480 gives 1228800. Any other format leaves outData null and is recorded as an
        // error.
        if (beautify.pixelFormat !=
                BIGOBeautify.PixelFormat.I420.intValue()) {
            if (beautify.pixelFormat ==
                    BIGOBeautify.PixelFormat.NV21.intValue()) {
                VideoTransform.convert420ptoNv21(result, width, height);
                outData = result;
            } else if (beautify.pixelFormat ==
                    BIGOBeautify.PixelFormat.RGBA.intValue()) {
                byte[] resultI420 = result;
                ByteBuffer resultRGBA = ByteBuffer.wrap(new byte[(width * height * 4)]);
                AutoToucherWrapper.bigo_yuv420ToRgba(resultRGBA, resultI420, width, height,
                        1, 709);
                outData = resultRGBA.array();
            } else {
                outData = null;
            }
        } else {
            outData = result;
        }
        if (outData != null) {
            // Copies outData.length bytes over the start of the caller's array, and
            // transformKeys[3] records success.
            System.arraycopy(outData, 0, data, 0, outData.length);
            beautify.config.setParam(2, BeautifyConfig.transformKeys[3], "succ");
        } else {
            beautify.config.setParam(2, BeautifyConfig.transformKeys[3], "error");
            Logger.logError("BIGOBeautify", "[onDrawFrame] bigobeautify is not work! outData is null.");
        }
        beautify.config.setParam(1, BeautifyConfig.frameInfoKeys[7], Integer.toString(data.length));
        // One report per processed frame is sent to the observer when one is set.
        if (beautify.observer != null) {
            beautify.config.reportParams(beautify.observer);
        }
    }

    @Override
    public void releaseBeautyResource() {
    	BIGOBeautify beautify = beautifier;
        // The frame lock is held throughout, taken before pushLock as onDrawFrame takes them, so a
        // frame being processed never finds its buffers released midway.
        beautifier.lock.lock();
        try {
            // Under pushLock, the frame is marked new with endSignal set and every waiter is woken, so a
            // thread blocked in onDrawFrame can leave its wait loop.
            beautifier.pushLock.lock();
            try {
                beautifier.inputFrame.clear();
                beautifier.inputFrame.endSignal = true;
                beautifier.inputFrame.isNew = true;
                beautifier.frameAvailable.signalAll();
                // Dropping the buffers makes the next onDrawFrame allocate a fresh scratch buffer,
                // since a null buffer fails the size check.
                beautifier.spareBuffer = null;
                beautifier.scratchBuffer = null;
            } finally {
                beautifier.pushLock.unlock();
            }
            Logger.logInfo("BIGOBeautify","releaseEffectRender");
            // Clearing effectInitialized makes the next filter, skin-white, sticker or face-count
            // call run initEffectRender again. The renderer is released with the paused flag that
            // the first frame after a reset set.
            beautifier.effectInitialized = false;
            beautifier.effectRender.release(beautify.paused);
            BIGOBeautify.FrameWriter writer = beautifier.frameWriter;
            // Resets the writer so the next session scans for empty frames again and re-runs the
            // first-frame step when frameCounter is 1.
            writer.ready = false;
            writer.frameCounter = 1;
            writer.timestamp = 0L;
            writer.buffer = null;
            writer.fpsPrinter = null;
            writer.lastEffectRenderWorking = false;
        } finally {
            beautifier.lock.unlock();
        }

    }
    /**
     * Returns an empty array and only logs the arguments it was called with.
     */
    @NotNull
    @Override
    public byte[] getVideoFrameData(int genSeq, @Nullable Long now) {
        Log.d(LOG_TAG, " beuty not impl getVideoMetricData() called with: genSeq = [" + genSeq + "], now = [" + now + "]");
        return new byte[0];
    }

    @Override
    public float getFrameRate() {
        // Always reports a frame rate of 0.
        return 0;
    }

    /**
     * Inner observer that holds the draw-frame callback given to setDrawFrameCallback. It is the
     * object passed to reportParams in onDrawFrame.
     */
    public class DrawFrameListener implements BIGOBeautify.Observer {

        public BigoBeautifyDrawFrameCallback callback = null;

        public DrawFrameListener(BigoBeautifyDrawFrameCallback callback) {
            this.callback = callback;
        }
    }
}
