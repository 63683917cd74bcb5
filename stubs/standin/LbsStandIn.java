/*
 * Runs a loopback TCP server that answers the SDK's framed requests by fixed local rules. Each
 * accepted link gets its own daemon thread. That thread reads a frame, maps its uri to one of the
 * listed request classes and unmarshalls it. It then records the request in requests and writes
 * back the response that respond builds, tagged with the request's seq. Tests steer the answers
 * through the public maps and fields, which are read afresh on every request, and call close to
 * end the server and its links.
 */
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import app.config.protocol.CommonRes;
import app.config.protocol.ProtocolMessage;
import app.pcs.proto.CheckToken;
import app.pcs.proto.CheckTokenRes;
import app.pcs.proto.ClientPullConf;
import app.pcs.proto.ClientPullConfRes;
import app.pcs.proto.GetSidByChannelNameReq;
import app.pcs.proto.GetSidByChannelNameRes;
import app.pcs.proto.MicOrderUserInfo;
import app.pcs.proto.ReGetMediaServer;
import app.pcs.proto.ReGetMediaServerRes;
import app.pcs.proto.RegisterLocalUserAccount;
import app.pcs.proto.RegisterLocalUserAccountRes;
import app.pcs.proto.SdkJoinChannel;
import app.pcs.proto.SdkJoinChannelRes;
import app.pcs.proto.SetRoomPriUserListReq;
import app.pcs.proto.SetRoomPriUserListRes;
import app.pcs.proto.Token;
import app.pcs.proto.TokenRes;
import app.pcs.proto.UserInfoByAccountRequest;
import app.pcs.proto.UserInfoByAccountResponse;
import app.pcs.proto.UserInfoByUidRequest;
import app.pcs.proto.UserInfoByUidResponse;
import app.pcs.proto.UserInfoListRequest;
import app.pcs.proto.UserInfoListResponse;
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
import sg.bigo.opensdk.api.struct.UserInfo;

/**
 * Stand-in for the LBS server, a host that this project does not rebuild. A small TCP server on
 * 127.0.0.1: it reads the SDK's frames (10-byte little-endian header: length, uri, result code;
 * then the message), reads each request with the project's own message classes and answers with
 * the response computed from it. Sids are derived from channel names, uids from user accounts;
 * uids, channel names and sequence numbers are echoed. A test may set the result code that
 * answers to one request uri carry, the token time left, the mic list of join answers and the
 * config data of each flag.
 */
public final class LbsStandIn implements Closeable {
    private static final List<Class<? extends ProtocolMessage>> REQUESTS = List.of(
            SdkJoinChannel.class, ReGetMediaServer.class, GetSidByChannelNameReq.class,
            SetRoomPriUserListReq.class, CheckToken.class, Token.class, RegisterLocalUserAccount.class,
            UserInfoByAccountRequest.class, UserInfoByUidRequest.class, UserInfoListRequest.class,
            SetPublishStreamUrl.class, KickUser.class, SetPrivateRoom.class, SetPublicRoom.class,
            UpdateRoomBlackList.class, ClientPullConf.class);

    /** Every request read, in order. */
    public final List<ProtocolMessage> requests = new CopyOnWriteArrayList<>();
    /** Result code of the answers to a request uri; 200 where none is set. */
    public final Map<Integer, Integer> resCodes = new ConcurrentHashMap<>();
    /** Config data that ClientPullConf gets for a flag; "{}" where none is set. */
    public final Map<Integer, String> configData = new ConcurrentHashMap<>();
    /** The mic list of join answers. */
    public final Map<Short, MicOrderUserInfo> micUsers = new ConcurrentHashMap<>();
    /** The version of the mic list, one up for every join answer. */
    public final AtomicLong micVersion = new AtomicLong();
    public volatile int tokenRemainSeconds = 3600;

    private final Map<Integer, Class<? extends ProtocolMessage>> byUri = new HashMap<>();
    /** The registered accounts by uid; a test may add accounts registered elsewhere. */
    public final Map<Long, String> accounts = new ConcurrentHashMap<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    public LbsStandIn() throws IOException, ReflectiveOperationException {
        for (Class<? extends ProtocolMessage> c : REQUESTS) {
            byUri.put(newInstance(c).uri(), c);
        }
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "lbs-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The sid that the stand-in gives a channel. */
    public static long sidOf(String channelName) {
        // A fixed mapping rather than a lookup: the hash is masked to its 31 non-negative bits, so
        // a sid lies from 100000 to 100000 + 2^31 - 1, and one name always gets one sid.
        return 100000L + (channelName.hashCode() & 0x7fffffffL);
    }

    /** The uid that the stand-in gives a user account. */
    public static long uidOf(String userAccount) {
        // Only the low 24 bits of the hash are kept, so a uid lies from 1000 to 16778215; for
        // example, a hash of 0x1000005 gives 1005.
        return 1000L + (userAccount.hashCode() & 0xffffffL);
    }

    /** The requests of one type that have come in. */
    public <T extends ProtocolMessage> List<T> received(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (ProtocolMessage m : requests) {
            if (type.isInstance(m)) {
                out.add(type.cast(m));
            }
        }
        return out;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : sockets) {
            s.close();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                Thread reader = new Thread(() -> serve(socket), "lbs-stand-in-link");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[10];
                in.readFully(head);
                ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                int length = header.getInt();
                int uri = header.getInt();
                // The length counts the 10 header bytes. The two result-code bytes after the uri
                // are never read and take no part in the answer.
                byte[] body = new byte[length - 10];
                in.readFully(body);
                ProtocolMessage answer = answer(uri, ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN));
                // A frame whose uri is unknown, or whose body fails to unmarshall, gets no reply
                // at all.
                if (answer != null) {
                    out.write(frame(answer, resCodes.getOrDefault(uri, 200)));
                    out.flush();
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            // link closed by either side
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static byte[] frame(ProtocolMessage message, int resCode) {
        int size = message.size() + 10;
        ByteBuffer buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(size);
        buf.putInt(message.uri());
        buf.putShort((short) resCode);
        message.marshall(buf);
        return buf.array();
    }

    private int code(ProtocolMessage request) {
        return resCodes.getOrDefault(request.uri(), 200);
    }

    private ProtocolMessage answer(int uri, ByteBuffer body) throws ReflectiveOperationException {
        Class<? extends ProtocolMessage> type = byUri.get(uri);
        if (type == null) {
            return null;
        }
        ProtocolMessage req = newInstance(type);
        try {
            req.unmarshall(body);
        } catch (sg.bigo.opensdk.proto.InvalidProtocolData e) {
            return null;
        }
        requests.add(req);
        CommonRes res = respond(req);
        res.setSeq(req.seq());
        return res;
    }

    private CommonRes respond(ProtocolMessage request) {
        int code = code(request);
        if (request instanceof SdkJoinChannel) {
            SdkJoinChannel req = (SdkJoinChannel) request;
            SdkJoinChannelRes res = new SdkJoinChannelRes();
            res.resCode = code;
            res.channelName = req.channelName;
            res.uid = req.uid;
            res.sid = sidOf(req.channelName);
            res.cookie = new byte[0];
            // The cookie and sidInfo are always empty, and the timestamp is the current Unix time
            // in seconds. Each join answer raises micVersion by one, so the first join sees 1.
            res.timestamp = (int) (System.currentTimeMillis() / 1000);
            res.tokenRemainSeconds = tokenRemainSeconds;
            res.micUsers.putAll(micUsers);
            res.micVersion = micVersion.incrementAndGet();
            res.appIdStr = req.appId;
            res.sidInfo = "";
            return res;
        }
        if (request instanceof ReGetMediaServer) {
            ReGetMediaServer req = (ReGetMediaServer) request;
            ReGetMediaServerRes res = new ReGetMediaServerRes();
            res.sid = req.sid;
            res.uid = req.uid;
            res.appIdInt = req.appIdInt;
            res.shortResCode = (short) code;
            return res;
        }
        if (request instanceof GetSidByChannelNameReq) {
            GetSidByChannelNameReq req = (GetSidByChannelNameReq) request;
            GetSidByChannelNameRes res = new GetSidByChannelNameRes(code, sidOf(req.channelName));
            res.channelName = req.channelName;
            return res;
        }
        if (request instanceof SetRoomPriUserListReq) {
            SetRoomPriUserListReq req = (SetRoomPriUserListReq) request;
            SetRoomPriUserListRes res = new SetRoomPriUserListRes(code);
            res.sid = req.sid;
            res.channelName = req.channelName;
            res.uid = req.uid;
            return res;
        }
        if (request instanceof CheckToken) {
            CheckTokenRes res = new CheckTokenRes();
            res.resCode = code;
            res.tokenRemainTime = tokenRemainSeconds;
            return res;
        }
        if (request instanceof Token) {
            Token req = (Token) request;
            TokenRes res = new TokenRes();
            res.resCode = code;
            res.appid = req.appid;
            res.channelName = req.channelName;
            res.token = "token-" + req.uid + "-" + req.channelName;
            return res;
        }
        if (request instanceof RegisterLocalUserAccount) {
            RegisterLocalUserAccount req = (RegisterLocalUserAccount) request;
            RegisterLocalUserAccountRes res = new RegisterLocalUserAccountRes();
            res.resCode = code;
            res.userAccount = req.userAccount;
            res.uid = uidOf(req.userAccount);
            accounts.put(res.uid, req.userAccount);
            return res;
        }
        if (request instanceof UserInfoByAccountRequest) {
            UserInfoByAccountRequest req = (UserInfoByAccountRequest) request;
            UserInfoByAccountResponse res = new UserInfoByAccountResponse();
            res.resCode = code;
            res.appId = req.appId;
            res.userAccount = req.userAccount;
            res.uid = uidOf(req.userAccount);
            return res;
        }
        if (request instanceof UserInfoByUidRequest) {
            UserInfoByUidRequest req = (UserInfoByUidRequest) request;
            UserInfoByUidResponse res = new UserInfoByUidResponse();
            res.uid = req.uid;
            res.appIdStr = req.appId;
            res.userAccount = accounts.get(req.uid);
            // Only this answer overrides resCodes: an unknown uid always gets 404, and a code a
            // test has set applies only to known uids.
            res.resCode = res.userAccount == null ? 404 : code;
            return res;
        }
        if (request instanceof UserInfoListRequest) {
            UserInfoListRequest req = (UserInfoListRequest) request;
            UserInfoListResponse res = new UserInfoListResponse();
            res.resCode = code;
            res.uid = req.uid;
            for (Long uid : req.uidList) {
                if (accounts.containsKey(uid)) {
                    res.userList.add(new UserInfo(uid, accounts.get(uid)));
                }
            }
            return res;
        }
        if (request instanceof SetPublishStreamUrl) {
            SetPublishStreamUrl req = (SetPublishStreamUrl) request;
            SetPublishStreamUrlRes res = new SetPublishStreamUrlRes();
            res.resCode = code;
            res.appId = req.appId;
            res.uid = req.uid;
            res.sid = req.sid;
            return res;
        }
        if (request instanceof KickUser) {
            KickUser req = (KickUser) request;
            KickUserRes res = new KickUserRes();
            res.resCode = code;
            res.owner = req.owner;
            res.sid = req.sid;
            return res;
        }
        if (request instanceof SetPrivateRoom) {
            SetPrivateRoom req = (SetPrivateRoom) request;
            SetPrivateRoomRes res = new SetPrivateRoomRes();
            res.resCode = code;
            res.sid = req.sid;
            res.uid = req.uid;
            return res;
        }
        if (request instanceof SetPublicRoom) {
            SetPublicRoom req = (SetPublicRoom) request;
            SetPublicRoomRes res = new SetPublicRoomRes();
            res.resCode = code;
            res.sid = req.sid;
            res.uid = req.uid;
            return res;
        }
        if (request instanceof UpdateRoomBlackList) {
            UpdateRoomBlackList req = (UpdateRoomBlackList) request;
            UpdateRoomBlackListRes res = new UpdateRoomBlackListRes();
            res.resCode = code;
            res.owner = req.owner;
            res.sid = req.sid;
            return res;
        }
        ClientPullConf req = (ClientPullConf) request;
        ClientPullConfRes res = new ClientPullConfRes();
        res.resCode = code;
        res.appId = req.appId;
        res.type = req.type;
        res.configData = configData.getOrDefault(req.configFlag, "{}");
        return res;
    }

    private static <T> T newInstance(Class<T> type) throws ReflectiveOperationException {
        return type.getDeclaredConstructor().newInstance();
    }
}
