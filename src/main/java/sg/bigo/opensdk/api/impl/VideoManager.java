/*
 * Connects the public video API to the engine from the context, and keeps the layout of video
 * canvases on screen in step with that engine. Most API methods forward straight to
 * getVideoService(). The inner connector holds the local canvas and a uid-keyed set of remote
 * canvases. It listens to layout, background and invalidate events from the render view and the
 * canvases. On the UI thread it turns their positions into per-seat render infos, which it pushes
 * to the engine only when they or the surface size change. A refresh yields nothing until
 * attachRendererView has supplied an attached render view with a nonzero size.
 */
package sg.bigo.opensdk.api.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sg.lorlelia.common.annotation.NonNull;
import sg.lorlelia.common.annotation.Nullable;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.api.IVideoManagerEx;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.impl.callback.OnVideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.BigoRendererView;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.api.struct.RendererCanvas;
import sg.bigo.opensdk.api.struct.VideoCanvas;
import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.utils.Log;

import app.device.DeviceUtils;
import app.audio.VideoEngine;
import app.log.XlogFacade;

public class VideoManager implements IVideoManagerEx {

    public static final String TAG = Constants.getLogTag(VideoManager.class);

    public IAVContext mAvContext;

    public VideoCanvasConnector mCanvasConnector;

    public VideoPlaySmoothStatusListener mVideoPlaySmoothStatusListener;

    /**
     * Last mute map seen for each sid, keyed by user id, kept so that only changes are reported;
     * it is cleared when the channel is left.
     */
    public final Map<Long, Map<Long, Boolean>> mServerMutedStatus = new HashMap<>();

    /**
     * Registered in the constructor. Joining or a mic user joining posts one deferred refresh, so
     * the new local uid and seat numbers get picked up.
     */
    public IChannelCallback mChannelCallback = new IChannelCallback.Simple() {

        @Override
        public void onJoinChannel(long channel, long uid) {
            mCanvasConnector.refreshCanvas(false);
        }

        @Override
        public void onMicUserJoin(ChannelMicUser user) {
            super.onMicUserJoin(user);
            mCanvasConnector.refreshCanvas(false);
        }

        @Override
        public void onLeaveChannel() {
            // Drops every canvas, canvas callback, cached render info and the render view link, so
            // the next channel starts from an empty layout.
            mCanvasConnector.reset();
            mServerMutedStatus.clear();
        }
    };

    public VideoManager(IAVContext avContext) {
        mAvContext = avContext;
        mCanvasConnector = new VideoCanvasConnector(avContext);
        mVideoPlaySmoothStatusListener = new VideoPlaySmoothStatusListener();
        // The connector must exist before this registration, because each channel callback
        // dereferences mCanvasConnector.
        mAvContext.getChannelManager().addChannelCallback(mChannelCallback);
        mAvContext.getVideoService().setSmoothStatusListener(mVideoPlaySmoothStatusListener);
    }

    @Override
    public void onServerMutedStatusUpdate(long sid, Map<Long, Boolean> remoteMuteStatus) {
        XlogFacade.info(TAG, "onServerMutedStatusUpdate, sid: " + sid + ", remoteMuteStatus: " + remoteMuteStatus);
        // Compares each incoming entry with the previous map for the same sid and fires
        // onUserMuteVideo only for users that are new or whose value changed. For example, last
        // {5:false} and new {5:true, 6:false} reports 5 as true and 6 as false, while a repeat of
        // {5:true} reports nothing. Users missing from the new map get no callback.
        final Map<Long, Boolean> lastStatus = mServerMutedStatus.get(sid);
        for (Map.Entry<Long, Boolean> entry : remoteMuteStatus.entrySet()) {
            Boolean last = null;
            if (lastStatus != null) {
                last = lastStatus.get(entry.getKey());
            }
            Boolean current = entry.getValue();
            if (last == null || !last.equals(current)) {
                mAvContext.getAVEngineCallback().onUserMuteVideo(entry.getKey(), current);
            }
        }
        // The given map replaces the baseline for this sid outright and is not merged with it, so
        // the next update compares only against these entries.
        mServerMutedStatus.put(sid, remoteMuteStatus);
    }

    @Override
    public void enableVideo() {
    }

    @Override
    public void disableVideo() {
    }

    @Override
    public void attachRendererView(BigoRendererView renderView) {
        XlogFacade.info(TAG, "attachRendererView " + renderView.hashCode());
        mCanvasConnector.setRenderView(renderView);
        // The engine draws on the surface view, while the connector uses the enclosing render view
        // to measure canvas positions.
        mAvContext.getVideoService().setRenderView(renderView.getSurfaceView());

        // Shows the surface view whatever its visibility was before.
        renderView.getSurfaceView().setVisibility(View.VISIBLE);
    }

    @Override
    public void setupLocalVideo(@NonNull VideoCanvas canvas) {
        mCanvasConnector.setupLocalVideo(canvas);
    }

    @Override
    public void setupRemoteVideo(@NonNull VideoCanvas canvas) {
        mCanvasConnector.setupRemoteVideo(canvas);
    }

    @Override
    public void setLocalRenderMode(int renderMode) {
        mAvContext.getVideoService().setVideoEncodeMode(renderMode);
    }

    @Override
    public void setLocalVideoMirrorMode(int mirrorMode) {
        mAvContext.getVideoService().setLocalVideoMirrorMode(mirrorMode);
    }

    @Override
    public void startPreview() {
        // ensurePrepared runs first, so the channel side is set up before the engine starts
        // capturing.
        mAvContext.getChannelManager().ensurePrepared();
        mAvContext.getVideoService().startPreview();
        // With preview on, a refresh that finds no remote canvas still emits seat 0, sized to
        // either the local canvas or the whole surface.
        mCanvasConnector.setPreview(true);
    }

    @Override
    public void stopPreview() {
        mAvContext.getVideoService().stopPreview();
        mCanvasConnector.setPreview(false);
    }

    @Override
    public void enableLocalVideo(boolean enabled) {
        // This only sets the autoSubscribe flag in the shared SDK state; nothing is sent to the
        // engine here.
        mAvContext.getMediaSdkState().autoSubscribe = enabled;
    }

    @Override
    public void muteLocalVideoStream(boolean mute) {
        mAvContext.getVideoService().muteLocalVideoStream(mute);
    }

    @Override
    public void muteRemoteVideoStream(long uid, boolean muted) {
        mAvContext.getVideoService().muteRemoteVideoStream(uid, muted);
    }

    @Override
    public void muteAllRemoteVideoStreams(boolean mute) {
        mAvContext.getVideoService().muteAllRemoteVideoStreams(mute);
    }

    @Override
    public void switchCamera() {
        final VideoEngine videoService = mAvContext.getVideoService();
        if (videoService != null) {
            videoService.switchCamera();
        }
    }

    @Override
    public boolean isCameraTorchSupported() {
        return mAvContext.getVideoService().isCameraTorchSupported();
    }

    @Override
    public void setCameraTorchOn(boolean isOn) {
        mAvContext.getVideoService().setCameraTorchOn(isOn);
    }

    @Override
    public void enableBeautyMode(boolean enable) {
        mAvContext.getVideoService().enableBeautyMode(enable);
    }

    @Override
    public void setBeautifyStrength(int level) {
        mAvContext.getVideoService().setBeautifyStrength(level);
    }

    @Override
    public void setBeautifyBigEye(int level) {
        mAvContext.getVideoService().setBeautifyBigEye(level);
    }

    @Override
    public void setBeautifyThinFace(int level) {
        mAvContext.getVideoService().setBeautifyThinFace(level);
    }

    @Override
    public void setBeautifyFilter(String filterName, int level) {
        mAvContext.getVideoService().setBeautifyFilter(filterName, level);
    }

    @Override
    public void setBeautifySkinWhite(String filterName, int level) {
        mAvContext.getVideoService().setBeautifySkinWhite(filterName, level);
    }

    @Override
    public void setSticker(String path) {
        mAvContext.getVideoService().setSticker(path);
    }

    @Override
    public void getFaceNum() {
        mAvContext.getVideoService().getFaceNum();
    }

    @Override
    public void enableVenusEngine(String engineType) {
        mAvContext.getVideoService().enableVenusEngine(engineType);
    }

    @Override
    public void setVideoConfigs(Map<Integer, Integer> configs) {
        mAvContext.getVideoService().setVideoConfigs(configs);
    }

    @Override
    public void setVideoRateArrays(int[] rateArrays1, int[] rateArrays2, int[] rateArrays3, int[] rateArrays4, int[] rateArrays5, int[] rateArrays6, int[] rateArrays7) {
        mAvContext.getVideoService().setVideoRateArrays(rateArrays1, rateArrays2, rateArrays3,
                rateArrays4, rateArrays5, rateArrays6, rateArrays7);
    }

    @Override
    public void setOnVideoPlaySmoothStatusListener(OnVideoPlaySmoothStatusListener listener) {
        mVideoPlaySmoothStatusListener.setListener(listener);
    }

    @Override
    public boolean getVideoPlaySmoothStatus() {
        return mAvContext.getVideoService().getVideoPlaySmoothStatus();
    }

    @Override
    public void clearRenderView() {
        mAvContext.getVideoService().clearRenderView();
    }

    @Override
    public boolean snapshot(int size, OutputStream outStream) {
        return mAvContext.getVideoService().snapshot(size, outStream);
    }

    @Override
    public void setAllVideoMaxEncodeParams(int maxWidth, int maxHeight) {
        mAvContext.getVideoService().setAllVideoMaxEncodeParams(maxWidth, maxHeight);
    }

    @Override
    public void setDrawFrameCallback(BigoBeautifyDrawFrameCallback drawFrameCallback) {
        mAvContext.getVideoService().setDrawFrameCallback(drawFrameCallback);
    }

    @Override
    public void onDrawFrame(byte[] data, int size, int width, int height, int type) {
        mAvContext.getVideoService().onDrawFrame(data, size, width, height, type);
    }

    @Override
    public boolean isSuggestBeautyTypeEnable(int type) {
        // The answer comes from device capability checks in DeviceUtils, not from the engine.
        return DeviceUtils.isHighPerformance(mAvContext.getContext(), type);
    }

    @Override
    public void releaseBeautyResource() {
        mAvContext.getVideoService().releaseBeautyResource();
    }

    @Override
    public void setDefaultMuteAllRemoteVideoStreams(boolean mute) {
        mAvContext.getVideoService().setDefaultMuteAllRemoteVideoStreams(mute);
    }

    @Override
    public void enableCustomVideoCapture(boolean enable) {
        // Preview is switched on in the connector for both true and false, so a seat-0 render info
        // is produced for custom capture as well.
        mCanvasConnector.setPreview(true);
        mAvContext.getVideoService().enableCustomVideoCapture(enable);
    }

    /**
     * Maps canvas views to the users they show and turns their positions inside the render view
     * into render infos for the engine. It registers itself as the callback on every canvas and as
     * the global layout, background and layout-change listener on the render view. These events
     * either mark it invalidated, so the next global layout refreshes at once, or post a deferred
     * refresh on the main looper.
     */
    public class VideoCanvasConnector implements RendererCanvas.Callback, ViewTreeObserver.OnGlobalLayoutListener, BigoRendererView.BGCallBack, BigoRendererView.LayoutChangedListener {

        @NonNull
        public VideoEngine mVideoImpl;

        @Nullable
        public BigoRendererView mRenderView;

        /**
         * Copied from the SDK state's startTimeMs in updateLocalUid; it stays 0 until that value
         * is set and after reset.
         */
        public long mLocalUid;
        @Nullable
        public VideoCanvas mLocalCanvas;
        /**
         * Remote canvases keyed by their uid; a put for an existing uid replaces the earlier
         * canvas.
         */
        public LongSparseArray<VideoCanvas> mRemoteCanvas = new LongSparseArray<>();

        @Nullable
        public Map<Integer, VideoRenderInfo> mLastRenderInfoMap;
        /**
         * Surface size at the last send. A different size forces a send even when the infos are
         * equal.
         */
        public short mWidthBase;
        public short mHeightBase;

        /**
         * Non-null while a deferred doRefreshCanvas is posted, which keeps at most one such task
         * queued.
         */
        @Nullable
        public Runnable mPendingRefreshCanvasTask;
        public Handler mUiHandler = new Handler(Looper.getMainLooper());
        /**
         * Set by invalidate, background and empty-layout events, or by a refresh waiting for
         * layout. onGlobalLayout consumes it and refreshes immediately.
         */
        public boolean mInvalidated;
        public boolean mPreview;

        public VideoCanvasConnector(IAVContext avContext) {
            mVideoImpl = avContext.getVideoService();
        }

        /**
         * When the local uid first changes from 0 to nonzero, the cached infos are dropped so the
         * next compare always sends. The local canvas is relabelled with the current uid. Any
         * remote canvas under that same uid is removed, so one user is never laid out twice.
         */
        private void updateLocalUid() {
            if (mLocalUid == 0L && mAvContext.getMediaSdkState().startTimeMs != 0L) {
                mLastRenderInfoMap = null;
            }
            mLocalUid = mAvContext.getMediaSdkState().startTimeMs;
            if (null != mLocalCanvas) {
                mLocalCanvas.uid = mLocalUid;
            }
            mRemoteCanvas.remove(mLocalUid);
        }

        public void setRenderView(BigoRendererView renderView) {
            // Listeners are unhooked from the previous view only while its tree observer is alive.
            if (mRenderView != null) {
                if (mRenderView.getViewTreeObserver().isAlive()) {
                    mRenderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mRenderView.setBackgroundCallBack(null);
                    mRenderView.setLayoutChangedListener(null);
                }
            }

            mRenderView = renderView;
            mRenderView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            mRenderView.setBackgroundCallBack(this);
            mRenderView.setLayoutChangedListener(this);

            // Pushing the view's background also marks the connector invalidated and posts a
            // refresh, so a newly attached view gets laid out.
            setRenderBackground(renderView.getBackGroundBitmap(), renderView.getBackGroundBitmapWidth(), renderView.getBackGroundBitmapHeight());
        }

        /**
         * A canvas without a rendererCanvas releases the current local canvas, and only when that
         * canvas has a view. Any other canvas becomes the local canvas under the current local
         * uid. A refresh is posted only if the view already has a nonzero size; otherwise the
         * canvas's invalidate callback or a later layout drives it.
         */
        public void setupLocalVideo(@NonNull VideoCanvas canvas) {
            XlogFacade.info(TAG, "setupLocalVideo: " + canvas);
            if (canvas.rendererCanvas == null) {
                // release
                if (mLocalCanvas != null && mLocalCanvas.rendererCanvas != null) {
                    mLocalCanvas.rendererCanvas.setCallback(null);
                    mLocalCanvas = null;
                    refreshCanvas(false);
                }
            } else {
                canvas.uid = mLocalUid;
                mLocalCanvas = canvas;
                mLocalCanvas.rendererCanvas.setCallback(this);
                if (((View) mLocalCanvas.rendererCanvas).getWidth() != 0 && ((View) mLocalCanvas.rendererCanvas).getHeight() != 0) {
                    refreshCanvas(false);
                }
            }
        }

        /**
         * Follows the local pattern but keyed by uid. Removal accepts any uid and always posts a
         * refresh. Adding with uid 0 is rejected, and an added canvas posts a refresh only once
         * its view has a nonzero size.
         */
        public void setupRemoteVideo(@NonNull VideoCanvas canvas) {
            XlogFacade.info(TAG, "setupRemoteVideo: " + canvas);
            if (canvas.rendererCanvas == null) {
                VideoCanvas old = mRemoteCanvas.get(canvas.uid);
                if (old != null && old.rendererCanvas != null) {
                    old.rendererCanvas.setCallback(null);
                }
                mRemoteCanvas.remove(canvas.uid);

                refreshCanvas(false);
            } else {
                if (canvas.uid == 0L) {
                    Log.w(TAG, "remote video canvas must specify uid");
                    return;
                }

                mRemoteCanvas.put(canvas.uid, canvas);
                canvas.rendererCanvas.setCallback(this);
                if (((View) canvas.rendererCanvas).getWidth() != 0 && ((View) canvas.rendererCanvas).getHeight() != 0) {
                    refreshCanvas(false);
                }
            }
        }

        /**
         * Any preview change reposts a refresh, because the seat-0 entry depends on this flag when
         * there is no remote canvas.
         */
        public void setPreview(boolean preview) {
            mPreview = preview;
            refreshCanvas(false);
        }

        /**
         * Called through RendererCanvas.Callback. It marks the layout dirty and runs
         * onGlobalLayout at the front of the main queue, which refreshes immediately.
         */
        @Override
        public void onInvalidate() {
            mInvalidated = true;

            // Keep only the latest request queued on the UI thread.
            mUiHandler.removeCallbacks(refreshSeatsWoker);
            mUiHandler.postAtFrontOfQueue(refreshSeatsWoker);
        }

        public Runnable refreshSeatsWoker = new Runnable() {

            @Override
            public void run() {
                onGlobalLayout();
            }
        };

        @Override
        public void onGlobalLayout() {
            XlogFacade.info(TAG, "onGlobalLayout");

            if (mInvalidated) {
                // cleared first, so a refresh that waits for another layout can set it again
                mInvalidated = false;
                refreshCanvas(true);
            }
        }

        @Override
        public void onBitmapChanged(Bitmap bitmap, int width, int height) {
            setRenderBackground(bitmap, width, height);
        }

        /**
         * Returns the connector to its initial state: zero uid, preview off, no canvases, no
         * cached infos or base size, and no render view. Each canvas loses this callback before
         * the array is emptied, so removed canvases stop invalidating the connector.
         */
        public void reset() {
            mLocalUid = 0L;
            mInvalidated = false;
            mPreview = false;
            if (mLocalCanvas != null) {
                if (mLocalCanvas.rendererCanvas != null) {
                    mLocalCanvas.rendererCanvas.setCallback(null);
                }
                mLocalCanvas = null;
            }

            for (int i = 0; i < mRemoteCanvas.size(); i++) {
                long k = mRemoteCanvas.keyAt(i);
                VideoCanvas canvas = mRemoteCanvas.get(k);
                if (canvas.rendererCanvas != null) {
                    canvas.rendererCanvas.setCallback(null);
                }
            }

            mLastRenderInfoMap = null;
            mWidthBase = 0;
            mHeightBase = 0;
            mRemoteCanvas.clear();
            if (mRenderView != null) {
                if (mRenderView.getViewTreeObserver().isAlive()) {
                    mRenderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                mRenderView.setBackgroundCallBack(null);
                mRenderView = null;
            }
        }

        @Override
        public void onLayoutChanged() {
            // with no canvas set up, let the next global layout refresh the render infos
            if (mLocalCanvas == null && mRemoteCanvas.size() == 0) {
                mInvalidated = true;
            }
        }

        /**
         * With immediately set, any posted refresh is cancelled and doRefreshCanvas runs on the
         * calling thread. Otherwise one refresh is posted at the front of the main queue, unless
         * one is already pending. The method is synchronized, so the pending check and the post
         * cannot interleave.
         */
        private synchronized void refreshCanvas(boolean immediately) {
            XlogFacade.info(TAG, "refreshCanvas: " + immediately);

            if (immediately) {
                // do once
                if (mPendingRefreshCanvasTask != null) {
                    mUiHandler.removeCallbacks(mPendingRefreshCanvasTask);
                }
                doRefreshCanvas();
            } else {
                if (mPendingRefreshCanvasTask == null) {
                    mPendingRefreshCanvasTask = VideoCanvasConnector.this::doRefreshCanvas;
                    mUiHandler.postAtFrontOfQueue(mPendingRefreshCanvasTask);
                }
            }
        }

        /**
         * Builds a map from seat number to render info and sends it with the surface size. When
         * remote canvases exist, attached local and remote canvases are sorted and each goes to
         * its user's mic seat. Canvases whose uid is not a current channel user are skipped. When
         * there are none and preview is on, seat 0 gets the local canvas bounds or the full
         * surface.
         */
        private void doRefreshCanvas() {
            XlogFacade.info(TAG, "doRefreshCanvas");
            // Cleared first, so a refresh requested during or after this run posts a new task.
            mPendingRefreshCanvasTask = null;

            if (mRenderView == null || !mRenderView.isAttached() || mRenderView.getWidth() == 0 || mRenderView.getHeight() == 0) {
                Log.w(TAG, "doRefreshCanvas return for invalid state: " + mRenderView);
                return;
            }
            // check local uid if changed
            updateLocalUid();

            int width = mRenderView.getSurfaceView().getWidth();
            int height = mRenderView.getSurfaceView().getHeight();
            boolean dimensionChanged = width != mWidthBase || height != mHeightBase;

            Map<Integer, VideoRenderInfo> infos = new LinkedHashMap<>();
            // Local video is laid out only alongside remote canvases; without any, the preview
            // branch applies instead.
            if (mRemoteCanvas.size() > 0) {
                List<VideoCanvas> canvases = new ArrayList<>();
                if (mLocalCanvas != null) {
                    if (mLocalCanvas.uid == 0L) {
                        Log.w(TAG, "local canvas invalid: " + mLocalCanvas);
                    }
                    if (mLocalCanvas.rendererCanvas != null && mLocalCanvas.rendererCanvas.isAttached()) {
                        canvases.add(mLocalCanvas);
                    }
                }

                for (int i = 0; i < mRemoteCanvas.size(); i++) {
                    long k = mRemoteCanvas.keyAt(i);
                    VideoCanvas canvas = mRemoteCanvas.get(k);
                    if (canvas.rendererCanvas != null && canvas.rendererCanvas.isAttached()) {
                        canvases.add(canvas);
                    }
                }

                // VideoCanvas's own ordering decides which of two canvases on the same seat keeps
                // it.
                Collections.sort(canvases);

                Map<Long, ChannelMicUser> users = mAvContext.getChannelManager().getChannelUser();
                for (VideoCanvas canvas : canvases) {
                    ChannelMicUser user = users.get(canvas.uid);
                    if (user == null) {
                        Log.w(TAG, "user not in mic now, can not set canvas: " + canvas.uid);
                        continue;
                    }
                    if (canvas.rendererCanvas == null || !canvas.rendererCanvas.isAttached()) {
                        Log.w(TAG, "rendererCanvas has remove from layout: " + canvas.uid);
                        continue;
                    }
                    VideoRenderInfo info = calculateRenderInfo(canvas, width, height);
                    if (info != null) {
                        // an empty bound while a layout is pending: retry after the next layout
                        if (info.clipBounds.isEmpty() && canvas.rendererCanvas != null && canvas.rendererCanvas.isLayoutRequested()) {
                            XlogFacade.info(TAG, "waiting for layout to get correct render bound");
                            mInvalidated = true;
                            return;
                        }

                        // two users on the same seat: move the later one to the next free seat
                        VideoRenderInfo current = infos.get(user.micNum);
                        if (current == null) {
                            infos.put(user.micNum, info);
                        } else {
                            ChannelMicUser currentUser = users.get(current.uid);
                            Log.w(TAG, "two user in same seat,it may happen in pk mode, user1: " + currentUser + ",user2: " + user);
                            int seat = user.micNum;
                            // Probes upward for a free seat. For example, with seats 1 and 2
                            // taken, a second user on seat 1 ends up on seat 3.
                            while (infos.containsKey(seat)) {
                                seat++;
                            }
                            infos.put(seat, info);
                        }
                    }
                }
            } else if (mPreview) {
                // case for local preview with no one in channel
                VideoRenderInfo info;
                if (mLocalCanvas != null) {
                    info = calculateRenderInfo(mLocalCanvas, width, height);
                } else {
                    info = new VideoRenderInfo(mLocalUid);
                    // Without a local canvas, the preview covers the whole surface, from (0,0) to
                    // width by height.
                    info.setClipBounds(0, 0, width, height);
                }
                if (info != null) {
                    infos.put(0, info);
                }
            }

            // refreshCanvas now if render info changed
            boolean infoChanged = mLastRenderInfoMap == null || mLastRenderInfoMap.size() != infos.size();
            // When the sizes match, equal maps follow from every old key mapping to an equal new
            // info, whatever the insertion order.
            if (!infoChanged) {
                for (Map.Entry<Integer, VideoRenderInfo> entry : mLastRenderInfoMap.entrySet()) {
                    VideoRenderInfo other = infos.get(entry.getKey());
                    if (!entry.getValue().equals(other)) {
                        infoChanged = true;
                        break;
                    }
                }
            }

            if (infoChanged || dimensionChanged) {
                // Stored as short, so the base keeps only the low 16 bits of each dimension.
                mWidthBase = (short) width;
                mHeightBase = (short) height;
                mLastRenderInfoMap = infos;
                mVideoImpl.updateRenderInfos(infos, mWidthBase, mHeightBase);
            } else {
                //ignore same info
                XlogFacade.info(TAG, "ignore for same as last render info: " + mLastRenderInfoMap);
            }

        }

        /**
         * Adds getX and getY for the canvas and each ancestor up to, but not including,
         * mRenderView. This gives the canvas offset inside the render view, with each float
         * truncated as it is added. Left and top are clamped to 0, and right and bottom to the
         * surface size. For example, a 200x300 canvas at (-50,100) inside a parent at (100,0) on a
         * 400x360 surface gives x=50, y=100, right=250 and bottom=360. The result is null when the
         * canvas has no view or is not under the render view.
         */
        @Nullable
        private VideoRenderInfo calculateRenderInfo(VideoCanvas canvas, int width, int height) {
            View rendererCanvas = canvas == null ? null : canvas.rendererCanvas;
            if (rendererCanvas == null) {
                return null;
            }
            int x = 0, y = 0;
            // offset of rendererCanvas relative to the render view
            View view = rendererCanvas;
            while (view != mRenderView) {
                x += view.getX();
                y += view.getY();

                if (view.getParent() != null && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                } else {
                    Log.e(TAG, "can not find BigoRendererView for: " + canvas.uid);
                    return null;
                }
            }
            int right = x + rendererCanvas.getWidth();
            int bottom = y + rendererCanvas.getHeight();
            x = x >= 0 ? x : 0;
            y = y >= 0 ? y : 0;
            right = right > width ? width : right;
            bottom = bottom > height ? height : bottom;

            // Clipping happens after the right and bottom edges are computed, so a canvas shifted
            // left keeps its original right edge rather than shrinking.
            VideoRenderInfo info = new VideoRenderInfo(canvas.uid, canvas.renderMode, canvas.orientation);
            info.setClipBounds(x, y, right, bottom);
            return info;
        }

        /**
         * Hands the bitmap to the engine as its watermark, then marks the connector dirty and
         * posts a refresh. Whichever comes first, the posted task or the next global layout,
         * rebuilds the infos.
         */
        private void setRenderBackground(Bitmap bitmap, int dstW, int dstH) {
            mAvContext.getVideoService().setWatermarkBitmap(bitmap, dstW, dstH);
            mInvalidated = true;
            refreshCanvas(false);
        }
    }
}
