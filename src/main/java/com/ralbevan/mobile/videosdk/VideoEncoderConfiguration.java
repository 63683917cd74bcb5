/*
 * Bundles encoder settings as mutable public fields: a current and a maximum resolution preset, a
 * frame-rate cap in frames per second and a bitrate cap. Frame rates and resolutions come from two
 * nested enums, and each enum constant stores an int that getValue() returns. The constructors
 * turn the FRAME_RATE argument into that int before storing it. There are three constructors: a
 * default, one that uses a single preset for both resolution fields, and one that sets the two
 * separately.
 */
package com.ralbevan.mobile.videosdk;

public final class VideoEncoderConfiguration {
    /**
     * Used only as the no-arg constructor's maxBitrate value (-1), despite its name.
     */
    public static final int DEFAULT_MAX_FRAMERATE = -1;

    /**
     * Each constant's value is the frames-per-second count. For example, FRAME_RATE_FPS_24 yields
     * 24, which is the default stored in maxFrameRate.
     */
    public enum FRAME_RATE {
        FRAME_RATE_FPS_1(1),

        FRAME_RATE_FPS_7(7),

        FRAME_RATE_FPS_10(10),

        FRAME_RATE_FPS_15(15),

        FRAME_RATE_FPS_24(24),

        FRAME_RATE_FPS_30(30);

        public int value;

        FRAME_RATE(int value){
            this.value = value;
        }

        public int getValue(){
            return this.value;
        }
    }

    /**
     * Values run without gaps from 0 to 67 in declaration order, so each value equals the
     * constant's ordinal(). Resolution_num (68) is the count of the presets declared before it.
     */
    public enum VideoResolutionConfigType {
        Resolution_hd(0),
        Resolution_std(1),
        Resolution_fluent(2),
        Resolution_interactive_9to16(3),
        Resolution_interactive_9to12(4),
        Resolution_1to2_ratio9to8_360p(5),
        Resolution_3to4_ratio9to16_360p(6),
        Resolution_5to6_ratio9to12_360p(7),
        Resolution_7to8_ratio9to8_360p(8),
        Resolution_1to2_ratio9to8_270p(9),
        Resolution_3to4_ratio9to16_270p(10),
        Resolution_5to6_ratio9to12_270p(11),
        Resolution_7to8_ratio9to8_270p(12),
        Resolution_1to2_ratio9to8_180p(13),
        Resolution_3to4_ratio9to16_180p(14),
        Resolution_5to6_ratio9to12_180p(15),
        Resolution_7to8_ratio9to8_180p(16),
        Resolution_multiUser_1to2_360p(17),
        Resolution_multiUser_3to4_360p(18),
        Resolution_multiUser_5to6_240p(19),
        Resolution_multiUser_7to9_240p(20),
        Resolution_multiUser_1to2_240p(21),
        Resolution_multiUser_3to4_240p(22),
        Resolution_multiUser_5to6_160p(23),
        Resolution_multiUser_7to9_120p(24),
        Resolution_multiUser_1to2_120p(25),
        Resolution_multiUser_3to4_120p(26),
        Resolution_multiUser_5to6_120p(27),
        Resolution_multiUser_7to9_120p_lcr(28),
        Resolution_std_pk(29),
        Resolution_fluent_pk(30),
        Resolution_4User_1to2_high(31),
        Resolution_4User_3to4_high(32),
        Resolution_6User_1_high(33),
        Resolution_6User_2to3_high(34),
        Resolution_6User_4to6_high(35),
        Resolution_4User_1to2_std(36),
        Resolution_4User_3to4_std(37),
        Resolution_6User_1_std(38),
        Resolution_6User_2to3_std(39),
        Resolution_6User_4to6_std(40),
        Resolution_4User_1to2_fluent(41),
        Resolution_4User_3to4_fluent(42),
        Resolution_6User_1_fluent(43),
        Resolution_6User_2to3_fluent(44),
        Resolution_6User_4to6_fluent(45),
        Resolution_1User_high(46),
        Resolution_1User_540p(47),
        Resolution_1User_480p(48),
        Resolution_1User_std(49),
        Resolution_1User_fluent(50),
        Resolution_1User_180p(51),
        Resolution_3to4_high(52),
        Resolution_5to6_high(53),
        Resolution_7to9_high(54),
        Resolution_3to4_std(55),
        Resolution_5to6_std(56),
        Resolution_7to9_std(57),
        Resolution_1to2_fluent(58),
        Resolution_3to4_fluent(59),
        Resolution_5to6_fluent(60),
        Resolution_7to9_fluent_lcr(61),
        Resolution_1User_high_landscape(62),
        Resolution_1User_540p_landscape(63),
        Resolution_1User_480p_landscape(64),
        Resolution_1User_std_landscape(65),
        Resolution_1User_fluent_landscape(66),
        Resolution_1User_180p_landscape(67),
        Resolution_num(68);

        public int value;
        VideoResolutionConfigType(int value){
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public VideoEncoderConfiguration() {
        // Defaults: Resolution_std for both resolution fields, a 24 fps cap and maxBitrate -1.
        resolutionType = VideoResolutionConfigType.Resolution_std;
        maxResolutionType = VideoResolutionConfigType.Resolution_std;
        maxFrameRate = FRAME_RATE.FRAME_RATE_FPS_24.getValue();
        maxBitrate = DEFAULT_MAX_FRAMERATE;
    }

    /**
     * Single-preset form: the argument named maxResolutionType becomes both resolutionType and
     * maxResolutionType.
     */
    public VideoEncoderConfiguration(VideoResolutionConfigType maxResolutionType, FRAME_RATE maxFrameRate, int maxBitrate) {
        this.resolutionType = maxResolutionType;
        this.maxResolutionType = this.resolutionType;
        // getValue() is called on the argument, so a null maxFrameRate throws NullPointerException
        // here.
        this.maxFrameRate = maxFrameRate.getValue();
        this.maxBitrate = maxBitrate;
    }

    /**
     * Two-preset form. The maximum comes first and the current preset second, and nothing checks
     * how the two relate.
     */
    public VideoEncoderConfiguration(VideoResolutionConfigType maxResolutionType, VideoResolutionConfigType resolutionType, FRAME_RATE maxFrameRate, int maxBitrate) {
        this.maxResolutionType = maxResolutionType;
        this.resolutionType = resolutionType;
        this.maxFrameRate = maxFrameRate.getValue();
        this.maxBitrate = maxBitrate;
    }

    /**
     * Stores the int from FRAME_RATE.getValue() rather than the enum, so callers can also assign
     * any int directly.
     */
    public int maxFrameRate;

    public VideoResolutionConfigType resolutionType;

    public VideoResolutionConfigType maxResolutionType;

    /**
     * Set to -1 by the default constructor. The other constructors store the caller's value
     * without checks.
     */
    public int maxBitrate;

}
