package sg.bigo.opensdk.api;

import java.util.Map;

/**
 * Volumes for recording and playback use a 0-400 scale where 100 leaves the level unchanged.
 * In-ear monitoring uses 0-100 instead, so values must not be passed between the two scales
 * unconverted.
 */
public interface IAudioManager {

    /**
     * Start Local Audio Record
     */
    void startAudioRecording();

    /**
     * Stop Local Audio Record
     */
    void stopAudioRecording();

    /**
     * Adjust recording signal volume
     * @param volume volume 0-400 Volume adjustment, default value is 100
     */
    void adjustRecordingSignalVolume(int volume);

    /**
     * Adjust the volume of the remote audio
     */
    void adjustPlaybackSignalVolume(int volume);

    /**
     * Enable local audio
     * @param enableLocalAudio true: start local audio capture
     *                         false: stop local audio capture
     */
    void enableLocalAudio(boolean enableLocalAudio);

    /**
     * Stop or start sending local Audio Stream
     * @param mute true：stop sending Audio
     *             false：start sending Audio
     */
    void muteLocalAudioStream(boolean mute);

    /**
     * Specifies the remote user whose audio to mute
     * @param uid remote user uid
     * @param mute true：mute the specified user
     *             false：unmute the specified user
     */
    void muteRemoteAudioStream(long uid, boolean mute);

    /**
     * Mute all remote user audio
     * @param mute
     *             true：mute all audio
     *             false：unmute all audio
     */
    void muteAllRemoteAudioStreams(boolean mute);

    /**
     * Mute all remote user audio streams by default
     * @param mute
     *             true: mute audio streams of all subsequent users who have joined the channel. The audios from previous joined users are not muted
     *             false: unmute audio streams of all subsequent users who have joined the channel. The audios from previous joined users are still muted
     */
    void setDefaultMuteAllRemoteAudioStreams(boolean mute);

    /**
     * Set Audio profile
     * @param audioProfile
     *             1: SAMPLE_RATE=16000Hz, Kbps=18
     *             2: SAMPLE_RATE=32000Hz, Kbps=18
     *             3: SAMPLE_RATE=44100Hz, Kbps=64
     *             4: SAMPLE_RATE=48000Hz, Kbps=64
     *             5: SAMPLE_RATE=16000Hz, Kbps=12, channels=2
     *             6: SAMPLE_RATE=16000Hz, Kbps=18, channels=2
     *             7: SAMPLE_RATE=32000Hz, Kbps=18, channels=2
     *             8: SAMPLE_RATE=44100Hz, Kbps=128, channels=2
     *             9: SAMPLE_RATE=48000Hz, Kbps=128, channels=2
     *             10: SAMPLE_RATE=44100Hz, Kbps=180, channels=2
     *
     *
     * @param scenario 1-> YY_MEDIA_HIGH_QUALITY, 2->MUSIC
     */
    int setAudioProfile(int audioProfile, int scenario);

    /**
     * Whether client uses communication mode
     */
    boolean isUseCommunicationMode();

    /**
     * Whether client use communication mode
     * @param useCommunicationMode true: Client uses the communication mode. This mode is for the scenario, in which communication volume is given priority, and supports bluetooth earphone and in-ear monitoring
     *                         false: Client uses the music mode. This mode is for the scenario, in which music quality is given priority, and does not support bluetooth earphone and in-ear monitoring
     */
    void setUserCallMode(boolean useCommunicationMode);

    /**
     * Routes playback to the loudspeaker when true and to the earpiece or headset when false.
     * isSpeakerphoneEnabled reports the route currently in effect.
     */
    void setEnableSpeakerphone(boolean enableSpeaker);

    /**
     * Reports the active route, which may differ from the default route set by
     * setDefaultAudioRoutetoSpeakerphone.
     */
    boolean isSpeakerphoneEnabled();

    /**
     * Sets only the starting route. Returns an int status, unlike setEnableSpeakerphone, which
     * returns nothing.
     */
    int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker);

    /**
     * Enable local audio playback
     * @param enableLocalAudioPlayer openPlayer
     */
    void enableLocalAudioPlayer(boolean enableLocalAudioPlayer);

    /**
     * Set audio configs
     * @param audioConf audio configs
     */
    void setAudioConfigs(Map<Integer, Integer> audioConf);

    /**
     * Enable in-ear monitoring
     * @param enabled true: Enables in-ear monitoring.<br>
     * false: (Default) Disables in-ear monitoring.
     */
    void enableInEarMonitoring(boolean enabled);

    /**
     * Set in-ear monitoring volume
     * @param volume The volume of the in-ear monitor.The value ranges between 0 and 100(default).
     */
    void setInEarMonitoringVolume(int volume);

    /**
     * Set Monitoring Volume Range
     * @param minVolume min: 0, max: 99
     * @param maxVolume min: 99, max: 100
     */
    void setInEarMonitoringVolumeRange(int minVolume, int maxVolume);

    /**
     * Register Audio Frame Observer
     * @param observer audio frame observer
     * @return  0: success
     *          < 0: failure
     */
    int registerAudioFrameObserver(IAudioFrameObserver observer);

    /**
     * Register Native AudioFrameObserver
     * @param observer PtrVal
     * @return  0: success
     *         < 0: failure
     */
    int registerNativeAudioFrameObserver(long observer);

    /**
     * Set local voice changer
     * @param voiceChanger 1: Eunuch
     *                   2: Cute loli
     *                   3: Aunt with a temper
     *                   4: havier metal voice
     *                   5: Ethereal
     *                   6: Wicked
     *                   7: Robot voice
     */
    int setLocalVoiceChanger(int voiceChanger);

    /**
     * Set local voice reverb
     * @param reverbPreset 1: karaoke mode
     *                   2: deep voice
     *                   3: strong reverb
     *                   4: cloth retention
     *                   5: in tune. this mode automatically tunes to C major, suitable for scenarios where lyrics are not familiar
     *                   6: widen the sound stage.
     *
     */
    int setLocalVoiceReverbPreset(int reverbPreset);

    /**
     * Set local voice equalizer
     * @param equalizerPreset 1: voice beautifier
     *                      2: giant
     *                      3: ribber
     *                      4: clean giant
     *                      5: high-pitched tone
     *
     */
    int setLocalVoiceEqualizerPreset(int equalizerPreset);

    /**
     * Set local voice pitch
     * @param pitch Frequency modulation multiples, range is [1, 4]. For example, 1 means the original
     *             frequency, 2 means that the original frequency is increased by 2 times
     *
     */
    int setLocalVoicePitch(double pitch);

    /**
     * Set local voice equalization
     * @param bandFrequency channel. Rang [0,9], corresponding rang [31,62,125,250,500,1k,2k,4k,8k,16k] hz
     * @param bandGain modulation range set to [-15,15], default to 0
     */
    int setLocalVoiceEqualization(int bandFrequency, int bandGain);

    /**
     * Set local voice reverb
     * @param reverbKey key type of reverb
     * @param value reverb parameter setting value
     *                1. wet signal level range is [0,100], default 50
     *                2. dry signal level range is [0,100] default 50
     *                3. The reverberation part and direct part are spaced at [0,100], and the default is 50
     *                4. room size has a range of [0,100] and a default of 50
     *                5. width range is [0,100], default 50
     *
     */
    int setLocalVoiceReverb(int reverbKey, int value);

    /**
     * Set audio profile
     * @param quality 0: low; 1: Medium; 2: High
     */
    void setAudioQuality(int quality);

    /**
     * Enable audio volume monitoring prompt
     * @param interval The interval (ms) at which the volume callback is triggered
     *                              is triggered multiple of 200, i.e. 200, 400, 600, etc. If this parameter is set <=0, the callback is disabled
     *
     * @param smooth report smooth
     * @param report_vad Whether to suspend audio even voice detection, true means always report audio even voice detection results, false means only
     *                      Only report the result of audio is speech detection when it is detected that an audio is speech.
     */
    void enableAudioVolumeIndication(int interval, int smooth, boolean report_vad);
}
