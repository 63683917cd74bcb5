/*
 * Runs a worker thread that takes one YUV 4:2:0 frame at a time and measures its average
 * brightness over a metering rectangle. The worker draws the frame through an AEFilter into an
 * offscreen GL surface and reads the result back into mOutBuffer. The producer calls
 * checkBufferSize, then setCurrentImg, which copies a frame and wakes the worker under
 * mBufferLock. After processing, the worker clears mWorking and mFilled under mStartLock and
 * notifies waitUntilReady. GL objects are built on the worker thread and rebuilt after a size
 * change. getPrevImg returns the shared output array, which the worker rewrites on every frame.
 */
package com.ralbevan.mobile.videosdk;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;

import com.ralbevan.mobile.video.proc.AEFilter;
import com.ralbevan.mobile.video.proc.GlOffScreenSurface;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import app.audio2.MediaUtil;
import app.log2.Logger;
import sdk.media.engine.video.gles.CallSession;
import sdk.media.engine.video.gles.FilterTask;
import sdk.media.engine.video.gles.GlFilter;

public class ProcessImgThread extends Thread {

    /**
     * True while the worker processes a frame. It is written under mStartLock and waited on by
     * waitUntilReady.
     */
    public boolean mWorking = false;
    /**
     * setCurrentImg sets this flag, and the worker clears it after readback. waitUntilFilled
     * blocks until it is true.
     */
    public boolean mFilled = false;
    public Object mStartLock = new Object();
    public Object mBufferLock = new Object();

    public GlOffScreenSurface surface;
    public CallSession eglCore;
    /**
     * Both flags start true, so the first setCurrentImg allocates buffers and the first worker
     * pass builds GL objects. checkBufferSize sets them again when the size changes.
     */
    public boolean mResetContext = true;
    public boolean mResetBuffer = true;

    public IntBuffer mPreProcBuffer = null;
    public AEFilter mFilter = null;
    public int mProcWidth;
    public int mProcHeight;
    public byte[] mOutBuffer = null;
    public byte[] previewYData = null;
    public byte[] previewUData = null;
    public byte[] previewVData = null;

    public Rect mMeteringArea;
    /**
     * destroy clears this flag to end the run loop and to release a worker blocked in
     * waitUntilFilled.
     */
    public boolean mRunningThread = true;


    /**
     * Blocks until a frame is filled or the thread is stopped. The loop re-checks after spurious
     * wakeups, and an interrupt never ends the wait.
     */
    private void waitUntilFilled() {
        synchronized (mBufferLock) {
            while (!mFilled && mRunningThread) {
                try {
                    Logger.logError("lockstat", "Waiting buffer filled " + SystemClock.uptimeMillis());
                    mBufferLock.wait();
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Returns the geometric mean of the Y samples inside rect, sampling every third row and
     * column; a null rect means the whole frame. The log sum is scaled by 9 divided by the area
     * because about one pixel in nine is sampled. For example, a full 640x480 frame takes 214 x
     * 160 = 34240 samples against 307200 / 9 ≈ 34133. A rect that maps to zero width or height
     * gives 0.0 / 0, which is NaN.
     */
    public static double calcAvgLuma(Rect rect, byte[] luminance, int width, int height) {
        double sum = 0;
        final int SAMPLING = 3;
        if(rect == null){
            rect = new Rect(-1000,-1000,1000,1000);
        }
        // rect is in camera area coordinates (-1000..1000), mapped onto the image
        int rectTop = MathUtils.clamp(height * (rect.top + 1000) / 2000, 0, height);
        int rectBottom = MathUtils.clamp(height * (rect.bottom + 1000) / 2000, rectTop, height);
        int rectLeft = MathUtils.clamp(width * (rect.left + 1000) / 2000, 0, width);
        int rectRight = MathUtils.clamp(width * (rect.right + 1000) / 2000, rectLeft, width);
        for (int i = rectTop; i < rectBottom; i+= SAMPLING) {
            for (int j = rectLeft; j < rectRight ; j+= SAMPLING) {

                // The mask turns the signed byte into 0..255, and the small offset keeps a zero
                // sample from producing log(0).
                sum += Math.log(0.00001f +  (luminance[ i * width + j] & 0xff));
            }
        }
        return Math.exp(sum * (SAMPLING * SAMPLING) / ((rectRight - rectLeft) * (rectBottom - rectTop)));

    }

    @Override
    public void run() {
        float luminanceM;
        while (mRunningThread) {
            waitUntilFilled();
            if (!mRunningThread) {
                break;
            }
            long start;
            // Setting mWorking under mStartLock makes waitUntilReady treat the frame as in
            // progress. start times the whole pass.
            synchronized (mStartLock) {
                mWorking = true;
                start = SystemClock.uptimeMillis();
                Logger.logError("lockstat", "Set GPU Lock " + start);
            }
            // Builds the context, filter and offscreen surface on this thread, because drawing
            // happens here with the context made current. Earlier objects are released first. The
            // new AEFilter replaces the surface shader, and its locations are initialized before
            // glUseProgram.
            if (mResetContext) {
                if (surface != null) {surface.release();}
                if (eglCore != null) {eglCore.release();}
                if (mFilter != null) {mFilter.release();}
                eglCore = new CallSession(null, 0);
                mFilter = new AEFilter();
                surface = new GlOffScreenSurface(eglCore, mProcWidth, mProcHeight);
                surface.eglCore.makeCurrent(surface.eglSurface);
                GlFilter oldShader = surface.shader;
                surface.shader = mFilter;
                if (oldShader != null) {oldShader.release();}
                surface.shader.initLocations();
                surface.shader.ready = true;
                GLES20.glUseProgram(surface.shader.program);

                mResetContext = false;
            }
            // Brightness is normalized to 0..1. It is stored on the filter and also queued as a
            // FilterTask for avgLumLocation, which runs below once the program is in use.
            luminanceM = (float) calcAvgLuma(mMeteringArea , previewYData, mProcWidth , mProcHeight) / 255;
            mFilter.luminance = luminanceM;
            FilterTask luminanceTask = new FilterTask(mFilter, mFilter.avgLumLocation, luminanceM);
            synchronized (mFilter.runOnDraw) {
                mFilter.runOnDraw.addLast(luminanceTask);
            }
            long startRunning = SystemClock.uptimeMillis();
            Logger.logError("lockstat", "Init time " + (startRunning - start));
            if (previewYData == null) {
                Log.e("perproc", "Input YUV is NULL!!!");
            } else {
                // Uploads the Y, U and V planes as textures, passing the current
                // surface.textureIds in.
                surface.textureIds = MediaUtil.uploadYuvTextures(previewYData, previewUData, previewVData, mProcWidth, mProcHeight, surface.textureIds);
            }
            long textTime = SystemClock.uptimeMillis();
            Logger.logError("lockstat", "Text time " + (textTime - startRunning));

            SystemClock.uptimeMillis();
            surface.logTime("");
            GlFilter shader = surface.shader;
            int[] textures = surface.textureIds;
            FloatBuffer cubeBuffer = surface.vertexBuffer;
            FloatBuffer textureBuffer = surface.textureBuffer;
            GLES20.glUseProgram(shader.program);
            MediaUtil.checkGlError("Using program Error when" + shader.program);
            // Queued tasks run only after glUseProgram, so their uniform writes target this
            // program.
            while (!shader.runOnDraw.isEmpty()) {
                shader.runOnDraw.removeFirst().run();
            }
            if (shader.ready) {
                cubeBuffer.position(0);
                GLES20.glVertexAttribPointer(shader.attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
                MediaUtil.checkGlError("Set mGLAttribPosition error, cubeBuffer[" + cubeBuffer.get(0) + "]");
                GLES20.glEnableVertexAttribArray(shader.attribPosition);
                MediaUtil.checkGlError("Enable mGLAttribPosition error ");
                textureBuffer.position(0);
                GLES20.glVertexAttribPointer(shader.attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
                MediaUtil.checkGlError("Set mGLAttribTextureCoordinate error, textureBuffer[" + textureBuffer.get(0) + "]");
                GLES20.glEnableVertexAttribArray(shader.attribTextureCoordinate);
                MediaUtil.checkGlError("Enable mGLAttribPosition error");
                // A value of -1 in textures[0] skips binding. A singleTexture shader gets texture
                // 0 on unit 0; otherwise Y, U and V go to units 0, 1 and 2.
                if (textures[0] != -1) {
                    if (shader.singleTexture) {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                        GLES20.glUniform1i(0, 0);
                        MediaUtil.checkGlError("Pass mGLUniformTexture 0 error " + 0);
                    } else {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                        GLES20.glUniform1i(shader.uniformTextureY, 0);
                        MediaUtil.checkGlError("Pass mGLUniformTextureY error " + shader.uniformTextureY);
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
                        GLES20.glUniform1i(shader.uniformTextureU, 1);
                        MediaUtil.checkGlError("Pass mGLUniformTextureU error " + shader.uniformTextureU);
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[2]);
                        GLES20.glUniform1i(shader.uniformTextureV, 2);
                        MediaUtil.checkGlError("Pass mGLUniformTextureV error " + shader.uniformTextureV);
                    }
                }
                // Four vertices drawn as a triangle strip form the quad.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glFlush();
                MediaUtil.checkGlError("Draw arrays error ");
                GLES20.glDisableVertexAttribArray(shader.attribPosition);
                MediaUtil.checkGlError("Disable mGLAttribPosition error ");
                GLES20.glDisableVertexAttribArray(shader.attribTextureCoordinate);
                MediaUtil.checkGlError("Disable mGLAttribTextureCoordinate error ");
            }
            surface.logTime("mFilter time ");
            // glFinish waits for drawing to complete. glReadPixels then copies RGBA into
            // mPreProcBuffer at one int per pixel, and unpacketYUV unpacks that into mOutBuffer.
            GLES20.glFinish();
            surface.logTime("glFinish time ");
            GLES20.glReadPixels(0, 0, surface.width, surface.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPreProcBuffer);
            surface.logTime("glReadPixels time ");
            GlOffScreenSurface.unpacketYUV(mPreProcBuffer.array(), mOutBuffer, surface.width, surface.height);
            surface.logTime("unpacketYUV time ");
            long drawTime = SystemClock.uptimeMillis();
            Logger.logError("lockstat", "Draw time " + (drawTime - textTime));
            // Clears both flags and wakes one waiter in waitUntilReady. The next loop pass blocks
            // until setCurrentImg fills a frame again.
            synchronized (mStartLock) {
                mWorking = false;
                mFilled = false;
                start = SystemClock.uptimeMillis() - start;
                Logger.logError("lockstat", "Total Time " + start);
                Logger.logError("lockstat", "Set buffer Empty " + SystemClock.uptimeMillis());
                Logger.logError("lockstat", "Set GPU Ready " + SystemClock.uptimeMillis());
                mStartLock.notify();
            }
        }

    }

    /**
     * Blocks the caller while a frame is being processed and returns at once when the worker is
     * idle.
     */
    public void waitUntilReady() {
        synchronized (mStartLock) {
            while (mWorking) {
                try {
                    Logger.logError("lockstat", "Waiting GPU Ready " + SystemClock.uptimeMillis());
                    mStartLock.wait();
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Allocates buffers on the first call or after a size change, then copies the Y plane, the
     * next quarter block into V and the following quarter into U. For example, 640x480 copies
     * 307200, 76800 and 76800 bytes from offsets 0, 307200 and 384000. The input needs at least
     * w*h*3/2 bytes. This method does not check mWorking, so a caller that must not overwrite a
     * frame in progress should call waitUntilReady first.
     */
    public void setCurrentImg(byte[] nv21) {
        synchronized (mBufferLock) {
            if (mResetBuffer) {
                setProcBuffer();
                mResetBuffer = false;
            }
            System.arraycopy(nv21, 0, previewYData, 0, (mProcWidth * mProcHeight));
            System.arraycopy(nv21, mProcWidth * mProcHeight, previewVData, 0, (mProcWidth * mProcHeight / 4));
            System.arraycopy(nv21, mProcWidth * mProcHeight + (mProcWidth * mProcHeight / 4), previewUData, 0, (mProcWidth * mProcHeight / 4));
            mFilled = true;
            Logger.logError("lockstat", "Set buffer filled " + SystemClock.uptimeMillis());
            mBufferLock.notify();
        }
    }

    public byte[] getPrevImg() {
        return mOutBuffer;
    }

    /**
     * Stops the loop and wakes a worker blocked in waitUntilFilled, then releases the filter,
     * surface and context on the calling thread.
     */
    public void destroy() {
        synchronized (mBufferLock) {
            mRunningThread = false;
            mBufferLock.notifyAll();
        }
        mFilter.release();
        surface.release();
        eglCore.release();
    }

    /**
     * Only a changed size triggers a rebuild. The next setCurrentImg then reallocates the buffers,
     * and the next worker pass recreates the surface at the new size.
     */
    public void checkBufferSize(int newWidth, int newHeight) {
        if (newWidth != mProcWidth || newHeight != mProcHeight) {
            mResetBuffer = true;
            mResetContext = true;
            mProcWidth = newWidth;
            mProcHeight = newHeight;
        }
    }

    /**
     * Sizes every buffer from mProcWidth and mProcHeight: one int per pixel for readback,
     * quarter-size U and V planes, and a 3/2 output. Filling the output means getPrevImg returns a
     * uniform frame before the first readback.
     */
    public void setProcBuffer() {
        Logger.logError("preproc", "Set Proc Buffer");
        mPreProcBuffer = IntBuffer.allocate(mProcWidth * mProcHeight);
        previewYData = new byte[mProcWidth * mProcHeight];
        previewUData = new byte[mProcWidth * mProcHeight / 4];
        previewVData = new byte[mProcWidth * mProcHeight / 4];
        mOutBuffer = new byte[mProcWidth * mProcHeight * 3 / 2];
        Arrays.fill(mOutBuffer, (byte) 0x80); // mid gray in yuv
    }
    public void setmMeteringArea(Rect mMeteringArea) {
        this.mMeteringArea = mMeteringArea;
    }
}
