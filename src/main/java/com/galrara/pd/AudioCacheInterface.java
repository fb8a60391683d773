/*
 * Declares what a bound client can do with the audio cache. Clients set an item's progress, status
 * and flag, look up items and their file paths, and ask for downloads, queued downloads and
 * deletions. StatusListener is the callback type that AudioCacheMap calls when an item's status
 * really changes.
 */
package com.galrara.pd;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. Items are keyed by their URL.
 */
public interface AudioCacheInterface {

    interface StatusListener {
        /**
         * AudioCacheMap.setStatus passes the item's URL as the first argument, whatever the
         * parameter name says.
         */
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    void setItemProgress(String description, int progress);

    void setItemStatus(String description, CacheItem.Status status);

    void setItemProgressAndStatus(String description, int progress, CacheItem.Status status);

    void setItemFlag(String description, boolean flag);

    boolean hasItem(String description);

    boolean isItemCached(String description);

    CacheItem getCacheItem(String description);

    String getCacheFilePath(String description);

    String getCacheFileName(String description);

    String getCachePath();

    boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUrl);

    boolean deleteCachedFile(String fromUrl);
}
