/*
 * Extends the audio manager with a hook that takes a map of server mute states for a sid, and a
 * YYMedia getter.
 */
package sg.bigo.opensdk.api;

import com.ralbevan.mobile.mediasdk.YYMedia;

import java.util.Map;

import sg.lorlelia.common.annotation.NonNull;

public interface IAudioManagerEx extends IAudioManager {

    void onServerMutedStatusUpdate(long sid, @NonNull Map<Long, Boolean> states);

    YYMedia getYYMedia();
}
