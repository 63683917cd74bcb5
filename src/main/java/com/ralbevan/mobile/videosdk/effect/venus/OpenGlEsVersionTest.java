package com.ralbevan.mobile.videosdk.effect.venus;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Three ways to tell the device's GLES version, each as reqGlEsVersion packs it (major version in
 * the high 16 bits, minor in the low 16, so 0x30000 is 3.0); 0 when unknown.
 */
public class OpenGlEsVersionTest {

    // EGL_CONTEXT_CLIENT_VERSION and EGL_OPENGL_ES2_BIT / EGL_OPENGL_ES3_BIT_KHR, which EGL10 does
    // not name.
    public static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    public static final int EGL_OPENGL_ES2_BIT = 0x0004;
    public static final int EGL_OPENGL_ES3_BIT_KHR = 0x0040;

    /**
     * The version that the device configuration asks for.
     */
    public static int getVersionFromActivityManager(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configInfo = activityManager.getDeviceConfigurationInfo();
        // Example: 0x20000 means 2.0.
        return configInfo.reqGlEsVersion;
    }

    /**
     * The version of the system's GLES feature (the feature without a name).
     */
    public static int getVersionFromPackageManager(Context context) {
        PackageManager packageManager = context.getPackageManager();
        FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
        if (featureInfos != null) {
            for (FeatureInfo featureInfo : featureInfos) {
                if (featureInfo.name == null) {
                    // An undefined version, or no unnamed feature at all, gives 0x10000 (1.0), not
                    // 0.
                    return featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED
                            ? featureInfo.reqGlEsVersion : 0x10000;
                }
            }
        }
        return 0x10000;
    }

    /**
     * The highest version for which an EGL context can really be made: 0x30000, 0x20000, or 0.
     */
    public static int getDetectedVersion() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == EGL10.EGL_NO_DISPLAY) {
            return 0;
        }
        // EGL writes its major and minor version here. The values are not used.
        int[] version = new int[2];
        if (!egl.eglInitialize(display, version)) {
            return 0;
        }
        // The display is left initialised: other contexts of the process live on it.
        if (canCreateContext(egl, display, EGL_OPENGL_ES3_BIT_KHR, 3)) {
            return 0x30000;
        }
        if (canCreateContext(egl, display, EGL_OPENGL_ES2_BIT, 2)) {
            return 0x20000;
        }
        return 0;
    }

    private static boolean canCreateContext(EGL10 egl, EGLDisplay display, int renderableType, int clientVersion) {
        // Only the renderable type is requested, so any config that supports it passes.
        int[] configAttribs = {
                EGL10.EGL_RENDERABLE_TYPE, renderableType,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // The call can succeed with zero matches, so numConfigs is checked as well.
        if (!egl.eglChooseConfig(display, configAttribs, configs, 1, numConfigs) || numConfigs[0] <= 0) {
            return false;
        }
        int[] contextAttribs = {
                EGL_CONTEXT_CLIENT_VERSION, clientVersion,
                EGL10.EGL_NONE
        };
        // No surface is made current. Creating the context alone is the test.
        EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, contextAttribs);
        // Both null and EGL_NO_CONTEXT count as failure.
        if (context == null || context == EGL10.EGL_NO_CONTEXT) {
            return false;
        }
        // The probe context is destroyed at once, because only its creation matters.
        egl.eglDestroyContext(display, context);
        return true;
    }
}
