/*
 * Calls an IEglOperation makes back into its owner: queue work on the render thread, build or tear
 * down the exclusive context and window surface, and run the attach and detach hooks. EglHelper
 * implements it.
 */
package com.lorlator.mobile.sharedcontext;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

public interface IEglCallback {
	
	public void queueEvent(Runnable r);
	
	public void detachExclusiveWindow();
	
	boolean attachExclusiveWindow(SurfaceHolder surfaceHolder);

	void initExclusiveWindowContext(SurfaceTexture surfaceTexture);

	void deinitExclusiveWindowContext();

    SurfaceTexture getSurfaceTexture();

    void onAttachSurface();

    void onDetachSurface();
}
