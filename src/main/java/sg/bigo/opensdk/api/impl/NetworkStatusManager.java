/*
 * Listens for Android connectivity broadcasts from construction onward and turns each one into a
 * network-type notification. The engine callback is told the new type, and a DeviceEvent carrying
 * it under "type" goes to the statistics manager.
 */
package sg.bigo.opensdk.api.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import sg.bigo.opensdk.api.INetworkStatusManager;
import sg.bigo.opensdk.api.IStatisticsManager;

import app.stats.event.DeviceEvent;
import app.device.NetworkUtils;

public class NetworkStatusManager implements INetworkStatusManager {

    public Context mContext;
    public AVContext mAVContext;

    public NetworkStatusManager(Context context, AVContext AVContext) {
        mContext = context;
        mAVContext = AVContext;
        // Field initializers run before this body, so mReceiver already exists when it is
        // registered here.
        registerNetworkReceiver();
    }

    @Override
    public void registerNetworkReceiver() {
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void unRegisterNetworkReceiver() {
        // Android throws IllegalArgumentException if the receiver is not currently registered, so
        // each call must match one registration.
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public void onNetworkChanged(int type) {
        mAVContext.getAVEngineCallback().onNetworkTypeChanged(type);
        IStatisticsManager statisticsManager = mAVContext.getStatisticsManager();
        DeviceEvent deviceEvent = new DeviceEvent(0);
        deviceEvent.put("type", type);
        statisticsManager.notifyEvent(deviceEvent);
    }

    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 不判断intent.action
            short netType = NetworkUtils.getNetType(context);
            // Every broadcast that reaches the receiver triggers a fresh type lookup and
            // notification, even when the type has not changed.
            onNetworkChanged(netType);
        }
    };

}
