/*
 * Runs an Android service that keeps a map of cached audio items for one current file, starts
 * worker services to download, load, save and update those maps, and relays their outcomes as
 * local broadcasts. A static registry keyed by filename holds the maps; startSaving registers a
 * map under the filename it passes to the save worker. startDownload counts a download, puts a
 * progress notification in the foreground and hands the URI to FileDownloader;
 * FileDownloaderReceiver and AudioCacheUpdaterReceiver lower the count as downloads end, and at
 * zero the service saves if needed and leaves the foreground. Unsaved changes are tracked by
 * comparing lastChangeTime with lastSaveTime, while loadingFilename and savingFilename stop a
 * second load or save of the same file from starting while one runs.
 */
package com.welnorex.hmidan;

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
 * Instance fields are touched only from lifecycle callbacks and from receivers registered with
 * LocalBroadcastManager, which delivers on the main thread, so they carry no locking; the static
 * cacheMaps registry is the one structure that uses a concurrent map.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheListener
{
    /**
     * Set in onCreate; every broadcast this service sends and every worker report it receives
     * passes through this process-local manager, so it must exist before any broadcast method
     * runs.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Names the file whose map is cacheMap; empty until setCurrentFile runs. It is the fallback
     * filename for SAVE_CACHE and LOAD_CACHE, and it is sent with each download so reports can be
     * matched back to the current map.
     */
    String currentFilename = "";

    /**
     * Registry shared by every instance in the process; it stays null until the first registerMap
     * call, so getMap checks for null before reading.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty filename is ignored, a non-null map replaces any entry already stored under
     * that name, and a null map removes the entry.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }
        // Created lazily on first registration; ConcurrentHashMap rejects null keys and values,
        // which the checks above and below keep out.
        if (cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null)
        {
            return;
        }
        if (map != null)
        {
            cacheMaps.put(filename, map);
        }
        else
        {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any map was registered, or when nothing is stored
     * under that name.
     */
    public static AudioCacheMap getMap(String filename)
    {
        if (filename == null || filename.length() <= 0 || cacheMaps == null)
        {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Reads the flag that markNotFound stores in the service's private preferences under the
     * prefix "notfound_" followed by the filename; an empty name or an absent key gives false.
     */
    static boolean isNotFound(Context context, String filename)
    {
        if (filename.length() <= 0)
        {
            return false;
        }
        // Both methods open the same preferences file by name, so the flag written by markNotFound
        // is the one read here.
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp != null)
        {
            return sp.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Sets the not-found flag to true for a non-empty filename; the code here only ever sets it
     * and nothing in this class clears it.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null)
            {
                edit.putBoolean("notfound_" + filename, true);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a following isNotFound call already sees true.
                edit.apply();
            }
        }
    }

    /**
     * lastSaveTime is stamped when the saver reports SAVED, lastChangeTime on each status change
     * and each successful load. Example: a change at 1000 and a save confirmed at 1500 leave
     * nothing unsaved; a further change at 1800 makes hasUnsavedChanges true again.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Filename whose save is running, empty when idle; startSaving refuses a second save of the
     * same name, and the saver receiver accepts only a report whose filename equals it.
     */
    private String savingFilename;

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save counts as
     * saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called when the last counted download ends and from onDestroy; it writes cacheMap under
     * currentFilename only when a change came after the last confirmed save.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Ignores an empty filename or null map and a filename whose save is already running;
     * otherwise it registers the map and starts AudioCacheSaver with the filename as its only
     * extra.
     */
    private void startSaving(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0 || map == null)
        {
            return;
        }
        // A save of a different file can still start here; savingFilename then names that file, so
        // only its report is accepted.
        if (filename.equals(savingFilename))
        {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registering before the worker starts means the map is already in the registry under this
        // filename when the worker receives it.
        registerMap(filename, map);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        savingFilename = filename;
        // On Android 8 and later a service started this way must put itself in the foreground
        // shortly after starting, or the platform stops it.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A load waiting for the current save to end; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadCache clears it once that load is started.
     */
    private String pendingLoadFilename = "";
    /**
     * Filename whose load is running; loadCache drops repeat requests for it, and the loader
     * receiver clears it on CANCELLED, on FILE_NOT_FOUND or ERROR for that name, and on LOADED for
     * the current file.
     */
    private String loadingFilename;

    /**
     * URIs handed to the downloader and not yet finished; it is set back to null rather than left
     * empty, so every reader tests for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification; each startDownload that gets past
     * isPending adds one, every exit path takes it back, and it is clamped at zero before saving
     * and leaving the foreground.
     */
    private int activeDownloads;
    /**
     * Optional second receiver of each status change, called after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private CacheListener.CacheStatusListener listener;

    /**
     * Obtained in onCreate; used there to create the channel and later to post progress updates
     * under the same id that startForeground uses.
     */
    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * One builder is kept and reused, so progress updates change the same notification. Its
     * channel id must match the channel created in onCreate for the notification to show on
     * Android 8 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // setOnlyAlertOnce keeps repeated progress updates silent, and setOngoing stops the user
        // from swiping the notification away while downloads run.
        if (notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                            setContentTitle(getString(R.string.status_downloading)).
                            setCategory(NotificationCompat.CATEGORY_SERVICE).
                            setSmallIcon(android.R.drawable.stat_sys_download).
                            setTicker("").
                            setOnlyAlertOnce(true).
                            setOngoing(true).
                            setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a URI that is already present leaves it unchanged, so a
     * DOWNLOADING report for a URI started here adds nothing.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Each receiver field is null while unregistered; onCreate registers only when the field is
     * null and onDestroy unregisters and nulls it, so neither step runs twice.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Called by a map when it deletes an item's file; a success becomes a DELETED broadcast
     * carrying key and path, and a failure becomes an ERROR broadcast whose message names the
     * path.
     */
    private AudioCacheMap.MapDeleteCallback mapDeleteListener = new AudioCacheMap.MapDeleteCallback()
    {
        @Override
        public final void onDelete(String key, String filePath, boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, filePath);
            }
            else
            {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built with the delete callback when the service object is created, given its status listener
     * in onCreate, replaced by setCurrentFile and by a merge-and-delete load, and set to null in
     * onDestroy, so the public methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Each status change from the attached map stamps lastChangeTime so that a later saveIfChanged
     * writes the map, then broadcasts STATUS_CHANGE, then forwards to the optional listener.
     */
    private CacheListener.CacheStatusListener statusListener = new CacheListener.CacheStatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Returns a new binder built around this instance on each bind.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * The channel is created before anything calls startForeground, and all four receivers are
     * registered here so worker reports are heard for the whole life of the service.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter;
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8; this one has low importance, is hidden on the lock
        // screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map, or one that is the AudioCacheMap.EMPTY instance, is replaced by a fresh map
        // with the delete callback.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        // Without this listener, status changes in the map would neither be broadcast nor mark the
        // map as unsaved.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null)
        {
            // Each filter lists the actions one worker reports, plus the default category that the
            // reports carry.
            filter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            filter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh registration starts with no save running, so no leftover name blocks the
                // first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            filter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no leftover name blocks the first load.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            filter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no worker report reaches the service while it is being
     * torn down.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is set to null because it passes cacheMap to the saver; with the
        // saver receiver already gone, this save's result is not heard here.
        saveIfChanged();
        if (cacheMap != null)
        {
            // The map can stay in the static registry after this service ends, so its callbacks
            // into this instance are removed.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall
     * back to currentFilename when the extra is missing or empty, and if both are empty the save
     * or load is skipped.
     */
    @Override
    public int onStartCommand(Intent intent, @SuppressWarnings("unused") int flags, @SuppressWarnings("unused") int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.example.app.AudioCache.action.START"))
        {
            // do nothing
        }
        else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED false the save is always attempted; with it true the save runs
            // only when lastChangeTime is later than lastSaveTime.
            if (!intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        }
        else if (action.equals("com.example.app.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD"))
        {
            // A missing FROM_URI reaches startDownload as null, which briefly raises the
            // notification and then returns false.
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.example.app.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            delete(fromUri);
        }
        // START_NOT_STICKY means the platform does not recreate the service after killing it
        // unless new start commands are waiting.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the platform call onRebind when a client binds again after all have
     * unbound.
     */
    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Unlike saveIfChanged, this saves without checking for changes, but it is still skipped while
     * a save of the same filename runs.
     */
    final void saveCache(String filename)
    {
        startSaving(filename, cacheMap);
    }

    /**
     * Detaches this service's listeners from the map registered under filename. The registry
     * entry stays, so a save queued for that file still finds the map.
     */
    final void releaseCache(String filename)
    {
        AudioCacheMap map = getMap(filename);
        if (map != null)
        {
            map.statusListener = null;
            map.deleteListener = null;
        }
    }

    /**
     * Ignores an empty filename and a repeat of the load already running; the result comes back
     * through AudioCacheLoaderReceiver, keyed by this filename.
     */
    final void loadCache(String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }
        if (filename.equals(loadingFilename))
        {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // Clearing the queued name here keeps the saver receiver from starting the same load a
        // second time.
        if (filename.equals(pendingLoadFilename))
        {
            pendingLoadFilename = "";
        }
    }

    /**
     * Makes the map registered for filename current. With none registered, a fresh map is
     * registered and a load is requested, and the old current map is dropped without merging; with
     * one found, its listeners are attached and, when merge is true and it is another object, the
     * old map is merged into it.
     */
    final void setCurrentFile(String filename, boolean merge)
    {
        AudioCacheMap map = getMap(filename);
        if (map == null)
        {
            // The fresh map holds no items until the loader reports LOADED, which calls this
            // method again for the same filename.
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            loadCache(filename);
        }
        else
        {
            map.deleteListener = mapDeleteListener;
            map.statusListener = statusListener;
            // Example: switching from file A to file B whose map is registered, with merge true,
            // adds A's map into B's map and then makes B's map current.
            if (merge && cacheMap != null && map != cacheMap)
            {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, so currentFilename and cacheMap name the same file once the method returns.
        currentFilename = filename;
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastErrorFor, but with an empty FILE extra and no message, so receivers
     * cannot tell which file failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the key or filename under FILE and the readable text under ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.app.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False when no download is pending, because the set is then null, or when fromUri is null.
     */
    final boolean isPending(String fromUri)
    {
        // tracks downloads we have started that are not yet complete
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or
     * handed to FileDownloader. Returns false when there is no map, the URI is null or empty, or
     * storage is unavailable. The notification goes into the foreground before those checks; a call
     * that starts no download takes it down again unless other downloads are still counted.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        if (isPending(fromUri))
        {
            // The item is already being downloaded.
            return true;
        }

        // Clears any filename left in the shared builder by the last progress update before the
        // notification goes into the foreground.
        NotificationCompat.Builder builder = getNotificationBuilder();
        builder = builder.setContentText("");
        Notification notification = builder.build();

        // The count is taken before the checks, so each early return below goes through
        // endUnstartedDownload to give it back.
        activeDownloads++;

        // Uses the same notification id that progress updates post to, so those updates replace
        // this notification.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
        {
            return endUnstartedDownload(false);
        }
        // When overwrite is false and the item is stored with its file on disk, the item becomes
        // READY and ALREADY_IN_CACHE is sent; a stored item whose file is gone falls through and
        // is downloaded again.
        if (!overwrite && cacheMap.isStored(fromUri))
        {
            String filePath = cacheMap.getFilePath(fromUri);
            File file = new File(filePath);
            if (file.exists())
            {
                // The file path is sent as TO_PATH so receivers can use the cached file directly.
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.app.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(intent);
                return endUnstartedDownload(true);
            }
        }

        // Storage is checked before any status is set, so no item is left QUEUED without a
        // download behind it.
        if (!CacheSettings.isStorageAvailable())
        {
            return endUnstartedDownload(false);
        }

        // Start the file downloader
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        // mkdirs also returns false when the directory already exists, so its result is not used.
        File dir = new File(cacheMap.getDirectory());
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();

        // The path is stored in the map and then read back for TO_PATH, so the downloader writes
        // to whatever path the map holds.
        String filePath = cacheMap.createFilePath(fromUri);
        cacheMap.setFilePath(fromUri, filePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
        // The current filename and the start time travel with the request; the downloader's
        // reports carry the filename back so FileDownloaderReceiver can set sameFile.
        intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null)
        {
            intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        intent.putExtra("com.example.app.extra.OVERWRITE", overwrite);
        ArrayList<String> mime_types = new ArrayList<>();
        mime_types.add("text/html");
        intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", mime_types);
        startService(intent);
        // Marked pending only after the start request, and the count taken above stays held until
        // a receiver ends this download.
        addPendingDownload(fromUri);

        return true;
    }

    /**
     * Takes back the count and the foreground state that startDownload took for a call that starts
     * no download, and returns result.
     */
    private boolean endUnstartedDownload(boolean result)
    {
        activeDownloads--;
        // Example: with two downloads running the count goes 3 then back to 2 and the notification
        // stays; with none running it goes 1 to 0, the map is saved if changed, and
        // stopForeground(true) removes the notification.
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return result;
    }

    /**
     * Shortcut that never overwrites, never autoplays and passes no autoplay intent.
     */
    public final boolean download(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the next two setters do nothing when there is no current map, as after onDestroy.
     */
    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Keeping an item maps onto the map's stored flag, the same flag that delete clears.
     */
    public final void setKeep(String key, boolean keep)
    {
        if (cacheMap != null)
        {
            cacheMap.setStored(key, keep);
        }
    }

    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * The status travels as its enum name, which receivers can turn back with valueOf; the key
     * goes under FILE.
     */
    final void broadcastStatusChange(String key, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status must be non-null here, since name() is called on it.
        intent.putExtra("com.example.app.extra.STATUS", status.name());
        intent.putExtra("com.example.app.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false when there is no map, the URI is empty, storage is unavailable or the item is
     * not stored; otherwise true, even though the file is deleted in the background and a failure
     * shows up later only as an ERROR broadcast.
     */
    public final boolean delete(String fromUri)
    {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
        {
            return false;
        }
        if (!CacheSettings.isStorageAvailable())
        {
            return false;
        }
        if (!cacheMap.isStored(fromUri))
        {
            return false;
        }
        final String key = fromUri;
        String filePath = cacheMap.getFilePath(fromUri);
        // A stored item with no file path counts as done and is left as it is.
        if (filePath == null || filePath.length() <= 0)
        {
            return true;
        }
        File file = new File(filePath);
        // A file already missing is treated as deleted: the item is unstored and reset to READY at
        // once, without a DELETED broadcast.
        if (!file.exists())
        {
            cacheMap.setStored(key, false);
            cacheMap.setStatus(key, CacheItem.Status.READY);
            return true;
        }
        final String path = filePath;
        // key and path are final copies so the anonymous callback can capture them; on success the
        // item is unstored, reset to READY and DELETED is sent.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
        {
            @Override
            public final void onResult(boolean success)
            {
                if (success)
                {
                    cacheMap.setStored(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastDeleted(key, path);
                }
                else
                {
                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(filePath);
        // This result means deletion was started, not that it finished.
        return true;
    }

    /**
     * Stored means kept on disk by the map's flag, while isAvailable below only asks whether the
     * map holds an entry for the URI at all.
     */
    public final boolean isStored(String fromUri)
    {
        return cacheMap != null && cacheMap.isStored(fromUri);
    }

    public final boolean isAvailable(String fromUri)
    {
        return cacheMap != null && cacheMap.contains(fromUri);
    }

    /**
     * An empty string, not null, when there is no current map.
     */
    public final String getFilePath(String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map.
     */
    public final CacheItem getItem(String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Handles reports from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a file other than the current one. SAVED always sends DOWNLOADED and, for a
     * URI pending here, also releases its count; CANCELLED and ERROR only release the count, and
     * only for a pending URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // An absent or empty KEY makes the report unusable, so it is dropped.
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key == null || key.length() <= 0)
                {
                    return;
                }
                String filePath = intent.getStringExtra("com.example.app.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                if (autoplay)
                {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null)
                    {
                        // send throws CanceledException when the intent's owner has cancelled it;
                        // that is ignored so the bookkeeping below still runs.
                        try
                        {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException ignored)
                        {
                        }
                    }
                }
                // A URI not pending here is announced but takes no count, since no count was taken
                // for it.
                if (!isPending(key))
                {
                    broadcastDownloaded(key, filePath);
                    return;
                }
                // Emptying the set resets it to null, keeping the rule that an empty set is stored
                // as null.
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                    {
                        pendingDownloads = null;
                    }
                }

                broadcastDownloaded(key, filePath);
                // Same release as endUnstartedDownload: below or at zero the count is clamped, the
                // map saved if changed and the notification removed.
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // No status or broadcast is sent for a cancelled update; only a pending URI gives
                // back its count.
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key == null || key.length() <= 0)
                {
                    return;
                }
                if (!isPending(key))
                {
                    return;
                }
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                    {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // As for CANCELLED, only the pending bookkeeping and the count are handled.
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key == null || key.length() <= 0)
                {
                    return;
                }
                if (!isPending(key))
                {
                    return;
                }
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                    {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles FileDownloader reports. A report counts for this service when its cache filename is
     * the current one, or when the current map already contains its URI; only reports that are
     * sameFile or whose URI is pending give back a count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while file A was current still reports A after a switch
            // to B; sameFile is then false and the report is used here only if B's map contains
            // the URI.
            boolean sameFile = (filename != null && filename.equals(currentFilename));

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Reports for URIs unknown to the current map, from another file, are ignored.
                    if (!sameFile && !cacheMap.contains(fromUri))
                    {
                        return;
                    }
                    String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // The URI is also marked pending, so a later finish report for it releases a
                    // count.
                    addPendingDownload(fromUri);
                    Intent downloading = new Intent();
                    downloading.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.example.app.extra.FROM_URI", fromUri);
                    downloading.putExtra("com.example.app.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(downloading);
                }
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                {
                    return;
                }

                // Marks the item stored and DOWNLOADED in the current map, fires the autoplay
                // intent if asked, and sends DOWNLOADED.
                if (sameFile || cacheMap.contains(fromUri))
                {
                    String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    cacheMap.setStored(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    boolean change = false;
                    // Checked before the URI is removed from the set below, since isPending reads
                    // that set.
                    if (sameFile || isPending(fromUri))
                    {
                        change = true;
                    }

                    // The URI is removed whether or not a count is released, keeping the set in
                    // step with the map.
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // DOWNLOADED goes out before the count is released, so listeners hear of the
                    // file before the notification may go away.
                    broadcastDownloaded(fromUri, filePath);

                    if (change)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // update the cache file the download belongs to

                if (sameFile)
                {
                    // For the current file the map was updated above, so no updater is needed.
                    return;
                }
                String to_path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                if (filename == null || filename.isEmpty())
                {
                    return;
                }
                if (fromUri == null || fromUri.isEmpty())
                {
                    return;
                }
                if (to_path == null || to_path.isEmpty())
                {
                    return;
                }

                // The worker gets every extra of the report, then the cache filename, key and path
                // under the names AudioCacheUpdater reports back with.
                Intent worker = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                if (intent != null)
                {
                    worker.putExtras(intent.getExtras());
                }
                worker.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", filename);
                worker.putExtra("com.example.app.extra.KEY", fromUri);
                worker.putExtra("com.example.app.extra.PATH", to_path);

                // Started through startForegroundService, so on Android 8 and later the updater
                // must enter the foreground itself.
                ContextCompat.startForegroundService(AudioCacheService.this, worker);
            }

            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                {
                    return;
                }

                if (!sameFile && !cacheMap.contains(fromUri))
                {
                    return;
                }

                // Byte counts default to 0 when missing; the path is cut to its last segment after
                // '/' or, failing that, '\\', so 'dir/track.mp3' shows as 'track.mp3'.
                long progress = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                if (filePath == null)
                {
                    filePath = "";
                }
                int offset = filePath.lastIndexOf('/');
                if (offset < 0)
                {
                    offset = filePath.lastIndexOf('\\');
                }
                if (offset >= 0)
                {
                    filePath = filePath.substring(offset + 1);
                }

                NotificationCompat.Builder builder = getNotificationBuilder();
                builder = builder.setContentText(filePath);
                // Determinate progress: total bytes is the maximum and bytes so far the current
                // value.
                builder = builder.setProgress((int)total, (int)progress, false);

                Notification notification = builder.build();
                // Posting under the foreground id updates the notification that startDownload
                // raised.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                {
                    return;
                }
                if (!sameFile && !cacheMap.contains(fromUri))
                {
                    return;
                }
                // The CANCELLED status is set for any URI that passed the check above, even one
                // that releases no count.
                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                // Only a report for the current file or a pending URI gives back a count.
                if (!sameFile && !isPending(fromUri))
                {
                    return;
                }
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty())
                    {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }

            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                {
                    return;
                }
                if (!sameFile && !cacheMap.contains(fromUri))
                {
                    return;
                }
                // The item is marked ERROR before the error is broadcast, so listeners see the new
                // status first.
                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                // Without a message the generic error is sent, which names no file.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Intent error = new Intent();
                    error.setAction("com.example.app.AudioCache.broadcast.ERROR");
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    // As in broadcastErrorFor, the message goes in ERROR_MESSAGE and the key in FILE.
                    error.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
                    error.putExtra("com.example.app.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(error);
                }
                else
                {
                    broadcastError();
                }
                // As for CANCELLED, the count is released only for the current file or a pending
                // URI.
                if (!sameFile && !isPending(fromUri))
                {
                    return;
                }
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty())
                    {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver reports and accepts only those for the file named by savingFilename.
     * SAVED stamps lastSaveTime and broadcasts SAVED; CANCELLED and ERROR broadcast their own
     * outcome. All three clear savingFilename and then start a queued load if one waits.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // A report for an earlier or unknown save is ignored, so it cannot clear the state
                // of the save now running.
                if (filename == null || !filename.equals(savingFilename))
                {
                    return;
                }
                // This stamp makes hasUnsavedChanges false until the next change.
                lastSaveTime = System.currentTimeMillis();
                Intent saved = new Intent();
                saved.setAction("com.example.app.AudioCache.broadcast.SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.example.app.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(saved);
                // Cleared before the queued load starts, so a further save of the same file is no
                // longer blocked.
                savingFilename = "";
                if (pendingLoadFilename == null || pendingLoadFilename.length() <= 0)
                {
                    return;
                }
                loadCache(pendingLoadFilename);
                // Cleared even when loadCache dropped the request because that file was already
                // loading.
                pendingLoadFilename = "";
            }

            if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                {
                    return;
                }
                broadcastCancelled(filename);
                savingFilename = "";
                if (pendingLoadFilename == null || pendingLoadFilename.length() <= 0)
                {
                    return;
                }
                loadCache(pendingLoadFilename);
                pendingLoadFilename = "";
            }

            if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                {
                    return;
                }
                broadcastError();
                savingFilename = "";
                if (pendingLoadFilename == null || pendingLoadFilename.length() <= 0)
                {
                    return;
                }
                loadCache(pendingLoadFilename);
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Handles AudioCacheLoader reports. A merge-and-delete LOADED folds another file's map into
     * the current file; a plain LOADED for the current file makes the loaded map current.
     * CANCELLED, FILE_NOT_FOUND and ERROR report failure only for the load now running.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean success = false;

                    // When this flag is set, the loaded file is merged into the current file and
                    // then removed, instead of becoming current.
                    boolean merge_and_delete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);

                    if (merge_and_delete)
                    {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                        {
                            AudioCacheMap map = getMap(filename);
                            if (map != null)
                            {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = statusListener;
                                // The current map's items are merged into the loaded map only when
                                // they are different objects; the loaded map then becomes current
                                // and is registered under the current filename.
                                boolean newCurrent = (map != cacheMap && cacheMap != null);
                                if (newCurrent)
                                {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // The loaded map now lives under currentFilename, so a later save
                                // writes the merged items to the current file.
                                registerMap(currentFilename, cacheMap);

                                // Delete the now merged map
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs only if that file exists.
                                String filePath = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {

                                        }
                                    }).execute(filePath);
                                }
                                // Flagged so isNotFound reports the merged file as gone.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // The old name is taken out of the registry, so getMap no
                                    // longer returns the merged map for it.
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }

                        if (success)
                        {
                            // Stamped so the merged map counts as unsaved and is written by the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // LOADED for a file that is not current and not flagged for merge is
                        // ignored. Here, if the registry holds another map object than cacheMap,
                        // the interim map's items merge into it and it becomes current; otherwise
                        // listeners are reattached to the same map.
                        setCurrentFile(filename, true);

                        if (filename.equals(pendingLoadFilename))
                        {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }

            if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Only a cancel for the load now running is announced and clears loadingFilename.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                boolean merge_and_delete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // For a merge the missing file is only flagged, with no broadcast; otherwise only
                // the load now running reports a generic error.
                if (merge_and_delete)
                {
                    // The file wasn't found and the goal was to merge and delete
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                boolean merge_and_delete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (merge_and_delete)
                {
                    // The merge did not succeed.  The file has not(!) been unlinked.
                }
                else
                {
                    // A failed plain load for the file now loading sends the generic error and
                    // frees loadingFilename for a retry.
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }
}
