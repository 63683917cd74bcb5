/*
 * Abstract callback that receives an int type through onNotifyUpdateConfig.
 */
package com.ralbevan.mobile.mediasdk;

public abstract class OnConfigTriggleListener {
    public abstract void onNotifyUpdateConfig(int type);
}
