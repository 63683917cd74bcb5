/*
 * Callback receiving one tracking event with an out-of-order flag; @Keep protects it from code
 * shrinking.
 */
package com.lorlator.mobile.venus;

import androidx.annotation.Keep;

@Keep
public interface IMasqueradeStatusCallback {
    void onTrack(boolean outoforder);
}
