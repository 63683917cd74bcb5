/*
 * Builds an AVContext the way an app would, wired to a local LBS server and a local HTTP server,
 * and records what the engine reports. The constructor fills the LBS server's config data and
 * calls pointAt before the AVContext is created and initialised, so the test environment is in
 * place when the context starts. After init it points the local xlog URL and the report URL at the
 * HTTP server and registers a callback that turns each handled event into one string in events.
 * await drives the Robolectric main looper while polling a condition, and close stops both
 * servers.
 */
package sg.bigo.opensdk.api.impl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.rtc.lbs.ConnectionManager;
import sg.bigo.opensdk.api.IAVEngineCallback;
import sg.bigo.opensdk.rtm.TestEnv;
import standin.HttpStandIn;
import standin.LbsStandIn;
import xlog.XLogSettings;

/**
 * Builds the engine as an app does, pointed at the LBS stand-in first, and records what
 * reaches its callback and what fails on the threads that the start posts to.
 */
final class Engine implements AutoCloseable {
    final LbsStandIn lbs;
    final HttpStandIn http;
    final AVContext context;
    /**
     * One string per recorded callback, in the forms tests match, such as "joined 7" or "net 1".
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Filled by the default uncaught exception handler installed in the constructor.
     */
    final List<Throwable> threadFailures = new CopyOnWriteArrayList<>();

    Engine() throws Exception {
        // No extra config data, so only flag 3 with the HTTP URLs is preset.
        this(java.util.Map.of());
    }

    /** The engine whose LBS stand-in answers these config flags with this data from the start. */
    Engine(java.util.Map<Integer, String> configData) throws Exception {
        lbs = new LbsStandIn();
        http = new HttpStandIn();
        // the remote config points the report and log URLs at the HTTP stand-in
        lbs.configData.put(3, "{\"stat_http_url\":\"" + http.url() + "\",\"xlog_http_url\":\""
                + http.url() + "\",\"xlog_http_url_cn\":\"" + http.url() + "\"}");
        // Applied after flag 3 is set, so a caller's entry for key 3 replaces the URL config.
        lbs.configData.putAll(configData);
        pointAt(lbs.port());
        // The handler is process-wide: every new Engine replaces it, and it stays installed after
        // close.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> threadFailures.add(e));
        Context app = RuntimeEnvironment.getApplication();
        context = new AVContext(app, "test-app", Looper.getMainLooper());
        context.init(new AVEngineFactoryImpl(app, context));
        // Both URLs are set directly, so reports and logs reach the HTTP server whether or not the
        // flag 3 config has arrived yet.
        XLogSettings.INSTANCE.getConfig().getLocalXLogUrl().setXLogUrl(http.url());
        context.getStatisticsManager().setReportUrl(http.url());
        // Only the callbacks overridden here are recorded; any other callback leaves no trace in
        // events.
        context.addHandler(new IAVEngineCallback() {
            @Override
            public void onUserJoined(sg.bigo.opensdk.api.struct.ChannelMicUser user, int elapsed) {
                events.add("joined " + user.uid);
            }

            @Override
            public void onUserOffline(sg.bigo.opensdk.api.struct.ChannelMicUser user, int reason) {
                events.add("offline " + user.uid);
            }

            @Override
            public void onClientRoleChanged(int oldRole, int newRole,
                                            sg.bigo.opensdk.api.struct.ChannelMicUser user) {
                events.add("role " + oldRole + "->" + newRole);
            }

            @Override
            public void onTokenPrivilegeWillExpire(String token) {
                events.add("expire " + token);
            }

            @Override
            public void onRequestToken() {
                events.add("request token");
            }

            @Override
            public void onError(int code) {
                events.add("error " + code);
            }

            @Override
            public void onNetworkTypeChanged(int networkType) {
                events.add("net " + networkType);
            }

            @Override
            public void onMicrophoneEnabled(boolean enabled) {
                events.add("mic " + enabled);
            }

            @Override
            public void onUserMuteAudio(long uid, boolean muted) {
                events.add("mute audio " + uid + " " + muted);
            }

            @Override
            public void onUserMuteVideo(long uid, boolean muted) {
                events.add("mute video " + uid + " " + muted);
            }
        });
    }

    /** Test mode on, the LBS link dialling the stand-in on this machine. */
    static void pointAt(int port) {
        // The setting is made on the ConnectionManager class, not on one context.
        ConnectionManager.setTestEnv(new TestEnv() {
            @Override
            public boolean isTestEnv() {
                return true;
            }

            @Override
            public boolean isTestMode() {
                return true;
            }

            @Override
            public String getTestLbsIp() {
                return "127.0.0.1";
            }

            @Override
            public int getTestLbsPort() {
                return port;
            }
        });
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // idle runs the main looper's tasks due now, on this thread. The 10 ms sleep lets work off
        // the looper advance, and 1000 rounds give at least ten seconds before returning false,
        // which callers turn into a failure with assertTrue.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Override
    public void close() throws Exception {
        // Only the two servers are stopped; the uncaught exception handler set in the constructor
        // stays in place.
        lbs.close();
        http.close();
    }
}
