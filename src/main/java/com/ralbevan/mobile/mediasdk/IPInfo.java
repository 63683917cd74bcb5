/*
 * Mutable record of one integer IP with TCP and UDP port lists, with value equality and a readable
 * toString.
 */
package com.ralbevan.mobile.mediasdk;

import java.util.List;

import app.media.util.SystemUtils;

public class IPInfo {
    public int ip;
    public List<Short> tcpPorts;
    public List<Short> udpPorts;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Multiplies by 31 at each step, and null lists add 0; ip 1 with both lists null gives
        // 31*(31*(31*1+1)+0)+0 = 30752.
        result = prime * result + ip;
        result = prime * result + ((tcpPorts == null) ? 0 : tcpPorts.hashCode());
        result = prime * result + ((udpPorts == null) ? 0 : udpPorts.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof IPInfo))
            return false;
        IPInfo other = (IPInfo) obj;
        return (this.ip == other.ip && this.tcpPorts.equals(other.tcpPorts) && this.udpPorts.equals(other.udpPorts));
    }

    @Override
    public String toString() {
        StringBuilder strb = new StringBuilder();
        // The ip int goes through SystemUtils.formatIpAddress, and each port list uses
        // List.toString.
        strb.append("[").append(SystemUtils.formatIpAddress(ip));
        strb.append(",tcp ports:").append(tcpPorts.toString());
        strb.append(",udp ports:").append(udpPorts.toString()).append("]");
        return strb.toString();
    }

}
