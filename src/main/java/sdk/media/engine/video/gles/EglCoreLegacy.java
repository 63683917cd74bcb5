/*
 * Sets up an EGL10 display, an RGBA8888 GLES 2 config and a context in the constructor, and throws
 * at the first step that fails. createOffscreenSurface makes pbuffers from that same config, and
 * makeCurrent binds one of them for both drawing and reading. release unbinds, destroys the
 * context and terminates the display, then resets the fields, so a second call does nothing.
 */
package sdk.media.engine.video.gles;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL10 core for platforms before EGL14 was usable (API 20 and lower): a GLES 2 context,
 * optionally sharing objects with sharedContext.
 */
public class EglCoreLegacy extends EglCore {

    // EGL_CONTEXT_CLIENT_VERSION and EGL_OPENGL_ES2_BIT, which EGL10 does not name.
    public static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    public static final int EGL_OPENGL_ES2_BIT = 0x0004;

    /**
     * These start at the EGL "none" values, which release checks before tearing anything down.
     */
    public EGL10 egl;
    public EGLDisplay eglDisplay = EGL10.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
    public EGLConfig eglConfig = null;

    public EglCoreLegacy(EGLContext sharedContext) {
        // EGL_NO_CONTEXT makes a context that shares nothing.
        if (sharedContext == null) {
            sharedContext = EGL10.EGL_NO_CONTEXT;
        }
        egl = (EGL10) EGLContext.getEGL();

        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL10 display");
        }
        int[] version = new int[2];
        if (!egl.eglInitialize(eglDisplay, version)) {
            // Cleared so that release will not terminate a display that never initialised.
            eglDisplay = EGL10.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to initialize EGL10");
        }

        // Eight bits per channel and ES2-renderable; eglChooseConfig matches configs with at least
        // these sizes.
        int[] attribList = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only the first matching config is requested and kept.
        if (!egl.eglChooseConfig(eglDisplay, attribList, configs, 1, numConfigs) || numConfigs[0] <= 0) {
            throw new RuntimeException("Unable to find a suitable EGLConfig");
        }
        eglConfig = configs[0];

        // Without this attribute EGL would make a GLES 1 context.
        int[] contextAttribs = {
                EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
        };
        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, sharedContext, contextAttribs);
        checkEglError("eglCreateContext");
    }

    @Override
    public Object createOffscreenSurface(int width, int height) {
        int[] surfaceAttribs = {
                EGL10.EGL_WIDTH, width,
                EGL10.EGL_HEIGHT, height,
                EGL10.EGL_NONE
        };
        EGLSurface eglSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttribs);
        checkEglError("eglCreatePbufferSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    @Override
    public void makeCurrent(Object eglSurface) {
        EGLSurface surface = (EGLSurface) eglSurface;
        // It throws instead of returning false, so a caller cannot go on drawing to a surface it
        // failed to bind.
        if (!egl.eglMakeCurrent(eglDisplay, surface, surface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    @Override
    public void releaseSurface(Object eglSurface) {
        egl.eglDestroySurface(eglDisplay, (EGLSurface) eglSurface);
    }

    @Override
    public void release() {
        if (eglDisplay != EGL10.EGL_NO_DISPLAY) {
            // The context is unbound first so it is destroyed at once; EGL defers destroying a
            // context that is still current.
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            egl.eglDestroyContext(eglDisplay, eglContext);
            egl.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL10.EGL_NO_DISPLAY;
        eglContext = EGL10.EGL_NO_CONTEXT;
        eglConfig = null;
    }

    /**
     * The legacy core only makes GLES 2 contexts.
     */
    @Override
    public int getVersion() {
        return 2;
    }

    private void checkEglError(String msg) {
        // eglGetError returns and clears this thread's last error; for example, error 12291
        // appears as 0x3003 in the message.
        int error = egl.eglGetError();
        if (error != EGL10.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
