/*
 * Wraps a native effect engine behind HelloSpi and runs engine creation, material load and unload,
 * and facelift changes on one dedicated HandlerThread. Each request is sent to that thread as a
 * Message carrying a weakly held callback. initVenusEngine must be called first, because it
 * creates mVenusHandler, which loadMaterial, unloadMaterial and setFaceliftLevel dereference.
 * mInitStatus goes from UNINITED to INITING when init starts and to INITED when the CREATE_VENUS
 * message has run, and the render and context methods check it before doing any work. Rendering
 * runs on the caller's GL thread and keeps its GL objects in ThreadLocals sized to the last frame.
 */
package com.ralbevan.mobile.videosdk.effect;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import com.ralbevan.mobile.videosdk.effect.effectexport.HelloSpi;
import com.ralbevan.mobile.videosdk.effect.effectexport.IVenusInitCallback;
import com.ralbevan.mobile.videosdk.effect.effectexport.IVenusLoadCallback;
import com.ralbevan.mobile.videosdk.effect.effectexport.IVenusUnloadCallback;
import com.ralbevan.mobile.videosdk.effect.venus.FileUtils;
import com.ralbevan.mobile.videosdk.effect.venus.OpenGlEsVersionTest;
import com.ralbevan.mobile.videosdk.effect.venus.Sticker2;
import com.ralbevan.mobile.videosdk.effect.venus.VersionControl;
import com.ralbevan.mobile.videosdk.effect.venus.resource.FilterGLResource;
import com.ralbevan.mobile.videosdk.effect.venus.resource.FlipRenderFilter;
import com.ralbevan.mobile.videosdk.effect.venus.resource.VenusGLResource;
import com.lorlator.mobile.sharedcontext.ContextManager;
import com.lorlator.mobile.venus.VenusEffectService;
import com.lorlator.mobile.vpsdk.VPSDKLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;

import app.log2.Logger;
import app.beautify.BeautifyConfig;

/**
 * 特效呼叫的一个范例类，整个 venus 运行在一个单独线程中。
 */
public class EffectHelloSpi implements HelloSpi {

    public static final String TAG = "EffectHelloSpi";

    /**
     * Bundle key that loadMaterial writes the material directory under and LOAD_MATERIAL reads it
     * back from, so both sides must use this constant.
     */
    public static final String MATERIAL_PATH = "path";

    public static final boolean CONFIG_USE_SDCARD_VENUSROOT = false;

    public static final boolean CONFIG_USE_SDCARD_MODELS = false;
    /**
     * While this is false, copySdcardLibIntoFileDirAndLoad returns false at once, so the
     * constructor always loads sdkLog through loadLibrary.
     */
    public static final boolean CONFIG_TRY_LOAD_SDCARD_LIBRARY = false;
    public static final boolean CONFIG_USE_SDCARD_MATERIAL = false;
    public static final String CONFIG_SDCARD_MODELS_PATH = "/sdcard/models/";
    public static final String CONFIG_SDCARD_MATERIALROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/materialroot/";

    /**
     * Values held by mInitStatus; they only move forward, since nothing in this class sets the
     * status back to UNINITED or INITING once INITED.
     */
    public static final int UNINITED = 0;
    public static final int INITING = 1;
    public static final int INITED = 2;

    /**
     * Assigned only through setContext, which keeps the first non-null context passed in.
     */
    public Context mContext = null;

    //@formatter:off
    public static final int AUTH_SUCCESS                   = 0;     /**< 授权成功 */
    public static final int AUTH_GEN_TOKEN_ERROR           = -10;   /**< 动态token生成错误 */
    public static final int AUTH_NET_INIT_ERROR            = -20;   /**< SDK网络相关模块初始化错误 */
    public static final int AUTH_NETWORK_ERROR             = -30;   /**< SDK与服务器通信返回错误 */
    public static final int AUTH_NETWORK_TIMEOUT           = -31;   /**< SDK与服务器通信超时 */
    public static final int AUTH_NETWORK_INIT_ERROR        = -32;   /**< 初始化网络接口或者参数失败 */
    public static final int AUTH_NETWORK_PROXY_RESOLVE_E   = -33;   /**< 代理解析失败 */
    public static final int AUTH_NETWORK_HOST_REVOLVE_E    = -34;   /**< URL解析失败 */
    public static final int AUTH_NETWORK_COULDNT_CONNECT   = -35;   /**< 网络连接错误 */
    public static final int AUTH_SERVER_RESPONSE_ERROR     = -40;   /**< 服务器回包错误 */
    public static final int AUTH_SERVER_PARSE_ERROR        = -50;   /**< 服务器回包解析错误 */
    public static final int AUTH_SERVER_CODE_ERROR         = -60;   /**< 服务器错误码 */
    public static final int AUTH_SERVER_AUTH_ERROR         = -70;   /**< 服务器授权失败 */
    public static final int AUTH_LOCAL_VERIFY_ERROR        = -80;   /**< 本地校验服务器端返回错误 */
    public static final int AUTH_APP_NAME_ERROR            = -90;   /**< APP授权名错误 */
    public static final int AUTH_APP_UUID_ERROR            = -100;  /**< APP授权UUID错误 */
    public static final int AUTH_UNAUTHED                  = -110;  /**< SDK未授权 */
    public static final int AUTH_EXPIRED                   = -120;  /**< SDK过期 */
    //@formatter:on

    public long mEGLContextHandle = 0;

    public static HashMap<String, String> sDebugLocalMaterial;

    /**
     * Atomic so that compareAndSet in initVenusEngine lets exactly one caller create the engine
     * thread, even when several threads call it at once.
     */
    public AtomicInteger mInitStatus = new AtomicInteger(UNINITED);
    /**
     * Both directories are set in initVenusEngine before CREATE_VENUS is sent, so the engine
     * thread reads them already filled in.
     */
    public String mLogDir = "";
    public String mModelDir = "";

    /**
     * Null until CREATE_VENUS runs on the engine thread; render-side callers reach it only after
     * checking for INITED.
     */
    public Sticker2 mSticker2;
    /**
     * Once true, bvtCheckPermission stops calling authorize; while false, every engine step that
     * calls it tries again.
     */
    public boolean mBvtCheckResult = false;
    /**
     * Set only after startShowSticker succeeds on the engine thread, and cleared after an unload;
     * getCurrentMaterialForDebug returns it.
     */
    public String mCurrentMaterial = "";
    /**
     * Set on the caller's thread as soon as a load is requested and cleared by unloadMaterial, so
     * isWorking reports work before the load has finished.
     */
    public String mCurrentMaterial1 = "";
    /**
     * Facelift levels start at 0 and keep their value when setFaceliftLevel is given a negative
     * argument.
     */
    public int mCurrentFaceLevel = 0;
    public int mCurrentEyeLevel = 0;

    /**
     * Shared singleton that receives the init and authorisation results as strings after each init
     * report.
     */
    public final BeautifyConfig mBeautifyReportInfo = BeautifyConfig.getInstance();

    /**
     * Runs every message on Venus_Thread, in the order sent. Each message's obj is a WeakReference
     * to a callback, so a callback collected before dispatch is skipped with only a log line.
     */
    public class VenusHandler extends Handler {

        public VenusHandler(Looper looper) {
            super(looper);
        }

        /**
         * Message codes: CREATE_VENUS comes from the first initVenusEngine call, REPORT_STATUS
         * from later ones, and the other two from loadMaterial and unloadMaterial.
         */
        public static final int CREATE_VENUS = 0;

        public static final int LOAD_MATERIAL = 1;

        public static final int UNLOAD_MATERIAL = 2;

        public static final int REPORT_STATUS = 3;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CREATE_VENUS:
                    IVenusInitCallback initCallback;

                    // The timestamps bracket the five loadLibrary calls. loadLibrary logs a
                    // failure instead of throwing, so a missing library does not stop this case
                    // here.
                    long iniStart = SystemClock.uptimeMillis();

                    //@formatter:off
                    loadLibrary(mContext, "sharedcontext");
                    loadLibrary(mContext, "luajit");
                    loadLibrary(mContext, "bigonn");
                    loadLibrary(mContext, "bvtMobile");
                    loadLibrary(mContext, "venus");
                    //@formatter:on

                    long loaded = SystemClock.uptimeMillis();

                    Logger.logError(TAG, "[CREATE_VENUS] load library cost " + (loaded - iniStart));

                    // Created on the engine thread after the native libraries are loaded, with
                    // mModelDir as its only resource path.
                    mSticker2 = new Sticker2();

                    Logger.logError(TAG, "[CREATE_VENUS] use models path " + mModelDir);
                    mSticker2.setResourcePaths(new String[] {
                            mModelDir
                    });

                    // Authorisation is tried before the engine is created, but a failure does not
                    // stop init; the result is passed to the callback as its second argument.
                    bvtCheckPermission();

                    if (mBvtCheckResult) {
                        Logger.logError(TAG, "[initVenusEngine] bvt license ok ");
                    } else {
                        Logger.logError(TAG, "[initVenusEngine] bvt license fail ");
                    }

                    // use6xGLES is true on API 20 (KITKAT_WATCH) and below. reqGlEsVersion keeps
                    // the major version in its upper 16 bits, so 0x30000 means GLES 3.0: a device
                    // reporting 0x30002 (3.2) enables 3.0, and 0x20000 (2.0) does not.
                    boolean use6xGLES = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH ? true : false;
                    boolean enabled30 = false;
                    ActivityManager actManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                    ConfigurationInfo conInfo = actManager.getDeviceConfigurationInfo();
                    int deviceSupport30 = conInfo.reqGlEsVersion;
                    enabled30 = deviceSupport30 >= 0x30000;

                    // Configured before VenusEffectService.getInstance() is first called below;
                    // isGLES30Enable later reads the result back from ContextManager.
                    ContextManager.config(use6xGLES, enabled30);

                    // Registered before the first getInstance call in this case. It logs the GLES
                    // versions found three ways, copies venusroot out of the assets with
                    // VersionControl, and points the service at that folder and at mLogDir.
                    VenusEffectService.setPreCreateCallback(new VenusEffectService.PreCreateCallback() {
                        @Override
                        public void run() {
                            int am = OpenGlEsVersionTest.getVersionFromActivityManager(mContext);
                            int pm = OpenGlEsVersionTest.getVersionFromPackageManager(mContext);

                            int det = OpenGlEsVersionTest.getDetectedVersion();

                            Logger.logError(TAG, String.format("[PreCreateCallback] " +
                                    "am:0x%x," +
                                    "pm:0x%x," +
                                    "det:0x%x", am, pm, det));

                            AssetManager assetManager = mContext.getResources().getAssets();

                            VersionControl.copy(mContext, assetManager, "venusroot", "version.txt", "venusroot.zip");

                            String venusRoot = mContext.getFilesDir().getAbsolutePath() + "/venusroot/";
                            VenusEffectService.setVenusPaths(venusRoot, mLogDir);

                            // A missing venusroot folder is only logged; whether init worked is
                            // read afterwards from isInitSuccess.
                            if (!new File(venusRoot).exists()) {
                                Logger.logError(TAG, "[PreCreateCallback] init fail not venusroot");
                            }

                        }
                    });

                    Logger.logError(TAG, "[CREATE_VENUS] create venus entry ");
                    VenusEffectService.getInstance();
                    Logger.logError(TAG, "[CREATE_VENUS] create venus exit  ");

                    // INITED is set whether or not isInitSuccess is true, so the render methods,
                    // which check only this flag, still run after a failed creation.
                    mInitStatus.set(INITED);
                    // The cast expects a WeakReference to IVenusInitCallback, which is what
                    // initVenusEngine puts in obj.
                    initCallback = ((WeakReference<IVenusInitCallback>) msg.obj).get();

                    if (initCallback != null) {
                        boolean initSuccess = VenusEffectService.getInstance().isInitSuccess();
                        initCallback.onInitDone(initSuccess, mBvtCheckResult);

                        mBeautifyReportInfo.setParam(1,
                                BeautifyConfig.frameInfoKeys[4], String.valueOf(initSuccess));
                        mBeautifyReportInfo.setParam(1,
                                BeautifyConfig.frameInfoKeys[5], String.valueOf(mBvtCheckResult));

                        Logger.logError(TAG, "[CREATE_VENUS] init cb done " + initSuccess + "," + mBvtCheckResult);
                    } else {
                        Logger.logError(TAG, "[CREATE_VENUS] init but cb is null");
                    }
                    break;
                // loadMaterial removes any queued LOAD_MATERIAL before sending a new one, so only
                // the latest pending load reaches this case.
                case LOAD_MATERIAL:
                    IVenusLoadCallback loadCallback;
                    Bundle data = msg.getData();
                    // These early returns leave without calling the load callback.
                    if (data == null) {
                        Logger.logError(TAG, "[LOAD_MATERIAL] msg.getData null ");
                        return;
                    }

                    // An absent key gives the empty default, which the next check rejects.
                    String dir = data.getString(MATERIAL_PATH, "");
                    if (dir.equals("")) {
                        Logger.logError(TAG, "[LOAD_MATERIAL] path null ");
                        return;
                    }

                    Logger.logError(TAG, "[loadMaterial] dir = " + dir);

                    bvtCheckPermission();
                    Logger.logError(TAG, "[loadMaterial] dir 2 = " + dir);

                    if (dir.equals("")) {
                        Logger.logError(TAG, "[loadMaterial] empty dir ");
                        return;
                    }

                    Logger.logError(TAG, "[LOAD_MATERIAL] load entry ");

                    boolean loadSuccess = false;
                    int flags = 0;

                    // The finally block sends the result to the callback even if startShowSticker
                    // throws; loadSuccess stays false and flags 0 in that case, and the exception
                    // still leaves handleMessage.
                    try {
                        loadSuccess = mSticker2.startShowSticker(dir);

                        if (loadSuccess) {
                            flags = mSticker2.getTriggerFlags();
                            Logger.logError(TAG, "[LOAD_MATERIAL] triggerFlags = " + flags);
                            // The debug material name changes only on success, so a failed load
                            // keeps the previous name.
                            mCurrentMaterial = dir;
                        }
                    } finally {
                        loadCallback = ((WeakReference<IVenusLoadCallback>) msg.obj).get();

                        if (loadCallback != null) {
                            loadCallback.onLoadDone(loadSuccess, flags);
                            Logger.logError(TAG, "[LOAD_MATERIAL] load cb done " + loadSuccess + "," + flags);
                        } else {
                            Logger.logError(TAG, "[LOAD_MATERIAL] load but cb is null");
                        }
                    }

                    Logger.logError(TAG, "[LOAD_MATERIAL] load exit  ");
                    break;
                case UNLOAD_MATERIAL:
                    Logger.logError(TAG, "[UNLOAD_MATERIAL] unload entry  ");

                    // A null path clears the current sticker. Its result is not checked, and the
                    // callback always gets true.
                    mSticker2.startShowSticker(null);
                    IVenusUnloadCallback unloadcallback;
                    unloadcallback = ((WeakReference<IVenusUnloadCallback>) msg.obj).get();

                    if (unloadcallback != null) {
                        unloadcallback.onUnloadDone(true);
                        Logger.logError(TAG, "[UNLOAD_MATERIAL] unload cb done ");
                    } else {
                        Logger.logError(TAG, "[UNLOAD_MATERIAL] unload but cb is null");
                    }

                    mCurrentMaterial = "";

                    Logger.logError(TAG, "[UNLOAD_MATERIAL] unload exit  ");
                    break;
                // Queued behind CREATE_VENUS on the same thread, so a repeated init call gets the
                // finished init result and the current authorisation state.
                case REPORT_STATUS:
                    Logger.logError(TAG, "[REPORT_STATUS] report cb entry ");
                    initCallback = ((WeakReference<IVenusInitCallback>) msg.obj).get();

                    if (initCallback != null) {
                        boolean initSuccess = VenusEffectService.getInstance().isInitSuccess();
                        initCallback.onInitDone(initSuccess, mBvtCheckResult);

                        mBeautifyReportInfo.setParam(1,
                                BeautifyConfig.frameInfoKeys[4], String.valueOf(initSuccess));
                        mBeautifyReportInfo.setParam(1,
                                BeautifyConfig.frameInfoKeys[5], String.valueOf(mBvtCheckResult));

                        Logger.logError(TAG, "[REPORT_STATUS] report cb done " + initSuccess + "," + mBvtCheckResult);
                    } else {
                        Logger.logError(TAG, "[REPORT_STATUS] report but cb is null");
                    }
                    break;
                default:
                    Logger.logError(TAG, "[handleMessage] unknown msg ? " + msg.what);
                    break;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Created in initVenusEngine; methods that post to it need that call to have run first.
     */
    public VenusHandler mVenusHandler;
    public HandlerThread mVenusThread;
    public VPSDKLog mLog;

    /**
     * Loads only the sdkLog library here; the engine libraries wait for CREATE_VENUS on the engine
     * thread.
     */
    public EffectHelloSpi(Context context) {
        long iniStart = SystemClock.uptimeMillis();

        setContext(context);

        // With CONFIG_TRY_LOAD_SDCARD_LIBRARY false, the first call returns false, so the
        // loadLibrary branch always runs.
        if (!copySdcardLibIntoFileDirAndLoad(mContext, "libsdkLog.so")) {
            loadLibrary(mContext, "sdkLog");
        } else {
            Logger.logError(TAG, "[CREATE_VENUS] load extern bigonn ");
        }

        long loaded = SystemClock.uptimeMillis();

        Logger.logError(TAG, "[EffectHelloSpi] load library cost " + (loaded - iniStart) + " ms");
    }

    private void setContext(Context context) {
        if (mContext == null && context != null) {
            mContext = context;
        }
    }

    /**
     * Runs on Venus_Thread, whose Looper lets Toast.makeText work there. A failed result is shown
     * as its code, for example "authorize -120" for AUTH_EXPIRED.
     */
    private void bvtCheckPermission() {

        if (mBvtCheckResult == false) {
            int bvtResult = VenusEffectService.authorize(mContext);
            if (bvtResult != AUTH_SUCCESS) {
                Toast.makeText(mContext, "authorize " + String.valueOf(bvtResult), Toast.LENGTH_LONG).show();
            }
            mBvtCheckResult = (bvtResult == 0);
        }
    }

    /**
     * Copies <external storage>/lib/<name> into the app files directory and loads it with
     * System.load. Returns false when the flag is off, the source is absent or the copy throws,
     * and true once the copy finishes, even if the copied file is then not found.
     */
    public static boolean copySdcardLibIntoFileDirAndLoad(Context mContext, String name) {

        if (!CONFIG_TRY_LOAD_SDCARD_LIBRARY) {
            return false;
        }

        File externSourceFile = new File(Environment.getExternalStorageDirectory() + "/lib/" + name);
        if (externSourceFile.exists()) {

            File externDestFile = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + name);

            try {
                FileUtils.copyFile(externSourceFile, externDestFile);

                if (externDestFile.exists()) {
                    System.load(externDestFile.getAbsolutePath());
                    Logger.logInfo(TAG, externDestFile.getAbsolutePath() + " loaded");
                }

                return true;
            } catch (IOException e) {
                Logger.logErrorWithThrowable(EffectHelloSpi.TAG, externDestFile.getAbsolutePath() + " loaded fail ", e);

                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    /**
     * Tries System.loadLibrary twice. If both attempts fail, it logs the first throwable and
     * returns without throwing, so callers never see a load failure.
     */
    private void loadLibrary(Context mContext, String name) {
        try {
            System.loadLibrary(name);
        } catch (Throwable th) {
            try {
                System.loadLibrary(name);
            } catch (Throwable e) {
                Logger.logError("log", "real load error " + name + " "
                        + th.toString());
            }
        }
    }

    @Override
    public String type() {
        return "EffectHelloSpiType";
    }

    @Override
    public String sayHello() {
        return "EffectHelloSpi say Hello";
    }

    /**
     * 初始化 Venus 引擎，在 Venus 线程中异步完成，结果通过回调通知。不涉及业务，只是 Venus 引擎初始化。
     */
    @Override
    public void initVenusEngine(IVenusInitCallback initCallback, Context context, String appKey, String logDir, String modelDir) {
        // Only the caller that moves the status from UNINITED to INITING builds the thread. Any
        // later call, including one made during init, sends REPORT_STATUS with its own callback
        // instead.
        if (!mInitStatus.compareAndSet(UNINITED, INITING)) {
            Logger.logError(TAG, "[initVenusEngine] initing again " + mInitStatus.get());
            Message msg = mVenusHandler.obtainMessage(VenusHandler.REPORT_STATUS);
            msg.obj = new WeakReference<>(initCallback);
            mVenusHandler.sendMessage(msg);
        } else {
            Logger.logError(TAG, "[initVenusEngine] called");
            // Logging is set up on the caller's thread before the engine thread exists.
            VPSDKLog.init(mContext);
            mLog = new VPSDKLog(4, 3, null);

            mModelDir = modelDir;
            mLogDir = logDir;

            // The thread is started before getLooper, which blocks until the looper is ready, so
            // the handler is bound to a running loop.
            mVenusThread = new HandlerThread("Venus_Thread");
            mVenusThread.start();
            mVenusHandler = new VenusHandler(mVenusThread.getLooper());

            Message msg = mVenusHandler.obtainMessage(VenusHandler.CREATE_VENUS);
            msg.obj = new WeakReference<>(initCallback);
            mVenusHandler.sendMessage(msg);
        }
    }

    /**
     * Calls in quick succession collapse. If A is requested and then B before A is handled, only B
     * loads, and A's callback is never called. The true return means the request was queued, not
     * loaded, and dir must be non-null because new String(dir) throws on null.
     */
    @Override
    public boolean loadMaterial(String dir, IVenusLoadCallback cb) {
        mVenusHandler.removeMessages(VenusHandler.LOAD_MATERIAL);
        mCurrentMaterial1 = dir;
        Message msg = mVenusHandler.obtainMessage(VenusHandler.LOAD_MATERIAL);
        msg.obj = new WeakReference<>(cb);
        Bundle data = new Bundle();
        data.putString(MATERIAL_PATH, new String(dir));
        msg.setData(data);
        mVenusHandler.sendMessage(msg);
        Logger.logError(TAG, "[loadMaterial] sent ");


        return true;
    }

    /**
     * Pending loads are not removed, so an unload sent after a load request runs after that load
     * on the engine thread.
     */
    @Override
    public void unloadMaterial(IVenusUnloadCallback cb) {
        Logger.logError(TAG, "[unloadMaterial] cb = " + cb);
        mCurrentMaterial1 = "";


        Message msg = mVenusHandler.obtainMessage(VenusHandler.UNLOAD_MATERIAL);
        msg.obj = new WeakReference<>(cb);
        mVenusHandler.sendMessage(msg);

        Logger.logError(TAG, "[unloadMaterial] sent ");

    }

    @Override
    public void release() {
    }

    /**
     * Applied on the engine thread. A negative level keeps the current value: with eye 3 and face
     * 5, a call with (-1, 7) sends (3, 7) to mSticker2. Because the Runnable is queued behind
     * CREATE_VENUS, a call made after initVenusEngine sees INITED when it runs.
     */
    @Override
    public void setFaceliftLevel(final int levelEye, final int levelFace) {
        mVenusHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInitStatus.get() != INITED) {
                    Logger.logError(TAG, "run: venus is not inited");
                    return;
                }

                bvtCheckPermission();

                if (levelEye >= 0 || levelFace >= 0) {
                    if (levelEye != mCurrentEyeLevel || levelFace != mCurrentFaceLevel) {
                        if (levelEye >= 0) {
                            mCurrentEyeLevel = levelEye;
                        }
                        if (levelFace >= 0) {
                            mCurrentFaceLevel = levelFace;
                        }
                    }
                }
                mSticker2.setFaceliftLevel(mCurrentEyeLevel, mCurrentFaceLevel);
                Logger.logInfo(TAG, "setFaceliftLevel.  mCurrentEyeLevel = " + mCurrentEyeLevel + " mCurrentFaceLevel = " + mCurrentFaceLevel);
            }
        });


    }

    /**
     * Reports the GLES 3.0 choice made by ContextManager.config during CREATE_VENUS.
     */
    @Override
    public boolean isGLES30Enable() {
        boolean ret = ContextManager.isGLES30Enabled();
        Logger.logError(TAG, "[isGLES30Enable] result " + ret);
        return ret;
    }

    // GL 资源按线程保存，每个 GL 线程各有一份
    public ThreadLocal<VenusGLResource> mResource = new ThreadLocal<VenusGLResource>() {
        @Override
        public VenusGLResource initialValue() {
            return new VenusGLResource();
        }
    };
    /**
     * The flip filter is initialised lazily on the first frame and released in
     * releaseRenderResource, one instance per GL thread.
     */
    public ThreadLocal<FlipRenderFilter> mFlipFilter = new ThreadLocal<FlipRenderFilter>() {
        @Override
        public FlipRenderFilter initialValue() {
            return new FlipRenderFilter();
        }
    };
    public ThreadLocal<FilterGLResource> mFlipResource = new ThreadLocal<FilterGLResource>() {
        @Override
        public FilterGLResource initialValue() {
            return new FilterGLResource();
        }
    };
    /**
     * The cached frame size per GL thread starts at 0, so the first frame on a thread always
     * allocates resources.
     */
    public ThreadLocal<Integer> mGLCtxWidth = new ThreadLocal<Integer>() {
        @Override
        public Integer initialValue() {
            return 0;
        }
    };
    public ThreadLocal<Integer> mGLCtxHeight = new ThreadLocal<Integer>() {
        @Override
        public Integer initialValue() {
            return 0;
        }
    };

    /**
     * Once INITED, reports work when a sticker can be drawn, a load has been requested, or either
     * facelift level is above 0. With nothing loaded and both levels at 0 it returns false.
     */
    @Override
    public boolean isWorking() {
        return mInitStatus.get() == INITED && (mSticker2.isRenderable() || !"".equals(mCurrentMaterial1) || mCurrentEyeLevel > 0 || mCurrentFaceLevel > 0);
    }

    @Override
    public int processWithTexture(byte[] nv21Data, final int originTextureId, int originWidth, int originHeight, boolean isBackCamera) {
        // Must be called on a thread with a current GL context. On invalid input or any failure
        // the original texture id is returned unchanged.
        if (mInitStatus.get() != INITED || nv21Data == null || originWidth <= 0 || originHeight <= 0) {
            Logger.logError(TAG, "[processWithTexture] fail with " + ((mInitStatus.get() != INITED) ? "init" : "uninit") + "data:"+nv21Data+"w:"+originWidth+"h:"+originHeight);
            return originTextureId;
        }

        int width = mGLCtxWidth.get();
        int height = mGLCtxHeight.get();

        // Resources are rebuilt only when the size changes. A 1280x720 frame followed by a
        // 720x1280 one triggers a rebuild, while repeated 1280x720 frames reuse the resources.
        if (width != originWidth || height != originHeight) {
            Logger.logError(TAG, "[processWithTexture] size (" + width + "," + height + ")->(" + originWidth + "," + originHeight + ")");

            width = originWidth;
            height = originHeight;
            mResource.get().onDestroy();
            // remove() after onDestroy makes the next get() build a fresh object through
            // initialValue.
            mResource.remove();

            mFlipResource.get().onDestroy();
            mFlipResource.remove();


            // A failed onInit returns before the cached size is updated, so the next frame tries
            // the allocation again.
            if (!mResource.get().onInit(width, height)) {
                Logger.logError(TAG, "[processWithTexture] locate mResource fail");
                return originTextureId;
            }

            if (!mFlipResource.get().onInit(width, height)) {
                Logger.logError(TAG, "[processWithTexture] locate mFlipResource fail");
                return originTextureId;
            }

            mGLCtxWidth.set(width);
            mGLCtxHeight.set(height);
        }

        int preparedTexture = originTextureId;

        // Through short-circuit evaluation, init is tried only when the filter is not yet ready;
        // if init fails, render is skipped and the original texture is returned.
        if (mFlipFilter.get().isInit() || mFlipFilter.get().init()) {
            preparedTexture = mSticker2.render(originTextureId, -1L, true, nv21Data, width, height, mResource.get().fbo0(), mResource.get().tex0());
        }

        int drawingId = preparedTexture;

        // A texture id different from the input means render produced output, which is flipped
        // into mFlipResource's texture, and that texture is returned.
        if (preparedTexture != originTextureId) {
            drawingId = mFlipResource.get().tex0();
            mFlipFilter.get().draw(preparedTexture, drawingId, mFlipResource.get().fbo0());
        } else {
            Logger.logError(TAG, "[processWithTexture] Sticker2 render fail ");
        }

        return drawingId;
    }

    @Override
    public void releaseRenderResource() {
        // Must run on the GL thread that rendered, because the ThreadLocals hold that thread's
        // objects. Zeroing the cached size forces a full rebuild on the next frame.
        if (mInitStatus.get() == INITED) {
            mSticker2.detachFromGL();
            mResource.get().onDestroy();
            mResource.remove();

            mFlipResource.get().onDestroy();
            mFlipResource.remove();

            if (mFlipFilter.get().isInit()) {
                mFlipFilter.get().release();
            }

            mFlipFilter.remove();

            mGLCtxWidth.set(0);
            mGLCtxHeight.set(0);
        }
    }

    @Override
    public boolean initSharedContext(int width, int height) {

        Logger.logDebug(TAG, "[initSharedContext] " + width + "," + height);

        if (mInitStatus.get() != INITED) {
            Logger.logError(TAG, "[initSharedContext] is not inited");
            return false;
        }

        // Creates a pbuffer context of the given size and makes it current on the calling thread.
        // A zero handle or a failed makeCurrent disables Venus and releases whatever was created.
        mEGLContextHandle = ContextManager.createSharedPbufferContext(width, height);

        if ((mEGLContextHandle == 0 || ContextManager.makeCurrent(mEGLContextHandle) != EGL10.EGL_SUCCESS)) {
            VenusEffectService.disableVenus();
            releaseSharedContext();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void releaseSharedContext() {

        Logger.logDebug(TAG, "[releaseSharedContext] " + mEGLContextHandle);

        // Does nothing before INITED. After a release the handle is 0, so later calls do nothing.
        if (mInitStatus.get() != INITED) {
            Logger.logError(TAG, "[releaseSharedContext] is not inited");
            return;
        }

        if (mEGLContextHandle != 0L) {
            ContextManager.releaseSharedContext(mEGLContextHandle);
            mEGLContextHandle = 0L;
        }
    }

    /**
     * Returns the last material loaded successfully, or the empty string after an unload.
     */
    @Override
    public String getCurrentMaterialForDebug() {
        return mCurrentMaterial;
    }

    @Override
    public void finalize() throws Throwable {
        // Only logs the EGL handle; the context is freed only through releaseSharedContext.
        Logger.logError(TAG, "[finalize] " + mEGLContextHandle);
        super.finalize();
    }

    @Override
    public int getFaceNumAdvanced() {
        return VenusEffectService.getFaceNumAdvanced();
    }

    @Override
    public int getFaceNumBasis(int width, int height, int format, byte[] data) {
        return VenusEffectService.getFaceNumBasis(width, height, format, data);

    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EffectHelloSpi");
        sb.append("{type=").append(type());
        sb.append(", sayHello=").append(sayHello());
        sb.append('}');
        return sb.toString();
    }
 
}
