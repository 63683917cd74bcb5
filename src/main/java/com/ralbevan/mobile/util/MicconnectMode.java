/*
 * Lists three mic-connect modes: none, user and PC.
 */
package com.ralbevan.mobile.util;

public enum MicconnectMode {
    MC_NO_MICCONNECT,
    MC_USER_MICCONNECT,
    MC_PC_MICCONNECT;

    private MicconnectMode() {
    }
}
