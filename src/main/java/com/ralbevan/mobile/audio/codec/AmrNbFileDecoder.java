/*
 * Declares a private native routine that takes an input path, an output path and an operation
 * string.
 */
package com.ralbevan.mobile.audio.codec;

public class AmrNbFileDecoder {

	private native void nativeDecodeFile(String szInFile, String szOutFile, String szOperation);
	
}
