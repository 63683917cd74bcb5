/*
 * Runs the SDK end to end, as an app would, against a local LBS server and HTTP server. The order
 * matters. The test environment is set before AVContext is built. init runs before any manager is
 * fetched. The log and statistics URLs are redirected after init, because the managers they belong
 * to only exist then. Robolectric's main looper runs posted work only when idled, so the test
 * idles it after each step to let callbacks print.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.rtc.lbs.ConnectionManager;
import sg.bigo.opensdk.api.IAVEngineCallback;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.impl.AVContext;
import sg.bigo.opensdk.api.impl.AVEngineFactoryImpl;
import sg.bigo.opensdk.api.impl.ChannelInfo;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.rtm.TestEnv;
import standin.HttpStandIn;
import standin.LbsStandIn;
import xlog.XLogSettings;

/**
 * The app's part, run under Robolectric: point the SDK at the stand-ins on this machine, build the
 * engine, register a callback that prints what arrives, join a channel, set the client role and
 * leave. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set by onSuccess and polled by the wait loop; volatile so the loop sees it whichever thread
     * runs the callback.
     */
    private volatile boolean joined;

    @Test
    public void run() throws Exception {
        // try-with-resources shuts both servers down even when a step throws.
        try (LbsStandIn lbs = new LbsStandIn(); HttpStandIn http = new HttpStandIn()) {
            // the LBS link and every URL the SDK reads point at 127.0.0.1 before anything starts
            lbs.configData.put(3, "{\"stat_http_url\":\"" + http.url() + "\",\"xlog_http_url\":\""
                    + http.url() + "\",\"xlog_http_url_cn\":\"" + http.url() + "\"}");
            ConnectionManager.setTestEnv(new TestEnv() {
                public boolean isTestEnv() { return true; }
                public boolean isTestMode() { return true; }
                public String getTestLbsIp() { return "127.0.0.1"; }
                public int getTestLbsPort() { return lbs.port(); }
            });

            Context app = RuntimeEnvironment.getApplication();
            // The main looper is handed to the engine; work it posts there runs only when the test
            // idles the looper.
            AVContext engine = new AVContext(app, "example-app", Looper.getMainLooper());
            // The factory builds the managers; the getters used below return them only after this
            // call.
            engine.init(new AVEngineFactoryImpl(app, engine));
            // Log upload and statistics reports are sent to the local HTTP server as well.
            XLogSettings.INSTANCE.getConfig().getLocalXLogUrl().setXLogUrl(http.url());
            engine.getStatisticsManager().setReportUrl(http.url());
            // Only three callbacks are overridden; any other event the engine raises goes
            // unprinted.
            engine.addHandler(new IAVEngineCallback() {
                @Override
                public void onUserJoined(ChannelMicUser user, int elapsed) {
                    System.out.println("callback: user joined " + user.uid);
                }

                @Override
                public void onClientRoleChanged(int oldRole, int newRole, ChannelMicUser user) {
                    System.out.println("callback: client role " + oldRole + " -> " + newRole);
                }

                @Override
                public void onConnectionStateChanged(int state, int reason) {
                    System.out.println("callback: connection state " + state + ", reason " + reason);
                }
            });

            // Asks to join "example-room" as uid 42; the result arrives through this callback.
            engine.getChannelManager().joinChannel("token", "example-room", 42L, "", new JoinChannelCallback() {
                @Override
                public void onSuccess(ChannelInfo info) {
                    // Printing sidOf next to the sid received lets the two be compared by eye.
                    System.out.println("joined " + info.channelName + ": sid " + info.sid + ", uid " + info.uid
                            + " (stand-in sid " + LbsStandIn.sidOf(info.channelName) + ")");
                    joined = true;
                }

                @Override
                public void onTokenVerifyError(String token) {
                    System.out.println("token refused");
                }

                @Override
                public void onFailed(int code) {
                    System.out.println("join failed: " + code);
                }
            });
            // Waits at most 500 rounds of idling plus 10 ms, about five seconds. If the join never
            // succeeds, the role change and leave below still run.
            for (int i = 0; i < 500 && !joined; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Once inside a channel, role 1 is sent to the channel, as ChannelControlJobsTest
            // shows; idling lets onClientRoleChanged print.
            engine.getChannelManager().setClientRole(1);
            shadowOf(Looper.getMainLooper()).idle();
            engine.getChannelManager().leaveChannel();
            shadowOf(Looper.getMainLooper()).idle();
            // Prints ClientState.state after leaving, so the final state shows in the output.
            System.out.println("left: state " + engine.getMediaSdkState().state);
        }
    }
}
