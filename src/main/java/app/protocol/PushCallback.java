/*
 * Extends the base callback for messages the server pushes, and gives each instance its own id,
 * which sets both its hash code and its equality.
 */
package app.protocol;

import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.protocol.ProtocolMessage;

public abstract class PushCallback<E extends ProtocolMessage> extends ProtocolBaseCallback<E> {
    /**
     * The counter is seeded from elapsedRealtime and adds 1 for each instance.
     */
    public static AtomicInteger sHashCodeGenerator = new AtomicInteger((int) SystemClock.elapsedRealtime());

    public int mHashCode = sHashCodeGenerator.addAndGet(1);

    public boolean needRawPush(){
        return false;
    }

    public abstract void onPush(E res);

    public void onPush(ByteBuffer rawData, int resUri, int resSeq, String resClzName) {
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public boolean equals(Object obj) {
        // Two push callbacks are equal only when their ids match; any other object falls back to
        // identity.
        if (obj != null && obj instanceof PushCallback) {
            return this.mHashCode == ((PushCallback) obj).mHashCode;
        }
        return super.equals(obj);
    }
}
