/*
 * An address with TCP and UDP port lists, serializable both through Java serialization and through
 * Marshallable. The wire layout is a 4-byte int ip, then the TCP list, then the UDP list, written
 * and read in that order with MediaUtil's list helpers.
 */
package sg.bigo.opensdk.rtm;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import sg.bigo.opensdk.proto.InvalidProtocolData;

import app.device.NetworkUtils;
import app.config.protocol.Marshallable;

import app.audio2.MediaUtil;

public class IpInfo implements Marshallable, Serializable {
    public static final long serialVersionUID = 1L;
    public int ip;
    public List<Short> tcpPorts = new ArrayList<Short>();
    public List<Short> udpPorts = new ArrayList<Short>();

    @Override
    public String toString() {
        // Produces text like "<ip>|Tcp Ports 80 443 Udp Ports 53 ", with a trailing space after
        // each port.
        StringBuilder addrSpan = new StringBuilder();
        addrSpan.append(NetworkUtils.intToIp(ip))
                .append("|")
                .append("Tcp Ports ");
        for (Short s : tcpPorts){
            addrSpan.append(s)
                    .append(" ");
        }
        addrSpan.append("Udp Ports ");
        for (Short s : udpPorts){
            addrSpan.append(s)
                    .append(" ");
        }
        return addrSpan.toString();
    }

    @Override
    public int size() {
        // 4 bytes for the int ip, plus whatever MediaUtil reports for each port list.
        return 4 + MediaUtil.calcListSize(tcpPorts) + MediaUtil.calcListSize(udpPorts);
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.ip);
        // The inner call writes the TCP list first, and its returned buffer receives the UDP list,
        // keeping the order unmarshall expects.
        return MediaUtil.marshallList(MediaUtil.marshallList(out, tcpPorts, Short.class), udpPorts, Short.class);
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            ip = in.getInt();
            // Reads into the existing list objects rather than replacing them.
            MediaUtil.unmarshallList(in, tcpPorts, Short.class);
            MediaUtil.unmarshallList(in, udpPorts, Short.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
