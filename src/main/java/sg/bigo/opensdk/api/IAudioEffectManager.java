package sg.bigo.opensdk.api;

/**
 * @Description: AudioEffect Control APIs
 */
public interface IAudioEffectManager {

    /**
     * Get effect volume
     * @return volume value，0-100
     */
    double getEffectsVolume();

    /**
     * Set effect volume
     * @param volume volume value，0-100
     *
     * @return 0: success
     * <0: failure
     */
    int setEffectsVolume(double volume);

    /**
     * Set sound effect volume
     * @param soundId sound effect id
     * @param volume Relative volume of sound effect
     *               Volume range: 0-100
     *               Default is 100
     * @return 0: success
     *           <0: failure
     */
    int setVolumeOfEffect(int soundId, double volume);

    /**
     * Play sound effect
     * @param soundid sound effect id
     * @param filepath File path of background sound effect
     * @param loop Number of sound effect playback cycles, -1 is loop, non-negative integer is the number of cycles
     * @param pitch Relative tone of sound effect, valid only for downstream,
     *                   value range: 0.5~ 2
     *                   default is 1
     * @param pan Position of audio for rendering
     *                  Value range: -1~ 1
     *                                   Default is 0
     * @param gain Relative volume of sound effect
     *                   Volume range: 0-100
     *                   Default is 100
     * @param publish 1: sound effect mixing into upstream audio
     *                    0: sound effect not mixing into upstream audio
     * @param popper 1: not to be interrupted by other sound effects
     *                   0: can be interrupted by other sound effects
     * @return 0: success
     *           <0: failure
     * *
     */
    int playEffect(int soundid, String filepath, int loop, double pitch, double pan, double gain, boolean publish, boolean popper);

    /**
     * Stop sound effect with specified sound effect id
     * @param soundid sound effect id
     * @return 0: success
     *           <0: failure
     */
    int stopEffect(int soundid);

    /**
     * Stop all sound effects
     * @return 0: success
     *           <0: failure
     */
    int stopAllEffects();

    /**
     * Preload sound effect
     * @param soundid sound effect id
     * @param filepath file path for storing background sound effect
     * @return 0: success
     *            < 0: failure
     */
    int preloadEffect(int soundid, String filepath);

    /**
     * Unload background sound effect
     * @param soundId sound effect id
     * @return 0: success
     *           <0: failure
     */
    int unloadEffect(int soundId);

    /**
     * Pause sound effect with specified sound effect id
     * @param soundid sound effect id
     * @return 0: success
     *           <0: failure
     */
    int pauseEffect(int soundid);

    /**
     * Pause all sound effects
     * @return 0: success
     *           <0: failure
     */
    int pauseAllEffects();

    /**
     * Resume sound effect
     * @param soundid Sound effect ID of background sound effect to be resumed
     * @return 0: success
     *           <0: failure
     */
    int resumeEffect(int soundid);

    /**
     * Resume all sound effects
     * @return 0: success
     *           <0: failure
     */
    int resumeAllEffects();

    /**
     * Get the duration(ms) of sound effect
     * @param soundid sound effect id
     * @return The duration of the audio effect file (ms).
     */
    int getEffectFileDuration(int soundid);

    /**
     * Get current play position of sound effect
     * @param soundid sound effect id
     * @return the current position of the specific audio effect file (ms).
     */
    int getCurrentEffectFilePlayPosition(int soundid);

    /**
     * Set play position of sound effect
     * @param soundid sound effect id
     * @param pos ms
     * @return 0: success
     *           <0: failure
     */
    int setCurrentEffectFilePlayPosition(int soundid, int pos);
}
