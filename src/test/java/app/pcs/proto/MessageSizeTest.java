/*
 * Checks the wire format of the LBS, room and publish messages under Robolectric. Each listed type
 * is built with its no-argument constructor and marshalled into a little-endian buffer. It must
 * write exactly size() bytes, and a fresh instance must read them all back. A buffer too short for
 * a response must raise InvalidProtocolData.
 */
package app.pcs.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.protocol.ProtocolMessage;
import app.pcs.proto.room.KickUser;
import app.pcs.proto.room.KickUserRes;
import app.pcs.proto.room.SetPrivateRoom;
import app.pcs.proto.room.SetPrivateRoomRes;
import app.pcs.proto.room.SetPublicRoom;
import app.pcs.proto.room.SetPublicRoomRes;
import app.pcs.proto.room.UpdateRoomBlackList;
import app.pcs.proto.room.UpdateRoomBlackListRes;
import app.rtc.publish.SetPublishStreamUrl;
import app.rtc.publish.SetPublishStreamUrlRes;
import sg.bigo.opensdk.proto.InvalidProtocolData;

@RunWith(RobolectricTestRunner.class)
public class MessageSizeTest {

    @Test
    public void everyMessageWritesTheBytesItsSizeCountsAndReadsThemAllBack() throws Exception {
        // A type is only checked if it is listed here; requests and their responses are listed
        // side by side.
        List<Class<? extends ProtocolMessage>> types = List.of(CheckToken.class, CheckTokenRes.class,
                ClientPullConf.class, ClientPullConfRes.class, GetSidByChannelNameReq.class,
                GetSidByChannelNameRes.class, ReGetMediaServer.class, ReGetMediaServerRes.class,
                RegisterLocalUserAccount.class, RegisterLocalUserAccountRes.class, SdkJoinChannel.class,
                SdkJoinChannelRes.class, SetRoomPriUserListReq.class, SetRoomPriUserListRes.class,
                Token.class, TokenRes.class, UserInfoByAccountRequest.class, UserInfoByAccountResponse.class,
                UserInfoByUidRequest.class, UserInfoByUidResponse.class, UserInfoListRequest.class,
                UserInfoListResponse.class, KickUser.class, KickUserRes.class, SetPrivateRoom.class,
                SetPrivateRoomRes.class, SetPublicRoom.class, SetPublicRoomRes.class,
                UpdateRoomBlackList.class, UpdateRoomBlackListRes.class, SetPublishStreamUrl.class,
                SetPublishStreamUrlRes.class);
        // Mismatches are collected, not asserted one by one, so a single run names every broken
        // type.
        List<String> wrong = new ArrayList<>();
        for (Class<? extends ProtocolMessage> type : types) {
            ProtocolMessage m = type.getDeclaredConstructor().newInstance();
            // 4096 bytes leaves room for any default-valued message. Little-endian is the same
            // order that TcpNativeExchangeKeyImpl.wrap gives the link's buffers.
            ByteBuffer buf = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
            m.marshall(buf);
            int written = buf.position();
            // After flip, the limit sits at the written length and the position at 0, so
            // unmarshall sees exactly the bytes just written.
            buf.flip();
            ProtocolMessage back = type.getDeclaredConstructor().newInstance();
            back.unmarshall(buf);
            // hasRemaining catches a reader that stops short. For example, size 12 with 14 bytes
            // written is logged as "X size 12 wrote 14 left 0".
            if (written != m.size() || buf.hasRemaining()) {
                wrong.add(type.getSimpleName() + " size " + m.size() + " wrote " + written
                        + " left " + buf.remaining());
            }
        }
        // Comparing with an empty list prints every mismatch in the failure message.
        assertEquals(List.of(), wrong);
    }

    @Test
    public void aShortAnswerIsInvalidProtocolData() {
        // Eight zero bytes are too few for CheckTokenRes. The reader must report the shortfall as
        // InvalidProtocolData rather than let a buffer exception escape.
        ByteBuffer shortBuf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        assertThrows(InvalidProtocolData.class, () -> new CheckTokenRes().unmarshall(shortBuf));
    }
}
