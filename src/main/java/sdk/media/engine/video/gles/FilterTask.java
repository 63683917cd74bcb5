package sdk.media.engine.video.gles;

import android.opengl.GLES20;

/**
 * Sets one float uniform of a filter; queued in GlFilter.runOnDraw so it runs on the drawing
 * thread after the filter's program is bound.
 */
public class FilterTask implements Runnable {

    public final GlFilter filter;
    public final int location;
    public final float value;

    public FilterTask(GlFilter filter, int location, float value) {
        this.filter = filter;
        this.location = location;
        this.value = value;
    }

    @Override
    public void run() {
        // The uniform goes to whatever program is current, so this must run on the GL thread after
        // that filter's program is in use.
        GLES20.glUniform1f(location, value);
    }
}
