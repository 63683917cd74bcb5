package sdk.media.engine.video.gles;

/**
 * One EGL surface of an EglCore, with its size.
 */
public class EglSurfaceBase {

    public EglCore eglCore;
    public Object eglSurface = null;
    /**
     * -1 means no surface has been created yet.
     */
    public int surfaceWidth = -1;
    public int surfaceHeight = -1;

    public EglSurfaceBase(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    /**
     * Creates the off-screen surface.
     */
    public void createOffscreenSurface(int width, int height) {
        // The size is stored only after creation returns. If creation throws, the old values stay.
        eglSurface = eglCore.createOffscreenSurface(width, height);
        surfaceWidth = width;
        surfaceHeight = height;
    }
}
