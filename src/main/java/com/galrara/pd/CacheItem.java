/*
 * Mutable fields with no locking of their own; AudioCacheMap changes them under its own lock. A
 * new item starts READY, with an empty filename, zero progress and not downloaded.
 */
package com.galrara.pd;

/**
 * What the audio cache knows of one URL: the name of its file in the cache directory, the
 * download progress, the status and whether the file has been downloaded.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String filename = "";
    int progress;
    Status status = Status.READY;
    boolean downloaded;

    static CacheItem empty() {
        return new CacheItem();
    }
}
