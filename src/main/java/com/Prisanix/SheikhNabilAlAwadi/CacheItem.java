package com.Prisanix.SheikhNabilAlAwadi;

/** One cached uri: the path of its local file, whether that file is complete, progress and status. */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    String path = "";
    boolean complete;
    int progress;
    Status status = Status.NONE;

    /** A new item with no file, not complete and status NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
