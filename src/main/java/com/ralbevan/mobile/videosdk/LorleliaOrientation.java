package com.ralbevan.mobile.videosdk;

/**
 * Device display rotation in 90-degree steps.
 */
public enum LorleliaOrientation {
    ORIENTATION_0, // device 正常显示0度
    ORIENTATION_90, // device 正常显示90度
    ORIENTATION_180, // device 正常显示180度
    ORIENTATION_270, // device 正常显示270度
}
