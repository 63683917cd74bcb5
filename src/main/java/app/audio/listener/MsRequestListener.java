/*
 * Single-method callback; implementers decide what happens when requestNewMS is called.
 */
package app.audio.listener;

public interface MsRequestListener {
    void requestNewMS();
}
