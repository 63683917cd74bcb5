/*
 * Keeps two pixel buffers so that one can be drawn into while the other, already filled, is read
 * back. mIndex names the buffer that bind and unbind act on. swap marks that buffer as filled in
 * mStatus and flips mIndex, and readPixels reads the opposite buffer once and clears its flag.
 * mLock guards mIndex, mStatus and the array slots across bind, unbind, clear, swap, readPixels
 * and release, while init and the size getters run without it. A frame follows init once, then
 * bind, draw, unbind and swap.
 */
package com.ralbevan.mobile.videosdk.render;

import java.util.concurrent.locks.ReentrantLock;

import app.log2.Logger;

public class DoublePixelBuffer {
    public static final String TAG = "DoublePixelBuffer";

    public PixelBuffer[] mPixelBuffer = new PixelBuffer[2];
    /**
     * mStatus[i] is true from the swap that finished buffer i until readPixels takes it, so each
     * finished frame is read at most once.
     */
    public boolean[] mStatus = new boolean[2];
    /**
     * The write index, always 0 or 1; the read index is the other one.
     */
    public int mIndex = 0;
    public ReentrantLock mLock = new ReentrantLock();

    /**
     * Not locked, so it must finish before other threads call bind, swap or readPixels. Both
     * buffers get the same size.
     */
    public void init(int width, int height) {
        mPixelBuffer[0] = new PixelBuffer();
        mPixelBuffer[1] = new PixelBuffer();

        mPixelBuffer[0].init(width, height);
        mPixelBuffer[1].init(width, height);
    }

    public void release() {
        mLock.lock();
        try {
            if (mPixelBuffer[0] != null) {
                mPixelBuffer[0].release();
                mPixelBuffer[0] = null;
            }

            if (mPixelBuffer[1] != null) {
                mPixelBuffer[1].release();
                mPixelBuffer[1] = null;
            }

            mStatus[1] = mStatus[0] = false;
        } finally {
            mLock.unlock();
        }
    }

    public boolean isInitialized() {
        return mPixelBuffer[0] != null && mPixelBuffer[0].isInitialized()
                && mPixelBuffer[1] != null && mPixelBuffer[1].isInitialized();
    }

    /**
     * The size comes from buffer 0 if present, else from buffer 1, else 0. Both are created with
     * equal sizes, so either one can answer.
     */
    public int getWidth() {
        if (mPixelBuffer[0] != null) {
            return mPixelBuffer[0].getWidth();
        } else if (mPixelBuffer[1] != null) {
            return mPixelBuffer[1].getWidth();
        } else {
            return 0;
        }
    }

    public int getHeight() {
        if (mPixelBuffer[0] != null) {
            return mPixelBuffer[0].getHeight();
        } else if (mPixelBuffer[1] != null) {
            return mPixelBuffer[1].getHeight();
        } else {
            return 0;
        }
    }

    public int getRowStride() {
        if (mPixelBuffer[0] != null) {
            return mPixelBuffer[0].getRowStride();
        } else if (mPixelBuffer[1] != null) {
            return mPixelBuffer[1].getRowStride();
        } else {
            return 0;
        }
    }

    public boolean bind() {
        boolean ret = false;
        mLock.lock();
        try {
            if (mPixelBuffer[mIndex] == null) {
                return false;
            }
            ret = mPixelBuffer[mIndex].bind();
        } finally {
            mLock.unlock();
        }

        return ret;
    }

    public boolean unbind() {
        boolean ret = false;
        mLock.lock();
        try {
            if (mPixelBuffer[mIndex] == null) {
                return false;
            }
            ret = mPixelBuffer[mIndex].unbind();
        } finally {
            mLock.unlock();
        }
        return ret;
    }

    /**
     * Drops both filled flags and resets the write index, so a readPixels right after this returns
     * false until the next swap.
     */
    public void clear() {
        mLock.lock();
        try {
            mIndex = 0;
            mStatus[1] = mStatus[0] = false;
        } finally {
            mLock.unlock();
        }
    }

    public void swap() {
        mLock.lock();
        try {
            if (mPixelBuffer[mIndex] == null) {
                Logger.logError(TAG, "PixelBuffer unavailable");
                return;
            }
            mStatus[mIndex] = true;
            // Example: with mIndex 0, swap sets mStatus[0] and mIndex becomes 1, so the next frame
            // draws into buffer 1 while readPixels takes buffer 0.
            mIndex = (mIndex == 0) ? 1 : 0;
        } finally {
            mLock.unlock();
        }
    }

    public boolean readPixels(byte[] dst) {
        mLock.lock();
        try {
            // This is the buffer not being written: (0+1)%2 is 1 and (1+1)%2 is 0.
            int readIndex = (mIndex + 1) % 2;

            if (mPixelBuffer[readIndex] == null) {
                Logger.logError(TAG, "PixelBuffer unavailable");
                return false;
            }

            if (!mStatus[readIndex]) {
                Logger.logWarn(TAG, "PixelBuffer[" + readIndex + "] already read");
                return false;
            }

            // The flag is cleared before the read, so it stays down even if the read returns
            // false.
            mStatus[readIndex] = false;
            return mPixelBuffer[readIndex].readPixels(dst);
        } finally {
            mLock.unlock();
        }
    }
}
