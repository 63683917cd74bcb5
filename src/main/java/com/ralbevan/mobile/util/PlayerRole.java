/*
 * Lists player roles: broadcaster and user, each with an interactive variant, plus Unknown.
 */
package com.ralbevan.mobile.util;

public enum PlayerRole {
    Broadcaster,
    BroadcasterInteractive,
    UserInteractive,
    User,
    Unknown;

    private PlayerRole() {
    }
}
