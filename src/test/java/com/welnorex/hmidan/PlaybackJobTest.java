/*
 * Tests of playback through Audio520251 and AudioService inside a ServiceHost, with
 * ShadowMediaPlayer giving each source a fixed duration instead of decoding it. setUp registers
 * the assets by their place in the package, and launch registers every other playlist item once
 * the playlist is loaded. host.advance moves the clock so tracks reach their end, and tap and
 * click pump the main looper after a view click. The tests cover a row tap and the AutoPlayTrack
 * extra, failures on opening and during play, the controls, track end under each repeat mode,
 * shuffle and repeat surviving a relaunch of the screen, the row menu's player entries, and an
 * autoplay intent for a playlist the service has not loaded.
 */
package com.welnorex.hmidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** Playing a row, the controls and a track's end, shuffle and repeat, and AudioService's branches. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobTest {
    /**
     * The extra keys of the autoplay intent are built from this prefix, and it must match what
     * AudioService reads.
     */
    private static final String EXTRA = "com.example.player.extra.";
    private static final String TONE_E = "http://localhost:8765/tone_e.wav";
    private static final String STREAM = "http://localhost:8765/stream";
    private ServiceHost host;
    private AudioService service;
    private Audio520251 screen;

    /** As a device's decoder would: assets of 3 s, tone E 4 s, other addresses (the stream too) 2 s. */
    @Before
    public void setUp() throws IOException {
        // An asset is known by its place in the package, whichever descriptor opened it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Both assets get 3000 ms, so Tone A and Tone C end after three seconds of advanced time.
        for (String name : new String[] {"tone_a.wav", "tone_c.wav"}) {
            try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio520251/" + name)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                        new MediaInfo(3000, 0));
            }
        }
        host = new ServiceHost();
        // The service is looked up once per host and looked up again wherever a test builds a new
        // host.
        service = host.service(AudioService.class);
    }

    @Test
    public void j2TapPlaysTheRowAndAutoPlayTrackPlaysOnStart() {
        launch(new Intent());
        tap(2);
        assertEquals("Tone E", text(R.id.track_title));
        // Tone E's 4000 ms is shown in whole seconds, as 0:04.
        assertEquals("0:04", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // 2100 ms after the start the current time reads 0:02, and row 2 is marked active and
        // playing.
        host.advance(2100);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(row(2).isActivated());
        assertEquals("Playing", ((TextView) row(2).findViewById(R.id.playlist_row_state)).getText().toString());

        // Stopping all and building a new host gives a cold service, so AutoPlayTrack 1, Tone C,
        // starts from launch alone.
        host.stopAll();
        host = new ServiceHost();
        service = host.service(AudioService.class);
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void sourceThatCannotBeOpenedOrFailsShowsTheServiceError() {
        // Opening tone E throws, and the exception's message is expected in the title text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TONE_E), new IOException("connection refused"));
        launch(new Intent());
        // The stream's info only exists after launch, so the error can only be scheduled here: 500
        // ms into play, what 1 and -1004 show in the title.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(STREAM)).scheduleErrorAtOffset(500,
                MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        tap(2);
        assertEquals("Cannot play Tone E: connection refused", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        tap(3);
        assertEquals("Station", text(R.id.track_title));
        // 600 ms passes the 500 ms offset, so the scheduled error fires and the player falls back
        // to Stopped.
        host.advance(600);
        assertEquals("Cannot play Station: player error 1 (-1004)", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertEquals(AudioService.PlayerState.Stopped, service.currentPlaylist().playerState);
    }

    @Test
    public void j3PauseResumeSeekSkipStop() {
        launch(new Intent());
        tap(0);
        host.advance(1000);
        click(R.id.pause);
        assertTrue(shown(R.id.play));
        // The position is captured while paused; a further 1000 ms must leave it unchanged.
        int at = service.getPosition();
        host.advance(1000);
        assertEquals(at, service.getPosition());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertTrue(service.getPosition() >= at);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, to seek to
        // 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.pump();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        host.pump();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(shown(R.id.play));

        // With nothing playing only the selection moves.
        click(R.id.next);
        // Stop came on Tone A at index 0, so next only moves the selection to index 1 and loads no
        // track.
        assertEquals(1, service.currentPlaylist().currentIndex());
        assertFalse(service.hasTrack());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void j3TrackEndFollowsRepeatMode() {
        launch(new Intent());
        tap(2);
        // Tone E ends after 4000 ms; under the default repeat mode the end still moves on to the
        // next row, Station.
        host.advance(4100);
        assertEquals("Station", service.getTitle());
        assertTrue(service.isPlaying());
        int last = service.currentPlaylist().size() - 1;
        // The last row's 2000 ms end, with no repeat, stops playback and keeps the index on that
        // row.
        tap(last);
        host.advance(2100);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(last, service.currentPlaylist().currentIndex());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // Under ALL_TRACKS the same end wraps around to row 0, Tone A.
        tap(last);
        host.advance(2100);
        assertEquals("Tone A", service.getTitle());
        assertTrue(service.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // Under ONE_TRACK, Tone A's 3000 ms end restarts it at index 0, so the position is back
        // under 1000 ms.
        host.advance(3100);
        assertEquals(0, service.currentPlaylist().currentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void j4ShuffleAndRepeatReachServiceAndLastAcrossRestart() {
        launch(new Intent());
        // One click on the repeat indicator, starting from off, moves to ONE_TRACK, shown by the
        // toast and the repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Next follows the shuffle order in the service.
        Playlist list = service.currentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        tap(0);
        click(R.id.next);
        // The expected next item is found in shuffle order: the position of row 0's item in
        // shuffledItems plus one, wrapped by the list size.
        int after = list.shuffledItems.indexOf(list.itemAt(0)) + 1;
        assertEquals(list.shuffledItems.get(after % list.size()), service.currentItem());

        // The screen is relaunched against the same service, so the menu's checked entries must
        // come from the service's modes.
        launch(new Intent());
        Menu menu = new ContextMenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    /** The row menu's entries that act on the player: Play, Pause, Back to start (live and stored position), Stop. */
    @Test
    public void rowPlayPauseBackToStartAndStop() {
        launch(new Intent());
        host.chooseRowItem(screen, 0, "Play");
        assertTrue(service.isPlaying());
        host.advance(1500);
        host.chooseRowItem(screen, 0, "Pause");
        assertTrue(service.isPaused());
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A stored progress of 1500 ms is set for tone_a.wav, so Back to start can be checked to
        // clear both the live position and the stored one.
        cache.setProgress("tone_a.wav", 1500);
        host.chooseRowItem(screen, 0, "Back to start");
        assertEquals(0, service.getPosition());
        assertEquals(0, cache.getItem("tone_a.wav").progress);
        host.chooseRowItem(screen, 0, "Stop");
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    /** The download's autoplay intent, for a playlist the service does not know yet: loaded first. */
    @Test
    public void autoplayIntentLoadsItsPlaylistThenPlays() {
        launch(new Intent());
        // The playlist id is kept from the first service; after the host is rebuilt the new
        // service has no playlist loaded.
        String id = service.currentPlaylist().playlistId;
        host.stopAll();
        host = new ServiceHost();
        service = host.service(AudioService.class);

        // The load intent for the playlist file is sent as a PendingIntent, so the service can
        // load the list itself before it plays index 1, Tone C.
        Intent load = Audio520251_PlaylistManager.createLoadIntent(host.app, "Audio520251_playlist.json");
        host.app.startService(new Intent("com.example.player.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio520251_PlaylistManager.actionPrefix())
                .putExtra(EXTRA + "TITLE", "Tone C")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        host.waitFor(service::isPlaying);
        assertEquals("Tone C", service.getTitle());
        assertEquals(id, service.currentPlaylist().playlistId);
    }

    private void launch(Intent extras) {
        screen = host.launch(extras.setClass(host.app, Audio520251.class)).get();
        // Rows 0-3 are the plain entries; the station's .m3u adds more only if a station is up.
        host.waitFor(() -> (Audio520251_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED
                || Audio520251_PlaylistManager.readStatus(host.app) == PlaylistStatus.FRESH)
                && service.currentPlaylist() != null && service.currentPlaylist().size() >= 4);
        // Items without media info get one: tone E 4000 ms and every other address, the stream
        // included, 2000 ms; items that already have info are left as they are.
        for (AudioItem item : service.currentPlaylist().items) {
            DataSource source = DataSource.toDataSource(item.uri);
            if (!item.isAsset() && ShadowMediaPlayer.getMediaInfo(source) == null) {
                ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(TONE_E.equals(item.uri) ? 4000 : 2000, 0));
            }
        }
    }

    private View row(int index) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // The list is measured and laid out by hand so the RecyclerView creates its child rows;
        // 2000 px is tall enough for the rows the tests use.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        // Nothing is scrolled, so the child at index is the row at that position.
        return rows.getChildAt(index);
    }

    private void tap(int index) {
        row(index).performClick();
        host.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
