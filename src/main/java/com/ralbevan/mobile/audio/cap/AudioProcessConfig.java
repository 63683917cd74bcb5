package com.ralbevan.mobile.audio.cap;

/**
 * java config accessor of native audio process module configs
 */
public class AudioProcessConfig {
	/**
	 * enables or disables aecm (android emb aec)
	 */
	public static native void enableAecm(boolean enabled);

}
