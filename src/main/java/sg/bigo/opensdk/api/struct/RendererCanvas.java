/*
 * A placeholder view that draws nothing itself and must sit somewhere inside a BigoRendererView,
 * or attaching it throws outside edit mode. It tracks attachment in mAttached and tells an
 * optional Callback when layout changes its bounds. Canvases are ordered by their place in the
 * shared view tree: each builds its ancestor path from the BigoRendererView down, and the first
 * differing child under a common parent decides by child index.
 */
package sg.bigo.opensdk.api.struct;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@DataClass
public class RendererCanvas extends View implements Comparable<RendererCanvas> {
    public static final String TAG = "RendererCanvas";

    public Callback mCallback;
    public boolean mAttached;

    public RendererCanvas(Context context) {
        this(context, null);
    }

    public RendererCanvas(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RendererCanvas(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface Callback {
        void onInvalidate();
    }

    /**
     * Walks up through getParent() at any depth and stops at the first BigoRendererView; reaching
     * the top without one throws IllegalStateException.
     */
    private void checkAttachToRendererView() {
        boolean attachToRenderer = false;
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof BigoRendererView) {
                attachToRenderer = true;
                break;
            }
            parent = parent.getParent();
        }
        if (!attachToRenderer) {
            throw new IllegalStateException("BigoCanvas must within BigoRendererView for render correctly");
        }
    }

    /**
     * Skips super.draw, so View's own drawing, including any background, never happens for this
     * view.
     */
    @Deprecated
    @Override
    public void draw(Canvas canvas) {
        // Do nothing
    }

    @Deprecated
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * This method check if current RendererCanvas instance is {@link #onAttachedToWindow() attached}
     *
     * @return a boolean indicating if current RendererCanvas object is added to window
     * @deprecated
     */
    @Deprecated
    public boolean isAttached() {
        return mAttached;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The field is read once so the null check and the call use the same reference; the
        // callback fires only when layout changed size or position.
        final Callback callback = mCallback;
        if (changed && callback != null) {
            callback.onInvalidate();
        }
    }

    @Override
    public void onAttachedToWindow() {
        mAttached = true;
        super.onAttachedToWindow();
        // isInEditMode is true in layout tool previews, where the ancestor check is skipped.
        if (!isInEditMode()) {
            checkAttachToRendererView();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        mAttached = false;
        super.onDetachedFromWindow();
    }

    /**
     * Returns 0 for null, itself, a detached canvas or paths without a shared root. Example: root
     * R holds A at index 0 and B at index 2, with this canvas under A and the other under B; paths
     * [R, A, this] and [R, B, other] differ at i = 1, giving 0 - 2 = -2, so this sorts first.
     */
    @Override
    public int compareTo(RendererCanvas another) {
        if (another == null || another == this) {
            return 0;
        }
        if (!another.isAttached() || !isAttached()) {
            return 0;
        }
        List<View> viewPath1 = getViewPath(this);
        List<View> viewPath2 = getViewPath(another);

        if (viewPath1.size() < 2 || viewPath2.size() < 2) {
            return 0;
        }
        if (viewPath1.get(0) != viewPath2.get(0)) {
            // just in case
            return 0;
        }
        int pathLen = Math.min(viewPath1.size(), viewPath2.size());
        ViewGroup currentParent = (ViewGroup) viewPath1.get(0);
        // Each matching step moves currentParent down to the shared child, so indexOfChild is
        // asked of the parent that holds both differing children.
        for (int i = 1; i < pathLen; i++) {
            View child1 = viewPath1.get(i);
            View child2 = viewPath2.get(i);
            if (child1 != child2) {
                return currentParent.indexOfChild(child1) - currentParent.indexOfChild(child2);
            } else {
                currentParent = (ViewGroup) child1;
            }
        }

        return 0;
    }

    /**
     * Collects the view and its ancestors child-first, then adds the BigoRendererView and
     * reverses, so index 0 is the renderer view and the last entry is the canvas.
     */
    private List<View> getViewPath(RendererCanvas bigoCanvas) {
        List<View> paths = new ArrayList<>();
        View currentView = bigoCanvas;
        while (!(currentView instanceof BigoRendererView)) {
            paths.add(currentView);
            if (!(currentView.getParent() instanceof ViewGroup)) {
                // no BigoRendererView above: the path is returned child-first, unreversed
                return paths;
            }
            currentView = (ViewGroup) currentView.getParent();
        }
        paths.add(currentView);
        Collections.reverse(paths);
        return paths;
    }
}
