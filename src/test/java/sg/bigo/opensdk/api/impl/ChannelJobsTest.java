/*
 * Tests ChannelManager's join and leave paths against the LBS server that Engine starts on the
 * loopback address. Each test gets a fresh Engine from start and closes it in stop, joins through
 * the join helper, and then checks three things: what the Join recorder got, what LbsStandIn
 * received, and the media SDK state. Tests steer the server's answers through engine.lbs fields
 * (micUsers, resCodes, tokenRemainSeconds) before the join those fields should affect.
 */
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

import app.pcs.proto.MicOrderUserInfo;
import app.pcs.proto.RegisterLocalUserAccount;
import app.pcs.proto.SdkJoinChannel;
import sg.bigo.opensdk.lbs.proto.ChannelFlag;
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
        /**
         * Each callback appends one entry, and tests compare the whole list, so a doubled or mixed
         * answer shows up as an extra entry.
         */
        final List<String> got = new CopyOnWriteArrayList<>();
        /**
         * Set only by onSuccess and stays null on any other answer; volatile because the polling
         * test thread reads it.
         */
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

    private ChannelManager channels() {
        // The cast ties these tests to the ChannelManager class that the context builds.
        return (ChannelManager) engine.context.getChannelManager();
    }

    private Join join(String channelName, long uid) throws InterruptedException {
        Join join = new Join();
        channels().joinChannel("token", channelName, uid, "", join);
        // Waits only for the first answer (up to about ten seconds), so a test then reads the list
        // as it stands at that moment.
        assertTrue(Engine.await(() -> !join.got.isEmpty()));
        return join;
    }

    @Test
    public void joinByUidGetsTheStandInsSidAndMicUsersAndLeaveAcceptsANewJoin() throws Exception {
        // A mic user with uid 7 is registered on the server before joining, and it must come back
        // through the engine callback, which Engine records as "joined 7".
        MicOrderUserInfo mic = new MicOrderUserInfo();
        mic.uid = 7L;
        engine.lbs.micUsers.put((short) 1, mic);
        Join join = join("room-1", 42L);
        assertEquals(List.of("success"), join.got);
        assertEquals(LbsStandIn.sidOf("room-1"), join.info.sid);
        assertEquals("room-1", join.info.channelName);
        assertEquals(42L, join.info.uid);
        assertTrue(engine.context.getMediaSdkState().isJoined());
        assertTrue(Engine.await(() -> engine.events.contains("joined 7")));

        // The state drops to 0 as soon as leaveChannel returns, and a join to another room then
        // succeeds.
        channels().leaveChannel();
        assertEquals(0, engine.context.getMediaSdkState().state);
        assertEquals(List.of("success"), join("room-2", 42L).got);
    }

    @Test
    public void joinWithUserAccountRegistersTheAccountFirstAndJoinsWithItsUid() throws Exception {
        Join join = new Join();
        channels().joinChannelWithUserAccount("token", "room-1", "alice", "", join);
        assertTrue(Engine.await(() -> !join.got.isEmpty()));
        assertEquals(List.of("success"), join.got);
        assertEquals("alice", engine.lbs.received(RegisterLocalUserAccount.class).get(0).userAccount);
        assertEquals(LbsStandIn.uidOf("alice"), engine.lbs.received(SdkJoinChannel.class).get(0).uid);
        assertEquals(LbsStandIn.uidOf("alice"), join.info.uid);
    }

    @Test
    public void aRefusedJoinReportsTheRightErrorAndLeavesTheStateIdle() throws Exception {
        // The uri of a fresh SdkJoinChannel is the key under which resCodes overrides the answer
        // code for join requests.
        int uri = new SdkJoinChannel().uri();
        engine.lbs.resCodes.put(uri, 10);
        // The string handed to onTokenVerifyError is the join token "token", not the room name, so
        // the entry reads "token token".
        assertEquals(List.of("token token"), join("room-1", 42L).got);
        assertEquals(0, engine.context.getMediaSdkState().state);

        engine.lbs.resCodes.put(uri, 403);
        engine.lbs.tokenRemainSeconds = 0;
        // With no token time left, 403 is also reported as a token error.
        assertEquals(List.of("token token"), join("room-1", 42L).got);

        engine.lbs.tokenRemainSeconds = 3600;
        engine.lbs.resCodes.put(uri, 404);
        // With an hour of token time left, 404 goes to onFailed with -3 and the state is again
        // idle.
        assertEquals(List.of("failed -3"), join("room-1", 42L).got);
        assertEquals(0, engine.context.getMediaSdkState().state);
    }

    @Test
    public void onlyTheCurrentJoinSessionIsAnswered() throws Exception {
        Join first = new Join();
        channels().joinChannel("token", "room-1", 42L, "", first);
        Join second = new Join();
        // The second join is refused with -10 before joinChannel returns, while the first is still
        // pending.
        channels().joinChannel("token", "room-2", 42L, "", second);
        assertEquals(List.of("failed -10"), second.got);

        channels().leaveChannel();
        // Only the first join's request reaches the server. The sleep and the extra looper pass
        // give a late answer to it time to be delivered before first is checked.
        assertTrue(Engine.await(() -> engine.lbs.received(SdkJoinChannel.class).size() == 1));
        Thread.sleep(500);
        Engine.await(() -> true);
        assertEquals(List.of(), first.got);
        assertEquals(List.of("success"), join("room-3", 42L).got);
    }

    @Test
    public void theJoinRequestCarriesTheFlagsAndChannelConfigs() throws Exception {
        join("room-1", 42L);
        SdkJoinChannel sent = engine.lbs.received(SdkJoinChannel.class).get(0);
        // The expected flag is the bitwise OR of three ChannelFlag values, and channelConfigs key
        // 2 must carry "2".
        assertEquals((short) (ChannelFlag.audience.getValue() | ChannelFlag.flag_audience_can_open_room.getValue()
                | ChannelFlag.iOSAndroidFlag.getValue()), sent.flag);
        assertEquals("2", sent.channelConfigs.get(2));
    }
}
