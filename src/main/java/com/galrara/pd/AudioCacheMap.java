/*
 * Keeps the cache's per-URL items in an access-ordered LinkedHashMap. Its removeEldestEntry evicts
 * past maxSize, deletes the evicted item's downloaded file and reports that to the delete
 * listener. itemFor creates an item on first touch, so every setter also inserts, and any insert
 * can evict another URL. Most methods lock on the map instance, but setStatus calls the status
 * listener after releasing the lock. save and load share one binary layout: a count, then per item
 * its URL, file name, progress, status name and downloaded flag.
 */
package com.galrara.pd;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by URL, in least recently used order. Going past maxSize drops the least
 * recently used item and deletes its downloaded file. The map is kept in a file of the app's
 * private files by save and load.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String filename, String path, boolean deleted);
    }

    /**
     * With maxSize 0, any item that itemFor inserts is the eldest and is removed right after the
     * put. EMPTY therefore never holds entries: its setters change a detached item that is then
     * lost.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Null means status changes are not reported.
     */
    AudioCacheInterface.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access, so get and put move a URL to the end
        // and the eldest entry is the least recently used. 16 and 0.75f are HashMap's default
        // capacity and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put that adds an entry. Example: with maxSize 2, putting a
                // third URL gives size 3 > 2, so the least recently used entry is dropped and
                // removed.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                // dropped runs inside the put, while the caller still holds its lock on this map.
                dropped(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropped(String url, CacheItem item) {
        // Items never downloaded, or with no file name, leave the map without touching the disk or
        // calling the listener.
        if (item.downloaded && item.filename.length() > 0) {
            String path = pathOf(item);
            // A false result from delete is only passed on to the listener, not raised.
            boolean deleted = new File(path).delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(url, path, deleted);
            }
        }
    }

    /**
     * Callers that share the map must hold its lock, because the put below can evict another item.
     */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            // Inserting a new URL may evict the least recently used one and delete its file.
            items.put(url, item);
        }
        return item;
    }

    synchronized void setProgress(String url, int progress) {
        itemFor(url).progress = progress;
    }

    /**
     * changed is computed under the lock, but the listener runs after the lock is released, so the
     * callback does not hold this map's monitor. Setting the status it already has fires no
     * callback.
     */
    void setStatus(String url, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(url);
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    /**
     * These are two separately locked steps, so another thread can see the new progress before the
     * new status.
     */
    void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    synchronized void setDownloaded(String url, boolean downloaded) {
        itemFor(url).downloaded = downloaded;
    }

    synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    /**
     * For a known URL the stored item itself is returned. For an unknown URL a new item is
     * returned that is not added, so changes to it are lost.
     */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        // Empty when the URL is unknown or has no file name yet, so a bare directory path is never
        // returned.
        return item != null && item.filename.length() > 0 ? pathOf(item) : "";
    }

    synchronized String getFilename(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.filename : "";
    }

    synchronized void setFilename(String url, String filename) {
        itemFor(url).filename = filename;
    }

    /**
     * The URL's last path segment, with "-1", "-2" … put before its extension while another item
     * or a file in the directory has that name.
     */
    synchronized String createFilename(String url) {
        // getLastPathSegment returns null when the URL has no path segments, and then the fallback
        // name below is used.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // dot > 0 means a name that starts with its only dot keeps it in the base. Example:
        // "song.mp3" gives base "song" and extension ".mp3", while ".mp3" gives base ".mp3" and no
        // extension, so its candidates are ".mp3-1" and so on.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Stops at the first free name. Example: with "song.mp3" and "song-1.mp3" taken, it tries
        // "song-1.mp3" and then returns "song-2.mp3". Each try scans the whole map and checks the
        // disk.
        for (int n = 1; isTaken(url, candidate); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    private boolean isTaken(String url, String filename) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The URL's own item is skipped, so asking again for the same URL can give back the
            // name it already has.
            if (!entry.getKey().equals(url) && entry.getValue().filename.equals(filename)) {
                return true;
            }
        }
        // A file already in the cache directory counts as taken even if no item names it, so the
        // chosen name does not collide with it.
        return new File(getDirectory(), filename).exists();
    }

    String getDirectory() {
        // Files live in a com.galrara.pd folder inside the shared public Music directory. The
        // folder is not created here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "com.galrara.pd").getPath();
    }

    private String pathOf(CacheItem item) {
        return getDirectory() + File.separator + item.filename;
    }

    /**
     * Takes in copies of the other map's items whose URLs this map lacks, least recently used
     * first.
     */
    void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its lock, and the merge then runs under this
        // map's lock, so the two locks are never held at once.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // URLs already present keep this map's item. New URLs are appended as most
                // recently used, so if the total passes maxSize, this map's own oldest items are
                // evicted first and their files deleted.
                if (!items.containsKey(entry.getKey())) {
                    CacheItem from = entry.getValue();
                    // Fields are copied one by one, so the two maps never share a CacheItem.
                    CacheItem item = itemFor(entry.getKey());
                    item.filename = from.filename;
                    item.progress = from.progress;
                    item.status = from.status;
                    item.downloaded = from.downloaded;
                }
            }
        }
    }

    synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any existing file. Entries are written least recently used first,
        // so load's puts rebuild the same access order.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded
                // bytes, which fails the whole save.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                out.writeInt(item.progress);
                // Statuses are stored by enum name, so renaming a Status constant makes older
                // files fail to load.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
            }
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The loaded map always gets the default size and no delete listener, whatever the saved
        // map used. If the file holds more items than that size, the oldest are evicted while
        // loading, and their downloaded files are still deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A count of zero or less reads no items. A file shorter than its count promises ends
            // in EOFException, which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.itemFor(in.readUTF());
                item.filename = in.readUTF();
                item.progress = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
            }
        } catch (IllegalArgumentException e) {
            // Status.valueOf throws IllegalArgumentException for an unknown name. It is wrapped
            // here so callers see every bad file as an IOException.
            throw new IOException(e);
        }
        return map;
    }
}
