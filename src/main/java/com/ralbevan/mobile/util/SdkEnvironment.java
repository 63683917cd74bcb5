/*
 * Holds process-wide SDK settings in static fields: output directories, local and remote network
 * types, a compact-header flag, and one shared EnvConfig. The static block creates the flag and
 * CONFIG and then calls reset. EnvConfig gathers camera, codec, OpenSL audio and CPU heat values
 * and writes them into LorlaTorData through applyToSdkData.
 */
package com.ralbevan.mobile.util;

import com.ralbevan.mobile.audio.LorlaTorData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SdkEnvironment {
    public static final String TAG = "SdkEnvironment";
    public static String appFilesDir = "";
    public static int localNetType;
    public static int remoteNetType;
    public static AtomicBoolean fixCompactHeader;
    public static String configOutputDir;
    public static String debugOutputDir;
    public static boolean debugFileOutputDirInit;
    /**
     * Its field values reach LorlaTorData only when applyToSdkData runs.
     */
    public static EnvConfig CONFIG;

    static {
        // The flag must exist before reset runs at the end of this block, because reset calls set
        // on it.
        fixCompactHeader = new AtomicBoolean(true);
        configOutputDir = "";
        debugOutputDir = "";
        debugFileOutputDirInit = false;
        CONFIG = new EnvConfig();
        reset();
    }

    public SdkEnvironment() {
    }

    /**
     * Puts both network types back to 5 and the flag back to true; the directories and CONFIG keep
     * their values.
     */
    public static void reset() {
        localNetType = 5;
        remoteNetType = 5;
        fixCompactHeader.set(true);
    }

    /**
     * Plain holder of media tuning values. applyToSdkData pushes them into LorlaTorData under fixed
     * keys.
     */
    public static class EnvConfig {
        /**
         * Shared one-byte encodings of true and false, used by toBytes and isTrueBytes.
         */
        public static final byte[] TRUE_BYTES = new byte[]{1};
        public static final byte[] FALSE_BYTES = new byte[]{0};
        public boolean useNv21;
        public boolean focus10s;
        public boolean useYv12;
        public boolean autoFocusMode;
        public boolean useHardwareFlag;
        public boolean antibandingEnabled;
        public byte cameraOrientation;
        public int encodecConfig;
        public int decodecConfig;
        public int hwCodecConfig;
        public int hwCodecConfigLocalPlay;
        public int reservedInt0;
        public int forceDisableHwDecoder;
        public int reservedInt1;
        public int h264HwColorFormat;
        public int h265HwColorFormat;
        public int congestionMode;
        public int reservedInt2;
        public byte reservedByte0;
        public byte recordBlockNum;
        public byte playBlockNum;
        public byte openslPlayParam0;
        public byte openslPlayParam1;
        public byte openslPlayParam2;
        public byte openslPlayParam3;
        public byte reservedByte1;
        public byte openslPlayParam4;
        public byte openslPlayParam5;
        /**
         * Channel counts of the OpenSL player and recorder, shown in the device descriptions; the
         * OpenSL params from the server do not carry them.
         */
        public byte openslPlayChannels;
        /**
         * The constructor sets neither channel count, so both start at 0, and applyToSdkData does
         * not send them.
         */
        public byte openslRecordChannels;
        public byte openslRecordParam0;
        public byte openslRecordParam1;
        public short openslRecordParam2;
        public byte openslRecordParam3;
        public byte openslRecordParam4;
        public boolean faceBeautify;
        public byte cpuHeatVersion;
        /**
         * Holds three ints by default; applyToSdkData sends them as four little-endian bytes each,
         * 12 bytes in all.
         */
        public int[] cpuHeatRelic;
        public int earFeedbackParams;
        /**
         * Filled by addConfigListener; no code in this class calls onConfigChanged.
         */
        public List<EnvConfig.ConfigListener> configListeners;

        /**
         * Most values start at 0 or false, but useHardwareFlag and faceBeautify start true,
         * congestionMode and earFeedbackParams start at 1, and cameraOrientation at -1.
         * antibandingEnabled and the channel counts keep Java's defaults.
         */
        public EnvConfig() {
            this.useNv21 = false;
            this.focus10s = false;
            this.useYv12 = false;
            this.autoFocusMode = false;
            this.useHardwareFlag = true;
            this.cameraOrientation = -1;
            this.encodecConfig = 0;
            this.decodecConfig = 0;
            this.hwCodecConfig = 0;
            this.hwCodecConfigLocalPlay = 0;
            this.reservedInt0 = 0;
            this.forceDisableHwDecoder = 0;
            this.reservedInt1 = 0;
            this.h264HwColorFormat = 0;
            this.h265HwColorFormat = 0;
            this.congestionMode = 1;
            this.reservedInt2 = 0;
            this.reservedByte0 = -66;
            this.recordBlockNum = 0;
            this.playBlockNum = 0;
            this.openslPlayParam0 = 1;
            this.openslPlayParam1 = 0;
            this.openslPlayParam2 = 0;
            this.openslPlayParam3 = 4;
            this.reservedByte1 = 0;
            this.openslPlayParam4 = 0;
            this.openslPlayParam5 = 0;
            this.openslRecordParam0 = 0;
            this.openslRecordParam1 = 0;
            this.openslRecordParam2 = 0;
            this.openslRecordParam3 = 4;
            this.openslRecordParam4 = 3;
            this.faceBeautify = true;
            this.cpuHeatVersion = 0;
            this.cpuHeatRelic = new int[]{0, 0, 0};
            this.earFeedbackParams = 1;
            this.configListeners = new ArrayList<>();
        }

        // Reads little-endian ints from the byte array into ret.
        public void bytesToInts(byte[] data, int[] ret) {
            // intByteCount is ret.length, so the second check always holds. The real guard is that
            // data has at least four bytes per slot; otherwise ret is left untouched, and any
            // extra trailing bytes are ignored.
            int intByteCount = ret.length;
            if (data.length >= intByteCount * 4 && ret.length >= intByteCount) {
                int offset = 0;

                for (int i = 0; i < intByteCount; ++i) {
                    ret[i] = 0;

                    for (int j = i * 4; j < (i + 1) * 4; ++j) {
                        // Each byte is shifted by 8 times its place within its group, so data 01
                        // 02 00 00 gives 1 + 2*256 = 513. The & 255 stops a negative byte from
                        // sign-extending over the higher bits.
                        ret[i] |= (data[j] & 255) << offset * 8;
                        ++offset;
                    }

                    offset = 0;
                }

            }
        }

        // Packs each int little-endian into four bytes.
        public byte[] intsToBytes(int[] data) {
            // A null array gives null, and an empty one gives an empty byte array.
            if (data == null) {
                return null;
            } else {
                byte[] ret = new byte[data.length * 4];

                for (int i = 0; i < data.length; ++i) {
                    int value = data[i];
                    ret[i * 4] = (byte) (value & 255);
                    // Each shifted value is masked with & 255, so the sign bits of a negative int
                    // don't leak in; 513 becomes 01 02 00 00 and -1 becomes four 0xFF bytes.
                    ret[i * 4 + 1] = (byte) ((value & '\uff00') >> 8 & 255);
                    ret[i * 4 + 2] = (byte) ((value & 16711680) >> 16 & 255);
                    ret[i * 4 + 3] = (byte) ((value & -16777216) >> 24 & 255);
                }

                return ret;
            }
        }

        public void applyToSdkData() {
            // Booleans go in as the shared one-byte arrays from toBytes; byte fields go in as
            // one-element arrays.
            LorlaTorData.inst().put("video_use_nv21", this.toBytes(this.useNv21));
            LorlaTorData.inst().put("video_10s_focus", this.toBytes(this.focus10s));
            LorlaTorData.inst().put("video_use_yv12", this.toBytes(this.useYv12));
            LorlaTorData.inst().put("video_auto_focus_mode", this.toBytes(this.autoFocusMode));
            byte[] d = new byte[]{this.cameraOrientation};
            LorlaTorData.inst().put("video_camera_orientation", d);
            d = new byte[]{this.recordBlockNum};
            LorlaTorData.inst().put("adm_record_block_num", d);
            d = new byte[]{this.playBlockNum};
            LorlaTorData.inst().put("adm_play_block_num", d);
            // Ints are sent as decimal text in the platform default charset rather than as binary,
            // so congestionMode 1 becomes the bytes of the string "1".
            LorlaTorData.inst().put("video_encodec_config", String.valueOf(this.encodecConfig).getBytes());
            LorlaTorData.inst().put("video_decodec_config", String.valueOf(this.decodecConfig).getBytes());
            LorlaTorData.inst().put("video_hw_codec_config", String.valueOf(this.hwCodecConfig).getBytes());
            LorlaTorData.inst().put("video_hw_codec_config_for_local_paly", String.valueOf(this.hwCodecConfigLocalPlay).getBytes());
            LorlaTorData.inst().put("video_force_disable_hw_decoder", String.valueOf(this.forceDisableHwDecoder).getBytes());
            LorlaTorData.inst().put("video_codec_h264_hardware_colorformat", String.valueOf(this.h264HwColorFormat).getBytes());
            LorlaTorData.inst().put("video_codec_h265_hardware_colorformat", String.valueOf(this.h265HwColorFormat).getBytes());
            LorlaTorData.inst().put("video_congestion_mode", String.valueOf(this.congestionMode).getBytes());
            LorlaTorData.inst().put("ear_feedback_params", String.valueOf(this.earFeedbackParams).getBytes());
            // Six play bytes in field order; reservedByte1 and the channel counts are left out.
            d = new byte[]{this.openslPlayParam0, this.openslPlayParam1, this.openslPlayParam2, this.openslPlayParam3, this.openslPlayParam4, this.openslPlayParam5};
            LorlaTorData.inst().put("opensl_play_params", d);
            // Six bytes in this order: param0, param1, the short openslRecordParam2 as a low byte
            // then a high byte, param3, then openslRecordParam4.
            d = new byte[]{this.openslRecordParam0, this.openslRecordParam1, (byte) (this.openslRecordParam2 & 255), (byte) ((this.openslRecordParam2 & '\uff00') >> 8), this.openslRecordParam3, this.openslRecordParam4};
            LorlaTorData.inst().put("opensl_record_params", d);
            LorlaTorData.inst().put("video_face_beautify", this.toBytes(this.faceBeautify));
            d = new byte[]{this.cpuHeatVersion};
            LorlaTorData.inst().put("cpu_heat_ver", d);
            // The three default ints give 12 bytes; if cpuHeatRelic were null, put would receive
            // null.
            LorlaTorData.inst().put("cpu_heat_relic", this.intsToBytes(this.cpuHeatRelic));
        }

        public void addConfigListener(EnvConfig.ConfigListener lis) {
            // No null or duplicate check is made, so a listener added twice is kept twice.
            this.configListeners.add(lis);
        }

        public final boolean isTrueBytes(byte[] b) {
            // Only an array equal to {1} counts as true; null, empty, {2} and {1, 0} all give
            // false.
            if (b == null) {
                return false;
            } else if (Arrays.equals(TRUE_BYTES, b)) {
                return true;
            } else {
                return false;
            }
        }

        public final byte[] toBytes(boolean b) {
            // Returns the shared constant arrays rather than new ones.
            return b ? TRUE_BYTES : FALSE_BYTES;
        }

        public interface ConfigListener {
            void onConfigChanged();
        }
    }
}
