/*
 * Pairs a user id with the GL surface that user's video is drawn on, plus a render mode.
 */
package sg.bigo.opensdk.api.struct;

import android.opengl.GLSurfaceView;

/**
 * 视频画布,视频预览也通过它来做
 */
@DataClass
public class BigoVideoCanvas {

    public long uid;
    /**
     * Stays 1 with the two-argument constructor; only the three-argument constructor overrides it.
     */
    public int renderMode = 1;

    public GLSurfaceView mGLSurfaceView;

    public BigoVideoCanvas(long uid, GLSurfaceView view) {
        this.uid = uid;
        this.mGLSurfaceView = view;
    }

    public BigoVideoCanvas(long uid, GLSurfaceView view, int renderMode) {
        this.uid = uid;
        this.renderMode = renderMode;
        this.mGLSurfaceView = view;
    }

    @Override
    public String toString() {
        return "BigoVideoCanvas{" +
                "uid=" + uid +
                ", renderMode=" + renderMode +
                ", mGLSurfaceView=" + mGLSurfaceView +
                '}';
    }
}
