/*
 * A layout that holds one full-size GL surface for video preview and rendering, a background
 * bitmap record and a layout-change hook. Construction creates the surface through createSurface
 * and adds it hidden, and the surface can only be shown after a renderer is set on it.
 * setBackgroundBitmap notifies the bitmap callback when something changes. Attach and detach keep
 * mAttached current, and detaching also drops that callback.
 */
package sg.bigo.opensdk.api.struct;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import sg.lorlelia.common.annotation.NonNull;

/**
 * 视频预览与渲染
 */
public class BigoRendererView extends RelativeLayout {

    public interface BGCallBack {
        void onBitmapChanged(Bitmap bm, int w, int h);
    }

    public interface LayoutChangedListener {
        void onLayoutChanged();
    }

    public GLSurfaceView mSurfaceView;

    public static class BitmapInfo {
        public Bitmap mBgBitmap;
        public int mBitmapWidth, mBitmapHeight;
        public BGCallBack mCallBack;
    }

    public BitmapInfo mBitmapInfo = new BitmapInfo();
    public LayoutChangedListener mLayoutChangedListener;
    public boolean mAttached;

    public BigoRendererView(Context context) {
        super(context);
        init(context);
    }

    public BigoRendererView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BigoRendererView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // createSurface runs from the constructor, so a subclass override executes before the
        // subclass's own fields are initialised.
        mSurfaceView = createSurface(context);
        // Starts GONE; LiveGLSurfaceView will not become VISIBLE until setRenderer has run.
        mSurfaceView.setVisibility(View.GONE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mSurfaceView, params);
    }

    public boolean isAttached() {
        return mAttached;
    }

    public void setBackgroundCallBack(BGCallBack cb) {
        mBitmapInfo.mCallBack = cb;
    }

    public void setLayoutChangedListener(LayoutChangedListener l) {
        mLayoutChangedListener = l;
    }

    public void setBackgroundBitmap(Bitmap bm, int w, int h) {
        // Notifies only when the bitmap reference or either size differs, so calling twice with
        // the same bitmap at 720x1280 fires the callback once. Width and height are stored as
        // given, not read from the bitmap.
        if (mBitmapInfo.mBgBitmap != bm || mBitmapInfo.mBitmapWidth != w || mBitmapInfo.mBitmapHeight != h) {
            mBitmapInfo.mBgBitmap = bm;
            mBitmapInfo.mBitmapWidth = w;
            mBitmapInfo.mBitmapHeight = h;
            if (mBitmapInfo.mCallBack != null) {
                // Runs synchronously on the caller's thread.
                mBitmapInfo.mCallBack.onBitmapChanged(bm, w, h);
            }
        }
    }

    public Bitmap getBackGroundBitmap() {
        return mBitmapInfo.mBgBitmap;
    }

    public int getBackGroundBitmapWidth() {
        return mBitmapInfo.mBitmapWidth;
    }

    public int getBackGroundBitmapHeight() {
        return mBitmapInfo.mBitmapHeight;
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
        // After reattaching, the bitmap callback must be set again; the bitmap and its sizes are
        // kept.
        mBitmapInfo.mCallBack = null;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Fires after the children are laid out, and only when this view's bounds changed.
        if (changed && mLayoutChangedListener != null) {
            mLayoutChangedListener.onLayoutChanged();
        }
    }

    @NonNull
    public GLSurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public GLSurfaceView createSurface(Context context) {
        return new LiveGLSurfaceView(context);
    }

    public static class LiveGLSurfaceView extends GLSurfaceView {
        /**
         * Becomes true on the first successful setRenderer and is never reset.
         */
        public AtomicBoolean isRender = new AtomicBoolean(false);

        public LiveGLSurfaceView(Context c) {
            super(c);
        }

        public LiveGLSurfaceView(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        @Override
        public void setVisibility(int v) {
            if (getVisibility() == v) {
                return;
            }

            // stay hidden until a renderer has been set
            if (v == View.VISIBLE && !isRender.get()) {
                // The request is dropped, not remembered, so callers must set VISIBLE again after
                // setRenderer.
                return;
            }

            super.setVisibility(v);
        }

        @Override
        public void setEGLConfigChooser(EGLConfigChooser configChooser) {
            // GLSurfaceView throws IllegalStateException if the config chooser or client version
            // is set after setRenderer. These guards turn such late calls into silent no-ops.
            if (isRender.get()) {
                return;
            }

            super.setEGLConfigChooser(configChooser);
        }

        @Override
        public void setRenderer(Renderer renderer) {
            if (isRender.get()) {
                return;
            }

            super.setRenderer(renderer);
            // Set only after super returns, so if setRenderer throws, further attempts are still
            // allowed.
            isRender.set(true);
        }

        @Override
        public void setEGLContextClientVersion(int version) {
            if (isRender.get()) {
                return;
            }

            super.setEGLContextClientVersion(version);
        }
    }
}
