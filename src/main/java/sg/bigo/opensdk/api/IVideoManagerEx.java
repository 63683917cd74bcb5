/*
 * Adds to the video manager a hook for server mute states in a sid.
 */
package sg.bigo.opensdk.api;

import java.util.Map;

import sg.lorlelia.common.annotation.NonNull;

public interface IVideoManagerEx extends IVideoManager {

    void onServerMutedStatusUpdate(long sid, @NonNull Map<Long, Boolean> states);
}
