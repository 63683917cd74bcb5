/*
 * Puts the AudioEngine interface on top of one AudioServiceImpl that the constructor builds. Most
 * calls pass through to that service or to its mediaEngine. Voice-effect and mixing-pitch calls go
 * to the MediaCrossPlatformApi singleton, and speakerphone on/off goes straight to the system
 * AudioManager. Some methods reach into state that the service owns: the audioConfigs map, the
 * volumeListener field and the effect listener set up by ensureEffectListener. Playing or
 * preloading an effect ensures that listener first, and volume indication registers its listener
 * only on its first call.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;

import com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi;

import app.rtc.lbs.ChannelInfo2;
import app.rtc.lbs.ChannelJoinInfo;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IAudioFrameObserver;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.rtm.IpInfo;

public class AudioEngineImpl implements AudioEngine {
    static {
        Constants.getLogTag(AudioEngineImpl.class);
    }

    /**
     * The backing service, created once per instance in the constructor. Nearly every method here
     * goes through it or through its mediaEngine, so none of them can be used before construction
     * finishes.
     */
    public app.audio.AudioServiceImpl engine;
    public Context context;
    /**
     * Used only for the two speakerphone methods, which read and change the system speaker state.
     * setDefaultAudioRoutetoSpeakerphone goes through the media engine instead.
     */
    public AudioManager audioManager;

    public AudioEngineImpl(Context context, IAVContext service, @NonNull ClientState clientState) {
        // The application context is kept instead of the one passed in, so the service and the
        // AudioManager lookup below both use a context that lives as long as the app.
        this.context = context.getApplicationContext();
        engine = new app.audio.AudioServiceImpl(this.context, service, clientState);
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void setEnableSpeakerphone(boolean enableSpeakerphone) {
        // Switches the speaker on the system AudioManager right away, unlike the default route,
        // which is the media engine's concern.
        audioManager.setSpeakerphoneOn(enableSpeakerphone);
    }

    @Override
    public boolean isSpeakerphoneEnabled() {
        return audioManager.isSpeakerphoneOn();
    }

    @Override
    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return engine.mediaEngine.setDefaultAudioRoutetoSpeakerphone(defaultToSpeaker);
    }

    @Override
    public void applyAudioConfigs(Map<Integer, Integer> configs) {
        // Merges into the service's existing map: keys in configs overwrite matching entries and
        // all other entries stay. Unlike setAudioConfigs, it takes no lock on the map.
        engine.audioConfigs.putAll(configs);
    }

    @Override
    public void setAudioConfigs(Map<Integer, Integer> configs) {
        app.audio.AudioServiceImpl service = engine;
        // Locking the map makes clear and putAll one step for any code that also synchronizes on
        // audioConfigs, so it never sees the empty map in between. For example, with {1:5, 2:7}
        // stored and configs {2:9}, the result is {2:9}, while applyAudioConfigs would give {1:5,
        // 2:9}.
        synchronized (service.audioConfigs) {
            service.audioConfigs.clear();
            service.audioConfigs.putAll(configs);
        }
    }

    @Override
    public void startRecording() {
        engine.mediaEngine.startRecord();
    }

    @Override
    public void stopRecording() {
        engine.mediaEngine.stopRecord();
    }

    @Override
    public void setClientRole(int clientRole) {
        engine.setClientRole(clientRole);
    }

    @Override
    public void setRemoteMediaState(long uid, boolean isMuted, int sourceType) {
        engine.setRemoteMediaState(uid, isMuted, sourceType);
    }

    @Override
    public void setRemoteStreamType(long uid, int type) {
        engine.setRemoteStreamType(uid, type);
    }

    @Override
    public int getConnectionState() {
        return engine.getConnectionState();
    }

    @Override
    public void reportAudioVolumes(long[] neededRemovePlayers) {
        engine.reportAudioVolumes(neededRemovePlayers);
    }

    @Override
    public void setServerIpList(long role, List<IpInfo> serverIpList) {
        // A null list or a role of 0 returns without a word, so the service never receives either.
        if (serverIpList == null || role == 0L) {
            return;
        }
        engine.setServerIpList(role, serverIpList);
    }

    @Override
    public void setPlayoutMode(int mode) {
        engine.mediaEngine.setAppId(mode);
    }

    @Override
    public void setPublishMode(int mode) {
        engine.mediaEngine.setStatId(mode);
    }

    @Override
    public void startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        engine.startAudioMixing(filePath, loopback, replace, cycle);
    }

    @Override
    public void stopAudioMixing() {
        // Audio mixing is carried out by the media engine's karaoke calls, and the mixing methods
        // below map one to one onto them.
        engine.mediaEngine.stopKaraoke();
    }

    @Override
    public void pauseAudioMixing() {
        engine.mediaEngine.pauseKaraoke();
    }

    @Override
    public void resumeAudioMixing() {
        engine.mediaEngine.resumeKaraoke();
    }

    @Override
    public void adjustAudioMixingVolume(int volume) {
        engine.mediaEngine.setKaraokeVolume(volume);
    }

    @Override
    public void adjustAudioMixingPlayoutVolume(int volume) {
        engine.mediaEngine.setKaraokePlayoutVolume(volume);
    }

    @Override
    public void adjustAudioMixingPublishVolume(int volume) {
        // The publish volume of the mix is the karaoke mix-send volume on the media engine.
        engine.mediaEngine.setKaraokeMixsendVolume(volume);
    }

    @Override
    public int getAudioMixingPlayoutVolume() {
        return engine.mediaEngine.getKaraokePlayoutVolume();
    }

    @Override
    public int getAudioMixingDuration() {
        return engine.mediaEngine.getKaraokeFileDuration();
    }

    @Override
    public int getAudioMixingCurrentPosition() {
        return engine.mediaEngine.getKaraokeCurrentPlayPosition();
    }

    @Override
    public int setAudioMixingPosition(int pos) {
        return engine.mediaEngine.setKaraokeCurrentPlayPosition(pos);
    }

    @Override
    public int setAudioMixingPitch(int pitch) {
        // Mixing pitch goes to the cross-platform singleton, not to the service's mediaEngine, and
        // its return code is passed back unchanged.
        return MediaCrossPlatformApi.instance().pollysdkSetAudioMixingPitch(pitch);
    }

    @Override
    public int setAudioProfile(int profile, int scenario) {
        return engine.setAudioProfile(profile, scenario);
    }

    @Override
    public boolean isUseCommunicationMode() {
        return engine.mediaEngine.isUseCommunicationMode();
    }

    @Override
    public void setUserCallMode(boolean isCallMode) {
        engine.mediaEngine.setIsUseCallMode(isCallMode);
    }

    @Override
    public void adjustRecordingSignalVolume(int volume) {
        // Volume is clamped to the range 0..400
        int clamped = Math.min(400, Math.max(0, volume));
        // Worked example: 500 becomes 400 and -20 becomes 0 before the mic volume is set. Values
        // inside the range pass through as they are.
        engine.mediaEngine.setMicVolume(clamped);
    }

    @Override
    public void adjustPlaybackSignalVolume(int volume) {
        // Volume is clamped to the range 0..400
        int clamped = Math.min(400, Math.max(0, volume));
        // The same clamp as the recording volume, applied to the playback level: for example 450
        // becomes 400.
        engine.mediaEngine.setVolLevel(clamped);
    }

    @Override
    public void enableLocalAudio(boolean enabled) {
        engine.enableLocalAudio(enabled);
    }

    @Override
    public void muteLocalAudioStream(boolean muted) {
        engine.muteLocalAudioStream(muted);
    }

    @Override
    public void muteAllRemoteAudioStreams(boolean muted) {
        engine.muteAllRemoteAudioStreams(muted);
    }

    @Override
    public void muteRemoteAudioStream(long uid, boolean muted) {
        engine.muteRemoteAudioStream(uid, muted);
    }

    @Override
    public void setDefaultMuteAllRemoteAudioStreams(boolean muted) {
        engine.setDefaultMuteAllRemoteAudioStreams(muted);
    }

    @Override
    public void enableLocalAudioPlayer(boolean enabled) {
        engine.enableLocalAudioPlayer(enabled);
    }

    @Override
    public void resume() {
        engine.resume();
    }

    @Override
    public void pause() {
        engine.pause();
    }

    @Override
    public boolean isConnected() {
        return engine.isConnected();
    }

    @Override
    public boolean joinChannel(ChannelJoinInfo info) {
        // Joining means the service prepares and connects in one call, and its boolean result is
        // returned as is.
        return engine.prepareAndConnect(info);
    }

    @Override
    public void setChannelInfo(ChannelInfo2 info) {
        engine.setChannelInfo(info);
    }

    @Override
    public void leaveChannel() {
        engine.leaveChannel();
    }

    @Override
    public void destroy() {
        engine.destroy();
    }

    @Override
    public void pushAudioFrame(ByteBuffer buffer) {
        // The buffer is sent as media side information by the media engine, not fed in as audio
        // samples.
        engine.mediaEngine.sendMediaSideInfo(buffer);
    }

    @Override
    public void setMediaSideCallback(BigoMediaSideCallback callback) {
        engine.setMediaSideCallback(callback);
    }

    @Override
    public void setSwitchListener(SwitchCallback listener) {
        engine.setSwitchListener(listener);
    }

    @Override
    public void enableInEarMonitoring(boolean enable) {
        engine.mediaEngine.pollyMedia_enableInEarMonitoring(enable);
    }

    @Override
    public void setInEarMonitoringVolume(int volume) {
        engine.mediaEngine.pollyMedia_setInEarMonitoringVolume(volume);
    }

    @Override
    public void setInEarMonitoringVolumeRange(int min, int max) {
        engine.mediaEngine.pollyMedia_setInEarMonitoringVolumeRange(min, max);
    }

    @Override
    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        app.audio.AudioServiceImpl service = engine;
        app.audio.AudioServiceImpl.AudioFrameListenerAdapter adapter = null;
        if (observer != null) {
            // The adapter is an inner instance of this service, so callbacks reach the observer
            // through it.
            adapter = service.new AudioFrameListenerAdapter(observer);
        }
        // When observer is null, a null adapter is passed, which hands the media engine no
        // listener. The method returns 0 in both cases, whatever the engine does.
        service.mediaEngine.setAudioFrameListener(adapter);
        return 0;
    }

    @Override
    public int registerNativeAudioFrameObserver(long nativeCallback) {
        // Unlike the Java observer path, this returns the media engine's own result for the native
        // callback handle.
        return engine.mediaEngine.setNativeAudioFrameListener(nativeCallback);
    }

    @Override
    public int setLocalVoiceChanger(int voiceChanger) {
        // The voice changer and the reverb, equalizer and pitch setters below all go to the
        // cross-platform singleton and return its code.
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceChanger(voiceChanger);
    }

    @Override
    public int setLocalVoiceReverbPreset(int reverbPreset) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceReverbPreset(reverbPreset);
    }

    @Override
    public int setLocalVoiceEqualizerPreset(int preset) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceEqualizerPreset(preset);
    }

    @Override
    public int setLocalVoicePitch(double pitch) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoicePitch(pitch);
    }

    @Override
    public int setLocalVoiceEqualization(int col1, int col2) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceEqualization(col1, col2);
    }

    @Override
    public int setLocalVoiceReverb(int col1, int col2) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceReverb(col1, col2);
    }

    @Override
    public double getEffectsVolume() {
        return engine.mediaEngine.pollyMedia_getEffectsVolume();
    }

    @Override
    public int setEffectsVolume(double v) {
        return engine.mediaEngine.pollyMedia_setEffectsVolume(v);
    }

    @Override
    public int setVolumeOfEffect(int res, double v) {
        return engine.mediaEngine.pollyMedia_setVolumeOfEffect(res, v);
    }

    @Override
    public int playEffect(int res, String filePath, int uid, double volume, double left, double right, boolean playback, boolean unlock) {
        app.audio.AudioServiceImpl service = engine;
        // The effect listener is ensured before the media engine plays the effect. preloadEffect
        // does the same, while stop, pause, resume and position calls do not.
        service.ensureEffectListener();
        return service.mediaEngine.pollyMedia_playEffect(res, filePath, uid, volume, left, right, playback, unlock);
    }

    @Override
    public int stopEffect(int res) {
        return engine.mediaEngine.pollyMedia_stopEffect(res);
    }

    @Override
    public int stopAllEffects() {
        return engine.mediaEngine.pollyMedia_stopAllEffects();
    }

    @Override
    public int preloadEffect(int res, String filePath) {
        app.audio.AudioServiceImpl service = engine;
        // The same listener setup as playEffect, done before preloading so that a preload is
        // enough to have it in place.
        service.ensureEffectListener();
        return service.mediaEngine.pollyMedia_preloadEffect(res, filePath);
    }

    @Override
    public int unloadEffect(int res) {
        return engine.mediaEngine.pollyMedia_unloadEffect(res);
    }

    @Override
    public int pauseEffect(int res) {
        return engine.mediaEngine.pollyMedia_pauseEffect(res);
    }

    @Override
    public int pauseAllEffects() {
        return engine.mediaEngine.pollyMedia_pauseAllEffects();
    }

    @Override
    public int resumeEffect(int res) {
        return engine.mediaEngine.pollyMedia_resumeEffect(res);
    }

    @Override
    public int resumeAllEffects() {
        return engine.mediaEngine.pollyMedia_resumeAllEffects();
    }

    @Override
    public int getEffectFileDuration(int res) {
        return engine.mediaEngine.pollyMedia_getEffectFileDuration(res);
    }

    @Override
    public int getCurrentEffectFilePlayPosition(int res) {
        return engine.mediaEngine.pollyMedia_getCurrentEffectFilePlayPosition(res);
    }

    @Override
    public int setCurrentEffectFilePlayPosition(int res, int position) {
        return engine.mediaEngine.pollyMedia_setCurrentEffectFilePlayPosition(res, position);
    }

    @Override
    public String getSdkVersion() {
        return engine.getSdkVersion();
    }

    @Override
    public Map<String, Object> getStats() {
        return engine.getStats();
    }

    @Override
    public void setAudioQuality(int quality) {
        engine.mediaEngine.setAudioQuality(quality);
    }

    @Override
    public void enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        app.audio.AudioServiceImpl service = engine;
        // The volume listener is created and registered only once
        if (service.volumeListener == null) {
            // The listener is created as an inner instance of the service and stored in
            // volumeListener before it is registered. Later calls then find the field set and skip
            // this block.
            app.audio.AudioServiceImpl.AudioVolumeListenerAdapter listener = service.new AudioVolumeListenerAdapter();
            service.volumeListener = listener;
            service.mediaEngine.setAudioVolumeInfoListener(listener);
        }
        // This runs on every call, so calling again changes interval, smooth and reportVad without
        // registering a second listener.
        service.mediaEngine.pollyMedia_enableAudioVolumeIndication(interval, smooth, reportVad);
    }

    @Override
    public byte[] getAudioFrameData(int sampleRate, long size) {
        // The frame bytes come from the media engine's report-timer call for the given sample rate
        // and size, and its array is returned directly.
        return engine.mediaEngine.onReportTimer(sampleRate, size);
    }

    @Override
    public boolean isInBackground() {
        return MediaCrossPlatformApi.instance().inChannel();
    }
}
