/*
 * Describes a downloadable file by name and URL, with a mutable progress field that callers
 * update.
 */
package com.ralbevan.mobile.videosdk.utils;

public class ResourceConfig {

    public static class Resource {
        public final String filename;
        public final String url;
        public int downloadProgress;

        public Resource(String filename, String url) {
            this.filename = filename;
            this.url = url;
        }
    }
}
