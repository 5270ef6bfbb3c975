/*
 * Parallel constant tables of service names (NAME), the index list LIST and the supported subset
 * SUPPORTED_LIST, all indexing into NAME.
 */
package com.sec.android.app.snsaccount.type;

public class SnsAccountSpType {
    public static final String[] NAME = { "facebook", "myspace", "twitter", "bebo", "friendster",
            "skyrock", "kaixin", "renren", "linkedin", "vz", "plurk", "lastfm", "orkut", "mixi",
            "me2day", "multisp"
    };

    /**
     * Covers 0 to 14 only, so index 15 ("multisp") is left out.
     */
    public static final int[] LIST = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14
    };
    
    public static final int[] SUPPORTED_LIST = {
            0, 1, 2
    };
}
