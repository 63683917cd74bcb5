/*
 * Listener for joining and leaving a channel or a PK channel, and for mic users joining or
 * leaving.
 */
package sg.bigo.opensdk.api;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.struct.ChannelMicUser;

public interface IChannelCallback {

    void onJoinChannel(long sid, long uid);

    void onLeaveChannel();

    void onJoinPkChannel(long sid);

    void onLeavePkChannel();

    void onMicUserJoin(@NonNull ChannelMicUser user);

    void onMicUserLeave(@NonNull ChannelMicUser user);

    class Simple implements IChannelCallback {

        @Override
        public void onJoinChannel(long sid, long rid) {

        }

        @Override
        public void onLeaveChannel() {

        }

        @Override
        public void onJoinPkChannel(long pkRid) {

        }

        @Override
        public void onLeavePkChannel() {

        }

        @Override
        public void onMicUserJoin(ChannelMicUser user) {

        }

        @Override
        public void onMicUserLeave(ChannelMicUser user) {

        }
    }
}
