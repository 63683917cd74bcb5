/*
 * Lists audio scenarios such as chat room, education, game streaming, showroom and multi
 * conference, plus default and unknown values.
 */
package com.ralbevan.mobile.util;

public enum AudioScenarioType {
    AUDIO_SCENARIO_DEFAULT,
    AUDIO_SCENARIO_CHATROOM_ENTERTAINMENT,
    AUDIO_SCENARIO_EDUCATION,
    AUDIO_SCENARIO_GAME_STREAMING,
    AUDIO_SCENARIO_SHOWROOM,
    AUDIO_SCENARIO_CHATROOM_GAMING,
    AUDIO_SCENARIO_MULTI_CONFERENCE,
    AUDIO_SCENARIO_UNKONOWN;

    private AudioScenarioType() {
    }
}
