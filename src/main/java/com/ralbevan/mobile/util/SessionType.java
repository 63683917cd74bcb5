/*
 * Lists the two session kinds, Room and ThemeRoom.
 */
package com.ralbevan.mobile.util;

public enum SessionType {
    Room,
    ThemeRoom;

    private SessionType() {
    }
}
