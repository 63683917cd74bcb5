/*
 * Callback for sound events (load, start, stop, pause, resume, fade, unload), each keyed by a
 * library path and integer id.
 */
package com.lorlator.mobile.venus;

import androidx.annotation.Keep;

@Keep
public interface ISoundNotify {
    boolean onLoad(String libPath, int id);
    void onUnLoad(String libPath, int id);
    void onStart(String libPath, int id, int loop);
    void onStop(String libPath, int id);
    void onResume(String libPath, int id);
    void onPause(String libPath, int id);
    void onStartFading(String libPath, int id, float vol, float time);
}
