package com.ralbevan.mobile.codec;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import com.ralbevan.mobile.videosdk.YYVideoJniProxy;

import java.nio.ByteBuffer;

import media.decoder.CodecEntry;
import app.log2.Logger;

@TargetApi(16)
public class MediaCodecEncoder2 {
	public static final int K_ENCODE_ERR_FATAL = -2;
	public YYVideoJniProxy mProxy = null;
	public MediaCodec encoder;
	public MediaFormat format;
	public ByteBuffer[] encodeInputBuffers;
	public ByteBuffer[] encodeOutputBuffers;
	
	public final String PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL = "i-frame-interval";
	public int mColorFormat = -1;
	public String mEncoderName=null;
	public String mType=null;
	public int mEncType=0;
	
	public static final int MAX_OUTPUT_SIZE = 960 * 960;
	public static final int MAX_INPUT_SIZE = (int) (MAX_OUTPUT_SIZE * 1.5f);
	
	public static final boolean qcomNewFirwareIsAvailable = true;
	
	public static class CodecReleaserThread extends Thread{
	    public MediaCodec codec = null;
	    @Override
	    public void run()
	    {
	    	if(codec != null)
	    	{
	    		Logger.logError("yy-videoencoder", "start to release");
	    		codec.release();
        		Logger.logError("yy-videoencoder", "finished releasing");
	    		codec = null;
	    	}
	    }
	}
	public CodecReleaserThread releaserThread = null;
	public Object encoderLock = new Object();
	
	public MediaCodecEncoder2(YYVideoJniProxy proxy, CodecEntry[] entries)
	{
		Logger.logDebug("yy-audio", "MediaCodecEncoder2 init");
		mProxy = proxy;
		mConfigEntry = entries;
	}
	
	public boolean mUseHighProfile = false;
	public native void setJniObject();
	
	public void setConfig(CodecEntry[] entries, boolean useQcomWorkAround){
		mConfigEntry = entries;
		mUseQcomLogicIn1v1Mode = useQcomWorkAround;
		Logger.logDebug("yy-videoencoder", "Using qcom logic: " + useQcomWorkAround);
	}
	
	public CodecEntry[] mConfigEntry;
	
	
	public int encWidth = 0;
	public int encHeight = 0;
	public int codeRatePass2Encoder = 0;
	public int aimCodeRate = 0;
	public int frameRate = 0;
	public int iFramesInterval = 0;
	public int iFramesInterval_f = 0;
	public boolean smallIFrameModeNow = false;
	public boolean mUseQcomLogicIn1v1Mode = false;
	public int open(int typeId, int width, int height, int maxWidth, int maxHeight, int codeRate, int frameRateL)
	{
		IpresentationTimeUs = 0;
		nextEncWidth = encWidth = width;
		nextEncHeight = encHeight = height;
		nextFrameRate = frameRate = frameRateL;
		aimCodeRate = nextCodeRate = codeRatePass2Encoder = codeRate;
		nextIFramesInterval = iFramesInterval = 2;
		newRequestCodeRate = 0;
		ptsStepFactor = 1.0f;
		
		mEncType = typeId;
		// getFixFrameRate reads the fields set just above, so it must run after them. It replaces
		// a rate whose product with the interval is 1 or less (2 or less in the type-2 qcom mode).
		frameRateL = getFixFrameRate();
		
		
		// For example, 15 fps gives 29: the frame-count interval is two seconds minus one frame.
		nextIFramesInterval_f = frameRateL * 2 - 1;
		
		iFramesInterval_f = nextIFramesInterval_f;
		// A missing or empty entry table makes open fail before any codec is created.
		if(mConfigEntry == null || mConfigEntry.length == 0)
		{
			return -1;
		}
        // There is no break, so if several entries share typeId, the last match wins.
        for(int i=0; i< mConfigEntry.length; i++)
        {
        	if(mConfigEntry[i].typeId == mEncType)
        	{
        		mType = mConfigEntry[i].mimeType;
        		mEncoderName	= mConfigEntry[i].encoderName;
        		mColorFormat	= mConfigEntry[i].colorFormat;
        		mUseHighProfile = mConfigEntry[i].lowLatency;
        	}       		
        }
        
        Logger.logError("yy-videoencoder", "hardware encoder name:" + mEncoderName);
        Logger.logError("yy-videoencoder", "open:[" + width + ", " + height + "]");
		Logger.logError("yy-videoencoder", "open:[BR:" + codeRatePass2Encoder + ", Format: " + mColorFormat + "]");
		Logger.logError("yy-videoencoder", "open:[FR:" + frameRate + "("+ frameRateL + "), IFrameval: " + iFramesInterval + "]");
		Logger.logError("yy-videoencoder", "mUseHighProfile : " + mUseHighProfile);
		
		if(mEncoderName == null)
		{
			return -1;
		}
		
		usingQcomNew265Firware = mEncType == 5 && mUseQcomLogicIn1v1Mode && Build.VERSION.SDK_INT >= 19;
		usingQcomNew264Firware = mEncType == 2 && mUseQcomLogicIn1v1Mode && Build.VERSION.SDK_INT >= 19;
		boolean needIncreaseSendingFluency = false;
		// Both firmware flags are forced to false here, so the branches that test them below never
		// run and mBRFactor stays at 1.0.
		usingQcomNew264Firware = false;
		usingQcomNew265Firware = false;
		
		if(usingQcomNew265Firware || usingQcomNew264Firware)
		{
			mBRFactor = 0.2f;
			Logger.logWarn("yy-video", "[ccc]using new Qcom firware!");
			switchLowIFrameSizeModeHelper = new IFrameRatioSwitcher();
			Logger.logWarn("yy-video", "[ccc]Set BR factor: " + mBRFactor);
		}
		else if(needIncreaseSendingFluency)
		{
			mBRFactor = 0.2f;
			Logger.logWarn("yy-video", "[ccc]Set BR factor: " + mBRFactor);
		}
		else
		{
			Logger.logWarn("yy-video", "[ccc]Set BR factor: " + 1);
		}
		
		// Any codec left from an earlier open is stopped and released before a new one is created,
		// so only one codec is held at a time.
		synchronized(encoderLock)
		{	
		    try 
		    {
		        if (encoder != null) 
		        {
		        	encoder.stop();
		        	encoder.release();
		            encoder = null;
		        }

		        encoder = MediaCodec.createByCodecName(mEncoderName);
		        format = MediaFormat.createVideoFormat(mType, width, height);
		        // The bitrate given to the codec is scaled by mBRFactor; with a factor of 0.2,
		        // 1000000 becomes 200000.
		        format.setInteger("bitrate", (int)(codeRate * mBRFactor));
		        format.setInteger("color-format", mColorFormat);
		        format.setInteger("frame-rate", frameRateL);
		        format.setInteger("i-frame-interval", iFramesInterval);
		        
		        if(mUseHighProfile && Build.VERSION.SDK_INT > 23)
		        {
		        	format.setInteger("profile", 8);
		        	format.setInteger("level", 512);
		        	
		        	Logger.logError("yy-videoencoder", "use HighProfile");
		        }
		        
		        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		        encoder.start();
		        
		        iItvlRst = false;
		        mFramesUntilNextI = 0;
		    }
		    catch (Exception e) 
		    {
		    	// On failure a partly built codec is released, so encoder is null afterwards and
		    	// isEncoderValid reports false.
		    	Logger.logWarnWithThrowable("yy-videodecoder", "failed to start hardware encoder: " + mEncoderName + " message: " + e.getMessage(), e);
		    	if (encoder != null) 
		    	{
		        	encoder.release();
		            encoder = null;
		        }
		        return -1;
		    }
		    
		    Logger.logError("yy-videoencoder", "open:" + encoder + ", format:" + format);
		    encodeInputBuffers = encoder.getInputBuffers();
		    encodeOutputBuffers = encoder.getOutputBuffers();
		}
		stride = width;
		gap = 0;
		return 0;
	}
	
	public boolean isEncoderValid() {
		boolean encoderValid = false;
		synchronized (encoderLock) {
			if (encoder != null) {
				encoderValid = true;
			}
		}
		return encoderValid;
	}
	
	public void close()
	{
		synchronized(encoderLock)
		{
			if (encoder != null)
			{
				boolean needRsls = false;
				try
				{
					// flush and stop may throw IllegalStateException if the codec is in a bad
					// state. In that case release runs on a helper thread and encoder is nulled at
					// once so no caller reuses it.
					encoder.flush();
					encoder.stop();
				}
				catch(IllegalStateException e)
				{
					e.printStackTrace();
					needRsls = true;
				}
				if(needRsls)
				{
					// release on a separate thread when the codec failed to stop
					releaserThread = new CodecReleaserThread();
					releaserThread.codec = encoder;
		        	encoder = null;
		        	releaserThread.start();
				}
				else
				{
					encoder.release();
	        		encoder = null;
				}
			}
				
		}
		// The selection state is cleared, so a later resetEncoder returns early until open chooses
		// an encoder again.
		mEncoderName = null;
		mColorFormat = -1;
		mType=null;
		mEncType=0;
	}
	
	public int newRequestCodeRate = 0;
	public void requseNewCodeRate(int newCodeRate) {
		
	}
	
	public boolean requestIframe = false;
	public void requseIFrame() {
		requestIframe = true;
	}
	
	public boolean usingQcomNew265Firware = false;
	public boolean usingQcomNew264Firware = false;
	public float mBRFactor = 1.0f;
	
	
	public int nextEncWidth = 0;
	public int nextEncHeight = 0;
	public int nextCodeRate = 0;
	public int nextFrameRate = 0;
	public int nextIFramesInterval = 0;
	public int nextIFramesInterval_f = 0;
	public void resetParams(int frameRateL, int codeRate, int iFramesIntervall)
	{
		if(Logger.fileLogEnabled)
			Logger.logDebug("yy-videodecoder", "ResetParams "+frameRateL+" "+codeRate+" "+iFramesIntervall);
		nextCodeRate = codeRate;
		nextFrameRate = frameRateL;
		
		if(usingQcomNew265Firware || usingQcomNew264Firware)
		{
			// Frame-count interval: one less than the request, with a minimum of 1.
			nextIFramesInterval_f = iFramesIntervall - 1;
			if (nextIFramesInterval_f < 1)
				nextIFramesInterval_f = 1;
		}
		
		// The request is in frames; dividing by the frame rate gives seconds, with a minimum of 1.
		// A frameRateL of 0 throws ArithmeticException.
		nextIFramesInterval = iFramesIntervall / frameRateL;
		if (nextIFramesInterval < 1)
			nextIFramesInterval = 1;

		nextIFramesInterval = getFixedIFrameIval(nextIFramesInterval);
	}
	
	public boolean iItvlRst = false;
	public IFrameRatioSwitcher switchLowIFrameSizeModeHelper = null;
	public class IFrameRatioSwitcher
	{
		final static int STATE_IDLE = 0;
		final static int STATE_FOUND_I_BUT_WAIT_NEXT_I = 1;
		final static int STATE_SWITCH_TO_NORMAL_MODE = 2;
		final static int STATE_FOUND_P_BUT_WAIT_NEXT_I = 3;
		final static int STATE_READY_TO_COMPARE_I_RATIO = 4;
		final static int STATE_NOTHING_CAN_DO_AND_DO_NOTHING = 5;
		
		
		public int iFrameCount = 0;
		public int pendingIFrameSize = 0;
		public int accumulatedSize = 0;
		public float[] iFrameRatios = new float[3];
		public int ratioIndex = 0;
		public int state = STATE_IDLE;
		public final MediaCodecEncoder2 owner = MediaCodecEncoder2.this;
		/**
		 * Frame type 1 is a sync frame. The ratio is a sync frame's size divided by the total size
		 * from that sync frame through the frame before the next one. iFrameRatios is a ring of
		 * the last three ratios; a switch is judged only after more than three have been taken.
		 */
		public void onFrame(byte frameType, int length)
		{
			switch (state) {
			case STATE_NOTHING_CAN_DO_AND_DO_NOTHING:
				if(frameType == 1)
				{
					state = STATE_FOUND_P_BUT_WAIT_NEXT_I;
					accumulatedSize = 0;
				}
				break;
			case STATE_IDLE:
				if(frameType == 1)
				{
					state = STATE_FOUND_I_BUT_WAIT_NEXT_I;
					accumulatedSize = 0;
				}
				break;
			case STATE_SWITCH_TO_NORMAL_MODE:
				if(frameType == 1)
				{
					state = STATE_IDLE;
					accumulatedSize = 0;
				}
				break;
			case STATE_FOUND_I_BUT_WAIT_NEXT_I:
				if(frameType == 1)
				{
					accumulatedSize += length;
					iFrameRatios[ratioIndex] = length * 1.0f / accumulatedSize;
					Logger.logInfo("yy-video", "[ccc]IFrame Ratio:" + iFrameRatios[ratioIndex]);
					ratioIndex = (ratioIndex + 1) % iFrameRatios.length;
					++iFrameCount;
					// When all three stored ratios are above 0.50, the next reset aims for
					// small-sync-frame mode.
					if (iFrameCount > 3)
					{
						float lowoptRatio = 0.50f;
						if(iFrameRatios[0] > lowoptRatio && iFrameRatios[1] > lowoptRatio && iFrameRatios[2] > lowoptRatio)
						{
							smallIFrameModeAim = true;
							Logger.logInfo("yy-video", "[ccc]switch to smallIFrameMode!");
						}
					}
					
					accumulatedSize = 0;
				}else{
					accumulatedSize += length;
				}
				break;
			case STATE_FOUND_P_BUT_WAIT_NEXT_I:
				if(frameType == 1)
				{
					pendingIFrameSize = length;
					accumulatedSize = length;
					state = STATE_READY_TO_COMPARE_I_RATIO;
				}
				break;
			case STATE_READY_TO_COMPARE_I_RATIO:
				if(frameType == 1)
				{
					iFrameRatios[ratioIndex] = pendingIFrameSize * 1.0f / accumulatedSize;
					Logger.logInfo("yy-video", "[ccc]IFrame Ratio:" + iFrameRatios[ratioIndex]);
					ratioIndex = (ratioIndex + 1) % iFrameRatios.length;
					++iFrameCount;
					if (iFrameCount > 3)
					{
						double normalRatio = 0.35;
						// When all three stored ratios are below 0.35, small-sync-frame mode is
						// dropped; otherwise collection goes on.
						if(iFrameRatios[0] < normalRatio && iFrameRatios[1] < normalRatio && iFrameRatios[2] < normalRatio)
						{
							smallIFrameModeAim = false;
							Logger.logInfo("yy-video", "[ccc]switch to normalIFrameMode!");
						}else{
							accumulatedSize = 0;
						}
					}else
						accumulatedSize = 0;
					pendingIFrameSize = length;
					accumulatedSize = length;
				}else{
					accumulatedSize += length;
				}
				
				break;
			default:
				break;
			}
		}
		
	}
	
	private int getFixFrameRate()
	{
		if(mEncType == 2 && mUseQcomLogicIn1v1Mode)
		{
			if(iFramesInterval > 0 && iFramesInterval * frameRate <= 2)
			{
				Logger.logError("yy-videoencoder", "error hardware codec parameter framerate = " + frameRate);
				return 3;
			}
		}else
		{
			if(iFramesInterval > 0 && iFramesInterval * frameRate <= 1)
			{
				Logger.logError("yy-videoencoder", "error hardware codec parameter framerate = " + frameRate);
				return 2;
			}
		}
		
		return frameRate;
	}
	
	private int getFixedIFrameIval(int originalIFrameIval)
	{
		int retIFrameIval = originalIFrameIval;
		if(originalIFrameIval == 0 && mEncType == 2 && mUseQcomLogicIn1v1Mode){
			retIFrameIval = 1;
			Logger.logWarn("yy-videoencoder", "fix iFrameInterval from 0 to 1 for MI NOTE Pro hardware avc encoder");
		}
		return retIFrameIval;
	}

	public boolean smallIFrameModeAim = false;
	
	@SuppressLint("NewApi")
	private boolean ReSetParamsIfNeeded()
	{
		if(usingQcomNew265Firware || usingQcomNew264Firware)
		{
			
			int tnextCodeRate = nextCodeRate;
			// The aim is cleared on every call, so the value the switcher set earlier never takes
			// effect here.
			smallIFrameModeAim = false;
			
			int force = 0;
			if (force != 0)
				smallIFrameModeNow = smallIFrameModeAim;
			else
				smallIFrameModeNow = smallIFrameModeAim;
			
			boolean needReset = false;
			
			if (usingQcomNew265Firware)
			{
				if (force != 0)
					needReset = true;
				else if ((smallIFrameModeNow && nextCodeRate != aimCodeRate) || (!smallIFrameModeNow && (nextCodeRate * 2.5 <= aimCodeRate || nextCodeRate > codeRatePass2Encoder * 3))
						|| nextEncWidth != encWidth || nextEncHeight != encHeight)
					needReset = true;
			}
			else if (usingQcomNew264Firware)
			{
				if (nextEncWidth != encWidth || nextEncHeight != encHeight)
				{
					needReset = true;
				}
				else if (nextCodeRate * 2 <= aimCodeRate || nextCodeRate > codeRatePass2Encoder)
					needReset = true;
			}
			
			aimCodeRate = tnextCodeRate;
			
			if (needReset)
			{
				codeRatePass2Encoder = aimCodeRate;
				if (smallIFrameModeNow)
				{
					// Small mode configures 70% of the aimed bitrate.
					codeRatePass2Encoder *= 0.7f;
				}
				frameRate = nextFrameRate;
				iFramesInterval = nextIFramesInterval;
				iFramesInterval_f = nextIFramesInterval_f;
				encWidth = nextEncWidth;
				encHeight = nextEncHeight;
				requestIframe = false;

				resetEncoder();
				if (force != 0 && switchLowIFrameSizeModeHelper != null)
				{
					switchLowIFrameSizeModeHelper.pendingIFrameSize = 0;
					switchLowIFrameSizeModeHelper.accumulatedSize = 0;
					switchLowIFrameSizeModeHelper.iFrameCount = 0;
					switchLowIFrameSizeModeHelper.ratioIndex = 0;
					if(switchLowIFrameSizeModeHelper.owner.smallIFrameModeNow)
						switchLowIFrameSizeModeHelper.state = IFrameRatioSwitcher.STATE_FOUND_P_BUT_WAIT_NEXT_I;
					else
						switchLowIFrameSizeModeHelper.state = IFrameRatioSwitcher.STATE_IDLE;
				}

				return true;
			}
			else if (nextFrameRate != frameRate || nextIFramesInterval_f != iFramesInterval_f || requestIframe)
			{
				frameRate = nextFrameRate;
				iFramesInterval = nextIFramesInterval;
				iFramesInterval_f = nextIFramesInterval_f;
				
				if(encoder != null)
				{	
					Bundle bundle = new Bundle();
					bundle.putInt(PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL, iFramesInterval_f);
					bundle.putInt(MediaFormat.KEY_FRAME_RATE, getFixFrameRate());
					if (requestIframe)
					{
						if (mEncType != 5)
							bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
						else
						{
							Logger.logInfo("yy-video", "when using h265hw codec, should not set PARAMETER_KEY_REQUEST_SYNC_FRAME param(it may cause unexpect frame size due to a bug of h265hw codec), and the codec will still produce a sync frame soon since the param PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL is set");
						}
						
						if (switchLowIFrameSizeModeHelper != null)
						{
							if(switchLowIFrameSizeModeHelper.owner.smallIFrameModeNow)
								switchLowIFrameSizeModeHelper.state = IFrameRatioSwitcher.STATE_NOTHING_CAN_DO_AND_DO_NOTHING;
							else
								switchLowIFrameSizeModeHelper.state = IFrameRatioSwitcher.STATE_SWITCH_TO_NORMAL_MODE;
						}
						
						Logger.logInfo("yy-video", "[ccc] requestIframe in mediaCodec2");
					}
					
					encoder.setParameters(bundle);
					
					Logger.logInfo("yy-video", "[ccc]" + "  softReset encode seting, frameRate:" + getFixFrameRate() + ", i_frame_interval:" + nextIFramesInterval_f + ", requestIframe:" + requestIframe );
										
					requestIframe = false;
					mFramesUntilNextI = 0;
				}
				
				iItvlRst = true;
				return false;
			}
			return false;
		}
		else
		{
			boolean needReset = false;
			
			// Below API 19 setParameters is not available, so a sync-frame request forces a full
			// rebuild.
			if (Build.VERSION.SDK_INT < 19)
			{
				if (requestIframe)
					needReset = true;
			}
			
			if (needReset || nextCodeRate != codeRatePass2Encoder || nextFrameRate != frameRate || nextIFramesInterval != iFramesInterval || nextEncWidth != encWidth || nextEncHeight != encHeight)
				needReset = true;
				
			if (!needReset)
			{
				if (requestIframe && encoder != null){
					
					try
					{
						Bundle bundle = new Bundle();
						bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
						encoder.setParameters(bundle);
						requestIframe = false;
					}catch(Exception e)
					{
						e.printStackTrace();
						// If a sync-frame request through setParameters fails, the codec is
						// rebuilt instead.
						needReset = true;
					}
					
				}
					
			}
			
			if (needReset)
			{
				codeRatePass2Encoder = nextCodeRate;
				frameRate = nextFrameRate;
				iFramesInterval = nextIFramesInterval;
				encWidth = nextEncWidth;
				encHeight = nextEncHeight;
				// requestIframe is cleared because a rebuilt encoder starts with a sync frame
				// anyway.
				requestIframe = false;
				
				// The end-of-stream marker is queued so the old codec can drain. The wait releases
				// encoderLock so getFrame can see the EOS buffer and call notifyAll; after 100 ms
				// the reset goes ahead regardless.
				if(PutEOS() >= 0)
				{
					try {
						// This wait runs inside putFrame's synchronized block, so the caller
						// already holds encoderLock, as Object.wait requires.
						encoderLock.wait(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if(encoder != null)
				{
					try
					{
						encoder.flush();
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				resetEncoder();
				return true;
			}
			return false;
		}
		
	}
	
	public int stride = 0;
	public int gap = 0;
	
	public void resetEncodeSize(int width, int height, int maxWidth, int maxHeight)
	{
		nextEncWidth = width;
		nextEncHeight = height;
		stride = width;
		gap = 0;
	}
	
	public long IpresentationTimeUs = 0;
	public final int preAdjustment = 3;
	public int mFramesUntilNextI = 0;
	
	private int PutEOS()
	{
		int inputBufIndex = -1;
		long Pts = 0;
		try
		{
			if(encoder != null)
			{
				inputBufIndex = encoder.dequeueInputBuffer(0);
				if(inputBufIndex < 0)
				{
					if(Logger.fileLogEnabled)
					{
						Logger.logDebug("yy-videoencoder", "get media encoder input buffer failed!");
					}
					return inputBufIndex;
				}
				encodeInputBuffers[inputBufIndex].clear();
					
				encoder.queueInputBuffer(inputBufIndex, 0, 0, Pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				if(Logger.fileLogEnabled)
				{
					Logger.logDebug("yy-videoencoder", "EOS put");
				}
			}else{
				if(Logger.fileLogEnabled)
				{
					Logger.logDebug("yy-videoencoder", "no media encoder instance!");
				}
			}
		}
		catch (IllegalStateException e) {
			lastFailTs = System.currentTimeMillis();
			Logger.logError("yy-videoencoder", "Something wrong happend in HW encoder resetting.");
			inputBufIndex = -1;
		}
		
		return inputBufIndex;
	}
	
	private void resetEncoder() { 
		boolean needRsls = false;
		if(encoder !=null)
		{
			try
			{
				// If stop fails, the codec is handed to a releaser thread and no new encoder is
				// built, so putFrame then returns K_ENCODE_ERR_FATAL.
				encoder.stop();
			}catch(Exception exc)
			{
				exc.printStackTrace();
				needRsls = true;
			}
			
			if(needRsls)
			{
				// release on a separate thread when the codec failed to stop
				releaserThread = new CodecReleaserThread();
				releaserThread.codec = encoder;
	        	encoder = null;
	        	releaserThread.start();
	        	return;
			}
			else
			{
				encoder.release();
	        	encoder = null;
			}
		}
		
		if (mEncoderName == null)return;		
		int fixFrameRate = getFixFrameRate();
		Logger.logError("yy-videoencoder", "resetEncoder:[" + encWidth + ", " + encHeight + "], [BR:" + codeRatePass2Encoder + ", BR SET:"+(int)(codeRatePass2Encoder * mBRFactor)+ ", Format: " + mColorFormat + "], [FR:" + frameRate + "("+ fixFrameRate + "), IFrameval: " + iFramesInterval + "]");
        
        newRequestCodeRate = 0;
		ptsStepFactor = 1.0f;
        try
        {
        	encoder = MediaCodec.createByCodecName(mEncoderName);
        	format = MediaFormat.createVideoFormat(mType, encWidth, encHeight);
	        
	        format.setInteger("bitrate", (int)(codeRatePass2Encoder * mBRFactor));
	        format.setInteger("color-format", mColorFormat);
	        format.setInteger("frame-rate", fixFrameRate);
	        format.setInteger("i-frame-interval", iFramesInterval);
	        
	        if(mUseHighProfile && Build.VERSION.SDK_INT > 23)
	        {
	        	format.setInteger("profile", 8);
	        	format.setInteger("level", 512);
	        	
	        	Logger.logError("yy-videoencoder", "use HighProfile");
	        }
	        
	        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	        encoder.start();
	        // The native side is told only after the new codec has started.
	        mProxy.yyvideo_hardware_encoder_reset_done();
	        iItvlRst = false;
	        requestIframe = false;
	        mFramesUntilNextI = 0;
        }catch(Exception e)
        {
        	Logger.logError("yy-videoencoder", "ex"+e);
        	if(encoder != null)
        	{
        		encoder.release();
				encoder = null;
        	}
        	return;
        }
        
        try
        {
        	encodeInputBuffers = encoder.getInputBuffers();
            encodeOutputBuffers = encoder.getOutputBuffers();
        }catch(Exception e)
        {
        	Logger.logError("yy-videoencoder", "ex"+e);
        	if(encoder != null)
        	{
        		encoder.release();
				encoder = null;
        	}
        }
	}
	
	public float ptsStepFactor = 1.0f;
	private void updatePtsStepFactor()
	{
		float realAimCodeRate = aimCodeRate;
		
		if ((!usingQcomNew265Firware && !usingQcomNew264Firware) || realAimCodeRate <= 0)
			ptsStepFactor = 1.0f;
		else
		{
			// For example, aimCodeRate 800 with codeRatePass2Encoder 800 and mBRFactor 0.2 gives a
			// factor of 5, so the timestamps stretch to match the lowered configured bitrate.
			ptsStepFactor = 1.0f * aimCodeRate / ( codeRatePass2Encoder * mBRFactor);
			if(usingQcomNew265Firware)
			{
				// The step is shrunk only while the countdown is at 2 or 3 frames before the next
				// sync frame. After it passes below 0, the countdown restarts at
				// iFramesInterval_f.
				if(mFramesUntilNextI <= 3 && mFramesUntilNextI > 1)
				{
					ptsStepFactor *= 0.2;
				}
				--mFramesUntilNextI;
				if(mFramesUntilNextI < 0)
					mFramesUntilNextI = iFramesInterval_f;
			}
		}
	}
	
	@SuppressLint("NewApi")
	public int putFrame() 
	{
		
		synchronized(encoderLock)
		{
			if(encoder == null)
				return K_ENCODE_ERR_FATAL;
			if(ReSetParamsIfNeeded())
			{
				if(encoder == null)
					return K_ENCODE_ERR_FATAL;
			}
			updatePtsStepFactor();
			try 
			{
				long ncurr = System.currentTimeMillis();
				int inBufIdx;
				
				// wait up to 20 ms for a free input buffer
				for(;;)
				{
					// A zero timeout makes this poll. Between failed polls, wait(10) releases
					// encoderLock so getFrame can drain output. The loop gives up after about 20
					// ms and returns the negative index.
					inBufIdx = encoder.dequeueInputBuffer(0);	
					if(inBufIdx<0)
					{
						try {
							encoderLock.wait(10);
						} catch (InterruptedException e) {
							
							e.printStackTrace();
						}
					}
					
					if(inBufIdx>=0)break;
					if(System.currentTimeMillis() - ncurr >= 20)
						break;
				}
				
				
				if (inBufIdx < 0) 
				{
					Logger.logDebug("yy-videoencoder", "Got negative index");
				}
				
				if( inBufIdx >= 0)
				{
					encodeInputBuffers[inBufIdx].clear();
					int lenth = mProxy.yyvideo_hardware_encoder_put_frame(encodeInputBuffers[inBufIdx]);
					encodeInputBuffers[inBufIdx].limit(lenth);
					
					int frameIntervalUs;
					if(frameRate == 0)
						frameIntervalUs = 1;
					else
						frameIntervalUs = 1000000/frameRate;
					// With frameRate 25 and ptsStepFactor 1.0, each frame adds 40000 us to the
					// timestamp. A frameRate of 0 falls back to a 1 us step to avoid dividing by
					// zero.
					IpresentationTimeUs += frameIntervalUs*ptsStepFactor;
					encoder.queueInputBuffer(inBufIdx, 0, lenth, IpresentationTimeUs, 0);
					mProxy.yyvideo_hardware_encoder_putframe_succeed();
				}
				return inBufIdx;
			}
			catch (IllegalStateException e) {
				Logger.logError("yy-videoencoder", "Something wrong happend in HW encoder.");
				return K_ENCODE_ERR_FATAL;
			}
		}
	}
	public volatile long lastFailTs = 0;
	public MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	
	public int getFrame()
	{
		synchronized(encoderLock){
			if(encoder == null)
				return -1;
			int index = -1;
			try {
				index = encoder.dequeueOutputBuffer(info, 0);
				// The end-of-stream check below runs only for buffer indices, because info is not
				// refreshed for the INFO_ codes.
				if(index == MediaCodec.INFO_TRY_AGAIN_LATER) return -1;
				
	            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
	            {
	            	Logger.logDebug("yy-videoencoder", "EOS got");
	            	// This wakes the wait(100) in ReSetParamsIfNeeded once the drained
	            	// end-of-stream marker comes out.
	            	encoderLock.notifyAll();
	            	return -1;
	            }
	            
	            if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	            	Logger.logDebug("yy-videoencoder", "encode output buffer changed");
	                encodeOutputBuffers = encoder.getOutputBuffers();
	            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
	            	Logger.logError("yy-videoencoder", "encode output format changed:"+encoder.getOutputFormat());
	            } else {
	                int length = -1;
	            	// Codec config data such as parameter sets goes to setconfig and returns
	            	// length -1; it is not a frame.
	            	if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
	                	mProxy.yyvideo_hardware_encoder_setconfig(encodeOutputBuffers[index], info.offset, info.size);
					}
					else
					{
						// frame type: 1 for sync frames, 2 otherwise
						int frameT = 2;
						if ((info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) == MediaCodec.BUFFER_FLAG_SYNC_FRAME) {
		                frameT = 1;
						}
						length = mProxy.yyvideo_hardware_encoder_frame_ready(encodeOutputBuffers[index], info.offset, info.size, (byte)frameT);
						
						if(switchLowIFrameSizeModeHelper != null)
							switchLowIFrameSizeModeHelper.onFrame((byte)frameT, info.size);
					}
					encoder.releaseOutputBuffer(index, false);
					
					return length;
	            }
	            return -1;
			}
			catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
	}
}
