/*
 * Tracks mute state for a channel session and forwards audio controls to the audio service held by
 * the shared AVContext. Server mute updates arrive per sid through onServerMutedStatusUpdate,
 * which fires onUserMuteAudio for each changed uid and then stores the new map. That method and
 * the three mute setters all end in updateMicSeat, which reports a uid list to the audio service.
 * The list comes from the stored maps, or from startTimeMs alone while all remote audio is muted.
 * The channel callback registered in the constructor clears this state when the channel is left,
 * and most other methods pass their arguments straight through and return the service's result
 * unchanged.
 */
package sg.bigo.opensdk.api.impl;

import com.ralbevan.mobile.mediasdk.YYMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sg.bigo.opensdk.api.IAudioFrameObserver;
import sg.bigo.opensdk.api.IAudioManagerEx;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.utils.Log;

import app.audio.AudioEngineImpl;

/**
 * 控制语音的各种操作接口的具体实现
 */
public class AudioManager implements IAudioManagerEx {
    public static final String TAG = Constants.getLogTag(AudioManager.class);

    public AVContext mAVContext;
    /**
     * One set shared by local and remote mutes: muteRemoteAudioStream adds remote uids,
     * muteLocalAudioStream adds the startTimeMs value, each removes its entry on unmute, and reset
     * empties it.
     */
    public final Set<Long> mLocalMutedUids = new HashSet<>();
    // server muted status: sid -> (uid -> muted)
    public final Map<Long, Map<Long, Boolean>> mServerMutedStatus = new HashMap<>();
    /**
     * Read by updateMicSeat to choose its single-entry branch; reset puts it back to false.
     */
    public boolean mMuteAllRemote;

    /**
     * Registered in the constructor; only onLeaveChannel does work here, by calling reset, while
     * onJoinChannel just defers to the Simple base.
     */
    public IChannelCallback mChannelCallback = new IChannelCallback.Simple() {

        @Override
        public void onJoinChannel(long channelSid, long joinResult) {
            super.onJoinChannel(channelSid, joinResult);
        }

        @Override
        public void onLeaveChannel() {
            reset();
        }
    };

    public AudioManager(AVContext context) {
        mAVContext = context;
        // Registration happens once per instance, so each AudioManager built on the same context
        // receives channel events on its own.
        mAVContext.getChannelManager().addChannelCallback(mChannelCallback);
    }

    @Override
    public void onServerMutedStatusUpdate(long subSid, Map<Long, Boolean> status) {
        Log.i(TAG, "onServerMutedStatusUpdate, sid: " + subSid + ", remoteMuteStatus: " + status);

        // May be null on the first update for a sid, in which case every entry below counts as
        // changed.
        Map<Long, Boolean> subAVmap = mServerMutedStatus.get(subSid);

        for (Map.Entry<Long, Boolean> pub : status.entrySet()) {
            Boolean oldMuted = subAVmap != null ? subAVmap.get(pub.getKey()) : null;
            Boolean newMuted = pub.getValue();

            // Fires for a uid that had no previous value or whose value changed; e.g. stored {5:
            // true} and incoming {5: true, 7: false} report only uid 7. A uid missing from the
            // incoming map gets no callback.
            if (oldMuted == null || !oldMuted.equals(newMuted)) {
                mAVContext.getAVEngineCallback().onUserMuteAudio(pub.getKey(), newMuted);
            }
        }

        // Replaces the whole per-sid map with the caller's own map object, so uids absent from
        // status are dropped for this sid.
        mServerMutedStatus.put(subSid, status);
        updateMicSeat();
    }

    /**
     * With all remote audio muted it reports only startTimeMs; otherwise it reports every uid key
     * from every stored sid map, whatever its muted value, so a uid listed under two sids appears
     * twice and an empty store sends an empty array.
     */
    private void updateMicSeat() {
        if (mMuteAllRemote) {
            mAVContext.getAudioService().reportAudioVolumes(new long[]{mAVContext.getMediaSdkState().startTimeMs});
        } else {
            List<Long> list = new ArrayList<>();
            for (Map<Long, Boolean> sub : mServerMutedStatus.values()) {
                for (Map.Entry<Long, Boolean> pub : sub.entrySet()) {
                    list.add(pub.getKey());
                }
            }
            // Unboxed into a primitive array because reportAudioVolumes is called with long[].
            long[] uids = new long[list.size()];
            for (int k = 0; k < uids.length; k++) {
                uids[k] = list.get(k);
            }
            mAVContext.getAudioService().reportAudioVolumes(uids);
        }
    }

    /**
     * Clears only the state kept in this class; settings already sent to the audio service are
     * left as they are.
     */
    private void reset() {
        mMuteAllRemote = false;
        mServerMutedStatus.clear();
        mLocalMutedUids.clear();
    }

    @Override
    public YYMedia getYYMedia() {
        // Reaches through the service to its engine, so getAudioService must return an
        // AudioEngineImpl or the cast throws ClassCastException.
        return ((AudioEngineImpl) mAVContext.getAudioService()).engine.mediaEngine;
    }

    @Override
    public void startAudioRecording() {
        mAVContext.getAudioService().startRecording();
    }

    @Override
    public void stopAudioRecording() {
        mAVContext.getAudioService().stopRecording();
    }

    @Override
    public void adjustRecordingSignalVolume(int volume) {
        mAVContext.getAudioService().adjustRecordingSignalVolume(volume);
    }

    @Override
    public void adjustPlaybackSignalVolume(int volume) {
        mAVContext.getAudioService().adjustPlaybackSignalVolume(volume);
    }

    @Override
    public void enableLocalAudio(boolean enabled) {
        mAVContext.getAudioService().enableLocalAudio(enabled);
        // Reports the requested flag to the engine callback right after forwarding it, without
        // checking any result from the service.
        mAVContext.getAVEngineCallback().onMicrophoneEnabled(enabled);
    }

    @Override
    public int setAudioProfile(int scenario, int profile) {
        return mAVContext.getAudioService().setAudioProfile(scenario, profile);
    }

    @Override
    public boolean isUseCommunicationMode() {
        return mAVContext.getAudioService().isUseCommunicationMode();
    }

    @Override
    public void setUserCallMode(boolean useCallMode) {
        mAVContext.getAudioService().setUserCallMode(useCallMode);
    }

    @Override
    public void muteLocalAudioStream(boolean muted) {
        // The startTimeMs value of the media SDK state is the set entry used for the local stream.
        if (muted) {
            mLocalMutedUids.add(mAVContext.getMediaSdkState().startTimeMs);
        } else {
            mLocalMutedUids.remove(mAVContext.getMediaSdkState().startTimeMs);
        }

        mAVContext.getAudioService().muteLocalAudioStream(muted);
        updateMicSeat();
    }

    @Override
    public void muteRemoteAudioStream(long uid, boolean muted) {
        if (muted) {
            mLocalMutedUids.add(uid);
        } else {
            mLocalMutedUids.remove(uid);
        }

        mAVContext.getAudioService().muteRemoteAudioStream(uid, muted);
        updateMicSeat();
    }

    @Override
    public void muteAllRemoteAudioStreams(boolean muted) {
        // Set before the service call and updateMicSeat so that the report already sees the new
        // value.
        mMuteAllRemote = muted;

        mAVContext.getAudioService().muteAllRemoteAudioStreams(muted);
        updateMicSeat();
    }

    @Override
    public void setDefaultMuteAllRemoteAudioStreams(boolean muted) {
        mAVContext.getAudioService().setDefaultMuteAllRemoteAudioStreams(muted);
    }

    @Override
    public void setEnableSpeakerphone(boolean enabled) {
        mAVContext.getAudioService().setEnableSpeakerphone(enabled);
    }

    @Override
    public boolean isSpeakerphoneEnabled() {
        return mAVContext.getAudioService().isSpeakerphoneEnabled();
    }

    @Override
    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return mAVContext.getAudioService().setDefaultAudioRoutetoSpeakerphone(defaultToSpeaker);
    }

    @Override
    public void enableLocalAudioPlayer(boolean enabled) {
        mAVContext.getAudioService().enableLocalAudioPlayer(enabled);
    }

    @Override
    public void setAudioConfigs(Map<Integer, Integer> configs) {
        mAVContext.getAudioService().setAudioConfigs(configs);
    }

    @Override
    public void setAudioQuality(int quality) {
        mAVContext.getAudioService().setAudioQuality(quality);
    }

    @Override
    public void enableInEarMonitoring(boolean enabled) {
        mAVContext.getAudioService().enableInEarMonitoring(enabled);
    }

    @Override
    public void setInEarMonitoringVolume(int volume) {
        mAVContext.getAudioService().setInEarMonitoringVolume(volume);
    }

    @Override
    public void setInEarMonitoringVolumeRange(int lower, int upper) {
        mAVContext.getAudioService().setInEarMonitoringVolumeRange(lower, upper);
    }

    @Override
    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        return mAVContext.getAudioService().registerAudioFrameObserver(observer);
    }

    @Override
    public int registerNativeAudioFrameObserver(long observer) {
        return mAVContext.getAudioService().registerNativeAudioFrameObserver(observer);
    }

    @Override
    public int setLocalVoiceChanger(int kind) {
        return mAVContext.getAudioService().setLocalVoiceChanger(kind);
    }

    @Override
    public int setLocalVoiceReverbPreset(int reverbPreset) {
        return mAVContext.getAudioService().setLocalVoiceReverbPreset(reverbPreset);
    }

    @Override
    public int setLocalVoiceEqualizerPreset(int preset) {
        return mAVContext.getAudioService().setLocalVoiceEqualizerPreset(preset);
    }

    @Override
    public int setLocalVoicePitch(double pitch) {
        return mAVContext.getAudioService().setLocalVoicePitch(pitch);
    }

    @Override
    public int setLocalVoiceEqualization(int bandFrequency, int bandGain) {
        return mAVContext.getAudioService().setLocalVoiceEqualization(bandFrequency, bandGain);
    }

    @Override
    public int setLocalVoiceReverb(int reverbKey, int value) {
        return mAVContext.getAudioService().setLocalVoiceReverb(reverbKey, value);
    }

    @Override
    public void enableAudioVolumeIndication(int reportIntervalMS, int reportVad, boolean localVad) {
        mAVContext.getAudioService().enableAudioVolumeIndication(reportIntervalMS, reportVad, localVad);
    }
}
