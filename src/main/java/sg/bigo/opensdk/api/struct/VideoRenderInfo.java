/*
 * Describes how one user's video is rendered: mode, orientation and a clip rectangle, compared and
 * hashed by value.
 */
package sg.bigo.opensdk.api.struct;

import android.graphics.Rect;

import sg.lorlelia.common.annotation.NonNull;

public class VideoRenderInfo {
    public long uid;
    public int renderMode = 1;
    public int orientation;
    @NonNull
    public Rect clipBounds = new Rect();

    public VideoRenderInfo(long uid) {
        // Uses render mode 1 and orientation 0.
        this(uid, 1, 0);
    }

    public VideoRenderInfo(long uid, int renderMode, int orientation) {
        this.uid = uid;
        this.renderMode = renderMode;
        this.orientation = orientation;
    }

    /**
     * Writes into the existing Rect in place; no check that left is at most right or top at most
     * bottom.
     */
    public void setClipBounds(int left, int top, int right, int bottom) {
        clipBounds.left = left;
        clipBounds.top = top;
        clipBounds.right = right;
        clipBounds.bottom = bottom;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof VideoRenderInfo)) {
            return false;
        }
        VideoRenderInfo receiver = (VideoRenderInfo) o;
        return uid == receiver.uid
                && renderMode == receiver.renderMode
                && orientation == receiver.orientation
                && clipBounds.equals(receiver.clipBounds);
    }

    @Override
    public int hashCode() {
        // Same fold of uid as Long.hashCode, then each further field is combined with a multiplier
        // of 31.
        int result = (int) (uid ^ (uid >>> 32));
        result = 31 * result + renderMode;
        result = 31 * result + orientation;
        result = 31 * result + clipBounds.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "VideoRenderInfo{" +
                "uid=" + uid +
                ", renderMode=" + renderMode +
                ", orientation=" + orientation +
                ", clipBounds=" + clipBounds +
                '}';
    }
}
