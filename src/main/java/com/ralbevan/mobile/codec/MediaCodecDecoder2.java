/*
 * Wraps a MediaCodec hardware video decoder for H.264 or H.265, fed by a native proxy that writes
 * compressed frames into codec input buffers and converts decoded output to planar YUV 4:2:0. A
 * caller takes the single global slot with request, then open picks the codec by MIME type from
 * the config and starts it. putFrame and getFrame are then driven, possibly from different
 * threads, with all codec access serialized on decodeLock. putFrame records per-frame metadata in
 * frameInfoList and encodes seq into the codec timestamp, and getFrame maps each output back to
 * that metadata. When size or parameter-set changes are flagged, putFrame drains the codec with an
 * end-of-stream buffer, flushes, may recreate the codec, and makes the next getFrame report the
 * anchor seq.
 */
package com.ralbevan.mobile.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import app.sdk.VideoSdkHolder;
import media.decoder.CodecEntry;
import media.decoder.HwDecoder;
import app.log2.Logger;

/**
 * MediaCodec Decoder对接类 (兼容H.264和H.265) 仅支持Android 4.1以上机器
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class MediaCodecDecoder2
{
    /**
     * Returned by putFrame when no input buffer is free, or when the end-of-stream buffer could
     * not be queued while a codec still exists; the caller may retry the same frame.
     */
    public static final int S_DECODE_ERR_SHOULD_TRY_LATER = -20;
    /**
     * Returned when no codec instance exists or a codec call threw; getFrame also releases the
     * codec before returning it.
     */
    public static final int S_DECODE_ERR_FATAL = -21;

    /**
     * Values are ordered NONE < SEND_EOS < RESET, so putFrame can compare a requested step against
     * the one already done with plain integer comparisons.
     */
    public static final int PRE_PUTFRAME_OPT_NONE = 0;
    public static final int PRE_PUTFRAME_OPT_SEND_EOS = 1;
    public static final int PRE_PUTFRAME_OPT_RESET = 2;

    // 需要全局的锁来确保不能重复启动解码器
    public static Object   decodeGlobalLock = new Object();
    /**
     * Null whenever open failed, close ran, a reset failed or getFrame hit an
     * IllegalStateException; methods check it under decodeLock before use.
     */
    public MediaCodec      decoder                    = null;
    public ByteBuffer[]    decodeInputBuffers         = null;
    public ByteBuffer[]    decodeOutputBuffers        = null;
    public MediaFormat     outputFormat               = null;
    /**
     * Guards the codec, its buffer arrays, frameInfoList and the decode state fields;
     * WaitForLastFrames waits on it and getFrame notifies it on end of stream.
     */
    public Object          decodeLock                 = new Object();
    /**
     * Guards only mConfig, so setConfig can replace the table without waiting for a decode call
     * that holds decodeLock.
     */
    public Object          configLock                 = new Object();
    // 是否所有数据都已解码完成
    public int gotAllLastFrames = 1;
    // 解码出来的宽高
    public int decodedWidth = -1;
    /**
     * Set from the output format crop rectangle and possibly narrowed by fixDecodeFrameSize; both
     * stay -1 until the first format-change event.
     */
    public int decodedHeight = -1;
    // 解码出来对应的视频帧seq
    public long decodeSeq = 0;
    /**
     * decodeSeq and decodePts describe the frame just returned by getFrame, taken from its
     * FrameInfo2 entry, or set to zero when no entry matches.
     */
    public long decodePts = 0;
    
    // 调用方传入的帧宽高
    public int frameWidthCaclByCaller = 0;
    /**
     * Width and height the caller gave with the frame now being output, used by fixDecodeFrameSize
     * to trim the codec's crop rectangle.
     */
    public int frameHeightCaclByCaller = 0;

    /**
     * Last positive size passed to putFrame; open resets both to -1 so the first sized frame is
     * never treated as a change.
     */
    public int lastWidth = -1, lastHeight = -1;
    /**
     * Seq of the frame whose putFrame sent the end-of-stream buffer; getFrame reports it once
     * after the drain.
     */
    public int anchorSeq = -1;

    /**
     * Set after a drain-and-flush so the next getFrame returns anchorSeq with result 1 instead of
     * reading the codec.
     */
    public boolean jumpNext = false;

    // 是否按最小pts选取输出帧信息
    public boolean isReorderHack = false;
    // 当前是否在原始帧长宽变化时需要重建解码器
    public boolean needResetIfSizeChange = false;
    // 当前在参考帧数变化时是否需要重新送EOS
    public boolean needSendEofIfRefNumChange = false;
    // 当前在参考帧数变化时是否需要重建解码器
    public boolean needResetIfRefNumChange = false;
    // 当前在sps结构变化时是否需要重新送EOS
    public boolean needSendEofIfSpsChange = false;
    // 当前在sps结构变化时是否需要重建解码器
    public boolean needResetIfSpsChange = false;
    // 当前在pps结构变化时是否需要重新送EOS
    public boolean needSendEofIfPpsChange = false;
    // 当前在pps结构变化时是否需要重建解码器
    public boolean needResetIfPpsChange = false;

    /**
     * Highest pre-put step already done for the frame now being submitted. It goes back to NONE
     * only once a frame is queued, so a retried frame does not send a second end-of-stream buffer.
     * It starts at RESET after open, so no step runs before the first frame.
     */
    public int curFrameLastPreOPt = PRE_PUTFRAME_OPT_RESET;

    /**
     * True while this instance holds the global slot taken by request; cleared by release.
     */
    public boolean mIsPreempted = false;
    public HwDecoder mProxy = null;
    public CodecEntry[] mConfig = null;
    /**
     * Pending metadata for frames queued to the codec but not yet output; created by open, so
     * flush and putFrame need a successful open first.
     */
    public ArrayList<FrameInfo2> frameInfoList;
    /**
     * Reused by each dequeueOutputBuffer call; its flags and size are read right after.
     */
    public MediaCodec.BufferInfo decodeInfo = new MediaCodec.BufferInfo();
    /**
     * Crop, stride and color values cached at the last output-format change and applied to every
     * later output buffer.
     */
    public FormatValues mBufferedFormatValues = new FormatValues();
    public String mDecoderName = null;
    public String mType = null;
    public String mDecoderTypeName = null;

    /**
     * Leaves the proxy and the config unset.
     */
    public MediaCodecDecoder2() {
    }

    /**
     * The proxy must be non-null before open, which reads config bits from it and uses it for
     * frame input and color conversion.
     */
    public MediaCodecDecoder2(HwDecoder proxy, CodecEntry[] config,
                              String decoderTypeName) {
        mProxy = proxy;
        mConfig = config;
        mDecoderTypeName = decoderTypeName;
	}

    /**
     * Binds this decoder to its native peer; each subclass binds its own.
     */
    public abstract void setJniObject();

    /**
     * Takes effect on the next open, which copies the reference under configLock.
     */
    public void setConfig(CodecEntry[] config) {
    	synchronized (configLock) {
    		mConfig = config;
    	}
    }

	/**
	 * Returns 0 once a codec is created and started, otherwise -1; the decode flags below are
	 * reset even on the failing paths.
	 */
	public int open(int codecType) {
        CodecEntry[] config = null;
        synchronized (configLock) {
        	// Copied under configLock and used only after it is released, so a concurrent
        	// setConfig affects the next open.
        	config = mConfig;
        }
        synchronized (decodeLock) {
            jumpNext = false;
            gotAllLastFrames = 1;
            // 所有原始帧大小均会变化
            lastWidth = -1;
            lastHeight = -1;

            if (null == config || config.length == 0) {
                Logger.logError("yy-videodecoder", mDecoderTypeName +
                        " mConfig is null!");
                return -1;
            }

            // Each bit of the proxy's config word enables one policy: 0x80 the reorder hack, 0x100
            // reset on size change, 0x1000 and 0x2000 EOS or reset on reference-count change,
            // 0x4000 and 0x8000 the same for SPS, 0x10000000 and 0x20000000 for PPS.
            isReorderHack = (mProxy.getHWDecoderCfg() & 0x80) != 0;
            needResetIfSizeChange = (mProxy.getHWDecoderCfg() & 0x100) != 0;
            needSendEofIfRefNumChange = (mProxy.getHWDecoderCfg() & 0x1000) != 0;
            needResetIfRefNumChange = (mProxy.getHWDecoderCfg() & 0x2000) != 0;
            needSendEofIfSpsChange = (mProxy.getHWDecoderCfg() & 0x4000) != 0;
            needResetIfSpsChange = (mProxy.getHWDecoderCfg() & 0x8000) != 0;
            needSendEofIfPpsChange = (mProxy.getHWDecoderCfg() & 0x10000000) != 0;
            needResetIfPpsChange = (mProxy.getHWDecoderCfg() & 0x20000000) != 0;
            curFrameLastPreOPt = PRE_PUTFRAME_OPT_RESET;


            switch (codecType) {
                case 2: // H.264
                    mType = MediaFormat.MIMETYPE_VIDEO_AVC;
                    break;
                case 5: // H.265
                    mType = MediaFormat.MIMETYPE_VIDEO_HEVC;
                    break;
                default:
                    return  -1;
            }

            // With several entries for the same MIME type the last one wins; with none,
            // mDecoderName keeps its previous value, which close sets to null.
            for (int i = 0; i < config.length; i++) {
                if (config[i].mimeType.equals(mType)) {
                    mDecoderName = config[i].decoderName;
                }
            }

            Logger.logInfo("yy-videodecoder", "hardware decoder name " + mDecoderName);

            if (mDecoderName != null) {
                try {
                    decoder = MediaCodec.createByCodecName(mDecoderName);
                    // The 1280x720 size at 24 fps only configures the codec; the real size arrives
                    // later through output format changes. No surface is passed, so output comes
                    // back in byte buffers that getFrame converts.
                    MediaFormat format = MediaFormat.createVideoFormat(mType, 1280, 720);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
                    decoder.configure(format, null, null, 0);
                    decoder.start();
                } catch (Exception e) {
                    Logger.logErrorWithThrowable("yy-videodecoder",
                    		"failed to start hardware decoder: " + mDecoderName + " message: " + e.getMessage(), e);
                    // A codec created before configure or start threw is released here so no
                    // instance stays allocated.
                    if (decoder != null) {
                        decoder.release();
                        decoder = null;
                    }
                    return -1;
                }
                // Buffer arrays are cached for index lookup; getFrame refreshes the output array
                // when the codec reports a change.
                decodeInputBuffers = decoder.getInputBuffers();
                decodeOutputBuffers = decoder.getOutputBuffers();
                // 预留13个元素的list
                frameInfoList = new ArrayList<FrameInfo2>(13);
                Logger.logInfo("yy-videodecoder", mDecoderTypeName +
                        " open hardware decoder succeed! this:" + this);
            } else {
                return -1;
            }
        }
        return 0;
    }

    public boolean isDecoderValid() {
        synchronized (decodeLock) {
            return decoder != null;
        }
    }

    /**
     * Flushes before stopping so pending buffers are dropped; name and type are cleared
     * afterwards, so the next open must select the codec again.
     */
    public void close() {
        synchronized (decodeLock) {
            if (decoder != null) {
                safeFlush();
                // 使用safeStopAndRelease避免decoder.stop时异常输出
                safeStopAndRelease();
            }
        }
        Logger.logInfo("yy-videodecoder", "close hardware decoder name " + mDecoderName + " by " + mDecoderTypeName + " " + this);
        mDecoderName = null;
        mType = null;
    }

    /**
     * Takes a single slot shared by all instances, marked by VideoSdkHolder.initialized under the
     * static lock. Returns 0 only when the slot is free and this instance holds nothing; -1 if
     * this instance already holds it or another does.
     */
    public int request() {
        synchronized (decodeGlobalLock) {
            if(VideoSdkHolder.initialized == false || mIsPreempted == true) {
                if(mIsPreempted == true) {
                    Logger.logError("yy-videodecoder", mDecoderTypeName + " last time no release!! request failed!");
                    return -1;
                }
                VideoSdkHolder.initialized = true;
                mIsPreempted = true;
                Logger.logInfo("yy-videodecoder", mDecoderTypeName +
                		" request hardware decoder succeed! this:" + this);
                return 0;
            } else {
                Logger.logError("yy-videodecoder", mDecoderTypeName +
                		" request hardware decoder failed! this:" + this);
                return -1;
            }
        }
    }

    /**
     * Frees the slot only if this instance took it, so release after a failed request leaves
     * another holder's slot in place.
     */
    public void release() {
        synchronized (decodeGlobalLock) {
            if(mIsPreempted) {
                VideoSdkHolder.initialized = false;
                mIsPreempted = false;
                Logger.logInfo("yy-videodecoder", mDecoderTypeName +
                		" release hardware decoder preemption this:" + this);
            } else {
                Logger.logError("yy-videodecoder", mDecoderTypeName +
                		" release hardware decoder error!!! it requests failed before. this:" + this);
            }
        }
    }

    public void flush() {
        synchronized (decodeLock) {
            if(decoder != null) {
                safeFlush();
                // Metadata is dropped along with the codec's buffers because no output will arrive
                // for those frames.
                frameInfoList.clear();
            }
        }
        Logger.logInfo("yy-videodecoder", "flush hardware decoder name " + mDecoderName + " by " + mDecoderTypeName);
    }

    /**
     * Submits one compressed frame that the proxy writes into a codec input buffer; returns 0 once
     * queued, try-later when no input buffer is free, or fatal. A negative w or h is kept as its
     * absolute value in the metadata but never counts as a size change. prohibitionDefScene bit 0
     * flags a reference-count change, bit 1 an SPS change and bit 2 a PPS change.
     */
    public int putFrame(int type, long ts, int seq, int w, int h, int prohibitionDefScene) {
        int reqState = 0;
        // Saved so the size can be restored if the end-of-stream buffer cannot be queued, letting
        // the retried call detect the same change again.
        int lastWidth = this.lastWidth, lastHeight = this.lastHeight;
        if (w > 0 && h > 0) {
            if(Logger.isFileLogEnabled())
            {
                Logger.logDebug("yy-videodecoder", "new size " + w + "x" + h + " seq " + seq);
            }
            // A change only requests a step when a previous size exists: 1280x720 then 1920x1080
            // gives reqState 1, or 2 with needResetIfSizeChange, while the first sized frame after
            // open just records its size.
            if (w != this.lastWidth || h != this.lastHeight) {
                if (this.lastWidth > 0 && this.lastHeight > 0) {
                	reqState = 1;
                	if(needResetIfSizeChange) {
                		reqState = 2;
                	}
                }
                this.lastWidth = w;
                this.lastHeight = h;
            }
        }
            boolean refChanged = (prohibitionDefScene & 1) != 0;
            boolean spsChanged = ((prohibitionDefScene >> 1) & 1) != 0;
            boolean ppsChanged = ((prohibitionDefScene >> 2) & 1) != 0;

            // The parameter-set flags only raise reqState: EOS policies lift 0 to 1 and reset
            // policies lift to 2, so the strongest request among size, ref, SPS and PPS wins.
            if (((needSendEofIfRefNumChange && refChanged)
                    || (needSendEofIfSpsChange && spsChanged)
                    || (needSendEofIfPpsChange && ppsChanged))
                    && reqState < 1) {
            	reqState = 1;
            }
            if (((needResetIfRefNumChange && refChanged)
                    || (needResetIfSpsChange && spsChanged)
                    || (needResetIfPpsChange && ppsChanged))
                    && reqState < 2) {
                reqState = 2;
            }

            int realNeedState = reqState;

            int lastPreOpt = curFrameLastPreOPt;
            // A step runs only if it is stronger than the one already done for this frame.
            // Example: reqState 2 with last step NONE sends EOS, waits, flushes and resets; if the
            // queue then returns try-later, the retry sees RESET and goes straight to queuing.
            if (realNeedState >= PRE_PUTFRAME_OPT_SEND_EOS
                    && lastPreOpt < realNeedState) {
                if (lastPreOpt == PRE_PUTFRAME_OPT_NONE) {
                    Logger.logDebug("yy-videodecoder", "Putting EOS");
                    // On failure the size is rolled back; the result is fatal if the codec is
                    // gone, otherwise try-later.
                    if (PutEOS(seq) < 0) {
                        this.lastWidth = lastWidth;
                        this.lastHeight = lastHeight;
                        synchronized (decodeLock) {
                            return decoder == null ? S_DECODE_ERR_FATAL : S_DECODE_ERR_SHOULD_TRY_LATER;
                        }
                    }
                    Logger.logDebug("yy-videodecoder", "Putting EOS done");
                    // Gives getFrame on another thread a chance to drain the codec to the EOS
                    // output before the flush below discards anything left.
                    WaitForLastFrames();
                    Logger.logDebug("yy-videodecoder", "Waiting EOS done");
                    curFrameLastPreOPt = PRE_PUTFRAME_OPT_SEND_EOS;
                    synchronized (decodeLock) {
                        if (decoder != null) {
                            // After the flush no EOS output will arrive, so gotAllLastFrames goes
                            // back to 1 and metadata is cleared; jumpNext makes the next getFrame
                            // report anchorSeq.
                            safeFlush();
                            gotAllLastFrames = 1;
                            frameInfoList.clear();
                            jumpNext = true;
                            Logger.logDebug("yy-videodecoder", "flush done");
                            if(realNeedState == PRE_PUTFRAME_OPT_RESET) {
                                long preTime = SystemClock.uptimeMillis();
                                // Recreates the codec under decodeLock; a failure leaves decoder
                                // null and the queue below returns fatal. The step is marked done
                                // even when the reset fails.
                                int ret = resetDecoder();
                                curFrameLastPreOPt = PRE_PUTFRAME_OPT_RESET;
                                Logger.logDebug("yy-videodecoder", "reset decoder return code:" + ret + ", timecost:" + (SystemClock.uptimeMillis() - preTime));
                            }
                        }
                    }
                } else if (lastPreOpt == PRE_PUTFRAME_OPT_SEND_EOS) {
                    synchronized (decodeLock) {
                        // Reached on a retry after EOS was already sent, so only the reset remains
                        // to do.
                        if (realNeedState == PRE_PUTFRAME_OPT_RESET) {
                            long preTime = SystemClock.uptimeMillis();
                            int ret = resetDecoder();
                            curFrameLastPreOPt = PRE_PUTFRAME_OPT_RESET;
                            Logger.logDebug("yy-videodecoder", "reset decoder return code:" + ret + ", timecost:" + (SystemClock.uptimeMillis() - preTime));
                        }
                    }
                } else {
                    Logger.logDebug("yy-videodecoder", "should not go here");
                }
            }

            synchronized (decodeLock) {
                int ret = 0;
                if (decoder != null) {
                    try {
                        // Timeout 0 makes this poll without blocking while decodeLock is held.
                        int decodeInputBufferIndex = decoder.dequeueInputBuffer(0);
                        if (decodeInputBufferIndex >= 0) {
                            decodeInputBuffers[decodeInputBufferIndex].clear();
                            // The proxy fills the cleared buffer and returns the byte count, which
                            // becomes both the limit and the queued size.
                            int length = mProxy.codec_hardware_decoder_put_frame(decodeInputBuffers[decodeInputBufferIndex]);
                            decodeInputBuffers[decodeInputBufferIndex].limit(length);

                            long dts = SystemClock.uptimeMillis();
                            // seq becomes the codec timestamp in microseconds so getFrame can
                            // recover it by dividing by 1000: seq 42 gives 42000 and maps back to
                            // 42. The long cast keeps seq 3,000,000 from overflowing int.
                            long pts = (long) seq * 1000;

                            // type 1 marks a key frame; the caller's ts is stored as the metadata
                            // pts.
                            FrameInfo2 tmpFrame = new FrameInfo2(seq, ts, type == 1, w > 0 ? w : -w, h > 0 ? h : -h);
                            frameInfoList.add(tmpFrame);
                            if(Logger.isFileLogEnabled()) {
                                Logger.logDebug("yy-videodecoder", "putFrame to decoder ts:" + dts + " seq:" + seq + " ts:" + ts + " is key?" + (type == 1) + ", decodeInputBufferIndex=" + decodeInputBufferIndex);
                            }
                            decoder.queueInputBuffer(decodeInputBufferIndex, 0, length, pts, 0);
                            // Only a queued frame clears the step marker, so the next frame's
                            // changes are evaluated afresh.
                            curFrameLastPreOPt = PRE_PUTFRAME_OPT_NONE;
                        } else {
                            if(Logger.isFileLogEnabled()) {
                                Logger.logDebug("yy-videodecoder", "get media decoder input buffer failed! decodeInputBufferIndex:" + decodeInputBufferIndex);
                            }
                            return S_DECODE_ERR_SHOULD_TRY_LATER;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // Any throw from the codec or proxy is reported as fatal, but the codec is
                        // left in place.
                        ret = S_DECODE_ERR_FATAL;
                    }
                } else {
                    Logger.logError("yy-videodecoder", "no media decoder instance!");
                    ret = S_DECODE_ERR_FATAL;
                }
                return ret;
            }
    }

    public void stopDecodeThread() {
    }

    /**
     * Polls one output without blocking. Returns 1 when reporting anchorSeq after a drain, -1 when
     * no output is ready or no codec exists, 0 for a buffer or format change or an empty buffer,
     * fatal after an IllegalStateException, otherwise the proxy's conversion result. The
     * do-while(false) lets break end a case while staying inside the lock.
     */
    public int getFrame() {
        int result = 0;

        synchronized (decodeLock) {
        	do {
        	    // 送EOS并清空解码器后, 先返回锚点帧seq
        		if(jumpNext) {
        			jumpNext = false;
        			decodeSeq = anchorSeq;
        			result = 1;
        			break;
        		}
        		if (decoder != null) {
        			try {
        				int decodeOutputBufferIndex = decoder
        						.dequeueOutputBuffer(decodeInfo, 0);
        				if(decodeOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
        					result = -1;
        					// 尝试下次获取解码结果
        					break;
        				}
        				// Buffer and format events return 0 without converting; the caller polls
        				// again to get the frame.
        				if (decodeOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        					Logger.logInfo("yy-videodecoder", "decoder output buffers changed");
        					decodeOutputBuffers = decoder.getOutputBuffers();
        				} else if (decodeOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        					outputFormat = decoder.getOutputFormat();
        					Logger.logInfo("yy-videodecoder", "decoder output format changed: " + outputFormat);
        					int fmtWidth = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
        					int fmtHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        					// Missing crop keys default to the full frame, so right - left + 1
        					// gives fmtWidth; 1920x1088 with cropBottom 1079 gives decodedHeight
        					// 1080.
        					mBufferedFormatValues.cropLeft = getIntegerOr(outputFormat, MediaFormat.KEY_CROP_LEFT, 0);
        					mBufferedFormatValues.cropRight = getIntegerOr(outputFormat, MediaFormat.KEY_CROP_RIGHT, fmtWidth - 1);
        					mBufferedFormatValues.cropTop = getIntegerOr(outputFormat, MediaFormat.KEY_CROP_TOP, 0);
        					mBufferedFormatValues.cropBottom = getIntegerOr(outputFormat, MediaFormat.KEY_CROP_BOTTOM, fmtHeight - 1);
        					mBufferedFormatValues.stride = getIntegerOr(outputFormat, MediaFormat.KEY_STRIDE, fmtWidth);
        					mBufferedFormatValues.sliceHeight = getIntegerOr(outputFormat, MediaFormat.KEY_SLICE_HEIGHT, fmtHeight);
        					mBufferedFormatValues.colorFormat = outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
        					mBufferedFormatValues.valueWidth = fmtWidth;
        					mBufferedFormatValues.valueHeight = fmtHeight;

        					decodedWidth = mBufferedFormatValues.cropRight - mBufferedFormatValues.cropLeft + 1;
        					decodedHeight = mBufferedFormatValues.cropBottom - mBufferedFormatValues.cropTop + 1;
        				} else {
        					// Maps the output back to its metadata before fixDecodeFrameSize,
        					// which compares against the caller size set here.
        					updateOutputFrameInfo(decodeInfo.presentationTimeUs / 1000);
        					decodeOutputBuffers[decodeOutputBufferIndex].clear();
        					
        					fixDecodeFrameSize();

                            int cropLeft = mBufferedFormatValues.cropLeft;
                            int cropRight = mBufferedFormatValues.cropRight;
                            int cropTop = mBufferedFormatValues.cropTop;
                            int cropBottom = mBufferedFormatValues.cropBottom;
                            int stride = mBufferedFormatValues.stride;
                            int sliceHeight = mBufferedFormatValues.sliceHeight;
                            int colorFormat = mBufferedFormatValues.colorFormat;

                            // On devices whose model name starts with this prefix, stride is
                            // rounded up to a multiple of 16 and slice height to a multiple of 32
                            // from the crop size. The rounded stride is kept only when the
                            // reported one is 720, the rounded height only when it is 1280. Crop
                            // height 720 gives (719 & ~0x1f) + 32 = 736.
                            if(Build.MODEL.startsWith("MI 3")){
                                stride = ((cropRight-cropLeft+1-1) & ~0xf) + 16;
                                sliceHeight = ((cropBottom-cropTop+1-1) & ~0x1f) + 32;
                                if(mBufferedFormatValues.stride != 720) {
                                    stride = mBufferedFormatValues.stride;
                                }
                                if(mBufferedFormatValues.sliceHeight != 1280) {
                                    sliceHeight = mBufferedFormatValues.sliceHeight;
                                }
                            }
                            
                            // On devices matching this prefix the format's own width and height
                            // serve as stride and slice height.
                            if(Build.MODEL.startsWith("MI NOTE Pro")) {
                            	stride = mBufferedFormatValues.valueWidth;
                            	sliceHeight = mBufferedFormatValues.valueHeight;
                            }

    						// An empty buffer, such as a pure EOS, is released without conversion
    						// and leaves result 0.
    						if (decodeInfo.size == 0) {
    							Logger.logDebug("yy-videodecoder", "Empty output");
    						} else {
    							result = mProxy.codec_convert2Yuv420p(colorFormat,
    									decodeOutputBuffers[decodeOutputBufferIndex], decodeOutputBuffers[decodeOutputBufferIndex].position(),
    									cropLeft, cropRight, cropTop, cropBottom, stride, sliceHeight);
    						}

        					boolean render = false;
        					// The buffer is returned to the codec whether or not it held data;
        					// nothing is rendered since no surface is configured.
        					decoder.releaseOutputBuffer(decodeOutputBufferIndex, render);
        					// 当送进去的最后一帧包含一个EOS标志时，最后一帧解码完成同时解码线程会出现BUFFER_FLAG_END_OF_STREAM标志
        					if ((decodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        					{
        						// Wakes WaitForLastFrames in putFrame, which waits on the same
        						// lock.
        						gotAllLastFrames = 1;
        						decodeLock.notifyAll();
        						if(decodeInfo.size == 0)
        						{
                                    Logger.logDebug("yy-videodecoder", "Got pure EOS");
        						}
        						else
        						{
                                    Logger.logDebug("yy-videodecoder", "Got loaded EOS");
        						}
        						break;
                            }
                        }
        			} catch (IllegalStateException e) {
        				e.printStackTrace();
        				// The codec is released, so later putFrame calls return fatal and getFrame
        				// returns -1 until open runs again.
        				safeStopAndRelease();
        				Logger.logInfo("yy-videodecoder", "got IllegalStateException when getFrame ");
        				return S_DECODE_ERR_FATAL;
        			}
        		} else {
        			result = -1;
        			break;
        		}
       } while (false);
        }
        
        return result;
    }
    
    /**
     * Lets optional format keys fall back to a computed default instead of reading a key the
     * format lacks.
     */
    private static int getIntegerOr(MediaFormat format, String key, int defaultValue) {
        return format.containsKey(key) ? format.getInteger(key) : defaultValue;
    }

    /**
     * Waits at most once, up to 100 ms, and only while an EOS is outstanding; wait releases
     * decodeLock so getFrame can run and notify. Timeout, interruption and notify all return 0,
     * and the caller does not tell them apart.
     */
    private int WaitForLastFrames()
    {
		synchronized (decodeLock)
		{
			if (gotAllLastFrames == 0)
			try {
				decodeLock.wait(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return 0;
    }
    
    /**
     * Queues an empty buffer flagged end-of-stream and returns its index, or -1 when no buffer is
     * free or no codec exists. Success marks an EOS outstanding and records seq as the anchor for
     * getFrame.
     */
    private int PutEOS(int seq)
    {
		int decodeInputBufferIndex = -1;
        synchronized (decodeLock) {
			if(decoder != null) {
				decodeInputBufferIndex = decoder.dequeueInputBuffer(0);
				if (decodeInputBufferIndex >= 0) 
				{
					decodeInputBuffers[decodeInputBufferIndex].clear();
					decoder.queueInputBuffer(decodeInputBufferIndex,0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    gotAllLastFrames = 0;
					anchorSeq = seq;
				}
				else
					Logger.logDebug("yy-videodecoder", "get media decoder input buffer failed!");
			}
			else
				Logger.logDebug("yy-videodecoder", "no media decoder instance!");
		}
		return decodeInputBufferIndex;
    }
    
    /**
     * Called with decodeLock held; recreates the codec from the name and type chosen in open, with
     * the same placeholder format. Returns 0 or -1, leaving decoder null on failure; frameInfoList
     * is kept, having been cleared by putFrame just before.
     */
    private int resetDecoder()
    {
		if(this.decoder != null) {
			safeStopAndRelease();
		}
		try {
			this.decoder = MediaCodec.createByCodecName(mDecoderName);
            MediaFormat format = MediaFormat.createVideoFormat(mType, 1280, 720);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
            this.decoder.configure(format, null, null, 0);
            this.decoder.start();
		} catch (Exception e) {
            Logger.logErrorWithThrowable("yy-videodecoder",
                    "failed to start hardware decoder: " + mDecoderName + " message: " + e.getMessage(), e);
            if (this.decoder != null) {
            	this.decoder.release();
            	this.decoder = null;
            }
            return -1;
        }
        this.decodeInputBuffers = decoder.getInputBuffers();
        this.decodeOutputBuffers = decoder.getOutputBuffers();
        return 0;
    }

	/**
	 * Metadata for one queued frame; pts holds the caller's ts, not the codec timestamp, which
	 * encodes seq.
	 */
	public static class FrameInfo2 {
        public long seq;
        public long pts;
        public boolean isKeyFrame;
        public int width;
        public int height;

        public FrameInfo2(long seq, long pts, boolean isKeyFrame, int width,
                          int height) {
            this.seq = seq;
            this.pts = pts;
            this.isKeyFrame = isKeyFrame;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Finds the entry whose seq equals the output timestamp and, separately, the entry with the
     * smallest pts. A matched key frame without the reorder hack also drops every entry with seq
     * up to its own. Otherwise the reorder hack picks the smallest-pts entry, and only the chosen
     * entry is removed. With no entry the outputs are zeroed.
     */
    private void updateOutputFrameInfo(long presentationTimeStampMS) {
        if (frameInfoList.isEmpty()) {
            decodeSeq = 0;
            decodePts = 0;
            frameWidthCaclByCaller = 0;
            frameHeightCaclByCaller = 0;
            Logger.logError("yy-videodecoder", "in fun:updateOutputFrameInfo frameInfoList isempty");
            return;
        }

        FrameInfo2 outFrameInfo = null;
        FrameInfo2 _lastFrame = null;
        for (FrameInfo2 info : frameInfoList) {
            if (info.seq == presentationTimeStampMS) {
                outFrameInfo = info;
            }
            // Strict less-than keeps the earliest list entry among equal pts.
            if (_lastFrame == null || info.pts < _lastFrame.pts) {
                _lastFrame = info;
            }
        }
        if (null != outFrameInfo && outFrameInfo.isKeyFrame && !isReorderHack) {
            decodeSeq = outFrameInfo.seq;
            decodePts = outFrameInfo.pts;
            frameWidthCaclByCaller = outFrameInfo.width;
            frameHeightCaclByCaller = outFrameInfo.height;

            //condense the list
            Iterator<FrameInfo2> it = frameInfoList.iterator();
            while (it.hasNext()) {
                FrameInfo2 info = it.next();
                // With seqs 5, 6 and 7 pending and key frame 6 output, 5 and 6 are removed and 7
                // stays.
                if (info.seq <= outFrameInfo.seq) {
                    it.remove();
                }
            }
        } else {
            //in reorder hack mode...
            if (isReorderHack) {
                outFrameInfo = _lastFrame;
            }
            //no matching frame info found
            if (null == outFrameInfo) {
                decodeSeq = 0;
                decodePts = 0;
                frameWidthCaclByCaller = 0;
                frameHeightCaclByCaller = 0;
                Logger.logError("yy-videodecoder", "in fun:updateOutputFrameInfo outFrameInfo is empty!"
                        + " seq:" + presentationTimeStampMS + ", isReorderHack:" + isReorderHack);
                return;
            }
            decodeSeq = outFrameInfo.seq;
            decodePts = outFrameInfo.pts;
            frameWidthCaclByCaller = outFrameInfo.width;
            frameHeightCaclByCaller = outFrameInfo.height;

            frameInfoList.remove(outFrameInfo);
        }

        boolean logEnabled;
        synchronized (Logger.class) {
            logEnabled = Logger.fileLogEnabled;
        }
        if (logEnabled) {
            Logger.logDebug("yy-videodecoder", "getFrame from decoder, out seq:" + presentationTimeStampMS + ", fix seq:" + decodeSeq + ", now fl size:" + frameInfoList.size());
        }
    }
    
    /**
     * Callers check that decoder is non-null first; a flush in an illegal state is logged and
     * ignored.
     */
    private void safeFlush() {
		synchronized (decodeLock) {
			try {
				decoder.flush();
			} catch (IllegalStateException e) {
				Logger.logError("yy-videodecoder", "flush crash");
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Releases and nulls the codec even when stop throws IllegalStateException.
     */
    private void safeStopAndRelease() {
    	synchronized (decodeLock) {
			try {
	        	decoder.stop();	
			} catch (IllegalStateException e) {
				Logger.logError("yy-videodecoder", "stop crash");
				e.printStackTrace();
			}
			decoder.release();
			decoder = null;
		}
    	Logger.logInfo("yy-videodecoder", "safeStopAndRelease");
	}
    
	/**
	 * Only for H.264. When the caller's size and the crop size span the same count of 16-pixel
	 * macroblocks, the caller's size wins if smaller and the crop rectangle is narrowed to match.
	 * Caller 1920x1080 with crop 1920x1088: (1079 & ~0xf) and (1087 & ~0xf) are both 1072, so
	 * height becomes 1080 and cropBottom = cropTop + 1079, lasting until the next format change.
	 */
	private void fixDecodeFrameSize()
	{
		if (mType != MediaFormat.MIMETYPE_VIDEO_AVC) {
			return;
		}

		// A caller size of 0 or 1, as left when no metadata matched, skips both branches.
		if (frameWidthCaclByCaller != decodedWidth
				|| frameHeightCaclByCaller != decodedHeight) {
			// 调用方在宽高相同宏块的情况下不算发生变更
			// 并以调用方给的为标准
			if (frameWidthCaclByCaller > 1 && frameHeightCaclByCaller > 1
					&& ((frameWidthCaclByCaller - 1) & ~0xf) == ((decodedWidth - 1) & ~0xf)
					&& ((frameHeightCaclByCaller - 1) & ~0xf) == ((decodedHeight - 1) & ~0xf)) {
				if (frameWidthCaclByCaller < decodedWidth) {
					Logger.logDebug("yy-videodecoder", "fix width:" + decodedWidth + "->" + frameWidthCaclByCaller);
					decodedWidth = frameWidthCaclByCaller;
					mBufferedFormatValues.cropRight = mBufferedFormatValues.cropLeft + decodedWidth - 1;
				}
				if (frameHeightCaclByCaller < decodedHeight) {
					Logger.logDebug("yy-videodecoder", "fix height:" + decodedHeight + "->" + frameHeightCaclByCaller);
					decodedHeight = frameHeightCaclByCaller;
					mBufferedFormatValues.cropBottom = mBufferedFormatValues.cropTop + decodedHeight - 1;
				}
			} else if (frameWidthCaclByCaller > 1 && frameHeightCaclByCaller > 1) {
				Logger.logDebug("yy-videodecoder",
						"mb size mismatch, there must be sth wrong! "
						+ frameWidthCaclByCaller + "x"
						+ frameHeightCaclByCaller + " and "
						+ decodedWidth + "x" + decodedHeight);
			}
		}
	}

    /**
     * 解码输出格式: 裁剪区域、步长、颜色格式及宽高
     * */
    public static class FormatValues {
        public int cropLeft, cropRight, cropTop, cropBottom;
        public int sliceHeight, stride, colorFormat;
        public int valueWidth, valueHeight;
    }
}
