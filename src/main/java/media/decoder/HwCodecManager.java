package media.decoder;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.ralbevan.mobile.codec.ColorConversion;
import com.ralbevan.mobile.util.CPUFeatures;
import com.ralbevan.mobile.util.SdkEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.log2.Logger;

/**
 * <p>
 * This class manager the whole hardware encoder and decoder and provides all supported
 * codecs at runtime.
 * </P>
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class HwCodecManager {

    /**
     * Runtime android system check.
     */
    public static boolean hwSupported = false;
    static {
        if (Build.VERSION.SDK_INT >= 16) {
            hwSupported = true;
        } else {
            hwSupported = false;
        }
    }

    public static boolean getHwSupported() {
        return hwSupported;
    }

    /**
     * The following config can changed at runtime to change the default or overwrite
     * the hardware capability.
     */

    /**
     * Hardware encoder and decode config.
     */
    public int encoderConfig = 0;
    public int layerCount = 1;
    public int decoderConfig = 0;
    /**
     * Hardware codec config for whole hardware info.
     */
    public int hwCodecConfig = 0;
    /**
     * For remote video decode and local hardware play hardware config.
     */
    public int remoteDecodeConfig = 0;
    public int localPlayConfig = 0;
    /**
     * Low latency flag passed to the H264 encoder entry.
     */
    public boolean lowLatency = false;

    /**
     * Current decoder mode config.
     */
    public boolean decoderMode = false;

    public int getEncoderConfig() {
        int cfg = encoderConfig;
        if (SdkEnvironment.CONFIG.reservedInt1 == 1) {
            cfg &= ~EH264;
        }
        return cfg;
    }

    public int hasHwFlags() {
        if ((remoteDecodeConfig & 1) != 0) {
            return 1;
        }
        if ((remoteDecodeConfig & 2) != 0) {
            return 1;
        }
        if ((remoteDecodeConfig & 4) != 0) {
            return 1;
        }
        if ((localPlayConfig & 1) != 0) {
            return 1;
        }
        if ((localPlayConfig & 2) != 0) {
            return 1;
        }
        if ((localPlayConfig & 4) != 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Rebuilds the hardware configs from SdkEnvironment.CONFIG. A value is taken only when nonzero
     * and its bits 16..27 field is at most 2 (for c) or 3 (for d); otherwise the field keeps its
     * current value.
     */
    public final void initHwCodecConfig() {
        hwCodecConfig = 0;
        if (!decoderMode) {
            // In encoding mode hwCodecConfig mirrors CONFIG.hwCodecConfig, and in decoder mode it
            // mirrors CONFIG.hwCodecConfigLocalPlay. For example, 0x20001 in CONFIG.hwCodecConfig
            // has field 2 and is accepted, while 0x30001 has field 3 and is rejected.
            if (SdkEnvironment.CONFIG.hwCodecConfig != 0 && 2 >= ((SdkEnvironment.CONFIG.hwCodecConfig & EHW_INFO_MASK) >> 16)) {
                hwCodecConfig = SdkEnvironment.CONFIG.hwCodecConfig;
            }
        } else {
            if (SdkEnvironment.CONFIG.hwCodecConfigLocalPlay != 0 && 3 >= ((SdkEnvironment.CONFIG.hwCodecConfigLocalPlay & EHW_INFO_MASK) >> 16)) {
                hwCodecConfig = SdkEnvironment.CONFIG.hwCodecConfigLocalPlay;
            }
        }

        // localPlayConfig and remoteDecodeConfig are set whatever decoderMode is. They are never
        // cleared here, so a rejected value leaves the earlier one in place.
        if (SdkEnvironment.CONFIG.hwCodecConfigLocalPlay != 0 && 3 >= ((SdkEnvironment.CONFIG.hwCodecConfigLocalPlay & EHW_INFO_MASK) >> 16)) {
            localPlayConfig = SdkEnvironment.CONFIG.hwCodecConfigLocalPlay;
        }

        if (SdkEnvironment.CONFIG.hwCodecConfig != 0 && 2 >= ((SdkEnvironment.CONFIG.hwCodecConfig & EHW_INFO_MASK) >> 16)) {
            remoteDecodeConfig = SdkEnvironment.CONFIG.hwCodecConfig;
        }

        //for encoder
        encoderConfig = 0;
        if (SdkEnvironment.CONFIG.reservedInt0 != 0) {
            // The low byte of CONFIG.reservedInt0 must be 6 or less before any of the SVC, LTR, homepage or
            // low-latency bits are honoured. Above 6, only the H265 check below can still apply.
            if (6 >= (SdkEnvironment.CONFIG.reservedInt0 & 0xFF) >> 0) {
                //for svc
                if ((SdkEnvironment.CONFIG.reservedInt0 & EHW_SVC) != 0) {
                    encoderConfig |= EH264;
                    // Bits 9..11 hold the extra layer count, so the total is 1 to 8. For example,
                    // reservedInt0 = 0x500 gives field 2, which makes layerCount 3. Without the SVC bit,
                    // layerCount keeps its value.
                    layerCount = 1 + ((SdkEnvironment.CONFIG.reservedInt0 & EHW_SVC_CNT_MASK) >> 9);
                }
                //for ltr
                if ((SdkEnvironment.CONFIG.reservedInt0 & EHW_LTR) != 0) {
                    encoderConfig |= EHW_LTR_FLAG;
                }
                //for homepage
                if ((SdkEnvironment.CONFIG.reservedInt0 & EHW_HOMEPAGE) != 0) {
                    encoderConfig |= EHW_HOMEPAGE_FLAG;
                }
                //for low latency
                if ((SdkEnvironment.CONFIG.reservedInt0 & EHW_LOWLATENCY) != 0) {
                    lowLatency = true;
                }
            }

            //for h265
            if (6 >= (SdkEnvironment.CONFIG.reservedInt0 & EHW_INFO_MASK_H265) >> 16) {
                if ((SdkEnvironment.CONFIG.reservedInt0 & EHW_H265) != 0) {
                    encoderConfig |= EHW_H265_FLAG;
                }
            }
        }

        Logger.logError(HCTAG, "initHWCodecConfig:" + hwCodecConfig);
        Logger.logError(HCTAG, "initEncoderConfig:" + encoderConfig);
        Logger.logError(HCTAG, "initHWCodecConfigForLocalPlay:" + localPlayConfig);
    }

    public class ModelConfig {
        public String[] supportedTypes;
        public int[] colorFormats;
        public boolean encoderEnabled;
        public boolean decoderEnabled;
    }

    public Map<String, ModelConfig> modelConfigs = new HashMap<String, ModelConfig>();

    /**
     * Initialize the encoder config from the default configuration:
     * <ul>
     * <li>Model-specific configuration;</li>
     * <li>Default system enabled configuration;</li>
     * <li>hardware capability.</li>
     * </ul>
     */
    public final void initEncoderConfig() {
        ModelConfig mConfig = modelConfigs.get(android.os.Build.MODEL);
        if (mConfig != null) {
            for (int i = 0; i < mConfig.supportedTypes.length; i++) {
                if (mConfig.supportedTypes[i].equals(AVC_TYPE) && mConfig.encoderEnabled) {
                    encoderConfig |= EH264;
                }
                if (mConfig.supportedTypes[i].equals(HEVC_TYPE) && mConfig.encoderEnabled) {
                    encoderConfig |= EH265;
                }
            }
        }

        if ((SdkEnvironment.CONFIG.encodecConfig & EGLOBAL_DIS) != 0) {
            encoderConfig = 0;
        } else if (SdkEnvironment.CONFIG.encodecConfig != 0) {
            encoderConfig = SdkEnvironment.CONFIG.encodecConfig;
        }

        //base on cpu info
        int cpuArch = CPUFeatures.getCpuArchitecture();
        // Bit 2 (EH265) is kept only for the CPU architecture codes 1, 2, 3 and 6.
        if (cpuArch != 3 && cpuArch != 2 && cpuArch != 1
                && cpuArch != 6) {
            encoderConfig &= ~EH265;
        }

        // Encoding needs stricter CPU limits (3 and 1350000) than decoding (2 and 1000000).
        if (CPUFeatures.getCoreCount() < 3 || CPUFeatures.getMaxCpuFreq() < 1350000) {
            encoderConfig &= ~EH265;
        }

        Logger.logError(HCTAG, "initEncoderConfig videoEncodecConfig=" + SdkEnvironment.CONFIG.encodecConfig + ",encoderCfg=" + encoderConfig);
    }

    /**
     * Initialize the decoder config from the default configuration:
     * <ul>
     * <li>Model-specific configuration;</li>
     * <li>Default system enabled configuration;</li>
     * <li>CPU performance</li>
     * </ul>
     */
    public final void initDecoderConfig() {
        ModelConfig mConfig = modelConfigs.get(android.os.Build.MODEL);
        if (mConfig != null) {
            for (int i = 0; i < mConfig.supportedTypes.length; i++) {
                if (mConfig.supportedTypes[i].equals(AVC_TYPE) && mConfig.decoderEnabled) {
                    decoderConfig |= EH264;
                }
                if (mConfig.supportedTypes[i].equals(HEVC_TYPE) && mConfig.decoderEnabled) {
                    decoderConfig |= EH265;
                }
            }
        }

        //overwrite from builtin configuration
        if ((SdkEnvironment.CONFIG.decodecConfig & EGLOBAL_DIS) != 0) {
            decoderConfig = 0;
        } else if (SdkEnvironment.CONFIG.decodecConfig != 0) {
            decoderConfig = SdkEnvironment.CONFIG.decodecConfig;
        }

        // Runs after the CONFIG.decodecConfig override, so a set hwCodecConfig turns H264 back on even when
        // the global-disable bit cleared decoderConfig.
        if (hwCodecConfig != 0) {
            // a hardware codec config forces H264 decoding on
            decoderConfig |= EH264;
        }

        //base on cpu info
        int cpuArch = CPUFeatures.getCpuArchitecture();
        if (cpuArch != 3 && cpuArch != 2 && cpuArch != 1
                && cpuArch != 6) {
            decoderConfig &= ~EH265;
        }

        if (CPUFeatures.getCoreCount() < 2 || CPUFeatures.getMaxCpuFreq() < 1000000) {
            decoderConfig &= ~EH265;
        }

        Logger.logError(HCTAG, "initDecoderConfig videoDecodecConfig=" + SdkEnvironment.CONFIG.decodecConfig + ",decoderCfg=" + decoderConfig);
    }

    /**
     * Returns -1 when neither the model table nor the config gives a format. probeCodec then
     * treats -1 as "pick one". A nonzero CONFIG.h264HwColorFormat or CONFIG.h265HwColorFormat overrides the model table for its
     * type.
     */
    public final int getColorFormat(String type) {
        int color = -1;
        ModelConfig mConfig = modelConfigs.get(android.os.Build.MODEL);
        if (mConfig != null) {
            for (int i = 0; i < mConfig.supportedTypes.length; ++i) {
                if (mConfig.supportedTypes[i].equals(type)) {
                    color = mConfig.colorFormats[i];
                    break;
                }
            }
        }

        if (AVC_TYPE.equals(type)) {
            if (SdkEnvironment.CONFIG.h264HwColorFormat != 0)
                color = SdkEnvironment.CONFIG.h264HwColorFormat;
        } else if (HEVC_TYPE.equals(type)) {
            if (SdkEnvironment.CONFIG.h265HwColorFormat != 0)
                color = SdkEnvironment.CONFIG.h265HwColorFormat;
        }

        Logger.logError(HCTAG, "getColorFormat colorformat=" + color);
        return color;
    }

    /*
     * Probed encoder and decoder entries.
     */
    public CodecEntry[] encoderEntries = null;
    public CodecEntry[] decoderEntries = null;

    /**
     * Dynamic create the encoders.
     */
    public final void createEncoders() {
        // The fixed array of 5 has room for more than the two types probed. Only the entries that
        // probed successfully are copied into encoderEntries.
        if (encoderConfig == 0 || !hwSupported) {
            return;
        }

        CodecEntry[] encoders = new CodecEntry[5];
        int index = 0;

        if ((encoderConfig & EH264) > 0) {
            encoders[index] = new CodecEntry();
            encoders[index].mimeType = AVC_TYPE;
            encoders[index].colorFormat = getColorFormat(encoders[index].mimeType);
            encoders[index].typeId = 2;
            encoders[index].typeFlag = EH264;
            encoders[index].lowLatency = lowLatency;

            // A failed probe leaves the entry in its slot, but index does not advance. The next
            // type overwrites that slot, and the type's bit is cleared so later readers see it as
            // unsupported.
            if (probeCodec(encoders[index], true)) {
                ++index;
            } else {
                encoderConfig &= ~EH264;
            }
        }

        if ((encoderConfig & EH265) > 0) {
            encoders[index] = new CodecEntry();
            encoders[index].mimeType = HEVC_TYPE;
            encoders[index].colorFormat = getColorFormat(encoders[index].mimeType);
            encoders[index].typeId = 5;
            encoders[index].typeFlag = EH265;

            if (probeCodec(encoders[index], true)) {
                ++index;
            } else {
                encoderConfig &= ~EH265;
            }
        }

        encoderEntries = new CodecEntry[index];
        for (int i = 0; i < index; ++i) {
            encoderEntries[i] = encoders[i];
        }

        Logger.logError(HCTAG, "create encoder entries count=" + index + ",encoder cfg:" + encoderConfig);
    }

    /**
     * Query and set the hardware encoder entry.
     * 
     * @param entry current hardware encoder entry
     * @param isEncoder true for encoder; false for decoder.
     */
    public final boolean probeCodec(CodecEntry entry, boolean isEncoder) {
        for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
            try {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                String codecName = codecInfo.getName();
                boolean encoder = codecInfo.isEncoder();
                //vendor is forbidded.
                if (codecName.startsWith("OMX.google")) {
                    continue;
                } else if (codecName.startsWith("OMX.ittiam")) {
                    continue;
                }

                if (!Arrays.asList(codecInfo.getSupportedTypes()).contains(entry.mimeType)) {
                    continue;
                }

                //only for encoder
                if (encoder && isEncoder) {
                    int[] colorFormats = codecInfo.getCapabilitiesForType(entry.mimeType).colorFormats;
                    // When no format is configured, YUV420SemiPlanar wins, then YUV420Planar. Only
                    // after both fail does any format in ColorConversion.colorFormats count.
                    for (int colorFormat : colorFormats) {
                        if (entry.colorFormat == -1
                                && colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                            entry.encoderName = codecName;
                            entry.colorFormat = colorFormat;
                            return true;
                        }
                    }

                    for (int colorFormat : colorFormats) {
                        if (entry.colorFormat == -1
                                && colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                            entry.encoderName = codecName;
                            entry.colorFormat = colorFormat;
                            return true;
                        }
                    }

                    for (int colorFormat : colorFormats) {
                        // take the configured color format, or any supported one when none is configured
                        if ((entry.colorFormat != -1 || !ColorConversion.colorFormats.contains(colorFormat))
                                && colorFormat != entry.colorFormat) {
                            continue;
                        }

                        entry.encoderName = codecName;
                        entry.colorFormat = colorFormat;
                        Logger.logError(HCTAG, "encoder type:" + entry.mimeType + ", encoder:"
                                + entry.encoderName + "(ColorSpace:" + entry.colorFormat + ")");
                        Logger.logError(HCTAG, "can create encoder type:" + entry.mimeType
                                + ", encoder:" + entry.encoderName + "(ColorSpace:" + entry.colorFormat + ")");
                        return true;
                    }
                }
                //only for decoder
                else if (!encoder && !isEncoder) {
                    entry.decoderName = codecName;
                    Logger.logError(HCTAG, "decoder type:" + entry.mimeType + ", decoder:" + entry.decoderName);
                    Logger.logError(HCTAG, "can create decoder type:" + entry.mimeType + ", decoder:" + entry.decoderName);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
        }
        return false;
    }

    /**
     * Dynamic create the decoders for whole hardware decoders.
     */
    public final void createDecoders() {
        // Without this early return, decoderEntries stays null rather than becoming an empty
        // array. The same applies to encoders.
        if (decoderConfig == 0 || !hwSupported) {
            return;
        }

        CodecEntry[] decoders = new CodecEntry[5];
        int index = 0;

        if ((decoderConfig & EH264) > 0) {
            decoders[index] = new CodecEntry();
            decoders[index].mimeType = AVC_TYPE;
            decoders[index].typeId = 2;
            decoders[index].typeFlag = EH264;

            if (probeCodec(decoders[index], false)) {
                ++index;
            } else {
                decoderConfig &= ~EH264;
            }
        }

        if ((decoderConfig & EH265) > 0) {
            decoders[index] = new CodecEntry();
            decoders[index].mimeType = HEVC_TYPE;
            decoders[index].typeId = 5;
            decoders[index].typeFlag = EH265;

            if (probeCodec(decoders[index], false)) {
                ++index;
            } else {
                decoderConfig &= ~EH265;
            }
        }

        decoderEntries = new CodecEntry[index];
        for (int i = 0; i < index; ++i) {
            decoderEntries[i] = decoders[i];
        }

        Logger.logError(HCTAG, "decoder entries count=" + index + ",decoder cfg:" + decoderConfig);
    }

    /**
     * The order matters. initHwCodecConfig resets encoderConfig, which drops the model and
     * CONFIG.encodecConfig result of initEncoderConfig. initDecoderConfig reads hwCodecConfig, so it must come
     * after it. Probing comes last.
     */
    public HwCodecManager(boolean decoderMode) {
        this.decoderMode = decoderMode;
        initEncoderConfig();
        initHwCodecConfig();
        initDecoderConfig();
        createEncoders();
        createDecoders();
    }

    private static final String HCTAG = "HardwareCodec";
    private static final String AVC_TYPE = "video/avc";
    private static final String HEVC_TYPE = "video/hevc";
    /**
     * This is the sign bit, so a set value makes CONFIG.encodecConfig or CONFIG.decodecConfig negative.
     */
    private static final int EGLOBAL_DIS = (0x1 << 31);
    public static final int EH264 = (0x1 << 0);
    public static final int EH265 = (0x1 << 2);
    public static final int EHW_INFO_MASK = (0xFFF << 16);
    public static final int EHW_INFO_MASK_H265 = (0xFF << 16);
    /**
     * Output flags (bits 26, 27, 30) sit in encoderConfig. The input bits (8..14, 24) are read
     * from CONFIG.reservedInt0.
     */
    public static final int EHW_LTR_FLAG = (0x1 << 27);
    public static final int EHW_HOMEPAGE_FLAG = (0x1 << 26);
    public static final int EHW_H265_FLAG = (0x1 << 30);
    public static final int EHW_LTR = (0x1 << 12);
    public static final int EHW_SVC = (0x1 << 8);
    public static final int EHW_SVC_CNT_MASK = (0x7 << 9);
    public static final int EHW_HOMEPAGE = (0x1 << 13);
    public static final int EHW_LOWLATENCY = (0x1 << 14);
    public static final int EHW_H265 = (0x1 << 24);
}
