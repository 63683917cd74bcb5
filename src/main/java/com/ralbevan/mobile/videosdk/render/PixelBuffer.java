/*
 * Allocates an OpenGL ES 3.0 pixel pack buffer sized for RGBA rows padded to 4 bytes, and reads
 * frames through it into Java byte arrays. After init, bind() leaves the buffer bound and issues a
 * native read of the current framebuffer into it, and unbind() detaches it. readPixels then copies
 * the buffer contents into a caller's array, either by mapping the range in Java or through a
 * native copy. The copy path is chosen once per process, using static counters shared by all
 * instances, by timing trial copies. All calls need the GL context that init ran on.
 */
package com.ralbevan.mobile.videosdk.render;

import android.annotation.TargetApi;
import android.opengl.GLES30;
import android.os.Build;
import android.os.SystemClock;

import com.ralbevan.mobile.util.PixelBufferUtil;

import java.nio.ByteBuffer;

import app.log2.Logger;

/**
 * Pixel Buffer Object class:
 *
 * Create pbo. Provide interfaces for binding and unbinding the pixel pack buffer
 * and reading out the data using OpenGLES 3.0+.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PixelBuffer {
  public static final String TAG = "PixelBuffer";

  public static final int mPixelStride = 4;
  public boolean mIsInited = false;
  public boolean mIsBinded = false;
  public int mPboid;
  public int mPboSize;
  public int mRowStride;
  public int mWidth;
  public int mHeight;

  /**
   * When the native library fails to load, the Java mapping copy is fixed as the only copy path.
   */
  public static boolean sIsNativeLoaded = PixelBufferUtil.loadGLESv3();
  public static final int COPY_BY_UNSPECIFIED = -1;
  public static final int COPY_BY_JAVA_METHOD = 0;
  public static final int COPY_BY_NATIVE_METHOD = 1;
  public static final int COPY_METHOD_NUMS = 2;
  public static final int DEFAULT_TRY_TIMES = 10;
  // chosen copy method.
  public static int sChooseCopyMethod = COPY_BY_UNSPECIFIED;
  /**
   * These three arrays are indexed by the COPY_BY_JAVA_METHOD and COPY_BY_NATIVE_METHOD values, 0
   * and 1.
   */
  public static boolean[] sMethodsHasTried = new boolean[COPY_METHOD_NUMS];
  public static int[] sMethodTryTimes = new int[COPY_METHOD_NUMS];
  public static long[] sMethodTotalCostTimes = new long[COPY_METHOD_NUMS];

  public PixelBuffer() { }

  private boolean copyPixel(byte[] dst) {
    // A null or too-short destination returns false before any GL call, so it never advances the
    // trial counters.
    if (null == dst || dst.length < mPboSize) {
      return false;
    }

    if (COPY_BY_UNSPECIFIED == sChooseCopyMethod) {
      // no so lib, use java method directly.
      if (!sIsNativeLoaded) {
        sChooseCopyMethod = COPY_BY_JAVA_METHOD;
      } else {
        // try one method per call until each has been tried enough times
        for (int method = 0; method < COPY_METHOD_NUMS; ++method) {
          if (!sMethodsHasTried[method]) {
            long st = SystemClock.elapsedRealtime();
            boolean ret = copyByMethod(dst, method);
            long ed = SystemClock.elapsedRealtime();
            // This holds only the duration of the latest trial, so the comparison below weighs the
            // tenth run of each method.
            sMethodTotalCostTimes[method] = ed - st;
            if (++sMethodTryTimes[method] >= DEFAULT_TRY_TIMES) {
              sMethodsHasTried[method] = true;
            }
            return ret;
          }
        }

        // choose the cheaper method.
        if (sMethodTotalCostTimes[COPY_BY_JAVA_METHOD] < sMethodTotalCostTimes[COPY_BY_NATIVE_METHOD]) {
          sChooseCopyMethod = COPY_BY_JAVA_METHOD;
        } else {
          sChooseCopyMethod = COPY_BY_NATIVE_METHOD;
        }
      }
    }

    // copy with the chosen method.
    return copyByMethod(dst, sChooseCopyMethod);
  }

  private boolean copyByMethod(byte[] dst, int method) {
    boolean ret = false;
    // Both copy paths read from this buffer, so it is bound first and reset to 0 at the end.
    GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, mPboid);
    if (method == COPY_BY_JAVA_METHOD) {
      ByteBuffer buffer = (ByteBuffer)GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, mPboSize, GLES30.GL_MAP_READ_BIT);
      if (buffer != null) {
        ret = true;
        // Reads mPboSize bytes from the mapped range into the start of dst.
        buffer.get(dst, 0, mPboSize);
        buffer.clear();
      }
    } else if (method == COPY_BY_NATIVE_METHOD) {
      ret = PixelBufferUtil.copyPixels(dst, mPboSize);
    } else {
      Logger.logError(TAG, "[copyByMethod] invalid method: " + method);
    }
    GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
    GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    return ret;
  }

  /**
   * Checks to see if a GLES30 error has been raised.
   */
  public static void checkGlError(String op) {
    int error = GLES30.glGetError();
    if (error != GLES30.GL_NO_ERROR) {
      throw new RuntimeException("GL Operation '" + op + "' caused error " + Integer.toHexString(error) + "!");
    }
  }

  public void init(int width, int height) {
    if (mIsInited) {
      Logger.logInfo(TAG, "already inited");
      return;
    }

    try {
      // Reads and clears one error left by earlier GL calls, so it is not blamed on the buffer
      // setup below; a failure here is only logged.
      checkGlError("clear");
    } catch (RuntimeException e) {
      e.printStackTrace();
      Logger.logWarnWithThrowable(TAG, "clear failed", e);
    }

    try {
      mWidth = width;
      mHeight = height;
      // align by word.
      mRowStride = ( (mWidth * mPixelStride + 3) & (~3) );
      mPboSize = mRowStride * mHeight;

      Logger.logInfo(TAG, "width: " + mWidth
            + ", height: " + mHeight
            + ", RowStride: " + mRowStride);

      int pbo[] = new int[1];
      GLES30.glGenBuffers(1, pbo, 0);
      checkGlError("glGenBuffers");
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo[0]);
      checkGlError("glBindBuffer");
      // Reserves the storage without data; GL_DYNAMIC_READ marks it for repeated reads back to the
      // client.
      GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, mPboSize, null, GLES30.GL_DYNAMIC_READ);
      checkGlError("glBufferData");
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
      checkGlError("glBindBuffer");

      mPboid = pbo[0];
      mIsInited = true;
      Logger.logInfo(TAG, "create pbo. id: " + mPboid + ", size: " + mPboSize);
    } catch (RuntimeException e) {
      e.printStackTrace();
      Logger.logWarnWithThrowable(TAG, "init occurred: ", e);
    }
  }

  public void release() {
    Logger.logInfo(TAG, "=== release ===");
    // Clearing the flag first makes repeat calls, including the one from finalize, skip the
    // delete.
    if (mIsInited) {
      mIsInited = false;
      if (mPboid != 0) {
        int pbo[] = new int[1];
        pbo[0] = mPboid;
        GLES30.glDeleteBuffers(1, pbo, 0);
      }
    }
  }

  @Override
  public void finalize() throws Throwable {
    try {
      release();
    }
    finally {
      super.finalize();
    }
  }

  public boolean isInitialized() {
    return mIsInited;
  }

  public int getWidth() {
    return mWidth;
  }

  public int getHeight() {
    return mHeight;
  }

  public int getRowStride() {
    return mRowStride;
  }

  public boolean bind() {
    if (!mIsInited) {
      Logger.logError(TAG, "not init");
      return false;
    }

    // A second bind without unbind is refused, so a read cannot be issued into a buffer that is
    // still marked bound.
    if (mIsBinded) {
      Logger.logError(TAG, "already binded. can not bind again");
      return false;
    }

    GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, mPboid);
    // mRowStride / mPixelStride gives back the pixel width, for example 20 / 4 = 5, so the read
    // covers the whole buffer.
    PixelBufferUtil.readPixels(0, 0, mRowStride / mPixelStride, mHeight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE);
    mIsBinded = true;
    return true;
  }

  public boolean unbind() {
    if (!mIsInited || !mIsBinded) {
      Logger.logError(TAG, "invalid status");
      return false;
    }

    GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    mIsBinded = false;
    return true;
  }

  /**
   * Succeeds only if the destination holds at least mPboSize bytes, which is mRowStride times
   * mHeight.
   */
  public boolean readPixels(byte[] buffer) {
    return copyPixel(buffer);
  }
}
