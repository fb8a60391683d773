/*
 * Loads a saved cache map on the IntentService worker thread and registers it with
 * AudioCacheService under the same file name. AudioCacheSaver later finds it there by that name.
 * The outcome goes back to the app as a local broadcast.
 */
package com.galrara.pd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE flag it was
 * given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galrara.pd.extra.FILENAME");
        String result;
        try {
            // If load throws, registerCacheMap is never reached, so nothing new is registered
            // under this name.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.galrara.pd.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrara.pd.extra.FILENAME", filename);
        // The flag is only passed through to receivers; without the extra it is false.
        broadcast.putExtra("com.galrara.pd.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.galrara.pd.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
