/*
 * Pairs a user id and render mode with an optional RendererCanvas; ordering is delegated to the
 * canvas's position in the view tree.
 */
package sg.bigo.opensdk.api.struct;

import sg.lorlelia.common.annotation.Nullable;

@DataClass
public class VideoCanvas implements Comparable<VideoCanvas> {
    public long uid;
    /**
     * The two-argument constructor keeps this default of 1.
     */
    public int renderMode = 1;
    @DocIgnore
    public int orientation;
    @Nullable
    public final RendererCanvas rendererCanvas;

    public VideoCanvas(long uid, RendererCanvas rendererCanvas) {
        this.uid = uid;
        this.rendererCanvas = rendererCanvas;
    }

    public VideoCanvas(long uid, RendererCanvas rendererCanvas, int renderMode) {
        this.uid = uid;
        this.renderMode = renderMode;
        this.rendererCanvas = rendererCanvas;
    }

    @Override
    @Deprecated
    public int compareTo(VideoCanvas view) {
        if (view == null || view == this) {
            return 0;
        }
        // With no own canvas the result is 0; the other side's canvas may be null, which
        // RendererCanvas.compareTo also treats as 0.
        if (rendererCanvas != null) {
            return rendererCanvas.compareTo(view.rendererCanvas);
        }
        return 0;
    }

    @Deprecated
    @Override
    public String toString() {
        return "VideoCanvas{" +
                "uid=" + uid +
                ", renderMode=" + renderMode +
                ", orientation=" + orientation +
                ", rendererCanvas=" + rendererCanvas +
                '}';
    }
}
