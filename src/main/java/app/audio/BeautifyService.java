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
import sg.bigo.opensdk.utils.VideoEncoderConfiguration$VideoResolutionConfigType;

public class BeautifyService implements VideoEngine, BIGOBeautify.w {

    public static final String LOG_TAG = Constants.getLogTag(BeautifyService.class);
    public static final int DEFAULT_RESOLUTION_TYPE =
            VideoEncoderConfiguration$VideoResolutionConfigType.Resolution_1User_high.getValue();

    public BIGOBeautify beautifier;

    public final Set<SwitchCallback> listeners = new HashSet<>();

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

    @Override public boolean joinChannel(ChannelInfo2 channelInfo) {
        return false;
    }

    @Override public void leaveChannel() {
        if (beautifier != null) {
            Logger.logInfo("BIGOBeautify", "VideoSdk stop service 2");
            Logger.setFileLogEnabled(false);
        }else {
        	throw new NullPointerException();
        }
    }

    @Override public void joinChannel(ChannelJoinInfo channelJoinInfo) {

    }

    @Override public void setPlayoutMode(int i) {
    }

    @Override public void setPublishMode(int i) {}

    @Override public void setRenderView(ByteBuffer byteBuffer) {
    }

    @Override public void setRenderView(GLSurfaceView glSurfaceView) {
    }

    @Override public void setSwitchListener(SwitchCallback switchCallback) {
        if (switchCallback != null) {
            listeners.add(switchCallback);
        }
    }

    @Override public void updateRenderInfos(@NonNull Map<Integer, VideoRenderInfo> map, short s,
            short h) {
    }

    @Override public void setWatermarkBitmap(Bitmap bitmap, int i, int h) {
    }

    @Override public void setMediaSideCallback(BigoMediaSideCallback bigoMediaSideCallback) {
    }

    @Override public void startPreview() {

    }

    @Override public void stopPreview() {

    }

    @Override public void setClientRole(int i) {
    }

    @Override public void muteLocalVideoStream(boolean b) {

    }


    @Override public void muteAllRemoteVideoStreams(boolean b) {
    }

    @Override public void muteRemoteVideoStream(long l, boolean b) {
    }

    @Override public void setRemoteMediaState(long l, boolean b, int i) {
    }

    @Override public void setRemoteStreamType(long l, int i) {
    }

    @Override public void setDefaultMuteAllRemoteVideoStreams(boolean b) {
    }

    @Override public void switchCamera() {

    }

    @Override public void setLocalVideoMirrorMode(int i) {
    }

    @Override
    public void setOrientation(LorleliaOrientation lorleliaOrientation) {

    }

    @Override
    public void setVideoEncodeMode(int mode) {

    }

    @Override
    public void onActivityResume() {
        boolean debugEnabled = Constants.DEBUG_ENABLED;
        if (beautifier != null) {
            Logger.setFileLogEnabled(debugEnabled);
        }else{
        	throw new NullPointerException();
        }
    }

    @Override
    public void onActivityPause() {

        try {
            BIGOBeautify beautify = beautifier;
            if (beautify == null) {
                throw new NullPointerException();
            }
            Logger.logInfo("BIGOBeautify","YYVideo release resident");
            if (!beautify.z_4) {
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

    @Override public void enableBeautyMode(boolean b) {
    }

    @Override public void setBeautifyStrength(int i) {
    	BIGOBeautify beautify = beautifier;
        if (beautify != null) {
            int smoothLevel = i;
            // Positive input is negated so that strength 30 and -30 both give a = -30. The value
            // is then clamped to -100..0, and the stored param is the positive value again.
            if (smoothLevel > 0) {
                smoothLevel = -smoothLevel;
            }
            beautify.a = Math.min(Math.max(smoothLevel, -100), 0);
            beautify.F.setParam(0, BeautifyConfig.touchParamKeys[0], Integer.toString(-beautify.a));
            Logger.logInfo("BIGOBeautify","setBeautifyStrength.  smooth = " + beautify.a);
        }else{
        	throw new NullPointerException();
        }
    }

    @Override public void setVideoRateArrays(int[] iArr, int[] iArr2, int[] iArr3, int[] iArr4,
            int[] iArr5, int[] iArr6, int[] iArr7) {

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

    @Override public boolean snapshot(int i, OutputStream outputStream) {
        return false;
    }

    @Override public boolean isCameraTorchSupported() {
        return false;
    }

    @Override public void setCameraTorchOn(boolean b) {

    }

    @Override public boolean isConnected() {
        XlogFacade.info(LOG_TAG,"VideoService bindService.");
        BIGOBeautify beautify = beautifier;
        // Marking the sdk as created (z_4) is done under the beautifier's monitor. Throws if no
        // context was kept, and creating it a second time only logs.
        synchronized (beautify) {
            if (beautify.v_2 == null) {
                throw new IllegalStateException(
                        "context==null when bind(),plz re-create YYVideo with context");
            }
            if (beautify.z_4) {
                Logger.logDebug("BIGOBeautify", "sdk has been created...");
            } else {
                beautify.z_4 = true;
            }
        }
        if (beautifier != null) {
            Logger.setFileLogEnabled(false);
        }else{
        	throw new NullPointerException();
        }
        return true;
    }

    @Override public String getVersion() {
        StringBuilder infoBuilder = new StringBuilder();
        infoBuilder.append("----------Video statistics----------\n");
        return infoBuilder.toString();
    }

    @Override public Map<String, Object> getVideoStats() {
        return new HashMap<>();
    }

    @Override public void setBeautifyBigEye(int value) {
    	beautifier.z(value, -1);
    }

    @Override public void setBeautifyThinFace(int value) {
    	beautifier.z(-1, value);
    }

    @Override public void setBeautifyFilter(String lutImgPath, int progress) {
    	BIGOBeautify beautify = beautifier;
        // The effect renderer is created lazily (H false) before any call that uses y.
        if (!beautify.H) {
            beautify.z();
        }
        beautify.y.updateLutParam(EffectRender.lutProcessType.FILTER, lutImgPath, progress);
        Logger.logInfo("setFilterProgress","lutImgPath:" + lutImgPath + " ,progress:" + progress);
    }

    @Override public void setSticker(String materialDir) {
        // A null or empty directory unloads the current sticker instead of loading one.
        if (materialDir == null || materialDir.isEmpty()) {
            BIGOBeautify beautify = beautifier;
            beautify.y.unloadMaterial();
            beautify.F.setParam(0, BeautifyConfig.touchParamKeys[4], "null");
            Logger.logInfo("BIGOBeautify", "unloadMaterial.");
        } else {
        	BIGOBeautify beautify = beautifier;
            if (!beautify.H) {
                beautify.z();
            }
            beautify.y.loadStickerMaterial(materialDir);
            Logger.logInfo("BIGOBeautify","loadStickerMaterial, materialDir:" + materialDir);
        }
    }

    @Override
    public void getFaceNum() {
    	BIGOBeautify beautify = beautifier;
        if (!beautify.H) {
            beautify.z();
        }
        if (beautify.y.isEffectRenderWorking()) {
            int result = beautify.y.getFaceNumRender();
            beautify.h.onIntEvent(result);
        } else {
            // The renderer is not running, so the request is flagged in J and answered on the next
            // processed frame in onDrawFrame.
            beautify.J = true;
        }
    }

    @Override public void setBeautifySkinWhite(String lutImgPath, int progress) {
        BIGOBeautify beautify = beautifier;
        if (!beautify.H) {
            beautify.z();
        }
        beautify.y.enableLutBeautify(true);
        beautify.y.updateLutParam(EffectRender.lutProcessType.FACE_BEAUTIFY, lutImgPath, progress);
        beautify.F.setParam(0, BeautifyConfig.touchParamKeys[1], Integer.toString(progress));
        Logger.logInfo("setWhitenProgress","lutImgPath:" + lutImgPath + " ,progress:" + progress);
    }

    @Override
    public void enableVenusEngine(String str) {
    	BIGOBeautify beautify = beautifier;
        Context context = beautify.v_2;
        if (context != null) {
            beautify.y.enableVenusEngine(context, str, str);
        }
    }

    @Override
    public void setAllVideoMaxEncodeParams(int l1, int l2) {
    }

    @Override
    public void setFaceNumListener(BeautifyEvents.IntEventListener listener) {
        if (listener != null) {
            beautifier.h = listener;
        }
    }

    @Override
    public void setDrawFrameCallback(BigoBeautifyDrawFrameCallback callback) {
        DrawFrameListener observer = null;
        XlogFacade.info(LOG_TAG,"BeautifyService setBigoDrawFrameCallback ");
        if (callback != null) {
            observer = new DrawFrameListener(callback);
        }
        // A null callback clears the observer, which stops parameter reports.
        beautifier.I = observer;
    }

    @Override
    public void onDrawFrame(byte[] data, int pixelFormat, int cameraRawWidth, int cameraRawHeight, int cameraOrientation) {
        int skipCount;

        BIGOBeautify beautify = beautifier;
        beautify.o = pixelFormat;
        beautify.m = cameraRawWidth;
        beautify.n = cameraRawHeight;
        beautify.p = cameraRawWidth;
        beautify.q = cameraRawHeight;
        int displayRotation = 0;
        try {
            displayRotation = ((WindowManager) beautify.v_2.getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        } catch (Exception e) {
            Logger.logErrorWithThrowable("BIGOBeautify", "failed to get default display rotation",
                    e);
        }
        int backup = 0;
        switch (displayRotation) {
            case Surface.ROTATION_0:
                backup = 0;
                break;
            case Surface.ROTATION_90:
                backup = 90;
                break;
            case Surface.ROTATION_180:
                backup = 180;
                break;
            case Surface.ROTATION_270:
                backup = 270;
                break;
        }
        if (beautify.D) {
            // Mirror state D decides whether the display rotation is added to the camera
            // orientation or subtracted from it. For example, camera 270 with display 90 gives 0
            // when D is set and 180 when it is not. The +360 keeps the result non-negative.
            skipCount = (cameraOrientation + backup) % 360;
        } else {
            skipCount = (cameraOrientation - backup + 360) % 360;
        }
        beautify.r = skipCount;
        // B means the frame needs no 90/270 rotation, and C means it needs flipping or the
        // opposite quarter turn. Any value other than these four multiples of 90 leaves B and C as
        // they were.
        if (skipCount == 0) {
            beautify.B = true;
            beautify.C = false;
        } else if (skipCount == 90) {
            beautify.B = false;
            beautify.C = false;
        } else if (skipCount == 180) {
            beautify.B = true;
            beautify.C = true;
        } else if (skipCount == 270) {
            beautify.B = false;
            beautify.C = true;
        }

        beautify.F.setParam(1,
                BeautifyConfig.frameInfoKeys[0],
                Integer.toString(beautify.o));
        beautify.F.setParam(1,
                BeautifyConfig.frameInfoKeys[1],
                Integer.toString(beautify.r));
        beautify.F.setParam(1,
                BeautifyConfig.frameInfoKeys[2],
                Integer.toString(beautify.m));
        beautify.F.setParam(1,
                BeautifyConfig.frameInfoKeys[3],
                Integer.toString(beautify.n));
        beautify.F.setParam(1,
                BeautifyConfig.frameInfoKeys[6],
                Integer.toString(data.length));

        byte[] inputImage = null;
        BIGOBeautify.u writer = beautify.x;
        // Sized for a 4:2:0 planar frame: full-size luma plus two quarter-size chroma planes, so
        // 640x480 gives 460800 bytes. The buffer is only regrown, never shrunk, so a larger
        // earlier frame keeps its allocation.
        int total = writer.a.m * writer.a.n * 3 / 2;
        if (writer.a.k == null ||
                writer.a.k.length < total) {
        	writer.a.k =
                    new byte[total];
            Logger.logInfo( "BIGOBeautify", "init cameraBufData, mCameraRawWidth:" +
                    writer.a.m + "  mCameraRawHeight" +
                    writer.a.n);
        }
        if (writer.a.o ==
                BIGOBeautify.PixelFormat.I420.intValue()) {
            // Copies exactly total bytes, so data must hold at least m*n*3/2 bytes or arraycopy
            // throws.
            System.arraycopy(data, 0, writer.a.k, 0, total);
            inputImage = writer.a.k;
        } else if (writer.a.o ==
                BIGOBeautify.PixelFormat.NV21.intValue()) {
            System.arraycopy(data, 0, writer.a.k, 0, total);
            VideoTransform.convertNv21toYuv420p(
                    writer.a.k,
                    writer.a.m,
                    writer.a.n);
            inputImage = writer.a.k;
        } else if (writer.a.o ==
                BIGOBeautify.PixelFormat.RGBA.intValue()) {
            // RGBA input is converted straight into the cached buffer rather than copied first,
            // with 709 passed as the colour matrix.
            VideoTransform.convertRGBAto420p(
                    writer.a.k,
                    data,
                    writer.a.m,
                    writer.a.n,
                    true, 709);
            inputImage = writer.a.k;
        }
        // Any pixel format other than I420, NV21 or RGBA leaves inputImage null; the frame is
        // reported as an error and data is returned untouched.
        if (inputImage == null) {
            Logger.logError("BIGOBeautify",
                    "[onDrawFrame] bigobeautify is not work! inputImage is not in (yuv420p,nv21,rgba).");
            beautify.F.setParam(2,
                    BeautifyConfig.transformKeys[0], "error");
            if (beautify.I != null) {
                beautify.F.reportParams(beautify.I);
            }
            return;
        } else {
            beautify.F.setParam(2,
                    BeautifyConfig.transformKeys[0], "succ");
        }
        writer = beautify.x;
        if (writer.a.w) {
            writer.v.printFps();
        }
        // The g lock guards the cached camera buffer and its dimensions while they are rotated and
        // swapped below; it is released in the finally even when the frame is skipped.
        writer.a.g.lock();

        boolean rendered = false;
        try {
            processFrame:
            {
                long timestamp = writer.x;
                // The counter stops at 11, so the y(writer.a, true) call runs once, on the first
                // frame after release resets the counter to 1.
                if (writer.y <= 10) {
                    if (writer.y == 1) {
                        BIGOBeautify.y(writer.a, true);
                    }
                    writer.y++;
                }

                // skip frames until the camera delivers a non-empty image
                if (!writer.z) {
                    boolean blackFrame = true;
                    // The scan bound uses q*p while the buffer was sized from m*n; these are the
                    // same on the first pass because onDrawFrame sets p and q equal to m and n.
                    for (int i = 0; i < writer.a.q * writer.a.p; i++) {
                        if (writer.a.k[i] == 0) continue;
                        blackFrame = false;
                        break;
                    }
                    if (blackFrame) {
                        for (int i = writer.a.q * writer.a.p;
                             i < writer.a.k.length; i++) {
                            if (writer.a.k[i] == -128) continue;
                            blackFrame = false;
                            break;
                        }
                    }
                    boolean allZerosUV = true;
                    for (int i = writer.a.q * writer.a.p;
                         i < writer.a.k.length; i++) {
                        if (writer.a.k[i] == 0) continue;
                        allZerosUV = false;
                        break;
                    }
                    if (blackFrame || allZerosUV) {
                        // Leaving the block here skips rendering, so rendered stays false and the
                        // frame continues to the exchange step below without a new result.
                        break processFrame;
                    }
                    writer.z = true;
                }
                int width = writer.a.p;
                int height = writer.a.q;

                // Counts mostly dark frames (block size 32, 95 percent threshold) against normal
                // ones in the t and A counters.
                if (AutoToucherWrapper.IsBlackFrame(writer.a.k,
                        width,
                        height,
                        32,
                        0.95f)) {
                    writer.a.t.incrementAndGet();
                } else {
                    writer.a.A.incrementAndGet();
                }

                if (writer.a.B) {
                    if (writer.a.C) {
                        VideoTransform.upsideDownYv12(writer.a.k, width, height);
                    }
                } else {
                    // The scratch buffer is reused across frames and reallocated only when the
                    // frame size changes.
                    if (writer.w == null ||
                            writer.w.length != width * height * 3 / 2) {
                        writer.w = new byte[width * height * 3 / 2];
                    }
                    if (writer.a.C) {
                        // When B is false the frame is rotated by 90 or 270 degrees into the
                        // scratch buffer, depending on C. The two buffers are then swapped, and
                        // width and height are exchanged to match the rotated image.
                        AutoToucherWrapper.bigo_rotate270(writer.w, writer.a.k, width,
                                height);
                    } else {
                        AutoToucherWrapper.bigo_rotate90(writer.w, writer.a.k, width,
                                height);
                    }
                    byte[] temp = writer.w;
                    writer.w = writer.a.k;
                    writer.a.k = temp;
                    width = writer.a.q;
                    height = writer.a.p;
                    writer.a.p = width;
                    writer.a.q = height;

                    // A pending face-count request from getFaceNum is answered here, from the
                    // rotated CPU image, when the effect renderer was not working; the z(writer.a,
                    // false) call comes after the listener is notified.
                    if (writer.a.J) {
                        int faceNum = writer.a.y.getFaceNumNone(width, height, 1,
                                writer.a.k);
                        writer.a.h.onIntEvent(faceNum);
                        BIGOBeautify.z(writer.a, false);
                    }
                }
                boolean closed = writer.a.E;
                boolean effectRenderWorking = writer.a.y.isEffectRenderWorking();
                // Records whether the effect renderer switched on or off since the last frame, so
                // the frame can carry changeRenderAndCpu.
                boolean changeImageRender = writer.u != effectRenderWorking;
                writer.u = effectRenderWorking;

                if (effectRenderWorking) {
                    // Smoothing is applied on the CPU before the GPU path only when a strength is
                    // set; a is kept in the range -100..0.
                    if (writer.a.a != 0) {
                        AutoToucherWrapper.bigo_touchimageWithStrength(writer.a.k, width, height, 2,
                                writer.a.a);
                    }
                    writer.a.d.lock();
                    try {
                        writer.z(writer.a.c,
                                timestamp,
                                width,
                                height,
                                closed,
                                false);
                        writer.a.c.changeRenderAndCpu = changeImageRender;

                    } finally {
                        writer.a.d.unlock();
                    }

                    writer.a.y.setImageMirrored(writer.a.D && !closed);
                    writer.a.y.requestRender();
                    rendered = true;
                } else {
                    writer.a.e.lock();
                    try {
                        FrameInfo inputFrame = writer.a.b;
                        writer.z(inputFrame,
                                timestamp,
                                width,
                                height,
                                closed,
                                writer.a.a != 0);
                        writer.a.i.signal();
                    } finally {
                        writer.a.e.unlock();
                    }
                }
            }
        } finally {
            writer.a.g.unlock();
        }
        if (rendered) {
            beautify.e.lock();
            // Blocks on condition i until the processed frame is marked new or skipped.
            // releaseBeautyResource sets isNew and signals all waiters so this loop cannot wait
            // forever. Interrupts are swallowed and the loop re-checks.
            while (!beautify.b.isNew) {
                if (!beautify.b.isSkipped) {
                    Logger.logDebug("BIGOBeautify", "[onDrawFrame] wait for frameToBeProcessed.isNew.");
                    try {
                        beautify.i.await();
                    } catch (InterruptedException x) {
                        x.printStackTrace();
                    }
                    continue;
                }
                break;
            }
            beautify.e.unlock();
            beautify.F.setParam(2, BeautifyConfig.transformKeys[1],
                    Boolean.toString(true));
        } else {
            beautify.F.setParam(2, BeautifyConfig.transformKeys[1],
                    Boolean.toString(false));
        }

        // The caller's working buffer l and the processed frame buffer are exchanged so neither is
        // copied. isNew is cleared so the next frame waits again.
        byte[] inputBuff = beautify.l;
        beautify.l = beautify.b.data;
        beautify.b.data = inputBuff;
        beautify.b.isNew = false;
        if (beautify.l == null) {
            Logger.logError("BIGOBeautify", "[onDrawFrame] bigobeautify is not work! myData is null.");
            beautify.F.setParam(2, BeautifyConfig.transformKeys[2], "error");
            if (beautify.I != null) {
                beautify.F.reportParams(beautify.I);
            }
            return;
        }else{
        	beautify.F.setParam(2, BeautifyConfig.transformKeys[2], "succ");
        }

        // The same a field serves as strength for both smoothing calls.
        if (beautify.b.needSmoothTouched) {
            AutoToucherWrapper.bigo_touchimageWithStrength(beautify.l,
                    beautify.p, beautify.q, 2, beautify.a);
        }
        byte[] result;
        byte[] frameBuff = beautify.l;
        int width = beautify.p;
        int height = beautify.q;
        // This undoes the input orientation with the opposite rotation (90 and 270 are swapped
        // compared with the input step), and it swaps width and height back.
        if (beautify.B) {
            result = frameBuff;
            if (beautify.C) {
                VideoTransform.upsideDownYv12(frameBuff, width, height);
            }
        } else {
            // For I420 and NV21, the output written back is the same size as the input. RGBA
            // output is width*height*4 bytes, so data must be at least that large for the
            // arraycopy.
            result = new byte[width * height * 3 / 2];
            if (beautify.C) {
                AutoToucherWrapper.bigo_rotate90(result, frameBuff, width, height);
            } else {
                AutoToucherWrapper.bigo_rotate270(result, frameBuff, width, height);
            }
            width = beautify.q;
            height = beautify.p;
        }
        byte[] outData;
        if (beautify.o !=
                BIGOBeautify.PixelFormat.I420.intValue()) {
            if (beautify.o ==
                    BIGOBeautify.PixelFormat.NV21.intValue()) {
                VideoTransform.convert420ptoNv21(result, width, height);
                outData = result;
            } else if (beautify.o ==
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
            System.arraycopy(outData, 0, data, 0, outData.length);
            beautify.F.setParam(2, BeautifyConfig.transformKeys[3], "succ");
        } else {
            beautify.F.setParam(2, BeautifyConfig.transformKeys[3], "error");
            Logger.logError("BIGOBeautify", "[onDrawFrame] bigobeautify is not work! outData is null.");
        }
        beautify.F.setParam(1, BeautifyConfig.frameInfoKeys[7], Integer.toString(data.length));
        if (beautify.I != null) {
            beautify.F.reportParams(beautify.I);
        }
    }

    @Override
    public void releaseBeautyResource() {
    	BIGOBeautify beautify = beautifier;
        // Under lock e, the frame is marked new with endSignal set and every waiter is woken, so a
        // thread blocked in onDrawFrame can leave its wait loop.
        beautifier.e.lock();
        try {
            beautifier.b.clear();
            beautifier.b.endSignal = true;
            beautifier.b.isNew = true;
            beautifier.i.signalAll();
            beautifier.l = null;
            beautifier.k = null;
        } finally {
            beautifier.e.unlock();
        }
        Logger.logInfo("BIGOBeautify","releaseEffectRender");
        beautifier.H = false;
        beautifier.y.release(beautify.u);
        BIGOBeautify.u writer = beautifier.x;
        // Resets the writer so the next session scans for empty frames again and re-runs the
        // first-frame step when y is 1.
        writer.z = false;
        writer.y = 1;
        writer.x = 0L;
        writer.w = null;
        writer.v = null;
        writer.u = false;

    }
    @NotNull
    @Override
    public byte[] getVideoFrameData(int genSeq, @Nullable Long now) {
        Log.d(LOG_TAG, " beuty not impl getVideoMetricData() called with: genSeq = [" + genSeq + "], now = [" + now + "]");
        return new byte[0];
    }

    @Override
    public float getFrameRate() {
        return 0;
    }

    public class DrawFrameListener implements BIGOBeautify.x {

        public BigoBeautifyDrawFrameCallback callback = null;

        public DrawFrameListener(BigoBeautifyDrawFrameCallback callback) {
            this.callback = callback;
        }
    }
}
