/*
 * Posts a Runnable to the render thread. EglHelper forwards its queueEvent calls here.
 */
package com.lorlator.mobile.sharedcontext;

public interface IRenderThreadCallback {
	public void queueEvent(Runnable runnable);
}
