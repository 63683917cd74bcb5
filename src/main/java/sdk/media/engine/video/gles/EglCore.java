package sdk.media.engine.video.gles;

/**
 * EGL display, context and config behind one GL thread. CallSession does it through EGL14 and
 * EglCoreLegacy through EGL10; surfaces are handed around as Object because the two APIs have
 * different surface types.
 */
public abstract class EglCore {

    /**
     * The surface may be handed to a video encoder (EGL_RECORDABLE_ANDROID).
     */
    public static final int FLAG_RECORDABLE = 0x01;

    /**
     * Ask for a GLES 3 context first and fall back to GLES 2.
     */
    public static final int FLAG_TRY_GLES3 = 0x02;

    /**
     * Creates an off-screen pbuffer surface of the given size.
     */
    public abstract Object createOffscreenSurface(int width, int height);

    /**
     * Makes the context current on this thread, drawing to and reading from eglSurface.
     */
    public abstract void makeCurrent(Object eglSurface);

    /**
     * Destroys one surface made by this core; the context and the display stay.
     */
    public abstract void releaseSurface(Object eglSurface);

    /**
     * Releases the context and the display; the core must not be used afterwards.
     */
    public abstract void release();

    /**
     * GLES major version of the context: 2 or 3.
     */
    public abstract int getVersion();
}
