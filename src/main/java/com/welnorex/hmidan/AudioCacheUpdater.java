/*
 * Writes one finished download into a cache file from a foreground IntentService. When the file's
 * map is registered, that in-memory map is changed and saved; otherwise the file is loaded,
 * changed and written back. The autoplay extras pass through untouched, so the receiver of the
 * broadcast can start playing the new file.
 */
package com.welnorex.hmidan;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file that is not AudioCacheService's
 * current one: the map registered under AUDIO_CACHE_FILENAME, else that file (a new map when
 * there is none), gets KEY stored and DOWNLOADED at PATH and is saved. Broadcasts SAVED or ERROR
 * with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        String path = intent.getStringExtra("com.example.app.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    // A missing file starts a fresh map. A file that exists but can't be parsed
                    // goes to ERROR without being overwritten.
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The setters add KEY when it is absent, so a key never seen before becomes a new
            // stored entry.
            map.setFilePath(key, path);
            map.setStored(key, true);
            // setStatus notifies the map's status listener, if it has one. A map loaded or created
            // here has none.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.app.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.KEY", key);
        broadcast.putExtra("com.example.app.extra.PATH", path);
        broadcast.putExtra("com.example.app.extra.AUTOPLAY", intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false));
        // The cast picks the Parcelable overload of putExtra. A missing extra is passed on as
        // null.
        broadcast.putExtra("com.example.app.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
