/*
 * Carries four lists for network lookup, namely backup IPs, hard-coded IPs, host names and ports,
 * and can be sent through an Android Parcel. writeToParcel writes the four lists in field order,
 * and the Parcel constructor reads each one into a new ArrayList in the same order. Ports are
 * stored as boxed Integer values in a list separate from the hosts and IPs, and nothing in this
 * class pairs them or checks that the lists have equal lengths.
 */
package com.ralbevan.mobile.mediasdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class RTCLbsNetworkConfig implements Parcelable {

    /**
     * Each list is kept by reference from the constructor and returned as is by its getter.
     */
    public final ArrayList<String> mBackupIps;

    public final ArrayList<String> mHardCodeIps;

    public final ArrayList<String> mHostNames;

    public final ArrayList<Integer> mPorts;

    public RTCLbsNetworkConfig(
            ArrayList<String> backupIps,
            ArrayList<String> hardCodeIps,
            ArrayList<String> hostNames,
            ArrayList<Integer> ports) {
        this.mBackupIps = backupIps;
        this.mHardCodeIps = hardCodeIps;
        this.mHostNames = hostNames;
        this.mPorts = ports;
    }

    public ArrayList<String> getBackupIps() {
        return mBackupIps;
    }
    public ArrayList<String> getHardCodeIps() {
        return mHardCodeIps;
    }
    public ArrayList<String> getHostNames() {
        return mHostNames;
    }
    public ArrayList<Integer> getPorts() {
        return mPorts;
    }

    @Override
    public String toString() {
        return "RTCLbsNetworkConfig{" +
                "mBackupIps=" + mBackupIps +
                "," + "mHardCodeIps=" + mHardCodeIps +
                "," + "mHostNames=" + mHostNames +
                "," + "mPorts=" + mPorts +
        "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order must match writeToParcel exactly; because every entry is a list, a swap would
     * not fail outright and would instead fill the wrong field.
     */
    public RTCLbsNetworkConfig(Parcel in) {
        this.mBackupIps = new ArrayList<String>();
        in.readList(mBackupIps, RTCLbsNetworkConfig.class.getClassLoader());
        this.mHardCodeIps = new ArrayList<String>();
        in.readList(mHardCodeIps, RTCLbsNetworkConfig.class.getClassLoader());
        this.mHostNames = new ArrayList<String>();
        in.readList(mHostNames, RTCLbsNetworkConfig.class.getClassLoader());
        this.mPorts = new ArrayList<Integer>();
        // The class loader is passed for each list, although the elements are String or Integer
        // values that Parcel can rebuild without it.
        in.readList(mPorts, RTCLbsNetworkConfig.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.mBackupIps);
        dest.writeList(this.mHardCodeIps);
        dest.writeList(this.mHostNames);
        dest.writeList(this.mPorts);
    }

    public static final Parcelable.Creator<RTCLbsNetworkConfig> CREATOR = new Parcelable.Creator<RTCLbsNetworkConfig>() {
        @Override
        public RTCLbsNetworkConfig createFromParcel(Parcel source) {
            return new RTCLbsNetworkConfig(source);
        }

        @Override
        public RTCLbsNetworkConfig[] newArray(int size) {
            return new RTCLbsNetworkConfig[size];
        }
    };
}
