/*
 * Wraps a private native routine in a public decodeFile method, which passes the input path,
 * output path and operation string straight through.
 */
package com.ralbevan.mobile.audio.codec;

public class SilkFileDecoder {

    private native void nativeDecodeFile(String szInFile, String szOutFile, String szOperation);
    
    public void decodeFile(String szInFile, String szOutFile, String szOperation){
    	nativeDecodeFile(szInFile, szOutFile, szOperation);
    }
    
}
