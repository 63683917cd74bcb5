/*
 * The GL thread calls onSurfaceCreated to build the two shader programs, the three plane textures
 * and the background texture, then onSurfaceChanged to record the view size, then onDrawFrame for
 * each frame. onDrawFrame clears to black and takes mRenderLock. It lets the
 * PrepareRenderDataListener push the frame in through the setters, draws the background, and then
 * draws either the atlas tiles or the single frame. Each path uploads I420 planes and draws one
 * textured quad. The single-frame quad is cached in direct buffers and rebuilt only when a
 * volatile dirty flag is raised or the frame's size, mirroring or preview flag changes.
 */
package com.ralbevan.mobile.videosdk;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.log2.Logger;
import app.media.host.HostChecker;

/**
 * Draws the video frames of one view with OpenGL ES 2.0, either as the renderer of a GLSurfaceView
 * or driven by a TextureViewRender. Before each frame it asks its PrepareRenderDataListener for the
 * RenderData to show and the display settings; an I420 frame is converted to RGB in the fragment
 * shader (BT.601 or BT.709, full or limited range). An atlas frame holds several I420 tiles one
 * after another, each drawn into its rectangle of the layout. A background RGBA image, when set,
 * is drawn first over the whole view.
 *
 * <p>The setters and updateDisplay/updateVertexBuffer may be called from any thread; they only
 * store values and mark the geometry for rebuilding on the GL thread.
 */
public class GLES20ImageRender implements GLSurfaceView.Renderer {
    public static final String TAG = "GLES20ImageRender";

    /**
     * Called on the GL thread before an atlas frame is drawn, so the caller can adjust the tile
     * rectangles to the current user layout.
     */
    public interface UpdateRenderUserInfoCallback {
        void updateRenderUserInfo();
    }

    /**
     * Called on the GL thread before each frame. It hands the frame to draw to the render through
     * its setters and returns false when there is nothing to draw.
     */
    public interface PrepareRenderDataListener {
        boolean onPreparingRenderData(long uid, GLES20ImageRender render, boolean drawPreview);
    }

    /**
     * Told after a frame has been drawn.
     */
    public interface NotifyDrawEventListener {
        void notifyDrawEvent();
    }

    public interface ICameraPropertyGetter {
        boolean isFrontCamera();
    }

    /**
     * Passes each vertex through unchanged: positions arrive already in clip space from layout,
     * and the texture coordinate is handed on to the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    /**
     * Each plane is a luminance texture, so its byte sits in the red channel. colorOffset
     * recentres the three samples before colorMatrix turns them into RGB.
     */
    private static final String YUV_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D yTexture;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D vTexture;\n" +
            "uniform mat3 colorMatrix;\n" +
            "uniform vec3 colorOffset;\n" +
            "void main() {\n" +
            "    vec3 yuv = vec3(texture2D(yTexture, vTexCoord).r,\n" +
            "                    texture2D(uTexture, vTexCoord).r,\n" +
            "                    texture2D(vTexture, vTexCoord).r) + colorOffset;\n" +
            "    gl_FragColor = vec4(colorMatrix * yuv, 1.0);\n" +
            "}\n";

    private static final String RGBA_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D rgbaTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(rgbaTexture, vTexCoord);\n" +
            "}\n";

    // Column-major YUV to RGB matrices: the columns are the weights of Y, U and V.
    private static final float[] BT601_LIMITED = {
            1.164f, 1.164f, 1.164f,
            0.0f, -0.392f, 2.017f,
            1.596f, -0.813f, 0.0f};
    private static final float[] BT601_FULL = {
            1.0f, 1.0f, 1.0f,
            0.0f, -0.344f, 1.772f,
            1.402f, -0.714f, 0.0f};
    private static final float[] BT709_LIMITED = {
            1.164f, 1.164f, 1.164f,
            0.0f, -0.213f, 2.112f,
            1.793f, -0.533f, 0.0f};
    private static final float[] BT709_FULL = {
            1.0f, 1.0f, 1.0f,
            0.0f, -0.1873f, 1.8556f,
            1.5748f, -0.4681f, 0.0f};
    /**
     * Added to the sampled Y, U and V before the matrix. Worked example for limited range: white
     * at Y=235 gives 235/255 - 16/255 = 0.859, and 0.859 times 1.164 is about 1.0.
     */
    private static final float[] LIMITED_OFFSET = {-16.0f / 255.0f, -0.5f, -0.5f};
    /**
     * Full range uses Y as it is. U and V are still stored around 128, so 0.5 is taken off to
     * centre them on zero.
     */
    private static final float[] FULL_OFFSET = {0.0f, -0.5f, -0.5f};

    /**
     * Passed to the PrepareRenderDataListener and the OnSurfaceChangedListener, and used as the
     * render-mode key of a single-tile atlas. setUid can change it after construction.
     */
    public long mUid;
    /**
     * True when a TextureViewRender drives this render; in that case onDrawFrame leaves the draw
     * event to that caller.
     */
    public final boolean mIsLocal;
    /**
     * Held around the whole prepare-and-draw step of onDrawFrame.
     */
    public final ReentrantLock mRenderLock;
    public final ReentrantLock mImageDataLock;
    /**
     * Held while drawBackground reads and uploads the background.
     */
    public final ReentrantLock mBGDataLock;
    public final UpdateRenderUserInfoCallback mUpdateRenderUserInfoCallback;
    public final PrepareRenderDataListener mPrepareRenderDataListener;
    public final NotifyDrawEventListener mNotifyDrawEventListener;
    public final HostChecker mHostChecker;
    public final ICameraPropertyGetter mCameraPropertyGetter;
    public IRenderModeGetter mRenderModeGetter;
    public YYVideo.OnSurfaceChangedListener mOnSurfaceChangedListener;

    /**
     * Written from any thread; volatile so the GL thread sees the new value on its next frame.
     */
    public volatile boolean mDrawPreview;
    public volatile boolean mPkMode;
    /**
     * Both start true so the first frame builds its geometry. Setters raise them, and drawFrame
     * clears them on the GL thread.
     */
    public volatile boolean mDisplayDirty = true;
    public volatile boolean mVertexDirty = true;

    // Set by the PrepareRenderDataListener for the frame about to be drawn.
    public RenderData mRenderDataToShow;
    /**
     * Read under mBGDataLock in drawBackground, which compares it by reference with
     * mUploadedBackground.
     */
    public YYVideo.BackgroundData mBackgroundData;
    public boolean mFrontCamera;
    public boolean mFrontCameraMirrorImage;
    public YYVideo.Orientation mDisplayOrientation = YYVideo.Orientation.PORTRAIT;
    public YYVideo.CropInfo mCropInfo;
    public YYVideo.RenderMode mStreamRenderMode = YYVideo.RenderMode.NONE;
    public YYVideo.RenderMode mShowViewRenderMode = YYVideo.RenderMode.CENTER_CROP;
    public YYVideo.RenderModePriority mRenderModePriority = YYVideo.RenderModePriority.STREAM_RENDER_MODE_FIRST;

    /**
     * Set in onSurfaceChanged and zero until then. While either is zero or less, onDrawFrame draws
     * nothing but the clear colour.
     */
    public int mViewWidth;
    public int mViewHeight;
    /**
     * Reset at the start of each onDrawFrame and set only when a video frame or tile was actually
     * drawn; notifyDrawEvent reads it.
     */
    public boolean mFrameDrawn;

    // GL state, valid on the GL thread after onSurfaceCreated.
    public int mYuvProgram;
    public int mRgbaProgram;
    /**
     * The Y, U and V planes in that order; drawYuv binds them to texture units 0, 1 and 2.
     */
    public int[] mYuvTextures = new int[3];
    public int[] mBackgroundTexture = new int[1];
    /**
     * The BackgroundData last uploaded to mBackgroundTexture, with its size in the next two
     * fields. Null forces the next background to be uploaded.
     */
    public YYVideo.BackgroundData mUploadedBackground;
    public int mBackgroundWidth;
    public int mBackgroundHeight;

    // Geometry of the single-frame layout, rebuilt when marked dirty or when the frame size changes.
    public final FloatBuffer mVertexBuffer = allocFloats(8);
    public final FloatBuffer mTexCoordBuffer = allocFloats(8);
    /**
     * Record what the cached mVertexBuffer and mTexCoordBuffer were built for; drawFrame rebuilds
     * them when any of these differs from the current frame.
     */
    public int mGeometryFrameWidth;
    public int mGeometryFrameHeight;
    public boolean mGeometryMirror;
    public boolean mGeometryPreview;
    /**
     * Scratch geometry shared by drawBackground and each atlas tile. Each user fills it just
     * before its own draw, which leaves the cached single-frame quad untouched.
     */
    public final FloatBuffer mTileVertexBuffer = allocFloats(8);
    public final FloatBuffer mTileTexCoordBuffer = allocFloats(8);

    public GLES20ImageRender(long uid, boolean isLocal, ReentrantLock renderLock, ReentrantLock imageDataLock,
                             ReentrantLock bgDataLock, UpdateRenderUserInfoCallback updateRenderUserInfoCallback,
                             PrepareRenderDataListener prepareRenderDataListener,
                             NotifyDrawEventListener notifyDrawEventListener, HostChecker hostChecker,
                             ICameraPropertyGetter cameraPropertyGetter) {
        this.mUid = uid;
        this.mIsLocal = isLocal;
        this.mRenderLock = renderLock;
        this.mImageDataLock = imageDataLock;
        this.mBGDataLock = bgDataLock;
        this.mUpdateRenderUserInfoCallback = updateRenderUserInfoCallback;
        this.mPrepareRenderDataListener = prepareRenderDataListener;
        this.mNotifyDrawEventListener = notifyDrawEventListener;
        this.mHostChecker = hostChecker;
        this.mCameraPropertyGetter = cameraPropertyGetter;
    }

    /**
     * Returns this so it can be chained onto the constructor. drawAtlas calls the getter for every
     * tile, so it must be set before an atlas frame arrives.
     */
    public GLES20ImageRender setRenderModeGetter(IRenderModeGetter renderModeGetter) {
        this.mRenderModeGetter = renderModeGetter;
        return this;
    }

    public void setOnSurfaceChanged(YYVideo.OnSurfaceChangedListener listener) {
        this.mOnSurfaceChangedListener = listener;
    }

    public void setUid(long uid) {
        this.mUid = uid;
    }

    /**
     * Whether this view shows the local preview frames (true) or the decoded stream (false).
     */
    public void setDrawPreview(boolean drawPreview) {
        // Only a real change marks the display dirty, so repeated calls with the same value keep
        // the cached geometry.
        if (this.mDrawPreview != drawPreview) {
            this.mDrawPreview = drawPreview;
            this.mDisplayDirty = true;
        }
    }

    /**
     * In PK mode the stream carries both hosts side by side, so it is shown whole (fit to the view)
     * whatever the render mode.
     */
    public void setPkMode(boolean pkMode) {
        // Marks the display dirty even when the value is unchanged.
        this.mPkMode = pkMode;
        this.mDisplayDirty = true;
    }

    /**
     * Both this and updateVertexBuffer only raise a flag; drawFrame checks either one and rebuilds
     * the single-frame quad on the GL thread.
     */
    public void updateDisplay() {
        this.mDisplayDirty = true;
    }

    public void updateVertexBuffer() {
        this.mVertexDirty = true;
    }

    public void setmBackgroundData(YYVideo.BackgroundData backgroundData) {
        this.mBackgroundData = backgroundData;
    }

    /**
     * Meant to be called from onPreparingRenderData; onDrawFrame reads the field right after that
     * call returns.
     */
    public void setRenderDataToShow(RenderData renderData) {
        this.mRenderDataToShow = renderData;
    }

    public void setmFrontCamera(boolean frontCamera) {
        this.mFrontCamera = frontCamera;
    }

    /**
     * Read only by drawFrame for the single-frame path; the atlas path decides mirroring per tile.
     */
    public void setmFrontCameraMirrorImage(boolean mirror) {
        this.mFrontCameraMirrorImage = mirror;
    }

    /**
     * Kept with the other display settings; frames reach the render already upright.
     */
    public void setmDisplayOrientation(YYVideo.Orientation orientation) {
        this.mDisplayOrientation = orientation;
    }

    public void setmCropInfo(YYVideo.CropInfo cropInfo) {
        // Compared by reference: a new CropInfo marks the display dirty, while passing the same
        // object again does not.
        if (this.mCropInfo != cropInfo) {
            this.mCropInfo = cropInfo;
            this.mDisplayDirty = true;
        }
    }

    /**
     * As with the other mode setters, a change marks the display dirty; the mode actually used
     * comes from effectiveMode.
     */
    public void setmStreamRenderMode(YYVideo.RenderMode mode) {
        if (this.mStreamRenderMode != mode) {
            this.mStreamRenderMode = mode;
            this.mDisplayDirty = true;
        }
    }

    public void setmShowViewRenderMode(YYVideo.RenderMode mode) {
        if (this.mShowViewRenderMode != mode) {
            this.mShowViewRenderMode = mode;
            this.mDisplayDirty = true;
        }
    }

    public void setmRenderModePriority(YYVideo.RenderModePriority priority) {
        if (this.mRenderModePriority != priority) {
            this.mRenderModePriority = priority;
            this.mDisplayDirty = true;
        }
    }

    /**
     * Tells the NotifyDrawEventListener that a frame is on screen. Only a pass that drew a video
     * frame counts; a pass that had nothing to draw tells nobody.
     */
    public void notifyDrawEvent() {
        // mFrameDrawn is written by onDrawFrame on the GL thread, so this reads the result of the
        // last pass.
        if (mFrameDrawn) {
            mNotifyDrawEventListener.notifyDrawEvent();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Both programs share the vertex shader. A failed compile or link is only logged, and the
        // returned id is used as it is.
        mYuvProgram = createProgram(VERTEX_SHADER, YUV_FRAGMENT_SHADER);
        mRgbaProgram = createProgram(VERTEX_SHADER, RGBA_FRAGMENT_SHADER);
        // A new surface comes with a new GL context, so the textures are created here on each call
        // rather than once in the constructor.
        GLES20.glGenTextures(3, mYuvTextures, 0);
        for (int texture : mYuvTextures) {
            setupTexture(texture);
        }
        GLES20.glGenTextures(1, mBackgroundTexture, 0);
        setupTexture(mBackgroundTexture[0]);
        // Forgetting the last uploaded background and marking the geometry dirty makes the next
        // frame upload and lay out everything again in the new context.
        mUploadedBackground = null;
        mDisplayDirty = true;
        mVertexDirty = true;
        Logger.logInfo(TAG, "onSurfaceCreated uid=" + mUid + " yuvProgram=" + mYuvProgram + " rgbaProgram=" + mRgbaProgram);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Stored for layout, which maps pixel rectangles to clip space through these sizes.
        mViewWidth = width;
        mViewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        mDisplayDirty = true;
        // Read once into a local because setOnSurfaceChanged may replace it from another thread.
        YYVideo.OnSurfaceChangedListener listener = mOnSurfaceChangedListener;
        if (listener != null) {
            listener.onSurfaceChanged(mUid, width, height);
        }
    }

    /**
     * A GLSurfaceView swaps buffers when this returns, so its draw event is told here; a
     * TextureViewRender (isLocal) tells it itself after swapping.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Cleared first so that a pass which returns early or throws tells no draw event.
        mFrameDrawn = false;
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // Clearing comes before the size check, so even a zero-size view gets a black frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mViewWidth <= 0 || mViewHeight <= 0) {
            return;
        }
        mRenderLock.lock();
        try {
            // The listener fills mRenderDataToShow and the display settings through this render.
            // Its result only gates the video frame; the background is drawn either way.
            boolean prepared = mPrepareRenderDataListener.onPreparingRenderData(mUid, this, mDrawPreview);
            // Drawn before the video so that the frame or tiles cover it.
            drawBackground();
            // Read after the listener returns, so it holds the data that call just set.
            RenderData data = mRenderDataToShow;
            if (prepared && data != null) {
                // An atlas with frames takes priority over the single I420 buffer when both are
                // present.
                if (data.imageAtlasData != null && data.mRenderFrameNum > 0) {
                    // The user-info callback runs only for a multi-tile atlas, before its tile
                    // rectangles are read.
                    if (data.mRenderFrameNum > 1) {
                        mUpdateRenderUserInfoCallback.updateRenderUserInfo();
                    }
                    mFrameDrawn = drawAtlas(data);
                } else if (data.imageYuvData != null && data.width > 0 && data.height > 0) {
                    mFrameDrawn = drawFrame(data);
                }
            }
        } catch (RuntimeException e) {
            // A GL or data error in one frame is logged and the render carries on; finally still
            // releases mRenderLock.
            Logger.logWarnWithThrowable(TAG, "draw frame failed", e);
        } finally {
            mRenderLock.unlock();
        }
        // Runs after the lock is released, so the listener is never called while mRenderLock is
        // held.
        if (!mIsLocal) {
            notifyDrawEvent();
        }
    }

    private boolean drawFrame(RenderData data) {
        int width = data.width;
        int height = data.height;
        // I420 needs width*height luma bytes plus two quarter-size chroma planes: a 640x480 frame
        // needs 307200 + 2*76800 = 460800 bytes.
        if (data.imageYuvData.capacity() < width * height * 3 / 2) {
            Logger.logWarn(TAG, "frame buffer too small for " + width + "x" + height);
            return false;
        }
        // Read once so that the comparison and the rebuilt geometry use the same value.
        boolean mirror = mFrontCameraMirrorImage;
        // The quad depends on the display settings and on the frame's size, mirroring and preview
        // flag. Any change rebuilds it; otherwise the cached buffers are reused.
        if (mDisplayDirty || mVertexDirty || width != mGeometryFrameWidth || height != mGeometryFrameHeight
                || mirror != mGeometryMirror || data.preview != mGeometryPreview) {
            // The flags are cleared before the rebuild, so a setter that runs meanwhile raises
            // them again and triggers another rebuild on the next frame.
            mDisplayDirty = false;
            mVertexDirty = false;
            mGeometryFrameWidth = width;
            mGeometryFrameHeight = height;
            mGeometryMirror = mirror;
            mGeometryPreview = data.preview;
            float[] region = contentRegion(data, width, height);
            // PK mode overrides both render modes and the priority.
            YYVideo.RenderMode mode = mPkMode ? YYVideo.RenderMode.FIT_CENTER
                    : effectiveMode(mStreamRenderMode, mShowViewRenderMode);
            layout(0, 0, mViewWidth, mViewHeight, region, width, height, mode, mirror, mVertexBuffer, mTexCoordBuffer);
        }
        // Textures are uploaded on every frame, but the geometry only when it changed.
        uploadI420(data.imageYuvData, 0, width, height);
        drawYuv(mVertexBuffer, mTexCoordBuffer, data.isBt709, data.isFullRange);
        return true;
    }

    /**
     * Tile i of the atlas is the I420 image mRenderWidthArray[i] x mRenderHeightArray[i], stored
     * right after tile i-1. A single tile fills the view; several tiles go to their rectangles of
     * the mRenderWidthBase x mRenderHeightBase layout, scaled to the view.
     */
    private boolean drawAtlas(RenderData data) {
        ByteBuffer atlas = data.imageAtlasData;
        // Bounded by the width array length so a larger frame count cannot index past it.
        int count = Math.min(data.mRenderFrameNum, data.mRenderWidthArray.length);
        // The base sizes are divisors only for multi-tile layouts; a single tile fills the view
        // and does not need them.
        if (count > 1 && (data.mRenderWidthBase <= 0 || data.mRenderHeightBase <= 0)) {
            Logger.logWarn(TAG, "invalid atlas base " + data.mRenderWidthBase + "x" + data.mRenderHeightBase);
            return false;
        }
        boolean drawn = false;
        int offset = 0;
        // Computed once for the whole atlas: a tile can be mirrored only when this device is the
        // host and uses the front camera.
        boolean localIsFront = mHostChecker.isHost() && mCameraPropertyGetter.isFrontCamera();
        for (int i = 0; i < count; i++) {
            int width = data.mRenderWidthArray[i];
            int height = data.mRenderHeightArray[i];
            // Tile size in bytes, by the same I420 rule as drawFrame. Tiles with no size are
            // skipped without moving offset.
            int size = width * height * 3 / 2;
            if (width <= 0 || height <= 0) {
                continue;
            }
            // A tile that would run past the buffer stops the loop, because every later tile lies
            // even further in.
            if (offset + size > atlas.capacity()) {
                Logger.logWarn(TAG, "atlas tile " + i + " beyond buffer");
                break;
            }
            int left;
            int top;
            int right;
            int bottom;
            if (count == 1) {
                left = 0;
                top = 0;
                right = mViewWidth;
                bottom = mViewHeight;
            } else {
                // Multiplying before dividing keeps integer precision: with base 720 and a
                // 1080-pixel-wide view, left 360 maps to 360*1080/720 = 540.
                left = data.mRenderLeftArray[i] * mViewWidth / data.mRenderWidthBase;
                right = data.mRenderRightArray[i] * mViewWidth / data.mRenderWidthBase;
                top = data.mRenderTopArray[i] * mViewHeight / data.mRenderHeightBase;
                bottom = data.mRenderBottomArray[i] * mViewHeight / data.mRenderHeightBase;
            }
            // An empty or inverted rectangle draws nothing but still advances offset, so later
            // tiles stay aligned.
            if (right > left && bottom > top) {
                long uid = data.mBlendUids[i];
                YYVideo.RenderMode streamMode = YYVideo.RenderMode.valueOf(data.mRenderModeArrayAtlas[i]);
                // A single tile is looked up by this render's uid; several tiles are looked up by
                // their own blended uid.
                YYVideo.RenderMode viewMode = mRenderModeGetter.get(count == 1 ? mUid : uid);
                YYVideo.RenderMode mode = effectiveMode(streamMode, viewMode);
                // Only the local user's own tile is mirrored, like its preview.
                boolean mirror = localIsFront && uid == data.mUidToMirror;
                float[] region = {0.0f, 0.0f, 1.0f, 1.0f};
                layout(left, top, right, bottom, region, width, height, mode, mirror,
                        mTileVertexBuffer, mTileTexCoordBuffer);
                uploadI420(atlas, offset, width, height);
                // A colour matrix value of 1 selects BT.709 and anything else BT.601; a non-zero
                // full-range value selects full range.
                drawYuv(mTileVertexBuffer, mTileTexCoordBuffer,
                        data.mColorMatrixArray[i] == 1, data.mIsFullRangeArray[i] != 0);
                drawn = true;
            }
            // Advanced for every positive-size tile, drawn or not, because tiles are packed back
            // to back.
            offset += size;
        }
        return drawn;
    }

    /**
     * The part of the frame to show, as {left, top, right, bottom} in texture coordinates: the
     * crop of the stream, or for a preview the centre part with the aspect ratio of the encoded
     * picture.
     */
    private float[] contentRegion(RenderData data, int width, int height) {
        float[] region = {0.0f, 0.0f, 1.0f, 1.0f};
        YYVideo.CropInfo crop = mCropInfo;
        // The crop applies only to stream frames and only when both bases are positive; preview
        // frames use the encoded aspect instead.
        if (!data.preview && crop != null && crop.widthBase > 0 && crop.heightBase > 0) {
            region[0] = (float) crop.cropLeft / crop.widthBase;
            region[1] = (float) crop.cropTop / crop.heightBase;
            region[2] = (float) crop.cropRight / crop.widthBase;
            region[3] = (float) crop.cropBottom / crop.heightBase;
        } else if (data.preview && data.encWidthForShow > 0 && data.encHeightForShow > 0) {
            // Worked example: a 1280x720 preview (aspect 1.78) with a 960x720 encode (aspect 1.33)
            // keeps 0.75 of the width, so region becomes {0.125, 0, 0.875, 1}.
            float frameAspect = (float) width / height;
            float encAspect = (float) data.encWidthForShow / data.encHeightForShow;
            if (frameAspect > encAspect) {
                float keep = encAspect / frameAspect;
                region[0] = (1.0f - keep) / 2.0f;
                region[2] = region[0] + keep;
            } else if (frameAspect < encAspect) {
                float keep = frameAspect / encAspect;
                region[1] = (1.0f - keep) / 2.0f;
                region[3] = region[1] + keep;
            }
        }
        return region;
    }

    /**
     * With STREAM_RENDER_MODE_FIRST the stream's mode wins unless it is NONE; with
     * SHOW_VIEW_RENDER_MODE_FIRST the view's mode wins unless it is NONE.
     */
    private YYVideo.RenderMode effectiveMode(YYVideo.RenderMode streamMode, YYVideo.RenderMode viewMode) {
        YYVideo.RenderMode first = streamMode;
        YYVideo.RenderMode second = viewMode;
        if (mRenderModePriority == YYVideo.RenderModePriority.SHOW_VIEW_RENDER_MODE_FIRST) {
            first = viewMode;
            second = streamMode;
        }
        // A null or NONE winner falls through to the other mode. If that one is also null, NONE is
        // returned, and layout then stretches.
        if (first != null && first != YYVideo.RenderMode.NONE) {
            return first;
        }
        if (second != null) {
            return second;
        }
        return YYVideo.RenderMode.NONE;
    }

    /**
     * Fills the quad for the view rectangle (pixels, origin top left) and the texture
     * coordinates of the region. FIT_CENTER shows the whole region inside the rectangle,
     * CENTER_CROP fills the rectangle and cuts the region's overhang, NONE stretches.
     */
    private void layout(int left, int top, int right, int bottom, float[] region, int frameWidth,
                        int frameHeight, YYVideo.RenderMode mode, boolean mirror,
                        FloatBuffer vertices, FloatBuffer texCoords) {
        // Content size is the region of the frame in pixels, so cropping and preview trimming
        // change the aspect used for fitting.
        float rectWidth = right - left;
        float rectHeight = bottom - top;
        float contentWidth = (region[2] - region[0]) * frameWidth;
        float contentHeight = (region[3] - region[1]) * frameHeight;
        float x0 = left;
        float y0 = top;
        float x1 = right;
        float y1 = bottom;
        float s0 = region[0];
        float t0 = region[1];
        float s1 = region[2];
        float t1 = region[3];
        // Zero sizes skip the fitting and leave a plain stretch of the full region into the
        // rectangle.
        if (contentWidth > 0 && contentHeight > 0 && rectWidth > 0 && rectHeight > 0) {
            float scaleX = rectWidth / contentWidth;
            float scaleY = rectHeight / contentHeight;
            // FIT_CENTER example: a 1280x720 frame in a 1080x1920 view scales by min(0.844,
            // 2.667). That gives a 1080x607.5 quad whose top is at (1920 - 607.5) / 2 = 656.25.
            if (mode == YYVideo.RenderMode.FIT_CENTER) {
                float scale = Math.min(scaleX, scaleY);
                float w = contentWidth * scale;
                float h = contentHeight * scale;
                x0 = left + (rectWidth - w) / 2.0f;
                y0 = top + (rectHeight - h) / 2.0f;
                x1 = x0 + w;
                y1 = y0 + h;
            } else if (mode == YYVideo.RenderMode.CENTER_CROP) {
                // CENTER_CROP keeps the quad on the rectangle and narrows the texture span
                // instead. For the same frame the scale is 2.667 and keepS = 1080 / 3413.3 =
                // 0.316, so s runs from 0.342 to 0.658 while t stays 0 to 1.
                float scale = Math.max(scaleX, scaleY);
                float keepS = rectWidth / (contentWidth * scale);
                float keepT = rectHeight / (contentHeight * scale);
                float spanS = s1 - s0;
                float spanT = t1 - t0;
                s0 = s0 + spanS * (1.0f - keepS) / 2.0f;
                s1 = s0 + spanS * keepS;
                t0 = t0 + spanT * (1.0f - keepT) / 2.0f;
                t1 = t0 + spanT * keepT;
            }
        }
        // Swapping the two s ends flips the picture left to right without moving the quad.
        if (mirror) {
            float s = s0;
            s0 = s1;
            s1 = s;
        }
        // Pixel to clip space: x from 0 to mViewWidth maps to -1 to 1. y is flipped because pixel
        // rows grow downwards while clip y grows upwards.
        float nx0 = 2.0f * x0 / mViewWidth - 1.0f;
        float nx1 = 2.0f * x1 / mViewWidth - 1.0f;
        float ny0 = 1.0f - 2.0f * y0 / mViewHeight;
        float ny1 = 1.0f - 2.0f * y1 / mViewHeight;
        // Triangle strip: bottom left, bottom right, top left, top right. The first row of the
        // image is at t0, shown at the top.
        vertices.clear();
        vertices.put(new float[]{nx0, ny1, nx1, ny1, nx0, ny0, nx1, ny0});
        // Position is reset to 0 so that glVertexAttribPointer reads from the first float.
        vertices.position(0);
        texCoords.clear();
        texCoords.put(new float[]{s0, t1, s1, t1, s0, t0, s1, t0});
        texCoords.position(0);
    }

    private void uploadI420(ByteBuffer buffer, int offset, int width, int height) {
        // Plane offsets for 640x480: Y at 0 (307200 bytes), U at 307200, and V at 307200 + 76800 =
        // 384000.
        int ySize = width * height;
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        int chromaSize = chromaWidth * chromaHeight;
        // Byte alignment lets rows of any width be read without padding, such as the 135-byte
        // chroma row of a 270-wide frame.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        uploadPlane(mYuvTextures[0], buffer, offset, width, height);
        uploadPlane(mYuvTextures[1], buffer, offset + ySize, chromaWidth, chromaHeight);
        uploadPlane(mYuvTextures[2], buffer, offset + ySize + chromaSize, chromaWidth, chromaHeight);
    }

    private void uploadPlane(int texture, ByteBuffer buffer, int offset, int width, int height) {
        // A duplicate has its own position, so the caller's buffer position is left as it was.
        ByteBuffer plane = buffer.duplicate();
        plane.position(offset);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The luminance format stores one byte per texel, which the shader reads through .r.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
    }

    private void drawYuv(FloatBuffer vertices, FloatBuffer texCoords, boolean bt709, boolean fullRange) {
        GLES20.glUseProgram(mYuvProgram);
        // The matrix and the offset both follow the frame's colour flags.
        float[] matrix = bt709 ? (fullRange ? BT709_FULL : BT709_LIMITED) : (fullRange ? BT601_FULL : BT601_LIMITED);
        // OpenGL ES 2.0 requires transpose to be false, which is why the tables are written column
        // by column.
        GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(mYuvProgram, "colorMatrix"), 1, false, matrix, 0);
        GLES20.glUniform3fv(GLES20.glGetUniformLocation(mYuvProgram, "colorOffset"), 1,
                fullRange ? FULL_OFFSET : LIMITED_OFFSET, 0);
        String[] samplers = {"yTexture", "uTexture", "vTexture"};
        for (int i = 0; i < 3; i++) {
            // Unit i gets plane i, matching the sampler names in the same order.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mYuvTextures[i]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mYuvProgram, samplers[i]), i);
        }
        drawQuad(mYuvProgram, vertices, texCoords);
    }

    /**
     * The background is uploaded again when its data is new or another BackgroundData was set,
     * then drawn centre-cropped over the whole view.
     */
    private void drawBackground() {
        mBGDataLock.lock();
        try {
            YYVideo.BackgroundData background = mBackgroundData;
            // Without a usable background the upload state is reset and nothing is drawn; the
            // early return still unlocks in finally.
            if (background == null || background.rgbaBuf == null || background.width <= 0 || background.height <= 0) {
                mUploadedBackground = null;
                return;
            }
            // A new object or the updated flag triggers an upload. Clearing updated afterwards
            // keeps the same data from being uploaded again on every frame.
            if (background.updated || background != mUploadedBackground) {
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBackgroundTexture[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, background.width, background.height, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                        ByteBuffer.wrap(background.rgbaBuf, 0, background.width * background.height * 4));
                background.updated = false;
                mUploadedBackground = background;
                // The size is cached so that the drawing below, done outside the lock, does not
                // read the shared BackgroundData again.
                mBackgroundWidth = background.width;
                mBackgroundHeight = background.height;
            }
        } finally {
            mBGDataLock.unlock();
        }
        float[] region = {0.0f, 0.0f, 1.0f, 1.0f};
        // Drawn through the tile buffers so the cached single-frame quad is not overwritten.
        layout(0, 0, mViewWidth, mViewHeight, region, mBackgroundWidth, mBackgroundHeight,
                YYVideo.RenderMode.CENTER_CROP, false, mTileVertexBuffer, mTileTexCoordBuffer);
        GLES20.glUseProgram(mRgbaProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBackgroundTexture[0]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mRgbaProgram, "rgbaTexture"), 0);
        drawQuad(mRgbaProgram, mTileVertexBuffer, mTileTexCoordBuffer);
    }

    private void drawQuad(int program, FloatBuffer vertices, FloatBuffer texCoords) {
        // Locations are looked up by name on each call, so both programs can share this helper.
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Attributes are disabled afterwards so the next draw, possibly with the other program,
        // starts with none enabled.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    private static void setupTexture(int texture) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // OpenGL ES 2.0 allows textures whose sizes are not powers of two, as frame sizes often
        // are, only with linear filtering without mipmaps and clamping to the edge.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Logger.logError(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // Deleting the shaders after linking only marks them; GL frees them once the program
        // holding them is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Zero is GL_FALSE, meaning a failed compile; the shader id is still returned to
        // createProgram.
        if (status[0] == 0) {
            Logger.logError(TAG, "compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static FloatBuffer allocFloats(int count) {
        // Vertex arrays passed from client memory must be direct buffers in native byte order, at
        // 4 bytes per float.
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
