/*
 * Holds the SDK's shared runtime: the Android context, one client state object, the developer
 * info, and every manager or engine the SDK uses. The constructor only records the context, app id
 * and callback looper. init then asks the given factory to build each component in a fixed order,
 * passing the same client state to the audio engine, video engine and channel manager, and finally
 * hands this context to the log settings. Getters return the stored references, and release shuts
 * down the network receiver and the channel manager.
 */
package sg.bigo.opensdk.api.impl;

import android.content.Context;
import android.os.Looper;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IAVEngineCallback;
import sg.bigo.opensdk.api.IAVEngineFactory;
import sg.bigo.opensdk.api.IApolloConfig;
import sg.bigo.opensdk.api.IAudioEffectManager;
import sg.bigo.opensdk.api.IAudioManagerEx;
import sg.bigo.opensdk.api.IAudioMixManager;
import sg.bigo.opensdk.api.IChannelManagerEx;
import sg.bigo.opensdk.api.IClientConfig;
import sg.bigo.opensdk.api.IDebuggerEx;
import sg.bigo.opensdk.api.INetworkStatusManager;
import sg.bigo.opensdk.api.IStatisticsManager;
import sg.bigo.opensdk.api.ITokenManager;
import sg.bigo.opensdk.api.IUserAccountManagerEx;
import sg.bigo.opensdk.api.IUserMicConnector;
import sg.bigo.opensdk.api.IVideoManagerEx;
import sg.bigo.opensdk.api.struct.DeveloperInfo;

import app.audio.AudioEngine;
import app.sdk.core.env.context.AppContext;
import app.audio.VideoEngine;
import app.audio.ClientState;
import app.rtc.lbs.LbsCallback;
import xlog.Callback;
import xlog.XLogSettings;

public class AVContext implements IAVContext {

    public Context mContext;
    /**
     * Created with the object and never replaced, so the components that receive it in init all
     * share this one instance.
     */
    @NonNull
    public final ClientState mSdkState = new ClientState();

    public IAVEngineFactory mFactory;
    public LbsCallback mLbs;
    public AudioEngine mAudioService;
    public VideoEngine mVideoService;
    public IChannelManagerEx mChannelManager;
    public IAudioManagerEx mAudioManager;
    public IUserAccountManagerEx mUserAccountManager;
    public IUserMicConnector mUserMicConnector;
    public IVideoManagerEx mVideoManager;
    public IAudioMixManager mAudioMixManager;
    public IAudioEffectManager mAudioEffectManager;
    public IStatisticsManager mStatisticsManager;
    public INetworkStatusManager mNetworkManager;
    public IClientConfig mClientConfig;
    public ITokenManager mTokenManager;
    /**
     * Final and built from the appId in the constructor, so it is available before init runs.
     */
    public final DeveloperInfo mDeveloperInfo;
    public IDebuggerEx mDebugger;
    public IApolloConfig mApolloConfig;
    public Callback mTraceLogUploader;

    /**
     * Set by the first init call and never cleared, not even by release, so one AVContext can be
     * initialised only once.
     */
    public boolean mInitialized;

    public boolean mIsEnableSendSeiInfo = false;
    public boolean mIsSeiSendInVideoFrame = true;

    /**
     * Created in the constructor, so handlers can be added and removed before init.
     */
    public AVEngineCallbackWrapper mAvEngineCallback;
    public AVContext(Context context, String appId, Looper loop) {
        mContext = context;
        // This is a static field, so constructing a second AVContext overwrites the application
        // context for all code that reads AppContext.context.
        AppContext.context = context;
        mDeveloperInfo = new DeveloperInfo(appId);
        mAvEngineCallback = new AVEngineCallbackWrapper(this, loop);
    }

    /**
     * Must be called once after construction. The flag is set before any component is created, so
     * a second call throws IllegalStateException even if the first call threw partway through.
     */
    public void init(IAVEngineFactory factory) throws IllegalStateException{
        if(!mInitialized){
            mInitialized = true;
        }else{
            throw new IllegalStateException("AVContext has ready been inited");
        }
        // The factory is stored before the create calls, so getFactory returns the same instance
        // that built every component.
        this.mFactory = factory;
        this.mLbs = factory.createLbs();
        // The same mSdkState object is handed to the audio engine, the video engine and the
        // channel manager, so all three work on one shared state.
        this.mAudioService = mFactory.createAudioService(mSdkState);
        this.mVideoService = mFactory.createVideoService(mSdkState);
        // The result is cast to ChannelManager, so the factory must return that class, as
        // AVEngineFactoryImpl does; otherwise init stops with a ClassCastException before the
        // later components are built.
        this.mChannelManager = (ChannelManager)mFactory.createChannelManager(mSdkState);
        this.mAudioManager = mFactory.createAudioManager();
        this.mVideoManager = mFactory.createVideoManager();
        this.mUserMicConnector = mFactory.createUserMicConnector();
        this.mUserAccountManager = mFactory.createUserAccountManager();
        this.mAudioMixManager = mFactory.createAudioMixManager();
        this.mAudioEffectManager = mFactory.createAudioEffectManager();
        this.mStatisticsManager = mFactory.createStatisticsManager();
        this.mNetworkManager = mFactory.createNetworkStatusManager();
        this.mClientConfig = mFactory.createClientConfig();
        this.mTokenManager = mFactory.createTokenManager();
        this.mDebugger = mFactory.createDebugger();
        this.mApolloConfig = mFactory.createApolloConfig();
        this.mTraceLogUploader = mFactory.createTraceLogUploader();
        // Runs last, after every component field is filled, so the log settings receive a fully
        // populated context.
        XLogSettings.INSTANCE.init(this);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * These getters return null for every factory-built component until init has run.
     */
    @Override
    public AudioEngine getAudioService() {
        return mAudioService;
    }

    @Override
    public VideoEngine getVideoService() {
        return mVideoService;
    }

    @Override
    public IChannelManagerEx getChannelManager() {
        return mChannelManager;
    }

    @Override
    public IAudioManagerEx getAudioManager() {
        return mAudioManager;
    }

    @Override
    public IVideoManagerEx getVideoManager() {
        return mVideoManager;
    }

    @Override
    public IUserMicConnector getUserMicConnector() {
        return mUserMicConnector;
    }

    @Override
    public IUserAccountManagerEx getUserAccountManager() {
        return mUserAccountManager;
    }

    @Override
    public IAudioMixManager getAudioMixManager() {
        return mAudioMixManager;
    }

    @Override
    public IAudioEffectManager getAudioEffectManager() {
        return mAudioEffectManager;
    }

    @Override
    public IAVEngineFactory getFactory() {
        return mFactory;
    }

    @Override
    public ClientState getMediaSdkState() {
        return mSdkState;
    }

    @Override
    public DeveloperInfo getDeveloperInfo() {
        return mDeveloperInfo;
    }

    @Override
    public INetworkStatusManager getNetworkManager() {
        return mNetworkManager;
    }

    @Override
    public ITokenManager getTokenManager() {
        return mTokenManager;
    }

    @Override
    public IClientConfig getClientConfig() {
        return mClientConfig;
    }

    @Override
    public IStatisticsManager getStatisticsManager() {
        return mStatisticsManager;
    }

    @Override
    public LbsCallback getLbs() {
        return mLbs;
    }

    @Override
    public IDebuggerEx getDebugger() {
        return mDebugger;
    }

    @Override
    public IApolloConfig getApolloConfig() {
        return mApolloConfig;
    }

    @Override
    public Callback getLogUpLoader() {
        return mTraceLogUploader;
    }

    @Override
    public AVEngineCallbackWrapper getAVEngineCallback() {
        return mAvEngineCallback;
    }

    /**
     * Delegates to the wrapper made in the constructor, so this works both before and after init.
     */
    @Override
    public void addHandler(IAVEngineCallback handler) {
        mAvEngineCallback.addHandler(handler);
    }

    @Override
    public void removeHandler(IAVEngineCallback handler) {
        mAvEngineCallback.removeHandler(handler);
    }

    /**
     * Requires init to have run, since it dereferences mNetworkManager and mChannelManager. It
     * does not reset mInitialized or clear the other components.
     */
    @Override
    public void release(){
        mNetworkManager.unRegisterNetworkReceiver();
        mChannelManager.release();
    }

}
