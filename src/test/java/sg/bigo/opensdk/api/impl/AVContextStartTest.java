/*
 * Starts a full engine through the Engine helper and checks the result. Every part IAVContext
 * exposes must be built, and the Android context must be shared with AppContext. The LBS link must
 * be a ConnectionManager. The engine must pull config from the local LBS server at least three
 * times. Engine must record no failure on any other thread.
 */
package sg.bigo.opensdk.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.pcs.proto.ClientPullConf;
import app.rtc.lbs.ConnectionManager;
import app.sdk.core.env.context.AppContext;

@RunWith(RobolectricTestRunner.class)
public class AVContextStartTest {

    @Test
    public void startBuildsEveryPartAndPullsConfigFromTheLbsStandIn() throws Exception {
        // Closing Engine stops the engine and the local LBS server even when an assertion fails.
        try (Engine engine = new Engine()) {
            AVContext c = engine.context;
            assertSame(c.getContext(), AppContext.context);
            assertTrue(c.getLbs() instanceof ConnectionManager);
            Object[] parts = {c.getAudioService(), c.getVideoService(), c.getChannelManager(),
                    c.getAudioManager(), c.getVideoManager(), c.getUserMicConnector(),
                    c.getUserAccountManager(), c.getAudioMixManager(), c.getAudioEffectManager(),
                    c.getStatisticsManager(), c.getNetworkManager(), c.getClientConfig(),
                    c.getTokenManager(), c.getDebugger(), c.getApolloConfig(), c.getLogUpLoader()};
            for (Object part : parts) {
                assertNotNull(part);
            }
            // Engine.await polls the condition until it holds or gives up, returning whether it
            // held.
            assertTrue(Engine.await(() -> engine.lbs.received(ClientPullConf.class).size() >= 3));
            // Failures thrown on engine threads don't fail the test on their own, so they are
            // checked here.
            assertEquals(0, engine.threadFailures.size());
        }
    }
}
