package sg.bigo.opensdk.api;

/**
 * Receives raw audio frames from the media engine: the recorded frames, the played frames and the
 * frames of an effect file. Registered through {@link IAudioManager#registerAudioFrameObserver}.
 */
public interface IAudioFrameObserver {

    /**
     * size and offset place this frame inside audioFrame, which may hold more bytes.
     */
    void onRecordFrame(byte[] audioFrame, int size, int offset, int samplerate, int channel);

    void onPlaybackFrame(byte[] audioFrame, int size, int offset, int samplerate, int channel);

    void onEffectFileFrame(byte[] audioFrame, int size, int offset, int samplerate, int channel);
}
