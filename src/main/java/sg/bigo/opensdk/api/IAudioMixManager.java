package sg.bigo.opensdk.api;

/**
 * @Description : Local Audio Mix
 */
public interface IAudioMixManager {

    /**
     * Start local audio mix
     * @param filePath File path of audio.
     *                Currently supported .aac .mp3 .wma .awb .ape .wav .flac .ogg.
     * @param loopback true: heard by the local user
     *                 false: not heard by local user
     * @param replace true: only mixed audio will be sent
     *                 false: both mixed audio and audio captured from the mic will be sent
     * @param cycle Number of loop playback
     *                       >0: number of loops
     *                       =-1: infinite loop
     */
    void startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle);

    /**
     * 停止播放本地音频混流
     */
    void stopAudioMixing();

    /**
     * 暂停播放本地音频混流
     */
    void pauseAudioMixing();

    /**
     * 恢复播放本地音频混流
     */
    void resumeAudioMixing();

    /**
     *
     调整本地音频混流的发送音量
     * @param volume 0~400 音量调整，默认值为 100
     **/
    void adjustAudioMixingVolume(int volume);

    /**
     * 调整本地音频混流的播放音量
     * @param volume 0~400 音量调整，默认值为 100
     */
    void adjustAudioMixingPlayoutVolume(int volume);

    /**
     * 调整本地音频混流的远端点播音量
     * @param volume 0~400 音量调整，默认值为 100
     */
    void adjustAudioMixingPublishVolume(int volume);

    /**
     * 获取播放混音时的音量
     * @return The audio mixing volume for local playback.
    */
    int getAudioMixingPlayoutVolume();

    /**
     * 获取播放混音文件时长
     */
    int getAudioMixingDuration();

    /**
     * 获取当前播放混音位置，单位 ms
     */
    int getAudioMixingCurrentPosition();

    /**
     * 设置当前播放混音位置，单位 ms
     * @param pos 新的播放位置，单位为 ms
     */
    int setAudioMixingPosition(int pos);

    /**
     * 调整当前混音录制的音高
     * @param pitch 改变混音的统一音高，默认值为 0
     */
    int setAudioMixingPitch(int pitch);
}
