/*
 * Runs a dedicated Android playback thread that fills an AudioTrack one block at a time with PCM
 * read from native code, pacing its writes against the track's playback head. run() takes the play
 * configuration from AudioDeviceManager and builds the track through newAudioTrack(). It then
 * loops: it rebuilds the track when the config is paused or no longer matches the recorded format,
 * recreates the native instance on request, sleeps while enough audio is queued, and otherwise
 * writes one block. audioDataWritePos, counted in frames, is the shared bookkeeping between these
 * writes and the head position. Once stopPlay() clears mixPlaying from another thread, run() tears
 * down the track and decrements the shared RefCounter.
 */
package com.ralbevan.mobile.audio.render;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.SystemClock;

import com.ralbevan.mobile.audio.AudioParams;

import java.io.FileInputStream;
import java.io.IOException;

import app.audio2.AudioDeviceManager;
import app.audio.play.AudioPlayConfig;
import app.audio.stats.AudioJitterStats;
import app.media.core.audio.status.AudioStatusRegistry;
import app.log2.Logger;
import app.log2.RefCounter;
import app.media.util.SdkConfig;

/**
 * 
 * 音频播放线程
 */
public class AudioPlayThread extends Thread {
	
	public static final int PLAY_CHANNEL_MONO = 16;
    public static final int PLAY_CHANNEL_STEREO = AudioFormat.CHANNEL_OUT_STEREO;
    public static final int PLAY_SAMPLE_16BIT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int PLAY_SAMPLE_8BIT = AudioFormat.ENCODING_PCM_8BIT;
	
	public final static String TAG = "AudioPlayThread";
	/**
	 * Loop flag for run(). The constructor sets it and stopPlay() clears it; it is volatile so the
	 * playing thread sees a change made on another thread.
	 */
	public volatile boolean mixPlaying = false;
	public android.media.AudioTrack mixPlayer = null;
	/**
	 * Bytes passed to the AudioTrack constructor: the block-rounded buffer plus one extra block.
	 */
	public int playerBufferSize = 0;
	/**
	 * Running count of frames (bytes divided by sample bytes and channels) written to the track.
	 * It is compared with getPlaybackHeadPosition(), which also counts frames, to find how much is
	 * still queued.
	 */
	public int audioDataWritePos = 0;
	
	public int play20msBuffSize = 0; //20ms写入量
	/**
	 * Holds one block from native code, optionally overwritten from mPlayFile, before it is
	 * written. It is reallocated to bufferBytes() on each track creation.
	 */
	public byte[] outChunk = null;
	public int outChunkSize = 0;
	/**
	 * Consecutive 5 ms sleeps taken while the queue is full; capped at 8 so that a write is forced
	 * after about 40 ms.
	 */
	public int fullSleepCnt = 0;
	
	public static final boolean sPlayFromFile = false;
	public static final int sWavHeader = 44; 
    public String sPlayFileName = Environment.getExternalStorageDirectory()+"/audioorg.wav";
	/**
	 * When non-null, its bytes replace each native block, and it is reopened past sWavHeader
	 * whenever a read comes up short.
	 */
	public FileInputStream mPlayFile = null;
	
	/**
	 * Format values read back from the live track by fileCurrentPlayParams(); isParamsChanged()
	 * compares them with mAudioPlayCon.
	 */
	public int filedStream = 0;
	public int filedChannel = 0;
	public int filedSampleRate = 0;
	public int filedSampleBit = 0;
	
	public int filedChannelCount = 0;
	public int filedSampleByteCount = 0;
    
    /**
     * While this is true, newAudioTrack() neither releases nor recreates the native instance
     * around track creation.
     */
    public boolean bFirstNewAudioTrack = true;
	/**
	 * Static request flag: when set, the next loop iteration recreates the native instance and
	 * then clears the flag.
	 */
	public static boolean needResetAec = false;
	public AudioDeviceManager mADM = null;
	public AudioPlayConfig mAudioPlayCon = null;
	
	private native void createNativeMixAecm();
	private native void releaseNativeMixAecm();
	private native void savePlayMinBufferSize(int bufferSize);
	private native int readNativeDataWithInfo(int[] formatPram,byte []buffer, int needLen);
    
	/**
	 * Constructs this object
	 */
	public AudioPlayThread(boolean playFromFile) {
		super("Audio Play Thread");
		Logger.logInfo(TAG, "AudioPlayThread constructor");
		// Set here, before start(), so that a stopPlay() issued before run() reaches its loop is
		// not overwritten.
		mixPlaying = true;
	}

	// 创建播放器
	private boolean newAudioTrack() {
		// Returns false if the config is null, if all five attempts fail, or if play() throws
		// IllegalStateException. On success the track has been primed with silence and
		// audioDataWritePos has been set.
		Logger.traceIfEnabled(TAG, "Creating new AudioTrack");
		
		if(!bFirstNewAudioTrack){
			releaseNativeMixAecm();
		}
		
		AudioPlayConfig playDeviceConfig = mAudioPlayCon;
		if (playDeviceConfig == null) {
			Logger.traceIfEnabled(TAG, "Creating new AudioTrack mAudioPlayCon null");
			return false;
		}

		int streamType = playDeviceConfig.streamType;
		int sampleRateInHz = playDeviceConfig.sampleRate;
		int channelConfig = playDeviceConfig.channels;
		
		// Any channel mask other than stereo counts as one channel, and any encoding other than
		// 8-bit counts as two bytes per sample. Both values feed the frame arithmetic.
		int channelCount = (channelConfig == PLAY_CHANNEL_STEREO) ? 2 : 1;
		int sampleByteCount = (playDeviceConfig.encoding == PLAY_SAMPLE_8BIT) ? 1 : 2;
		
		int audioFormat = playDeviceConfig.encoding;
		int tryTime = 0;
		// tryTime counts only failures, because a successful attempt leaves through break before
		// the increment.
		do {
			play20msBuffSize = playDeviceConfig.bufferBytes();
			
			int blockBytes = playDeviceConfig.bufferBytes();
			// The base size is a whole number of blocks, multiplied by a tuning value from
			// AudioParams index 22.
			int actualBufferSize = blockBytes * AudioParams.inst().getParamsFromIndex(22);
			int minBufferSize = AudioTrack.getMinBufferSize(playDeviceConfig.sampleRate, playDeviceConfig.channels, playDeviceConfig.encoding);
			// Converts the system minimum to milliseconds, e.g. 3840 bytes * 1000 / 16000 Hz / 2
			// bytes per frame = 120 ms.
			Logger.logError("AudioPlayConfig", "playMinSize=" + minBufferSize + "("
					+ minBufferSize * 1000 / playDeviceConfig.sampleRate / playDeviceConfig.bytesPerFrame() + "ms)");
			// Example: blockBytes 640 and a minimum of 3000 give 3000/640 = 4 with remainder 440,
			// so the size becomes 5 * 640 = 3200.
			if (minBufferSize > actualBufferSize) {
				Logger.logInfo("AudioPlayConfig", "[audio]audio track minSize >= 120ms, actualSize=" + minBufferSize);
				// round the system minimum up to a whole number of blocks
				actualBufferSize = (minBufferSize / blockBytes + (minBufferSize % blockBytes == 0 ? 0 : 1)) * blockBytes;
			}
			// Adds one more block of headroom, so 3200 becomes 3840 with 640-byte blocks.
			playerBufferSize = actualBufferSize + playDeviceConfig.bufferBytes();
			Logger.traceIfEnabled(TAG,"about to new an audiotrack");
			mixPlayer = null;
			try{
				mixPlayer = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, playerBufferSize, AudioTrack.MODE_STREAM);
			}
			catch (IllegalArgumentException e) {
				Logger.logError(TAG,"AudioTrack: "+e.getMessage());
			}catch(Exception e){   
				e.printStackTrace();   
				Logger.logWtf(TAG,"new AudioTrack encountered an unexpected exception");
            }
			
			// A track that did not reach STATE_INITIALIZED is released at once rather than held
			// across retries.
			if(mixPlayer != null){
				if (mixPlayer.getState() == AudioTrack.STATE_INITIALIZED)
					break;
				else{
					Logger.logError(TAG, "Failed to create AudioTrack, " + mAudioPlayCon.describe() + ", bufferSize=" + playerBufferSize);
					mixPlayer.release();
					mixPlayer = null;
				}					
			}	
			
			Logger.logError(TAG, "Still trying, trytime="+(++tryTime));
			// Requests a garbage collection and waits 200 ms before the next attempt.
			System.gc();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}catch(Exception e){   
    			e.printStackTrace();   
    			Logger.logWtf(TAG,"sleep 200 encountered an unexpected exception");
            } 
		} while (mixPlayer == null && tryTime < 5);
		
		// Only when the SDK config is initialized, publishes the requested parameters, the failure
		// count and a 1/0 success flag under fixed numeric keys.
		if(SdkConfig.getInstance().initialized){
			AudioStatusRegistry.statusMap.put(9, streamType);
			AudioStatusRegistry.statusMap.put(10, sampleRateInHz);
			AudioStatusRegistry.statusMap.put(11, channelConfig);
			AudioStatusRegistry.statusMap.put(12, audioFormat);
			AudioStatusRegistry.statusMap.put(13, playerBufferSize);
			AudioStatusRegistry.statusMap.put(15, tryTime);
			AudioStatusRegistry.statusMap.put(14, mixPlayer != null ? 1: 0);
		}

		// render terminate when fail to create mAudioTrack
		if (mixPlayer == null) {
			Logger.logError(TAG, "Failed to create an AudioTrack, the AudioPlayThread is exiting");
			return false;
		}
		
		// Turns the raw platform constants the track reports into readable text, used only for the
		// debug log.
		String trackParams = "AudioTrack params: Stream";
		switch (mixPlayer.getStreamType()) {
			case 0:
				trackParams += " Voice";
				break;
			case 3:
				trackParams += " Music";
				break;
			default:
				trackParams += " Unknown";
				break;
		}
		switch (mixPlayer.getChannelConfiguration()) {
			case 4:
				trackParams += ", Mono";
				break;
			case 12:
				trackParams += ", Stereo";
				break;
			default:
				trackParams += ", Unknown Channel";
				break;
		}
		switch (mixPlayer.getSampleRate()) {
			case 8000:
				trackParams += ", 8KHz";
				break;
			case 16000:
				trackParams += ", 16KHz";
				break;
			case 44100:
				trackParams += ", 44.1KHz";
				break;
			case 48000:
				trackParams += ", 48KHz";
				break;
			default:
				trackParams += ", ?? Hz";
				break;
		}
		switch (mixPlayer.getAudioFormat()) {
			case 2:
				trackParams += " 16bit.";
				break;
			case 3:
				trackParams += " 8bit.";
				break;
			default:
				trackParams += ", ?? bit.";
				break;
		}
			
		Logger.logDebug(TAG,"mixPlayer created. " + trackParams + ",buffersize=" + playerBufferSize);

		// Records what the track actually reports, not what was requested, as the baseline for
		// isParamsChanged().
		fileCurrentPlayParams(mixPlayer);
		
		filedSampleByteCount = sampleByteCount;
		filedChannelCount = channelCount;
		
		if(!bFirstNewAudioTrack){
			createNativeMixAecm();
		}
		
		outChunkSize = playDeviceConfig.bufferBytes();
		outChunk = new byte[outChunkSize];

		Logger.traceIfEnabled(TAG,"read time = " + 0);
		// A new Java array is zero-filled, so this queues a full buffer of silence before play().
		byte[] bd = new byte[playerBufferSize];
		mixPlayer.write(bd, 0, bd.length);
	
		// If play() throws IllegalStateException, the method returns false before the counter
		// increment; any other exception is only logged, and the method still reports success.
		try{
			mixPlayer.play();
			
			// 增加播放计数
			RefCounter counter = RefCounter.getInstance();
			synchronized (counter) {
				counter.count++;
			}
		}catch(IllegalStateException e){
			return false;
		}catch(Exception e){   
			e.printStackTrace();   
			Logger.logWtf(TAG,"AudioTrack.play() encountered an unexpected exception");
        }
		
		// The silence write counts as queued frames: 3840 bytes / 2 bytes / 1 channel = 1920
		// frames.
		audioDataWritePos = playerBufferSize / sampleByteCount / channelCount;
		
		AudioParams params = AudioParams.inst();
		if (params != null){
			// Publishes the requested rate and the derived channel count to AudioParams, then
			// issues device command 1.
			params.setPlaySampleRateAndChannelCount(sampleRateInHz, channelCount);
		}
		if (params != null){
			params.writeAudioDeviceCommand(1);
		}
		
		return true;
	}

	//停止播放器
	private void stopMixPlayer() {
		// Flushes pending data before stop(); the finally block decrements RefCounter even if
		// stop() throws.
		if (mixPlayer != null) {
			mixPlayer.flush();

			try {
				mixPlayer.stop();
			}catch (IllegalStateException ise) {}
			 catch(Exception e){   
				 e.printStackTrace();   
				 Logger.logWtf(TAG,"AudioTrack.stop() encountered an unexpected exception");
	         }finally{
	  			RefCounter counter = RefCounter.getInstance();
	  			counter.decrement();
	  		}
			
			// Releasing and nulling the track lets newAudioTrack() build its replacement from
			// scratch.
			mixPlayer.release();
			mixPlayer = null;
		}
	}
	
	/**
	 * Copies stream type, sample rate, channel mask and encoding from the live track into the
	 * filed* fields.
	 */
	private void fileCurrentPlayParams(AudioTrack play){
		filedStream = play.getStreamType();
		filedSampleRate = play.getSampleRate();
		filedChannel = play.getChannelConfiguration();
		filedSampleBit= play.getAudioFormat();
		Logger.traceIfEnabled(TAG,"cur play format "+filedSampleRate+" "+filedChannel +" "+filedStream);
		
	}

	// 检查播放器和播放配置的参数是否一致
	private boolean isParamsChanged() {
		
		if (mAudioPlayCon == null)return false;

		// A difference in channel mask, stream type, rate or encoding makes run() tear down and
		// rebuild the track.
		if (mAudioPlayCon.channels != filedChannel
				|| mAudioPlayCon.streamType != filedStream
				|| mAudioPlayCon.sampleRate != filedSampleRate
				|| mAudioPlayCon.encoding!= filedSampleBit	
                ){
			return true;
		}
		return false;
	}
	
	@Override
	public void run(){
		// Raises this thread's scheduling priority before any audio work begins.
		android.os.Process.setThreadPriority(-14);
		mADM = AudioDeviceManager.getInstance();
		
		needResetAec = false;
		
		// A missing device manager ends the thread with a NullPointerException from throw null; a
		// missing play config ends it quietly after a log.
		if (mADM != null) {
			mAudioPlayCon = AudioDeviceManager.playDeviceController;

			if (mAudioPlayCon == null) {
				Logger.logError(TAG, "audiotrack play run init error with mAudioPlayCon null!");
				return;
			}

		} else {
			throw null;
		}

		// 创建播放器
		if (!newAudioTrack())
			return;

		AudioPlayConfig playDeviceConfig = mAudioPlayCon;
		// Marked as looping for the life of the loop, and set back to false after it.
		playDeviceConfig.setLooping(true);
		
		// set state to show playing
		AudioParams param = AudioParams.inst();
		if (param != null) {
			param.setAudioTrackPlayingState(1);
		}
		
		// Resets the jitter statistics so that samples start with this playback session.
		AudioParams.inst().getAudioStatisticsManager().playJitter.reset();

		// dbVal, from AudioParams index 20, is a millisecond reduction applied only when it lies
		// in 1..100.
		int dbVal = param.getParamsFromIndex(20);
		// Threshold example, treating each block as 20 ms: 3840 / 640 = 6 blocks, * 20 = 120 ms, -
		// 20 = 100 ms.
		play20msBuffSize = playDeviceConfig.bufferBytes();
		// player buffer length in 20ms blocks, minus one block
		int runTimeMaxBufferThresholdInMs = playerBufferSize / play20msBuffSize * 20 - 20;
		
		// With a positive system delay, dbVal shrinks the threshold, and a result under 60 ms
		// falls back to 960 ms (e.g. 100 - 50 = 50). Otherwise the low-delay setting is cleared
		// and the delay is rechecked only for logging.
		if (dbVal > 0 && dbVal <= 100) {
			int sysDelay = param.checkAudioParamsAecDelay();			
			if (sysDelay > 0) {
				runTimeMaxBufferThresholdInMs = runTimeMaxBufferThresholdInMs - dbVal;
				if (runTimeMaxBufferThresholdInMs < 60) {
					Logger.logError(TAG, "error set runTimeBufferThresholdInMs = " + runTimeMaxBufferThresholdInMs 
										+ " with lowDelayMs = " + dbVal 
										+ ", playerBufferSize= " + playerBufferSize);
					runTimeMaxBufferThresholdInMs = 960;
				}
				Logger.logDebug(TAG, "set runTimeBufferThresholdInMs = " + runTimeMaxBufferThresholdInMs + " with lowDelayMs = " + dbVal);
			} else {
				param.clearLowDelaySetting();
				sysDelay = param.checkAudioParamsAecDelay();
				if (sysDelay <= 0) {
					Logger.logError(TAG, "params[SYS_DELAY] error!");
				}								
			}
		}

		long t0 = SystemClock.uptimeMillis();
		// Despite its name, this ends up as a frame count (ms * rate / 1000), which matches
		// leftBytes, also in frames: 100 ms at 16000 Hz gives 1600.
		int runTimeMaxBufferThresholdInByte = 0;

		// 循环播放的运行时缓存大小阈值
		runTimeMaxBufferThresholdInByte = runTimeMaxBufferThresholdInMs * filedSampleRate / 1000;
		Logger.logError(TAG, "AACTEST, entering audioplaythread loop");
		// 进入循环播放状态
		while (mixPlaying) {
			// 判断audioTrack是否是paused状态,暂停状态需要重新创建生效
			if (playDeviceConfig.paused || isParamsChanged()) {
				// Calls stopMixPlayer() before newAudioTrack() and returns at once if creation
				// fails. A stopPlay() during the rebuild breaks to the normal cleanup.
				Logger.traceIfEnabled(TAG, "Switching mixplayer");
				stopMixPlayer();
				// 创建播放器
				if (!newAudioTrack())return;

				if (!mixPlaying) break;
					
				Logger.traceIfEnabled("AudioPlayConfig", "Player reset done");
				// Cleared only after a successful rebuild, so the same pause does not trigger a
				// second rebuild.
				playDeviceConfig.paused = false;
			}
			
			// The native instance is recreated on this thread, between blocks, and the request is
			// then cleared.
			if (needResetAec) {	
				Logger.logError("mark","reset aec");
				releaseNativeMixAecm();
				createNativeMixAecm();
				needResetAec = false;
			}

			try {
				// 通过查询playbackHeadPosition控制音频数据写入buffer
				int playbackHeadPosition = mixPlayer.getPlaybackHeadPosition();
				// Frames written but not yet played.
				int leftBytes = audioDataWritePos - playbackHeadPosition;
				
				if(leftBytes < play20msBuffSize/2){//剩余minibuffer为一半以下log
					Logger.logError(TAG,"[audio-player] before write,pos=" + playbackHeadPosition +
						 ",sysclock=" + SystemClock.uptimeMillis() + 
					     ",leftbytes=" + leftBytes );
				}
				
				boolean playbackUnderrun = false;
				// A zero or negative gap means the head has caught up (an underrun). The write
				// position moves to the head so that later gaps restart from zero.
				if (leftBytes > 0) {
					playbackUnderrun = false;
				} else {// 播放欠载，重新缓存
					playbackUnderrun = true;
					audioDataWritePos = playbackHeadPosition;
					leftBytes = 0;
				}
				
				int curTime = (int) (SystemClock.uptimeMillis() - t0);
				
				// Waits in 5 ms steps while the queue is at or above the threshold, but writes
				// anyway after 8 consecutive sleeps or 40 ms since the last write.
				if (leftBytes >= runTimeMaxBufferThresholdInByte && (fullSleepCnt < 8) && curTime < 40 ) {
					Thread.sleep(5);
					fullSleepCnt++;
					continue;
				}

				fullSleepCnt = 0;
				
				int playLen = play20msBuffSize;
				
				// Resetting t0 at each write makes the 40 ms window count from this write.
				t0 = SystemClock.uptimeMillis();
				
				{//读到OUT缓存
					// The native reader gets the track's actual rate and channel count and fills
					// outChunk with playLen bytes.
					int[] formatPram = new int[2];
					formatPram[0] = mixPlayer.getSampleRate();
					formatPram[1] = mixPlayer.getChannelCount();
                    readNativeDataWithInfo(formatPram,outChunk , playLen);
				}
				
				if (mPlayFile != null) {
					int readLen = 0;
					try {
						readLen = mPlayFile.read(outChunk, 0, playLen);
					} catch (IOException e) {
					} catch(Exception e){   
		    			e.printStackTrace();   
		    			Logger.logWtf(TAG,"mPlayFile.read encountered an unexpected exception!");
		            }
					//循环播放
					if(readLen != playLen){
						try {
							mPlayFile.close();
							mPlayFile = null;
							mPlayFile = new FileInputStream(sPlayFileName);
							mPlayFile.skip(sWavHeader);
						} catch (IOException e) {
						} catch(Exception e){   
				    		e.printStackTrace();   
				    		Logger.logWtf(TAG,"mPlayFile.read encountered an unexpected exception!");
				        }
					}
				}
				
				playbackHeadPosition = mixPlayer.getPlaybackHeadPosition();
				// Queued time in ms is (write position - head) * 1000 / rate, e.g. 320 frames at
				// 16000 Hz = 20 ms.
				int onlinePlayBufferMs = (audioDataWritePos 
											- playbackHeadPosition) 
											* 1000 
											/ filedSampleRate;
				
				//统计播放buffer量
				{
					int onlineBufferMs = onlinePlayBufferMs;
					// Exactly 0 ms increments trackStat.count, while 1 to 20 ms, or a negative
					// value, increments trackStat.sum.
					if (onlineBufferMs <= 20) {
						AudioJitterStats.TrackStat trackStat = AudioParams.inst().getAudioStatisticsManager().trackStat;
						if (onlineBufferMs == 0) {
							trackStat.count++;
						} else if (onlineBufferMs <= 20) {
							trackStat.sum++;
						}
					}
				}
				
				int writeBytes = mixPlayer.write(outChunk, 0, playLen);
				// Each jitter sample is tagged with whether this iteration found an underrun.
				AudioParams.inst().getAudioStatisticsManager().playJitter.addSample(SystemClock.elapsedRealtime(), playbackUnderrun);
				
				// A short write leaves audioDataWritePos unchanged; a full one advances it by
				// frames, e.g. 640 bytes / 2 / 1 = 320.
				if(writeBytes != playLen){
					Logger.logError(TAG,"[audio-player] written error! written=" + writeBytes +", len=" + play20msBuffSize);
				}else{
					audioDataWritePos += writeBytes / filedSampleByteCount / filedChannelCount;
				}
				
			} catch(Exception e){   
    			// An exception in one iteration is logged and the loop continues.
    			Logger.logErrorWithThrowable(TAG,"audio play encounter exception", e);
            }
		}

		// Reached after stopPlay() clears the flag; a failed rebuild returns earlier and does not
		// get here.
		playDeviceConfig.setLooping(false);

		// set state to show stop playing
		if (param != null) {
			param.setAudioTrackPlayingState(0);
		}
		
		try {
      		// flush() drops unplayed data, then the track is stopped and released; the finally
      		// block decrements RefCounter whether or not these calls throw.
      		mixPlayer.flush();
      		mixPlayer.stop();
      		mixPlayer.release();
      	} catch (IllegalStateException ise) {
      		
      	} catch(Exception e){   
      		e.printStackTrace();   
      		Logger.logWtf(TAG,"AudioPlay.flush/stop/release() encountered an unexpected exception");
  		} finally {
  			RefCounter counter = RefCounter.getInstance();
  			counter.decrement();
  		}
      	
		mixPlayer = null;
		Logger.logInfo(TAG, "stop mix player thread.");
	}
	
	//停止播放
	public void stopPlay() {
		Logger.traceIfEnabled(TAG, "stopPlay is called");
		// Only clears the flag: run() notices at its next loop check and does its own teardown,
		// and this call does not wait for it.
		mixPlaying = false;
	}
	
}
