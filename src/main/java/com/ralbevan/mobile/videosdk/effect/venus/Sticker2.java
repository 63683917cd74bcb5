/*
 * Loads one sticker material at a time into a shared effect service, renders camera frames through
 * it, and passes face-shaping parameters to it. A small status machine tracks whether a material
 * is loaded and whether rendering is running, paused, or waiting after a GL detach. The machine is
 * guarded by synchronized(this). After release moves the status to DESTROY, further loads are
 * refused. startShowSticker runs whole load and unload sequences under a separate lock, so the
 * slow service calls do not hold the status monitor. render binds the calling thread to the
 * service's GL context on its first frame, and detachFromGL undoes that binding for the thread
 * that calls it.
 */
package com.ralbevan.mobile.videosdk.effect.venus;

import android.os.Environment;

import com.lorlator.mobile.venus.VenusEffectService;

import java.util.ArrayList;
import java.util.Locale;

import app.log2.Logger;

public class Sticker2 {

    public static final String TAG = "Sticker2";

    public static final String STICKER2_INSTANCE = "Sticker2_instance";
    public static final String CONFIG_NORMAL_CONTROLLER_NAME = "config.json";

    /**
     * When false, startShowSticker passes material paths through unchanged, and the constructor
     * turns the service's debug output off.
     */
    static public final boolean VENUS_DEBUG = false;

    /**
     * Multipliers that setFaceliftLevel applies before truncating to int. For example, eyeLevel 50
     * becomes 80 and faceLevel 50 becomes 35.
     */
    static public final float EYE_STRENGTH_RATIO = 1.6f;
    static public final float FACE_STRENGTH_RATIO = 0.7f;

    /**
     * Holds the path the caller asked for, not the debug-redirected one. It is set only after a
     * successful load and cleared on unload, failed load or release.
     */
    public String mCurrentMaterial = null;

    /**
     * Created on the first startShowSticker call and registered with the service once; it only
     * logs errors.
     */
    public VenusErrorCallback mVenusErrorCallback;
    /**
     * INIT means nothing is loaded, the three RENDER_ states all mean a material is loaded, and
     * DESTROY is terminal; UNINIT is never assigned in this class.
     */
    public enum STATUS {
        UNINIT,
        INIT,
        RENDER_PAUSE,
        RENDER_RUN,
        RENDER_BACKUP,
        DESTROY
    }

    /**
     * Written only while holding this object's monitor; isRenderable reads it without that lock.
     */
    public STATUS mStatus = STATUS.INIT;
    /**
     * Held for the whole of startShowSticker, but not the monitor of this, so render and
     * enableSticker are not blocked while loadMaterial runs.
     */
    public final Object mLockingLock = new Object();

    /**
     * Ids of threads that entered GL through render and have not yet exited through detachFromGL;
     * guarded by this.
     */
    public ArrayList<Long> mThreadList = new ArrayList<Long>();

    /**
     * Caller must hold this; returns true for every loaded state, including paused.
     */
    private boolean isLoadedLocked() {
        return mStatus == STATUS.RENDER_RUN || mStatus == STATUS.RENDER_BACKUP || mStatus == STATUS.RENDER_PAUSE;
    }

    public Sticker2() {
        VenusEffectService.setDebugEnabled(VENUS_DEBUG);
        Logger.logError(TAG, "[Sticker2] constructor this= " + this);
    }

    /**
     * Toggles RENDER_RUN and RENDER_PAUSE, and enabling from RENDER_BACKUP also resumes; any other
     * request, such as enabling while INIT, is only logged.
     */
    public void enableSticker(boolean enable) {
        synchronized (this) {
            Logger.logInfo(TAG, "[enableSticker] enable " + enable + " Thread = " + Thread.currentThread().getName());
            if (!enable && mStatus == STATUS.RENDER_RUN) {
                mStatus = STATUS.RENDER_PAUSE;
            } else if (enable && mStatus == STATUS.RENDER_PAUSE) {
                mStatus = STATUS.RENDER_RUN;
            } else if(enable && mStatus == STATUS.RENDER_BACKUP){
                mStatus = STATUS.RENDER_RUN;
            } else {
                Logger.logWarn(TAG, String.format("[enableSticker] request %b in status %s ", enable, mStatus.name()));
            }
        }
    }


    /**
     * A non-null material replaces any loaded one, a null material unloads, and in both cases the
     * method returns false only when the instance is destroyed or the load fails.
     */
    public boolean startShowSticker(String material) {
        Logger.logError(TAG, "[startShowSticker] material " + material);
        synchronized (mLockingLock) {

            if(mVenusErrorCallback == null){
                mVenusErrorCallback = new VenusErrorCallback();
                VenusEffectService.getInstance().setVenusErrorCallback(mVenusErrorCallback);
            }

            boolean ret = true;

            if (material != null) {
                boolean needUnload = false;

                // A different loaded material drops the status to INIT, so isRenderable turns
                // false while the swap is in progress.
                synchronized (this) {
                    if (mStatus == STATUS.DESTROY) {
                        return false;
                    }

                    if (isLoadedLocked()) {

                        if (this.mCurrentMaterial.equals(material)) {
                            Logger.logInfo(TAG, "[startShowSticker]  mCurrentMaterial == matieral ");
                            return true;
                        } else {
                            mStatus = STATUS.INIT;
                            needUnload = true;
                        }
                    }
                }

                if (needUnload) {
                    Logger.logError(TAG, "[startShowSticker] forgot to unload? " + this.mCurrentMaterial);
                }

                String current_material = null;
                // Unload is called before every load, whether or not anything was loaded.
                VenusEffectService.getInstance().unloadMaterial();

                // With the debug flag on, certain material names are redirected to fixed folders
                // under external storage, and every other name passes through unchanged.
                if (VENUS_DEBUG) {
                    Logger.logError(TAG, "[startShowSticker] path = " + material);
                    boolean replace = true;

                    if (material.contains("1778")) {
                        current_material = Environment.getExternalStorageDirectory().getPath() + "/materialroot/1/";
                    } else if (material.contains("1779")) {
                        current_material = Environment.getExternalStorageDirectory().getPath() + "/materialroot/2/";
                    } else if (material.contains("1391")) {
                        current_material = Environment.getExternalStorageDirectory().getPath() + "/materialroot/3/";
                    } else if (material.contains("1780")) {
                        current_material = Environment.getExternalStorageDirectory().getPath() + "/materialroot/4/";
                    } else {
                        replace = false;
                        current_material = material;
                    }

                    if (replace) {
                        Logger.logWarn(TAG, " !! VENUS_DEBUG !! ");
                        Logger.logWarn(TAG, " Change Path to "+current_material);
                        Logger.logWarn(TAG, " !! VENUS_DEBUG !! ");
                    }
                } else {
                    current_material = material;
                }

                // Runs inside mLockingLock but outside the status monitor.
                ret = VenusEffectService.getInstance().loadMaterial(current_material, null);

                if (!ret) {
                    Logger.logError(TAG, "[startShowSticker] initiateGestureMagic fail");
                    this.mCurrentMaterial = null;
                } else {
                    Logger.logInfo(TAG, "[startShowSticker] initiateGestureMagic ok");
                    this.mCurrentMaterial = material;
                }

                // Status is re-checked because release may have run during the load; in that case
                // the new material is unloaded instead of marked running. A failed load leaves the
                // status at INIT.
                synchronized (this) {
                    if (this.mCurrentMaterial != null) {
                        if (mStatus != STATUS.DESTROY) {
                            mStatus = STATUS.RENDER_RUN;
                        } else {
                            //TODO: 缺少异常处理
                            VenusEffectService.getInstance().unloadMaterial();
                        }
                    }
                }
            } else {
                // Captures the loaded name for logging and drops to INIT. The service unload
                // happens only if something was loaded, while mCurrentMaterial is cleared in every
                // case.
                String da = null;
                boolean needUnload = false;
                synchronized (this) {
                    if (isLoadedLocked()) {
                        if (mCurrentMaterial != null) {
                            da = mCurrentMaterial;
                        } else {
                            da = "null";
                        }

                        // TODO: STATUS.DESTROY的情况未处理
                        needUnload = true;
                        mStatus = STATUS.INIT;
                    } else {
                        Logger.logError(TAG, String.format("[startShowSticker] request off sticker in status %s ", mStatus.name()));
                    }

                    this.mCurrentMaterial = null;
                }
                if (needUnload) {
                    Logger.logError(TAG, "[startShowSticker] unload " + da);
                    VenusEffectService.getInstance().unloadMaterial();
                }
            }

            return ret;
        }
    }

    public int getTriggerFlags() {
        // Returns 0 without touching getInstance when no service instance exists yet.
        if (VenusEffectService.hasInstance()) {
            return VenusEffectService.getInstance().getTriggerFlags();
        } else {
            return 0;
        }
    }

    /**
     * 判断当前的texture是否需要进行贴纸渲染
     * @return 是否需要进行贴纸渲染
     */
    public boolean isRenderable() {
        return mStatus == STATUS.RENDER_RUN || mStatus == STATUS.RENDER_BACKUP;
    }

    /**
     * texture渲染贴纸
     *
     * @param textureId
     * @param timeStamp
     * @param isFrontCamera
     * @param imageData_nv21
     * @param nv21Width
     * @param nv21Height
     * @param nv21Rotation
     * @param startFrame
     * @return textureId
     */
    public int render(int textureId, long timeStamp, boolean isFrontCamera, byte[] imageData_nv21,
            int nv21Width, int nv21Height, int nv21Rotation, int startFrame) {
        // Ensures the calling thread has entered GL, then promotes RENDER_BACKUP to RENDER_RUN
        // before delegating. Status is not otherwise checked here, so a frame is passed to the
        // service even in INIT or RENDER_PAUSE.
        synchronized (this) {
            bindThreadWithLock();

            if (mStatus == STATUS.RENDER_BACKUP) {
                Logger.logError(TAG, "[render] pause -> run");
                mStatus = STATUS.RENDER_RUN;
            }

            return VenusEffectService.getInstance()
                    .render2(textureId, timeStamp, isFrontCamera, imageData_nv21, nv21Width,
                            nv21Height, nv21Rotation, startFrame);
        }
    }

    /**
     * Caller holds this. A thread already listed does nothing. A new thread calls enterGLThread
     * and is added. Any threads already listed are logged as missing exitGLThread but stay in the
     * list.
     */
    private void bindThreadWithLock() {
        long current = Thread.currentThread().getId();
        if (mThreadList.size() == 0) {
            VenusEffectService.getInstance().enterGLThread();
            mThreadList.add(current);
            Logger.logError(TAG, "[render] enterGLThread " + current + "," + this);
        } else if (mThreadList.size() != 0 && !mThreadList.contains(current)) {
            Logger.logError(TAG, "[render] ERROR! last thread do NOT call exitGLThread " + this);
            for (long t : mThreadList) {
                Logger.logError(TAG, "[render] ERROR! " + t + " do NOT call exitGLThread " + this);
            }

            VenusEffectService.getInstance().enterGLThread();
            mThreadList.add(current);
        }
    }

    /**
     * 把当前线程和 render 剥离
     * 在最后一次render后调用，退出当前线程的GL环境
     *
     */
    public void detachFromGL() {
        Logger.logDebug(TAG, "[detachFromGL] status = " + mStatus);
        synchronized (this) {
            // RENDER_RUN and RENDER_PAUSE both become RENDER_BACKUP, so a paused sticker is
            // running again after the next render.
            if (mStatus == STATUS.RENDER_RUN || mStatus == STATUS.RENDER_PAUSE) {
                mStatus = STATUS.RENDER_BACKUP;
            }

            long current = Thread.currentThread().getId();
            int size = mThreadList.size();
            if (size != 0) {
                // exitGLThread is called only for a thread recorded by bindThreadWithLock; calls
                // from any other thread only log the threads still bound.
                if (mThreadList.size() != 0 && mThreadList.contains(current)) {
                    Logger.logError(TAG, "[detachFromGL] exitGLThread " + current + "," + this);
                    VenusEffectService.getInstance().exitGLThread();
                    mThreadList.remove(Long.valueOf(current));
                } else {
                    Logger.logError(TAG, "[detachFromGL] ERROR! some threads NOT call exitGLThread ," + this);
                    for (long t : mThreadList) {
                        Logger.logError(TAG, "[detachFromGL] ERROR! " + t + " do NOT call exitGLThread ," + this);
                    }
                }
            } else {
                Logger.logDebug(TAG, "[detachFromGL] do not sticker2.render/or enterGLThread " + Thread.currentThread().getName() + "," + this);
            }
        }
    }

    public void setResourcePaths(String[] paths) {
        VenusEffectService.setResourcePaths(paths);
    }

    public void removeAllResourcePaths() {
        VenusEffectService.removeAllResourcePaths();
    }

    /**
     * After this, startShowSticker with a material returns false. Unload happens only when a
     * material is loaded, and GL thread bindings are left to detachFromGL.
     */
    public void release() {
        synchronized (this) {
            Logger.logError(TAG, "[release] status = " + mStatus + " Thread = " + Thread.currentThread().getName());

            if (isLoadedLocked()) {
                Logger.logError(TAG, "[release] unloadMaterial ");
                VenusEffectService.getInstance().unloadMaterial();
            }

            mCurrentMaterial = null;
            mStatus = STATUS.DESTROY;
        }
    }

    /**
     * 美型
     * @param eyeLevel
     * @param faceLevel
     */
    public void setFaceliftLevel(int eyeLevel, int faceLevel) {
        // The elapsed time is used only for the log line.
        long start = System.currentTimeMillis();
        VenusEffectService.getInstance().setFaceliftLevel((int) (EYE_STRENGTH_RATIO * eyeLevel),
                (int) (FACE_STRENGTH_RATIO * faceLevel), true);
        long end = System.currentTimeMillis();
        Logger.logError(TAG, "[setFaceliftLevel] " + (end - start));
    }

    /**
     * 美眼
     * @param value
     */
    public void setParameterOfFaceLiftEye(int value) {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is. The service runs
        // the command string, and a failure is only logged.
        String da = String.format(Locale.ENGLISH, "SetParameterOfFaceLiftEye(%d)", value);
        if (!VenusEffectService.getInstance().exec(da)) {
            Logger.logError(TAG, da + " => fail");
        }
    }

    /**
     * 瘦脸
     * @param value
     */
    public void setParameterOfFaceLiftFace(int value) {
        String da = String.format(Locale.ENGLISH, "SetParameterOfFaceLiftFace(%d)", value);
        if (!VenusEffectService.getInstance().exec(da)) {
            Logger.logError(TAG, da + " => fail");
        }
    }

    /**
     * 美型
     * @param switcher
     */
    public void setShowFaceLift(boolean switcher) {
        // %b prints only true or false, so the default locale does not affect the command.
        String da = String.format("SetShowFaceLift(%b)", switcher);
        if (!VenusEffectService.getInstance().exec(da)) {
            Logger.logError(TAG, da + " => fail");
        }
    }

    public void resetRenderState() {
        synchronized (this) {
            // Only valid while a material is loaded; otherwise the request is only logged and the
            // service is not called.
            if (isLoadedLocked()) {
                VenusEffectService.getInstance().onRecordStart();
            } else {
                Logger.logError(TAG, "[resetRenderState] failed ! invalid state " + mStatus);
            }
        }
    }

    /**
     * Static, so the instance registered with the service holds no reference to a Sticker2.
     */
    public static class VenusErrorCallback implements VenusEffectService.VenusErrorCallback {
        @Override
        public void onError(int errCode, String errStr) {
            Logger.logError(TAG, "[onError] errCode = " + errCode + ", errStr = " + errStr);
        }
    }
}
