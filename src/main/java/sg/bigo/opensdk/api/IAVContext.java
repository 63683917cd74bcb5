/*
 * Lets each engine component reach the Android context, the shared ClientState, the developer info
 * and every manager and engine through one interface. The tests reach every part through these
 * getters. In AVContextStartTest each getter returns non-null once the engine has started, and
 * getContext returns the same object as AppContext.context.
 */
package sg.bigo.opensdk.api;

import android.content.Context;

import sg.bigo.opensdk.api.impl.AVEngineCallbackWrapper;
import sg.bigo.opensdk.api.struct.DeveloperInfo;

import app.audio.AudioEngine;
import app.audio.ClientState;
import app.audio.VideoEngine;
import app.rtc.lbs.LbsCallback;
import xlog.Callback;

/**
 * The engine's context as its components see it: the Android context, the shared state and every
 * manager and engine that the factory built.
 */
public interface IAVContext {

    Context getContext();

    AudioEngine getAudioService();

    VideoEngine getVideoService();

    IChannelManagerEx getChannelManager();

    IAudioManagerEx getAudioManager();

    IVideoManagerEx getVideoManager();

    IUserMicConnector getUserMicConnector();

    IUserAccountManagerEx getUserAccountManager();

    IAudioMixManager getAudioMixManager();

    IAudioEffectManager getAudioEffectManager();

    IAVEngineFactory getFactory();

    /**
     * The tests read state, mode, audioRoute, uid, extra and mediaConfig from this object to check
     * the outcome of channel calls.
     */
    ClientState getMediaSdkState();

    DeveloperInfo getDeveloperInfo();

    INetworkStatusManager getNetworkManager();

    ITokenManager getTokenManager();

    IClientConfig getClientConfig();

    IStatisticsManager getStatisticsManager();

    /**
     * In AVContext this is a ConnectionManager, as AVContextStartTest checks.
     */
    LbsCallback getLbs();

    IDebuggerEx getDebugger();

    IApolloConfig getApolloConfig();

    Callback getLogUpLoader();

    AVEngineCallbackWrapper getAVEngineCallback();

    /**
     * Example registers its handler before joining, so callbacks raised by the join reach it.
     */
    void addHandler(IAVEngineCallback handler);

    void removeHandler(IAVEngineCallback handler);

    void release();
}
