/*
 * Wraps a native effects engine for camera frames and routes its callbacks back into Java. The
 * first getInstance call starts a shared event thread and checks that two shared pbuffer GL
 * contexts can be created and made current. If that check fails, native effects are turned off. It
 * then builds the singleton, which registers a weak reference to itself with the native side, and
 * restores whatever EGL context was current before. Native code calls back through the static
 * postEventFromNative, getAudioVolumeFromNative and postErrorReportFromNative methods. Sound,
 * masquerade and hair-colour events are passed to listeners held through weak references, so they
 * are lost once a listener is collected.
 */
package com.lorlator.mobile.venus;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.lorlator.mobile.sharedcontext.ContextManager;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

@Keep
public class VenusEffectService {
    public static final String TAG = "VenusEffectService";

    public static final int TYPE_STICKER = 1;
    public static final int TYPE_GESTURE = 2;

    public static final int SEGMENT_TYPE_FOR_STICKER = 1;
    public static final int SEGMENT_TYPE_FOR_HAIR = 2;

    // for switchInterface
    public static final String INTERFACE_KEY_RECORDING_PAGE = "recording";
    public static final String INTERFACE_KEY_EDITING_PAGE = "editing";

    // messages posted from native
    public static final int MSG_LOAD_SOUND = 1;
    public static final int MSG_PLAY_SOUND = 2;
    public static final int MSG_STOP_SOUND = 3;
    public static final int MSG_UNLOAD_SOUND = 4;
    public static final int MSG_RESUME_SOUND = 5;
    public static final int MSG_PAUSE_SOUND = 6;
    public static final int MSG_FADING_SOUND = 7;

    public static final int MSG_MASQUERADE = 11;
    public static final int MSG_HAIR_COLOR_STICKER = 21;

    static {
        // Loaded when the class initializes, so every native method declared below needs these
        // libraries to be present in the APK.
        System.loadLibrary("c++_shared");
        System.loadLibrary("sdkLog");
        System.loadLibrary("sharedcontext");
        System.loadLibrary("venus");
    }

    // event msg handler
    public EventHandler mEventHandler = new EventHandler(this, sEventThread.getLooper());
    public static HandlerThread sEventThread;

    /**
     * Set by disableVenus; once true, a getInstance call that has not yet built the singleton
     * skips the GL context probe and closes the native side again.
     */
    public static boolean sSharedContextFail = false; // 共享context创建失败
    public static boolean sMatchWanted = true;
    public static int sTryTime = 0;
    public static int sOkTime = 0;
    public static int sOnlineCore = 0;
    public static int sTotalCore = 0;
    public static int sVenusCore = 0;
    public static int[] sFailReason;

    /**
     * Sizes the probe array in getInstance: this many pbuffer contexts must be created and made
     * current in turn for the probe to succeed.
     */
    public static final int RESERVE_SHARED_CONTEXT_NUM = 2;
    public static final boolean CONFIG_RESERVE_SHARED = true;

    public static final int TEXVIEW_LYRIC = 0;
    public static final int TEXVIEW_QUOTATION = 1;

    public static void setPreCreateCallback(PreCreateCallback callback) {
        sPreCreateCallback = callback;
    }

    public static PreCreateCallback sPreCreateCallback = null;

    /**
     * volatile so the unsynchronized first null check in getInstance sees a fully published
     * service.
     */
    public static volatile VenusEffectService sInstance = null;

    public static boolean hasInstance() {
        return sInstance != null;
    }

    /**
     * Double-checked locking builds the singleton once, but the face engine init at the end runs
     * on every call, including calls that only return the existing instance.
     */
    public static VenusEffectService getInstance() {
        if (sInstance == null) {
            synchronized (VenusEffectService.class) {
                if (sInstance == null) {
                    sEventThread = new HandlerThread(TAG);
                    sEventThread.start();

                    if (!sSharedContextFail) {
                        EGL10 egl = (EGL10)EGLContext.getEGL();
                        // The current EGL context, display and surfaces are captured here because
                        // the probe loop makes its own contexts current; they are restored after
                        // construction.
                        EGLContext glContext = egl.eglGetCurrentContext();
                        long[] shareContext = new long[RESERVE_SHARED_CONTEXT_NUM];
                        EGLDisplay display = egl.eglGetCurrentDisplay();
                        EGLSurface readSurface = egl.eglGetCurrentSurface(EGL10.EGL_READ);
                        EGLSurface drawSurface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);

                        if (glContext != EGL10.EGL_NO_CONTEXT) {
                            Log.e(TAG, "[getInstance] create venus on non-GLContext thread ");
                        } else {
                            Log.e(TAG, "[getInstance] create venus on GLContext thread " + Thread.currentThread().getName());
                        }

                        // TEST if openGL context creating is ready
                        boolean success = true;
                        // Example with two slots: context 0 is created and made current and
                        // stored, then context 1 fails makeCurrent, so it is released,
                        // shareContext[1] stays 0 and success becomes false.
                        for (int i = 0; i < shareContext.length; i++) {
                            long context = ContextManager.createSharedPbufferContext(4, 4);
                            boolean result = (context != 0);
                            result = result && (ContextManager.makeCurrent(context) == EGL10.EGL_SUCCESS);

                            if (!result) {
                                ContextManager.releaseSharedContext(context);
                                success = false;
                                break;
                            }
                            shareContext[i] = context;
                        }
                        if (!success) {
                            Log.e(TAG, "[getInstance][TEST] create shared context fail");
                            // Construction continues after disabling, so a service is still
                            // returned when the probe fails.
                            disableVenus();
                        } else {
                            Log.e(TAG, "[getInstance][TEST] create shared context ok ");
                        }

                        // Called unconditionally in both branches, before setVenusContext and
                        // before construction, so setPreCreateCallback must have been called
                        // before the first getInstance.
                        sPreCreateCallback.run();

                        setVenusContext(ContextManager.isGLES30Enabled());

                        VenusEffectService service = new VenusEffectService();

                        // 释放临时的sharedcontext
                        for (int i = 0; i < shareContext.length; i++) {
                            if (shareContext[i] != 0) {
                                ContextManager.releaseSharedContext(shareContext[i]);
                            }
                        }

                        // Puts back the caller's context, because the probe left the last pbuffer
                        // context current on this thread.
                        if (glContext != EGL10.EGL_NO_CONTEXT) {
                            egl.eglMakeCurrent(display, drawSurface, readSurface, glContext);
                            Log.e(TAG, "[getInstance] recover glContext " + Thread.currentThread().getName());
                        }

                        // Assigned only after native creation and EGL restore, so other threads
                        // never see a half-built service.
                        sInstance = service;

                    } else {

                        disableVenus();

                        sPreCreateCallback.run();

                        sInstance = new VenusEffectService();
                    }
                }
            }
        }

        int r;
        // A negative return code is only logged; the instance is returned anyway.
        if ((r=VenusEffectService.initBVTgetHumanFaceEngine())<0) {
            Log.e(TAG, "[getInstance] fail to init BVTgetHumanFaceEngine: "+r);
        }
        return sInstance;
    }

    public interface PreCreateCallback {
        public void run();
    }

    /**
     * The static flag keeps any later first-time getInstance from probing GL again.
     */
    public static void disableVenus() {
        sSharedContextFail = true;

        closeVenus();
    }

    public static native int initBVTgetHumanFaceEngine();
    public static native int getFaceNumAdvanced();
    public static native int getFaceNumBasis(int imgW, int imgH, int pixelFormat, byte[] nv21);


    public static native void setVenusContext(boolean glesVersion);
    public static native void setVenusPaths(String modelPath, String assetPath);
    public static native void configMainThreadCVBO(boolean enable);
    public static native void closeVenus();
    public static native boolean checkPermission(Context context);
    public static native int authorize(Context context);


    // 实时人脸识别
    public static native void registerSTMobileFaceInfo();
    public static native void unRegisterSTMobileFaceInfo();
    public static native void setResourcePaths(String[] assets);
    public static native void removeAllResourcePaths();
    public static native void setDebugEnabled(boolean enabled);

    // 大头模式
    public static native void setBigonnType(int type);

    public static native boolean blendFace(BlendMaterial family, BlendMaterial astral, BlendMaterial curse);

    public static final int MAKEUP_LEVEL_106 = 1;
    public static final int MAKEUP_LEVEL_240 = 2;

    public static native void setMakeupLevel(int level);

    public static native String getTimeCostStr();

    public static native void resetTimeCost();

    //-----------------------------------------------------------------------------------
    // begin: 与音频相关的callback-----------------------------------------------------------

    public class SoundMsg {
        public String path;
        public int uid;
        public int loop;
        public float initialFading;
        public float deltaFading;
    }

    public static class BlendMaterial {
        public float[] angle;
        public MorphImageInfo imageInfo;
    }

    /**
     * Listeners are held weakly, so the caller must keep its own strong reference or
     * handleMessageSync logs the message as lost.
     */
    public WeakReference<ISoundNotify> mSoundNotify;
    public WeakReference<IMasqueradeStatusCallback> mMasqueradeStatusCallback;
    public WeakReference<VenusErrorCallback> mVenusErrorCallbackWP;


    /**
     * Synchronized on this instance, like the setters, so a read never sees a reference that is
     * only partly replaced.
     */
    private synchronized ISoundNotify getSoundNotifyHandler() {
        return mSoundNotify != null ? mSoundNotify.get() : null;
    }

    private synchronized IMasqueradeStatusCallback getMasqueradeStatusCallback() {
        return mMasqueradeStatusCallback != null ? mMasqueradeStatusCallback.get() : null;
    }

    /**
     * A null argument clears the listener instead of wrapping null.
     */
    public synchronized void setSoundNotifyHandler(ISoundNotify notify) {
        if (notify != null) {
            mSoundNotify = new WeakReference<ISoundNotify>(notify);
        } else {
            mSoundNotify = null;
        }
    }

    public synchronized void setMasqueradeStatusCallback(IMasqueradeStatusCallback callback) {
        if (callback != null) {
            mMasqueradeStatusCallback = new WeakReference<>(callback);
        } else {
            mMasqueradeStatusCallback = null;
        }
    }

    public synchronized void setVenusErrorCallback(VenusErrorCallback callback) {
        if (callback != null) {
            mVenusErrorCallbackWP = new WeakReference<>(callback);
        } else {
            mVenusErrorCallbackWP = null;
        }
    }



    public interface HairColorStickerCallback{
        void onStateChanged(boolean enable);
    }

    /**
     * Static and weakly held; the class-level lock guards both the setter and the getter.
     */
    public static WeakReference<HairColorStickerCallback> sHairColorStickerCallbackWP;
    public static synchronized void setHairColorStickerCallback(HairColorStickerCallback callback) {
        if (callback != null) {
            sHairColorStickerCallbackWP = new WeakReference<HairColorStickerCallback>(callback);
        } else {
            sHairColorStickerCallbackWP = null;
        }
    }
    public static synchronized HairColorStickerCallback geHairColorStickerCallback() {
        return sHairColorStickerCallbackWP!=null ? sHairColorStickerCallbackWP.get() : null;
    }


    //end: 与音频相关的callback--------------------------------------------------------------
    //--------------------------------------------------------------------------------------




    public static ErrorReport sErrorReport = new ErrorReport() {};


    /**
     * A null argument is ignored, so sErrorReport stays non-null unless the public field is
     * assigned directly.
     */
    public static void setErrorReport(ErrorReport report)
    {
        if (report != null) {
            sErrorReport = report;
        }
    }


    public interface ErrorReport {
    }

    // --------------------------------------------------------------------------------------
    // begin: 与音乐律动相关的callback

    public interface AudioVolumeCallback {
        /**
         * Called for each band index the native side passes through getAudioVolumeFromNative.
         */
        float getVolume(int bandIndex);
    }

    public static AudioVolumeCallback sAudioVolumeCallback;
    public static void setAudioVolumeCallback(AudioVolumeCallback callback) {
        Log.d(TAG, "[setAudioVolumeCallback] callback = " + callback);
        // Locks on the interface class, the same monitor the getter uses.
        synchronized (AudioVolumeCallback.class) {
            sAudioVolumeCallback = callback;
        }
    }

    public static AudioVolumeCallback getAudioVolumeCallback() {
        synchronized (AudioVolumeCallback.class) {
            return sAudioVolumeCallback;
        }
    }

    // end: 与音乐律动相关的callback
    // --------------------------------------------------------------------------------------

    private native void nativeCreate(Object weakObj);

    private native void nativeRelease();

    /**
     * EventHandler treats 0 as having no native counterpart and drops queued messages.
     */
    public long mNativeService = 0;

    private void release() {
        nativeRelease();
    }

    /**
     * Passes a weak reference so native code can post events back through postEventFromNative
     * without keeping this object alive.
     */
    public VenusEffectService() {
        nativeCreate(new WeakReference(this));
    }

    public native boolean loadMaterial(String path, byte[] config);

    public native void unloadMaterial();


    public native int getTriggerFlags();

    /**
     * Same as the full overload, with a null cameraMatrix.
     */
    public int render(int textureFromCamera, long timestampNs, boolean textureMatrixAttached, float[] textureMatrix, int orientation,
                      int[] facedetectedFaceIds, int facedetectedFaceNum, byte[] facedetectedFaceResult, int facedetectedFaceResultLen, int facedetectedFaceResultStride, int facedetectedFaceOrientation, int previewWidth, int previewHeight, int outWidth, int outHeight,
                      float[] mvp, float[] texcoord) {
        return render(textureFromCamera, timestampNs, textureMatrixAttached, textureMatrix, orientation, facedetectedFaceIds, facedetectedFaceNum, facedetectedFaceResult, facedetectedFaceResultLen, facedetectedFaceResultStride, facedetectedFaceOrientation, previewWidth, previewHeight,outWidth,outHeight, mvp, texcoord, null);
    }

    public int render(int textureFromCamera, long timestampNs, boolean textureMatrixAttached, float[] textureMatrix, int orientation,
                      int[] facedetectedFaceIds, int facedetectedFaceNum, byte[] facedetectedFaceResult, int facedetectedFaceResultLen, int facedetectedFaceResultStride, int facedetectedFaceOrientation, int previewWidth, int previewHeight, int outWidth, int outHeight,
                      float[] mvp, float[] texcoord, float[] cameraMatrix) {
        // Without a shared context the camera texture id is returned unchanged, so callers still
        // get a usable texture, just without effects.
        if (ContextManager.isShared()) {
            int result = native_render(textureFromCamera, timestampNs, textureMatrixAttached, textureMatrix, orientation,
                    facedetectedFaceIds, facedetectedFaceNum, facedetectedFaceResult, facedetectedFaceResultLen, facedetectedFaceResultStride, facedetectedFaceOrientation, previewWidth, previewHeight, outWidth, outHeight,
                    mvp, texcoord, cameraMatrix);
            return result;
        } else {
            Log.e(TAG, "[render] current context is NOT shared");
            return textureFromCamera;
        }
    }

    /**
     * Reduced variant with the same shared-context fallback of returning the input texture.
     */
    public int render2(int textureFromCamera, long timestampNs, boolean textureMatrixAttached, byte[] facedetectedFaceResult, int facedetectedFaceResultLen, int facedetectedFaceOrientation, int previewWidth, int previewHeight) {
        if (ContextManager.isShared()) {
            int result = native_render2(textureFromCamera, timestampNs, textureMatrixAttached, facedetectedFaceResult, facedetectedFaceResultLen, facedetectedFaceOrientation, previewWidth, previewHeight);
            return result;
        } else {
            Log.e(TAG, "[render] current context is NOT shared");
            return textureFromCamera;
        }
    }

    public native boolean isInitSuccess();



    public native int native_render(int textureFromCamera, long timestampNs, boolean textureMatrixAttached, float[] textureMatrix, int orientation,
                                    int[] facedetectedFaceIds, int facedetectedFaceNum, byte[] facedetectedFaceResult, int facedetectedFaceResultLen, int facedetectedFaceResultStride, int facedetectedFaceOrientation, int previewWidth, int previewHeight, int outWidth, int outHeight,
                                    float[] mvp, float[] texcoord, float[] cameraMatrix);

    public native int native_render2(int textureFromCamera, long timestampNs, boolean textureMatrixAttached, byte[] facedetectedFaceResult, int facedetectedFaceResultLen, int facedetectedFaceOrientation, int previewWidth, int previewHeight);



    public native void setOutputSize(int newWidth, int newHeight);

    public native boolean getNewFacePoint(int index, float[] posObj);

    public native boolean getNewFacePointST(int index, Object[] posObj);

    public native boolean onRecordStart();

    public native boolean onRecordStop();

    public native String getStickerResult();


    /**
     * A no-op apart from logging when the current GL context is not shared.
     */
    public void enterGLThread() {
        if (ContextManager.isShared()) {
            native_enterGLThread();
        } else {
            Log.e(TAG, "[enterGLThread] current context is NOT shared");
        }
    }

    public void exitGLThread() {
        if (ContextManager.isShared()) {
            native_exitGLThread();
        } else {
            Log.e(TAG, "[exitGLThread] current context is NOT shared");
        }
    }




    public native void native_enterGLThread();

    public native void native_exitGLThread();

    public native int[] getActiveAction();

    public native void setSoundEndOfPlay(String file, int uid);

    public native void setAllEndofPlay();


    public void finalize() throws Throwable {
        super.finalize();
    }

    public native void nativePostEffectEnable(boolean enable);

    public native void setFaceliftLevel(int type, int level, boolean tiny);

    public native void setStrengthForType(int type, float level);

    public native int setMakeupForType(int level, String material);

    public native int removeMakeupByType(int level);


    public native void setBlendShapeDatas(String[] blendshape, float[] blendshapeStrength, int actionSum,
                                          float[] eyeRotationXY);

    public native void setTongue(float tongue);

    public native void setMaskTexture(int segType,int segTextureW,int segTextureH,int segMaskConfigIndex);

    public native void simpleRender(int width, int height);

    // 自定义贴图
    public static class CustomMaterial {
        public int mMaterialId;
        public int mWidth;
        public int mHeight;
        public byte[] mBuffer;

        /**
         * Keeps the buffer array reference as passed; later changes made by the caller to that
         * array are visible through mBuffer.
         */
        public CustomMaterial(int materialId, int width, int height, byte []buffer) {
            mMaterialId = materialId;
            mWidth = width;
            mHeight = height;
            mBuffer = buffer;
        }
    }

    public native void setCustomMaterial(CustomMaterial[] material);


    public native void clearCustomMaterial(int type);

    public native void setTextView(int type, TextView []materials);

    public native void showTextView(int segType,boolean show);

    public native void clearTextView(int type);

    public static class TextView {
        public int textureId;
        public int showDurationMs;
        public float widthRatio;
        public float heightRatio;
        public float xPosRatio;
        public float yPosRatio;
        public boolean needTransition;
        public int red;
        public int green;
        public int blue;

    }

    public static class MorphMaterial {
        public MorphImageInfo []imageInfos;
        public MorphTransitionInfo transitionInfo;
    }

    public static class MorphImageInfo {
        public float []landmarks;//|numPts|x|y|
        public CustomMaterial image;
    }

    public static class MorphTransitionInfo {
        public int []transitionTime;
        public int []showIndices;
        public int []showTime;
    }

    public native boolean setMorphMaterial(MorphMaterial material);

    public native boolean updateMorphMaterial(MorphImageInfo material);

    public native void clearMorphMaterial();


    public native boolean exec(String command);
    public native boolean exec2(String command);

    public native boolean switchInterface(String interfaceJsonStr);

    // --------------------------------------------------------------------------------------
    // begin: help functions for message handling and thread invoking

    public static boolean postEventFromNative(Object service_ref, int what,
                                               int arg1, int arg2, Object obj) {

        // Static entry for native callbacks: a null service_ref is handled synchronously on the
        // calling thread through the singleton, and otherwise the message is queued on the
        // service's event thread.
        boolean processedSync = false;

        Log.d(TAG, "[postEventFromNative] msg = " + what);

        // 处理静态消息.
        if (service_ref == null) {
            // getInstance is called twice here, so the face engine init inside it runs twice for
            // each static message.
            processedSync = (getInstance() != null) && getInstance().handleMessageSync(what, arg1, arg2, obj);
            return processedSync;
        }

        // service_ref must be the WeakReference given to nativeCreate; if the service was
        // collected, the message is dropped and false is returned.
        VenusEffectService service = (VenusEffectService) ((WeakReference) service_ref).get();
        if (service == null) {
            Log.w(TAG, "[postEventFromNative] lost msg = " + what + " (object released)");
            return processedSync;
        }

        // Returns true once the service is still alive, whether or not a handler was there to
        // queue the message.
        if (service.mEventHandler != null) {
            Message m = service.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            service.mEventHandler.sendMessage(m);
        }
        return true;
    }

    /**
     * Runs on the looper of sEventThread.
     */
    public class EventHandler extends Handler
    {
        public VenusEffectService mService;

        public EventHandler(VenusEffectService service, Looper looper) {
            super(looper);
            mService = service;
        }

        @Override
        public void handleMessage(Message msg) {
            // Checked before the null check, so messages arriving after the native side reports no
            // handle are dropped.
            if (mService.mNativeService == 0) {
                Log.w(TAG, "[handleMessage] went away with unhandled events");
                return;
            }

            if (msg == null) {
                Log.w(TAG, "[handleMessage] msg is null ??");
                return;
            }
            try {
                // Every queued message ends up here, because no message type is handled
                // asynchronously.
                Log.w(TAG, "[handleMessage] unknown msg , ignore");

            } catch (Exception e) {
                Log.e(TAG, "");
            }

        }
    }

    /**
     * Returns the listener's result, or true after a void listener call; it returns false when no
     * listener is set or the type is not matched.
     */
    private boolean handleMessageSync(int what, int arg1, int arg2, Object object) {
        Gson gson = new Gson();
        // The JSON object is parsed into a SoundMsg before the switch, so every message type,
        // masquerade included, must carry a String in object.
        SoundMsg msgObj = gson.fromJson((String)object, SoundMsg.class);
        switch(what) {
            default:
                break;
            case MSG_LOAD_SOUND: {
                ISoundNotify cb = getSoundNotifyHandler();
                if (cb == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + what);
                    return false;
                }else {
                    // The load listener's own boolean is passed back to native as the result.
                    return cb.onLoad(msgObj.path, msgObj.uid);
                }
            }

            case MSG_PLAY_SOUND: {
                ISoundNotify cb = getSoundNotifyHandler();
                if (cb == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + what);
                    return false;
                }else {
                    cb.onStart(msgObj.path, msgObj.uid, msgObj.loop);
                    return true;
                }
            }
            case MSG_STOP_SOUND: {
                ISoundNotify cb = getSoundNotifyHandler();
                if (cb == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + what);
                    return false;
                }else {
                    cb.onStop(msgObj.path, msgObj.uid);
                    return true;
                }
            }

            case MSG_UNLOAD_SOUND: {
                ISoundNotify cb = getSoundNotifyHandler();
                if (cb == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + what);
                    return false;
                }else {
                    cb.onUnLoad(msgObj.path, msgObj.uid);
                    return true;
                }
            }

            case MSG_RESUME_SOUND: {
                ISoundNotify cb = getSoundNotifyHandler();
                if (cb == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + what);
                    return false;
                }else {
                    cb.onResume(msgObj.path, msgObj.uid);
                    return true;
                }
            }

            case MSG_PAUSE_SOUND: {
                ISoundNotify cb = getSoundNotifyHandler();
                if (cb == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + what);
                    return false;
                }else {
                    cb.onPause(msgObj.path, msgObj.uid);
                    return true;
                }
            }

            case MSG_FADING_SOUND: {
                ISoundNotify cb = getSoundNotifyHandler();
                if (cb == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + what);
                    return false;
                }else {
                    cb.onStartFading(msgObj.path, msgObj.uid, msgObj.initialFading, msgObj.deltaFading);
                    return true;
                }
            }
            // arg1 equal to 1 means tracking; any other value is passed as false.
            case MSG_MASQUERADE: {
                IMasqueradeStatusCallback cb = getMasqueradeStatusCallback();
                if (cb == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + what);
                    return false;
                }else {
                    cb.onTrack(arg1 == 1);
                    return true;
                }
            }

            // The listener is called if present; control then reaches the unknown-message log
            // below and returns false.
            case MSG_HAIR_COLOR_STICKER:{
                HairColorStickerCallback cb = geHairColorStickerCallback();
                if(cb!=null) cb.onStateChanged(arg1 == 1);
            }
        }
        Log.w(TAG, "[handleStaticMessage] unknown static msg , ignore " + what);
        return false;
    }

    @Keep
    public static void postErrorReportFromNative(int arg0, int arg1) {
        Log.e(TAG, "postErrorReportFromNative " + arg0);
        // sErrorReport starts non-null and setErrorReport refuses null, so this throw is reached
        // only by assigning the field directly.
        if (sErrorReport == null) {
            throw new NullPointerException();
        }
        // ErrorReport declares no callback, so the error can only be logged here
        Log.e(TAG, "[onError] lost error " + arg0);
    }

    // 被 jni 调用，用于获取当前声音强度
    public static float getAudioVolumeFromNative(int bandIndex) {
        // With no callback registered, 0 is returned for every band.
        AudioVolumeCallback cb = getAudioVolumeCallback();
        float vol = 0.f;
        if (cb != null) {
            vol = cb.getVolume(bandIndex);
            Log.d(TAG, "[getAudioVolumeFromNative] volume = " + vol);
        } else {
            Log.e(TAG, "[getAudioVolumeFromNative] has not callback.");
        }
        return vol;
    }

    public static interface VenusErrorCallback {
        void onError(int errCode, String errStr);
    }

}
