package sg.bigo.opensdk.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.AudioEngineImpl;
import app.pcs.proto.MicOrderUserInfo;
import app.pcs.proto.RegisterLocalUserAccount;
import app.pcs.proto.UserInfoByAccountRequest;
import app.pcs.proto.UserInfoByUidRequest;
import app.pcs.proto.UserInfoListRequest;
import app.pcs.proto.room.KickUser;
import app.pcs.proto.room.SetPrivateRoom;
import app.pcs.proto.room.SetPublicRoom;
import app.pcs.proto.room.UpdateRoomBlackList;
import app.rtc.publish.SetPublishStreamUrl;
import com.ralbevan.mobile.mediasdk.MsMicSeat;
import com.ralbevan.mobile.mediasdk.MsMicSeats;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.api.IUserAccountManager;
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.api.struct.LiveTranscoding;
import sg.bigo.opensdk.api.struct.UserInfo;
import standin.LbsStandIn;

@RunWith(RobolectricTestRunner.class)
public class RoomAndAccountJobsTest {
    private Engine engine;
    /** What the room, account and mic callbacks got, in order. */
    private final List<String> got = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        engine = new Engine();
    }

    @After
    public void stop() throws Exception {
        engine.close();
    }

    private ChannelManager channels() {
        return (ChannelManager) engine.context.getChannelManager();
    }

    /**
     * Setup does not join, so each test joins with the uid it needs or stays outside a channel.
     */
    private void join(String channelName, long uid) throws InterruptedException {
        ChannelJobsTest.Join join = new ChannelJobsTest.Join();
        channels().joinChannel("token", channelName, uid, "", join);
        assertTrue(Engine.await(() -> !join.got.isEmpty()));
        assertEquals(List.of("success"), join.got);
    }

    /**
     * True once at least count results have arrived; it is passed to assertTrue so a missing
     * callback fails the test.
     */
    private boolean awaitGot(int count) throws InterruptedException {
        return Engine.await(() -> got.size() >= count);
    }

    /**
     * Records success as "ok" and failure as "failed " plus the code, the forms the expected lists
     * use.
     */
    private final RoomOperateCallback room = new RoomOperateCallback() {
        @Override
        public void onSuccess() {
            got.add("ok");
        }

        @Override
        public void onFailed(int errCode) {
            got.add("failed " + errCode);
        }
    };

    /**
     * Records one user as its uid and account joined by a space.
     */
    private final OnUserInfoNotifyCallback user = new OnUserInfoNotifyCallback() {
        @Override
        public void onNotifyUserInfo(UserInfo info) {
            got.add(info.uid + " " + info.userAccount);
        }

        @Override
        public void onFailed(int errCode) {
            got.add("failed " + errCode);
        }
    };

    /**
     * Records a whole list as one entry, so a list answer counts once toward awaitGot.
     */
    private final OnUserInfoListNotifyCallback users = new OnUserInfoListNotifyCallback() {
        @Override
        public void onNotifyUserInfoList(List<UserInfo> list) {
            got.add("list " + list.stream().map(u -> u.uid + " " + u.userAccount).collect(Collectors.toList()));
        }

        @Override
        public void onFailed(int errCode) {
            got.add("failed " + errCode);
        }
    };

    /** A mic list update, as the media engine hands it on. */
    private void micUpdate(long sid, long version, long... uids) {
        // Each uid gets a seat in room-1 with the same fixed other values, so only the sid, the
        // version and the uids vary between updates.
        ArrayList<MsMicSeat> seats = new ArrayList<>();
        for (long uid : uids) {
            seats.add(new MsMicSeat(uid, 1, false, false, 0, "", "room-1"));
        }
        ((AudioEngineImpl) engine.context.getAudioService()).engine.micSeatChangeListener
                .onMicSeatsUpdate(new MsMicSeats(sid, version, seats));
    }

    /**
     * Turns mic joins and leaves into "join" and "leave" entries carrying the user's uid.
     */
    private final IChannelCallback mic = new IChannelCallback.Simple() {
        @Override
        public void onMicUserJoin(ChannelMicUser user) {
            got.add("join " + user.uid);
        }

        @Override
        public void onMicUserLeave(ChannelMicUser user) {
            got.add("leave " + user.uid);
        }
    };

    @Test
    public void roomPrivacyRequestsCarryTheRoomAndAreAnsweredInTheCallback() throws Exception {
        join("room-1", 42L);
        channels().switchToPrivacyRoom(1, "t", Set.of(7L), room);
        channels().updateWhiteList(1, "t", Set.of(8L), Set.of(7L), room);
        channels().switchToPublicRoom(Set.of(7L), 60, Set.of(9L), room);
        channels().updateBlackUids(1, "t", Set.of(9L), Set.of(), room);
        channels().kickUser(1, "t", Set.of(8L), 30, room);
        channels().kickAll(1, "t", 30, room);
        // All six operations must be answered before the recorded requests are inspected.
        assertTrue(awaitGot(6));
        assertEquals(List.of("ok", "ok", "ok", "ok", "ok", "ok"), got);

        long sid = LbsStandIn.sidOf("room-1");
        List<SetPrivateRoom> privates = engine.lbs.received(SetPrivateRoom.class);
        assertEquals(sid, privates.get(0).sid);
        assertEquals(42L, privates.get(0).uid);
        assertEquals(Set.of(7L), privates.get(0).addWhiteUidList);
        // switchToPrivacyRoom sends isAppendFlag 0, and updateWhiteList sends 1 with its removals
        // in delWhiteUidList.
        assertEquals(0, privates.get(0).isAppendFlag);
        assertEquals(Set.of(7L), privates.get(1).delWhiteUidList);
        assertEquals(1, privates.get(1).isAppendFlag);
        SetPublicRoom open = engine.lbs.received(SetPublicRoom.class).get(0);
        assertEquals(sid, open.sid);
        // The third set given to switchToPublicRoom becomes the black list.
        assertEquals(Set.of(9L), open.blackUidList);
        assertEquals(Set.of(9L), engine.lbs.received(UpdateRoomBlackList.class).get(0).addBlackList);
        List<KickUser> kicks = engine.lbs.received(KickUser.class);
        assertEquals(Set.of(8L), kicks.get(0).kickUids);
        assertEquals(0, kicks.get(0).kickAll);
        // kickAll sends kickAll 1 with the joined uid 42 as owner, while kickUser sends 0.
        assertEquals(1, kicks.get(1).kickAll);
        assertEquals(42L, kicks.get(1).owner);
    }

    @Test
    public void publishingSendsTheStreamUrlsOverLbsAndTranscodingGoesToTheMediaEngine() throws Exception {
        join("room-1", 42L);
        // Both calls return 0 at once while their requests go out later, hence the wait for two of
        // them.
        assertEquals(0, channels().addPublishStreamUrl("rtmp://push/1"));
        assertEquals(0, channels().removePublishStreamUrl("rtmp://push/1"));
        assertTrue(Engine.await(() -> engine.lbs.received(SetPublishStreamUrl.class).size() == 2));
        SetPublishStreamUrl add = engine.lbs.received(SetPublishStreamUrl.class).get(0);
        // Adding sends type 1 and removing sends type 2, each with the channel's sid, uid and
        // name.
        assertEquals(1, add.type);
        assertEquals("rtmp://push/1", add.url);
        assertEquals(LbsStandIn.sidOf("room-1"), add.sid);
        assertEquals(42L, add.uid);
        assertEquals("room-1", add.channelName);
        assertEquals(2, engine.lbs.received(SetPublishStreamUrl.class).get(1).type);

        // The transcoding calls have no LBS request to check; only the 0 return is asserted.
        assertEquals(0, channels().setLiveTranscoding(new LiveTranscoding()));
        channels().stopLiveTranscoding();
    }

    @Test
    public void userAccountsAreRegisteredAndLookedUpOverLbs() throws Exception {
        IUserAccountManager accounts = engine.context.getUserAccountManager();
        long alice = LbsStandIn.uidOf("alice");
        accounts.registerLocalUserAccount("alice", user);
        assertTrue(awaitGot(1));
        accounts.getUserInfoByUserAccount("bob", user);
        assertTrue(awaitGot(2));
        engine.lbs.accounts.put(77L, "carol");
        accounts.getUserInfoByUid(77L, user);
        assertTrue(awaitGot(3));
        // The list answer holds only alice; uid 5 is absent from it.
        accounts.getUserInfoListByUids(42L, List.of(alice, 5L), users);
        assertTrue(awaitGot(4));
        assertEquals(List.of(alice + " alice", LbsStandIn.uidOf("bob") + " bob", "77 carol",
                "list [" + alice + " alice]"), got);
        assertEquals("bob", engine.lbs.received(UserInfoByAccountRequest.class).get(0).userAccount);
        assertEquals(77L, engine.lbs.received(UserInfoByUidRequest.class).get(0).uid);
        // looking others up leaves the registered account the local user
        UserInfo local = ((UserAccountManager) accounts).mUserInfo;
        assertEquals(alice + " alice", local.uid + " " + local.userAccount);
    }

    @Test
    public void micListsFromTheJoinAnswerAndLaterUpdatesGiveJoinedAndOfflineUsers() throws Exception {
        channels().addChannelCallback(mic);
        MicOrderUserInfo seven = new MicOrderUserInfo();
        seven.uid = 7L;
        // Uid 7 on seat 1 makes the join answer report it on the mic, giving "join 7" before any
        // update.
        engine.lbs.micUsers.put((short) 1, seven);
        join("room-1", 42L);
        assertTrue(Engine.await(() -> engine.events.contains("joined 7") && !got.isEmpty()));
        assertEquals(List.of("join 7"), got);

        // An update for the same room at version 5 listing only 8 drops 7 and adds 8, reported as
        // a leave and then a join.
        micUpdate(LbsStandIn.sidOf("room-1"), 5L, 8L);
        assertTrue(Engine.await(() -> engine.events.contains("offline 7") && engine.events.contains("joined 8")
                && got.size() == 3));
        assertEquals(List.of("join 7", "leave 7", "join 8"), got);
    }

    @Test
    public void roomOperationsFailOutsideARoomOnBadListsAndWithTheServersCode() throws Exception {
        // Before any join, kickAll fails with -4 and sends nothing.
        channels().kickAll(1, "t", 30, room);
        join("room-1", 42L);
        // An empty set for a private room fails with -8.
        channels().switchToPrivacyRoom(1, "t", Set.of(), room);
        // A whitelist update of type 2 that adds nothing and removes the local uid 42 fails with
        // -9.
        channels().updateWhiteList(2, "t", Set.of(), Set.of(42L), room);
        engine.lbs.resCodes.put(new KickUser().uri(), 403);
        channels().kickUser(1, "t", Set.of(8L), 30, room);
        assertTrue(awaitGot(4));
        channels().leaveChannel();
        // This -4 is compared without waiting, so it is reported before switchToPublicRoom
        // returns.
        channels().switchToPublicRoom(Set.of(), 0, Set.of(), room);
        assertEquals(List.of("failed -4", "failed -8", "failed -9", "failed 403", "failed -4"), got);
        assertEquals(0, engine.lbs.received(SetPrivateRoom.class).size());
        assertEquals(0, engine.lbs.received(SetPublicRoom.class).size());
    }

    @Test
    public void streamsNeedAChannelAUrlAndALiveProfile() throws Exception {
        // Outside a channel, publishing fails with -4 and transcoding with -19.
        assertEquals(-4, channels().addPublishStreamUrl("rtmp://push/1"));
        assertEquals(-19, channels().setLiveTranscoding(new LiveTranscoding()));
        join("room-1", 42L);
        // Inside the channel, an empty URL fails with -18.
        assertEquals(-18, channels().addPublishStreamUrl(""));
        channels().setChannelProfile(0);
        // With profile 0, both URL calls give -17, even the empty one, so the profile is checked
        // before the URL.
        assertEquals(-17, channels().removePublishStreamUrl("rtmp://push/1"));
        assertEquals(-17, channels().addPublishStreamUrl(""));
        assertEquals(0, engine.lbs.received(SetPublishStreamUrl.class).size());
    }

    @Test
    public void accountFailuresPassTheServersCodeButAFailedUidLookupGivesMinusTwo() throws Exception {
        IUserAccountManager accounts = engine.context.getUserAccountManager();
        engine.lbs.resCodes.put(new RegisterLocalUserAccount().uri(), 500);
        engine.lbs.resCodes.put(new UserInfoByAccountRequest().uri(), 404);
        engine.lbs.resCodes.put(new UserInfoListRequest().uri(), 403);
        accounts.registerLocalUserAccount("alice", user);
        assertTrue(awaitGot(1));
        accounts.getUserInfoByUserAccount("bob", user);
        assertTrue(awaitGot(2));
        accounts.getUserInfoByUid(77L, user);
        assertTrue(awaitGot(3));
        accounts.getUserInfoListByUids(42L, List.of(77L), users);
        assertTrue(awaitGot(4));
        assertEquals(List.of("failed 500", "failed 404", "failed -2", "failed 403"), got);
    }

    @Test
    public void knownAccountsAreAnsweredFromTheCacheWithoutARequest() throws Exception {
        IUserAccountManager accounts = engine.context.getUserAccountManager();
        long alice = LbsStandIn.uidOf("alice");
        accounts.registerLocalUserAccount("alice", user);
        assertTrue(awaitGot(1));
        // The second registration and both lookups of alice are answered from what the first one
        // stored, before each call returns, since got is compared without waiting. That gives four
        // identical entries and only one RegisterLocalUserAccount request.
        accounts.registerLocalUserAccount("alice", user);
        accounts.getUserInfoByUserAccount("alice", user);
        accounts.getUserInfoByUid(alice, user);
        assertEquals(Collections.nCopies(4, alice + " alice"), got);
        assertEquals(1, engine.lbs.received(RegisterLocalUserAccount.class).size());
        assertEquals(0, engine.lbs.received(UserInfoByAccountRequest.class).size());
        assertEquals(0, engine.lbs.received(UserInfoByUidRequest.class).size());
    }

    @Test
    public void micUpdatesAreDiffedPerChannelAndVersionAndTheLocalUserIsNotReported() throws Exception {
        channels().addChannelCallback(mic);
        MicOrderUserInfo self = new MicOrderUserInfo();
        self.uid = 42L;
        MicOrderUserInfo seven = new MicOrderUserInfo();
        seven.uid = 7L;
        engine.lbs.micUsers.put((short) 1, self);
        engine.lbs.micUsers.put((short) 2, seven);
        join("room-1", 42L);
        long sid = LbsStandIn.sidOf("room-1");
        assertTrue(awaitGot(2));
        // The join answer lists both 42 and 7, and both reach the callback; they are compared as a
        // set because their order is not fixed.
        assertEquals(Set.of("join 42", "join 7"), Set.copyOf(got));

        micUpdate(sid, engine.lbs.micVersion.get(), 42L, 7L, 5L); // not newer than the join answer
        micUpdate(sid + 1, 99L, 42L, 7L, 6L); // another channel
        // Only this update is applied: 42 stays, 7 leaves and 9 joins, so two callbacks follow and
        // the ignored updates add nothing for 5 or 6.
        micUpdate(sid, 99L, 42L, 9L);
        assertTrue(Engine.await(() -> engine.events.contains("joined 9") && got.size() == 4));
        assertEquals(List.of("leave 7", "join 9"), got.subList(2, got.size()));
        // The engine's joined and offline events never include the local 42, though the mic
        // callback did report it.
        assertEquals(List.of("joined 7", "offline 7", "joined 9"), engine.events.stream()
                .filter(e -> e.startsWith("joined") || e.startsWith("offline")).collect(Collectors.toList()));
    }
}
