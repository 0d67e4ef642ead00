/*
 * Drives the audio cache end to end under Robolectric. Each test starts the HTTP server on port
 * 8765 and the AudioCacheService, and records every AudioCache broadcast by its last word. It then
 * waits on those events or on the service's item states. Where a row's context menu is the
 * trigger, the playlist screen Audio520251 is launched. Elsewhere, intents go to the service
 * directly, or onStartCommand is called to see which service it would start. Results are checked
 * in the external AudioCache folder and in the saved maps audio_cache.dat, Audio520251_cache.dat
 * and other.dat.
 */
package com.welnorex.hmidan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Download and cache, against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobTest {
    /**
     * Addresses on the local server: TONE can be downloaded and is compared with stubs/tone_e.wav,
     * while STREAM's row offers no Download item.
     */
    private static final String TONE = "http://localhost:8765/tone_e.wav";
    private static final String STREAM = "http://localhost:8765/stream";
    /**
     * Prefix of every extra name the cache intents carry.
     */
    private static final String X = "com.example.app.extra.";
    private StationServer station;
    private ServiceHost host;
    private AudioCacheService cache;
    /** The last word of each AudioCache broadcast: DOWNLOADED, DELETED, SAVED, ERROR. */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted, because the cached files are expected under its
        // AudioCache folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        station = StationServer.start(8765, new File("stubs"));
        host = new ServiceHost();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "DELETED", "SAVED", "ERROR"}) {
            filter.addAction("com.example.app.AudioCache.broadcast." + event);
        }
        // CATEGORY_DEFAULT is listed so that broadcasts sent with that category still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern strips everything up to the last dot:
                // com.example.app.AudioCache.broadcast.SAVED becomes SAVED.
                events.add(intent.getAction().replaceFirst(".*\\.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 8765 for the next test's start.
        station.stop();
    }

    @Test
    public void downloadAndPlayFromRowMenuCachesSavesAndPlays() throws Exception {
        // Registers a 1000 ms duration with no prepare delay for TONE, so the shadow player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio520251 screen = launch().get();
        assertTrue(host.chooseRowItem(screen, row(screen, TONE), "Download and play"));
        // Waiting for SAVED rather than DOWNLOADED means audio_cache.dat is read below only after
        // it has been written.
        host.waitFor(() -> events.contains("SAVED"));
        File file = new File(cache.getFilePath(TONE));
        // The download lands directly in AudioCache on external storage, and the saved map records
        // the same path.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "AudioCache"), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/tone_e.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(TONE).status);
        assertTrue(cache.isStored(TONE));
        assertEquals(file.getPath(), AudioCacheMap.load(host.app, "audio_cache.dat").getItem(TONE).filename);
        AudioService player = host.service(AudioService.class);
        // Playback is polled, since the player service picks the track up asynchronously.
        host.waitFor(() -> player.currentItem() != null && TONE.equals(player.currentItem().uri));

        // The cached file is cut to one byte, so only a real refetch can restore the stub's
        // contents.
        Files.write(file.toPath(), new byte[] {1});
        host.app.startService(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", TONE).putExtra(X + "OVERWRITE", true));
        // Counting two DOWNLOADED events tells the overwrite run apart from the first download.
        host.waitFor(() -> events.stream().filter("DOWNLOADED"::equals).count() == 2);
        assertArrayEquals("fetched again", Files.readAllBytes(new File("stubs/tone_e.wav").toPath()), Files.readAllBytes(file.toPath()));
        // A plain DOWNLOAD of an address already cached must not leave the service in the
        // foreground; pump runs the queued work before the check.
        startCache("DOWNLOAD", TONE);
        host.pump();
        assertTrue("already cached: no download stays in the foreground", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDuringDownloadLeavesCancelledAndNoFile() {
        Audio520251 screen = launch().get();
        int streamRow = row(screen, STREAM);
        // A live stream's row offers no Download item, so the download is started on the service
        // directly.
        assertNull(host.rowMenuItem(screen, streamRow, "Download"));
        cache.download(STREAM);
        // Waiting for DOWNLOADING makes the cancel hit a running download rather than a queued
        // one.
        host.waitFor(() -> cache.getItem(STREAM).status == CacheItem.Status.DOWNLOADING);
        assertTrue(host.chooseRowItem(screen, streamRow, "Cancel download"));
        host.waitFor(() -> cache.getItem(STREAM).status == CacheItem.Status.CANCELLED);
        assertFalse(cache.isStored(STREAM));
        // Cancelling must also remove the partial file, leaving the cache folder empty.
        assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
    }

    @Test
    public void htmlPageOrFailedAddressEndsInErrorWithNoFile() {
        String page = "http://localhost:8765/page.wav";
        String missing = "http://localhost:8765/missing.wav";
        startCache("DOWNLOAD", page);
        // Both downloads are queued before waiting, so the check holds whichever of them finishes
        // first.
        startCache("DOWNLOAD", missing);
        host.waitFor(() -> cache.getItem(page).status == CacheItem.Status.ERROR && cache.getItem(missing).status == CacheItem.Status.ERROR);
        assertFalse(cache.isStored(page) || cache.isStored(missing));
        assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
    }

    @Test
    public void screenCacheFileIsMergedAndDeletedOnce() throws Exception {
        String old = "http://localhost:8765/old.wav";
        // The screen's own cache file is written before launch, so the screen finds it and merges
        // it into the service.
        writeScreenCache(old);
        ActivityController<Audio520251> controller = launch();
        // The merge is complete when old is available and the screen file has been deleted.
        host.waitFor(() -> cache.isAvailable(old) && !host.app.getFileStreamPath("Audio520251_cache.dat").exists());
        assertTrue(cache.isStored(old));
        // The merged entry keeps the path from the screen file rather than getting a new one.
        assertEquals("/cache/g.wav", cache.getFilePath(old));

        // A second screen file, written after the merge, must stay unmerged across a stop and a
        // start.
        writeScreenCache(TONE);
        controller.stop();
        controller.start();
        // Idling the main looper runs the restart's work before the started services are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // Draining every started service shows that no AudioCacheLoader was started for the new
        // file.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertNotEquals(AudioCacheLoader.class.getName(), started.getComponent().getClassName());
        }
        assertFalse(cache.isAvailable(TONE));
        assertTrue(host.app.getFileStreamPath("Audio520251_cache.dat").exists());
    }

    @Test
    public void serviceIntentsSaveLoadDownloadAndDelete() throws Exception {
        launch();
        startCache("DOWNLOAD", TONE);
        host.waitFor(() -> events.contains("SAVED"));
        // saved() reads audio_cache.dat from disk, so this checks the written map and not the
        // service's memory.
        assertTrue(saved().isStored(TONE));

        // Calling onStartCommand directly lets peekNextStartedService show whether a save would be
        // started; with nothing changed since the last save, none is.
        cache.onStartCommand(new Intent("com.example.app.AudioCache.action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 0);
        assertNull("nothing changed, nothing saved", shadowOf(host.app).peekNextStartedService());
        Thread.sleep(5); // the change must come after the save on the millisecond clock
        cache.setStatus(TONE, CacheItem.Status.STOPPED);
        host.app.startService(cacheIntent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        host.waitFor(() -> events.stream().filter("SAVED"::equals).count() == 2);
        assertEquals(CacheItem.Status.STOPPED, saved().getStatus(TONE));
        // Without ONLY_IF_CHANGED, a save starts AudioCacheSaver even when nothing is new.
        cache.onStartCommand(new Intent("com.example.app.AudioCache.action.SAVE_CACHE"), 0, 0);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.waitFor(() -> events.stream().filter("SAVED"::equals).count() == 3);

        // The file on disk is edited to hold STREAM as stored with progress 1234, while memory
        // holds it as STOPPED and not stored.
        AudioCacheMap onDisk = saved();
        onDisk.setStored(STREAM, true);
        onDisk.setProgress(STREAM, 1234);
        onDisk.save(host.app, "audio_cache.dat");
        cache.setStatus(STREAM, CacheItem.Status.STOPPED);
        host.app.startService(cacheIntent("LOAD_CACHE"));
        // Progress 1234 shows that the loaded entry has been merged into memory.
        host.waitFor(() -> cache.getItem(STREAM).progress == 1234);
        assertTrue("the stored entry outweighs the unstored one", cache.isStored(STREAM));

        File file = new File(cache.getFilePath(TONE));
        assertTrue(file.exists());
        startCache("DELETE", TONE);
        host.waitFor(() -> events.contains("DELETED"));
        assertFalse(file.exists() || cache.isStored(TONE));
        // Deleting returns the item to READY instead of dropping its entry.
        assertEquals(CacheItem.Status.READY, cache.getItem(TONE).status);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The path comes from the service's map, but the entry must be recorded in other.dat, the
        // file named by AUDIO_CACHE_FILENAME.
        String path = cache.cacheMap.createFilePath(TONE);
        new File(path).getParentFile().mkdirs();
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", TONE)
                .putExtra(X + "TO_PATH", path).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
        host.waitFor(() -> events.contains("DOWNLOADED"));
        AudioCacheMap other = AudioCacheMap.load(host.app, "other.dat");
        assertTrue(other.isStored(TONE) && new File(path).exists());
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(TONE));
        assertEquals(path, other.getFilePath(TONE));
    }

    private ActivityController<Audio520251> launch() {
        ActivityController<Audio520251> controller = host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Audio520251.class));
        // Returns only when the playlist lists TONE and AudioCacheService.isNotFound holds for the
        // screen's cache file.
        host.waitFor(() -> row(controller.get(), TONE) >= 0 && AudioCacheService.isNotFound(host.app, "Audio520251_cache.dat"));
        return controller;
    }

    private static int row(Audio520251 screen, String uri) {
        PlaylistAdapter rows = (PlaylistAdapter) screen.recyclerView.getAdapter();
        // Gives -1 when the adapter, its playlist or the address is missing, such as before the
        // playlist has loaded.
        for (int i = 0; rows != null && rows.playlist != null && i < rows.playlist.size(); i++) {
            if (uri.equals(rows.playlist.itemAt(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    private Intent cacheIntent(String action) {
        // setClass makes the intent explicit, so startService reaches AudioCacheService whatever
        // the action.
        return new Intent("com.example.app.AudioCache.action." + action).setClass(host.app, AudioCacheService.class);
    }

    private void startCache(String action, String uri) {
        host.app.startService(cacheIntent(action).putExtra(X + "FROM_URI", uri));
    }

    private AudioCacheMap saved() throws Exception {
        return AudioCacheMap.load(host.app, "audio_cache.dat");
    }

    private void writeScreenCache(String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // The entry is marked stored and DOWNLOADED with the fixed path /cache/g.wav, which the
        // merge test reads back.
        map.setFilePath(key, "/cache/g.wav");
        map.setStored(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        map.save(host.app, "Audio520251_cache.dat");
    }
}
