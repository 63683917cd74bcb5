/*
 * Builds each SDK component as a new instance bound to the AVContext given at construction; some
 * also get the Android Context. AVContext.init calls each of these methods once and stores the
 * results, so every manager holds a reference back to that context. The client state argument
 * reaches only the audio and video engines.
 */
package sg.bigo.opensdk.api.impl;

import android.content.Context;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVEngineFactory;
import sg.bigo.opensdk.api.IApolloConfig;
import sg.bigo.opensdk.api.IAudioEffectManager;
import sg.bigo.opensdk.api.IAudioManagerEx;
import sg.bigo.opensdk.api.IAudioMixManager;
import sg.bigo.opensdk.api.IChannelManager;
import sg.bigo.opensdk.api.IClientConfig;
import sg.bigo.opensdk.api.IDebuggerEx;
import sg.bigo.opensdk.api.INetworkStatusManager;
import sg.bigo.opensdk.api.IStatisticsManager;
import sg.bigo.opensdk.api.ITokenManager;
import sg.bigo.opensdk.api.IUserAccountManagerEx;
import sg.bigo.opensdk.api.IUserMicConnector;
import sg.bigo.opensdk.api.IVideoManagerEx;
import sg.bigo.opensdk.log.TraceLogUploader;

import app.audio.AudioEngineImpl;
import app.audio.ClientState;
import app.audio.SwitchableVideoService;
import app.audio.VideoEngine;
import app.rtc.lbs.ConnectionManager;
import app.rtc.lbs.LbsCallback;
import xlog.Callback;

public class AVEngineFactoryImpl implements IAVEngineFactory {
    public final Context mContext;
    public final AVContext mAvContext;

    /**
     * The avContext should be the same object whose init later receives this factory, because
     * every component is bound to this stored context rather than to the caller.
     */
    public AVEngineFactoryImpl(Context context, AVContext avContext) {
        this.mContext = context;
        this.mAvContext = avContext;
    }

    @Override
    public AudioEngineImpl createAudioService(@NonNull ClientState sdkState) {
        return new AudioEngineImpl(mContext, mAvContext, sdkState);
    }

    @Override
    public VideoEngine createVideoService(@NonNull ClientState sdkState) {
        // Returns the switchable implementation, which also receives the shared client state.
        return new SwitchableVideoService(mContext, mAvContext, sdkState);
    }

    @Override
    public IChannelManager createChannelManager(@NonNull ClientState sdkState) {
        // The client state argument is unused here; the manager gets only the AVContext. It
        // returns ChannelManager because AVContext.init casts the result to that class.
        return new ChannelManager(mAvContext);
    }

    @Override
    public IAudioManagerEx createAudioManager() {
        return new AudioManager(mAvContext);
    }

    @Override
    public IUserAccountManagerEx createUserAccountManager() {
        return new UserAccountManager(mAvContext);
    }

    @Override
    public IAudioMixManager createAudioMixManager() {
        return new AudioMixManager(mAvContext);
    }

    @Override
    public IAudioEffectManager createAudioEffectManager() {
        return new AudioEffectManager(mAvContext);
    }

    @Override
    public IStatisticsManager createStatisticsManager() {
        return new StatisticsManager(mAvContext);
    }

    @Override
    public LbsCallback createLbs() {
        // The location-service callback is a ConnectionManager, built with the Android context as
        // well as the AVContext.
        return new ConnectionManager(mContext, mAvContext);
    }

    @Override
    public INetworkStatusManager createNetworkStatusManager() {
        // Also gets the Android context; AVContext.release later calls unRegisterNetworkReceiver
        // on this object.
        return new NetworkStatusManager(mContext, mAvContext);
    }

    @Override
    public ITokenManager createTokenManager() {
        return new TokenManager(mAvContext);
    }

    @Override
    public IClientConfig createClientConfig() {
        // ClientConfig, Debugger and ApolloConfig take the AVContext first and the Android context
        // second, the reverse of the network and connection classes.
        return new ClientConfig(mAvContext, mContext);
    }

    @Override
    public IDebuggerEx createDebugger() {
        return new Debugger(mAvContext, mContext);
    }

    @Override
    public IApolloConfig createApolloConfig() {
        return new ApolloConfig(mAvContext, mContext);
    }

    @Override
    public Callback createTraceLogUploader() {
        // AVContext stores this uploader as its log callback and returns it from getLogUpLoader.
        return new TraceLogUploader(mAvContext);
    }

    @Override
    public IVideoManagerEx createVideoManager() {
        return new VideoManager(mAvContext);
    }

    @Override
    public IUserMicConnector createUserMicConnector() {
        return new UserMicConnector(mAvContext);
    }

}
