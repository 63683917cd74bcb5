package com.ralbevan.mobile.videosdk.utils;

import com.ralbevan.mobile.videosdk.YYVideo;

/**
 * Supplies the key and salt from YYVideo's static getters, and fixed algorithm names that match
 * CipherUtil's own getSecMethod and getCipherMethod.
 */
public class VideoCipherProvider implements CipherInfoGetter {

    @Override
    public byte[] getSecKeys() {
        return YYVideo.getSecKeys();
    }

    @Override
    public byte[] getSecSalt() {
        return YYVideo.getSecSalt();
    }

    @Override
    public String getSecMethod() {
        return "AES";
    }

    @Override
    public String getCipherMethod() {
        return "AES/CBC/PKCS5Padding";
    }
}
