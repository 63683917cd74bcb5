package app.media.core.audio.status;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Latest audio device status values, keyed by status id, as the record and play threads report
 * them (for example 8 for the recorder's state, 9 to 15 for the player's stream settings).
 */
public class AudioStatusRegistry {
    /**
     * Static and shared across the process. ConcurrentHashMap lets both threads write without a
     * lock, and it rejects null keys and values.
     */
    public static final ConcurrentHashMap<Integer, Integer> statusMap = new ConcurrentHashMap<>();
}
