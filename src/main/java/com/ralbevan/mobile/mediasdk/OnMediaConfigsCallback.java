/*
 * Abstract callback that is handed an Integer-to-Integer map of configs when they update.
 */
package com.ralbevan.mobile.mediasdk;

import java.util.HashMap;

public abstract class OnMediaConfigsCallback {
    public abstract void onMediaConfigsUpdate(HashMap<Integer, Integer> configs);
}
