package sg.bigo.opensdk.api;

import xlog.Callback;
import app.audio.AudioEngineImpl;
import app.audio.ClientState;
import app.audio.VideoEngine;
import app.rtc.lbs.LbsCallback;
import sg.lorlelia.common.annotation.NonNull;

/**
 * One factory builds every engine component. The audio, video and channel services take the shared
 * ClientState so they all see the same session. The managers are created without arguments, so any
 * wiring between them has to happen after creation.
 */
public interface IAVEngineFactory {

    /**
     * 获取语音SDK实现类对象
     * @param clientState {@link ClientState}
     * @return AudioEngine object
     */
    AudioEngineImpl createAudioService(@NonNull ClientState clientState);

    /**
     * 创建视频SDK实现类对象
     * @param clientState {@link ClientState}
     * @return VideoEngine object
     */
    VideoEngine createVideoService(@NonNull ClientState clientState);

    /**
     * 创建频道管理器实例
     * @param clientState {@link ClientState}
     * @return IChannelManager object
     */
    IChannelManager createChannelManager(@NonNull ClientState clientState);

    /**
     * 创建用户账号管理示例
     * @return IUserAccountManager object
     */
    IUserAccountManagerEx createUserAccountManager();

    /**
     * 创建音频服务管理对象
     * @return IAudioManager object
     */
    IAudioManagerEx createAudioManager();

    /**
     * 创建视频服务管理对象
     * @return IVideoManager object
     */
    IVideoManagerEx createVideoManager();

    /**
     * 创建用户Mic连接管理器对象
     * @return IUserMicConnector object
     */
    IUserMicConnector createUserMicConnector();

    /**
     * 创建本地音频混流对象
     * @return IAudioMixManager object
     */
    IAudioMixManager createAudioMixManager();

    /**
     * 创建音效处理对象
     * @return IAudioEffectManager object
     */
    IAudioEffectManager createAudioEffectManager();

    /**
     * 创建查询统计信息对象
     * @return IStatisticsManager object
     */
    IStatisticsManager createStatisticsManager();

    /**
     * Create LbsCallback object
     * @return {@link LbsCallback}.
     */
    LbsCallback createLbs();

    /**
     * Create INetworkStatusManager object
     * @return {@link INetworkStatusManager}.
     */
    INetworkStatusManager createNetworkStatusManager();

    /**
     * Create Token Manager object
     * @return {@link ITokenManager}
     */
    ITokenManager createTokenManager();

    /**
     * Create Client Config object
     * @return {@link IClientConfig}
     */
    IClientConfig createClientConfig();

    /**
     * Create Debugger object
     * @return {@link IDebugger}
     */
    IDebuggerEx createDebugger();

    /**
     * Create apollo config
     */
    IApolloConfig createApolloConfig();

    /**
     * Create TobLog Uploader
     */
    Callback createTraceLogUploader();
}
