/*
 * Lists app types: 1v1 real time, conferences, group modes, a local player, speech and music
 * presets, and Unknown.
 */
package com.ralbevan.mobile.util;

public enum AppType {
    RealTime1v1,
    MultiConference,
    GroupInteractive,
    GroupBroadcast,
    LocalPlayer,
    MultiConferenceYo,
    MultiConferenceMusicYo,
    LiveDefault,
    SpeechStandard,
    MusicStandard,
    MusicStandardStereo,
    MusicHighQuality,
    MusicHighQualityStereo,
    Unknown;

    private AppType() {
    }
}
