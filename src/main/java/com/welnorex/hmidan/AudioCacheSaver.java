/*
 * Saves a registered cache map from a foreground IntentService. AudioCacheUpdater also uses
 * startInForeground. For each request the service posts its notification, saves on the worker
 * thread, broadcasts the outcome and takes the notification down again.
 */
package com.welnorex.hmidan;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap) to that cache file and
 * broadcasts SAVED, ERROR, or CANCELLED when no map is registered any more. Started with
 * startForegroundService, so it goes into the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A small notification on AudioCacheService's "audio_cache" channel; the service starting us made the channel. */
    static void startInForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setOnlyAlertOnce(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service launched with startForegroundService has to call startForeground soon. Calling
        // it here does so on the main thread, before the intent is queued for the worker.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        // The map is looked up when the request is handled, not when it was sent. A map
        // unregistered in between gives CANCELLED and nothing is written.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true also removes the notification. This runs after every outcome, CANCELLED included.
        stopForeground(true);
    }
}
