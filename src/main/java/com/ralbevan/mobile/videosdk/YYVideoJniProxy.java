/*
 * Bridges a native video engine and the Java host: it declares the native entry points used to
 * configure, connect, encode and decode, and exposes Java methods the native side calls back into.
 * Native event codes arrive through onMsgCallBack or onMsgLongArrCallBack. They are translated
 * into host command numbers and sent through the single shared MsgSender, whose Messenger is set
 * by registerMessenger. Decoded frames reach the registered IDecodeCallback together with the
 * shared OutputBuffer and the preallocated blend arrays. Hardware codec objects are created in the
 * constructor but only configured by initHardwareCodec, and every codec query returns 0 or false
 * until that has run.
 */
package com.ralbevan.mobile.videosdk;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import media.decoder.HwCodecManager;
import media.decoder.HwDecoder;
import app.log2.Logger;
import app.media.host.msg.MsgSender;
import com.ralbevan.mobile.codec.MediaCodecDecoder2ForYyvideo;
import com.ralbevan.mobile.codec.MediaCodecEncoder2;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.SdkEnvironment;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;

import sg.bigo.opensdk.utils.Log;

/**
 * As a HwDecoder it implements getHWDecoderCfg, codec_hardware_decoder_put_frame and
 * codec_convert2Yuv420p. These read mCodecConfig or forward straight to the matching native calls,
 * so hardware decoder code can reach the engine through the base type.
 */
public class YYVideoJniProxy extends HwDecoder {
    /**
     * Used as the tag for this class's codec and port-map logs, and for the native log lines
     * forwarded in onLogHandlerCallback; the message-forwarding callbacks log under a different
     * tag.
     */
    public static final String TAG = "yy-video";
    /**
     * Registered with the global SdkEnvironment.CONFIG in the constructor, so every proxy instance
     * that is created adds one more listener to that shared config.
     */
    public final VideoConfigChangeListener mConfigChangeListenr = new VideoConfigChangeListener();

    public AppType currentAppType = AppType.Unknown;
    public AppSubType currentAppSubType = AppSubType.Unknown;

    /**
     * Frame kind values 0 and 1; this class only declares them, and callers pass them around as
     * plain ints.
     */
    public static final int FRAME_NORMAL_LIVE = 0;

    public static final int FRAME_MOBILE_GAME_LIVE = 1;

    public boolean fixGameOrientation = false;

    /**
     * Groups int constants only; native code reports events as these int values, and the two
     * message callbacks switch on them.
     */
    public class YYVideoMsg {
        /**
         * The values are not contiguous: after 32 they jump to 43–45, 50–54, 60–62, and codes with
         * no case in onMsgCallBack, such as kVideoSdkUserChangeJoin or
         * kVideoSdkRedirectDirectorIP, are ignored by its default branch.
         */
        public class VideoMsgCode {
            static public final int kVideoSdkServerConnected = 0;
            static public final int kVideoSdkServerDisconnected = 1;
            static public final int kVideoSdkFirstIFrameArrived = 2;
            static public final int kVideoSdkP2pConnected = 3;
            static public final int kVideoSdkP2pDisconnected = 4;
            static public final int kVideoSdkLowVideoQuality = 5;
            static public final int kVideoSdkNormalVideoQuality = 6;
            static public final int kVideoSdkServerReconnecting = 7;
            static public final int kVideoSdkServerReget = 8;
            static public final int kVideoSdkUserChangeJoin = 9;
            static public final int kVideoSdkUserChangeDrop = 10;
            static public final int kVideoSdkOutsideNum = 11;
            static public final int kVideoSdkDisplayAutoFleshFull = 12;
            static public final int kVideoSdkNotifyPlayerThreadStop = 13;

            static public final int kVideoSdkEncodeSizeChanged = 14;
            static public final int kVideoSdkEncodeASMDisabled = 15;
            static public final int kVideoSdkEncodeOutputDelayed = 16;
            static public final int kVideoSdkDecodeOutputDelayed = 17;
            static public final int kVideoSdkSWEncoderOversized = 18;
            static public final int kVideoSdkEncodeInvalidCodec = 19;

            static public final int kVideoSdkAudioLibNotLoaded = 20;
            static public final int kVideoSdkUnsupportedCodecType = 21;
            static public final int kVideoSdkFirstVideoPacket = 22;
            static public final int kVideoSdkServerConnectedTcp = 23;
            static public final int kVideoSdkFirstFrameAssembled = 24;
            static public final int kVideoSdkFirstIFrameAssembled = 25;

            static public final int kVideoSdkUpstreamBandwidthLow = 26;
            static public final int kVideoSdkUpstreamBandwidthNormal = 27;

            static public final int kVideoSdkPlayRecordProcessDone = 28;
            static public final int kVideSdkConnectError = 29;

            static public final int kVideoSdkPlayRecordProcessPercent = 30;

            static public final int kVideoSdkRedirectDirectorIP = 31;
            static public final int kVideoSdkPlaySmoothStatus = 32;
            static public final int kVideoSdkSuccessVsIpReport = 43;
            static public final int kVideoSdkFailVsIpReport = 44;
            static public final int kVideoSdkMediaVideoFlagReport = 45;
            /*
              * 麦上更新数据之后，Server推送
              */
            static public final int kVideoMicInfoUpdate = 50;
            /**
              * 聚合多人房间用户列表
              */
            static public final int kVideoRoomUserList = 51;
            /**
              * 用于同步麦上信息的接口sync_mic_info回调给上层
              */
            public static final int kVideoEnableMicRes = 52;
            /**
             * 上麦同步失败
             */
            public static final int kVideoEnableMicFailed = 53;
            /**
             * 视频获取用户房间列表失败
             */
            public static final int kVideoGetUserRoomListFailed = 54;
            /**
             * 当前用户被T下麦
             */
            static public final int kVideoKicked = 60;
            /**
             * 多人房间某人入频道
             */
            static public final int kVideoOnSomebodyJoinedChannel = 61;
            /**
             * 第一包P2P，server，组播，udt数据出去
             */
            static public final int kVideoSdkFirstPacketSent = 62;
        }
        public class CongesionControlMode {
            static public final int kVideoSdkModeDisabled = 0;
            static public final int kVideoSdkMode1 = 1;
            static public final int kVideoSdkMode2 = 2;
            static public final int kVideoSdkSlops = 3;
        }
        public class RCMethodType {
            static public final int kVideoSdkRCMethodTypeCRF = 1;
            static public final int kVideoSdkRCMethodTypeABR = 2;
        }
    }

    /**
     * Has two delivery paths. onVideoDecodeCallBack drives onDecodeCallback for a single frame,
     * and onVideoDecodeCallBack2 drives onDecodeCallbackAtlas for blended entries. Both hand over
     * the proxy's single mOutputBuffer, through which implementations read pixel data with copy.
     */
    public interface IDecodeCallback{
        /**
         * blendUids here is always the proxy's own nine-element blendUids array, the same object
         * on every call; the scalar arguments come unchanged from onVideoDecodeCallBack.
         */
        void onDecodeCallback(OutputBuffer buffer,
                              long uid,
                              int plane_width,
                              int plane_height,
                              byte lineSize0,
                              int stride0,
                              long[] blendUids,
                              int stride1,
                              int stride2,
                              int left,
                              int top,
                              int right,
                              int bottom,
                              int rotate,
                              int roomType,
                              byte faceOverlap,
                              byte culOption,
                              byte decodeOption,
                              boolean isKeyFrame,
                              boolean isLast);

        /**
         * Every array argument is one of the proxy's MAX_BLEND_UID_COUNT-length arrays, passed as
         * the same object on each call. Note the order left, right, top, bottom, which differs
         * from the left, top, right, bottom order of onDecodeCallback.
         */
        void onDecodeCallbackAtlas(OutputBuffer buffer,
                                   int seatId,
                                   long uid,
                                   int plane_width,
                                   int plane_height,
                                   int[] blendWidths,
                                   int[] blendHeights,
                                   int[] blendSeatIds,
                                   long[] blendUids,
                                   int[] left,
                                   int[] right,
                                   int[] top,
                                   int[] bottom,
                                   int[] colorMatrix,
                                   int[] isFullrange,
                                   int[] renderMode,
                                   boolean isKeyFrame);
    }

    /**
     * Runs on every change notified by the global config, whatever changed, and only forwards a
     * command when a camera orientation has been set.
     */
    public class VideoConfigChangeListener implements SdkEnvironment.EnvConfig.ConfigListener {
        @Override
        public void onConfigChanged() {
            // A non-negative orientation, such as 0 or 90, sends command 12000 through mMsgSender;
            // a negative value, such as -1, sends nothing.
            if (SdkEnvironment.CONFIG.cameraOrientation >= 0) {
                mMsgSender.sendCmd(12000);
            }
        }
    }

    /**
     * Start at 0; nothing in this class assigns either handle.
     */
    public long native_videoHandler = 0;

    public long native_videoSdkHelper = 0;

    /**
     * Shared by the config listener, both message callbacks and the redirect and login callbacks;
     * its messenger field is the only routing state, swapped by registerMessenger and
     * unregisterMessenger.
     */
    public MsgSender mMsgSender = new MsgSender();
    //回调数据
    public IDecodeCallback mDecodeCallback = null;
    //回调数据
    public YYVideo.IMediaSideCallback mMediaSideCallback = null;
    /**
     * Every one of the twelve arrays below is allocated once here with this length of 9.
     */
    public final static int MAX_BLEND_UID_COUNT = 9;
    /**
     * Handed by reference to onDecodeCallback for every single-frame decode; no Java code in this
     * class writes its elements.
     */
    public long[] blendUids = new long[MAX_BLEND_UID_COUNT];
    /**
     * This and the following interactiveInfo arrays are passed by reference, in a fixed order, to
     * onDecodeCallbackAtlas by onVideoDecodeCallBack2.
     */
    public int[] interactiveInfo_seatId = new int[MAX_BLEND_UID_COUNT];
    public long[] interactiveInfo_uid = new long[MAX_BLEND_UID_COUNT];
    public int[] interactiveInfo_width = new int[MAX_BLEND_UID_COUNT];

    public int[] interactiveInfo_height = new int[MAX_BLEND_UID_COUNT];
    public int[] interactiveInfo_left = new int[MAX_BLEND_UID_COUNT];
    public int[] interactiveInfo_right = new int[MAX_BLEND_UID_COUNT];
    public int[] interactiveInfo_top = new int[MAX_BLEND_UID_COUNT];
    public int[] interactiveInfo_bottom = new int[MAX_BLEND_UID_COUNT];

    /**
     * Also passed by reference on the atlas path, after the four edge arrays.
     */
    public int[] colorMatrixArray = new int[MAX_BLEND_UID_COUNT];
    public int[] isFullrangeArray = new int[MAX_BLEND_UID_COUNT];
    public int[] renderModeArray = new int[MAX_BLEND_UID_COUNT];

    /**
     * Holds the flag as 1 or 0, starting at 1; setAtalsEnabled is the only writer in this class.
     */
    public int atlasEnabled = 1;
    /**
     * One instance serves every decode callback; being an inner class, its copy reads through this
     * proxy's native_copy.
     */
    public OutputBuffer mOutputBuffer = new OutputBuffer();
    /**
     * Non-null only between setLogHandler(handler) and setLogHandler(null). onLogHandlerCallback
     * uses it only as an on/off check and writes the line to Log.e itself.
     */
    public Logger.LogSink mLogHandler = null;
    public YYVideoInterface.SdkStatResultReport sdkStatResultReportListener = null;

    /**
     * Both stay null unless HwCodecManager.getHwSupported() was true when this proxy was built.
     * initHardwareCodec and unInitHardwareCodec dereference them whenever
     * HwCodecManager.hwSupported is true, so the two checks must agree.
     */
    public MediaCodecEncoder2 encoder2 = null;
    public MediaCodecDecoder2ForYyvideo decoder2 = null;

    public YYVideoJniProxy() {
        // Registration happens once per construction.
        SdkEnvironment.CONFIG.addConfigListener(mConfigChangeListenr);


        // Each codec object receives this proxy as its first argument, and setJniObject is called
        // right after each one is created, before any setConfig from initHardwareCodec.
        if(HwCodecManager.getHwSupported()) {
            encoder2 = new MediaCodecEncoder2(this, null);
            encoder2.setJniObject();
            decoder2 = new MediaCodecDecoder2ForYyvideo(this, null);
            decoder2.setJniObject();
        }

    }

    /**
     * Native lifecycle calls; the Java side keeps no state about whether an instance has been
     * created or released.
     */
    public native void yyvideo_createVideoSdkIns(int cachedWidth, int cachedHeight);
    public native void yyvideo_releaseVideoSdkIns();
    public native void yyvideo_releaseAll();

    /**
     * keys and vals are passed as two separate arrays that are paired by position.
     */
    public native void yyvideo_setConfigs(int[] keys, int[] vals);

    public native void yyvideo_setUid(long uid);

    public native void yyvideo_setBackground(boolean background);
    public native void yyvideo_setRemoteBackground(long mBroadcastUid, boolean background);
    public native void yyvideo_setInitCodeRate(int inCodeRate);
    public native void yyvideo_setCodeRateRange(int minCodeRate, int maxCodeRate);
    public native int yyvideo_getCodeRate();
    public native void yyvideo_setInitFrameRate(int inFrameRate);
    public native int yyvideo_getFrameRate();
    public native void yyvideo_getEncodeSizes(int[] rectInfo);
    public native void yyvideo_getEncodePictSizes(int[] rectInfo);
    /**
     * Also called from setPeerDecoderCfg with the local encoder config masked by the peer's types.
     */
    public native void yyvideo_setSupportCodecType(int codecType);

    /**
     * Also called from setPeerDecoderCfg with drOn and hdOn already reduced to 1 or 0 from encoder
     * config bits.
     */
    public native void yyvideo_setHWEncoderSpecs(
            int layerCount, int drOn, int hdOn);


    public native int yyvideo_getCodecType();

    public native int yyvideo_getWriteCodeRate();
    public native int yyvideo_getKeyLoginPackageLengthRandom();
    public native int yyvideo_getKeyTcpAVSwitch();

    public native int yyvideo_getReadCodeRate();
    public native int yyvideo_getBytesSend();
    public native int yyvideo_getBytesRecv();
    public native int yyvideo_getRtt();
    public native int yyvideo_getLossRate();
    public native int yyvideo_getRxLossRate();
    public native int yyvideo_getLossPackageCount();
    public native int yyvideo_getExtraDelayForSug(); //获取视频延时信息
    public native int yyvideo_getDeccodeType();
    public native boolean yyvideo_getFirstFrameInfo(long zip, int[] dataInfo);
    public native int yyvideo_getVideoEncodeBytes();  //视频编码的字节数
    public native int yyvideo_getBandwidth(); //获取当前带宽
    public native float yyvideo_getLinkRecvLossRate();//获取链路丢包率
    public native int yyvideo_getPlayFrameRate(long zip);//视频播放帧率

    public native int yyvideo_getRttP2P();

    public native int yyvideo_getVideoBrokenCount();
    public native int yyvideo_getVideoBrokenTime();
    public native byte[] yyvideo_get_videoconnector_trace_data();  //视频获取调用链路信息
    public native byte[] yyvideo_get_stats_events_data(int type, long sid);
    public native int yyvideo_getVsIp(); //取得视频服务器的ip地址
    public native int yyvideo_getSocketType();  //得到当前已经连接上的socket的种类
    public native int yyvideo_getEncryptionStatus();

    public native int yyvideo_getFirstConnectionType();
    public native static void yyvideo_triggerCrash();
    //=====stats information
    public native int yyvideo_getEncodeFrameCount();//获得编码完成的帧数
    public native int yyvideo_getCameraFrameCount();//获得从Camera入队的帧数
    public native int yyvideo_getPlayedFrameCount();//获取显示的帧数,返回显示的总帧数
    public native int yyvideo_getLastEncodeTime();//获取最后一帧编码的时长
    public native int yyvideo_getLastDownsamplingTime();//获取最后一次缩放的时长
    public native void yyvideo_incCameraFrameCount();//增加Camera的帧数计数
    public native void yyvideo_setLocalLoopTestMode(boolean bSet);//本地回环测试
    public native void yyvideo_setNetworkLoopTestMode(boolean bSet);//网络回环测试
    public native void yyvideo_enableP2pInServer(boolean isEnable);//启用P2P下发
    public native void yyvideo_enableFec(boolean isEnable);//启用FEC功能
    public native void yyvideo_enableP2pPunch(boolean isEnable, int count);//启用P2PPunch
    public native void yyvideo_enableVideoModifiedP2p(boolean isEnable);//开启视频修改版本的P2P
    public native void yyvideo_enableVideoDataWithAck(boolean enable);// 开启视频数据发送可靠标志
    public native void yyvideo_remoteVideoIsClosed(boolean closed);//对方是否关闭视频
    public native void yyvideo_setCapturePaused(boolean pause);//主动暂停采集摄像头数据
    public native void yyvideo_setIsCaller(boolean isCaller);
    public native void yyvideo_startMuteReq(boolean bMute);//发送Mute Req通知对方
    public native void yyvideo_mute_local_video_stream(boolean bMute);//停止发送本地视频流
    public native void yyvideo_mute_remote_video_stream(long uid, boolean bMute);
    public native void yyvideo_mute_all_remote_video_streams(boolean bMute);
    public native void yyvideo_set_default_mute_all_remote_video_streams(boolean bMute);
    public native void yyvideo_enable_mic(long uid, boolean isEnable, int roomUserType, String extra);
    public native void yyvideo_get_room_user_list(long uid, int cookie);
    public native void yyvideo_set_room_prio_user_list(long channelId, long[] userIds);
    public native void yyvideo_enableDebug(boolean isEnable, int level);
    public native void yyvideo_enableResident();
    public native void yyvideo_initLog();
    public native void yyvideo_enableGroup(boolean isEnable);
    public native void yyvideo_sendMediaSideInfo(byte[] buffer);
    /**
     * Called by setMediaSideCallback right after mMediaSideCallback is stored.
     */
    public native void yyvideo_setMediaSideCallback();

    public native void yyvideo_setConfigEncParam(int encWidth, int encHeight, boolean adaptiveCodeRateOpen);
    public native void yyvideo_setConfigResolutionType(int codePop, boolean _400P);
    public native int yyvideo_getConfigResolutionSize(int codePop);
    public native void yyvideo_setDisableResolutionChange(int isDisable);
    public native void yyvideo_setVideoInfoList(int[] vBitrateList,
                                                 int []vWidthList,
                                                 int []vHeightList,
                                                 int []vLayerIndex,
                                                 int []vMinEncodeSizeList,
                                                 int []vMaxEncodeSizeList);

    public native void yyvideo_setVideoInfoList2(int[] vBitrateList,
                                                 int []vWidthList,
                                                 int []vHeightList,
                                                 int []vLayerIndex,
                                                 int []vMinEncodeSizeList,
                                                 int []vMaxEncodeSizeList,
                                                 int []vHdDecideList);
    public native void yyvideo_setEncodeBitrateLimit(int _max);//最大码率

    public native void yyvideo_set_build_info(int v, String _2, String _3, boolean _4, String _5, int env);
    /**
     * 设置会话类型
     */
    public native void yyvideo_setSessionType(int type);
    public native void yyvideo_setAppId(int appId);
    public native void yyvideo_setAppType(int type, int subType);
    /**
     * 设置角色
     */
    public native void yyvideo_setPlayerRole(int type);

    /**
     * 多人房间设置角色同时设置seatId
     */
    public native void yyvideo_setPlayerRoleAndSeatId(int role, int seatId);

    public native void yyvideo_enableMultiConferenceLivePolicy(boolean enable); // 移动多频道直播

    public native void yyvideo_setSsrcId(byte ssrcId);//设置ssrcId
    public native void yyvideo_preMicconnect(int uid);
    public native void yyvideo_setInteractiveUids(int[] seatInfo, long[] interactiveUids, short[] blendLefts, short[] blendTops, short[] blendRights, short[] blendBottoms, short[] blendCmId, short blendWidth, short blendHeight, long interactiveAppId);
    public native void yyvideo_setInteractiveDisabledSeatIds(int v);
    public native void yyvideo_setHasMicconnectUser(boolean enable);
    public native void yyvideo_setMicconnectMode(int mode);
    public native void yyvideo_markMicLinkUserAccepted();
    public native void yyvideo_setExchangeInfoWithPC(byte[] ip, int port, boolean skipedSWDecoder, boolean skiped2KQuality, boolean skipPublic);
    public native byte[] yyvideo_getExchangeInfoWithPC(boolean queryLocalIps, boolean rtmpUseHighRoundCorner, boolean _2KResolutionExceedSkip, long channelId);

    public native void yyvideo_setRoundCorner(boolean rtmpUseHighRoundCorner);
    public native void yyvideo_setLongGopEnabled(boolean longGopEnabled);//开启长GOP

    public native void yyvideo_setCongestionControlMode(int mode);
    public native int yyvideo_getCongestionControlMode();

    public native void yyvideo_enableVideoInterleave(boolean isEnable);
    public native void yyvideo_enableModifiedCongestionControl(boolean enable);

    public native void yyvideo_clearFirstVideoPacketDataFlag();

    public native void yyvideo_checkConnect();
    public native void yyvideo_setLiveType(int type);
    public native void yyvideo_setDefType(int defType, int thisDefine);
    public native void yyvideo_setLowQualityMonitor(int audioWatermarkCount,
                                                     int occupiedFecBandwidthPercentageThreshold,
                                                     int validTime);

    public native void yyvideo_startLowQualityMonitor();
    public native void yyvideo_stopLowQualityMonitor();
    public native void yyvideo_stopStat();

    public native void yyvideo_setBroadcastUid(long broadcastUid);
    public native void yyvideo_prepare(long cookie, long interactiveCookie,long assessOiCookie,long oiCookie, int callerAppId, int appVersion, int clientType, byte[] pcaddress, int[] temp, short [][] tcpUrls, short[][] directorUrls, byte[] cellHostCookies, byte[] _8k, byte[] serviceData, byte[] loginCookie, int serviceCategory);
    public native void yyvideo_handleRegetRes(int[] externInts, short[][] externShorts1, short[][] externShorts2,  long resCode, int regetRes);
    /**
     * Called by setHWDocederForceDisable, which first records the same flag in
     * SdkEnvironment.CONFIG.forceDisableHwDecoder.
     */
    public native void yyvideo_setHWDocederForceDisable(int isDisable);
    /**
     * Called by setHWEncoderForceDisable, which first records the flag in
     * SdkEnvironment.CONFIG.reservedInt1.
     */
    public native void yyvideo_setHWEncoderForceDisable(int isDisable);
    public native void yyvideo_setHWDecoderMask(int mask);

    public native void yyvideo_connectVS(int appid, int vsIp, int vsPort, int _4, int _5, int _6, int _7);
    public native void yyvideo_join_channel(long appid, long cookie, int size, int[] temp, short [][] tcpUrls, short[][] directorUrls, byte[] cellHostCookies, int serviceCategory);
    public native void yyvideo_leave_channel();
    /**
     * 建立连麦房间，或者接受连麦别人的房间申请请调用这个接口
     * @param channelId 频道号
     */
    public native void yyvideo_join_pk_channel(long appid, long channelId, int clientType, byte[] pcAddrRules, int[] directorArray, short[][] directorArray2, short[][] directorArray3, byte[] extra, int joinType, int serviceCategory);
    public native void yyvideo_leave_pk_channel(long channelId);
    public native void yyvideo_set_operator(String operator, int dsp);
    /**
     * 设置所在国家
     */
    public native void yyvideo_set_country(String country);
    /**
     * 设置统计id
     */
    public native void yyvideo_setStatId(int statId);
    /**
     * 设置加入频道协议的版本
     */
    public native void yyvideo_set_join_channel_protocol_version(int version);

    public native int yyvideo_encode(byte[] data, int channelCount, int videoCoderType, long rtmpsid, boolean _0hd_1sd, boolean bSimpleMode,int videoCoderSubType, int layer,
                                      int orientation,
                                      int face,
                                      int[] captureRect,
                                      boolean insertSei);

    public native int yyvideo_encode_via_bytebuffer(ByteBuffer data, int dataLen, int channelCount, int videoCoderType, long rtmpsid, boolean hdStream, boolean bSimpleMode,
                                                     int videoCoderSubType, int layer,
                                                     int orientation, int face,
                                                     int[] captureRect,
                                                     boolean insertSei);

    public native int yyvideo_encode_withROI(  byte[] data, int rtmpRate, int channelCount, long rtmpsid, boolean hdStream, boolean bSimpleMode, int layer,
                                                int[] captureRect,byte rotation, int[] Faces);

    public native void yyvideo_setSize(int encWidth, int encHeight, int inWidth, int inHeight);
    /**
     * Reached through codec_convert2Yuv420p, which passes its width and height as dstWidth and
     * dstHeight.
     */
    public native int yyvideo_convert2Yuv420p(
            int imageFormat,
            ByteBuffer src,
            int srcLen,
            int dstLen,
            int dstWidth,
            int dstHeight,
            int orientation,
            int cropWidth,
            int cropHeight);

    /**
     * Reached through codec_hardware_decoder_put_frame, which returns this int unchanged.
     */
    public native int yyvideo_hardware_decoder_put_frame(ByteBuffer frame);

    public native int yyvideo_hardware_encoder_put_frame(ByteBuffer frame);
    public native int yyvideo_hardware_encoder_setconfig(ByteBuffer config,int flag, int layer);
    public native int yyvideo_hardware_encoder_frame_ready(ByteBuffer frame, int size, int type,byte drFlag);
    public native void yyvideo_hardware_encoder_reset_done();

    public native void yyvideo_hardware_encoder_putframe_succeed();
    public native void yyvideo_setCallAccepted(boolean isAccepted);
    public native void yyvideo_setVideoPlaying(boolean playing);

    public native void yyvideo_enablePlayRecord(boolean enable, int time);
    public native int yyvideo_retrieveRecordVideoSize();
    public native void yyvideo_playRecorderStart(
                                                  long uid,
                                                  int rorateType,
                                                  int[] freeRotate,
                                                  int[] images_offset,
                                                  int[] scaleRate,
                                                  byte[][] timeStamps,
                                                  byte[] externNull,
                                                  int[] textWaterMask ,
                                                  int[] images_wt,
                                                  boolean[] images_mod,
                                                  byte[] faceMask,
                                                  int[] images_texRef,
                                                  int[] videoType);


    public native void yyvideo_playRecorderStartProcess();
    public native void yyvideo_playRecorderCancelProcess();


    public native void yyvideo_setCustomImageToBlend(byte[] custom_image_data, int w, int h, int stride, long uid);
    public native void yyvideo_removeCustomImageToBlend(long blendUid);
    public native void yyvideo_addWaterMark(byte[] image,
                                             int x,
                                             int y,
                                             int stride,
                                             int width,
                                             int height,
                                             int trans,
                                             int type,
                                             int zorder,
                                             int flags,
                                             long channelId);
    public native void yyvideo_removeWaterMark(long channelId);

    public native int yyvideo_getSecKey(byte[] secKey);
    public native int yyvideo_getAesSecKey(byte[] secKey);
    public native int yyvideo_getAesSalt(byte[] salt);

    public native void yyvideo_clearFirstVideoFrameFlag(long curGroupId);

    public native static int yyvideo_processMp4ToEnableFaststart(String in, String out);
    public native static int yyvideo_processMp4ToEnableFaststart2(String in, String out);

    public native static long yyvideo_get_millisecond_timestamp();

    public native static void fillByteBuffer(ByteBuffer buf, byte byte0, int pixStride, int len);
    public native static void getYuv420pFromImagePlane(byte[] buffer, int orientation, int useYuv, ByteBuffer byteBufferV, int rStride, int rPixStride, ByteBuffer byteBufferU,
                                                       int gStride, int gPixelStride, ByteBuffer byteBufferY, int yStride, int yPixelStride);

    /**
     * Toggled by setLogHandler, which enables it only after mLogHandler is set and disables it
     * before clearing the field.
     */
    private native void yyvideo_enable_log_handler(boolean b);
    /**
     * Backs OutputBuffer.copy; its boolean result is returned to callback implementations
     * unchanged.
     */
    private native boolean native_copy(ByteBuffer dst);

    /**
     * Static, so it needs no proxy instance. It fills a Debug.MemoryInfo for the current process
     * and returns its total PSS, which Android reports in kilobytes; the initial 0 is always
     * overwritten.
     */
    public static int getUsedMemory() {
        int mem = 0;
        android.os.Debug.MemoryInfo info = new android.os.Debug.MemoryInfo();
        android.os.Debug.getMemoryInfo(info);
        mem = info.getTotalPss();
        return mem;
    }

    /**
     * Replaces any earlier messenger; from then on every command this proxy emits goes to the new
     * target.
     */
    public void registerMessenger(Messenger messenger) {
        this.mMsgSender.messenger = messenger;
    }

    /**
     * After this, onRedirectDirectorCallback and onLoginDirectorResCallback log and return without
     * building a message.
     */
    public void unregisterMessenger() {
        this.mMsgSender.messenger = null;
    }

    /**
     * Packs a redirect result into message 13000. Several keys differ from the parameter names:
     * timeTrace goes under "timestamp", ticket under "sid", serviceCategory under "mediaType",
     * data under "cookie" and appId under "redirectCount". Receivers must read these keys, not the
     * parameter names.
     */
    public void onRedirectDirectorCallback(int count, int[] ip, short[][] tcp, short[][] udp, long timeTrace, long ticket, byte[] data, int serviceCategory, int appId) {
        // With no messenger the result is dropped and only a debug-level line is logged; the login
        // callback logs the same case as a warning.
        if (mMsgSender.messenger == null) {
            Logger.logDebug("yy-biz", "sendSimpleCmd: null mMessenger");
            return;
        }
        // Any exception, such as a RemoteException from Messenger.send when the receiving side is
        // gone, is logged and swallowed, so the native caller never sees a failure.
        try {
            // Takes a pooled Message with no target Handler; only its what code and the Bundle
            // matter to the Messenger.
            Message msg = Message.obtain(null, 13000);
            Bundle bundle = new Bundle();
            bundle.putInt("size", count);
            bundle.putIntArray("ips", ip);
            // Bundle has no setter for short[][], so the two port tables go in as Serializable
            // arrays and must be read back with getSerializable.
            bundle.putSerializable("tcpPorts", tcp);
            bundle.putSerializable("udpPorts", udp);
            bundle.putLong("timestamp", timeTrace);
            bundle.putLong("sid", ticket);
            bundle.putInt("mediaType", serviceCategory);
            bundle.putByteArray("cookie", data);
            bundle.putInt("redirectCount", appId);
            msg.setData(bundle);
            mMsgSender.messenger.send(msg);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("yy-biz", "send message to Video CallBack failed", e);
        }
    }

    /**
     * Sends message 13001 with three values. timeTrace is stored under the key "uid", ticket under
     * "sid" and data under "resCode" as a short.
     */
    public void onLoginDirectorResCallback(long timeTrace, long ticket, short data) {
        if (mMsgSender.messenger == null) {
            Logger.logWarn("yy-biz", "sendSimpleCmd: null mMessenger");
            return;
        }
        try {
            Message msg = Message.obtain(null, 13001);
            Bundle bundle = new Bundle();
            bundle.putLong("uid", timeTrace);
            bundle.putLong("sid", ticket);
            bundle.putShort("resCode", data);
            msg.setData(bundle);
            mMsgSender.messenger.send(msg);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("yy-biz", "send message to Video CallBack failed", e);
        }
    }

    /**
     * Maps each native event code to a host command number. Codes whose case calls sendCmd with
     * two arguments also forward para; the others drop it. For example, code 1 with para 7 sends
     * (5004, 7), while code 0 sends 5003 and loses any para. onMsgLongArrCallBack also routes here
     * for codes it does not handle itself.
     */
    public void onMsgCallBack(int msgCode, long para) {
        switch (msgCode) {

            case YYVideoMsg.VideoMsgCode.kVideoSdkServerConnected:
                mMsgSender.sendCmd(5003);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkServerDisconnected:
                mMsgSender.sendCmd(5004, para);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkFirstIFrameArrived:
                mMsgSender.sendCmd(5002, para);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkP2pConnected:
                mMsgSender.sendCmd(9000);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkP2pDisconnected:
                mMsgSender.sendCmd(9001);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkLowVideoQuality:
                mMsgSender.sendCmd(10000);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkNormalVideoQuality:
                mMsgSender.sendCmd(10001);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkServerReconnecting:
                mMsgSender.sendCmd(5010);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkServerReget:
                mMsgSender.sendCmd(5011, para);
                // Code 12 sits after 8 because codes 9 to 11 have no case and fall through to
                // default.
                break;

            case YYVideoMsg.VideoMsgCode.kVideoSdkDisplayAutoFleshFull:
                mMsgSender.sendCmd(11000);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkUpstreamBandwidthLow:
                mMsgSender.sendCmd(5027);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkUpstreamBandwidthNormal:
                mMsgSender.sendCmd(5028);
                break;

            case YYVideoMsg.VideoMsgCode.kVideoSdkEncodeSizeChanged:
                mMsgSender.sendCmd(5012);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkEncodeASMDisabled:
                mMsgSender.sendCmd(5013);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkEncodeOutputDelayed:
                mMsgSender.sendCmd(5014);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkDecodeOutputDelayed:
                mMsgSender.sendCmd(5015);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkSWEncoderOversized:
                mMsgSender.sendCmd(5016);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkEncodeInvalidCodec:
                mMsgSender.sendCmd(5017);
                break;

            case YYVideoMsg.VideoMsgCode.kVideoSdkAudioLibNotLoaded:
                mMsgSender.sendCmd(5018);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkFirstFrameAssembled:
                mMsgSender.sendCmd(5021);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkFirstIFrameAssembled:
                mMsgSender.sendCmd(5022, para);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkUnsupportedCodecType:
                mMsgSender.sendCmd(5019);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkFirstVideoPacket:
                mMsgSender.sendCmd(6003);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkServerConnectedTcp:
                mMsgSender.sendCmd(6004);
                break;

            // kVideoSdkPlayRecordProcessDone (28) forwards no value, while
            // kVideoSdkPlayRecordProcessPercent (30) below forwards para as its progress value.
            case YYVideoMsg.VideoMsgCode.kVideoSdkPlayRecordProcessDone:
                mMsgSender.sendCmd(5029);
                break;
            case YYVideoMsg.VideoMsgCode.kVideSdkConnectError:
                mMsgSender.sendCmd(12001, para);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkPlayRecordProcessPercent:
                mMsgSender.sendCmd(5030, para);
                break;

            case YYVideoMsg.VideoMsgCode.kVideoSdkPlaySmoothStatus:
                mMsgSender.sendCmd(14000, para);
                break;
            // kVideoKicked (60) and the codes below are also reachable from onMsgLongArrCallBack,
            // which passes the array's first element as para.
            case YYVideoMsg.VideoMsgCode.kVideoKicked:
                mMsgSender.sendCmd(19001, para);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkFirstPacketSent:
                mMsgSender.sendCmd(6005, para);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkSuccessVsIpReport:
                mMsgSender.sendCmd(16001, para);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkFailVsIpReport:
                mMsgSender.sendCmd(16002, para);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkMediaVideoFlagReport:
                mMsgSender.sendCmd(16003, para);
                break;
            // Unknown or unlisted codes are silently ignored; no log is written.
            default:
                break;
        }
    }

    /**
     * Handles events whose payload is a long array. Seven codes forward the whole array; any other
     * code is reduced to a scalar and handed to onMsgCallBack. For example, code 2 with {3, 4}
     * sends (5002, array) here rather than the scalar form, while code 60 with {55} becomes
     * onMsgCallBack(60, 55), which sends (19001, 55).
     */
    public void onMsgLongArrCallBack(int msgCode, long[] array) {
        switch (msgCode) {
            case YYVideoMsg.VideoMsgCode.kVideoSdkFirstIFrameArrived:
                mMsgSender.sendCmd(5002, array);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoMicInfoUpdate: // 麦上更新数据之后，Server推送
                mMsgSender.sendCmd(18001, array);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoRoomUserList: //聚合房间用户列表
                mMsgSender.sendCmd(18002, array);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoEnableMicRes:
                mMsgSender.sendCmd(18003, array);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoEnableMicFailed:
                mMsgSender.sendCmd(18004, array);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoGetUserRoomListFailed:
                mMsgSender.sendCmd(18005, array);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoOnSomebodyJoinedChannel: // 多人房间某人入频道
                mMsgSender.sendCmd(19002, array);
                break;
            default:
                // array must be non-null, since its length is read; an empty array yields para 0,
                // so the scalar path still runs.
                long para = 0;
                if (array.length > 0) {
                    para = array[0];
                }
                onMsgCallBack(msgCode, para);
        }
    }


    /**
     * Replaces any earlier callback; passing null makes both decode callbacks skip delivery.
     */
    public void setDecodeCallback(IDecodeCallback callback) {
        this.mDecodeCallback = callback;
    }

    /**
     * The field is stored before native registration, so a side-info callback arriving right after
     * registration already finds the new target.
     */
    public void setMediaSideCallback(YYVideo.IMediaSideCallback mediaConfig) {
        this.mMediaSideCallback = mediaConfig;
        yyvideo_setMediaSideCallback();
    }
    //call from jni
    public void onVideoDecodeCallBack(long uid,
                                      int plane_width,
                                      int plane_height,
                                      byte lineSize0,
                                      int stride0,
                                      int stride1,
                                      int stride2,
                                      int left,
                                      int top,
                                      int right,
                                      int bottom,
                                      int rotate,
                                      int roomType,
                                      byte faceOverlap,
                                      byte culOption,
                                      byte decodeOption,
                                      boolean isKeyFrame,
                                      boolean isLast) {
        // With no callback registered the decoded frame is dropped without a log.
        if (this.mDecodeCallback != null) {
            // Passes the shared mOutputBuffer and blendUids objects, not per-frame copies, so
            // their contents reflect whatever the native side holds at that moment.
            this.mDecodeCallback.onDecodeCallback(this.mOutputBuffer,
                    uid,
                    plane_width,
                    plane_height,
                    lineSize0,
                    stride0,
                    this.blendUids,
                    stride1,
                    stride2,
                    left,
                    top,
                    right,
                    bottom,
                    rotate,
                    roomType,
                    faceOverlap,
                    culOption,
                    decodeOption,
                    isKeyFrame,
                    isLast);
        }
    }

    /**
     * ByteBuffer.wrap shares the array without copying, and the buffer's limit is buffer.length;
     * size is passed alongside as a separate value.
     */
    public void onMediaSideCallback(long topSid, byte[] buffer, int size) {
        if (mMediaSideCallback != null) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
            mMediaSideCallback.onRecvMediaSideInfo(topSid, byteBuffer, size);
        }
   }


    /**
     * In both directions mLogHandler is non-null whenever native forwarding is enabled. The
     * handler is set before enabling and disabling happens before clearing, so
     * onLogHandlerCallback never sees forwarding on with a null field.
     */
    public void setLogHandler(Logger.LogSink handler) {
        if (handler != null) {
            this.mLogHandler = handler;
            yyvideo_enable_log_handler(true);
        } else {
            yyvideo_enable_log_handler(false);
            this.mLogHandler = null;
        }
    }

    //call from jni
    public void onLogHandlerCallback(String s) {
        // The handler is used only as a gate: each line goes to Log.e under TAG, whatever its
        // level, and the LogSink itself is not called.
        if(this.mLogHandler != null) {
            Log.e(TAG, s);
        }
    }


    public static native void yyvideo_set_proxy_info(
            boolean specifyIp,
            int ip,
            short port
    );

    public static native void yyvideo_set_proxy_auth_name(
            boolean useProxyAddr,
            String userName,
            String proxyPassWord
    );



    //call from jni
    public void onVideoDecodeCallBack2(int seatId,
                                       long uid,
                                       int plane_width,
                                       int plane_height,
                                       boolean isLast) {
        // Atlas delivery passes the same twelve preallocated arrays on every call, in the order
        // width, height, seatId, uid, left, right, top, bottom, colorMatrix, isFullrange,
        // renderMode.
        if (this.mDecodeCallback != null) {
            this.mDecodeCallback.onDecodeCallbackAtlas(this.mOutputBuffer,
                    seatId,
                    uid,
                    plane_width,
                    plane_height,
                    interactiveInfo_width,
                    interactiveInfo_height,
                    interactiveInfo_seatId,
                    interactiveInfo_uid,
                    interactiveInfo_left,
                    interactiveInfo_right,
                    interactiveInfo_top,
                    interactiveInfo_bottom,
                    colorMatrixArray,
                    isFullrangeArray,
                    renderModeArray,
                    isLast);
        }
    }

    /**
     * Stores true as 1 and false as 0.
     */
    public void setAtalsEnabled(boolean enabled) {
        atlasEnabled = (enabled) ? 1 : 0;
    }

    // -------- decoder copy
    public class OutputBuffer {
        public boolean copy(ByteBuffer dst) {
            // Returns the native result unchanged; this layer does no size or null check on dst.
            return native_copy(dst);
        }
    }

    /**
     * Replaces any earlier listener; null stops stat delivery.
     */
    public void setSdkStatResultReport(YYVideoInterface.SdkStatResultReport listener) {
        this.sdkStatResultReportListener = listener;
    }

    /**
     * Repackages stats into a StatResult. str becomes bwListJson, roomtype becomes id and decRate
     * becomes recvBitrate. The item is built even when no listener is set and is then discarded.
     */
    public void getStatResult(String str,
                              int roomtype,
                              int curLevel,
                              int jitterLen,
                              int decCapacity,
                              int decRate,
                              int netType,
                              int stuckTime,
                              int stuckCount,
                              int adaptiveCodeRateOpen) {
        StatResult item = new StatResult();
        item.bwListJson = str;
        item.id = roomtype;
        item.curLevel = curLevel;
        item.jitterLen = jitterLen;
        item.decCapacity = decCapacity;
        item.recvBitrate = decRate;
        item.netType = netType;
        item.stuckCount = stuckCount;
        item.stuckTime = stuckTime;
        item.adaptiveCodeRateOpen = adaptiveCodeRateOpen;
        // With no listener the stats are dropped silently.
        if (this.sdkStatResultReportListener != null) {
            this.sdkStatResultReportListener.onStatResultReport(item);
        }
    }

    /**
     * Builds a fresh HwCodecManager and pushes its encoder and decoder entries to encoder2 and
     * decoder2. Until this runs, every query below returns its "not init" default. It relies on
     * encoder2 and decoder2 having been created, which the constructor only does when hardware
     * support was reported.
     */
    public void initHardwareCodec() {
        if(HwCodecManager.hwSupported) {
            mCodecConfig = new HwCodecManager(false);
            // The second argument is whether bit 0x10000000 of encoderConfig is set.
            encoder2.setConfig(mCodecConfig.encoderEntries,
                    (mCodecConfig.encoderConfig & 0x10000000) != 0);
            // The decoder takes only its entries; the extra flag bit applies to the encoder alone.
            decoder2.setConfig(mCodecConfig.decoderEntries);
        }
    }

    /**
     * Clears mCodecConfig before resetting the codecs, so the queries below fall back to their
     * defaults from this point on; both codecs receive null entries.
     */
    public void unInitHardwareCodec() {
        if(HwCodecManager.hwSupported) {
            mCodecConfig = null;
            encoder2.setConfig(null, false);
            decoder2.setConfig(null);
        }
    }

    /**
     * Returns 0 and logs a warning before initHardwareCodec, otherwise the manager's
     * hwCodecConfig.
     */
    @Override
    public int getHWDecoderCfg() {
        if(mCodecConfig == null) {
            Logger.logWarn(TAG, "getHWDecoderCfg error! codecConfig not init yet");
            return 0;
        }
        return mCodecConfig.hwCodecConfig;
    }

    @Override
    public int codec_hardware_decoder_put_frame(ByteBuffer frame) {
        return yyvideo_hardware_decoder_put_frame(frame);
    }

    /**
     * width and height are passed to the native call as its destination width and height; all
     * other arguments are forwarded in the same order.
     */
    @Override
    public int codec_convert2Yuv420p(int imageFormat,
                                     ByteBuffer src,
                                     int srcLen,
                                     int dstLen,
                                     int width,
                                     int height,
                                     int orientation,
                                     int cropWidth,
                                     int cropHeight) {
        return yyvideo_convert2Yuv420p(imageFormat,
                src,
                srcLen,
                dstLen,
                width,
                height,
                orientation,
                cropWidth,
                cropHeight);
    }

    /**
     * Null until initHardwareCodec and again after unInitHardwareCodec; each query below checks it
     * first and returns 0 or false when it is null.
     */
    public HwCodecManager mCodecConfig = null;
    public boolean isSupportHardWareEncode() {
        if(mCodecConfig == null) {
            Logger.logWarn(TAG, "isSupportHardWareEncode error! codecConfig not init yet");
            return false;
        }
        // Mask 5 tests bits 0 and 2: for example, config 4 gives 4 & 5 = 4, so true, while config
        // 2 gives 0, so false. The result is logged on every call.
        boolean ret = (mCodecConfig.getEncoderConfig() & 5) > 0;
        Logger.logWarn(TAG, "isSupportHardWareEncode = " + ret);
        return ret;
    }

    /**
     * Narrows the codec types sent to the native side to those both sides support. It then pushes
     * the hardware encoder specs, and does nothing but log when codecs are not initialised.
     */
    public void setPeerDecoderCfg(int codecType) {
        if(mCodecConfig == null) {
            Logger.logWarn(TAG, "setPeerDecoderCfg error! codecConfig not init yet");
            return;
        }
        Logger.logWarn(TAG, "setPeerDecoderCfg decoderCfg = " + codecType + ", encoderCfg = " + mCodecConfig.getEncoderConfig());
        int codecType2 = mCodecConfig.getEncoderConfig();
        // codecType | 1 always keeps bit 0 on the peer side, so bit 0 survives whenever the local
        // config has it. For example, local 7 and peer 2 give 7 & 3 = 3, and local 6 and peer 4
        // give 6 & 5 = 4.
        yyvideo_setSupportCodecType(codecType2 & (codecType | 1));
        // The layer count is passed through, and two encoder config bits, 0x8000000 and 0x4000000,
        // are each reduced to 1 or 0 for drOn and hdOn.
        yyvideo_setHWEncoderSpecs(mCodecConfig.layerCount,
                ((mCodecConfig.getEncoderConfig() & 0x8000000) != 0) ? 1 : 0,
                ((mCodecConfig.getEncoderConfig() & 0x4000000) != 0)? 1 : 0);
    }

    /**
     * Returns the manager's decoderConfig as is, or 0 with a warning before initialisation.
     */
    public int getDecoderCfg() {
        if(mCodecConfig == null) {
            Logger.logWarn(TAG, "getDecoderCfg error! codecConfig not init yet");
            return 0;
        }
        Logger.logWarn(TAG, "getDecoderCfg = " + mCodecConfig.decoderConfig);
        return mCodecConfig.decoderConfig;
    }

    /**
     * hasHwFlags is called twice, once for the log and once for the return, so both reflect the
     * manager's state at that time.
     */
    public  int getHWDecoderEnable() {
        if(mCodecConfig == null) {
            Logger.logWarn(TAG, "getDecoderCfg error! codecConfig not init yet");
            return 0;
        }
        Logger.logWarn(TAG, "getHWDecoderEnable = " + mCodecConfig.hasHwFlags());
        return mCodecConfig.hasHwFlags();
    }

    public  int getHWEncoderEnable() {
        if(mCodecConfig == null) {
            Logger.logWarn(TAG, "getEncoderCfg error! codecConfig not init yet");
            return 0;
        }
        // 1 only when bit 0 of encoderConfig is set, otherwise 0.
        Logger.logWarn(TAG, "getHWEncoderEnable = " + (((mCodecConfig.encoderConfig & 1) != 0) ? 1 : 0));
        return ((mCodecConfig.encoderConfig & 1) != 0) ? 1 : 0;
    }

    public  int getHDEncodingEnable() {
        if(mCodecConfig == null) {
            Logger.logWarn(TAG, "getEncoderCfg error! codecConfig not init yet");
            return 0;
        }
        // 1 only when bit 0x40000000 of encoderConfig is set.
        Logger.logWarn(TAG, "getHDEncodingEnable = " + (((mCodecConfig.encoderConfig & 0x40000000) != 0) ? 1 : 0));
        return ((mCodecConfig.encoderConfig & 0x40000000) != 0) ? 1 : 0;
    }

    /**
     * Any positive stored value reads as 1; 0 or a negative value reads as 0.
     */
    public int isHWDecoderForceDisable() {
        return SdkEnvironment.CONFIG.forceDisableHwDecoder > 0 ? 1 : 0;
    }
    /**
     * Updates the global config and the native side together, so isHWDecoderForceDisable reports
     * the same state the engine was given.
     */
    public void setHWDocederForceDisable(boolean isDisable) {
        SdkEnvironment.CONFIG.forceDisableHwDecoder = isDisable ? 1 : 0;
        yyvideo_setHWDocederForceDisable(isDisable?1:0);
    }
    /**
     * The encoder force-disable flag is kept in the global config's reservedInt1 field; positive
     * reads as 1.
     */
    public int isHWEncoderForceDisable() {
        return SdkEnvironment.CONFIG.reservedInt1 > 0 ? 1 : 0;
    }
    /**
     * Writes reservedInt1 as 1 or 0 before telling the native side, mirroring the decoder setter.
     */
    public void setHWEncoderForceDisable(boolean isDisable) {
        SdkEnvironment.CONFIG.reservedInt1 = isDisable ? 1 : 0;
        yyvideo_setHWEncoderForceDisable(isDisable?1:0);
    }

    /**
     * Process.setThreadPriority changes the calling thread only. A SecurityException is logged and
     * turned into false; any other exception propagates to the caller.
     */
    public boolean setThreadPriority(int priority) {
        try {
            Process.setThreadPriority(priority);
        } catch (SecurityException e) {
            Logger.logWarn(TAG, "permission denied.");
            return false;
        }
        return true;
    }

    public native boolean createRecorder();
    public native void closeRecorder();



    /**
     * Owns the global receive-port map. While it is null, initGlobalRecvUdpPortMap does nothing
     * and the three native port callbacks only log.
     */
    public YYVideoInterface.SdkDataListener sdkDataListener = null;
    public void setSdkDataListener(YYVideoInterface.SdkDataListener listener) {
        sdkDataListener = listener;
    }

    /**
     * Flattens the listener's map into parallel port and timestamp arrays in its iteration order
     * and hands them to the native side. For example, {5000 → 1200} becomes ports {5000},
     * timestamps {1200} and size 1. A null listener or null map skips the native call, while an
     * empty map sends size 0.
     */
    public void initGlobalRecvUdpPortMap() {
        if (sdkDataListener != null) {
            Map<Integer, Long> map = sdkDataListener.getGlobalRecvUdpPortMap();
            if (map != null) {
                // Both arrays are sized from map.size() before iterating, so the map must not
                // change during the loop; a null key or value would fail at intValue or longValue.
                int[] ports = new int[map.size()];
                long[] timestamps = new long[map.size()];
                int i = 0;
                Iterator iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    // The raw Iterator type makes this cast necessary; index i keeps each port
                    // paired with its own timestamp.
                    Map.Entry<Integer, Long> next = (Map.Entry<Integer, Long>) iterator.next();
                    ports[i] = next.getKey().intValue();
                    timestamps[i] = next.getValue().longValue();
                    i++;
                }
                yyvideo_init_globalRecvUdpPortMap(map.size(), ports, timestamps);
            }
        }
    }

    public native void yyvideo_init_globalRecvUdpPortMap(int size, int[] ports, long[] timestamps);

    //call from jni
    public void insertGlobalRecvUdpPort(int port, long timestamp) {
        // Logs every insert even when no listener is registered to store it.
        Logger.logInfo(TAG, "insertGlobalRecvUdpPort port " + port + " lastTimeStamp " + timestamp);
        if (sdkDataListener != null) {
            sdkDataListener.insertGlobalRecvUdpPort(port, timestamp);
        }
    }
    //call from jni
    public void eraseGlobalRecvUdpPort(int port) {
        // Removal is forwarded by port alone; the log line is written whether or not a listener
        // exists.
        Logger.logInfo(TAG, "eraseGlobalRecvUdpPort " + port);
        if (sdkDataListener != null) {
            sdkDataListener.eraseGlobalRecvUdpPort(port);
        }
    }
    //call from jni
    public void clearGlobalRecvUdpPortMap() {
        // Clearing is forwarded as is; as with insert and erase, nothing is stored in this class
        // itself.
        Logger.logInfo(TAG, "clearGlobalRecvUdpPortMap");
        if (sdkDataListener != null) {
            sdkDataListener.clearGlobalRecvUdpPortMap();
        }
    }


}
