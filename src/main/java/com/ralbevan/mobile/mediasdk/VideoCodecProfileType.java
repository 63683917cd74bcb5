/*
 * Three video codec profile constants, with ordinals 0 to 2 in declaration order.
 */
package com.ralbevan.mobile.mediasdk;

public enum VideoCodecProfileType {

    BASELINE,

    MAIN,

    HIGH,
}
