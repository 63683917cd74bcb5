/*
 * Exposes sound-effect control by forwarding each call unchanged to the audio service of the held
 * AVContext and returning its result. The service is looked up from the context on every call, so
 * it must be available whenever a method runs. No effect state is kept here, and the int return
 * codes come straight from the service.
 */
package sg.bigo.opensdk.api.impl;

import sg.bigo.opensdk.api.IAudioEffectManager;

public class AudioEffectManager implements IAudioEffectManager {
    /**
     * The only state, used to reach the audio service on each call.
     */
    public AVContext mAVContext;

    public AudioEffectManager(AVContext avContext) {
        mAVContext = avContext;
    }

    @Override
    public double getEffectsVolume()
    {
        return mAVContext.getAudioService().getEffectsVolume();
    }

    @Override
    public int setEffectsVolume(double volume)
    {
        return mAVContext.getAudioService().setEffectsVolume(volume);
    }

    @Override
    public int setVolumeOfEffect(int effectId, double volume)
    {
        return mAVContext.getAudioService().setVolumeOfEffect(effectId,volume);
    }

    /**
     * Forwards all eight arguments in the same order, including netSend and localPlay, with no
     * range checks on loopCount, pitch, pan or gain.
     */
    @Override
    public int playEffect(int effectId, String effectDataPath, int loopCount,
                          double pitch, double pan, double gain, boolean netSend, boolean localPlay)
    {
        return mAVContext.getAudioService().playEffect(effectId,
                effectDataPath, loopCount, pitch, pan, gain, netSend, localPlay);
    }

    @Override
    public int stopEffect(int effectId)
    {
        return mAVContext.getAudioService().stopEffect(effectId);
    }

    @Override
    public int stopAllEffects()
    {
        return mAVContext.getAudioService().stopAllEffects();
    }

    /**
     * Takes the same effectId later used by playEffect, stopEffect and unloadEffect.
     */
    @Override
    public int preloadEffect(int effectId, String effectDataPath)
    {
        return mAVContext.getAudioService().preloadEffect(effectId, effectDataPath);
    }

    @Override
    public int unloadEffect(int effectId)
    {
        return mAVContext.getAudioService().unloadEffect(effectId);
    }

    @Override
    public int pauseEffect(int effectId)
    {
        return mAVContext.getAudioService().pauseEffect(effectId);
    }

    @Override
    public int pauseAllEffects()
    {
        return mAVContext.getAudioService().pauseAllEffects();
    }

    @Override
    public int resumeEffect(int effectId)
    {
        return mAVContext.getAudioService().resumeEffect(effectId);
    }

    @Override
    public int resumeAllEffects()
    {
        return mAVContext.getAudioService().resumeAllEffects();
    }

    @Override
    public int getEffectFileDuration(int effectId)
    {
        return mAVContext.getAudioService().getEffectFileDuration(effectId);
    }

    @Override
    public int getCurrentEffectFilePlayPosition(int effectId)
    {
        return mAVContext.getAudioService().getCurrentEffectFilePlayPosition(effectId);
    }

    /**
     * The position is in milliseconds and is passed through as given.
     */
    @Override
    public int setCurrentEffectFilePlayPosition(int effectId, int ms)
    {
        return mAVContext.getAudioService().setCurrentEffectFilePlayPosition(effectId, ms);
    }
}
