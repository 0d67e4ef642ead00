/*
 * Tests of how Audio520251 and Audio520251_PlaylistManager load, expand and save the playlist, and
 * the rules of Playlist itself. start builds a new host and records every manager broadcast into
 * events, together with the status read at that moment. Tests wait on those events or on
 * readStatus, because the manager works off the test thread. With the station up, expansion adds
 * Tone G and Tone B from its .m3u after the four plain rows; with it down, only the plain rows
 * remain. The plain Playlist tests build a list with playlist() and check advance, previous,
 * shuffle order and the file round trip.
 */
package com.welnorex.hmidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Opening the player screen (rows, load/expand/save) and the rules of Playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobTest {
    /**
     * The four rows that need no station, in the order the screen shows them.
     */
    private static final List<String> PLAIN = Arrays.asList("Tone A", "Tone C", "Tone E", "Station");
    /**
     * Each entry is the action's last dotted segment and the status, for example "PLAYLIST_SAVED
     * SAVED".
     */
    private final List<String> events = new ArrayList<>();
    private ServiceHost host;

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsFresh() throws Exception {
        // The station is up only for the first start, so the expanded tracks can reach the second
        // start only through the saved file.
        StationServer station = StationServer.start(8765, new File("stubs"));
        ActivityController<Audio520251> first;
        try {
            first = start();
            host.waitFor(() -> events.contains("PLAYLIST_SAVED SAVED"));
        } finally {
            station.stop();
        }
        List<String> all = new ArrayList<>(PLAIN);
        all.addAll(Arrays.asList("Tone G", "Tone B"));
        assertEquals(all, rows(first.get()));
        // No file had been saved before the first start, so the manager reported NOT_FOUND before
        // expanding.
        assertTrue(events.contains("PLAYLIST_NOT_LOADED NOT_FOUND"));
        // The screen is destroyed and the services are stopped, so the second start is a cold one
        // that must read the file.
        first.pause().stop().destroy();
        host.stopAll();

        // Station down now: only the saved file can still give the .m3u's tracks.
        Audio520251 second = start().get();
        host.waitFor(() -> events.contains("PLAYLIST_LOADED FRESH"));
        assertEquals(all, rows(second));
        assertFalse(events.toString().contains("EXPANDED"));
    }

    @Test
    public void stationDownLeavesThePlaylistEntryOut() {
        // The station is never started here, so the saved list is the plain four rows.
        Audio520251 screen = start().get();
        host.waitFor(() -> events.contains("PLAYLIST_SAVED SAVED"));
        assertEquals(PLAIN, rows(screen));
    }

    private ActivityController<Audio520251> start() {
        host = new ServiceHost();
        // events is cleared on every start, so waits and checks see only this start's broadcasts.
        events.clear();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {Audio520251_PlaylistManager.ACTION_PLAYLIST_LOADED,
                Audio520251_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, Audio520251_PlaylistManager.ACTION_PLAYLIST_EXPANDED,
                Audio520251_PlaylistManager.ACTION_PLAYLIST_SAVED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The status is read when the broadcast arrives, which pairs each action with the
                // state it left behind.
                events.add(action.substring(action.lastIndexOf('.') + 1) + " " + Audio520251_PlaylistManager.readStatus(host.app));
            }
        }, filter);
        return host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Audio520251.class));
    }

    private static List<String> rows(Audio520251 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // 4000 px is tall enough for all six rows of an expanded list to be laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.playlist_row_title)).getText().toString());
        }
        return titles;
    }

    private static Playlist playlist(String... uris) {
        // Each uri is used as all three of its track strings and is typed as an asset, so the
        // items differ only by that uri.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "list");
        expander.key = "Audio520251/list";
        String[] types = new String[uris.length];
        Arrays.fill(types, "asset");
        expander.setTracks(uris, uris, uris, types);
        return expander.build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist p = playlist("a", "b", "c");
        // A fresh playlist's first automatic advance lands on index 0, and previous from 0 wraps
        // to the last index, 2.
        assertTrue(p.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, p.currentIndex());
        p.previous();
        assertEquals(2, p.currentIndex());
        // Automatic advance at the end with repeat off returns false and keeps the index, while a
        // manual advance wraps to 0.
        assertFalse(p.advance(Playlist.Advance.AUTOMATIC));   // OFF: stops at the end
        assertEquals(2, p.currentIndex());
        assertTrue(p.advance(Playlist.Advance.MANUAL));
        assertEquals(0, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the same index on an automatic advance, and ALL_TRACKS wraps from 2 back
        // to 0.
        assertTrue(p.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, p.currentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle order is c, a, b: from a (index 0) next is b (1), then it wraps to c (2), and
        // previous from c goes back to b.
        p.shuffledItems = new ArrayList<>(Arrays.asList(p.items.get(2), p.items.get(0), p.items.get(1)));
        p.advance(Playlist.Advance.MANUAL);
        assertEquals(1, p.currentIndex());
        p.advance(Playlist.Advance.MANUAL);
        assertEquals(2, p.currentIndex());
        p.previous();
        assertEquals(1, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(p.advance(Playlist.Advance.AUTOMATIC));   // b is last in shuffle order
        // An index past the end gives null rather than throwing.
        assertNull(p.itemAt(3));
    }

    @Test
    public void playlistFileRoundTripAndAge() throws Exception {
        host = new ServiceHost();
        Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
        try {
            // Loading a missing file throws FileNotFoundException and leaves the object not
            // usable.
            missing.load(host.app, "none.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            assertFalse(missing.isUsable());   // the manager reports NOT_LOADED, and the screen expands
        }

        Playlist saved = playlist("a", "b");
        saved.items.get(1).artist = "Someone";
        long before = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("p.json", 0))) {
            new Playlist.PlaylistFile(saved).writeTo(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "p.json");
        assertFalse(file.isUsable());
        // loadedAtMillis is stamped during the load, so it falls between the time taken before
        // writing and now.
        assertTrue(file.loadedAtMillis >= before && file.loadedAtMillis <= System.currentTimeMillis());
        Playlist loaded = new Playlist(file, host.app);
        assertEquals(saved.items, loaded.items);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals("Audio520251", loaded.folder);

        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        cancelled.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        cancelled.load(host.app, "p.json");
        assertTrue(cancelled.isUsable());

        // Sleeping 5 ms makes the file older than the 1 ms maximum age passed below, so the
        // manager reports STALE.
        Thread.sleep(5);
        host.app.startService(Audio520251_PlaylistManager.createLoadIntent(host.app, "p.json")
                .putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
        host.waitFor(() -> Audio520251_PlaylistManager.readStatus(host.app) == PlaylistStatus.STALE);
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpandedAndThePlayerFindsTheNewList() throws Exception {
        ActivityController<Audio520251> first = start();
        // The station is down for the first start, so only the plain rows are saved.
        host.waitFor(() -> events.contains("PLAYLIST_SAVED SAVED"));   // station down: the plain rows
        first.pause().stop().destroy();
        host.stopAll();
        // The station comes up before the second start, which still loads the saved file as FRESH.
        StationServer station = StationServer.start(8765, new File("stubs"));
        ActivityController<Audio520251> second;
        try {
            second = start();
            host.waitFor(() -> events.contains("PLAYLIST_LOADED FRESH"));
            Audio520251 screen = second.get();
            Menu menu = new MenuBuilder(screen);
            screen.onCreateOptionsMenu(menu);
            MenuItem refresh = menu.findItem(R.id.refresh);
            // Before the refresh there is no action view; the refresh sets one (the spinner) and
            // it is cleared once the expanded broadcast arrives.
            assertNull(refresh.getActionView());
            events.clear();
            assertTrue(screen.onOptionsItemSelected(refresh));
            assertNotNull(refresh.getActionView());
            host.waitFor(() -> events.stream().anyMatch(e -> e.startsWith("PLAYLIST_EXPANDED")));
            assertNull(refresh.getActionView());
        } finally {
            station.stop();
        }
        // A player started afresh, as a finished download's autoplay may start it, looks the list up by id.
        String id = Audio520251_PlaylistManager.getCurrentPlaylist().playlistId;
        second.pause().stop().destroy();
        host.stopAll();
        AudioService player = host.service(AudioService.class);
        // A service started afresh with only the playlist id is expected to find the expanded
        // list, four plain rows plus two.
        player.onStartCommand(new Intent(player.playAction()).putExtra("com.example.player.extra.PLAYLIST_ID", id), 0, 1);
        assertEquals(PLAIN.size() + 2, player.currentPlaylist().size());
    }

    @Test
    public void cancelIntentStopsAnExpansionWaitingOnTheStation() throws Exception {
        try (ServerSocket silent = new ServerSocket(8765)) {   // takes the .m3u request and never answers
            // The accept times out after 10 s, so a request that never comes fails the test
            // instead of hanging it.
            silent.setSoTimeout(10000);
            start();
            // The test waits for EXPANDING before accepting, so the cancel arrives while the .m3u
            // request is held open.
            host.waitFor(() -> Audio520251_PlaylistManager.readStatus(host.app) == PlaylistStatus.EXPANDING);
            try (Socket request = silent.accept()) {
                // The cancel action is built from the manager's action prefix and sent to the
                // manager service.
                host.app.startService(new Intent(Audio520251_PlaylistManager.actionPrefix() + "action.CANCEL", null,
                        host.app, Audio520251_PlaylistManager.class));
                host.waitFor(() -> Audio520251_PlaylistManager.readStatus(host.app) == PlaylistStatus.CANCELLED_EXPANDING);
            }
        }
    }
}
