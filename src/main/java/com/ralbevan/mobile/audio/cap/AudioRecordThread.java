/*
 * Captures microphone PCM on a dedicated audio-priority thread and passes it to native code, using
 * either Android AudioRecord or a native OpenSL ES recorder chosen at run time by
 * SdkEnvironment.CONFIG. The AudioRecord path builds the recorder from the shared
 * AudioRecordConfig. Each pass reads one 20 ms frame, usually on a shared single-thread executor
 * with a timeout, watches for sustained all-zero input, and hands the frame to writeNativeData.
 * The config's resetting flag and the filedMic* snapshot trigger rebuilding the recorder in place,
 * and failed reads are counted until the loop gives up. The OpenSL path starts the native recorder
 * and checks every two seconds whether it must restart. Callers start the thread and end it with
 * stopRecord, which clears running and waits for run to finish.
 */
package com.ralbevan.mobile.audio.cap;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;

import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.util.SdkEnvironment;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.audio2.AudioDeviceManager;
import app.media.sdk.audio.record.AudioRecordConfig;
import app.audio.stats.AudioJitterStats;
import app.media.core.audio.status.AudioStatusRegistry;
import app.log2.Logger;

public class AudioRecordThread extends Thread {

    public static final String TAG = "AudioRecordThread";

    /**
     * Parameters of the live AudioRecord as captured by fileCurrentRecordParams; isParamsChanged
     * compares them with mAudioRecordCon to decide when the recorder must be rebuilt.
     */
    public int filedMicType = 0;
    public int filedMicChannel = 0;
    public int filedMicSampleRate = 0;
    public int filedMicSampleBit = 0;
    /**
     * Passed as the channel count to AudioParams on the OpenSL path; nothing in this class changes
     * it from 1.
     */
    public int filedMicChannelCount = 1;
    public int filedMicSampleByteCount = 0;
    static public final int RECORD_CHANNEL_MONO = AudioFormat.CHANNEL_IN_MONO;
    static public final int RECORD_CHANNEL_STEREO = AudioFormat.CHANNEL_IN_STEREO;
    static public final int RECORD_SAMPLE_16BIT = AudioFormat.ENCODING_PCM_16BIT;
    static public final int RECORD_SAMPLE_8BIT = AudioFormat.ENCODING_PCM_8BIT;

    /**
     * Number of consecutive failed reads (zero, negative or timed out) that ends the capture loop;
     * any successful read resets the count.
     */
    static public final int READ_FAIL_THRESHOLD = 100;

    /**
     * Counted in frames: all-zero bytes must reach this many times micBuffReadLength before a step
     * is taken. For example, 150 × 640 = 96000 bytes, which is three seconds of 16 kHz mono 16-bit
     * audio.
     */
    static public final int ALL_ZERO_DATA_LEN_THRESHOLD = 150;

    static public final boolean sRecordFromFile = false;
    static public final String sRecordFileName = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/audioorg.wav";
    /**
     * Size in bytes of the WAV header skipped when the file source is reopened.
     */
    static public final int sWavHeader = 44;

    public AudioDeviceManager mADM = null;
    public AudioRecordConfig mAudioRecordCon = null;

    /**
     * Volatile because stopRecord clears it from another thread; both run loops test it on every
     * pass.
     */
    public volatile boolean running = true;

    /**
     * Frame length in milliseconds, used to size each read and the recorder buffer.
     */
    public int timeInterval = 20;

    //mic input buffer
    public int bufferLength = 0;
    /**
     * micBuffReadLength is one frame in the mic's format and outBuff20msLength one frame in the 16
     * kHz mono 16-bit output format; buffer holds the larger of the two.
     */
    public int micBuffReadLength = 0;
    public int outBuff20msLength = 0;
    public byte[] buffer;
    /**
     * failReadTimes counts consecutive failed reads and allZeroDataLen sums the bytes of
     * consecutive all-zero reads. attemptTimes counts how often that sum hit the threshold, and
     * needDetectAllZero turns the check off once input recovers after the second hit.
     */
    public int failReadTimes = 0;
    public int allZeroDataLen = 0;
    public int attemptTimes = 0;
    public boolean needDetectAllZero = true;
    /**
     * Set when native code accepted fewer bytes than were read; the jitter sample taken on the
     * next pass carries it.
     */
    public boolean bufferOverflow = false;

    static public final int outSampleRate = 16000;
    static public final int outByteCount = 2;
    static public final int outChannelCount = 1;

    public AudioRecord recorder = null;
    public FileInputStream mRecordFile = null;
    /**
     * readErrorTimes counts restarts triggered by invalid-operation or bad-value reads, and
     * totalLength sums the bytes native code accepted over the thread's life; together they decide
     * when such errors end the loop.
     */
    public int readErrorTimes = 0;
    public int totalLength = 0;
    public int bound = 0;

    private native void updateAudioRecordAllZeroState(int flag);

    /**
     * Receives each frame read; its return value is treated as the number of bytes native code
     * accepted.
     */
    private native int writeNativeData(byte[] data, int size);

    private native int write8Kto16KNativeData(byte[] data, int size);

    /**
     * Called after every in-loop recorder restart.
     */
    private native void clearFarQueue();

    // opensl native functions.
    private native boolean newOpenslRecord(int[] params);

    private native boolean startOpenslRecording();

    private native boolean restartOpenslRecording();

    private native boolean stopOpenslRecording();

    private native boolean destroyOpenslRecord();

    private native boolean setPropertySampleRateAndBufferSize(int sampleRate, int bufferSize);

    private native boolean loadRecordSourceFile(String fileName);

    /**
     * Shared by all instances: one max-priority thread on which each AudioRecord read runs, so run
     * can stop waiting after a timeout. New tasks queue behind a read that never returns.
     */
    public static ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        }
    });

    /**
     * running is set again here, so a new instance always starts in the running state.
     */
    public AudioRecordThread() {
        super();
        running = true;
    }

    /**
     * Builds and initializes the AudioRecord from mAudioRecordCon, sizes buffer and the frame
     * lengths, snapshots the recorder's actual params and publishes the sample rate and channel
     * count to AudioParams. Returns false after reporting status 931 if the config is null or the
     * recorder can't be created or initialized. A recorder that exists but failed initialization
     * is released, and the thread sleeps 200 ms before returning.
     */
    private boolean newAudioRecorder() {
        Logger.logInfo(TAG, "About to new AudioRecord:" + mAudioRecordCon.describe());
        if (null == mAudioRecordCon) {
            mADM.notifyRecorderStatus(931);
            return false;
        }

        int source = mAudioRecordCon.source;
        int sampleRate = mAudioRecordCon.sampleRate;
        int channelConfig = mAudioRecordCon.channelConfig;
        int audioFormat = mAudioRecordCon.encoding;
        int channelCount = channelConfig == RECORD_CHANNEL_STEREO ? 2 : 1;
        int bytePerSample = audioFormat == RECORD_SAMPLE_8BIT ? 1 : 2;
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        if (bufferSize <= 0) {
            Logger.logWarn(TAG, "AudioRecord.getMinBufferSize() failed: bufferSize=" + bufferSize);
        }
        int minBufferSize = bufferSize;

        // For 48 kHz stereo 16-bit: 48000 × 20 × 2 × 2 / 1000 = 3840 bytes per read; the 16 kHz
        // mono output frame is 16000 × 20 × 1 × 2 / 1000 = 640 bytes.
        micBuffReadLength = sampleRate * timeInterval * channelCount * bytePerSample / 1000;
        outBuff20msLength = outSampleRate * timeInterval * outChannelCount * outByteCount / 1000;

        bufferLength = (micBuffReadLength > outBuff20msLength) ? micBuffReadLength : outBuff20msLength;
        buffer = new byte[bufferLength];

        AudioParams params = AudioParams.inst();
        // The requested size is bufferLength times an AudioParams value at index 23. If that falls
        // below the platform minimum, the minimum is rounded up to a whole number of frames: at 16
        // kHz mono 16-bit with a minimum of 4000, the frame is 640 and the remainder 160, giving
        // 4480 = 7 frames.
        bufferSize = bufferLength * params.getParamsFromIndex(23);
        // Align the buffersize to a whole number of frame intervals
        if (bufferSize < minBufferSize) {
            bufferSize = minBufferSize;
            int _20ms_nr_byte = sampleRate * channelCount * bytePerSample * timeInterval / 1000;
            int remainder = minBufferSize % _20ms_nr_byte;
            if (0 != remainder) {
                bufferSize = minBufferSize + _20ms_nr_byte - remainder;
            }
        }

        int retries = 1;
        try {
            recorder = new AudioRecord(source, sampleRate, channelConfig, audioFormat, bufferSize);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Logger.logError(TAG, "new audio record failed due to illegal argument: " + e.getMessage());
            recorder = null;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWtf(TAG, "New AudioRecord catched an unknown exception!");
            recorder = null;
        }
        // A recorder that was constructed but not initialized is released and dropped, so the null
        // check below treats it as a creation failure.
        if (recorder != null && recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Logger.logError(TAG, "audio record init failed" + " using source:" + source +
                    ", state=" + recorder.getState() + ", retrying " + retries);
            recorder.release();
            recorder = null;
            System.gc();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logWtf(TAG, "sleep interrupted by an unknown exception");
            }
        }
        if (null == recorder) {
            mADM.notifyRecorderStatus(931);
        }
        if (null == recorder) {
            return false;
        }
        mADM.notifyRecorderStatus(919);

        Logger.logInfo(TAG, "AudioRecord created: bufferSize=" + bufferSize
                + ", minBufferSize=" + minBufferSize);
        // The switches below only build a readable debug line from what the recorder actually
        // reports; unmatched values print as Unknown or ??.
        String recordInfo = "AudioRecord created, ";
        String recordSource = "AudioRecord params: Source";
        switch (recorder.getAudioSource()) {
        case MediaRecorder.AudioSource.DEFAULT:
            recordSource += " DEFAULT";
            break;
        case MediaRecorder.AudioSource.MIC:
            recordSource += " MIC";
            break;
        case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
            recordSource += " VOICE_COMMUNICATION";
            break;
        case MediaRecorder.AudioSource.VOICE_CALL:
            recordSource += " VOICE_CALL";
            break;
        default:
            recordSource += " Unknown";
            break;
        }
        recordInfo += recordSource;
        String recordChannels;
        switch (recorder.getChannelConfiguration()) {
        case AudioFormat.CHANNEL_IN_MONO:
            recordChannels = recordInfo + ", Mono";
            break;
        case AudioFormat.CHANNEL_IN_STEREO:
            recordChannels = recordInfo + ", Stereo";
            break;
        default:
            recordChannels = recordInfo + ", Unknown Channel";
            break;
        }
        recordInfo = recordChannels;
        String recordSampleRate;
        switch (recorder.getSampleRate()) {
        case 8000:
            recordSampleRate = recordInfo + ", 8KHz";
            break;
        case 16000:
            recordSampleRate = recordInfo + ", 16KHz";
            break;
        case 44100:
            recordSampleRate = recordInfo + ", 44.1KHz";
            break;
        case 48000:
            recordSampleRate = recordInfo + ", 48KHz";
            break;
        default:
            recordSampleRate = recordInfo + ", ??Hz";
            break;
        }
        recordInfo = recordSampleRate;
        String recordAudioFormat;
        switch (recorder.getAudioFormat()) {
        case AudioFormat.ENCODING_PCM_8BIT:
            recordAudioFormat = recordInfo + " 8bit.";
            break;
        case AudioFormat.ENCODING_PCM_16BIT:
            recordAudioFormat = recordInfo + " 16bit.";
            break;
        default:
            recordAudioFormat = recordInfo + " ?? bit.";
            break;
        }
        Logger.logDebug(TAG, recordAudioFormat);
        // The snapshot comes from the recorder itself, not the request, so isParamsChanged
        // compares the config with what the device actually accepted.
        fileCurrentRecordParams(recorder);

        params.setRecordSampleRateAndChannelCount(sampleRate, channelCount);

        return true;
    }

    /**
     * stop is only attempted on an initialized recorder, and its exceptions are swallowed so
     * release still runs and the field is cleared.
     */
    private void stopAudioRecorder() {
        if (null != recorder) {
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    // do nothing
                } catch (Exception e) {
                    Logger.logWtf(TAG, "stop recorder encountered an unexpected exception");
                    e.printStackTrace();
                }
            }
            recorder.release();
            recorder = null;
        }
    }

    /* Put down the current recording param for check between change stage */
    private void fileCurrentRecordParams(AudioRecord recorder) {
        filedMicType = recorder.getAudioSource();
        filedMicSampleRate = recorder.getSampleRate();
        filedMicChannel = recorder.getChannelConfiguration();
        filedMicSampleBit = recorder.getAudioFormat();
    }

    /**
     * Returns true when the config's source, channel config, sample rate or encoding differs from
     * the snapshot; a null config counts as unchanged.
     */
    private boolean isParamsChanged() {
        if (null == mAudioRecordCon) {
            return false;
        }
        if (mAudioRecordCon.channelConfig != filedMicChannel
                || mAudioRecordCon.source != filedMicType
                || mAudioRecordCon.sampleRate != filedMicSampleRate
                || mAudioRecordCon.encoding != filedMicSampleBit) {
            return true;
        }
        return false;
    }

    /**
     * Because isOpenslParamsChanged returns false, a restart here depends only on the config's
     * resetting flag.
     */
    private boolean shouldRestartOpenslRecording() {
        if (mADM != null) {
            return mAudioRecordCon.resetting || isOpenslParamsChanged();
        } else {
            return false;
        }
    }

    private boolean isOpenslParamsChanged() {
        return false;
    }

    /* Use OpenSLES as audio backend*/
    private void openslRecordRunloop() {
        if (null == mAudioRecordCon) {
            throw new NullPointerException();
        }

        // params[0] is the sample rate; params[1] through params[3] come from openslRecordParam2
        // to openslRecordParam4 and are passed to newOpenslRecord after the clamping below.
        int[] params = new int[4];

        params[0] = SdkEnvironment.CONFIG.openslRecordParam1 * 1000;

        switch (params[0]) {
            case 8000:
            case 16000:
            case 32000:
            case 48000:
                break;
            // These values are raised by 1/440 of themselves: 11000 → 11025, 22000 → 22050, 44000
            // → 44100. Any value not listed becomes 0 and is replaced later by a default rate.
            case 11000:
            case 22000:
            case 44000: {
                int tmp = params[0];
                params[0] = tmp + tmp / 440;
                break;
            }
            default:
                params[0] = 0;
                break;
        }

        params[1] = SdkEnvironment.CONFIG.openslRecordParam2;

        // Rounds openslRecordParam3 up to an even number and scales it by 20, so 3 → 2 × 20 = 40
        // and 0 → 0. A result below params[1] or at least 990 becomes twice params[1], and a final
        // 0 becomes 40. The check uses params[1] before any default buffer size is filled in.
        params[2] = (SdkEnvironment.CONFIG.openslRecordParam3 + 1) / 2 * 20;
        if (params[2] < params[1] || params[2] >= 990) {
            params[2] = 2 * params[1];
        }
        if (0 == params[2]) {
            params[2] = 40;
        }

        params[3] = (int) (SdkEnvironment.CONFIG.openslRecordParam4);
        // Only values 1 to 4 pass; anything else becomes 1.
        switch(params[3]) {
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                params[3] = 1;
                break;
        }
        AudioParams ap = AudioParams.inst();
        if (ap != null) {
            boolean isLowLatencySupported = ap.isLowLatencyInputSupported();
            Logger.logInfo(TAG, "OpenSLDevice support low latency:" + isLowLatencySupported
                    + " input params:" + Arrays.toString(params));
            // Both branches take bufsize as the smaller of the native minimum buffer in frames and
            // one 20 ms frame, rate / 50 (960 frames at 48000). They push it to native code with
            // the rate and use it for params[1] if that was 0. The branches differ only in the
            // default rate: the native rate with low latency, 48000 without.
            if (isLowLatencySupported) {
                int native_samplerate = ap.getNativeSampleRate();
                if(params[0] == 0) {params[0] = native_samplerate;}
                int sample_rate = params[0];
                int min_buff_size = ap.getNativeMinBufSizeInFrame(sample_rate);
                int expectedBufsize = sample_rate / 50;//Expect latency 20ms
                int bufsize = min_buff_size < expectedBufsize ? min_buff_size : expectedBufsize;
                setPropertySampleRateAndBufferSize(sample_rate, bufsize);
                if(params[1] == 0) {params[1] = bufsize;}
            } else {
                if(params[0] == 0) {params[0] = 48000;}
                int sample_rate = params[0];
                int min_buff_size = ap.getNativeMinBufSizeInFrame(sample_rate);
                Logger.logInfo(TAG, "OpenSLDevice getNativeMinBufSizeInFrame:" + min_buff_size);
                int expectedBufsize = sample_rate / 50;//Expect latency 20ms
                int bufsize = min_buff_size <= expectedBufsize ? min_buff_size : expectedBufsize;
                setPropertySampleRateAndBufferSize(sample_rate, bufsize);
                if(params[1] == 0) {params[1] = bufsize;}
            }

            Logger.logInfo(TAG, "OpenSLDevice param " + Arrays.toString(params));
            ap.setRecordSampleRateAndChannelCount(params[0], filedMicChannelCount);
        }

        // Each failure before the loop reports status and returns; a failed start destroys the
        // native recorder first.
        if (!newOpenslRecord(params)) {
            Logger.logError(TAG, "new Opensl record failed");
            mADM.notifyRecorderStatus(912);
            return;
        }
        Logger.logInfo(TAG, "new Opensl Record success");
        if (!startOpenslRecording()) {
            Logger.logError(TAG, "start Opensl record failed");
            mADM.notifyRecorderStatus(912);
            destroyOpenslRecord();
            return;
        }
        mADM.notifyRecorderStatus(919);
        if (null != ap) {
            ap.setRecordSampleRateAndChannelCount(params[0], filedMicChannelCount);
        }
        Logger.logDebug(TAG, "Opensl Record started");
        // Checks every 2000 ms, so a reset request can wait up to two seconds; the interrupt from
        // stopRecord cuts the sleep short.
        while (running) {
            if (shouldRestartOpenslRecording()) {
                if (!restartOpenslRecording()) {
                    Logger.logError(TAG, "restart Opensl record failed");
                    mADM.notifyRecorderStatus(912);
                    stopOpenslRecording();
                    destroyOpenslRecord();
                    return;
                }
                mAudioRecordCon.resetting = false;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logWtf(TAG, "sleep interrupted by an unknown exception");
            }
        }
        mAudioRecordCon.setLooping(false);
        stopOpenslRecording();
        destroyOpenslRecord();
    }

    /**
     * Entry point: raises the thread to audio priority and fetches the manager and config. It then
     * takes the OpenSL path when openslRecordParam0 > 0, or otherwise runs the AudioRecord capture
     * loop until running is cleared or a fatal error breaks it. A null manager throws
     * NullPointerException; a null config reports 931 and returns.
     */
    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        mADM = AudioDeviceManager.getInstance();
        if (null == mADM) {
            throw new NullPointerException();
        }
        mAudioRecordCon = AudioDeviceManager.recordDeviceController;
        if (null == mAudioRecordCon) {
            mADM.notifyRecorderStatus(931);
            Logger.logError(TAG, "AudioRecordThread mAudioRecordCon null!");
            return;
        }

        boolean useOpensl = (SdkEnvironment.CONFIG.openslRecordParam0 > 0);
        if (useOpensl) {
            Logger.logWarn(TAG, "AudioRecordThread use OpenSLES record!");
            openslRecordRunloop();
            return;
        }
        // An IllegalStateException on start releases the recorder and exits; any other start
        // exception is only logged, and the loop runs anyway.
        if (!newAudioRecorder()) {
            mADM.notifyRecorderStatus(912);
            Logger.logError(TAG, "audio recorder create fail");
            return;
        }
        try {
            recorder.startRecording();
        } catch (IllegalStateException e) {
            mADM.notifyRecorderStatus(912);
            Logger.logError(TAG, "recorder.startRecording(): IllegalStateException: " + e.getMessage());
            stopAudioRecorder();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWtf(TAG, "start recording encountered an unexpected exception");
        }
        // looping must be set before reading, because the all-zero and read-error handling only
        // flag resetting while it is true.
        mAudioRecordCon.setLooping(true);

        AudioParams ap = AudioParams.inst();
        AudioJitterStats audioJitterStats = ap.getAudioStatisticsManager();
        audioJitterStats.recordJitter.reset();
        needDetectAllZero = true;
        while (running) {
            //restart record when param changed
            boolean isParamChanged = isParamsChanged();
            // A restart releases the recorder and recreates it after a 100 ms pause; an exception
            // during that pause ends the loop only if running was cleared. A failed recreation or
            // an IllegalStateException on start breaks to the cleanup below.
            // mAudioRecordCon.reset() runs before the new recorder starts, and clearFarQueue runs
            // after.
            if (mAudioRecordCon.resetting || isParamChanged) {
                Logger.logWarn(TAG, "recorder restart flag detected, preparing to restart");
                stopAudioRecorder();
                System.gc();
                // sleep 100ms before recreating the recorder
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!running) {
                        break;
                    }
                }
                if (!newAudioRecorder()) {
                    mADM.notifyRecorderStatus(912);
                    Logger.logError(TAG, "audio recorder reset fail");
                    break;
                }
                mAudioRecordCon.reset();
                try {
                    recorder.startRecording();
                } catch (IllegalStateException e) {
                    mADM.notifyRecorderStatus(912);
                    Logger.logError(TAG, "recorder.startRecording() when restarting: IllegalStateException: " + e.getMessage());
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logWtf(TAG, "recorder startRecording encountered an unexpected exception!");
                }
                // after restarting the recorder, clear the farQueue.
                clearFarQueue();
                Logger.logWarn(TAG, "recorder restart completed.");
            }
            // The param check is repeated after any restart. If its answer now differs from the
            // one taken at the top of this pass, the read is skipped and the loop checks again.
            if (isParamsChanged() != isParamChanged) {
                continue;
            }

            int read = 0;
            // When the config reports started, the read runs on executorService and is abandoned
            // after 2100 ms: the task is cancelled with an interrupt and read becomes -1, which
            // counts as a failed read. Otherwise the read blocks this thread directly.
            if (mAudioRecordCon.started) {
                Future<Integer> readResult;
                FutureTask<Integer> task = new FutureTask<>(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return recorder.read(buffer, 0, micBuffReadLength);
                    }
                });

                executorService.execute(task);

                try {
                    readResult = task;
                    read = readResult.get(2100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    Logger.logError(TAG, "recorder read timeout");
                    task.cancel(true);
                    read = -1;
                }
            } else {
                read = recorder.read(buffer, 0, micBuffReadLength);
            }

            //record statistics info and jitter data
            ap = AudioParams.inst();
            // A jitter sample is taken after every read attempt, failed or not, and it carries the
            // overflow flag from the previous pass's write.
            audioJitterStats = ap.getAudioStatisticsManager();
            audioJitterStats.recordJitter.addSample(SystemClock.elapsedRealtime(), bufferOverflow);

            if (read > 0) { //read data successfully
                failReadTimes = 0;
                if (read < micBuffReadLength) {
                    Logger.logInfo(TAG, "recorder: read " + read  + " bytes");
                }
                // A two-stage check. Consecutive all-zero reads add to allZeroDataLen; the first
                // time the sum reaches the threshold the config is flagged for reset (if looping),
                // and the second time status 914 is reported to the manager, native code and
                // AudioStatusRegistry. A non-zero read before the second hit resets the counters.
                // After the second hit, the first non-zero read reports 921, clears that state and
                // turns detection off for the rest of the thread's life. attemptTimes survives
                // recorder restarts.
                if (needDetectAllZero) {
                    boolean allZero = true;
                    for (int i = 0; i < read; i++) {
                        if (buffer[i] != 0) {
                            allZero = false;
                            break;
                        }
                    }

                    if (attemptTimes < 2) {
                        if (allZero) {
                            allZeroDataLen += read;
                            if (allZeroDataLen >= ALL_ZERO_DATA_LEN_THRESHOLD * micBuffReadLength) {
                                ++attemptTimes;
                                if (attemptTimes == 1) {
                                    AudioRecordConfig config = mAudioRecordCon;
                                    if (config.looping) {
                                        Logger.traceIfEnabled("AudioRecordConfig", "Mark recorder for reset");
                                        config.resetting = true;
                                    }
                                } else {
                                    Logger.logDebug(TAG, "notify allzero");
                                    mADM.notifyRecorderStatus(914);
                                    updateAudioRecordAllZeroState(attemptTimes);
                                    AudioStatusRegistry.statusMap.put(8, 1);
                                }
                                allZeroDataLen = 0;
                            }
                        } else {
                            if(attemptTimes != 0) {
                                updateAudioRecordAllZeroState(attemptTimes);
                            }
                            attemptTimes = 0;
                            allZeroDataLen = 0;
                        }
                    } else if(!allZero){
                        Logger.logDebug(TAG, "notify reset allzero flag");
                        mADM.notifyRecorderStatus(921);
						updateAudioRecordAllZeroState(0);
						AudioStatusRegistry.statusMap.put(8, 0);
						needDetectAllZero = false;
                    }
                }

                // When a file stream is open, its bytes replace the captured audio of the same
                // length. A short read reopens the file and skips the 44-byte header so the file
                // loops; this frame keeps whatever was read into it.
                if(null != mRecordFile) {
                    int readLen = 0;
                    try {
                        readLen = mRecordFile.read(buffer, 0, read);
                    } catch (IOException e) {
                    }catch (Exception e) {
                        e.printStackTrace();
                        Logger.logWtf(TAG, "mRecordFile.read encountered an unexpected exception!");
                    }
                    if (readLen != read) {
                        try {
                            mRecordFile.close();
                            mRecordFile = null;
                            mRecordFile = new FileInputStream(sRecordFileName);
                            mRecordFile.skip(sWavHeader);
                        } catch (IOException e) {
                        }catch (Exception e) {
                            e.printStackTrace();
                            Logger.logWtf(TAG, "mRecordFile.read encountered an unexpected exception!");
                        }
                    }
                }

                //Send data to JNI
                int res = writeNativeData(buffer, read);
                // Overflow means native code accepted fewer bytes than were read; totalLength
                // grows only by the accepted count.
                bufferOverflow = res < read;
                totalLength += res;
            } else {
                // if record is released by another apk, it need restart now
                if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE) {
					// An invalid-operation or bad-value read ends the loop if little audio has
					// been delivered yet (at most ten frames, e.g. 6400 bytes at 16 kHz mono
					// 16-bit) or if 20 restarts have already been tried. Otherwise the config is
					// flagged for reset so the next pass rebuilds the recorder. readErrorTimes is
					// never cleared, so 20 is a lifetime limit.
					if(totalLength <= micBuffReadLength * 10 || readErrorTimes >= 20) {
						mADM.notifyRecorderStatus(912);
						Logger.logError(TAG, "audio record read error:" + read);
						break;
					} else {
						readErrorTimes++;
						Logger.logWarn(TAG, "Mic may be rapped by another app, restart recorder to get it back, "
								+ "retrying " + readErrorTimes);
						AudioRecordConfig config = mAudioRecordCon;
						if (config.looping) {
							Logger.traceIfEnabled("AudioRecordConfig", "Mark recorder for reset");
							config.resetting = true;
						}
					}
				}
                // Every non-positive read, including 0 and a timed-out -1, counts here; 100 in a
                // row end the loop.
                failReadTimes++;
                if (failReadTimes >= READ_FAIL_THRESHOLD) {
                    mADM.notifyRecorderStatus(912);
                    Logger.logError(TAG, "audio record read error, readTimes="
                            + failReadTimes + ", threshold=" + READ_FAIL_THRESHOLD +
                            ", errorCode=" + read);
                    break;
                }
            }
        }
        // Runs on every exit from the loop: looping is cleared, the config is reset, and the
        // recorder is stopped and released with exceptions swallowed. The field is cleared either
        // way.
        mAudioRecordCon.setLooping(false);
        mAudioRecordCon.reset();

        if (null != recorder) {
            try {
                recorder.stop();
                recorder.release();
            } catch (IllegalStateException e) {
                // do nothing
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logWtf(TAG, "stop recorder encountered an unexpected exception!");
            }
            recorder = null;
        }

        Logger.logInfo(TAG, "Record ended, totalLength=" + totalLength);
    }

    /**
     * Clears running, interrupts any sleep or wait in run, and waits up to 2000 ms for the thread
     * to end; it returns after that time even if the thread has not finished.
     */
    public void stopRecord() {
        running = false;
        interrupt();
        try {
            join(2000);
        } catch (InterruptedException e) {
            Logger.logError("media-audio-record", "Stop recorder record thread was interrupted.");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWtf(TAG, "joint thread encountered an unexpected exception!");
        }
    }

}
