/*
 * Mutable settings for a mixed live transcoding output. They cover canvas size, video bitrate,
 * frame rate and GOP, the background image and the per-user layout map, alongside several
 * deprecated audio and codec fields.
 */
package sg.bigo.opensdk.api.struct;

import com.ralbevan.mobile.mediasdk.AudioCodecProfileType;
import com.ralbevan.mobile.mediasdk.AudioSampleRateType;
import com.ralbevan.mobile.mediasdk.VideoCodecProfileType;

import java.util.HashMap;

/**
 * 转码配置
 */
@DataClass
public class LiveTranscoding {

    public int width = 720;                         //合图画面宽度，单位像素
    public int height = 1080;                       //合图画面高度，单位像素
    public int videoBitrate = 1000;                 //合图视频码率，单位 Kbps
    public int videoFramerate = 15;                 //合图视频帧率，单位 fps
    @Deprecated
    public boolean lowLatency = false;              //低延时
    /**
     * Counted in frames, so the defaults give one GOP every 24 / 15 = 1.6 seconds; changing
     * videoFramerate changes that time.
     */
    public int videoGop = 24;                       //合图帧间隔，单位：帧
    @Deprecated
    public BigoImageConfig watermark = new BigoImageConfig("", 0, 0, 0, 0);         //水印
    /**
     * Each instance gets its own image configs and map, because field initialisers run once per
     * object.
     */
    public BigoImageConfig backgroundImage = new BigoImageConfig("", 0, 0, 0, 0);   //背景图
    @Deprecated
    public AudioSampleRateType audioSampleRateType = AudioSampleRateType.TYPE_44100;//合图音频采样率
    @Deprecated
    public int audioBitrate = 48;                   //合图音频码率，单位 Kbps
    @Deprecated
    public int audioChannels = 2;                   //合图音频声道数

    @Deprecated
    public AudioCodecProfileType audioCodecProfile = AudioCodecProfileType.LC_AAC;   //合图音频编码格式
    @Deprecated
    public VideoCodecProfileType videoCodecProfile = VideoCodecProfileType.HIGH;     //视频编码格式
    @Deprecated
    public String backgroundColor = "";            //画布底色

    /**
     * Long keys are not checked against each value's getUid(), so callers must keep them matching.
     * HashMap keeps no layout order, so stacking comes from getZOrder.
     */
    public HashMap<Long, BigoTranscodingUser> transcodingUsers = new HashMap<>();        //合图模式

    @Override
    public String toString() {
        // Also prints the deprecated fields; transcodingUsers is rendered through each
        // BigoTranscodingUser's toString.
        return "LiveTranscoding{" +
                "width=" + width + ", height=" + height + ", videoBitrate=" + videoBitrate + ", videoFramerate=" + videoFramerate +
                ", lowLatency=" + lowLatency + ", videoGop=" + videoGop + ", watermark=" + watermark + ", backgroundImage=" + backgroundImage +
                ", audioSampleRate=" + audioSampleRateType + ", audioBitrate=" + audioBitrate + ", audioChannels=" + audioChannels + ", audioCodecProfile=" + audioCodecProfile +
                ", videoCodecProfile=" + videoCodecProfile + ", backgroundColor='" + backgroundColor + '\'' + ", transcodingUsers=" + transcodingUsers +
                '}';
    }
}
