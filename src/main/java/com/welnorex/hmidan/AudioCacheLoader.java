/*
 * Loads one cache map from app-private storage. IntentService handles the requests one at a time
 * on its worker thread. The result becomes the last part of the broadcast action, so receivers
 * register for each outcome separately.
 */
package com.welnorex.hmidan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME and registers the map under that name before it
 * broadcasts LOADED, so AudioCacheService finds it there. FILE_NOT_FOUND when there is no such
 * file, ERROR when it can't be read. FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        String result = "LOADED";
        try {
            // The map is registered before the broadcast, so a LOADED receiver can fetch it by
            // name. When load throws, nothing is registered.
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FILENAME", filename);
        broadcast.putExtra("com.example.app.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
