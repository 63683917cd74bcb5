/*
 * Holds resolution presets as static int constants in a final class, an int-typed counterpart to
 * the VideoEncoderConfiguration.VideoResolutionConfigType enum that uses the same names.
 */
package com.ralbevan.mobile.videosdk;

public final class VideoResolutionConfigType {
    
    /**
     * 0 to 2 are the base presets hd, std and fluent. The std value 1 matches the enum preset that
     * VideoEncoderConfiguration uses by default.
     */
    public final static int Resolution_hd = 0;
    
    public final static int Resolution_std = 1;
    
    public final static int Resolution_fluent = 2;
    
    /**
     * 3 and 4 are the two interactive presets.
     */
    public final static int Resolution_interactive_9to16 = 3;
    
    public final static int Resolution_interactive_9to12 = 4;
    
    /**
     * 5 to 16 go through four fraction-labelled layouts (1to2, 3to4, 5to6, 7to8) for 360p, then
     * 270p, then 180p, so the label pattern repeats every four values.
     */
    public final static int Resolution_1to2_ratio9to8_360p = 5;
    
    public final static int Resolution_3to4_ratio9to16_360p = 6;
    
    public final static int Resolution_5to6_ratio9to12_360p = 7;
    
    public final static int Resolution_7to8_ratio9to8_360p = 8;
    
    public final static int Resolution_1to2_ratio9to8_270p = 9;
    
    public final static int Resolution_3to4_ratio9to16_270p = 10;
    
    public final static int Resolution_5to6_ratio9to12_270p = 11;
    
    public final static int Resolution_7to8_ratio9to8_270p = 12;
    
    public final static int Resolution_1to2_ratio9to8_180p = 13;
    
    public final static int Resolution_3to4_ratio9to16_180p = 14;
    
    public final static int Resolution_5to6_ratio9to12_180p = 15;
    
    public final static int Resolution_7to8_ratio9to8_180p = 16;
    
    /**
     * 17 to 28 are the multiUser presets, with resolutions going from 360p down to 120p.
     */
    public final static int Resolution_multiUser_1to2_360p = 17;
    
    public final static int Resolution_multiUser_3to4_360p = 18;
    
    public final static int Resolution_multiUser_5to6_240p = 19;
    
    public final static int Resolution_multiUser_7to9_240p = 20;
    
    public final static int Resolution_multiUser_1to2_240p = 21;
    
    public final static int Resolution_multiUser_3to4_240p = 22;
    
    public final static int Resolution_multiUser_5to6_160p = 23;
    
    public final static int Resolution_multiUser_7to9_120p = 24;
    
    public final static int Resolution_multiUser_1to2_120p = 25;
    
    public final static int Resolution_multiUser_3to4_120p = 26;
    
    public final static int Resolution_multiUser_5to6_120p = 27;
    
    public final static int Resolution_multiUser_7to9_120p_lcr = 28;
    
    /**
     * 29 and 30 are the pk variants of std and fluent.
     */
    public final static int Resolution_std_pk = 29;
    
    public final static int Resolution_fluent_pk = 30;
    
    /**
     * 31 to 45 cover the 4User and 6User layouts in three tiers (high, std, fluent), with five
     * presets per tier.
     */
    public final static int Resolution_4User_1to2_high = 31;
    
    public final static int Resolution_4User_3to4_high = 32;
    
    public final static int Resolution_6User_1_high = 33;
    
    public final static int Resolution_6User_2to3_high = 34;
    
    public final static int Resolution_6User_4to6_high = 35;
    
    public final static int Resolution_4User_1to2_std = 36;
    
    public final static int Resolution_4User_3to4_std = 37;
    
    public final static int Resolution_6User_1_std = 38;
    
    public final static int Resolution_6User_2to3_std = 39;
    
    public final static int Resolution_6User_4to6_std = 40;
    
    public final static int Resolution_4User_1to2_fluent = 41;
    
    public final static int Resolution_4User_3to4_fluent = 42;
    
    public final static int Resolution_6User_1_fluent = 43;
    
    public final static int Resolution_6User_2to3_fluent = 44;
    
    public final static int Resolution_6User_4to6_fluent = 45;
    
    /**
     * 46 to 48 and 51 are the 1User presets. The numbering skips 49 and 50, which have no constant
     * in this class.
     */
    public final static int Resolution_1User_high = 46;
    
    public final static int Resolution_1User_std = 47;
    
    public final static int Resolution_1User_fluent = 48;
    
    public final static int Resolution_1User_180p = 51;
    
    /**
     * 52 to 61 give the 3to4, 5to6 and 7to9 layouts for each tier, and fluent also has 1to2. The
     * largest constant here is 61, so the enum's presets 62 to 67 have no int constant in this
     * class.
     */
    public final static int Resolution_3to4_high = 52;
    
    public final static int Resolution_5to6_high = 53;
    
    public final static int Resolution_7to9_high = 54;
    
    public final static int Resolution_3to4_std = 55;
    
    public final static int Resolution_5to6_std = 56;
    
    public final static int Resolution_7to9_std = 57;
    
    public final static int Resolution_1to2_fluent = 58;
    
    public final static int Resolution_3to4_fluent = 59;
    
    public final static int Resolution_5to6_fluent = 60;
    
    public final static int Resolution_7to9_fluent_lcr = 61;
}
