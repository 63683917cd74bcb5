/*
 * Supplies the host and port lists used to reach the LBS service. Each list starts from the remote
 * config held by the AV context, or from the static default config when none is loaded, and then
 * gets fixed entries appended. Configured values therefore come first, and the fixed ones are
 * present even when the config is empty. Every call builds a new list and logs it.
 */
package app.rtc.lbs;

import android.content.Context;

import com.ralbevan.mobile.mediasdk.RTCLbsNetworkConfig;

import java.util.ArrayList;
import java.util.List;

import app.protocol.HostProvider;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.impl.ApolloConfig;
import sg.bigo.opensdk.rtm.TestEnv;
import sg.bigo.opensdk.utils.Log;

public class LbsAddressProvider extends HostProvider {
    public TestEnv testEnv;
    public IAVContext avContext;

    public LbsAddressProvider(IAVContext avContext, Context context, TestEnv testEnv) {
        super(context);
        this.testEnv = testEnv;
        this.avContext = avContext;
    }

    /**
     * Read on every call, so a config loaded later is picked up by the next host or port query.
     */
    public RTCLbsNetworkConfig getLbsNetworkConfig() {
        RTCLbsNetworkConfig config;
        if (avContext.getApolloConfig() != null) {
            config = avContext.getApolloConfig().getLbsNetworkConfg();
        } else {
            config = ApolloConfig.mDefaultLbsNetworkConfig;
        }
        return config;
    }

    @Override
    public List<String> getHosts() {

        // Copying into a new ArrayList keeps the appends below from changing the config's own
        // list.
        List<String> retList = new ArrayList<String>(getLbsNetworkConfig().getBackupIps());
        retList.add("203.0.113.1");
        retList.add("203.0.113.2");
        retList.add("203.0.113.3");
        retList.add("203.0.113.3");
        Log.d("NetworkConfig", "lbs getInfo backup \uff1a" + retList);
        return retList;
    }

    @Override
    public List<String> getBackupHosts() {
        List<String> retList = new ArrayList<String>(getLbsNetworkConfig().getHardCodeIps());
        retList.add("203.0.113.4");
        retList.add("203.0.113.5");
        retList.add("203.0.113.6");
        retList.add("203.0.113.7");
        Log.d("NetworkConfig", "lbs getInfo hardcode \uff1a" + retList);

        return retList;
    }

    @Override
    public List<Integer> getPorts2() {
        List<Integer> retList = new ArrayList<>(getLbsNetworkConfig().getPorts());
        // Fixed ports follow the configured ones, and duplicates between the two are not removed.
        retList.add(7230);
        retList.add(13470);
        retList.add(20340);
        retList.add(34550);
        Log.d("NetworkConfig", "lbs getInfo ports \uff1a" + retList);

        return retList;
    }
}
