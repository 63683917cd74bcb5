/*
 * Switches the SDK's debug logging on and off and builds diagnostic snapshots of the current
 * channel. enableDebug stores the flag in Constants.DEBUG_ENABLED and attaches or removes logcat
 * and file channels on both log sinks. It then installs, through the context's debugger, a logger
 * that forwards to AppLogFacade, or none when disabled, and finally syncs Logger's file logging
 * with the flag. printDebugInfo and getDebugInfo read the same ClientState fields, one as text and
 * one as a map extended with engine stats. Developer mock operations go to a DeveloperMock built
 * from the same contexts.
 */
package sg.bigo.opensdk.api.impl;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IDebuggerEx;
import sg.bigo.opensdk.api.IDeveloperMock;
import sg.bigo.opensdk.api.IStatisticsManager;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.utils.Log;

import app.audio.AudioEngine;
import app.audio.ClientState;
import app.audio.MediaChannelInfo2;
import app.audio.VideoEngine;
import app.log.AppLogFacade;
import app.sdk.log.FileChannel;
import app.log.LogDispatcher;
import app.sdk.log.LogcatChannel;
import app.log.XlogFacade;

import app.log2.Logger;

public class Debugger implements IDebuggerEx {

    public static final String TAG = "Debugger";

    public final IAVContext mAvContext;
    public final DeveloperMock mDeveloperMock;

    public Debugger(IAVContext avContext, Context context) {
        mAvContext = avContext;
        mDeveloperMock = new DeveloperMock(avContext, context);
    }

    @Override
    public void enableDebug(boolean enabled) {
        Constants.DEBUG_ENABLED = enabled;
        if (enabled) {
            // Channels are added only to an empty sink, so calling enableDebug(true) twice does
            // not attach duplicate logcat and file channels.
            if (AppLogFacade.primarySink.channels.isEmpty()) {
                AppLogFacade.primarySink.channels.add(LogcatChannel.create());
                AppLogFacade.primarySink.channels.add(FileChannel.create());
            }
            if (XlogFacade.secondarySink.channels.isEmpty()) {
                XlogFacade.secondarySink.channels.add(LogcatChannel.create());
                XlogFacade.secondarySink.channels.add(FileChannel.create());
            }
        } else {
            if (!AppLogFacade.primarySink.channels.isEmpty()) {
                AppLogFacade.primarySink.channels.clear();
            }
            if (!XlogFacade.secondarySink.channels.isEmpty()) {
                XlogFacade.secondarySink.channels.clear();
            }
        }

        // Stays null when debugging is off, so the setLogger call below installs no logger.
        Log.ILog logger = null;
        if (Constants.DEBUG_ENABLED) {
            logger = new Log.ILog() {
                @Override
                public void v(String tag, String msg) {
                    // Tags of 23 characters or more are cut to their first 22, so
                    // "AV_SDK_ChannelUserManager" (25 characters) becomes
                    // "AV_SDK_ChannelUserMana".
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    // appSdk
                    if (AppLogFacade.level <= android.util.Log.VERBOSE) {
                        AppLogFacade.delegate.verbose(tag, msg);
                    }
                    AppLogFacade.primarySink.log(android.util.Log.VERBOSE, tag, msg, null);
                }

                @Override
                public void v(String tag, String msg, Throwable tr) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    // appSdk
                    if (AppLogFacade.level <= android.util.Log.VERBOSE) {
                        // The delegate gets the stack trace folded into the message text, whereas
                        // the sink receives the message and the throwable separately.
                        AppLogFacade.delegate.verbose(tag, LogDispatcher.appendStackTrace(msg, tr));
                    }
                    AppLogFacade.primarySink.log(android.util.Log.VERBOSE, tag, msg, tr);
                }

                @Override
                public void i(String tag, String msg) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    // appSdk
                    AppLogFacade.info(tag, msg);
                }

                @Override
                public void i(String tag, String msg, Throwable tr) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    // appSdk
                    AppLogFacade.info(tag, msg);
                }

                @Override
                public void d(String tag, String msg) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    // appSdk
                    AppLogFacade.debug(tag, msg);
                }

                @Override
                public void d(String tag, String msg, Throwable tr) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    // appSdk
                    if (AppLogFacade.level <= android.util.Log.DEBUG) {
                        AppLogFacade.delegate.debug(tag, LogDispatcher.appendStackTrace(msg, tr));
                    }
                    AppLogFacade.primarySink.log(android.util.Log.DEBUG, tag, msg, tr);
                }

                @Override
                public void w(String tag, String msg) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    // appSdk
                    AppLogFacade.warn(tag, msg);
                }

                @Override
                public void w(String tag, String msg, Throwable tr) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    // appSdk
                    AppLogFacade.warnWithThrowable(tag, msg, tr);
                }

                @Override
                public void e(String tag, String msg) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    // appSdk
                    AppLogFacade.error(tag, msg);
                }

                @Override
                public void e(String tag, String msg, Throwable tr) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    // appSdk
                    AppLogFacade.errorWithThrowable(tag, msg, tr);
                }
            };
        }

        // Routed through the context's debugger rather than this instance; the call that follows
        // then syncs Logger's file logging with the stored flag.
        mAvContext.getDebugger().setLogger(logger);
        reInitTobLogIfNeed();
    }

    @Override
    public void reInitTobLogIfNeed() {
        // Reads Constants.DEBUG_ENABLED, so it must run after enableDebug has stored the flag.
        Logger.setFileLogEnabled(Constants.DEBUG_ENABLED);
    }

    @Override
    public void setLogger(Log.ILog logger) {
        Log.setLog(logger);
    }

    @Override
    public Log.ILog getLoger() {
        return Log.getLoger();
    }

    @Override
    public String printDebugInfo() {
        ClientState state = mAvContext.getMediaSdkState();
        AudioEngine audioEngine = mAvContext.getAudioService();
        VideoEngine videoEngine = mAvContext.getVideoService();

        StringBuilder sb = new StringBuilder();

        UserInfo userInfo = state.userInfo;
        if (userInfo != null) {
            sb.append("UserAccount " + userInfo.userAccount + "\n");
        }
        sb.append("ownerUid " + state.startTimeMs + "\n");
        sb.append("ChannelName " + state.token + "\n");
        sb.append("Sid " + state.uid + "\n");
        MediaChannelInfo2 pkChannelInfo;
        // mediaConfig is read while holding the state's monitor, and the copied reference is then
        // used outside the lock.
        synchronized (state) {
            pkChannelInfo = state.mediaConfig;
        }
        // PK lines appear only when a PK channel name is set; above, "ownerUid" comes from the
        // state's startTimeMs field and "Sid" from its uid field.
        if (pkChannelInfo != null && !TextUtils.isEmpty(pkChannelInfo.channelName)) {
            sb.append("PKChannelName " + pkChannelInfo.channelName + "\n");
            sb.append("PKSid " + pkChannelInfo.sid + "\n");
        }

        IStatisticsManager statisticsManager = mAvContext.getStatisticsManager();
        // The statistics dump writes into the same builder, and the two engine version strings
        // follow it with no separator.
        statisticsManager.dump(sb);
        sb.append(audioEngine.getSdkVersion());
        sb.append(videoEngine.getVersion());
        return sb.toString();
    }

    @Override
    public Map<String, Object> getDebugInfo() {
        Map<String, Object> ret = new HashMap<>();
        ClientState state = mAvContext.getMediaSdkState();

        UserInfo userInfo = state.userInfo;
        if (userInfo != null) {
            ret.put("UserAccount", userInfo.userAccount);
        }
        ret.put("ownerUid", state.startTimeMs);
        ret.put("ChannelName", state.token);
        ret.put("Sid", state.uid);

        // Audio stats and then video stats are merged over the state entries, so when keys clash
        // the map merged later wins.
        ret.putAll(mAvContext.getAudioService().getStats());
        ret.putAll(mAvContext.getVideoService().getVideoStats());

        return ret;
    }

    @Override
    public IDeveloperMock getDeveloperMock() {
        return mDeveloperMock;
    }
}
