/*
 * Enumerates the AUDIENCE and BROADCASTER roles; the empty constructor adds nothing.
 */
package com.ralbevan.mobile.videosdk;

public enum Role {
    AUDIENCE,
    BROADCASTER;

    Role() {
    }
}
