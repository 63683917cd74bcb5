/*
 * Wraps an EffectRender and trades video frames with it through three rotating FrameInfo slots:
 * outputFrame, inputFrame and a spare held inside the transfer object. FrameWriter.fillFrame
 * stamps a frame as new, and pullFrame hands outputFrame to the renderer only while it is marked
 * new. pushFrame takes a frame back, makes it inputFrame and signals frameAvailable.
 * initEffectRender connects the renderer to these callbacks, and setBeautyLevels calls it on first
 * use. Levels go to the renderer and, when non-negative, into the shared BeautifyConfig singleton.
 */
package com.ralbevan.mobile.beautifysdk;

import android.content.Context;

import com.ralbevan.mobile.videosdk.RenderStatusCallback;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import com.ralbevan.mobile.videosdk.utils.FPSPrinter;
import com.ralbevan.mobile.videosdk.utils.FPSPrinterFactory;

import app.beautify.BeautifyConfig;
import app.beautify.BeautifyEvents;
import app.log2.Logger;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BIGOBeautify extends BeautifyEvents {

    static final String TAG = "BIGOBeautify";

    public FrameWriter frameWriter = null;

    public boolean running = false;

    public boolean fpsEnabled = false;

    public Context context = null;
    public boolean accepting = true;

    static public interface Handle {
    }

    public int smoothStrength = 0;

    static public interface FpsListener {
        void informRenderFps(int fps);
    }

    static public interface Observer {
    }

    public final EffectRender effectRender;

    /**
     * Each constant carries an explicit int code, 0 to 4 in declaration order, and intValue
     * returns that code rather than the ordinal.
     */
    public enum PixelFormat {
        I420(0),
        NV21(1),
        RGBA(2),
        TEXTURE_2D(3),
        TEXTURE_OES(4);

        private PixelFormat(int value) {
            this.value = value;
        }

        public final int value;

        public int intValue() {
            return value;
        }
    }

    /**
     * Rendering is not started here; initEffectRender, called directly or through setBeautyLevels,
     * connects effectRender to the frame slots.
     */
    public BIGOBeautify(Context ctx, boolean bFpsEnabled) {
        effectRender = new EffectRender();
        frameWriter = new FrameWriter();
        fpsEnabled = bFpsEnabled;
        context = ctx;
        if(fpsEnabled){
            FPSPrinterFactory.getFpsPrinterByTag("enc");
        }
    }

    public boolean paused;
    /**
     * pullLock guards the outputFrame swap in pullFrame, while pushLock guards the inputFrame swap
     * in pushFrame and onSkiped and owns frameAvailable.
     */
    public final Lock pullLock = new ReentrantLock();
    public final Lock pushLock = new ReentrantLock();
    public final Lock signalLock = new ReentrantLock();

    // inputFrame receives frames pushed back by the renderer, outputFrame holds the next frame it pulls.
    public volatile FrameInfo inputFrame = new FrameInfo();
    public volatile  FrameInfo outputFrame = new FrameInfo();

    public final ReentrantLock lock = new ReentrantLock();
    public IntEventListener listener;
    /**
     * Signalled under pushLock each time the renderer pushes back or skips a frame, so a waiter
     * must hold pushLock to await it.
     */
    public final Condition frameAvailable = pushLock.newCondition();
    private final Condition frameRendered = signalLock.newCondition();

    public Handle handle = null;

    /**
     * Byte array that fillFrame trades into each frame; after the call it holds the array the
     * frame carried before.
     */
    public byte[] spareBuffer = null;
    public byte[] scratchBuffer = null;
    public int width = 320;
    public int height = 240;
    public AtomicInteger darkFrameCount = new AtomicInteger(0);
    public AtomicInteger normalFrameCount = new AtomicInteger(0);
    public boolean noQuarterTurn = false;
    public boolean reversed = false;
    public boolean mirrored = true;
    public boolean closed = false;
    public final BeautifyConfig config = BeautifyConfig.getInstance();

    public boolean effectInitialized = false;
    public FpsListener fpsListener;

    public Observer observer = null;
    public boolean faceNumRequested = false;
    public int pixelFormat = 0;
    public int frameWidth = 0;
    public int frameHeight = 0;
    public int rotation = 0;

    /**
     * Initializes the renderer lazily so callers may set levels before any explicit init.
     */
    public void setBeautyLevels(int faceLiftLevel, int beautyLevel) {
        if (!effectInitialized) {
            initEffectRender();
        }
        effectRender.setFaceliftLevel(faceLiftLevel, beautyLevel);

        // Negative levels still reach the renderer above but are not stored; for example (-1, 3)
        // writes only "3" under touchParamKeys[5] for id 0.
        if (beautyLevel >= 0)
            config.setParam(0, BeautifyConfig.touchParamKeys[5], Integer.toString(beautyLevel));
        if (faceLiftLevel >= 0)
            config.setParam(0, BeautifyConfig.touchParamKeys[6], Integer.toString(faceLiftLevel));
    }

    /**
     * Returns true on every path, so the result never reports failure; a second call only logs and
     * returns.
     */
    public final boolean initEffectRender() {
        if (effectInitialized) {
            Logger.logError(TAG, "[initEffectRender] init yet");
            return true;
        }
        Logger.logInfo(TAG, "[initEffectRender] begin ");
        // spareFrame is the third slot of the rotation: pushFrame parks the replaced inputFrame
        // here and pullFrame moves it into outputFrame, so FrameInfo objects are reused.
        EffectRender.IFrameInfoTransfer transfer = new EffectRender.IFrameInfoTransfer() {
            public FrameInfo spareFrame = new FrameInfo();

            @Override
            public FrameInfo pullFrame() {
                pullLock.lock();
                try {
                    // Nothing new since the last pull, so the renderer gets null and outputFrame
                    // stays where it is.
                    if (!outputFrame.isNew) {
                        return null;
                    }
                    FrameInfo tmp = outputFrame;
                    // Rotation step: the pulled frame leaves, the spare takes its slot and is
                    // cleared, so only the next pushFrame can supply another spare.
                    outputFrame = spareFrame;
                    // note if spareFrame is null, we need new a frame, which is not too good.
                    if (outputFrame == null) {
                        outputFrame = new FrameInfo();
                    }
                    spareFrame = null;
                    return tmp;
                } finally {
                    pullLock.unlock();
                }
            }

            @Override
            public void pushFrame(FrameInfo frame) {
                pushLock.lock();
                try {
                    // The returned frame becomes inputFrame, the frame it replaces becomes the
                    // spare for the next pull, and one waiter on frameAvailable is woken.
                    FrameInfo tmp = inputFrame;
                    inputFrame = frame;
                    spareFrame = tmp;
                    frameAvailable.signal();
                } finally {
                    pushLock.unlock();
                }
            }

            @Override
            public void onSkiped() {
                pushLock.lock();
                try {
                    // No new frame arrives, so the current inputFrame is only flagged as skipped,
                    // yet waiters are still woken and see that flag.
                    inputFrame.isSkipped = true;
                    frameAvailable.signal();
                } finally {
                    pushLock.unlock();
                }
            }
        };

        RenderStatusCallback callback = new RenderStatusCallback() {
            @Override
            public void envInitFailed() {
                Handle localHandle = handle;
            }

            @Override
            public void informRenderFps(int fps) {
                // Reads the field once so the null check and the call use the same listener even
                // if the field changes in between.
                FpsListener listener = fpsListener;
                if (listener != null) {
                    listener.informRenderFps(fps);
                }
            }
        };

        // effectInitialized is set only after init returns, so an exception from init leaves it
        // false and a later call tries again.
        effectRender.init(transfer, callback, fpsEnabled);
        effectInitialized = true;
        Logger.logInfo(TAG,"[initEffectRender] end ");
        return true;
    }

    /**
     * Inner class that works on the enclosing instance's spareBuffer and fpsEnabled.
     */
    public class FrameWriter {
        public boolean ready = false;
        public int frameCounter = 1;
        public long timestamp = 0;
        public byte[] buffer = null;
        public FPSPrinter fpsPrinter = null;

        public boolean lastEffectRenderWorking = false;

        /**
         * Swaps instead of copying pixel data: with spareBuffer = A and frame.data = B, the frame
         * leaves with A and spareBuffer keeps B. frameCounter is copied unchanged because nothing
         * here increments it. Setting isNew is what lets pullFrame hand the frame over.
         */
        public final void fillFrame(FrameInfo frame, long tsPass2Encoder, int w, int h, boolean needMirror, boolean needSmoothTouched) {
            byte[] tmp = spareBuffer;
            spareBuffer = frame.data;
            frame.data = tmp;
            frame.timestampPass2Encoder = tsPass2Encoder;
            frame.frameCounter = frameCounter;
            frame.width = w;
            frame.height = h;
            frame.needMirror = needMirror;
            frame.needSmoothTouched = needSmoothTouched;
            frame.isNew = true;
        }

        public FrameWriter() {
            // 初始化FrameWriter的时候就初始化FPS打印
            if (fpsEnabled) {
                // fpsEnabled is read from the enclosing instance when this constructor runs, so
                // its value at that moment decides whether the printers are fetched.
                fpsPrinter = FPSPrinterFactory.getFpsPrinterByTag("pre");
                FPSPrinterFactory.getFpsPrinterByTag("ren");
            }
        }

    }
}
