/*
 * Lists audio profiles: default, speech, music standard or high quality in mono or stereo, multi
 * fluent, and an unknown value.
 */
package com.ralbevan.mobile.util;

public enum AudioProfileType {
    AUDIO_PROFILE_DEFAULT,
    AUDIO_PROFILE_SPEECH_STANDARD,
    AUDIO_PROFILE_MUSIC_STANDARD,
    AUDIO_PROFILE_MUSIC_STANDARD_STEREO,
    AUDIO_PROFILE_MUSIC_HIGH_QUALITY,
    AUDIO_PROFILE_MUSIC_HIGH_QUALITY_STEREO,
    AUDIO_PROFILE_MULTI_FLUENT,
    AUDIO_PROFILE_UNKONOWN;

    private AudioProfileType() {
    }
}
