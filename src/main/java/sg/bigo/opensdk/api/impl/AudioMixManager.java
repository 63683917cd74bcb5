/*
 * Passes audio mixing commands straight to the audio service from the IAVContext given at
 * construction, looking the service up again on each call. Setters forward their arguments
 * unchanged, and the getters and the position and pitch setters return the service's int result as
 * is, with no state kept here.
 */
package sg.bigo.opensdk.api.impl;

import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IAudioMixManager;

/**
 * 提供音频混音功能
 */
public class AudioMixManager implements IAudioMixManager {
    /**
     * Every method dereferences this context, so it must be non-null before any mixing call.
     */
    public IAVContext mAvContext;

    public AudioMixManager(IAVContext avContext) {
        mAvContext = avContext;
    }

    @Override
    public void startAudioMixing(String filePath,
                                 boolean loopback,
                                 boolean replace,
                                 int cycle) {
        // All four arguments go to the service untouched; no check on filePath or cycle happens
        // here.
        mAvContext.getAudioService().startAudioMixing(filePath, loopback, replace, cycle);
    }

    @Override
    public void stopAudioMixing() {
        mAvContext.getAudioService().stopAudioMixing();
    }

    @Override
    public void pauseAudioMixing() {
        mAvContext.getAudioService().pauseAudioMixing();
    }

    @Override
    public void resumeAudioMixing() {
        mAvContext.getAudioService().resumeAudioMixing();

    }

    @Override
    public void adjustAudioMixingVolume(int volume) {
        mAvContext.getAudioService().adjustAudioMixingVolume(volume);
    }

    @Override
    public void adjustAudioMixingPlayoutVolume(int volume) {
        mAvContext.getAudioService().adjustAudioMixingPlayoutVolume(volume);
    }

    @Override
    public void adjustAudioMixingPublishVolume(int volume) {
        mAvContext.getAudioService().adjustAudioMixingPublishVolume(volume);
    }

    @Override
    public int getAudioMixingPlayoutVolume() {
        return mAvContext.getAudioService().getAudioMixingPlayoutVolume();
    }

    @Override
    public int getAudioMixingDuration() {
        return mAvContext.getAudioService().getAudioMixingDuration();
    }

    @Override
    public int getAudioMixingCurrentPosition() {
        return mAvContext.getAudioService().getAudioMixingCurrentPosition();
    }

    @Override
    public int setAudioMixingPosition(int pos) {
        // The int result is passed back without being interpreted.
        return mAvContext.getAudioService().setAudioMixingPosition(pos);
    }

    @Override
    public int setAudioMixingPitch(int pitch) {
        return mAvContext.getAudioService().setAudioMixingPitch(pitch);
    }

}
