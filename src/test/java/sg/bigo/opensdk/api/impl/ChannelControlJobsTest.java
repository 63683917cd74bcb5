/*
 * Drives ChannelManager against the local LBS server and the media host's status listener. It
 * covers the PK channel, client role and profile, token renewal and expiry, paged user queries,
 * priority uid lists and the sid cache. Each test gets a fresh Engine in start and closes it in
 * stop. join is a helper that fails unless the join succeeds. mediaHost injects a media status as
 * if the media host sent it. got collects the results of user and priority callbacks, while
 * engine.events holds the engine callbacks that Engine records.
 */
package sg.bigo.opensdk.api.impl;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralbevan.mobile.mediasdk.MsEnableMicRes;
import com.ralbevan.mobile.mediasdk.MsMicSeat;
import com.ralbevan.mobile.mediasdk.YYMedia;

import app.audio.AudioEngineImpl;
import app.audio.ClientState;
import app.pcs.proto.CheckToken;
import app.pcs.proto.GetSidByChannelNameReq;
import app.pcs.proto.SdkJoinChannel;
import app.pcs.proto.SetRoomPriUserListReq;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;
import sg.bigo.opensdk.stat.info.StatManager;
import standin.LbsStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChannelControlJobsTest {
    private Engine engine;
    private ChannelManager channels;
    private ClientState state;
    /**
     * CopyOnWriteArrayList because callbacks add from engine threads while the test thread reads
     * it inside Engine.await.
     */
    private final List<String> got = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        engine = new Engine();
        channels = (ChannelManager) engine.context.getChannelManager();
        state = engine.context.getMediaSdkState();
    }

    @After
    public void stop() throws Exception {
        engine.close();
    }

    /**
     * Join records "success" or "failed <code>"; the wait ends at the first result, which must be
     * success.
     */
    private void join(String channelName) throws InterruptedException {
        ChannelJobsTest.Join join = new ChannelJobsTest.Join();
        channels.joinChannel("token", channelName, 42L, "", join);
        assertTrue(Engine.await(() -> !join.got.isEmpty()));
        assertEquals(List.of("success"), join.got);
    }

    /** The media host reports a status to the listener that the audio service registered with it. */
    private void mediaHost(int status, long... data) {
        YYMedia.OnMediaConnectionStatusListener host = ((AudioEngineImpl) engine.context.getAudioService())
                .engine.mediaEngine.mMediaInterface.mJniProxy.mMediaConnStatusListener;
        // Without data the single-argument overload is called; statuses carrying values, such as
        // 1005, use the array form.
        if (data.length == 0) {
            host.onMediaConnectionStatusChange(status);
        } else {
            host.onMediaConnectionStatusChange(status, data);
        }
    }

    /**
     * Shared by the priority tests; it records "priority ok" or "priority failed" with the code.
     */
    private final OnSetPriorityUidListCallback priority = new OnSetPriorityUidListCallback() {
        @Override
        public void onSuccess() {
            got.add("priority ok");
        }

        @Override
        public void onFailed(int errCode) {
            got.add("priority failed " + errCode);
        }
    };

    @Test
    public void pkChannelJoinsBesideTheMainChannelAndLeaves() throws Exception {
        join("room-1");
        ChannelJobsTest.Join pk = new ChannelJobsTest.Join();
        // The PK channel is joined while room-1 stays joined.
        channels.joinPKChannel("token", "pk-room", "", 42L, pk);
        assertTrue(Engine.await(() -> !pk.got.isEmpty()));
        assertEquals(List.of("success"), pk.got);
        assertEquals(LbsStandIn.sidOf("pk-room"), pk.info.sid);
        // The media config follows the PK channel's sid, while the statistics keep room-1's sid
        // and switch to PK mode.
        assertEquals(LbsStandIn.sidOf("pk-room"), state.mediaConfig.sid);
        StatManager stats = engine.context.getStatisticsManager().getStatManager();
        assertTrue(Engine.await(stats::isPK));
        assertEquals(LbsStandIn.sidOf("room-1"), stats.getSid());
        // Index 1 is the PK join's SdkJoinChannel, the first being room-1's, and it carries bit
        // 0x1000.
        assertEquals(0x1000, engine.lbs.received(SdkJoinChannel.class).get(1).flag & 0x1000);

        // The asserts below run without waiting, so leaving the PK channel clears the media config
        // at once; state stays 2, with room-1 still joined.
        channels.leavePKChannel();
        assertNull(state.mediaConfig);
        assertEquals(2, state.state);
        assertEquals(LbsStandIn.sidOf("room-1"), state.uid);

        // With SdkJoinChannel answered 404, the PK join reports "failed -3" and leaves the media
        // config and state as they were.
        engine.lbs.resCodes.put(new SdkJoinChannel().uri(), 404);
        ChannelJobsTest.Join refused = new ChannelJobsTest.Join();
        channels.joinPKChannel("token", "pk-room", "", 42L, refused);
        assertTrue(Engine.await(() -> !refused.got.isEmpty()));
        assertEquals(List.of("failed -3"), refused.got);
        assertNull(state.mediaConfig);
        assertEquals(2, state.state);
    }

    @Test
    public void roleAndProfileAreStoredOutsideAChannelAndSentInside() throws Exception {
        UserMicConnector mic = (UserMicConnector) engine.context.getUserMicConnector();
        // Outside a channel, profile 0 and role 0 go only to ClientState.mode and audioRoute; the
        // mic connector keeps no pending role.
        channels.setChannelProfile(0);
        channels.setClientRole(0);
        assertEquals(0, state.mode);
        assertEquals(0, state.audioRoute);
        assertEquals(UserMicConnector.ROLE_NONE, mic.mPendingClientRole);

        join("room-1");
        // Inside a channel, the role sets audioRoute and the room session's mRole at once.
        channels.setClientRole(1);
        assertEquals(1, state.audioRoute);
        assertEquals(1, ((RoomSessionOperater) channels.mRoomOperateManager).mRole);
        // After status 901 from the media host, the mic connector sends role 1.
        mediaHost(901);
        assertTrue(Engine.await(() -> mic.mSendingClientRole == 1));

        long sid = LbsStandIn.sidOf("room-1");
        // An enable-mic result for room-1's sid that lists uid 42 makes the engine report the role
        // change 0->1.
        ArrayList<MsMicSeat> seats = new ArrayList<>(List.of(new MsMicSeat(42L, 1, false, false, 0, "", "room-1")));
        ((AudioEngineImpl) engine.context.getAudioService()).engine.micSeatChangeListener
                .onEnableMicRes(new MsEnableMicRes(sid, 1, 0, 2, seats));
        assertTrue(Engine.await(() -> engine.events.contains("role 0->1")));
    }

    @Test
    public void renewTokenChecksItOverLbsAndWarnsBeforeExpiry() throws Exception {
        join("room-1");
        // With 40 s left and the warning due 30 s ahead, 40 - 30 = 10 s of idling fires "expire
        // token-2".
        engine.lbs.tokenRemainSeconds = 40;
        channels.renewToken("token-2", false, 0);
        // The new token replaces state.extra only after the LBS token check passes.
        assertTrue(Engine.await(() -> "token-2".equals(state.extra)));
        CheckToken check = engine.lbs.received(CheckToken.class).get(0);
        assertEquals("token-2", check.token);
        assertEquals("room-1", check.channelName);
        assertEquals(42L, check.uid);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(Engine.await(() -> engine.events.contains("expire token-2")));

        // A 500 answer to CheckToken raises error -16, and state.extra keeps token-2.
        engine.lbs.resCodes.put(new CheckToken().uri(), 500);
        channels.renewToken("token-3", false, 0);
        assertTrue(Engine.await(() -> engine.events.contains("error -16")));
        assertEquals("token-2", state.extra);
    }

    @Test
    public void channelUsersArePagedFromTheMediaServerAndPriorityGoesToTheChannelsSid() throws Exception {
        join("room-1");
        long sid = LbsStandIn.sidOf("room-1");
        mediaHost(901);
        OnChannelUsersCallback users = new OnChannelUsersCallback() {
            @Override
            public void onSuccess(int roomId, int count, List<Long> userIdList) {
                got.add("users " + roomId + " " + count + " " + userIdList);
            }

            @Override
            public void onFailed(int errCode) {
                got.add("users failed " + errCode);
            }
        };
        // Page 0 is queried first. Status 1005 with data (sid, 0, 1, 200, 7, 8) answers it as room
        // 0, count 1 and uids [7, 8].
        channels.queryChannelUsers(0, users);
        assertTrue(Engine.await(() -> channels.mUserQuery.mQueryingPageIdx == 0));
        mediaHost(1005, sid, 0, 1, 200, 7, 8);
        assertTrue(Engine.await(() -> got.contains("users 0 1 [7, 8]")));

        // room-9 isn't joined, so its sid is first looked up with GetSidByChannelNameReq, then
        // sent with the uids in SetRoomPriUserListReq.
        channels.setChannelPriorityUids("token", "room-9", 42L, List.of(7L, 8L), priority);
        assertTrue(Engine.await(() -> got.contains("priority ok")));
        assertEquals("room-9", engine.lbs.received(GetSidByChannelNameReq.class).get(0).channelName);
        SetRoomPriUserListReq set = engine.lbs.received(SetRoomPriUserListReq.class).get(0);
        assertEquals(LbsStandIn.sidOf("room-9"), set.sid);
        assertEquals(List.of(7L, 8L), new ArrayList<>(set.uidList));

        // A 403 answer reaches onFailed unchanged, unlike the join, whose 404 becomes -3.
        engine.lbs.resCodes.put(SetRoomPriUserListReq.URI, 403);
        channels.setChannelPriorityUids("token", "room-9", 42L, List.of(7L), priority);
        assertTrue(Engine.await(() -> got.contains("priority failed 403")));

        // The asserts run without waiting, so the page-1 query still pending when the channel is
        // left fails with -1 during leaveChannel.
        channels.queryChannelUsers(1, users);
        channels.leaveChannel();
        assertTrue(got.contains("users failed -1"));
    }

    @Test
    public void tokenWarningComesThirtySecondsAheadAndExpiryLeavesTheChannel() throws Exception {
        engine.lbs.tokenRemainSeconds = 5; // raised to the 31 s floor
        join("room-1");
        // 31 - 30 = 1, so one second brings the warning but not the token request.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Engine.await(() -> engine.events.contains("expire token")));
        assertFalse(engine.events.contains("request token"));
        // Thirty more seconds reach expiry: the engine requests a token and leaves, with state 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(Engine.await(() -> engine.events.contains("request token") && state.state == 0));

        engine.events.clear();
        join("room-2");
        // Leaving cancels the token timers: 40 s of idling plus 200 ms of real time bring no
        // warning for room-2.
        channels.leaveChannel();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(40));
        Thread.sleep(200);
        assertFalse(engine.events.contains("expire token"));
    }

    @Test
    public void sidCacheAnswersForJoinedChannelsAndAFailedLookupStopsThePriorityList() throws Exception {
        join("room-1");
        // The joined channel's sid comes from the cache, so no GetSidByChannelNameReq is sent.
        channels.setChannelPriorityUids("token", "room-1", 42L, List.of(7L), priority);
        assertTrue(Engine.await(() -> got.contains("priority ok")));
        assertEquals(0, engine.lbs.received(GetSidByChannelNameReq.class).size());
        assertEquals(LbsStandIn.sidOf("room-1"), engine.lbs.received(SetRoomPriUserListReq.class).get(0).sid);

        // A failed sid lookup reports its code, 404 here, and no second SetRoomPriUserListReq is
        // sent.
        engine.lbs.resCodes.put(new GetSidByChannelNameReq().uri(), 404);
        channels.setChannelPriorityUids("token", "room-9", 42L, List.of(7L), priority);
        assertTrue(Engine.await(() -> got.contains("priority failed 404")));
        assertEquals(1, engine.lbs.received(SetRoomPriUserListReq.class).size());
    }
}
