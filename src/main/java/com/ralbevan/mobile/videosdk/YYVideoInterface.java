/*
 * Wraps the native video engine behind one abstract Java API. Nearly every method forwards its
 * arguments unchanged to the shared VideoSdkHolder.proxy instance, while the static proxy, crash
 * and MP4 helpers call YYVideoJniProxy statics directly. A subclass supplies the camera,
 * encode-size, capture and rendering pieces, and startVideo reads those values when it connects.
 * Channel identity lives in mVideoId: prepare fills it, joinChannel updates part of it, and
 * networkOP sends it with a server list to native prepare, so prepare must run before networkOP.
 * The few Java-side fields, the rate-control method and the peer capability flags, are combined
 * with the native congestion-control mode.
 */
package com.ralbevan.mobile.videosdk;

import android.opengl.GLSurfaceView;

import app.media.core.channel.VideoIdInfo;
import app.media.util.SystemUtils;
import app.sdk.VideoSdkHolder;
import app.log2.Counter;
import app.log2.Logger;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.MicconnectMode;
import com.ralbevan.mobile.util.PlayerRole;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.util.SessionType;

import java.util.List;
import java.util.Map;

/**
 * 视频传输(视频基础它调用) JAVA层的实现
 */
public abstract class YYVideoInterface {


    /**
     * 设置代理信息
     */
    public static void setProxy(boolean enable, int host, short port) {
        // Static, so it needs no instance. The host goes through as a raw int and the port as a
        // signed Java short, so ports above 32767 arrive as negative values with the same 16 bits.
        YYVideoJniProxy.yyvideo_set_proxy_info(enable, host, port);
    }

    /**
     * 设置代理认证信息
     */
    public static void setProxyAuth(boolean enable, String user, String pass) {
        // The enable flag travels with the credentials in one native call, so turning auth off
        // still passes the user and pass strings through.
        YYVideoJniProxy.yyvideo_set_proxy_auth_name(enable, user, pass);
    }

    /**
     * trigger a native crash in the video sdk
     */
    public static void triggerCrash() {
        YYVideoJniProxy.yyvideo_triggerCrash();
    }

    /**
     * 视频质量回调
     */
    public interface SdkStatResultReport {
        /**
         * Implementations receive a StatResult object; they are registered through
         * setSdkStatResultReport.
         */
        void onStatResultReport(StatResult statInfo);
    }

    /**
     * 设置视频质量回调接口
     *
     * @param listener
     */
    public void setSdkStatResultReport(SdkStatResultReport listener) {
        // The listener is handed to the shared proxy rather than kept on this instance, so all
        // instances register through the same holder.
        VideoSdkHolder.proxy.setSdkStatResultReport(listener);
    }

    /**
     * 视频播放流畅度回调
     */
    public interface OnVideoPlaySmoothStatusListener {
        void onVideoPlaySmoothStatusUpdate(boolean bSmooth);
    }

    /**
     * 设置视频播放流畅度回调
     */
    public abstract void setOnVideoPlaySmoothStatusListener(
        OnVideoPlaySmoothStatusListener listener);

    /**
     * 获取视频播放流畅度
     */
    public abstract boolean getVideoPlaySmoothStatus();


    /**
     * 获取视频SDK数据Listener接口
     */
    public interface SdkDataListener {
        /**
         * Implementations keep a map from a receiving UDP port to a uid, with insert, erase, clear
         * and read-out operations; startVideo calls initGlobalRecvUdpPortMap on the proxy before
         * it connects.
         */
        void insertGlobalRecvUdpPort(int port, long uid);
        void eraseGlobalRecvUdpPort(int port);
        void clearGlobalRecvUdpPortMap();
        Map<Integer, Long> getGlobalRecvUdpPortMap();
    }

    /**
     * 设置视频SDK数据Listener接口
     *
     * @param listener
     */
    public void setSdkDataListener(SdkDataListener listener) {
        VideoSdkHolder.proxy.setSdkDataListener(listener);
    }

    /**
     * 设置视频交互观众结构
     */
    public static class InteractiveUserInfo {
        /**
         * Pure data holder with no logic. renderMode starts as CENTER_CROP, so a caller who fills
         * only uid and the rectangle still has a defined mode. The four edge fields are shorts,
         * limited to -32768..32767.
         */
        public short orientation;
        public YYVideo.RenderMode renderMode = YYVideo.RenderMode.CENTER_CROP;
        public long uid;
        //startX
        public short left;
        //startY
        public short top;
        //endX
        public short right;
        //endY
        public short bottom;
    }

    /**
     * Rate-control method that startVideo passes to yyvideo_connectVS. It starts at 2 and changes
     * only through setRCMethod or a direct write to this public field, so it must be set before
     * startVideo to affect that connection.
     */
    public int mRCMethodType = 2;

    /**
     * yyvideo_setConfigs设置配置
     *
     * @param ids
     * @param values
     */
    public void setConfigs(int[] ids, int[] values) {
        VideoSdkHolder.proxy.yyvideo_setConfigs(ids, values);
    }

    /**
     * yyvideo_setUid  set uid 设置uid
     *
     * @param uid
     */
    public void setUid(long uid) {
        VideoSdkHolder.proxy.yyvideo_setUid(uid);
    }

    /**
     * yyvideo_setBackground 设置背景
     *
     * @param bg
     */
    public void setBackground(boolean bg) {
        VideoSdkHolder.proxy.yyvideo_setBackground(bg);
    }

    /**
     * Unlike setBackground, this targets one remote user picked by uid.
     */
    public void setRemoteBackground(long uid, boolean bg) {
        VideoSdkHolder.proxy.yyvideo_setRemoteBackground(uid, bg);
    }

    /**
     * yyvideo_setInitCodeRate 设置码率
     *
     * @param initCodeRate
     */
    public void setInitCodeRate(int initCodeRate) {
        VideoSdkHolder.proxy.yyvideo_setInitCodeRate(initCodeRate);
    }

    /**
     * yyvideo_setCodeRateRange 设置码率ranger
     *
     * @param min
     * @param max
     */
    public void setCodeRateRange(int min, int max) {
        VideoSdkHolder.proxy.yyvideo_setCodeRateRange(min, max);
    }

    /**
     * yyvideo_setStatId 设置当前统计的Id
     * @param id
     */
    public void setStatId(int id) {
        VideoSdkHolder.proxy.yyvideo_setStatId(id);
    }

    /**
     * 获取码率
     *
     * @return
     */
    public int getCodeRate() {
        // This getter and the ones below each make one native call per invocation and return what
        // the native side reports, with no caching on the Java side; a null proxy throws
        // NullPointerException.
        return VideoSdkHolder.proxy.yyvideo_getCodeRate();
    }

    /**
     * 设置InitFrameRate 初始帧率
     *
     * @param initFrameRate
     */
    public void setInitFrameRate(int initFrameRate) {
        VideoSdkHolder.proxy.yyvideo_setInitFrameRate(initFrameRate);
    }

    /**
     * 获取当前帧率
     *
     * @return
     */
    public int getFrameRate() {
        return VideoSdkHolder.proxy.yyvideo_getFrameRate();
    }

    /**
     * 设置对端解码配置
     *
     * @param nPeerDecoderCfg
     */
    public void setPeerDecoderCfg(int nPeerDecoderCfg) {
        VideoSdkHolder.proxy.setPeerDecoderCfg(nPeerDecoderCfg);
    }

    public void initHardwareCodec() {
        VideoSdkHolder.proxy.initHardwareCodec();
    }

    /**
     * 获取硬解是否可用
     *
     * @return
     */
    public int getHWDecoderEnable() {
        return VideoSdkHolder.proxy.getHWDecoderEnable();
    }

    public int isHWDecoderForceDisable() {
        return VideoSdkHolder.proxy.isHWDecoderForceDisable();
    }

    public void setHWDocederForceDisable(boolean disable) {
        VideoSdkHolder.proxy.setHWDocederForceDisable(disable);
    }

    public int getHWEncoderEnable() {
        return VideoSdkHolder.proxy.getHWEncoderEnable();
    }

    public int isHWEncoderForceDisable() {
        return VideoSdkHolder.proxy.isHWEncoderForceDisable();
    }

    public void setHWEncoderForceDisable(boolean disable) {
        VideoSdkHolder.proxy.setHWEncoderForceDisable(disable);
    }

    public int getHDEncodingEnable() {
        return VideoSdkHolder.proxy.getHDEncodingEnable();
    }

    public int getCodecType() {
        return VideoSdkHolder.proxy.yyvideo_getCodecType();
    }

    /**
     * 获取写入码率
     *
     * @return
     */
    public int getWriteCodeRate() {
        return VideoSdkHolder.proxy.yyvideo_getWriteCodeRate();
    }

    public int getKeyTcpAVSwitch() {
        return VideoSdkHolder.proxy.yyvideo_getKeyTcpAVSwitch();
    }

    public int getKeyLoginPackageLengthRandom() {
        return VideoSdkHolder.proxy.yyvideo_getKeyLoginPackageLengthRandom();
    }

    /**
     * 获取读取码率
     *
     * @return
     */
    public int getReadCodeRate() {
        return VideoSdkHolder.proxy.yyvideo_getReadCodeRate();
    }

    public int getBytesSend() {
        return VideoSdkHolder.proxy.yyvideo_getBytesSend();
    }

    public int getBytesRecv() {
        return VideoSdkHolder.proxy.yyvideo_getBytesRecv();
    }

    /**
     * 获取RTT
     *
     * @return
     */
    public int getRtt() {
        return VideoSdkHolder.proxy.yyvideo_getRtt();
    }

    /**
     * 获取丢包率
     *
     * @return
     */
    public int getLossRate() {
        return VideoSdkHolder.proxy.yyvideo_getLossRate();
    }

    public int getRxLossRate() {
        return VideoSdkHolder.proxy.yyvideo_getRxLossRate();
    }

    public int getLossPackageCount() {
        return VideoSdkHolder.proxy.yyvideo_getLossPackageCount();
    }

    public int getExtraDelayForSug() {
        return VideoSdkHolder.proxy.yyvideo_getExtraDelayForSug();
    }

    public int getDeccodeType() {
        return VideoSdkHolder.proxy.yyvideo_getDeccodeType();
    }

    /**
     * 将对应用户的首帧信息写入 firstFrameInfo
     */
    public boolean getFirstFrameInfo(long uid, int[] firstFrameInfo) {
        // The caller allocates firstFrameInfo and reads it after the call, because the native side
        // writes its results into that array.
        return VideoSdkHolder.proxy.yyvideo_getFirstFrameInfo(uid, firstFrameInfo);
    }

    public int getRttP2P() {
        return VideoSdkHolder.proxy.yyvideo_getRttP2P();
    }

    public int getSocketType() {
        return VideoSdkHolder.proxy.yyvideo_getSocketType();
    }

    public int getEncryptionStatus() {
        return VideoSdkHolder.proxy.yyvideo_getEncryptionStatus();
    }

    public int getFirstConnectionType() {
        return VideoSdkHolder.proxy.yyvideo_getFirstConnectionType();
    }

    public int getVideoBrokenCount() {
        return VideoSdkHolder.proxy.yyvideo_getVideoBrokenCount();
    }

    public int getVideoBrokenTime() {
        return VideoSdkHolder.proxy.yyvideo_getVideoBrokenTime();
    }

    /**
     * The byte array comes back as the native side builds it; this class does not parse it.
     */
    public byte[] getVideoConnectorTraceData() {
        return VideoSdkHolder.proxy.yyvideo_get_videoconnector_trace_data();
    }

    public byte[] getVideoStatsEventsData(int sid, long ssrcid) {
        // Stats events are fetched for one session id and ssrc id pair, not globally.
        return VideoSdkHolder.proxy.yyvideo_get_stats_events_data(sid, ssrcid);
    }

    public int getVideoEncodeBytes() {
        return VideoSdkHolder.proxy.yyvideo_getVideoEncodeBytes();
    }

    /**
     * 获取带宽
     *
     * @return
     */
    public int getBandwidth() {
        return VideoSdkHolder.proxy.yyvideo_getBandwidth();
    }

    /**
     * 获取LinkRecvLossRate
     *
     * @return
     */
    public float getLinkRecvLossRate() {
        // Unlike getLossRate and getRxLossRate, this rate comes back as a float.
        return VideoSdkHolder.proxy.yyvideo_getLinkRecvLossRate();
    }

    public int getPlayFrameRate(long uid) {
        // Frame rate is reported per remote user, selected by uid.
        return VideoSdkHolder.proxy.yyvideo_getPlayFrameRate(uid);
    }

    public int getEncodeCount() {
        return VideoSdkHolder.proxy.yyvideo_getEncodeFrameCount();
    }

    public int getCameraCapCount() {
        return VideoSdkHolder.proxy.yyvideo_getCameraFrameCount();
    }

    public int getPlayedFrameCount() {
        return VideoSdkHolder.proxy.yyvideo_getPlayedFrameCount();
    }

    public int getLastEncodeTime() {
        return VideoSdkHolder.proxy.yyvideo_getLastEncodeTime();
    }

    public int getLastDownsamplingTime() {
        return VideoSdkHolder.proxy.yyvideo_getLastDownsamplingTime();
    }

    /**
     * 开启loopback模式
     *
     * @param enable
     */
    public void enableLoopback(boolean enable) {
        // Loopback maps onto the native network loop test mode.
        VideoSdkHolder.proxy.yyvideo_setNetworkLoopTestMode(enable);
    }

    /**
     * 设置广播uid
     *
     * @param broadcastUid
     */
    public void setBroadercastUid(long broadcastUid) {
        VideoSdkHolder.proxy.yyvideo_setBroadcastUid(broadcastUid);
    }

    /**
     * 设置服务器的P2P
     *
     * @param enableP2pSwitch
     */
    public void enableP2pInServer(boolean enableP2pSwitch) {
        VideoSdkHolder.proxy.yyvideo_enableP2pInServer(enableP2pSwitch);
    }

    /**
     * 视频前向纠错
     */
    public void enableFecVideo(boolean enableFec) {
        VideoSdkHolder.proxy.yyvideo_enableFec(enableFec);
    }

    /**
     * enable video p2p
     */
    public void enableP2pVideo(boolean enable) {
        // Besides the flag, the current value of Counter.count is read when the call is made and
        // sent along with it.
        VideoSdkHolder.proxy.yyvideo_enableP2pPunch(enable, Counter.count);
    }

    /**
     * 用于音视频独立P2P 控制视频单独走 P2P punch switch
     */
    public void enableVideoP2pModify(boolean enable) {
        VideoSdkHolder.proxy.yyvideo_enableVideoModifiedP2p(enable);
    }

    /**
     * 允许在服务器视频数据发送带ack的数据协议.
     */
    public void enableVideoDataWithAck(boolean enable) {
        VideoSdkHolder.proxy.yyvideo_enableVideoDataWithAck(enable);
    }

    /**
     * 更新远端状态 视频流停止.
     *
     * @param closed
     */
    public void remoteVideoIsClosed(boolean closed) {
        VideoSdkHolder.proxy.yyvideo_remoteVideoIsClosed(closed);
    }

    /**
     * 设置是否为主叫方
     *
     * @param isCaller
     */
    public void setIsCaller(boolean isCaller) {
        VideoSdkHolder.proxy.yyvideo_setIsCaller(isCaller);
    }

    /**
     * 设置是否使用圆角
     *
     * @param mRoundCorner
     */
    public void setRoundCorner(boolean mRoundCorner) {
        VideoSdkHolder.proxy.yyvideo_setRoundCorner(mRoundCorner);
    }

    /**
     * 恢复视频发送
     */
    public void resumeVideoFromServer() {
        // Resume and pause share one native mute request: resume sends false, pause sends true.
        VideoSdkHolder.proxy.yyvideo_startMuteReq(false);
    }

    /**
     * 暂停视频发送
     */
    public void pauseVideoFromServer() {
        VideoSdkHolder.proxy.yyvideo_startMuteReq(true);
    }

    /**
     * 设置是否停止发送和采集本地视频数据
     */
    public void muteLocalVideoStream(boolean stop) {
       VideoSdkHolder.proxy.yyvideo_mute_local_video_stream(stop);
    }

    /**
     * 设置是否停止接收和渲染对应用户的视频数据
     */
    public void muteRemoteVideoStream(long uid, boolean stop) {
       // Affects only the user with this uid; muteAllRemoteVideoStreams covers everyone already
       // present, and setDefaultMuteAllRemoteVideoStreams covers users who join later.
       VideoSdkHolder.proxy.yyvideo_mute_remote_video_stream(uid, stop);
    }

    /**
     * 设置是否停止接收和渲染所有用户的视频数据
     */
    public void muteAllRemoteVideoStreams(boolean stop) {
       VideoSdkHolder.proxy.yyvideo_mute_all_remote_video_streams(stop);
    }

    /**
     * 设置后续加入频道的用户是否停止接收和渲染视频数据
     */
    public void setDefaultMuteAllRemoteVideoStreams(boolean stop) {
       VideoSdkHolder.proxy.yyvideo_set_default_mute_all_remote_video_streams(stop);
    }

    /**
     * 开/关闭麦克风(连麦)
     */
    public void enableMic(long uid, boolean on, int seatId, String mixInfo) {
       VideoSdkHolder.proxy.yyvideo_enable_mic(uid, on, seatId, mixInfo);
    }

    public void setRCMethod(int rcMethodType) {
        // Only stores the value; nothing reaches native code until startVideo sends mRCMethodType
        // in yyvideo_connectVS.
        mRCMethodType = rcMethodType;
    }

    /**
     * 拥塞控制算法开关 (0: 关闭, 1: 开启)
     */
    public void enableCongestionControl(boolean enable) {
        // The flag maps to mode 0 or 1. Other modes exist natively, since setPeerSupportLongGop
        // tests for 3, but this method can only select 0 or 1.
        if (!enable) {
            VideoSdkHolder.proxy.yyvideo_setCongestionControlMode(0);
        } else {
            VideoSdkHolder.proxy.yyvideo_setCongestionControlMode(1);
        }
    }

    /**
     * Written by setPeerSupportNewAlgo and kept on the Java side.
     */
    public boolean peerSupportNewAlgo = false;

    /**
     * 对端是否支持新算法
     *
     * @param supportNewAlgo
     */
    public void setPeerSupportNewAlgo(boolean supportNewAlgo) {
        peerSupportNewAlgo = supportNewAlgo;
        // 按当前拥塞控制模式是否开启重新设置
        boolean welOn = VideoSdkHolder.proxy.yyvideo_getCongestionControlMode() != 0;
        enableCongestionControl(welOn);
    }

    public boolean peerSupportLongGop = false;

    /**
     * 对端是否支持LongGop编码, 仅在拥塞控制模式为 3 时开启
     *
     * @param supportLongGop
     */
    public void setPeerSupportLongGop(boolean supportLongGop) {
        peerSupportLongGop = supportLongGop;
        // LongGop is on only when the peer flag is true and the native mode is exactly 3. Example:
        // peer support with mode 1 gives false, so setLongGopEnabled(false) is sent.
        boolean welOn =  peerSupportLongGop
                && VideoSdkHolder.proxy.yyvideo_getCongestionControlMode() ==  3;
        // The mode is read only at this moment, and enableCongestionControl never touches LongGop.
        // After setPeerSupportNewAlgo the mode is 0 or 1, so a later call here turns LongGop off
        // unless mode 3 is set again elsewhere.
        VideoSdkHolder.proxy.yyvideo_setLongGopEnabled(welOn);
    }

    public void enableVideoInterleave(boolean enable) {
        VideoSdkHolder.proxy.yyvideo_enableVideoInterleave(enable);
    }

    /**
     * 是否开启修改过的拥塞算法
     *
     * @param enable
     */
    public void enableModifiedCongestionControl(boolean enable) {
        VideoSdkHolder.proxy.yyvideo_enableModifiedCongestionControl(enable);
    }

    /**
     * 开启Video Log
     *
     * @param enable
     */
    public void enableDebug(boolean enable, int logSizeMB) {
        // Native logging and Java file logging are switched by the same flag; logSizeMB goes only
        // to the native side.
        VideoSdkHolder.proxy.yyvideo_enableDebug(enable, logSizeMB);
        Logger.setFileLogEnabled(enable);
    }

    /**
     * 开启常驻模式
     */
    public void enableResident(boolean bEnableResident) {
        // Only true has an effect; false makes no call at all, so this method cannot switch
        // resident mode off.
        if (bEnableResident) {
            VideoSdkHolder.proxy.yyvideo_enableResident();
        }
    }

    /**
     * 初始化底层日志
     */
    public void initLog() {
        VideoSdkHolder.proxy.yyvideo_initLog();
    }

    /**
     * 设置日志输出回调
     *
     * @param logSink
     */
    public void setLogHandler(Logger.LogSink logSink) {
        VideoSdkHolder.proxy.setLogHandler(logSink);
    }

    /**
     * 设置会话类型
     */
    public void setSessionType(SessionType type) {
        // The enum ordinal is what reaches native code, so reordering or inserting SessionType
        // constants changes the values sent; a null type throws NullPointerException.
        VideoSdkHolder.proxy.yyvideo_setSessionType(type.ordinal());
    }

    /**
     * 设置用户角色
     */
    public void setPlayerRole(PlayerRole role) {
        // Same ordinal rule as setSessionType: the position of each PlayerRole constant is what
        // gets sent, here and in setPlayerRoleAndSeatId and preMicconnect.
        VideoSdkHolder.proxy.yyvideo_setPlayerRole(role.ordinal());
    }

    /**
     * 设置用户角色和连麦麦序
     */
    public void setPlayerRoleAndSeatId(PlayerRole role, int seatId) {
        VideoSdkHolder.proxy.yyvideo_setPlayerRoleAndSeatId(role.ordinal(), seatId);
    }

    /**
     * 开启多人会议直播策略
     */
    public void enableMultiConferenceLivePolicy(boolean enable) {
        VideoSdkHolder.proxy.yyvideo_enableMultiConferenceLivePolicy(enable);
    }

    public void setSsrcId(byte ssrcId) {
        VideoSdkHolder.proxy.yyvideo_setSsrcId(ssrcId);
    }

    /**
     * 用户提前连麦.
     *
     * @param role
     */
    public void preMicconnect(PlayerRole role) {
        VideoSdkHolder.proxy.yyvideo_preMicconnect(role.ordinal());
    }

    /**
     * 设置直播类型
     */
    public void setLiveType(int type) {
        VideoSdkHolder.proxy.yyvideo_setLiveType(type);
    }

    /**
     * 用来判定是否是主播
     */
    public enum SdkClientDef {
        /**
         * The only constant, with ordinal 0, which setDefType sends as the item id.
         */
        Sdk_IsAnchor
    }

    /**
     * 设置客户端定义项的值
     */
    public void setDefType(SdkClientDef type, int nVal) {
        // With a single SdkClientDef constant the id sent is always 0; nVal carries the value.
        VideoSdkHolder.proxy.yyvideo_setDefType(type.ordinal(), nVal);
    }

    /**
     * 互动直播中主播设置黑名单麦序
     */
    public void setInteractiveDisabledSeatIds(int seatIds) {
        VideoSdkHolder.proxy.yyvideo_setInteractiveDisabledSeatIds(seatIds);
    }

    public void setHasMicconnectUser(boolean hasMicconnectUser) {
        VideoSdkHolder.proxy.yyvideo_setHasMicconnectUser(hasMicconnectUser);
    }

    public void setMicconnectMode(MicconnectMode mod) {
        // MicconnectMode is also sent by ordinal, so its constant order is part of the native
        // contract.
        VideoSdkHolder.proxy.yyvideo_setMicconnectMode(mod.ordinal());
    }

    /**
     * 标记连麦用户已接受
     */
    public void markMicLinkUserAccepted() {
        VideoSdkHolder.proxy.yyvideo_markMicLinkUserAccepted();
    }

    public void setExchangeInfoWithPC(byte[] micocnnectSeatChange, int micocnnectSucLength,
                                      boolean hasmicconnect,
                                      boolean needSendVideo, boolean canRecvAnchor) {
        // All five arguments are forwarded in order; the byte array and its length are passed
        // separately.
        VideoSdkHolder.proxy.yyvideo_setExchangeInfoWithPC(micocnnectSeatChange,
            micocnnectSucLength,
            hasmicconnect, needSendVideo, canRecvAnchor);
    }

    public byte[] getExchangeInfoWithPC(boolean micoMode, boolean hasMixClient,
                                        boolean needSendVideo, long uid) {
        return VideoSdkHolder.proxy.yyvideo_getExchangeInfoWithPC(micoMode, hasMixClient, needSendVideo, uid);
    }

    /**
     * 开启或关闭 Group
     *
     * @param enable
     */
    public void enableGroup(boolean enable) {
        VideoSdkHolder.proxy.yyvideo_enableGroup(enable);
    }

    public void setVideoInfoList(int[] rankIndex, int[] audioSSRc, int[] audioLevels,
                                 int[] videoSSRc, int[] videoRcvLv, int[] videoSendLv) {
        // The six arrays go to native code together as they are; setVideoInfoList2 swaps audio
        // levels for stream indexes and adds delayFeild.
        VideoSdkHolder.proxy.yyvideo_setVideoInfoList(rankIndex, audioSSRc, audioLevels, videoSSRc, videoRcvLv, videoSendLv);
    }

    public void setVideoInfoList2(int[] rankIndex, int[] audioSSRc, int[] streamIndex,
                                  int[] videoSSRc, int[] videoRcvLv, int[] videoSendLv, int[] delayFeild) {
        VideoSdkHolder.proxy.yyvideo_setVideoInfoList2(rankIndex, audioSSRc, streamIndex, videoSSRc, videoRcvLv,
            videoSendLv, delayFeild);
    }

    /**
     * 设置编码码率的上限
     *
     * @param bitrate
     */
    public void setEncodeBitrateLimit(int bitrate) {
        VideoSdkHolder.proxy.yyvideo_setEncodeBitrateLimit(bitrate);
    }


    /**
     * 检查连接
     */
    public void checkConnect() {
        VideoSdkHolder.proxy.yyvideo_checkConnect();
    }

    /**
     * 设置低质量监控参数
     */
    public void setLowQualityMonitor(int sampleFrequency, int sampleCount, int threshold) {
        VideoSdkHolder.proxy.yyvideo_setLowQualityMonitor(sampleFrequency, sampleCount, threshold);
    }

    /**
     * 处理 reget 结果
     */
    public void handleReget(List<IPInfo> ipInfos, long protoVal, int ver) {
        // Flattens the list into three arrays of the same size, so entry i of ips, tcpPorts and
        // udpPorts all describe the i-th IPInfo in iteration order. An empty list sends
        // zero-length arrays; a null list throws at size().
        int ips[] = new int[ipInfos.size()];
        short tcpPorts[][] = new short[ipInfos.size()][];
        short udpPorts[][] = new short[ipInfos.size()][];
        int i = 0;
        // The index is advanced by hand because the enhanced for loop gives no position; the
        // arrays are sized from size() before the loop.
        for (IPInfo ipInfo : ipInfos) {
            ips[i] = ipInfo.ip;
            tcpPorts[i] = SystemUtils.toShortArray(ipInfo.tcpPorts);
            udpPorts[i] = SystemUtils.toShortArray(ipInfo.udpPorts);
            i++;
        }
        VideoSdkHolder.proxy.yyvideo_handleRegetRes(ips, tcpPorts, udpPorts, protoVal, ver);
    }

    /**
     * 停止视频统计
     */
    public void stopStat() {
        VideoSdkHolder.proxy.yyvideo_stopStat();
    }

    /**
     * 底层是否支持硬编码
     */
    public boolean isSupportHardWareEncode() {
        return VideoSdkHolder.proxy.isSupportHardWareEncode();
    }

    /**
     * 设置通话是否已接受
     */
    public void setCallAccepted(boolean need) {
        VideoSdkHolder.proxy.yyvideo_setCallAccepted(need);
    }

    /**
     * @param uid             用户 ID
     * @param sid             会议 ID
     * @param subId           频道拥有者 uid
     * @param channelCreateTs 创建时间
     * @param netType         网络类型
     * @param loginStamp      登入 stamp
     * @param encryptType     加密类型
     * @param encryptKey      加密密钥
     * @param tinyID          tiny ID
     * @param subSid          子会议 ID
     * @param appId           appid
     * @param pvar            pvar
     */
    public void prepare(long uid, long sid, long subId, long channelCreateTs,
                        int netType, int loginStamp, int encryptType, byte[] encryptKey,
                        byte[] tinyID, byte[] subSid, byte[] appId, byte[] pvar) {
        // Logs ids and stamps only; none of the byte arrays, such as encryptKey, are logged.
        Logger.logInfo("yy-biz", "prepare: uid=" + uid + ", sid=" + sid + ", ownerUid=" + subId + ", channelCreatedTs=" + channelCreateTs + ", loginStamp=" + loginStamp);
        // Makes no native call. It only records identity and crypto fields in mVideoId, storing
        // array references as given, and networkOP sends them later.
        VideoIdInfo videoId = mVideoId;
        videoId.mUid = uid;
        videoId.mSid = sid;
        videoId.mSubId = subId;
        videoId.mChannelCreateTs = channelCreateTs;
        videoId.mNetType = netType;
        videoId.mLoginStamp = loginStamp;
        videoId.mEncryptKey = encryptKey;
        videoId.mEncryptType = encryptType;
        videoId.mTinyID = tinyID;
        videoId.mSubSid = subSid;
        videoId.mAppId = appId;
        videoId.mPVar = pvar;
    }

    /**
     * One identity record per instance, changed in place by prepare and joinChannel and read by
     * networkOP; it is public, so other code can also change it.
     */
    public VideoIdInfo mVideoId = new VideoIdInfo();

    /**
     * join 图像后台
     */
    public void joinChannel(long sid, long subId, int loginStamp, int netType,
                            List<IPInfo> clientInfos, byte[] encryptKey, int encryptType) {
        // Same flattening into parallel arrays as handleReget.
        int ips[] = new int[clientInfos.size()];
        short tcpPorts[][] = new short[clientInfos.size()][];
        short udpPorts[][] = new short[clientInfos.size()][];
        int i = 0;
        for (IPInfo ipInfo : clientInfos) {
            ips[i] = ipInfo.ip;
            tcpPorts[i] = SystemUtils.toShortArray(ipInfo.tcpPorts);
            udpPorts[i] = SystemUtils.toShortArray(ipInfo.udpPorts);
            i++;
        }
        // Updates mVideoId so that a later networkOP sees the sid, subId and loginStamp given
        // here. The native join below uses the method arguments directly, not the record.
        VideoIdInfo videoId = mVideoId;
        long channelCreateTs = videoId.mChannelCreateTs;
        int sessionType = videoId.mNetType;
        videoId.mSid = sid;
        videoId.mSubId = subId;
        videoId.mChannelCreateTs = channelCreateTs;
        videoId.mNetType = sessionType;
        videoId.mLoginStamp = loginStamp;
        videoId.mTinyID = encryptKey;
        videoId.mEncryptType = netType;
        /**
         * 调用加入会议函数
         */
        VideoSdkHolder.proxy.yyvideo_join_channel(sid, subId, loginStamp, ips, tcpPorts, udpPorts, encryptKey, encryptType);
    }

    /**
     * 离开频道
     */
    public void leaveChannel() {
        VideoSdkHolder.proxy.yyvideo_leave_channel();
    }

    /**
     * join PK图像服务器
     */
    public void joinPKChannel(long sid, long subId, int netType, byte[] ticket, List<IPInfo> clientInfos, byte[] pvar, int checkComplete, int pkType) {
        // Same flattening as handleReget. This method does not touch mVideoId; only the arrays and
        // the arguments reach native code.
        int ips[] = new int[clientInfos.size()];
        short tcpPorts[][] = new short[clientInfos.size()][];
        short udpPorts[][] = new short[clientInfos.size()][];
        int i = 0;
        for (IPInfo ipInfo : clientInfos) {
            ips[i] = ipInfo.ip;
            tcpPorts[i] = SystemUtils.toShortArray(ipInfo.tcpPorts);
            udpPorts[i] = SystemUtils.toShortArray(ipInfo.udpPorts);
            i++;
        }
        VideoSdkHolder.proxy.yyvideo_join_pk_channel(sid, subId, netType, ticket, ips, tcpPorts, udpPorts, pvar, checkComplete, pkType);
    }

    /**
     * 离开PK频道
     */
    public void leavePKChannel(long subId) {
        // A PK channel is left by its subId, separately from leaveChannel.
        VideoSdkHolder.proxy.yyvideo_leave_pk_channel(subId);
    }

    public void setOperator(String networkOperator, int type) {
        VideoSdkHolder.proxy.yyvideo_set_operator(networkOperator, type);
    }

    public void setCountry(String networkCountry) {
        VideoSdkHolder.proxy.yyvideo_set_country(networkCountry);
    }

    /**
     * join 协议版本设置
     *
     * @param protocolVersion
     */
    public void setJoinChannelProtocolVersion(int protocolVersion) {
        VideoSdkHolder.proxy.yyvideo_set_join_channel_protocol_version(protocolVersion);
    }

    /**
     * 将 prepare 保存的频道信息和地址列表交给底层
     *
     * @param networkType 网络类型
     */
    public void networkOP(List<IPInfo> ipInfos, int networkType) {
        // Builds the same parallel arrays, logging each entry at debug level, then sends them to
        // native prepare together with every field of mVideoId.
        int ips[] = new int[ipInfos.size()];
        short tcpPorts[][] = new short[ipInfos.size()][];
        short udpPorts[][] = new short[ipInfos.size()][];
        int i = 0;
        for (IPInfo ipInfo : ipInfos) {
            Logger.logDebug("yy-biz", "networkOP " + ipInfo.toString());
            ips[i] = ipInfo.ip;
            tcpPorts[i] = SystemUtils.toShortArray(ipInfo.tcpPorts);
            udpPorts[i] = SystemUtils.toShortArray(ipInfo.udpPorts);
            i++;
        }
        // Fields are read at call time, so any joinChannel changes made after prepare are
        // included; if prepare never ran, mVideoId still holds a freshly constructed VideoIdInfo.
        YYVideoJniProxy proxy = VideoSdkHolder.proxy;
        VideoIdInfo videoId = mVideoId;
        proxy.yyvideo_prepare(videoId.mUid, videoId.mSid, videoId.mSubId, videoId.mChannelCreateTs,
                videoId.mNetType, videoId.mLoginStamp, videoId.mEncryptType, videoId.mEncryptKey, ips,
                tcpPorts, udpPorts, videoId.mTinyID, videoId.mSubSid, videoId.mAppId, videoId.mPVar, networkType);
    }

    /**
     * 启动视频
     */
    public void startVideo() {
        YYVideoJniProxy proxy = VideoSdkHolder.proxy;
        // Decoder settings are pushed before connecting. The mask comes from the proxy's own
        // config, and the force-disable flag comes from SdkEnvironment.CONFIG, not from the
        // setHWDocederForceDisable method on this class.
        proxy.yyvideo_setHWDecoderMask(proxy.getHWDecoderCfg());
        VideoSdkHolder.proxy.yyvideo_setHWDocederForceDisable(SdkEnvironment.CONFIG.forceDisableHwDecoder);

        // The receive-port map is set up before the connect call below.
        VideoSdkHolder.proxy.initGlobalRecvUdpPortMap();
        // Encode and camera sizes come from the subclass getters at this moment, so a resolution
        // set after this call is not part of the connect request. mRCMethodType is sent as it
        // stands, and the last two arguments are fixed at 0.
        VideoSdkHolder.proxy.yyvideo_connectVS(
                getEncodeWidth(),
                getEncodeHeight(),
                getCameraOpenWidth(),
                getCameraOpenHeight(),
                mRCMethodType, 0, 0);

    }

    public void clearFirstVideoPacketDataFlag() {
        // Clears a flag held on the native side; nothing on the Java side changes.
        VideoSdkHolder.proxy.yyvideo_clearFirstVideoPacketDataFlag();
    }

    /**
     * The subclass reports the camera open width; startVideo sends it together with the height
     * below.
     */
    public abstract int getCameraOpenWidth();

    public abstract int getCameraOpenHeight();

    /**
     * getEncodeWidth 得到编码宽
     *
     * @return
     */
    public abstract int getEncodeWidth();

    /**
     * getEncodeHeight 得到编码高
     *
     * @return
     */
    public abstract int getEncodeHeight();

    /**
     * setEncodeResolution 设置编码分辨率
     *
     * @param width
     * @param height
     */
    public abstract void setEncodeResolution(int width, int height);

    /**
     * 切换摄像头
     *
     * @param isFront
     *
     * @return
     */
    public abstract boolean switchCamera(int isFront);

    /**
     * 暂停采集
     */
    public abstract void pauseCapture();

    /**
     * 恢复采集
     */
    public abstract void resumeCapture();

    // 获取视频时长
    public abstract int getVideoDuration();

    /**
     * The subclass binds its rendering to the given GLSurfaceView; this class keeps no reference
     * to it.
     */
    public abstract void setShowView(GLSurfaceView view);
    public abstract int getRemoteWidth();
    public abstract int getRemoteHeight();

    /**
     * mp4 faststart 处理
     */
    public static class Mp4Utils {

        /**
         * 处理结果返回码
         */
        public static final int CONV_ERR_SUC = 0;
        /**
         * Non-zero results of the two conversion methods; CONV_ERR_SUC (0) means success, and
         * callers compare the returned int with these constants.
         */
        public static final int CONV_ERR_INVAL = 1;
        public static final int CONV_ERR_FOPEN = 2;
        public static final int CONV_ERR_FTPY_SIZE_ABNORMAL = 3;
        public static final int CONV_ERR_MOOV_SIZE_ABNORMAL = 4;
        public static final int CONV_ERR_OUT_OF_MEMORY = 5;
        public static final int CONV_ERR_FSEEK = 6;
        public static final int CONV_ERR_FTELL = 7;
        public static final int CONV_ERR_FREAD = 8;
        public static final int CONV_ERR_FWRITE = 9;
        public static final int CONV_ERR_FILE_CORRUPT = 10;
        public static final int CONV_ERR_CMOV_ATOM_NOT_SUPPORT = 11;
        public static final int CONV_ERR_GET_FILE_SIZE = 12;
        public static final int CONV_ERR_UNKNOWN = 13;

        /**
         * 输入文件的fileName(srcMp4_filename) 输出文件的fileName(dstMp4_filename)
         */
        @Deprecated
        public static int processMp4ToEnableFaststart(String srcMp4_filename, String dstMp4_filename) {
            // Takes source and destination file paths and returns the native int unchanged; kept
            // only for existing callers.
            return YYVideoJniProxy.yyvideo_processMp4ToEnableFaststart(srcMp4_filename, dstMp4_filename);
        }

        /**
         * 输入文件的fileName(srcMp4_filename) 输出文件的fileName(dstMp4_filename)
         */
        public static int processMp4ToEnableFaststart2(String srcMp4_filename, String dstMp4_filename) {
            // Same path arguments and int result code as the deprecated variant, through a
            // separate native entry point.
            return YYVideoJniProxy.yyvideo_processMp4ToEnableFaststart2(srcMp4_filename, dstMp4_filename);
        }
    }
}
