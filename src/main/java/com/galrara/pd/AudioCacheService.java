/*
 * Keeps the current audio cache map, keyed by download URL, and hands work to other services it
 * starts with intents: FileDownloader gets a URL and target path, AudioCacheSaver and
 * AudioCacheLoader get a cache file name, and AudioCacheUpdater gets a key and path for a download
 * tagged with another cache file. Requests arrive as onStartCommand actions or binder calls.
 * Workers reply with local broadcasts, which the inner receivers turn into item status changes and
 * outgoing broadcasts. A static registry maps cache file names to maps. Name guards, pendingUrls,
 * foregroundCount and two timestamps decide what runs, when the notification leaves the
 * foreground, and whether a save is needed.
 */
package com.galrara.pd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheInterface for bound clients. Each public item method delegates to cacheMap
 * and returns a neutral value (false, an empty string or CacheItem.empty()) once onDestroy has set
 * cacheMap to null.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Static, so the registry outlives a single service instance and is shared with anything that
     * calls getCacheMap. registerCacheMap creates it lazily. A ConcurrentHashMap cannot hold null,
     * which is why registerCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Name of the cache file the active cacheMap belongs to, empty until switchCacheFile sets it.
     * It is the fallback name for SAVE_CACHE and LOAD_CACHE, and it tags each download so
     * FileDownloaderReceiver can tell whether a result belongs to the current map.
     */
    String currentFilename = "";
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Goes up by one on each showForegroundNotification. It goes down when a finished download was
     * pending or was tagged with the current file. At zero or below it is reset to zero, the cache
     * is saved if it changed, and the notification leaves the foreground.
     */
    private int foregroundCount;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs whose download was started here or reported as DOWNLOADING. Each removal site sets the
     * field back to null when the set empties, and isPending treats null as empty.
     */
    private Set<String> pendingUrls;
    private AudioCacheInterface.StatusListener statusListener;
    /**
     * Stamped on each status change and after each accepted load; hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When the save named in savingFilename started. Its SAVED broadcast makes this lastSaveTime.
     */
    private long savingStartTime;
    /**
     * Name of the save in progress, or empty. startSaving skips a second save of the same name
     * while it is set, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, or empty. startLoading skips that name while it is set.
     */
    private String loadingFilename;
    /**
     * Name to load once the running save ends. The saver receiver starts it after SAVED, CANCELLED
     * or ERROR, and startLoading clears it when it starts that name directly.
     */
    private String queuedLoadFilename = "";

    /**
     * Called by a cache map after it tries to delete an item's file. Success sends DELETED with
     * the key and path; failure sends ERROR with a message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String filename, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built during construction with the default size. onCreate replaces it only if it is null or
     * the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. The id "audio_cache" must match the one used in
        // getNotificationBuilder. The channel is low importance, hidden on the lock screen, and
        // has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel for audio manager notifications
            String notificationChannelId = "audio_cache";
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map, so that calls after creation write into
        // a map of their own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Set here and not where cacheMap is initialized. Field initializers run in textual order,
        // and statusCallback, declared further down, is still null at that point. It routes the
        // map's status changes into broadcastCacheChanged.
        cacheMap.statusListener = statusCallback;


        // Each receiver is registered only while its field is null. onDestroy unregisters each one
        // and sets the field back to null.
        if (downloaderReceiver == null) {
            // Listens for the downloader's five result actions; FileDownloaderReceiver tells them
            // apart by action string.
            IntentFilter filter = new IntentFilter("com.galrara.pd.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galrara.pd.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galrara.pd.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galrara.pd.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galrara.pd.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.pd.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galrara.pd.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galrara.pd.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is running when the receiver is first registered, so the guard starts
                // empty.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.pd.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galrara.pd.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galrara.pd.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galrara.pd.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.pd.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galrara.pd.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galrara.pd.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save below. That save's SAVED result is
        // therefore not handled by this instance, and lastSaveTime does not change.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // With the guard cleared here, the final save below is not skipped, even if a save of
            // the same name was still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save only if something changed after the start of the last save that completed.
        saveCurrentCache();

        // The map may still be held in cachesByName. Its listeners are detached so it stops
        // calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string selects the request. Actions not listed below match no branch, and
        // only the return value applies.
        String action = intent.getAction();
        if (action.equals("com.galrara.pd.AudioCache.action.START")) {
            // Do nothing - it's just to start the service.

        } else if (action.equals("com.galrara.pd.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSaving rejects the empty name and nothing is saved.
            String filename = intent.getStringExtra("com.galrara.pd.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the start of
            // the last save that ended in a SAVED broadcast.
            if (!intent.getBooleanExtra("com.galrara.pd.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.galrara.pd.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE. startLoading then ignores an empty name or one that is
            // already loading.
            String filename = intent.getStringExtra("com.galrara.pd.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoading(filename);

        } else if (action.equals("com.galrara.pd.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.galrara.pd.AudioCache.action.DOWNLOAD")) {

            // The extras map straight onto download(). AUTOPLAY_INTENT may be absent, which leaves
            // autoplayIntent null.
            String fromUri = intent.getStringExtra("com.galrara.pd.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.galrara.pd.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galrara.pd.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrara.pd.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.galrara.pd.AudioCache.action.DELETE")) {
            // The boolean result is dropped. The outcome of the file deletion reaches clients only
            // through DELETED or ERROR broadcasts.
            deleteCachedFile(intent.getStringExtra("com.galrara.pd.extra.FROM_URI"));
        }

        // If the process is killed, the system does not restart the service to redeliver these
        // requests.
        return Service.START_NOT_STICKY;
    }

    /**
     * Capacity argument for each AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Forwards to the current map, keyed by description. After onDestroy has cleared the map, the
     * call does nothing.
     */
    public final void setItemProgress(String description, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(description, progress);
        }
    }

    public final void setItemStatus(String description, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(description, status);
        }
    }

    public final void setItemProgressAndStatus(String description, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(description, progress, status);
        }
    }

    /**
     * The flag is the map's downloaded mark, the same one isItemCached reads.
     */
    public final void setItemFlag(String description, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(description, flag);
        }
    }

    public final boolean hasItem(String description) {
        if (cacheMap != null) {
            return cacheMap.contains(description);
        }
        return false;
    }

    public final boolean isItemCached(String description) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(description);
        }
        return false;
    }

    /**
     * With no map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String description) {
        if (cacheMap != null) {
            return cacheMap.getItem(description);
        }
        return CacheItem.empty();
    }

    public final String getCacheFilePath(String description) {
        if (cacheMap != null) {
            return cacheMap.getPath(description);
        }
        return "";
    }

    public final String getCacheFileName(String description) {
        if (cacheMap != null) {
            return cacheMap.getFilename(description);
        }
        return "";
    }

    /**
     * Saves the current map under the given name.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Needs a non-empty name, a map, and no running save of the same name. The saver intent
     * carries only the name, so the map is first registered in cachesByName under that name.
     * savingStartTime is stamped before the saver starts. ContextCompat uses
     * startForegroundService from API 26 and plain startService below it.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            saverIntent.putExtra("com.galrara.pd.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * If a map is already registered under the name, it becomes current; with merge set, its
     * mergeFrom is called with the old map first. Otherwise a fresh empty map is registered under
     * the name and a load is started for it. Example: current map A for "main" and B registered as
     * "alt". switchCacheFile("alt", true) runs B.mergeFrom(A), makes B current and sets
     * currentFilename to "alt".
     */
    final void switchCacheFile(String filename, boolean merge) {
        AudioCacheMap newCacheMap = getCacheMap(filename);

        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusCallback;
            registerCacheMap(filename, cacheMap);
            // When called from the LOADED receiver, loadingFilename still holds this name.
            // startLoading therefore skips it, and no second load starts.
            startLoading(filename);
        } else {
            // Listeners are reattached because onDestroy clears them from a map that stays
            // registered.
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusCallback;

            if (merge && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }

            cacheMap = newCacheMap;
        }

        // Set on both paths, so later downloads and receivers treat the new name as current.
        currentFilename = filename;
    }

    /**
     * Uses plain startService, unlike the saver and updater, which are started as foreground
     * services.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.galrara.pd.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);

            // Starting the queued name directly satisfies the queue. It is cleared so a later save
            // result does not load it a second time.
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String fromUrl) {
        return (pendingUrls != null) && (fromUrl != null) && pendingUrls.contains(fromUrl);
    }

    /**
     * Queues a plain download, with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String fromUrl) {
        return download(fromUrl, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, is already cached with its file present, or a
     * download was started. Returns false when the map is missing, the URL is empty, or
     * Storage.isAvailable() is false.
     */
    public final boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUrl)) {
            return true;
        }

        boolean success = false;
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            // The map's downloaded mark alone is not enough. If the file is gone, the code falls
            // through and downloads again. Setting overwrite skips this check entirely.
            if (!overwrite && cacheMap.isDownloaded(fromUrl)) {
                String toFilePath = cacheMap.getPath(fromUrl);
                File file = new File(toFilePath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUrl, toFilePath);
                    return true;
                }
            }

            if (Storage.isAvailable()) {
                // The item shows QUEUED until FileDownloaderReceiver sees the DOWNLOADING
                // broadcast for it.
                cacheMap.setStatus(fromUrl, CacheItem.Status.QUEUED);
                // Creates the cache directory if needed; the result of mkdirs is not checked.
                new File(cacheMap.getDirectory()).mkdirs();
                // The new name is stored on the item before the intent is built, so getPath below
                // reflects it.
                String filename = cacheMap.createFilename(fromUrl);
                cacheMap.setFilename(fromUrl, filename);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.galrara.pd.extra.FROM_URI", fromUrl);
                downloaderIntent.putExtra("com.galrara.pd.extra.TO_PATH", cacheMap.getPath(fromUrl));
                downloaderIntent.putExtra("com.galrara.pd.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.galrara.pd.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file name that is current now. If the current
                // file changes before the download finishes, the receiver sees a mismatch and
                // passes the result to AudioCacheUpdater.
                downloaderIntent.putExtra("com.galrara.pd.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.galrara.pd.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.galrara.pd.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The OVERWRITE extra sent here is false whatever overwrite was. The overwrite
                // argument only decides whether the cached-copy check above is skipped.
                downloaderIntent.putExtra("com.galrara.pd.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.galrara.pd.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Entering the foreground raises foregroundCount by one. A later DOWNLOADED,
                // CANCELLED or ERROR broadcast for this pending URL lowers it again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                startService(downloaderIntent);

                // Marked pending after the downloader starts. A repeat call for the same URL then
                // returns true at the top without starting a second download.
                addPendingUrl(fromUrl);

                success = true;
            }
        }

        return success;
    }

    /**
     * Returns true once the entry is marked downloaded and storage is available, before any
     * deletion finishes. An existing file is removed by FileDeleter, whose callback updates the
     * item and sends DELETED or ERROR. A file that is already missing just has its item reset,
     * with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUrl) {
        boolean success = false;

        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            if (Storage.isAvailable()) {
                if (cacheMap.isDownloaded(fromUrl)) {
                    final String toFilePath = cacheMap.getPath(fromUrl);
                    if (toFilePath != null && toFilePath.length() > 0) {
                        File file = new File(toFilePath);
                        if (file.exists()) {
                            FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Listener() {
                                @Override
                                public void onFinished(boolean success) {
                                    if (success) {
                                        cacheMap.setDownloaded(fromUrl, false);
                                        cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                                        broadcastDeleted(fromUrl, toFilePath);
                                    } else {
                                        broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, toFilePath));
                                    }
                                }
                            });
                            fileDeleter.execute(toFilePath);
                        } else {
                            cacheMap.setDownloaded(fromUrl, false);
                            cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                        }
                    }
                    // Reached even when the stored path is empty, in which case nothing changes.
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Directory of the current map, or an empty string if there is no map.
     */
    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }

        return "";
    }

    /**
     * Needs all three of cache file name, key and path to be non-empty. The downloader intent's
     * extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT travel along; the cache name, KEY
     * and PATH are then written over them. AudioCacheUpdaterReceiver later reads KEY, PATH and
     * AUTOPLAY from the updater's broadcasts.
     */
    final void startCacheUpdater(String audioCacheFilename, String fromUrl, String toFilePath, Intent intent) {
        if (audioCacheFilename == null || audioCacheFilename.isEmpty() || fromUrl == null || fromUrl.isEmpty() || toFilePath == null || toFilePath.isEmpty()) {
            return;
        }

        Intent updaterIntent = new Intent("com.galrara.pd.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            updaterIntent.putExtras(intent.getExtras());
        }
        updaterIntent.putExtra("com.galrara.pd.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
        updaterIntent.putExtra("com.galrara.pd.extra.KEY", fromUrl);
        updaterIntent.putExtra("com.galrara.pd.extra.PATH", toFilePath);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * A null or empty name is ignored, and a null map removes the name's entry. Registering a name
     * again replaces the map it held.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (cachesByName != null) {
            if (cacheMap != null) {
                cachesByName.put(filename, cacheMap);
            } else {
                cachesByName.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before anything was registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName != null) {
                return cachesByName.get(filename);
            }
        }
        return null;
    }

    /**
     * Records in the private preferences file "AudioCacheService", under "notfound_" plus the
     * name, that the cache file was not found. apply writes it to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds another loaded cache file into the current one and removes that file. It acts, and
     * returns true, only when the name differs from currentFilename and a map is registered under
     * it. Example: current map M for "main" and loaded map O for "old". O.mergeFrom(M) runs, O
     * becomes cacheMap and is registered as "main", the file "old" is deleted and marked not
     * found, and "old" leaves the registry.
     */
    private boolean mergeAndDelete(String filenameToDelete) {
        boolean found = false;

        if (filenameToDelete != null && filenameToDelete.length() > 0) {

            if (!filenameToDelete.equals(currentFilename)) {

                AudioCacheMap cacheMapToDelete = getCacheMap(filenameToDelete);
                if (cacheMapToDelete != null) {
                    found = true;

                    if (cacheMapToDelete != null) {
                        cacheMapToDelete.deleteListener = deleteListener;
                        cacheMapToDelete.statusListener = statusCallback;

                        // The current map is merged into the loaded one, and then the loaded map
                        // takes over as cacheMap.
                        if (cacheMapToDelete != cacheMap && cacheMap != null) {
                            cacheMapToDelete.mergeFrom(cacheMap);
                        }

                        cacheMap = cacheMapToDelete;

                        // If currentFilename is empty, registerCacheMap skips this registration.
                        registerCacheMap(currentFilename, cacheMap);
                    }

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The deletion runs through FileDeleter, and its result is ignored.
                    File deleteFile = getFileStreamPath(filenameToDelete);
                    String deleteFilePath = deleteFile.getAbsolutePath();
                    if (deleteFile.exists()) {
                        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Listener() {
                            @Override
                            public void onFinished(boolean deleted) {
                            }
                        });
                        fileDeleter.execute(deleteFilePath);
                    }

                    // Recorded whether or not there was a file to delete.
                    markNotFound(this, filenameToDelete);

                    if (filenameToDelete != null && filenameToDelete.length() > 0 && cachesByName != null) {
                        cachesByName.remove(filenameToDelete);
                    }
                }
            }
        }

        return found;
    }

    /**
     * Saves under currentFilename only when a change came after the start of the last completed
     * save. If currentFilename is empty, startSaving does nothing.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }


    /**
     * Outgoing broadcasts go through LocalBroadcastManager, so only receivers in this process see
     * them.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galrara.pd.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrara.pd.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE, used when no message is available.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galrara.pd.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrara.pd.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galrara.pd.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrara.pd.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.galrara.pd.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent for a cancelled save or load, with the cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galrara.pd.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrara.pd.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent both for downloads finished in the current map and for those recorded through
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galrara.pd.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrara.pd.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.galrara.pd.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galrara.pd.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrara.pd.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.galrara.pd.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galrara.pd.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrara.pd.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.galrara.pd.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Each status change stamps lastChangeTime before broadcasting. hasUnsavedChanges then turns
     * true, and the next saveCurrentCache or ONLY_IF_CHANGED request saves. The status travels as
     * its enum name, and statusListener, if set, is told as well.
     */
    private void broadcastCacheChanged(String fromUri, CacheItem.Status newStatus) {
        lastChangeTime = System.currentTimeMillis();
        Intent broadcast = new Intent();
        broadcast.setAction("com.galrara.pd.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrara.pd.extra.STATUS", newStatus.name());
        broadcast.putExtra("com.galrara.pd.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);

        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, newStatus);
        }
    }

    /**
     * Both times start at zero, so a new service reports nothing to save until a change arrives.
     * Example: a change at 1500 after a completed save that started at 1000 gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Marks the cache saved as of the start of the save, so a change made while it ran stays
     * unsaved. A change in the same millisecond as the start counts as saved, because the
     * comparison is strict: change 1000 and save 1000 give no unsaved changes.
     */
    void broadcastSaved(String filename) {
        lastSaveTime = savingStartTime;
        Intent broadcast = new Intent();
        broadcast.setAction("com.galrara.pd.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrara.pd.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Built once and reused, so later setContentText and setProgress calls change the same
     * builder. Its channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call enters the foreground again with the same notification id, which replaces the
     * notification shown, and counts one more download.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns the part after the last '/', or after the last '\\' only when there is no '/'. A
     * path with no separator comes back unchanged. Example: "/a/b/song.mp3" gives "song.mp3", and
     * null gives "".
     */
    private static String fileNameOf(String filePath) {
        if (filePath == null) {
            return "";
        }
        int lastSlashIndex = filePath.lastIndexOf('/');
        if (lastSlashIndex < 0) {
            lastSlashIndex = filePath.lastIndexOf('\\');
        }
        if (lastSlashIndex >= 0) {
            filePath = filePath.substring(lastSlashIndex+1);
        }
        return filePath;
    }

    /**
     * ArraySet ignores duplicates, so adding a URL twice leaves one entry, and a single removal
     * clears it.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Bridges map status changes to broadcastCacheChanged. It is attached to each map this service
     * takes over.
     */
    private AudioCacheInterface.StatusListener statusCallback = new AudioCacheInterface.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            broadcastCacheChanged(filename, status);
        }
    };

    /**
     * Handles AudioCacheUpdater results for downloads tagged with another cache file. SAVED may
     * fire the autoplay PendingIntent and sends DOWNLOADED whether or not the URL is pending. All
     * three actions end the pending state and count for a URL that is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galrara.pd.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrara.pd.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.galrara.pd.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.galrara.pd.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrara.pd.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the rest of the
                                // handling continues.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException canx) {
                            }
                        }
                    }
                    // If FileDownloaderReceiver already removed this URL, only the DOWNLOADED
                    // broadcast is sent and the foreground count is left alone.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);


                        // Example: two downloads started give a count of 2. The first to finish
                        // brings it to 1, and the service stays in the foreground. The second
                        // brings it to 0: the cache is saved if it changed, and
                        // stopForeground(true) removes the notification.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.galrara.pd.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrara.pd.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.galrara.pd.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrara.pd.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. thisFile is true when the download was tagged with the
     * current cache file name. Otherwise a result is used only if the current map already holds
     * the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.galrara.pd.extra.AUDIO_CACHE_FILENAME");
            boolean thisFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.galrara.pd.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.galrara.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.galrara.pd.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Adds the URL to pendingUrls without changing foregroundCount.
                        addPendingUrl(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.galrara.pd.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.galrara.pd.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.galrara.pd.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.galrara.pd.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.galrara.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The local flag shares the method's name, but the later stopForeground(true)
                    // call still resolves to the Service method.
                    boolean autoplay = false, stopForeground;

                    if (!thisFile && !cacheMap.contains(fromUri)) {
                        // not this cache map and not in this cache map
                    } else {
                        String toPath = intent.getStringExtra("com.galrara.pd.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Computed before the URL is removed from pendingUrls below, because
                        // isPending would be false afterwards.
                        stopForeground = thisFile || isPending(fromUri);

                        autoplay = intent.getBooleanExtra("com.galrara.pd.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrara.pd.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException canx) {
                                }
                            }
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Sent after the pending cleanup and before the foreground count changes.
                        broadcastDownloaded(fromUri, toPath);

                        if (stopForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the current map held the URL, so a download tagged with
                    // another cache file is passed on to AudioCacheUpdater together with the
                    // downloader intent's extras.
                    if (!thisFile) {
                        // Start CacheUpdater to deal with this file being downloaded into a different cache map than the current one.
                        String toPath = intent.getStringExtra("com.galrara.pd.extra.TO_PATH");
                        AudioCacheService.this.startCacheUpdater(audioCacheFilename, fromUri, toPath, intent);
                    }
                }

            } else if ("com.galrara.pd.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrara.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisFile || cacheMap.contains(fromUri)) {
                        // Byte counts are cast to int for setProgress, and the text shows the
                        // target file's name. notify uses the foreground notification's id, so it
                        // updates that notification in place.
                        long progress = intent.getLongExtra("com.galrara.pd.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.galrara.pd.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.galrara.pd.extra.TO_PATH");
                        String message = "";
                        if (toPath != null) {
                            message = AudioCacheService.fileNameOf(toPath);
                        }
                        Notification notification = getNotificationBuilder().setContentText(message).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.galrara.pd.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrara.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisFile || cacheMap.contains(fromUri)) {
                        // The status is set for any matching URL. The pending and foreground
                        // bookkeeping applies only when the download was pending or tagged with
                        // the current file.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        if (thisFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.galrara.pd.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrara.pd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisFile || cacheMap.contains(fromUri)) {
                        // The status becomes ERROR before the error is broadcast and the pending
                        // state is cleared.
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // The ERROR_MESSAGE extra is forwarded, with the URL as FILE. Without it,
                        // FILE is sent empty.
                        String errorMessage = intent.getStringExtra("com.galrara.pd.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (thisFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each save outcome for the name in savingFilename clears the guard and then starts the queued
     * load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrara.pd.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galrara.pd.extra.FILENAME");
                // A save of a different name started meanwhile replaces savingFilename, and this
                // earlier save's result is then ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoading(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.galrara.pd.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galrara.pd.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so changes made before it
                    // still count as unsaved.
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoading(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.galrara.pd.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galrara.pd.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // As with a cancelled save, lastSaveTime does not advance, and the error
                    // broadcast carries no file name.
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoading(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE goes through mergeAndDelete. A plain LOADED counts only for the
     * current file name; for any other name, it only clears the loading guard.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrara.pd.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galrara.pd.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.galrara.pd.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            // Stamping lastChangeTime makes hasUnsavedChanges true, so the next
                            // save-if-changed writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Adopts the map registered under the name and merges in the map used
                        // until now.
                        switchCacheFile(filename, true);

                        if (filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared only after switchCacheFile has run, so its startLoading still
                        // sees the guard and does not start the same load again.
                        loadingFilename = "";
                    }
                    // Any finished load of the guarded name ends the guard, so that name can be
                    // loaded again.
                    if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.galrara.pd.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galrara.pd.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.galrara.pd.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.galrara.pd.extra.FILENAME");
                // With MERGE_AND_DELETE, a missing file is only recorded as not found. Without it,
                // an error is broadcast only when this is the load in progress.
                if (intent.getBooleanExtra("com.galrara.pd.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.galrara.pd.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galrara.pd.extra.FILENAME");
                // A failed merge load changes nothing. Other failures broadcast an error and clear
                // the guard only for the load in progress.
                if (intent.getBooleanExtra("com.galrara.pd.extra.MERGE_AND_DELETE", false)) {
                } else if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
}
