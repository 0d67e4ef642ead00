/*
 * Holds at most one MediaPlayer and a small state machine (Stopped, Preparing, Playing, Paused).
 * Every change goes through setState, which copies the state into the current playlist and
 * broadcasts it. onStartCommand passes commands to play, pause, stop or skip. Loading a track
 * always releases the old player first, and playback only begins in onPrepared. Requests that name
 * a playlist id are looked up in the static registry, or wait for the playlist manager's
 * PLAYLIST_LOADED broadcast. The player is created on the main thread, so its callbacks come back
 * there, like the commands and the receiver.
 */
package com.welnorex.hmidan;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Plays the tracks of a playlist with MediaPlayer. Clients bind it (the binder is a ServiceBinder)
 * to read its state and start it with the actions below. It reports through local broadcasts
 * "com.example.player.broadcast." STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.example.player.audio.action.";
    private static final String EXTRA = "com.example.player.extra.";
    private static final String BROADCAST = "com.example.player.broadcast.";

    /** Playlists by playlistId, for play requests that name their playlist (download autoplay). */
    private static final Map<String, Playlist> playlists = Collections.synchronizedMap(new HashMap<>());

    /** The track that START plays when auto start is on, and that PLAY plays without an index. */
    public int startIndex;

    /**
     * START is ignored unless setAutoStart(true) has been called.
     */
    private boolean autoStart;
    private Playlist playlist;
    /**
     * Keeps the mode set while there is no playlist, for getRepeatMode. setPlaylist doesn't copy
     * it into the new playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. It guards every call that needs a
     * prepared player: duration, position, seek and resume.
     */
    private boolean prepared;
    private AudioItem item;
    /**
     * At most one request waits; a newer one replaces it.
     */
    private Intent pendingAutoPlay;
    private LocalBroadcastManager broadcaster;

    /** Waits for the playlist manager's PLAYLIST_LOADED, then plays the pending autoplay request. */
    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first makes the receiver fire once per request. Passing mayLoad as
            // false means a playlist still missing after the load won't trigger another load.
            broadcaster.unregisterReceiver(this);
            Intent request = pendingAutoPlay;
            pendingAutoPlay = null;
            autoPlay(request, false);
        }
    };

    /** Registers a loaded playlist under its playlistId. */
    public static void addPlaylist(Playlist playlist) {
        playlists.put(playlist.playlistId, playlist);
    }

    /** An expanded playlist replaces the registered one of the same playlistId. */
    public static void updatePlaylist(Playlist playlist) {
        // replace does nothing when the id was never added.
        playlists.replace(playlist.playlistId, playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // A request carrying a playlist id is a download autoplay. Otherwise TRACK_INDEX picks the
        // track in the current playlist, and -1 when absent means startIndex.
        if (playAction().equals(action)) {
            if (intent.getStringExtra(EXTRA + "PLAYLIST_ID") != null) {
                autoPlay(intent, true);
            }
            else {
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            }
        }
        else if (pauseAction().equals(action)) {
            pause();
        }
        else if (stopAction().equals(action)) {
            stop();
        }
        else if (prevAction().equals(action) || nextAction().equals(action)) {
            // PREV and NEXT share one path; the flag picks the direction.
            skip(nextAction().equals(action));
        }
        else if ((ACTION + "START").equals(action) && autoStart) {
            play(startIndex);
        }

        // Not sticky, so if the process is killed the service isn't restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // LocalBroadcastManager does nothing when the receiver was never registered. stop then
        // releases the player and broadcasts Stopped.
        broadcaster.unregisterReceiver(loadReceiver);
        stop();
        super.onDestroy();
    }

    public String playAction() { return ACTION + "PLAY"; }

    public String pauseAction() { return ACTION + "PAUSE"; }

    public String stopAction() { return ACTION + "STOP"; }

    public String prevAction() { return ACTION + "PREV"; }

    public String nextAction() { return ACTION + "NEXT"; }

    public Playlist currentPlaylist() { return playlist; }

    /** The track last loaded; it stays after a stop. */
    public AudioItem currentItem() { return item; }

    public PlayerState getState() { return state; }

    public boolean isPlaying() { return state == PlayerState.Playing; }

    public boolean isPaused() { return state == PlayerState.Paused; }

    public boolean isPreparing() { return state == PlayerState.Preparing; }

    /** True while a track is loaded (preparing, playing or paused). */
    public boolean hasTrack() { return state != PlayerState.Stopped; }

    /**
     * hasTrack is checked first, so item is only read while a track is loaded.
     */
    public boolean isStreaming() { return hasTrack() && item.streamMode.isStream(); }

    /** The current track's title, or its address when it has none; "" without a track. */
    public String getTitle() {
        if (item == null) {
            return "";
        }

        // TextUtils.isEmpty treats a null title and "" alike.
        return TextUtils.isEmpty(item.title) ? item.uri : item.title;
    }

    /** Milliseconds, -1 when unknown (not prepared yet, or a live stream). */
    public int getDuration() { return prepared ? player.getDuration() : -1; }

    /** Milliseconds, -1 when no track is prepared. */
    public int getPosition() { return prepared ? player.getCurrentPosition() : -1; }

    public void setAutoStart(boolean autoStart) { this.autoStart = autoStart; }

    /**
     * With a playlist set, the playlist's own mode wins over the service's copy.
     */
    public Playlist.RepeatMode getRepeatMode() { return (playlist != null) ? playlist.repeatMode : repeatMode; }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** The playlist that PLAY, PREV and NEXT work on; its playerState follows the service's. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** Seeks the prepared track and reports the new position with POSITION_CHANGED. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The broadcast carries the requested position, not the one the player actually lands
            // on.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /**
     * Plays the track at index (startIndex when negative). The track already loaded goes on: a
     * paused one resumes, a playing one is not restarted.
     */
    private void play(int index) {
        // Example: PLAY without TRACK_INDEX arrives as -1 and plays startIndex.
        if (index < 0) {
            index = startIndex;
        }

        AudioItem next = (playlist != null) ? playlist.itemAt(index) : null;

        // equals compares every field, so the same address with changed metadata counts as another
        // track and is reloaded. A matching track that is playing or preparing is left alone.
        if (hasTrack() && next != null && next.equals(item)) {
            if (state == PlayerState.Paused) {
                if (prepared) {
                    player.start();
                }

                // Not prepared yet: onPrepared starts it.
                setState(prepared ? PlayerState.Playing : PlayerState.Preparing);
            }
        }
        else {
            load(index);
        }
    }

    /**
     * The autoplay request of a download names its playlist: the one held or registered under that
     * id plays; without one the request's load intent is sent and the track plays once the
     * playlist manager has loaded (and registered) the list.
     */
    private void autoPlay(Intent request, boolean mayLoad) {
        String id = request.getStringExtra(EXTRA + "PLAYLIST_ID");
        // The held playlist is used when its id matches, otherwise the registry's entry, which may
        // be null.
        Playlist found = (playlist != null && id.equals(playlist.playlistId)) ? playlist : playlists.get(id);

        if (found != null) {
            setPlaylist(found);
            // TRACK_INDEX defaults to startIndex. A TITLE, when given, can move the index to the
            // track with that title (see trackIndex).
            play(trackIndex(found, request.getIntExtra(EXTRA + "TRACK_INDEX", startIndex), request.getStringExtra(EXTRA + "TITLE")));
        }
        else if (mayLoad) {
            pendingAutoPlay = request;
            // The action is the request's PLAYLIST_MANAGER_PREFIX followed by
            // "broadcast.PLAYLIST_LOADED". Adding DEFAULT lets broadcasts that carry that category
            // match as well.
            IntentFilter filter = new IntentFilter(request.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Unregistering before registering keeps a single registration even when two autoplay
            // requests arrive before the list has loaded.
            broadcaster.unregisterReceiver(loadReceiver);
            broadcaster.registerReceiver(loadReceiver, filter);

            try {
                ((PendingIntent) request.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
            }
            catch (PendingIntent.CanceledException e) {
                // The load couldn't be requested, so the waiting receiver and the request are
                // dropped.
                broadcaster.unregisterReceiver(loadReceiver);
                pendingAutoPlay = null;
            }
        }
    }

    /** The index, unless a title is given and the track there has another: then the track with that title. */
    private static int trackIndex(Playlist list, int index, String title) {
        AudioItem at = list.itemAt(index);

        // Example: index 2 holds "B" but the title asked for is "C", found at index 5, so 5 is
        // returned. If no track is titled "C", the index comes back unchanged.
        if (title != null && (at == null || !title.equals(at.title))) {
            for (int i = 0; i < list.size(); i++) {
                if (title.equals(list.itemAt(i).title)) {
                    return i;
                }
            }
        }

        return index;
    }

    private void pause() {
        // Pausing while Stopped or already Paused does nothing.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
        else if (state == PlayerState.Preparing) {
            // onPrepared then leaves it paused.
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    /** PREV/NEXT in play order. While stopped only the current index moves. */
    private void skip(boolean forward) {
        // With no playlist, or an empty one, there is nothing to move through.
        if (playlist == null || playlist.size() == 0) {
            return;
        }

        if (forward) {
            // MANUAL marks a skip by the user; onCompletion passes AUTOMATIC instead.
            playlist.advance(Playlist.Advance.MANUAL);
        }
        else {
            playlist.previous();
        }

        if (state == PlayerState.Stopped) {
            // While stopped, the new index is announced and Stopped is broadcast again so
            // listeners refresh, but nothing is loaded.
            trackChanged(playlist.currentIndex());
            setState(PlayerState.Stopped);
        }
        else {
            // A paused track skips to one that starts playing, because load ends in Preparing and
            // onPrepared then starts it.
            load(playlist.currentIndex());
        }
    }

    /** Opens the track at index in a new MediaPlayer and prepares it; it starts in onPrepared. */
    private void load(int index) {
        AudioItem next = (playlist != null) ? playlist.itemAt(index) : null;

        // An index with no track leaves the current player as it is.
        if (next == null) {
            return;
        }

        // The old player is released first, so only one MediaPlayer ever exists. playlist can't be
        // null here, because next came from it.
        release();
        playlist.setCurrentIndex(index);
        item = next;
        trackChanged(index);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (next.isAsset()) {
                // MediaPlayer keeps its own copy of the descriptor, so it is closed right away.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + next.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            else {
                // Any other type is handed to MediaPlayer as a path or URL.
                player.setDataSource(next.uri);
            }
        }
        catch (IOException | RuntimeException e) {
            // A null message falls back to the exception's class name, for example
            // "SecurityException".
            fail(Objects.toString(e.getMessage(), e.getClass().getSimpleName()));
            return;
        }

        // Preparing is set before prepareAsync, so a pause that arrives before onPrepared is
        // recorded and respected.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;

        // If a pause came in while preparing, the state is Paused, and the prepared player waits
        // for the next PLAY.
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /** At a track's end the playlist moves on by its repeat mode; at the end of the list it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance reports whether another track follows under the repeat mode. If none does,
        // playback stops.
        if (playlist != null && playlist.advance(Playlist.Advance.AUTOMATIC)) {
            load(playlist.currentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_service_player_error, what, extra));
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    /** Stops, then reports the error; the Stopped broadcast goes first so the message stays shown. */
    private void fail(String detail) {
        String message = getString(R.string.audio_service_error, getTitle(), detail);

        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }

        // prepared is reset even when there was no player, so duration and position read -1 after
        // any release.
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;

        if (playlist != null) {
            playlist.playerState = newState;
        }

        // Every change is broadcast, even a repeat of the same state. PLAYER_TYPE is always 0 from
        // this service.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void trackChanged(int index) {
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
