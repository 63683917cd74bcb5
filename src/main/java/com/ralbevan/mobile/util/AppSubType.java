/*
 * Lists the sub-kinds of a multi-conference app, plus an Unknown catch-all.
 */
package com.ralbevan.mobile.util;

public enum AppSubType {
    MultiConference1v1,
    MultiConferenceParty,
    MultiConferencePartyAudio,
    Unknown;

    private AppSubType() {
    }
}
