package sg.bigo.opensdk.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.pcs.proto.SdkJoinChannel;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import standin.LbsStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    private Engine engine;

    @Before
    public void start() throws Exception {
        engine = new Engine();
    }

    @After
    public void stop() throws Exception {
        engine.close();
    }

    /** Records what a join callback gets. */
    static final class Join implements JoinChannelCallback {
        final List<String> got = new CopyOnWriteArrayList<>();
        volatile ChannelInfo info;

        @Override
        public void onSuccess(ChannelInfo channelInfo) {
            info = channelInfo;
            got.add("success");
        }

        @Override
        public void onTokenVerifyError(String channelName) {
            got.add("token " + channelName);
        }

        @Override
        public void onFailed(int errCode) {
            got.add("failed " + errCode);
        }
    }

    @Test
    public void joinByUidGetsTheStandInsSidAndLeaveAcceptsANewJoin() throws Exception {
        ChannelManager channels = (ChannelManager) engine.context.getChannelManager();
        Join join = new Join();
        channels.joinChannel("token", "room-1", 42L, "", join);
        assertTrue(Engine.await(() -> !join.got.isEmpty()));
        assertEquals(List.of("success"), join.got);
        assertEquals(LbsStandIn.sidOf("room-1"), join.info.sid);
        assertEquals("room-1", join.info.channelName);
        assertEquals(42L, join.info.uid);
        assertEquals(42L, engine.lbs.received(SdkJoinChannel.class).get(0).uid);

        channels.leaveChannel();
        assertEquals(0, engine.context.getMediaSdkState().state);
        Join again = new Join();
        channels.joinChannel("token", "room-2", 42L, "", again);
        assertTrue(Engine.await(() -> !again.got.isEmpty()));
        assertEquals(List.of("success"), again.got);
    }
}
