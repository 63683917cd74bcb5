/*
 * Supplies the key, salt and algorithm names that CipherUtil decrypts with.
 */
package com.ralbevan.mobile.videosdk.utils;

public interface CipherInfoGetter {
    byte[] getSecKeys();
    byte[] getSecSalt();
    String getSecMethod();
    String getCipherMethod();
}
