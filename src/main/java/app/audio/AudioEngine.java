/*
 * Declares the audio side of the media engine: connection state, mixing an audio file into
 * playback or the published stream, capture and playout volumes, local and remote muting, speaker
 * routing, in-ear monitoring, voice effects, and sound effects addressed by soundId. It extends
 * CommonEngine, so an audio implementation also carries the channel lifecycle calls (join, leave,
 * pause, resume, destroy) that the video engines share. Only applyAudioConfigs has a body, so an
 * implementation must supply every other member.
 */
package app.audio;

import java.util.Map;

import sg.bigo.opensdk.api.IAudioFrameObserver;

public interface AudioEngine extends CommonEngine {
    void reportAudioVolumes(long[] volumes);
    int getConnectionState();
    void startAudioMixing(String filePath, boolean loopback, boolean appendToMainCh, int repeatTime);
    void stopAudioMixing();
    void pauseAudioMixing();
    void resumeAudioMixing();
    void adjustAudioMixingVolume(int audioMixingVolume);
    void adjustAudioMixingPlayoutVolume(int volume);
    void adjustAudioMixingPublishVolume(int volume);
    int setAudioMixingPitch(int pitch);
    int getAudioMixingPlayoutVolume();
    int getAudioMixingDuration();
    int getAudioMixingCurrentPosition();
    int setAudioMixingPosition(int pos);
    void adjustRecordingSignalVolume(int volume);
    void adjustPlaybackSignalVolume(int volume);
    void enableLocalAudio(boolean enabled);
    void muteLocalAudioStream(boolean muted);
    void muteRemoteAudioStream(long uid, boolean muted);
    void muteAllRemoteAudioStreams(boolean muted);
    void setDefaultMuteAllRemoteAudioStreams(boolean muted);
    void enableLocalAudioPlayer(boolean enabled);
    int setAudioProfile(int profile, int scenario);
    boolean isUseCommunicationMode();
    void setUserCallMode(boolean useCallMode);
    void setEnableSpeakerphone(boolean enabled);
    boolean isSpeakerphoneEnabled();
    int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker);
    void setAudioConfigs(Map<Integer, Integer> map);
    /**
     * The default body does nothing, so an implementation that does not override it ignores the
     * map, while setAudioConfigs has no default and must be written.
     */
    default void applyAudioConfigs(Map<Integer, Integer> map) {};
    void startRecording();
    void stopRecording();
    String getSdkVersion();
    Map<String, Object> getStats();
    void enableInEarMonitoring(boolean enabled);
    void setInEarMonitoringVolume(int volume);
    void setInEarMonitoringVolumeRange(int lowLevel, int highLevel);
    int registerAudioFrameObserver(IAudioFrameObserver audioFrameObserver);
    /**
     * Takes the observer as a raw long handle, whereas registerAudioFrameObserver just above takes
     * a Java IAudioFrameObserver object.
     */
    int registerNativeAudioFrameObserver(long observer);
    int setLocalVoiceChanger(int voiceChanger);
    int setLocalVoiceReverbPreset(int reverbPreset);
    int setLocalVoiceEqualizerPreset(int equalizerPreset);
    int setLocalVoicePitch(double pitch);
    int setLocalVoiceEqualization(int bandFrequency, int bandGain);
    int setLocalVoiceReverb(int reverbParam, int value);
    double getEffectsVolume();
    int setEffectsVolume(double volume);
    /**
     * Every per-effect call from here to setCurrentEffectFilePlayPosition takes the same soundId
     * parameter that preloadEffect and playEffect receive.
     */
    int setVolumeOfEffect(int soundId, double volume);
    int playEffect(int soundId, String filePath, int loopCount, double pitch,
            double pan, double gain, boolean publish, boolean sendAhead);
    int stopEffect(int soundId);
    int stopAllEffects();
    int preloadEffect(int soundId, String filePath);
    int unloadEffect(int soundId);
    int pauseEffect(int soundId);
    int pauseAllEffects();
    int resumeEffect(int soundId);
    int resumeAllEffects();
    int getEffectFileDuration(int soundId);
    int getCurrentEffectFilePlayPosition(int soundId);
    int setCurrentEffectFilePlayPosition(int soundId, int position);
    void setAudioQuality(int quality);
    void enableAudioVolumeIndication(int interval, int moreThanThisVolume, boolean enable_per_channel);
    byte[] getAudioFrameData(int dataSize, long uid);
    
}
