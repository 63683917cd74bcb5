package app.net.lbs.link;

import java.nio.ByteBuffer;

import app.bradato.stat.ProtoStatListener;
import app.protocol.ServiceMarker;

/**
 * What the resend loop (EnsureSender) and the proto statistics see of the LBS link manager:
 * whether proto statistics are collected, whether a link is ready, and sending a packet on it.
 */
public abstract class LinkConfig implements ServiceMarker, ProtoStatListener {

    /**
     * One shared settings object for the proto statistics; the reference never changes, only its
     * enabled flag.
     */
    public final StatConfig statConfig = new StatConfig();

    /**
     * Tells the resend loop whether send has a link to write to right now.
     */
    public abstract boolean isReady();

    /**
     * Sends one marshalled packet on the current link; false when there is none or the write
     * failed.
     */
    public abstract boolean send(ByteBuffer packet);

    public static class StatConfig {
        /**
         * Statistics are collected unless something turns this off.
         */
        public boolean enabled = true;
    }
}
