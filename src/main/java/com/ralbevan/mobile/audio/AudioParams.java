/*
 * Keeps one shared table of integer audio-engine parameters (params) that is exchanged with native
 * code, and the Java-side rules for volume steps, echo-canceller mode, AEC delay and OpenSL
 * playback setup. Setters clear the changed-index list, mark each index they modify and call
 * notifyAudioParamsChanged, which invokes native setAudioParams and then clears the list again.
 * Values that outlive a session are read from LorlaTorData in loadParams and written back in
 * storeAudioParams after native getAudioParams: AEC delays as running averages, AGC and speech
 * amplitudes, buffer block counts, the CPU heat table and the normalization amplitude. init must
 * run first, because inst and the static bridge methods getIntParamFromJava and setIntParamToJava
 * read the singleton and statistics object it creates. Most mutating methods are synchronized on
 * the instance because they share params and the mark list.
 */
package com.ralbevan.mobile.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import app.audio2.AudioDeviceManager;
import app.audio.play.AudioPlayConfig;
import app.audio.stats.AudioJitterStats;
import app.media.util.SdkConfig;
import app.media.util.SystemUtils;
import app.log2.Logger;

import com.ralbevan.mobile.util.SdkEnvironment;

import java.util.HashMap;
import java.util.HashSet;

public class AudioParams {
    /**
     * Device model strings for which calculateAecMode forces AECTYPE_WEBRTC_AECM on the
     * loudspeaker entry; filled once in the static block below.
     */
    public static final HashSet<String> MODELS_AECM_LOUDSPEAKER;
    public static final String TAG = "yy-audio";
    /**
     * The only two echo-canceller types accepted by setAecModeConfig and stored in aecModeConfig
     * and params[AEC_MODE].
     */
    public static final int AECTYPE_WEBRTC_AECM = 0;
    public static final int AECTYPE_WEBRTC_AEC = 1;
    /**
     * Speaker types double as indices into aecModeConfig and as rows of modeConfig, so only 0 and
     * 1 are valid wherever those arrays are read.
     */
    public static final int EARPHONE = 0;
    public static final int LOUDSPEAKER = 1;
    public static final int OUTROUTE_INNERSPEAKER = 0;
    public static final int OUTROUTE_OUTERSPEAKER = 1;
    public static final int OUTROUTE_BLUETOOTHSCO = 2;
    public static final int OUTROUTE_WIREDHEADSET = 3;
    public static final int OUTROUTE_BLUETOOTHA2DP = 4;
    /**
     * setHeadsetStatus accepts exactly the range -1 to 2 defined here and drops anything else.
     */
    public static final int HEADSETSTATUS_UNPREPARED = -1;
    public static final int HEADSETSTATUS_NO_HEADSET = 0;
    public static final int HEADSETSTATUS_WITHOUT_MIC = 1;
    public static final int HEADSETSTATUS_WITH_MIC = 2;
    public static final int EXTRA_VOL_MAX_VALUE = 4;
    public static final int EXTRA_VOL_MIN_VALUE = 0;
    /**
     * Version markers written under "sdk_data_version"; saveDelay trims delay history stamped
     * below 110 and always stamps 110 afterwards.
     */
    public static final int SDK_DATA_VERSION_20140226 = 100;
    public static final int SDK_DATA_VERSION_20141026 = 110;
    /**
     * Upper bound for the AudioTrack low-delay offset; an offset of 0 or above 100 counts as no
     * offset in loadDelay, saveDelay, updateAudioTrackLowDelay and clearLowDelaySetting.
     */
    public static final int MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS = 100;
    public static AudioParams instance = null;
    /**
     * Indices into params from here to EAR_FEEDBACK_PARAMS; each must match the position of its
     * default in the params initializer, and these are the numbers stored in changedParamIndices.
     * Slots 28 and 51 to 54 have no named constant.
     */
    public final int AEC_MODE = 0;
    public static final int SYS_DELAY = 1;
    public final int OPENSL_SYS_DELAY = 2;
    public final int ERR_CODE = 3;
    public final int VOLUMN_INFO_ARRAY_LEN = 4;
    public final int AGC_MIC_LEVEL_EARPIECE = 5;
    public static final int FAR_VOLUME_GAIN = 6;
    public final int SPEECH_AMP_EARPIECE = 7;
    public final int SPEECH_AMP_LOUDER = 8;
    public static final int COMFORT_NOISE_DB = 9;
    public final int NEAR_MIC_IN_BOOST = 10;
    public final int SPEAKER_TYPE = 11;
    public final int AUDIO_OUT_ROUTE = 12;
    public final int SYSTEM_VOL = 13;
    public final int EXTRA_VOL = 14;
    public final int EXTRA_VOL_MAX = 15;
    public final int AGC_MODEL_STRESS = 16;
    public final int NS_MODEL_STRESS = 17;
    public final int FAR_SPEAKER_OUT_BOOST = 18;
    public final int COMBINED_VOL = 19;
    public static final int AUDIOTRACK_LOWDELAY_IN_MS = 20;
    public final int DELAY_FAR_DATA_FOR_AEC = 21;
    public static final int ADM_PLAY_BLOCK_NUM = 22;
    public static final int ADM_RECORD_BLOCK_NUM = 23;
    public static final int AEC_SUPPRESS_FURTHER = 24;
    public final int HEADSET_NEAR_MIC_IN_BOOST = 25;
    public final int HEADSET_FAR_SPEAKER_OUT_BOOST = 26;
    public final int HEADSET_STATUS = 27;
    public final int PLAY_PARAMS = 29;
    public final int AUDIO_DEVICE_COMMAND = 30;
    public final int FAR_FILTER_COMPENSATE = 31;
    public final int SET_OPENSL_ENABLE = 32;
    public final int SET_OPENSL_SAMPLE_RATE = 33;
    public final int SET_OPENSL_MIN_BUFFER_SIZE = 34;
    public final int SET_OPENSL_RING_BUFFER_SIZE = 35;
    public final int SET_OPENSL_AEC_DELAY = 36;
    public final int NEAR_FILTER_COMPENSATE = 37;
    public final int EARPHONE_VOLUME_SOFT_ADJUST = 38;
    public final int SPEAKER_VOLUME_SOFT_ADJUST = 39;
    public final int RECORD_PARAMS = 40;
    public final int NLP_STRESS_CONFIG = 41;
    public final int VAD_STRESS_CONFIG = 42;
    public final int SYSTEM_VOL_MAX = 43;
    public final int AUDIO_FUNC_SWITCH = 44;
    public final int PAUSE_AUDIO_PROCEDURE = 45;
    public final int EQUALIZER_PRESET = 46;
    public final int NS_EXTRA_SETTING = 47;
    public final int USE_AUDIO_HARDWARE_CODEC = 48;
    public final int AUDIO_CPU_HEAT_INC_CONFIG = 49;
    public final int AUDIO_CPU_HEAT_DEC_CONFIG = 50;
    public final int AUDIO_MIX_FAR_QUEUE_THRES = 55;
    public final int OPENSL_STREAM_TYPE = 56;
    public final int SET_OPENSL_READ_BLOCK = 57;
    public final int SET_OPENSL_SLEEP_TIME = 58;
    public final int OPUS_MODE_PARAMS = 59;
    public final int AUDIO_NORM_HISTORY_AMPL = 60;
    public final int SET_PLAYING_STATE = 61;
    public final int EAR_FEEDBACK_PARAMS = 62;
    /**
     * Length of changedParamIndices and the bound that getParamsFromIndex checks.
     */
    public static final int NUM_OF_PARAMS = 64;
    /**
     * Codes above the params range; setParamsFromIndex routes them to the low-delay or play-block
     * update only when Build.HARDWARE contains the matching substring, and never stores them in
     * params.
     */
    public static final int AUDIOTRACK_LOWDELAY_IN_MS_QCOM = 153;
    public static final int AUDIOTRACK_LOWDELAY_IN_MS_MTK = 154;
    public static final int ADM_PLAY_BLOCK_NUM_QCOM = 155;
    public static final int ADM_PLAY_BLOCK_NUM_MTK = 156;
    public static final int localOpusVersion = 0;
    /**
     * Request codes for the static getIntParamFromJava; reading a jitter or track-stat code
     * returns the figure and clears it.
     */
    public static final int CGET_PLAY_BUFFER_JITTER = 1001;
    public static final int CGET_RECORD_BUFFER_JITTER = 1002;
    public static final int CGET_AUDIOTRACK_LOWDELAY_IN_MS = 1004;
    public static final int CGET_SHOULD_AUDIO_PLAY_WAIT_ORDER = 1005;
    public static final int CGET_AUDIO_TRACK_STATIC = 1008;
    /**
     * Codes accepted by setIntParamToJava; the three heat codes can also be read back through
     * getIntParamFromJava.
     */
    public static final int CSET_OPENSL_PLAY_STREAM_TYPE = 2001;
    public static final int CSET_OPENSL_PLAYING = 2002;
    public static final int CSET_PREPARE_FOR_PLAY = 2003;
    public static final int CSET_HEAT_STAT_RELIC_HEAT_0 = 2005;
    public static final int CSET_HEAT_STAT_RELIC_HEAT_1 = 2006;
    public static final int CSET_HEAT_STAT_RELIC_HEAT_2 = 2007;
    /**
     * Equal to the initializer defaults of params[ADM_PLAY_BLOCK_NUM] and
     * params[ADM_RECORD_BLOCK_NUM].
     */
    public static final int DEFAULT_ADM_PLAY_BLOCK_NUM = 8;
    public static final int DEFAULT_ADM_RECORD_BLOCK_NUM = 8;
    /**
     * Equal to the column positions 0, 1 and 2 that changeSpeakerType copies from a modeConfig row
     * into nsMode, vadMode and nlpMode.
     */
    public static final int NS = 0;
    public static final int VAD = 1;
    public static final int NLP = 2;
    /**
     * Bit layout of params[AUDIO_DEVICE_COMMAND]: the low four bits (mask 15) carry play-unit
     * commands 1 and 2, the next four (mask 240) carry capture-unit command 16;
     * writeAudioDeviceCommand ORs new bits onto those already set.
     */
    public static final int AUDIO_DEVICE_COMMNAD_MASK_AUDIOPLAYUNIT = 15;
    public static final int AUDIO_DEVICE_COMMAND_FLUSH_PLAYERS = 1;
    public static final int AUDIO_DEVICE_COMMAND_RESET_OPENSL_PLAY = 2;
    public static final int AUDIO_DEVICE_COMMNAD_MASK_AUDIOCAPUTREUNIT = 240;
    public static final int AUDIO_DEVICE_COMMAND_RESET_AEC_FAR_QUEUE = 16;

    /**
     * Created by init before the singleton; getIntParamFromJava reads its jitter and track
     * counters without a null check, so init must have run before any such read.
     */
    public static AudioJitterStats mAudioStatisticsInstance = null;

    /**
     * Compared with SystemUtils.readMaxCpuFreq in calculateAecMode, together with the single-core
     * test.
     */
    public static final int MAX_CPU_FREQ_LIMIT = 900000;
    /**
     * Written only by changeSpeakerType, and only when params[AEC_MODE] changes to 1.
     */
    public int nsMode, vadMode, nlpMode;

    public Context mContext = null;

    /**
     * setAudioParams is called only from notifyAudioParamsChanged, while changedParamIndices and
     * changedParamNum hold the indices marked since the last reset.
     */
    private native void setAudioParams();

    /**
     * Called by storeAudioParams after it marks five indices and before any save helper reads
     * params.
     */
    private native void getAudioParams();

    private native void enableLowVoiceSuppression();

    private native void disableLowVoiceSuppression();

    /**
     * Used by checkAudioParamsAecDelay to compare the native initial delay with params[SYS_DELAY].
     */
    private native int fetchAecInitDelay();

    /**
     * storeAudioParams picks saveOpenslDelay or saveDelay from this flag; it is set by
     * setOpenslParams, loadOpenslParams and setUseOpenslPlay, and the stream-type bridge code
     * checks it through isUsingOpenslPlay.
     */
    public boolean useOpenslPlay = false;
    public boolean useOpenslRecord = false;

    /**
     * Instance field initializers, params included, run before this body, so setOpenslParams can
     * already write into params. The constructor reads nothing from LorlaTorData; stored values
     * arrive only when loadParams is called.
     */
    public AudioParams(Context con) {
        mContext = con;
        resetParamsFlag();
        initParamsMap();
        initPresetOpenslParamsMap();
        setOpenslParams();
    }

    /**
     * Static, so all instances share it, and initParamsMap rewrites the same pairs on each
     * construction. Keys are outer numeric codes; values are params indices or the vendor codes
     * 153 to 156.
     */
    public static final HashMap<Integer, Integer> mMap = new HashMap<Integer, Integer>();

    static {
        MODELS_AECM_LOUDSPEAKER = new HashSet<String>();
        MODELS_AECM_LOUDSPEAKER.add("Nexus 4");
    }

    /**
     * Allocated by loadRatio with length params[VOLUMN_INFO_ARRAY_LEN]; it stays null until then,
     * which saveRatio checks before saving it.
     */
    public int[] mVolumnInfoArray = null;

    /**
     * One row per speaker type (0 earphone, 1 loudspeaker); the columns are the ns, vad and nlp
     * modes that changeSpeakerType copies out.
     */
    public int[][] modeConfig = new int[][]{
            {2, 0, 1},
            {3, 3, 2}
    };

    /**
     * Echo-canceller type per speaker type, indexed by EARPHONE and LOUDSPEAKER; calculateAecMode
     * overwrites both entries during init.
     */
    public int[] aecModeConfig = new int[]{
            0, 0,
    };

    /**
     * Three heat values exchanged through the CSET_HEAT_STAT_RELIC codes and persisted through
     * SdkEnvironment.CONFIG.cpuHeatRelic.
     */
    public int[] cpuHeatStatTable = new int[]{ 0, 0, 0 };

    /**
     * Per-model OpenSL settings that setOpenslParams copies into the SET_OPENSL_* slots of params.
     */
    public class OpenslPreset {
        public int sampleRate;
        public int minBufferSize;
        public int ringBufferSize;
        public int aecDelay;
    }

    public final static String mBuildModel = Build.MODEL;
    /**
     * Keyed by Build.MODEL; initPresetOpenslParamsMap adds no entries, so a lookup finds only what
     * has been put into the map from outside the constructor.
     */
    public final static HashMap<String, OpenslPreset> mPresetOpenslParamsMap = new HashMap<String, OpenslPreset>();

    private void initPresetOpenslParamsMap() {
    }

    /**
     * On a hit this enables OpenSL in params and sets useOpenslPlay; on a miss params keep their
     * defaults. Nothing is marked or sent here, and loadOpenslParams inside loadParams later
     * rewrites SET_OPENSL_ENABLE and useOpenslPlay from SdkEnvironment.CONFIG either way.
     */
    private void setOpenslParams() {
        OpenslPreset preset = mPresetOpenslParamsMap.get(mBuildModel);
        if (preset != null) {
            Logger.logError(TAG, "OpenslParams Preset");
            params[SET_OPENSL_ENABLE] = 1;
            params[SET_OPENSL_SAMPLE_RATE] = preset.sampleRate;
            params[SET_OPENSL_MIN_BUFFER_SIZE] = preset.minBufferSize;
            params[SET_OPENSL_RING_BUFFER_SIZE] = preset.ringBufferSize;
            params[SET_OPENSL_AEC_DELAY] = preset.aecDelay;
            useOpenslPlay = true;
        }
    }

    /**
     * Pairs outer keys with params indices; 153 to 156 map to themselves because
     * setParamsFromIndex treats those codes as special cases.
     */
    private void initParamsMap() {
        mMap.put(5, SYS_DELAY);
        mMap.put(7, FAR_VOLUME_GAIN);
        mMap.put(102, COMFORT_NOISE_DB);
        mMap.put(103, NEAR_MIC_IN_BOOST);
        mMap.put(104, FAR_SPEAKER_OUT_BOOST);
        mMap.put(107, DELAY_FAR_DATA_FOR_AEC);
        mMap.put(108, ADM_PLAY_BLOCK_NUM);
        mMap.put(109, ADM_RECORD_BLOCK_NUM);
        mMap.put(110, AEC_SUPPRESS_FURTHER);
        mMap.put(105, HEADSET_NEAR_MIC_IN_BOOST);
        mMap.put(106, HEADSET_FAR_SPEAKER_OUT_BOOST);
        mMap.put(111, FAR_FILTER_COMPENSATE);
        mMap.put(113, AUDIOTRACK_LOWDELAY_IN_MS);
        mMap.put(117, NEAR_FILTER_COMPENSATE);
        mMap.put(118, EARPHONE_VOLUME_SOFT_ADJUST);
        mMap.put(119, SPEAKER_VOLUME_SOFT_ADJUST);
        mMap.put(13, OPENSL_SYS_DELAY);
        mMap.put(126, NLP_STRESS_CONFIG);
        mMap.put(128, AUDIO_FUNC_SWITCH);
        mMap.put(129, NS_EXTRA_SETTING);
        mMap.put(130, NS_MODEL_STRESS);
        mMap.put(136, AUDIO_MIX_FAR_QUEUE_THRES);
        mMap.put(153, AUDIOTRACK_LOWDELAY_IN_MS_QCOM);
        mMap.put(154, AUDIOTRACK_LOWDELAY_IN_MS_MTK);
        mMap.put(155, ADM_PLAY_BLOCK_NUM_QCOM);
        mMap.put(156, ADM_PLAY_BLOCK_NUM_MTK);
        mMap.put(162, OPUS_MODE_PARAMS);
    }

    /**
     * The statistics object is created before the singleton, and calculateAecMode runs after
     * construction so aecModeConfig reflects CPU and model. init does not call loadParams, so
     * stored values load only when that is called separately; calling init again replaces both
     * objects.
     */
    public static void init(Context con) {
        mAudioStatisticsInstance = new AudioJitterStats(con);
        instance = new AudioParams(con);
        instance.calculateAecMode();
        Logger.logInfo(TAG, "[AudioParams]## init & load ##");
    }

    public static AudioJitterStats getAudioStatisticsManager() {
        return mAudioStatisticsInstance;
    }

    /**
     * Returns null, after logging, when init has not run; callers such as setIntParamToJava test
     * for that.
     */
    public static AudioParams inst() {
        if (instance == null) {
            Logger.logError(TAG, "[AudioParams]inst():audio params is not inited!");
        }
        return instance;
    }

    /**
     * One default per index 0 through 62, in index order, with each trailing comment naming the
     * constant for that slot. Inserting or removing an entry shifts every later slot out of line
     * with its constant.
     */
    public int[] params = new int[]{
            1, // AEC_MODE
            -1, // SYS_DELAY
            -1, // OPENSL_SYS_DELAY
            0, // ERR_CODE
            0, // VOLUMN_INFO_ARRAY_LEN
            127, // AGC_MIC_LEVEL_EARPIECE
            64, // FAR_VOLUME_GAIN
            0, // SPEECH_AMP_EARPIECE
            0, // SPEECH_AMP_LOUDER
            -66, // COMFORT_NOISE_DB
            256, // NEAR_MIC_IN_BOOST
            -1, // SPEAKER_TYPE
            -1, // AUDIO_OUT_ROUTE
            -1, // SYSTEM_VOL
            0, // EXTRA_VOL
            4, // EXTRA_VOL_MAX
            -1, // AGC_MODEL_STRESS
            8738, // NS_MODEL_STRESS
            256, // FAR_SPEAKER_OUT_BOOST
            -1, // COMBINED_VOL
            0, // AUDIOTRACK_LOWDELAY_IN_MS
            0, // DELAY_FAR_DATA_FOR_AEC
            8, // ADM_PLAY_BLOCK_NUM
            8, // ADM_RECORD_BLOCK_NUM
            0, // AEC_SUPPRESS_FURTHER
            0, // HEADSET_NEAR_MIC_IN_BOOST
            0, // HEADSET_FAR_SPEAKER_OUT_BOOST
            -1, // HEADSET_STATUS
            16000, // 28
            109636, // PLAY_PARAMS
            0, // AUDIO_DEVICE_COMMAND
            0, // FAR_FILTER_COMPENSATE
            // opensl play params
            0, // SET_OPENSL_ENABLE
            0, // SET_OPENSL_SAMPLE_RATE
            0, // SET_OPENSL_MIN_BUFFER_SIZE
            0, // SET_OPENSL_RING_BUFFER_SIZE
            0, // SET_OPENSL_AEC_DELAY
            0, // NEAR_FILTER_COMPENSATE
            0, // EARPHONE_VOLUME_SOFT_ADJUST
            0, // SPEAKER_VOLUME_SOFT_ADJUST
            109636, // RECORD_PARAMS
            4385, // NLP_STRESS_CONFIG
            8738, // VAD_STRESS_CONFIG
            -1, // SYSTEM_VOL_MAX
            1, // AUDIO_FUNC_SWITCH
            0, // PAUSE_AUDIO_PROCEDURE
            0, // EQUALIZER_PRESET
            1638403, // NS_EXTRA_SETTING
            0, // USE_AUDIO_HARDWARE_CODEC
            0, // AUDIO_CPU_HEAT_INC_CONFIG
            10, // AUDIO_CPU_HEAT_DEC_CONFIG
            0, // 51
            0, // 52
            0, // 53
            0, // 54
            0, // AUDIO_MIX_FAR_QUEUE_THRES
            3, // OPENSL_STREAM_TYPE
            0, // SET_OPENSL_READ_BLOCK
            0, // SET_OPENSL_SLEEP_TIME
            0, // OPUS_MODE_PARAMS
            -1, // AUDIO_NORM_HISTORY_AMPL
            0, // SET_PLAYING_STATE
            1, // EAR_FEEDBACK_PARAMS
    };

    /**
     * Keys for params indices AGC_MODEL_STRESS onward in order (16, 17, 18); loadDefault and
     * saveDefault walk this array and those indices together, so an extra key would pair with
     * index 19.
     */
    public String[] defaultParamKeys = new String[]{
            // save the device values
            "stored_agc_model_stress",
            "stored_ns_model_stress",
            "stored_far_speaker_out_boost"
    };

    /**
     * Params indices marked since the last resetParamsFlag, with changedParamNum as the fill
     * count; at most NUM_OF_PARAMS marks fit between resets.
     */
    public int[] changedParamIndices = new int[NUM_OF_PARAMS];
    public int changedParamNum = 0;

    /**
     * Persists mVolumnInfoArray through the loadObject and saveObject calls in loadRatio and
     * saveRatio.
     */
    public LorlaTorDataVolInfo mVolumnInfo = new LorlaTorDataVolInfo();

    /**
     * record init aec-delay value.
     * used to restore original setting if lowdelay is wrong setting by server
     */
    public int normalizedInitAecDelay = -1;

    /**
     * Running AEC delay averages as read by loadDelay and loadOpenslDelay; saveDelay and
     * saveOpenslDelay compare new measurements with them and update them, so the load must run on
     * this instance before the save. The string forms are only logged.
     */
    public int i_stored_sys_delay;
    public String str_stored_sys_delay;
    public int i_stored_opensl_sys_delay;
    public String str_stored_opensl_sys_delay;

    /**
     * Set by updateAudioTrackLowDelay and updatePlayBlockNum; once a call with isModelRelated true
     * has been applied, later calls with false are ignored.
     */
    public boolean mLowDelayIsModelRelated = false;
    public boolean mPlayBlockIsModelRelated = false;

    /**
     * A stored first byte is accepted only in 1 to 49; a missing key or a byte outside that range
     * leaves the current block count.
     */
    private void loadAdmPlayBuffer() {
        byte[] bytes = LorlaTorData.inst().get("adm_play_block_num");
        if (bytes != null && bytes[0] > 0 && 50 > bytes[0]) {
            params[ADM_PLAY_BLOCK_NUM] = bytes[0];
        }
    }

    /**
     * Same 1 to 49 rule as loadAdmPlayBuffer, applied to the record block count.
     */
    private void loadAdmRecordBuffer() {
        byte[] bytes = LorlaTorData.inst().get("adm_record_block_num");
        if (bytes != null && bytes[0] > 0 && 50 > bytes[0]) {
            params[ADM_RECORD_BLOCK_NUM] = bytes[0];
        }
    }

    /**
     * The stored value is the normalized delay with the AudioTrack offset still included, and an
     * in-range offset is subtracted here. Example: stored 180 with offset 40 gives SYS_DELAY 140;
     * stored 80 with offset 40 gives 40, below 50, so clearLowDelaySetting restores 80 and sets
     * the offset to 0.
     */
    private void loadDelay() {

        byte[] bytes = LorlaTorData.inst().get("stored_sys_delay");
        if (bytes != null) { //不是第一次读取，读取出上次存储的延时值，并将其存入params[SYS_DELAY]
            str_stored_sys_delay = new String(bytes);
            Logger.logInfo(TAG, "[AEC]Get stored delay param:" + str_stored_sys_delay);

            try {
                // A missing or unparsable value becomes -1, which leaves SYS_DELAY non-positive
                // and lets a server delay through setParamsFromIndex(SYS_DELAY).
                i_stored_sys_delay = Integer.parseInt(str_stored_sys_delay);
            } catch (NumberFormatException e) {
                i_stored_sys_delay = -1;
            }
        } else {
            i_stored_sys_delay = -1;
        }

        params[SYS_DELAY] = i_stored_sys_delay;

        Logger.logDebug(TAG, "[AEC]java: normailized delay is " + params[SYS_DELAY] +
                " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);

        // Recorded before the subtraction so clearLowDelaySetting and updateAudioTrackLowDelay can
        // restore or recompute from the normalized value.
        normalizedInitAecDelay = i_stored_sys_delay;
        if (i_stored_sys_delay > 0 &&
                params[AUDIOTRACK_LOWDELAY_IN_MS] > 0 && params[AUDIOTRACK_LOWDELAY_IN_MS] <= MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS) {
            params[SYS_DELAY] = i_stored_sys_delay - params[AUDIOTRACK_LOWDELAY_IN_MS];
            if (params[SYS_DELAY] < 50) {
                clearLowDelaySetting();
                Logger.logError(TAG, "[AEC]java: with the lowdelay setting, params[SYS_DELAY] is out of range (<50ms), so set params[AUDIOTRACK_LOWDELAY_IN_MS] = 0");
            }
            Logger.logDebug(TAG, "[AEC]java: real delay is " + params[SYS_DELAY] +
                    " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);

        }
    }

    /**
     * A missing or unparsable value gives -1 in params[AUDIO_NORM_HISTORY_AMPL].
     */
    private void loadAudioNormHistoryAmpl() {
        byte[] bytes = LorlaTorData.inst().get("audio_norm_history_ampl");
        int ampl = -1;
        if (bytes != null) {
            String str = new String(bytes);
            Logger.logInfo(TAG, "[AudioNorm]Get stored audionorm ampl param:" + str);

            try {
                ampl = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                ampl = -1;
            }
        }

        params[AUDIO_NORM_HISTORY_AMPL] = ampl;
        Logger.logDebug(TAG, "[AudioNorm]java: stored audionorm ampl is " + params[AUDIO_NORM_HISTORY_AMPL]);
    }

    /**
     * Stores decimal text, the form loadAudioNormHistoryAmpl parses.
     */
    private void saveAudioNormHistoryAmpl() {
        Logger.logDebug(TAG, "[AudioNorm]java: save audionorm ampl is " + params[AUDIO_NORM_HISTORY_AMPL]);
        LorlaTorData.inst().put("audio_norm_history_ampl", Integer.toString(params[AUDIO_NORM_HISTORY_AMPL]).getBytes());
    }

    /**
     * Folds the delay measured in this session into a running average kept in LorlaTorData. A
     * non-positive delay leaves the delay history untouched, but the error code is always written.
     */
    private void saveDelay() {
        // storeAudioParams calls native getAudioParams before this, so SYS_DELAY and ERR_CODE are
        // read after that call.
        int delay = params[SYS_DELAY];
        int errCode = params[ERR_CODE];
        Logger.logInfo(TAG, "[AEC]java: delay is " + delay);
        // AEC Error Code Save
        final int normalCount = 3;
        final int abnormalCount = 3;
        final int interval = 50;

        if (delay > 0) { // is a valid delay parameter, which > 0
            // Adds the offset back so the history holds normalized delays that loadDelay can
            // subtract from; a measured 140 with offset 40 is stored as 180.
            if (params[AUDIOTRACK_LOWDELAY_IN_MS] > 0 && params[AUDIOTRACK_LOWDELAY_IN_MS] <= MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS) {
                delay = params[SYS_DELAY] + params[AUDIOTRACK_LOWDELAY_IN_MS];
                Logger.logDebug(TAG, "[AEC]java: normalized delay is " + delay +
                        " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
            }

            // 本次的延时值属正常延时，存入到sdkdata数据域之中，并更新sdkdata的其他相关数据
            //0. 读取已存储的正常延时值总和
            String str_stored_sys_delay_raw_sum = null;
            // Each missing key reads as "0", so a first save starts from an empty history.
            byte[] bytes = LorlaTorData.inst().get("stored_normal_sys_delay_sum");
            if (bytes != null) {
                str_stored_sys_delay_raw_sum = new String(bytes);
            } else {
                str_stored_sys_delay_raw_sum = "0";
            }

            //1. 读取已存储的正常延时值个数
            String str_stored_normal_count = null;
            bytes = LorlaTorData.inst().get("stored_normal_count");
            if (bytes != null) {
                str_stored_normal_count = new String(bytes);
            } else {
                str_stored_normal_count = "0";
            }

            //2. 读取已存储的异常延时值个数
            String str_stored_abnormal_count = null;
            bytes = LorlaTorData.inst().get("stored_abnormal_count");
            if (bytes != null) {
                str_stored_abnormal_count = new String(bytes);
            } else {
                str_stored_abnormal_count = "0";
            }

            //3. 读取已存储的SDK数据版本
            String str_stored_sdk_data_version = null;
            bytes = LorlaTorData.inst().get("sdk_data_version");
            if (bytes != null) {
                str_stored_sdk_data_version = new String(bytes);
            } else {
                str_stored_sdk_data_version = "0";
            }

            Logger.logInfo(TAG, "[AEC]previous stored data is: "+str_stored_sys_delay+","
                + str_stored_sys_delay_raw_sum+","+str_stored_normal_count+","+str_stored_abnormal_count);

            //更新本次的延时的平均值和个数
            int i_stored_sys_delay_raw_sum;
            int i_stored_normal_count;
            int i_stored_abnormal_count;
            int i_stored_data_version;
            try {
                i_stored_sys_delay_raw_sum = Integer.parseInt(str_stored_sys_delay_raw_sum);
                i_stored_normal_count = Integer.parseInt(str_stored_normal_count);
                i_stored_abnormal_count = Integer.parseInt(str_stored_abnormal_count);
                i_stored_data_version = Integer.parseInt(str_stored_sdk_data_version);
            } catch (NumberFormatException e) {
                i_stored_normal_count = 0;
                i_stored_sys_delay_raw_sum = 0;
                i_stored_sys_delay = 0;
                i_stored_abnormal_count = 0;
                i_stored_data_version = 0;
            }
            //不校验前一次存储的异常延时值。

            if (i_stored_normal_count <= 0) {
                i_stored_normal_count = 0;
                i_stored_sys_delay_raw_sum = 0;
                i_stored_sys_delay = 0;
                i_stored_abnormal_count = 0;
            }

            // data stored by an older SDK version is checked and trimmed first
            if (i_stored_data_version < SDK_DATA_VERSION_20140226 || i_stored_data_version < SDK_DATA_VERSION_20141026) {
                // 校验前一次存储的正常延时值是否正确
                if (i_stored_sys_delay_raw_sum > i_stored_normal_count * 500) {
                    i_stored_normal_count = 0;
                    i_stored_sys_delay_raw_sum = 0;
                } else if (i_stored_normal_count > 2) {
                    i_stored_sys_delay_raw_sum = i_stored_sys_delay_raw_sum * 2 / i_stored_normal_count;
                    i_stored_normal_count = 2;
                }
            }

            // Until three samples are held, every valid delay is averaged in: sum 400 over 2 plus
            // 220 gives 620 over 3, average 206.
            if (i_stored_normal_count < normalCount) {  //当正常延时值个数少于3个时，将本次延时值都存入数据域之中
                i_stored_sys_delay_raw_sum += delay;
                i_stored_normal_count++;
                i_stored_sys_delay = i_stored_sys_delay_raw_sum / i_stored_normal_count;

                i_stored_abnormal_count = 0;
            } else {  // (i_stored_normal_count >= normalCount), 当正常延时值个数等于或大于3个时，先比较本次延时值与上次存储的延时值之差，再决定下一步操作
                if (i_stored_sys_delay - delay < -interval
                        || i_stored_sys_delay - delay > interval) { // 当本次延时值与前一次存储的延时值之差大于50ms时，i_stored_abnormal_count加1；否则i_stored_abnormal_count清零
                    i_stored_abnormal_count++;
                    if (i_stored_abnormal_count > abnormalCount) {  //当异常延时值个数超过3个时，延时值与计数统一清零
                        i_stored_normal_count = 0;
                        i_stored_sys_delay_raw_sum = 0;
                        i_stored_sys_delay = 0;
                        i_stored_abnormal_count = 0;
                    }
                } else {
                    i_stored_abnormal_count = 0;

                    i_stored_sys_delay_raw_sum += delay;
                    i_stored_normal_count++;
                    i_stored_sys_delay = i_stored_sys_delay_raw_sum / i_stored_normal_count;
                }
            }

            //存储数据
            LorlaTorData.inst().put("stored_sys_delay", Integer.toString(i_stored_sys_delay).getBytes());

            str_stored_sys_delay_raw_sum = Integer.toString(i_stored_sys_delay_raw_sum);
            LorlaTorData.inst().put("stored_normal_sys_delay_sum", str_stored_sys_delay_raw_sum.getBytes());

            str_stored_normal_count = Integer.toString(i_stored_normal_count);
            LorlaTorData.inst().put("stored_normal_count", str_stored_normal_count.getBytes());

            str_stored_abnormal_count = Integer.toString(i_stored_abnormal_count);
            LorlaTorData.inst().put("stored_abnormal_count", str_stored_abnormal_count.getBytes());

            // Stamping 110 marks the history as already trimmed for the version test above.
            str_stored_sdk_data_version = Integer.toString(SDK_DATA_VERSION_20141026);
            LorlaTorData.inst().put("sdk_data_version", str_stored_sdk_data_version.getBytes());

            Logger.logInfo(TAG, "[AEC]after update, stored data is: "+i_stored_sys_delay+","
                    + i_stored_sys_delay_raw_sum+","+i_stored_normal_count+","+i_stored_abnormal_count);
        }

        // Written even when the delay is not positive and the history was left alone.
        String str_stored_err_code = Integer.toString(errCode);
        LorlaTorData.inst().put("stored_aec_error_code", str_stored_err_code.getBytes());
    }

    /**
     * Reads the platform low-latency audio feature flag; isLowLatencyInputSupported builds on it.
     */
    private boolean isLowLatencyOutputSupported() {
        return mContext.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    /**
     * Only a positive stored value replaces params[SET_OPENSL_AEC_DELAY]; otherwise the preset or
     * default value stays. The parsed value is kept in i_stored_opensl_sys_delay for
     * saveOpenslDelay.
     */
    private void loadOpenslDelay() {
        byte[] bytes = LorlaTorData.inst().get("stored_opensl_sys_delay");
        if (bytes != null) { //不是第一次读取，读取出上次存储的延时值
            str_stored_opensl_sys_delay = new String(bytes);
            Logger.logInfo(TAG, "[OPENSL-AEC]Get stored opensl delay:" + str_stored_opensl_sys_delay);

            try {
                i_stored_opensl_sys_delay = Integer.parseInt(str_stored_opensl_sys_delay);
            } catch (NumberFormatException e) {
                i_stored_opensl_sys_delay = -1;
            }
        } else {
            i_stored_opensl_sys_delay = -1;
        }

        Logger.logInfo(TAG, "[AEC]load Opensl aec-delay" + i_stored_opensl_sys_delay);
        if (i_stored_opensl_sys_delay > 0) {
            params[SET_OPENSL_AEC_DELAY] = i_stored_opensl_sys_delay;
        }

    }

    /**
     * Copies the three table values into SdkEnvironment.CONFIG and stores them under version 0,
     * the only version loadCpuHeatRelic decodes.
     */
    private void saveCpuHeatRelic() {
        // CPU heat to audio sdkdata info
        String msgRelic = "HeatRelic: Save {";
        for (int i = 0; i < cpuHeatStatTable.length; ++ i) {
            SdkEnvironment.CONFIG.cpuHeatRelic[i] = cpuHeatStatTable[i];
            msgRelic += "0x"+Integer.toHexString(cpuHeatStatTable[i])+", ";
        }
        msgRelic += "} to SdkConfig!";
        SdkEnvironment.CONFIG.cpuHeatVersion = 0;

        Logger.logError("yy-audio", msgRelic);

        // The version is written as a single byte, and loadCpuHeatRelic reads back only bytes[0].
        LorlaTorData.inst().put("cpu_heat_ver", new byte[] { SdkEnvironment.CONFIG.cpuHeatVersion });
        LorlaTorData.inst().put("cpu_heat_relic", SdkEnvironment.CONFIG.intsToBytes(SdkEnvironment.CONFIG.cpuHeatRelic));
    }

    /**
     * Stored values are decoded only when the version byte is 0 and at least 12 bytes exist for
     * the three ints; otherwise the table is filled from whatever
     * SdkEnvironment.CONFIG.cpuHeatRelic already holds. Either way the whole table is overwritten.
     */
    private void loadCpuHeatRelic() {
        byte[] bytes = LorlaTorData.inst().get("cpu_heat_ver");
        if (bytes != null) {
            SdkEnvironment.CONFIG.cpuHeatVersion = bytes[0];
            if (SdkEnvironment.CONFIG.cpuHeatVersion == 0) {
                bytes = LorlaTorData.inst().get("cpu_heat_relic");
                // three int values
                if (bytes != null && bytes.length >= 12) {
                    SdkEnvironment.CONFIG.bytesToInts(bytes, SdkEnvironment.CONFIG.cpuHeatRelic);
                }
            }
        }
        String msgRelic = "HeatRelic: Load {";
        for (int i = 0; i < cpuHeatStatTable.length; ++ i) {
            cpuHeatStatTable[i] = SdkEnvironment.CONFIG.cpuHeatRelic[i];
            msgRelic += "0x"+Integer.toHexString(cpuHeatStatTable[i])+", ";
        }
        msgRelic += "} from SdkConfig!";
        Logger.logError("yy-audio", msgRelic);
    }

    /**
     * Same running-average scheme as saveDelay over its own keys, but with no offset normalization
     * and no version trimming. A delay within 50 does not clear the outlier count, and the history
     * is cleared only when outliers outnumber normal samples: with 3 normal samples, the fourth
     * outlier clears everything.
     */
    private void saveOpenslDelay() {
        // Reads the same SYS_DELAY slot as saveDelay; only the storage keys differ.
        int delay = params[SYS_DELAY];
        int errCode = params[ERR_CODE];
        Logger.logInfo(TAG, "[OPENSL-AEC]save opensl delay is " + delay);
        // AEC Error Code Save
        final int normalCount = 3;
        final int interval = 50;

        if (delay > 0) {
            String str_count = null;
            byte[] bytes = LorlaTorData.inst().get("stored_opensl_normal_sys_delay_sum");
            if (bytes != null) {
                str_count = new String(bytes);
            } else {
                str_count = "0";
            }

            String str_normal_count = null;
            bytes = LorlaTorData.inst().get("stored_opensl_normal_count");
            if (bytes != null) {
                str_normal_count = new String(bytes);
            } else {
                str_normal_count = "0";
            }

            String str_abnormal_count = null;
            bytes = LorlaTorData.inst().get("stored_opensl_abnormal_count");
            if (bytes != null) {
                str_abnormal_count = new String(bytes);
            } else {
                str_abnormal_count = "0";
            }

            Logger.logInfo(TAG, "[OPENSL-AEC]previous stored data is: "+str_stored_opensl_sys_delay+","
                    + str_count+","+str_normal_count+","+str_abnormal_count);

            // i_count holds the sum of delays, not a count.
            int i_count;
            int i_normal_count;
            int i_abnormal_count;
            try {
                i_count = Integer.parseInt(str_count);
                i_normal_count = Integer.parseInt(str_normal_count);
                i_abnormal_count = Integer.parseInt(str_abnormal_count);
            } catch (NumberFormatException e) {
                i_normal_count = 0;
                i_count = 0;
                i_stored_opensl_sys_delay = 0;
                i_abnormal_count = 0;
            }

            if (i_normal_count <= 0) {
                i_normal_count = 0;
                i_count = 0;
                i_stored_opensl_sys_delay = 0;
                i_abnormal_count = 0;
            }

            if (i_normal_count < normalCount) {
                i_count += delay;
                i_normal_count++;
                i_stored_opensl_sys_delay = i_count / i_normal_count;
                i_abnormal_count = 0;
            } else {
                if (i_stored_opensl_sys_delay - delay < -interval
                        || i_stored_opensl_sys_delay - delay > interval) {
                    i_abnormal_count++;
                    if (i_abnormal_count > i_normal_count) { // 50% 延时异常
                        i_normal_count = 0;
                        i_count = 0;
                        i_stored_opensl_sys_delay = 0;
                        i_abnormal_count = 0;
                    }
                } else {
                    i_count += delay;
                    i_normal_count++;
                    i_stored_opensl_sys_delay = i_count / i_normal_count;
                }
            }

            LorlaTorData.inst().put("stored_opensl_sys_delay", Integer.toString(i_stored_opensl_sys_delay).getBytes());

            str_count = Integer.toString(i_count);
            LorlaTorData.inst().put("stored_opensl_normal_sys_delay_sum", str_count.getBytes());

            str_normal_count = Integer.toString(i_normal_count);
            LorlaTorData.inst().put("stored_opensl_normal_count", str_normal_count.getBytes());

            str_abnormal_count = Integer.toString(i_abnormal_count);
            LorlaTorData.inst().put("stored_opensl_abnormal_count", str_abnormal_count.getBytes());

            Logger.logInfo(TAG, "[OPENSL-AEC]after update, stored opensl data is: "+i_stored_opensl_sys_delay+","
                    + i_count+","+i_normal_count+","+i_abnormal_count);
        }

        String str_err = Integer.toString(errCode);
        LorlaTorData.inst().put("stored_opensl_aec_error_code", str_err.getBytes());
    }

    /**
     * The array length is twice the SdkConfig mode, e.g. mode 3 gives 6 entries, and is recorded
     * in params[VOLUMN_INFO_ARRAY_LEN]; a new array is allocated on every load.
     */
    private void loadRatio() {
        // volumnInfoArry
        int audiomode = SdkConfig.getInstance().mode;
        params[VOLUMN_INFO_ARRAY_LEN] = audiomode * 2;
        mVolumnInfoArray = new int[params[VOLUMN_INFO_ARRAY_LEN]];
        mVolumnInfo.loadObject(mVolumnInfoArray);

        String amp = null;

        //AGC mic level
        byte[] bytes = LorlaTorData.inst().get("stored_agc_mic_level_earpiece");
        if (bytes != null) { //不是第一次读取，取为已存值
            amp = new String(bytes);
            Logger.logInfo(TAG, "[AGC]Get stored earpiece mic level param:" + amp);

            try {
                params[AGC_MIC_LEVEL_EARPIECE] = Integer.parseInt(amp);
            } catch (NumberFormatException e) {
                params[AGC_MIC_LEVEL_EARPIECE] = 127;
            }
        } else { //否则，取为预置值
            params[AGC_MIC_LEVEL_EARPIECE] = 127;
        }

        // The floor of 105 applies to stored and default values alike.
        if (params[AGC_MIC_LEVEL_EARPIECE] < 105) {
            params[AGC_MIC_LEVEL_EARPIECE] = 105;
            Logger.logInfo(TAG, "[AGC]set earpiece mic level param as lowest: 105 (peek -9DB)");
        }

        //PLAY SPEECH AMP EARPIECE
        bytes = LorlaTorData.inst().get("stored_speech_amp_earpiece");
        if (bytes != null) { //not first time
            amp = new String(bytes);
            Logger.logInfo(TAG, "[AGC]Get stored speechAmpEarpiece:" + amp);

            try {
                params[SPEECH_AMP_EARPIECE] = Integer.parseInt(amp);
            } catch (NumberFormatException e) {
                params[SPEECH_AMP_EARPIECE] = 0;
            }
        } else { //否则，取为预置值
            params[SPEECH_AMP_EARPIECE] = 0;
        }

        //PLAY SPEECH AMP LOUDER
        bytes = LorlaTorData.inst().get("stored_speech_amp_louder");
        if (bytes != null) {
            amp = new String(bytes);
            Logger.logInfo(TAG, "[AGC]Get stored speechAmpLouder:" + amp);

            try {
                params[SPEECH_AMP_LOUDER] = Integer.parseInt(amp);
            } catch (NumberFormatException e) {
                params[SPEECH_AMP_LOUDER] = 0;
            }
        } else { //否则，取为预置值
            params[SPEECH_AMP_LOUDER] = 0;
        }


    }

    /**
     * Writes blended values rather than the raw session values, so one unusual session moves a
     * stored level only part of the way.
     */
    private void saveRatio() {
        if (mVolumnInfoArray != null) {
            mVolumnInfo.saveObject(mVolumnInfoArray);
        }

        String storedAmp = null;
        int iStoredAmp = 0;

        //AGC mic level
        final int MUST_PEEK_SCALE = 127;

        //一次读取后对此段区间上的值，取平均
        byte[] bytes = LorlaTorData.inst().get("stored_agc_mic_level_earpiece");
        if (bytes != null) { //not first time
            storedAmp = new String(bytes);
        } else {
            storedAmp = "0";
        }

        Logger.logInfo(TAG, "[AGC]previous stored earpiece agc mic level is: " + storedAmp);

        try {
            iStoredAmp = Integer.parseInt(storedAmp);
        } catch (NumberFormatException e) {
            iStoredAmp = 0;
        }

        // A previous level outside 127 to 255, including the "0" used when nothing is stored, is
        // replaced by the session value; inside that range the two are averaged, e.g. 130 and 120
        // give 125.
        if (iStoredAmp >= MUST_PEEK_SCALE && iStoredAmp <= 255) {
            iStoredAmp = (iStoredAmp + params[AGC_MIC_LEVEL_EARPIECE]) / 2;
        } else {
            iStoredAmp = params[AGC_MIC_LEVEL_EARPIECE];
        }
        storedAmp = Integer.toString(iStoredAmp);
        LorlaTorData.inst().put("stored_agc_mic_level_earpiece", storedAmp.getBytes());

        Logger.logInfo(TAG, "[AGC]now stored earpiece agc mic level is: " + storedAmp);

        //PLAY SPEECH AMP EARPIECE
        bytes = LorlaTorData.inst().get("stored_speech_amp_earpiece");
        if (bytes != null) { //not first time
            storedAmp = new String(bytes);
        } else {
            storedAmp = "0";
        }

        Logger.logInfo(TAG, "[AGC]previous stored_speech_amp_earpiece is: " + storedAmp);

        // An unparsable previous value becomes the session value, so the average below equals it.
        try {
            iStoredAmp = Integer.parseInt(storedAmp);
        } catch (NumberFormatException e) {
            iStoredAmp = params[SPEECH_AMP_EARPIECE];
        }

        // Always averaged with the previous value, even a missing one read as 0: a first save with
        // session amplitude 40 stores 20.
        iStoredAmp = (iStoredAmp + params[SPEECH_AMP_EARPIECE]) / 2;
        storedAmp = Integer.toString(iStoredAmp);
        LorlaTorData.inst().put("stored_speech_amp_earpiece", storedAmp.getBytes());

        Logger.logInfo(TAG, "[AGC]now stored_speech_amp_earpiece is: " + storedAmp);

        //PLAY SPEECH AMP LOUDER
        bytes = LorlaTorData.inst().get("stored_speech_amp_louder");
        if (bytes != null) { //not first time
            storedAmp = new String(bytes);
        } else {
            storedAmp = "0";
        }

        Logger.logInfo(TAG, "[AGC]previous stored_speech_amp_louder is: " + storedAmp);

        try {
            iStoredAmp = Integer.parseInt(storedAmp);
        } catch (NumberFormatException e) {
            iStoredAmp = params[SPEECH_AMP_LOUDER];
        }

        iStoredAmp = (iStoredAmp + params[SPEECH_AMP_LOUDER]) / 2;
        storedAmp = Integer.toString(iStoredAmp);
        LorlaTorData.inst().put("stored_speech_amp_louder", storedAmp.getBytes());

        Logger.logInfo(TAG, "[AGC]now stored_speech_amp_louder is: " + storedAmp);
    }

    /**
     * Stored values are parsed without a catch, so a non-integer entry throws
     * NumberFormatException out of this method. The current speaker type is then re-applied so a
     * changed mode reaches params and native code.
     */
    private void loadAecMode() {
        byte[] bytes = LorlaTorData.inst().get("aecModeEarphone");
        if (bytes != null) {
            aecModeConfig[0] = Integer.parseInt(new String(bytes));
        }

        bytes = LorlaTorData.inst().get("aecModeLoudspeaker");
        if (bytes != null) {
            aecModeConfig[1] = Integer.parseInt(new String(bytes));
        }

        if (params[SPEAKER_TYPE] != -1) {
            changeSpeakerType(params[SPEAKER_TYPE]);
        }
    }

    /**
     * Stores both entries as decimal text, the form loadAecMode parses.
     */
    private void saveAecMode() {
        LorlaTorData.inst().put("aecModeEarphone", Integer.toString(aecModeConfig[0]).getBytes());
        LorlaTorData.inst().put("aecModeLoudspeaker", Integer.toString(aecModeConfig[1]).getBytes());
    }

    /**
     * Single-core devices below MAX_CPU_FREQ_LIMIT get AECTYPE_WEBRTC_AECM on both entries and
     * others AECTYPE_WEBRTC_AEC; listed models then switch only the loudspeaker entry to AECM.
     * Only aecModeConfig changes; params[AEC_MODE] follows on the next changeSpeakerType.
     */
    private void calculateAecMode() {
        if (SystemUtils.isSingleCore() && SystemUtils.readMaxCpuFreq() < MAX_CPU_FREQ_LIMIT) {
            aecModeConfig[0] = AECTYPE_WEBRTC_AECM;
            aecModeConfig[1] = AECTYPE_WEBRTC_AECM;
        } else {
            aecModeConfig[0] = AECTYPE_WEBRTC_AEC;
            aecModeConfig[1] = AECTYPE_WEBRTC_AEC;
        }
        if (MODELS_AECM_LOUDSPEAKER.contains(Build.MODEL)) {
            aecModeConfig[1] = AECTYPE_WEBRTC_AECM;
        }
    }

    /**
     * Relies on AGC_MODEL_STRESS, NS_MODEL_STRESS and FAR_SPEAKER_OUT_BOOST being the consecutive
     * indices 16 to 18 in defaultParamKeys order; a stored non-integer throws
     * NumberFormatException.
     */
    private void loadDefault() {
        for (int i = AGC_MODEL_STRESS; i < AGC_MODEL_STRESS + defaultParamKeys.length; ++i) {
            byte[] bytes = LorlaTorData.inst().get(defaultParamKeys[i - AGC_MODEL_STRESS]);
            if (bytes != null) {
                params[i] = Integer.parseInt(new String(bytes));
                Logger.logInfo(TAG, "[LOAD DEFAULT PARAMS]" + defaultParamKeys[i - AGC_MODEL_STRESS] + " is: " + params[i]);
            }
        }
    }

    /**
     * Writes the three slots every time, so after the first save loadDefault overrides their
     * initializer defaults.
     */
    private void saveDefault() {
        for (int i = AGC_MODEL_STRESS; i < AGC_MODEL_STRESS + defaultParamKeys.length; ++i) {
            LorlaTorData.inst().put(defaultParamKeys[i - AGC_MODEL_STRESS], Integer.toString(params[i]).getBytes());
            Logger.logInfo(TAG, "[SAVE DEFAULT PARAMS]" + defaultParamKeys[i - AGC_MODEL_STRESS] + " is: " + params[i]);
        }
    }

    /**
     * Any current offset is undone first, restoring the normalized delay, and then the new one is
     * applied. Example: offset 40, normalized 180, new value 30 gives SYS_DELAY 150; new value 0
     * or 120 leaves offset 0 and SYS_DELAY 180.
     */
    private synchronized void updateAudioTrackLowDelay(int lowDelay, boolean isModelRelated) {
        // Once a call with isModelRelated true has set the flag, calls with false return here
        // untouched; a true call always proceeds.
        if (!isModelRelated && mLowDelayIsModelRelated) {
            return;
        }

        Logger.logDebug(TAG, "[AEC]Get AUDIOTRACK_LOWDELAY_IN_MS parameter from server:" + lowDelay
                + " while previous value is " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
        if (params[AUDIOTRACK_LOWDELAY_IN_MS] > 0) { //reset params[SYS_DELAY] to init value
            clearLowDelaySetting();
        }
        if (lowDelay > 0 && lowDelay <= MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS) {
            params[AUDIOTRACK_LOWDELAY_IN_MS] = lowDelay;
            if (normalizedInitAecDelay > 0) {
                params[SYS_DELAY] = normalizedInitAecDelay - params[AUDIOTRACK_LOWDELAY_IN_MS];
                if (params[SYS_DELAY] < 50) {
                    clearLowDelaySetting();
                    Logger.logError(TAG, "[AEC]java: with the lowdelay setting, params[SYS_DELAY] is out of range (<50ms), so set params[AUDIOTRACK_LOWDELAY_IN_MS] = 0");
                }
                Logger.logDebug(TAG, "[AEC]java: real delay is " + params[SYS_DELAY] +
                        " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
            }
        } else {
            Logger.logError(TAG, "[AEC]java: AUDIOTRACK_LOWDELAY_IN_MS is out of range, reset to 0");
        }

        // SYS_DELAY is marked even when nothing changed, while AUDIOTRACK_LOWDELAY_IN_MS is not
        // marked; setParamsFromIndex sends the list afterwards.
        markParamsChanged(SYS_DELAY);
        mLowDelayIsModelRelated = isModelRelated;
    }

    /**
     * The value is taken as given; the 1 to 49 bound in loadAdmPlayBuffer applies only to stored
     * values.
     */
    private synchronized void updatePlayBlockNum(int playBufferBlockNum, boolean isModelRelated) {
        if (!isModelRelated && mPlayBlockIsModelRelated) {
            return;
        }

        params[ADM_PLAY_BLOCK_NUM] = playBufferBlockNum;
        markParamsChanged(ADM_PLAY_BLOCK_NUM);
        mPlayBlockIsModelRelated = isModelRelated;
    }

    /**
     * Static read path keyed by the CGET and heat codes; an unknown code returns defaultValue.
     * instance and mAudioStatisticsInstance are used without null checks, so init must have run.
     */
    public static int getIntParamFromJava(int intType, int defaultValue) {
        int retInt = defaultValue;
        switch (intType) {
            case CGET_PLAY_BUFFER_JITTER: {
                // Report then reset, so each read covers the interval since the previous read of
                // the same code.
                retInt = mAudioStatisticsInstance.playJitter.report();
                mAudioStatisticsInstance.playJitter.reset();
                break;
            }
            case CGET_RECORD_BUFFER_JITTER: {
                retInt = mAudioStatisticsInstance.recordJitter.report();
                mAudioStatisticsInstance.recordJitter.reset();
                break;
            }
            case CGET_AUDIOTRACK_LOWDELAY_IN_MS: {
                retInt = instance.params[AUDIOTRACK_LOWDELAY_IN_MS];
                break;
            }
            case CGET_AUDIO_TRACK_STATIC: {
                AudioJitterStats.TrackStat mTrackStat = mAudioStatisticsInstance.trackStat;
                // Both counters are clamped to 16 bits, then sum goes to the high half and count
                // to the low half: sum 300 and count 12 give 300 * 65536 + 12 = 19660812. A sum
                // above 32767 sets the sign bit, so the packed result is negative.
                if (mTrackStat.count > 65535) {
                    mTrackStat.count = 65535;
                }
                if (mTrackStat.sum > 65535) {
                    mTrackStat.sum = 65535;
                }
                retInt = (mTrackStat.sum << 16) + mTrackStat.count;
                Logger.logDebug("AudioStatistics", "AudioTrackBufferStatic left0:" + mTrackStat.count + ",left20:" + mTrackStat.sum);
                // Both counters are cleared after each read.
                mTrackStat.count = 0;
                mTrackStat.sum = 0;
                break;
            }

            case CSET_HEAT_STAT_RELIC_HEAT_0: {
                retInt = instance.cpuHeatStatTable[0];
                break;
            }

            case CSET_HEAT_STAT_RELIC_HEAT_1: {
                retInt = instance.cpuHeatStatTable[1];
                break;
            }

            case CSET_HEAT_STAT_RELIC_HEAT_2: {
                retInt = instance.cpuHeatStatTable[2];
                break;
            }

        }
        return retInt;
    }

    public int getAudioEnableTrafficShaperFromJava() {
        return 0;
    }

    /**
     * Static write path keyed by CSET codes; it returns -1 for unknown codes, for
     * CSET_PREPARE_FOR_PLAY, and for the stream-type code when no AudioDeviceManager instance
     * exists.
     */
    public static int setIntParamToJava(final int intType, final int value) {
        int retInt = -1;
        Logger.logDebug(TAG, "setIntParamToJava(" + intType + ", " + value + ")");
        AudioDeviceManager ins = AudioDeviceManager.getInstance();
        switch (intType) {
            case CSET_OPENSL_PLAYING: {
                Logger.logDebug(TAG, "CSET Opensl Playing :" + value);
                // Looping follows value > 0, and value is returned even when no controller is
                // available.
                if(ins != null) {
                    AudioPlayConfig apc = AudioDeviceManager.playDeviceController;
                    if (apc != null) {
                        apc.setLooping(value > 0);
                    }
                }
                retInt = value;
                break;
            }
            case CSET_OPENSL_PLAY_STREAM_TYPE: {
                if(ins != null) {
                    // playDeviceController is used here without a null test, so this path needs
                    // the controller set whenever the manager instance exists.
                    AudioPlayConfig apc = AudioDeviceManager.playDeviceController;
                    apc.routeChanges = value;
                    Logger.logDebug("AudioPlayConfig", "Using OpenSL play, change speaker type");
                    AudioParams ap = AudioParams.inst();
                    // The route is stored in every case, but channels, stream type and sample rate
                    // are pushed only while OpenSL play is in use, each write under apc.lock.
                    if (ap != null && ap.isUsingOpenslPlay()) {
                        synchronized (apc.lock) {
                            apc.channels = 12;
                        }
                        int streamType = apc.routeChanges;
                        synchronized (apc.lock) {
                            // Only stream types 0, 2, 3 and 6 are accepted; any other leaves
                            // apc.streamType as it was.
                            if (streamType != 0 && streamType != 6 && streamType != 2 && streamType != 3) {
                                Logger.logError("AudioPlayConfig",
                                        "setPlayStream(" + streamType + ") not supported, setting back to " + apc.streamType);
                            } else {
                                apc.streamType = streamType;
                            }
                        }
                        // Takes the rate set by loadOpenslParams or setOpenslParams; anything
                        // other than 8000, 16000, 44100 or 48000, including an unset 0, keeps the
                        // controller's current rate.
                        int sam = ap.getOpenslPlaySampleRate();
                        synchronized (apc.lock) {
                            if (sam != 8000 && sam != 16000 && sam != 44100 && sam != 48000) {
                                Logger.logError("AudioPlayConfig",
                                        "setPlaySampleRate parameter " + sam + " not supported, setting back to : " + apc.sampleRate);
                            } else {
                                apc.sampleRate = sam;
                            }
                        }
                    }
                    // Returns the route value just stored, whether or not OpenSL play is active.
                    retInt = apc.routeChanges;
                }
                break;
            }  // end case CSET_OPENSL_PLAY_STREAM_TYPE
            case CSET_PREPARE_FOR_PLAY:
                Logger.logDebug(TAG, "CSET_PREPARE_FOR_PLAY");
                break;
            case CSET_HEAT_STAT_RELIC_HEAT_0: {
                // Stores the raw value and echoes it back, or returns 0 when init has not run. The
                // log splits it into high and low 16 bits, so 0x00030010 logs as 3/16.
                AudioParams ap = instance;
                if (ap != null) {
                    ap.cpuHeatStatTable[0] = value;
                    retInt = ap.cpuHeatStatTable[0];
                } else {
                    retInt = 0;
                }
                Logger.logDebug(TAG, "CSET_HEAT_STAT_RELIC: Heat 0: " + (value >>> 16) + "/" + (value & 0xFFFF));
                break;
            }
            case CSET_HEAT_STAT_RELIC_HEAT_1: {
                AudioParams ap = instance;
                if (ap != null) {
                    ap.cpuHeatStatTable[1] = value;
                    retInt = ap.cpuHeatStatTable[1];
                } else {
                    retInt = 0;
                }
                Logger.logDebug(TAG, "CSET_HEAT_STAT_RELIC: Heat 1: " + (value >>> 16) + "/" + (value & 0xFFFF));
                break;
            }
            case CSET_HEAT_STAT_RELIC_HEAT_2: {
                AudioParams ap = instance;
                if (ap != null) {
                    ap.cpuHeatStatTable[2] = value;
                    retInt = ap.cpuHeatStatTable[2];
                } else {
                    retInt = 0;
                }
                Logger.logDebug(TAG, "CSET_HEAT_STAT_RELIC: Heat 2: " + (value >>> 16) + "/" + (value & 0xFFFF));
                break;
            }
            default: {
                break;
            }
        }
        return retInt;
    }

    /**
     * 从SdkEnvironment配置中加载舒适噪声级别
     */
    private void loadComfortNoiseDB() {
        // Runs last in loadParams, so it replaces the -66 initializer default on every load.
        params[COMFORT_NOISE_DB] = SdkEnvironment.CONFIG.reservedByte0;
    }

    /**
     * True only on API 21 or later, with the low-latency feature present, and when the lowercase
     * model does not contain the excluded substring.
     */
    public boolean isLowLatencyInputSupported() {

        String model = Build.MODEL.toLowerCase();
        String brand = Build.BRAND.toLowerCase();

        return
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) &&
                        isLowLatencyOutputSupported() &&
                        model.indexOf("sm-a217f") == -1;
    }

    /**
     * Returns 44100 below API 17, when the property is missing or unparsable, or when it is not
     * one of 8000, 16000, 44100 or 48000.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getNativeSampleRate() {
        int nRet = 44100;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            try {
                nRet = Integer.valueOf(sampleRateStr);
            } catch (Exception e) {
                Logger.logWarnWithThrowable(TAG, "opensl parse native sample rate failed", e);
            }
            if (nRet != 8000 && nRet != 16000 && nRet != 44100 && nRet != 48000) { //unsupport sample rate
                nRet = 44100;
            }
        }
        Logger.logWarn(TAG, "getNativeSampleRate: " + nRet);
        return nRet;
    }

    /**
     * Starts from sampleRate / 50, which is 20 ms of frames (960 at 48000); a readable positive
     * property replaces it, while a parse failure or non-positive value keeps or restores the 20
     * ms figure. sampleRate must be at least 50 for that fallback to be non-zero.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getNativeMinBufSizeInFrame(int sampleRate) {
        int nRet = sampleRate / 50;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            String bufsizeStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            try {
                nRet = Integer.valueOf(bufsizeStr);
            } catch (Exception e) {
                Logger.logWarnWithThrowable(TAG, "opensl parse native buffer failed", e);
            }
            if (nRet <= 0) {
                nRet = sampleRate / 50; //20ms
            }
        }
        return nRet;
    }

    /**
     * Rounds the native buffer up to whole 20 ms blocks and returns the count in 10 ms units. At
     * 48000, 240 frames give 1 block returned as 2, and 1200 frames give 2 blocks returned as 4; a
     * sampleRate below 50 divides by zero.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getNativeMinBufSizeIn10ms(int sampleRate) {
        int nativeNumFrames = getNativeMinBufSizeInFrame(sampleRate);
        int alignedBlocks = 2 * (nativeNumFrames / (sampleRate / 50) + ((nativeNumFrames % (sampleRate / 50)) == 0 ? 0 : 1));
        Logger.logWarn(TAG, "getNativeMinBufferSize: " + nativeNumFrames + "(frames), align to 20ms: " + alignedBlocks * 10 + "(ms)");
        return alignedBlocks;
    }

    /**
     * Driven by SdkEnvironment.CONFIG: openslPlayParam0 above 0 enables OpenSL play, param1 is the
     * rate in thousands, and param2 and param3 are buffer lengths in 10 ms steps. It writes params
     * and useOpenslPlay but marks nothing; loadParams, which marks every index, sends the result.
     */
    public void loadOpenslParams() {
        if (SdkEnvironment.CONFIG.openslPlayParam0 > 0) {
            params[SET_OPENSL_ENABLE] = 1;
            params[SET_OPENSL_READ_BLOCK] = SdkEnvironment.CONFIG.openslPlayParam4;
            params[SET_OPENSL_SLEEP_TIME] = SdkEnvironment.CONFIG.openslPlayParam5;
            // sample rate
            int sampleRate = SdkEnvironment.CONFIG.openslPlayParam1 * 1000;
            switch (sampleRate) {
                case 88000:
                case 44000:
                case 22000:
                case 11000:
                    // 11000, 22000, 44000 and 88000 become 11025, 22050, 44100 and 88200 by adding
                    // one 440th; any rate not listed falls back to getNativeSampleRate.
                    sampleRate += sampleRate / 440; // 11k,22k,44k,88k -> 11.025k,22.05k,44.1k,88.2k
                    break;
                case 8000:
                case 16000:
                case 48000:
                case 96000:
                    break;
                default:
                    sampleRate = getNativeSampleRate();
                    break;
            }
            params[SET_OPENSL_SAMPLE_RATE] = sampleRate;
            // minimum
            int minBufferSize = SdkEnvironment.CONFIG.openslPlayParam2 * sampleRate / 100;
            int blockSize = getNativeMinBufSizeInFrame(sampleRate);
            if (minBufferSize >= blockSize) {
                blockSize = minBufferSize;
            }
            int channelCount = 1;
            if (AudioDeviceManager.getInstance() != null) {
                channelCount = AudioDeviceManager.playDeviceController.channelCount();
            }
            // The stored minimum is twice the block times the channel count: 1920 frames with 2
            // channels gives 7680.
            minBufferSize = blockSize * 2;
            params[SET_OPENSL_MIN_BUFFER_SIZE] = minBufferSize * channelCount;
            // ring buffer
            int ringBufferSize = SdkEnvironment.CONFIG.openslPlayParam3 * sampleRate / 100;
            if (ringBufferSize < minBufferSize) {
                ringBufferSize = minBufferSize;
            }
            params[SET_OPENSL_RING_BUFFER_SIZE] = ringBufferSize * 2 * channelCount;
            // earback usb audio input throttle
            params[EAR_FEEDBACK_PARAMS] = SdkEnvironment.CONFIG.earFeedbackParams;

            // change flag
            useOpenslPlay = true;
            Logger.logError(TAG, "OpenslParams init from SdkEnvironment.CONFIG: "
                + sampleRate
                + "," + params[SET_OPENSL_MIN_BUFFER_SIZE]
                + "," + params[SET_OPENSL_RING_BUFFER_SIZE]
                + ", EAR_FEEDBACK_PARAMS:" + params[EAR_FEEDBACK_PARAMS]);
        } else {
            // With param0 not positive, OpenSL play is turned off even if setOpenslParams enabled
            // it from a preset.
            params[SET_OPENSL_ENABLE] = 0;
            useOpenslPlay = false;
        }
    }

    /**
     * Every index is marked first so the single notify at the end sends the whole table, including
     * values the load helpers set. Order counts: loadDelay uses whatever AUDIOTRACK_LOWDELAY_IN_MS
     * params already holds, and loadComfortNoiseDB runs last.
     */
    public synchronized void loadParams() {
        if (LorlaTorData.inst() == null) {
            Logger.logError(TAG, "LorlaTorData not initialized.");
        }

        resetParamsFlag();

        for (int j = 0; j < params.length; j++) {
            markParamsChanged(j);
        }

        loadRatio();
        loadDelay();
        loadAdmPlayBuffer();
        loadAdmRecordBuffer();
        loadOpenslParams();
        loadOpenslDelay();
        loadCpuHeatRelic();
        loadAudioNormHistoryAmpl();
        loadComfortNoiseDB();

        //开启低音抑制
        if (SdkConfig.getInstance().lowVoiceSuppression) {
            Logger.logInfo(TAG, "[AGC] java enable LowVoiceSuppression");
            enableLowVoiceSuppression();
        } else {
            Logger.logInfo(TAG, "[AGC] java disable LowVoiceSuppression");
            disableLowVoiceSuppression();
        }
        Logger.logInfo(TAG, "[AEC]Set preset system delay value:" + params[SYS_DELAY]
                + "dataChanged:" + changedParamIndices);

        notifyAudioParamsChanged();
    }

    /**
     * Marks five indices and calls native getAudioParams before any save helper reads params;
     * useOpenslPlay decides which delay history is updated. Nothing is sent back through
     * setAudioParams here, and the marks stay until the next reset.
     */
    public synchronized void storeAudioParams() {
        resetParamsFlag();
        markParamsChanged(VOLUMN_INFO_ARRAY_LEN);
        markParamsChanged(AGC_MIC_LEVEL_EARPIECE);
        markParamsChanged(SPEECH_AMP_EARPIECE);
        markParamsChanged(SPEECH_AMP_LOUDER);

        markParamsChanged(OPENSL_STREAM_TYPE);

        getAudioParams();

        if (useOpenslPlay) {
            Logger.logDebug(TAG, "useOpenslPlay,save delay");
            saveOpenslDelay();
        } else {
            saveDelay();
        }
        saveRatio();
        saveAecMode();
        saveCpuHeatRelic();
        saveAudioNormHistoryAmpl();
    }

    public boolean mIsAdjustingExtraVol = false;

    /**
     * Leaves extra-volume mode and zeroes the extra level, so the combined volume equals the
     * system volume. COMBINED_VOL is marked and sent on every call, the other three only when they
     * change.
     */
    public synchronized void changeSystemVol(int current, int max) {
        mIsAdjustingExtraVol = false;
        resetParamsFlag();
        if (params[SYSTEM_VOL] != current) {
            params[SYSTEM_VOL] = current;
            markParamsChanged(SYSTEM_VOL);
        }

        if (params[EXTRA_VOL] != 0) {
            params[EXTRA_VOL] = 0;
            markParamsChanged(EXTRA_VOL);
        }

        if (params[SYSTEM_VOL_MAX] != max) {
            params[SYSTEM_VOL_MAX] = max;
            markParamsChanged(SYSTEM_VOL_MAX);
        }

        params[COMBINED_VOL] = params[SYSTEM_VOL] + params[EXTRA_VOL];
        markParamsChanged(COMBINED_VOL);
        notifyAudioParamsChanged();
    }

    /**
     * Sends only when the extra level was non-zero.
     */
    public synchronized void resetExtraVol() {
        resetParamsFlag();
        if (params[EXTRA_VOL] != 0) {
            params[EXTRA_VOL] = 0;
            markParamsChanged(EXTRA_VOL);
            notifyAudioParamsChanged();
        }
    }

    /**
     * streamOrdinal is the requested system level and volume the maximum. Increases past the
     * maximum go to an extra level capped at EXTRA_VOL_MAX, and the first increase at the maximum
     * only enters that mode. Example: max 15, system 15, extra 0: one increase sends nothing, the
     * next makes extra 1 and combined 16. Returns the resulting extra level.
     */
    public synchronized int adjustVolume(int streamOrdinal, int volume, boolean increase, boolean adjust) {
        resetParamsFlag();
        int[] _p = params;
        int current = _p[SYSTEM_VOL];
        int currentExtra = _p[EXTRA_VOL];
        int max = volume;

        int targetCurrent = streamOrdinal;
        int targetExtra;

        // A new maximum is stored and sent at once, and extra-volume mode ends with the extra
        // level reset to 0.
        if(_p[SYSTEM_VOL_MAX] != volume) {   // max volume changed
            _p[SYSTEM_VOL_MAX] = volume;
            markParamsChanged(SYSTEM_VOL_MAX);
            targetExtra = 0;
            mIsAdjustingExtraVol = false;
            notifyAudioParamsChanged();
        } else {
            targetExtra = currentExtra;
        }

        // A non-adjusting call clamps the requested level to 0 through max and leaves the extra
        // level unchanged.
        if (!adjust) { // local value
            if (targetCurrent <= max) {
                targetCurrent = targetCurrent < 0 ? 0 : targetCurrent;
            } else {
                targetCurrent = max;
            }
        } else if (increase) { // inc
            if (mIsAdjustingExtraVol) {
                if (++targetExtra > params[EXTRA_VOL_MAX]) {
                    targetExtra = params[EXTRA_VOL_MAX];
                }
            } else {
                if (targetCurrent >= max) {
                    mIsAdjustingExtraVol = true;
                }
                targetExtra = 0;
            }
        } else { // dec
            if (mIsAdjustingExtraVol) {
                // A decrease at extra 0 leaves extra-volume mode, so the next decrease acts on the
                // system level.
                if (--targetExtra < 0) {
                    targetExtra = 0;
                    mIsAdjustingExtraVol = false;
                }
            } else {
                if (targetCurrent <= 0) {
                    targetCurrent = 0;
                }
                targetExtra = 0;
            }
        }

        // Two notifies: the first sends COMBINED_VOL while SYSTEM_VOL and EXTRA_VOL in params
        // still hold the old values, and the second sends those two after they are written.
        if (current != targetCurrent || currentExtra != targetExtra) {
            params[COMBINED_VOL] = targetCurrent + targetExtra;
            markParamsChanged(COMBINED_VOL);
            notifyAudioParamsChanged();

            //set system volume
            params[SYSTEM_VOL] = targetCurrent;
            params[EXTRA_VOL] = targetExtra;
            markParamsChanged(SYSTEM_VOL);
            markParamsChanged(EXTRA_VOL);
            notifyAudioParamsChanged();
        }
        return params[EXTRA_VOL];
    }

    public int getExtraVol() {
        return params[EXTRA_VOL];
    }

    public int getExtraVolMax() {
        return params[EXTRA_VOL_MAX];
    }

    public int getSystemVol() {
        return params[SYSTEM_VOL];
    }

    public void setUseOpenslPlay(boolean useOpenslPlay) {
        this.useOpenslPlay = useOpenslPlay;
    }

    public boolean isUsingOpenslPlay() {
        return useOpenslPlay;
    }

    public void setUseOpenslRecord(boolean flag) {
        this.useOpenslRecord = flag;
    }

    public boolean isUsingOpenslRecord() {
        return useOpenslRecord;
    }

    public int getOpenslPlaySampleRate() {
        return params[SET_OPENSL_SAMPLE_RATE];
    }

    /**
     * Not synchronized and does not clear the list first, so any indices still marked are sent
     * together with OPENSL_STREAM_TYPE.
     */
    public void setOpenslStreamType(int type) {
        if (params[OPENSL_STREAM_TYPE] != type) {
            params[OPENSL_STREAM_TYPE] = type;
            markParamsChanged(OPENSL_STREAM_TYPE);
            notifyAudioParamsChanged();
        }
    }

    /**
     * type must be 0 or 1, the bounds of aecModeConfig and modeConfig. The ns, vad and nlp modes
     * are reloaded only when AEC_MODE changes and becomes 1, e.g. the loudspeaker row gives 3, 3
     * and 2. Sends only when something changed, and returns the AEC mode.
     */
    public synchronized int changeSpeakerType(int type) {
        resetParamsFlag();
        boolean changed = false;

        int aecMode = aecModeConfig[type];
        if (aecMode != params[AEC_MODE]) {
            params[AEC_MODE] = aecMode;
            markParamsChanged(AEC_MODE);
            changed = true;

            if (params[AEC_MODE] == 1) {
                nsMode = modeConfig[type][0];
                vadMode = modeConfig[type][1];
                nlpMode = modeConfig[type][2];
            }
        }

        if (type != params[SPEAKER_TYPE]) {
            params[SPEAKER_TYPE] = type;
            markParamsChanged(SPEAKER_TYPE);
            changed = true;
        }

        Logger.logInfo(TAG, "speaker type change: aecMode="
                + params[AEC_MODE] + ",speakerType="
                + params[SPEAKER_TYPE]);
        if (changed) {
            notifyAudioParamsChanged();
        }
        return params[AEC_MODE];
    }

    public synchronized void changeAudioOutRoute(int type) {
        resetParamsFlag();
        if (type != params[AUDIO_OUT_ROUTE]) {
            params[AUDIO_OUT_ROUTE] = type;
            markParamsChanged(AUDIO_OUT_ROUTE);
            notifyAudioParamsChanged();
        }
    }

    public int getAudioOutRoute() {
        return params[AUDIO_OUT_ROUTE];
    }

    /**
     * An invalid mode falls back to AEC for the earphone and AECM for the loudspeaker. When
     * speakerType is the active type, changeSpeakerType applies the new mode at once.
     */
    public synchronized void setAecModeConfig(int speakerType, int aecMode) {
        if (aecMode != AECTYPE_WEBRTC_AEC && aecMode != AECTYPE_WEBRTC_AECM) {
            Logger.logInfo(TAG, "invalid aecMode value, now set to default: earphone = AEC, loudspeaker = AECM");
            aecMode = speakerType == EARPHONE ? AECTYPE_WEBRTC_AEC : AECTYPE_WEBRTC_AECM;
        }
        Logger.logInfo(TAG, "setAecModeConfig speakerType=" + speakerType
                + ",aecMode=" + aecMode);
        aecModeConfig[speakerType] = aecMode;
        if (speakerType == params[SPEAKER_TYPE]) {
            changeSpeakerType(params[SPEAKER_TYPE]);
        }
    }

    /**
     * -1 is returned for out-of-range indices and is also a real stored value, such as the
     * SYS_DELAY default.
     */
    public synchronized int getParamsFromIndex(int index) {
        if (index >= 0 && index < NUM_OF_PARAMS) {
            return params[index];
        } else {
            return -1;
        }
    }

    /**
     * Special indices follow their own rules and anything else is stored directly;
     * notifyAudioParamsChanged runs at the end even when nothing was marked.
     */
    public synchronized void setParamsFromIndex(int index, int value) {
        resetParamsFlag();
        switch (index) {
            case AUDIOTRACK_LOWDELAY_IN_MS_QCOM:
                // The vendor low-delay and block-count codes apply only when Build.HARDWARE
                // contains the matching substring, and they pass isModelRelated false to the
                // update methods.
                if (Build.HARDWARE.toLowerCase().contains("qcom")) {
                    updateAudioTrackLowDelay(value, false);
                }
                break;
            case AUDIOTRACK_LOWDELAY_IN_MS_MTK:
                if (Build.HARDWARE.toLowerCase().contains("mt")) {
                    updateAudioTrackLowDelay(value, false);
                }
                break;
            case ADM_PLAY_BLOCK_NUM_QCOM:
                if (Build.HARDWARE.toLowerCase().contains("qcom")) {
                    updatePlayBlockNum(value, false);
                }
                break;
            case ADM_PLAY_BLOCK_NUM_MTK:
                if (Build.HARDWARE.toLowerCase().contains("mt")) {
                    updatePlayBlockNum(value, false);
                }
                break;
            case FAR_VOLUME_GAIN:
                Logger.logInfo(TAG, "[AGC]Get farVolumeGain parameter from server:" + value);

                // The 16 to 192 test is made on the gain already in params, not on value.
                if (params[FAR_VOLUME_GAIN] >= 16 && params[FAR_VOLUME_GAIN] <= 192) {
                    params[FAR_VOLUME_GAIN] = value;
                    markParamsChanged(FAR_VOLUME_GAIN);
                    Logger.logInfo(TAG, "[AGC]Use farVolumeGain value from server:" + params[FAR_VOLUME_GAIN]);
                }
                break;
            case ADM_PLAY_BLOCK_NUM:
                updatePlayBlockNum(value, true);
                break;
            case SYS_DELAY:
                Logger.logInfo(TAG, "[AEC]Get delay parameter from server:" + value);
                // A server delay is ignored in OpenSL mode and when a positive local delay exists.
                // Example: no local delay, server 200, offset 40: normalizedInitAecDelay becomes
                // 200 and SYS_DELAY 160.
                if (params[SET_OPENSL_ENABLE] > 0) {
                    Logger.logInfo(TAG, "[AEC]Skip server congif since now is OPENSL mode");
                } else if (params[SYS_DELAY] <= 0) {
                    params[SYS_DELAY] = value;
                    Logger.logDebug(TAG, "[AEC]Use delay value from server since no local stored info:" + params[SYS_DELAY]
                            + " i_stored_sys_delay= " + i_stored_sys_delay);
                    normalizedInitAecDelay = value;
                    if (params[AUDIOTRACK_LOWDELAY_IN_MS] > 0 && params[AUDIOTRACK_LOWDELAY_IN_MS] <= MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS) {
                        params[SYS_DELAY] = value - params[AUDIOTRACK_LOWDELAY_IN_MS];
                        if (params[SYS_DELAY] < 50) {
                            clearLowDelaySetting();
                            Logger.logError(TAG, "[AEC]java: with the lowdelay setting, params[SYS_DELAY] is out of range (<50ms), so set params[AUDIOTRACK_LOWDELAY_IN_MS] = 0");
                        }
                        Logger.logDebug(TAG, "[AEC]java: real delay is " + params[SYS_DELAY] +
                                " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
                    }
                    markParamsChanged(SYS_DELAY);
                }
                break;
            case AUDIOTRACK_LOWDELAY_IN_MS:
                Logger.logDebug(TAG, "[AEC]Get AUDIOTRACK_LOWDELAY_IN_MS parameter from server:" + value
                        + " while previous value is " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
                updateAudioTrackLowDelay(value, true);
                break;
            default:
                // index must lie from 0 to below the length of params, otherwise the write throws.
                params[index] = value;
                markParamsChanged(index);
                Logger.logInfo(TAG, "[Params]Use index: " + index + " value from server:" + params[index]);
                break;
        }
        notifyAudioParamsChanged();
    }

    /**
     * Every change reaches native code through here, and clearing afterwards keeps the next batch
     * from resending the same indices.
     */
    private void notifyAudioParamsChanged() {
        setAudioParams();
        resetParamsFlag();
    }

    private void resetParamsFlag() {
        changedParamNum = 0;
    }

    /**
     * Appends without deduplication, so marking one index twice lists it twice.
     */
    private void markParamsChanged(int index) {
        changedParamIndices[changedParamNum++] = index;
    }

    /**
     * Returns 1 when the native initial delay equals params[SYS_DELAY], otherwise -1.
     */
    public int checkAudioParamsAecDelay() {
        int ndaDelay = fetchAecInitDelay();

        Logger.logDebug(TAG, "fetchAecInitDelay = " + ndaDelay + " and params[SYS_DELAY] = " + params[SYS_DELAY]);
        if (ndaDelay == params[SYS_DELAY])
            return 1;
        else
            return -1;
    }

    /**
     * With an in-range offset, restores the normalized delay (or -1 if none is known) and zeroes
     * the offset; with an out-of-range offset it only zeroes the offset and leaves SYS_DELAY.
     * Nothing is marked here, so callers must mark what they send.
     */
    public void clearLowDelaySetting() {
        if (params[AUDIOTRACK_LOWDELAY_IN_MS] > 0 && params[AUDIOTRACK_LOWDELAY_IN_MS] <= MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS) {
            if (normalizedInitAecDelay > 0) {
                params[SYS_DELAY] = normalizedInitAecDelay;
                Logger.logDebug(TAG, "restore params[SYS_DELAY] = " + params[SYS_DELAY]);
                params[AUDIOTRACK_LOWDELAY_IN_MS] = 0;
            } else {
                params[SYS_DELAY] = -1;
                Logger.logDebug(TAG, "restore params[SYS_DELAY] = " + params[SYS_DELAY]);
                params[AUDIOTRACK_LOWDELAY_IN_MS] = 0;
            }
        } else {
            Logger.logError(TAG, "[AEC]java: AUDIOTRACK_LOWDELAY_IN_MS is out of range, reset to 0");
            params[AUDIOTRACK_LOWDELAY_IN_MS] = 0;
        }
    }

    /**
     * Values outside -1 to 2 are ignored; accepted values go through setParamsFromIndex and are
     * sent immediately.
     */
    public void setHeadsetStatus(int status) {
        if (status >= HEADSETSTATUS_UNPREPARED && status <= HEADSETSTATUS_WITH_MIC) {
            setParamsFromIndex(HEADSET_STATUS, status);
        }
    }

    /**
     * Packs the rate into the low 16 bits and the channel count into bits 16 to 19: 48000 with 2
     * channels gives 48000 + 131072 = 179072. Rates above 65535 lose their high bits.
     */
    public void setPlaySampleRateAndChannelCount(int sampleRate, int channelCount) {
        int intValue = sampleRate & 0xFFFF;
        intValue |= (channelCount & 0xF) << 16;
        setParamsFromIndex(PLAY_PARAMS, intValue);
    }

    public void writeAudioDeviceCommand(int doCommand) {
        // Bits accumulate: with 1 already set, writing 16 stores 17, and nothing here clears them.
        setParamsFromIndex(AUDIO_DEVICE_COMMAND, doCommand | params[AUDIO_DEVICE_COMMAND]);
    }

    /**
     * Same packing as the play parameters, plus flag 0x100000 for one listed model and 0x1000000
     * when low-latency input is unsupported or the model or brand contains a listed substring.
     * Example: 16000 Hz, 1 channel with the second flag gives 81536 + 16777216 = 16858752.
     */
    public void setRecordSampleRateAndChannelCount(int sampleRate, int channelCount) {
        int intValue = sampleRate & 0xFFFF;
        intValue |= (channelCount & 0xF) << 16;
        if (Build.MODEL.equals("Lenovo A3860")) {
            intValue |= 0x100000;
        }

        String str_model = Build.MODEL.toLowerCase();
        String str_brand = Build.BRAND.toLowerCase();

        if ((!isLowLatencyInputSupported() ||
                (str_model.indexOf("redmi") != -1 || str_brand.indexOf("meizu") != -1 )) || //此为纯黑名单模式
                str_model.indexOf("lenovo") != -1) {
            intValue |= 0x1000000;
        }

        setParamsFromIndex(RECORD_PARAMS, intValue);
    }

    public void setAudioTrackPlayingState(int value) {
        setParamsFromIndex(SET_PLAYING_STATE, value);
    }

    public void setKaraokeEqualizerPreset(int preset) {
        setParamsFromIndex(EQUALIZER_PRESET, preset);
    }

    /**
     * Uses the platform output rate with a fixed channel count of 2.
     */
    public void setNativeSampleRate() {
        setPlaySampleRateAndChannelCount(getNativeSampleRate(), 2);
    }

    public int getKaraokeEqualizerPreset() {
        return getParamsFromIndex(EQUALIZER_PRESET);
    }

    /**
     * Marks without clearing the list first, so any earlier unsent marks go out in the same call.
     */
    public synchronized void setAudioCpuHeatIncConfig(int value) {
        params[AUDIO_CPU_HEAT_INC_CONFIG] = value;
        markParamsChanged(AUDIO_CPU_HEAT_INC_CONFIG);
        Logger.logInfo(TAG, "[Params]Use index: " + AUDIO_CPU_HEAT_INC_CONFIG + " value :" + params[AUDIO_CPU_HEAT_INC_CONFIG]);
        notifyAudioParamsChanged();
    }

    public synchronized void setAudioCpuHeatDecConfig(int value) {
        params[AUDIO_CPU_HEAT_DEC_CONFIG] = value;
        markParamsChanged(AUDIO_CPU_HEAT_DEC_CONFIG);
        Logger.logInfo(TAG, "[Params]Use index: " + AUDIO_CPU_HEAT_DEC_CONFIG + " value :" + params[AUDIO_CPU_HEAT_DEC_CONFIG]);
        notifyAudioParamsChanged();
    }

}
