package sg.bigo.opensdk.api;

import java.io.OutputStream;
import java.util.Map;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.impl.callback.OnVideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.BigoRendererView;
import sg.bigo.opensdk.api.struct.VideoCanvas;

/**
 * @Description : Video Management APIs
 */
public interface IVideoManager {

    /**
     * Attaches a renderer view to this manager.
     */
    void attachRendererView(BigoRendererView rendererView);

    /**
     * Set up local video display window
     * @param canvas VideoCanvas:
     *              If canvas.renderView is empty, renderView is automatically created and returned after set up is successful
     */
    void setupLocalVideo(@NonNull VideoCanvas canvas);

    /**
     * Set up remote user video display window
     * @param canvas VideoCanvas:
     *              If canvas.renderView is empty, renderView is automatically created and returned after set up is successful
     */
    void setupRemoteVideo(@NonNull VideoCanvas canvas);

    /**
     * Set local video rendering mode
     * @param renderMode 1: fill screen, compress or stretch video, may not display complete video
     *                     2: keep aspect ratio, may cause black edges
     *                     3: fill screen, crop video, keep center, may not display complete video
     */
    void setLocalRenderMode(int renderMode);

    /**
     * Set local video mirror mode
     * @param mirror Mirror mode
     * 4: external front camera, autonomous rendering
     * 3: external camera, autonomous rendering
     * 2: internal front camera, autonomous rendering
     * 1: internal camera, autonomous rendering
     * 0: disabled
     * default: automatically mirrors front camera, disabled for rear camera
     */
    void setLocalVideoMirrorMode(int mirror);

    /**
     * Start local video preview
     */
    void startPreview();

    /**
     * Stop local video preview
     */
    void stopPreview();

    /**
     * Enable video function
     */
    void enableVideo();

    /**
     * Disable video function
     */
    void disableVideo();

    /**
     * Enable local video
     */
    void enableLocalVideo(boolean enableLocalVideo);

    /**
     * Specifies the video to be sent
     * @param mute true：stop sending video
     *             false：start sending video
     */
    void muteLocalVideoStream(boolean mute);

    /**
     * Specify the remote user to not receive video
     * @param uid Remote user uid
     * @param mute true：mute the specified user
     *             false：unmute the specified user
     */
    void muteRemoteVideoStream(long uid, boolean mute);

    /**
     * Mute remote user video
     * @param mute true：mute all user videos
     *             false：unmute all user videos
     */
    void muteAllRemoteVideoStreams(boolean mute);

    /**
     * Switch camera
     */
    void switchCamera();

    /**
     * 是否支持前置摄像头闪光灯
     */
    boolean isCameraTorchSupported();

    /**
     * 是否打开前置摄像头闪光灯
     */
    void setCameraTorchOn(boolean isOn);

    /**
     * 关闭或打开美颜功能
     */
    void enableBeautyMode(boolean enable);

    /**
     * 调整美颜程度
     * @param beautifyLevel 0~1 美颜程度
     */
    void setBeautifyStrength(int beautifyLevel);

    /**
     * 美颜调整大眼程度（美型->大眼）
     * 范围：[0,1]，默认值0，0表示不变形，1表示最大变形
     * @param bightenEye 大眼级别
     */
    void setBeautifyBigEye(int bightenEye);

    /**
     * 美颜调整瘦脸程度（美型->瘦脸）
     * 范围：[0,1]，默认值0，0表示不变形，1表示最大变形
     */
    void setBeautifyThinFace(int thinFace);

    /**
     * 设置视频滤镜
     * @param filterPath 视频滤镜图片的目录, 为空的时候去掉滤镜效果
     * @param strength 取值范围[0, 1]  0.0表示原图，1.0表示完全效果。不在范围内，默认使用1.0
     */
    void setBeautifyFilter(String filterPath, int strength);

    /**
     * 美颜滤镜
     * @param path 美颜滤镜图片的目录, 为空的时候去掉美白效果
     * @param strength 取值范围[0, 1]  0.0表示原图，1.0表示完全效果。不在范围内，默认使用1.0
     */
    void setBeautifySkinWhite(String path, int strength);

    /**
     * 设置动画贴纸
     * @param  bundlePath 素材bundle解压出来的目录，路径不可包含中文信息否则可能加载失败。如果为空表示清除贴纸效果
     */
    void setSticker(String bundlePath);

    /**
     *  获取人脸检测个数
     */
    void getFaceNum();

    /**
     * 开启Venus引擎
     * @param action 操作参数
     */
    void enableVenusEngine(String action);

    /**
     * 设置视频配置
     * @param config 视频配置参数
     *                   0，启用/禁用B帧功能，其中1表示启用，0表示禁用，默认禁用
     *                   1，是否自适应关键帧，其中1表示启用，0表示禁用，默认不启用
     *                   3，选择关键帧的时间长度单位，0表示帧，1表示毫秒，默认为帧
     *                   4，是否启用自适应关键帧内的时间间隔，其中1表示启用，0表示禁用，默认不启用
     *                   5，关键帧的长度
     *                   6，关键帧的时间间隔长度
     *                   7，GOP内最大B帧个数，默认值1
     *                   8，视频编码协议配置，0表示vp8，1表示h264，默认为vp8，安卓设备支持硬编情况可选
     */
    void setVideoConfigs(Map<Integer, Integer> config);

    /**
     * all parameters must be of the same length
     */
    void setVideoRateArrays(int[] maxRate, int[] minRate, int[] targetRate, int[] frameRate, int[] width,
                            int[] height, int[] encoderMode);

    /**
     * 设置视频卡顿状态监听
     */
    void setOnVideoPlaySmoothStatusListener(OnVideoPlaySmoothStatusListener listener);

    /**
     * 获取当前视频的卡顿状态
     * @return 卡顿返回 true，正常返回 false
     */
    boolean getVideoPlaySmoothStatus();

    /**
     * 释放所有的render view
     */
    void clearRenderView();

    /**
     * Snapshot
     * @param uid
     *   0= snapshot of local video
     *   peer uid = snapshot of peer video
     */
    boolean snapshot(int uid, OutputStream outputStream);

    /**
     * 设置所有视频编码的最大编码参数
     * @param width 最大宽
     * @param height 最大高
     */
    void setAllVideoMaxEncodeParams(int width, int height);

    /**
     * Custom beauty SDK frames arrive through this callback, paired with onDrawFrame.
     */
    void setDrawFrameCallback(final BigoBeautifyDrawFrameCallback callback);

    /**
     * 向自定义美颜SDK发送视频帧
     */
    void onDrawFrame(byte[] data, int width, int height, int rotation, int format);

    //判断拍照、录制、直播场景下美颜选项是否可用
    boolean isSuggestBeautyTypeEnable(int scene);

    /**
     * Frees the resources used by the beauty features.
     */
    void releaseBeautyResource();

    /**
     * Applies only to users who join later, matching the audio counterpart of this setting.
     */
    void setDefaultMuteAllRemoteVideoStreams(boolean muted);

    /**
     * Switches between custom video capture and the built-in capture.
     */
    void enableCustomVideoCapture(final boolean enable);
}
