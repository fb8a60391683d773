/*
 * Marks one URL as downloaded in a cache map named by the intent, then saves that map's file, on
 * the worker thread with the service in the foreground. A registered map is changed in place, so
 * the in-memory map and its file agree. Otherwise the file is read, or a new empty map is started
 * when the file is missing. Only the SET_DOWNLOADED action is handled.
 */
package com.galrara.pd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY is marked as
 * downloaded to PATH in AUDIO_CACHE_FILENAME (its registered map, else the file, else a new map),
 * and that file is saved. Broadcasts SAVED, or ERROR, with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return without any broadcast.
        if (!"com.galrara.pd.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.galrara.pd.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galrara.pd.extra.KEY");
        String path = intent.getStringExtra("com.galrara.pd.extra.PATH");
        // The broadcast starts as ERROR and becomes SAVED only after the save succeeds.
        Intent broadcast = new Intent("com.galrara.pd.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // A map read here is only saved, not registered with AudioCacheService.
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the first download recorded under a
                    // name creates the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the file's name is stored; getPath later joins it to the map's own directory.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            // setStatus may call the map's status listener when the status really changes.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);

            broadcast.setAction("com.galrara.pd.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The extras it was started with, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
        broadcast.putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
