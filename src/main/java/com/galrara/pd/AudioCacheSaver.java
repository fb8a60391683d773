/*
 * Saves a registered cache map on the IntentService worker thread while the service runs in the
 * foreground. The map must already be registered with AudioCacheService under the same name;
 * otherwise ERROR is broadcast and the file is not touched. foregroundNotification is shared with
 * AudioCacheUpdater.
 */
package com.galrara.pd;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app's private file of
 * that name, in the foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification that AudioCacheSaver and AudioCacheUpdater show while they work.
     */
    static Notification foregroundNotification(Context context) {
        // The channel id audio_cache is passed to the builder; the channel itself is not created
        // here.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the intent reaches the worker, so the
        // service is already in the foreground while it saves.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galrara.pd.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR covers both a map that is not registered and a failed write.
        String result = "ERROR";
        if (map != null) {
            try {
                // save holds the map's lock while writing, so edits from other threads wait until
                // the file is done.
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.galrara.pd.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrara.pd.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
