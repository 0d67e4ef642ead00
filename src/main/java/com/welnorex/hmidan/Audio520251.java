/*
 * Runs a playlist screen: a RecyclerView of tracks plus a control bar bound to AudioService for
 * playback and to AudioCacheService for cache state. The list is built at once from resource
 * arrays or, when expandable, loaded or expanded by Audio520251_PlaylistManager, which replies by
 * local broadcast to PlaylistManagerReceiver. onStart binds the services and registers the
 * receivers, and onStop undoes all of it. In between, the connection callbacks and
 * AudioServiceReceiver keep seek bar, title and buttons in step, but only while the service plays
 * this list. A per-track context menu reaches sound setting behind permission round trips,
 * sharing, caching, playback commands and a track-info dialog fed by background loaders.
 */
package com.welnorex.hmidan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio520251 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Shared-preferences file read through getAppPreferences for the shuffle and repeat modes. It
     * is kept apart from getPreferences(MODE_PRIVATE), which holds the per-activity scroll
     * position and playback state written by savePlaybackState.
     */
    private static final String PREF_NAME = "com.example.player.AudioActivity";
    /**
     * Preference keys that store the enum name() of the repeat and shuffle modes. getRepeatMode
     * and getShuffleMode parse them back with valueOf, so renaming an enum constant makes a stored
     * value fail to parse.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. This one holds the
     * Parcelable trackInfoItem, which is written only while a track-info lookup is pending;
     * finding it on restore counts as a lookup in progress.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle keys for the refresh spinner request, the refresh menu entry, the expandable flag and
     * the title text, so a rotation keeps the toolbar and control bar as they were.
     */
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * File name handed to every playlist manager request (load, save, expand and the reload intent
     * built for download autoplay), so all of them work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio520251_playlist.json";

    /**
     * Key passed to parentChecker.isAllowed in isParentReachable.
     */
    private static final String PARENT_CHECKER_KEY = "material";

    /**
     * Sentinel for activityIndex. onCreate replaces it with the position of this class in
     * activity_000_classes, and it stays -1 when no entry matches.
     */
    private static final int ACTIVITY_INDEX_NOT_FOUND = -1;

    private static final String TRACKING_ACTIVITY_TITLE = "Audio";
    private static final String TRACKING_ACTIVITY_TYPE = "Audio";

    /**
     * 24 hours (86400000 ms = 24 × 60 × 60 × 1000). Passed as the age limit to loadPlaylist from
     * onCreate and onRestart; onCreate passes 0 instead while a track-info dialog is being
     * restored.
     */
    private static final long MAXIMUM_PLAYLIST_AGE_MS = 86400000L;

    /**
     * Request codes for the storage permission. They go to requestPermissions, come back in
     * onRequestPermissionsResult and are kept in permissionRequestCode across the write-settings
     * round trip. Each one selects the RingtoneManager sound type in setRingtoneWithPermission.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: the info dialog
     * itself, and the indeterminate progress dialog shown while its data loads.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onCreateTrackContextMenu adds each entry with one of these as its
     * group and the track index as its item id. onContextItemSelected switches on the group and
     * reads the index back from the item id.
     */
    private static final int TRACK_GROUP_RINGTONE = 1;
    private static final int TRACK_GROUP_NOTIFICATION_SOUND = 2;
    private static final int TRACK_GROUP_ALARM_SOUND = 3;
    private static final int TRACK_GROUP_SHARE = 4;
    private static final int TRACK_GROUP_TRACK_INFO = 6;
    /**
     * Groups from here on are dispatched by the inner switch of onContextItemSelected.
     */
    private static final int TRACK_GROUP_DOWNLOAD_START = 11;
    private static final int TRACK_GROUP_DOWNLOAD = 12;
    private static final int TRACK_GROUP_CANCEL = 13;
    private static final int TRACK_GROUP_PLAYLIST_PLAY = 14;
    private static final int TRACK_GROUP_PLAYLIST_PLAY_PAUSE = 15;
    private static final int TRACK_GROUP_PLAYLIST_PAUSE = 16;
    private static final int TRACK_GROUP_PLAYLIST_STOP = 17;
    private static final int TRACK_GROUP_PLAYLIST_SEEK_START = 18;
    private static final int TRACK_GROUP_DELETE = 19;

    private static boolean trackingEnabled = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen may be reached,
     * keyed by PARENT_CHECKER_KEY.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    int activityIndex = ACTIVITY_INDEX_NOT_FOUND; // index into activity_000_classes array.
    /**
     * volatile, so a value written on one thread is seen by the others. Restored from saved state
     * in onCreate. isNewHtml treats a stream uri equal to it as already failed, and
     * onPrepareDialog then shows empty metadata instead of starting another fetch.
     */
    volatile String lastBadHtml;
    /**
     * The list shown in the RecyclerView. It is null until onCreate builds it or the playlist
     * manager reports a load or expansion. It is replaced by the service's own instance when
     * onServiceConnected finds that both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Pending ringtone request, kept across the confirm dialog, the permission prompt and the
     * write-settings screen; -1 in both means nothing is pending. Callers pass the track index as
     * the ringtone type, so permissionRingtoneType holds a track index that later reaches
     * setRingtoneOrSound as its first argument.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;

    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int defaultIconColor = 0xdfffffff; // initial color before theme colors known
    private int tintedIconColor = 0xdfffffff; // color for tinted icons, like shuffle and repeat.
    private String statusText; // last text shown in the track title view.

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * and onStop leave it as it is.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound tracks a live binding. serviceBindRequested stops onStart and playTrack from
     * calling bindService a second time while a bind is still waiting for onServiceConnected.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Cache service binding. cacheSyncTask is the reconciliation pass started when the binding
     * comes up and cancelled in onStop.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheListener connectionHelper;
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
     * scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog, kept in fields so onSaveInstanceState can store it and the
     * dialog can be rebuilt after a rotation. trackInfoItem is the item whose info is being
     * fetched and trackInfoLoader is the task fetching it; both are null when no lookup runs.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoLoader;

    /**
     * playlistExpandable says the list comes through the playlist manager rather than straight
     * from resources. autoPlayTrack comes from the AutoPlayTrack intent extra, with -1 meaning
     * none. It and autoPlayPending are consumed by whichever can play first, onServiceConnected or
     * refreshPlaylistAdapter.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them. shareMenuVisible controls the toolbar share action in
     * onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Blinks the elapsed-time text while paused. Each run flips currentTimeView between visible
     * and invisible, so two runs make one full blink. startBlinking and stopProgressTicker start
     * and stop it.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, so work posted to it runs on that thread's
     * looper. The track-info callbacks use it to change dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Copies the service position into the seek bar and the elapsed time. It then re-posts itself
     * every 1000 ms for as long as the service reports playing, so the ticking ends by itself once
     * playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Built in onCreate. savePlaybackState reads the first fully visible row from layoutManager,
     * and refreshPlaylistAdapter scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    /**
     * Control bar background colour received in onToolbarSwatchReady.
     */
    private int swatchColor;

    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * that the refresh spinner was asked for before the menu existed, so onCreateOptionsMenu can
     * show it. refreshMenuItem is the item the spinner is attached to, or null.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * True while the track-info dialog is up; its OK and cancel handlers set it false. It is saved
     * with the instance state and used in onCreate to choose the age limit for loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * Player binding. On connect it reconciles this screen's playlist with the one the service
     * holds, then runs any pending autoplay, because both need a live service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. get() may return null, and every use
            // below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();

            serviceBound = true;

            // Refreshed before the playlist reconciliation, so the controls reflect whatever the
            // service is already doing.
            updatePlayerControls();

            // A service paused on this list needs the blinking time display, which a freshly bound
            // activity would not otherwise start.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.currentPlaylist();

                // A service with no list gets this one, with autoStart off so that handing it over
                // does not start playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // refresh adapter so the current item gets painted highlighted.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An explicit AutoPlayTrack wins over autoPlayPending, which plays track 0. Both
                // are cleared so the autoplay happens once, not on every reconnect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode icons are drawn from the stored preferences, not from what the service
            // reported.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Cache binding. On connect it points the service at the shared cache file, merges this
     * screen's own cache file into it, then starts CacheSyncTask to reconcile cache entries with
     * the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();

            cacheServiceBound = true;

            // switch the service over to the shared cache file, saving the one it had open.
            // This is the one cache file all screens share. Nothing changes when the service
            // already has it open.
            String mainCacheFilename = "audio_cache.dat";

            // There are three cases. With no cache map loaded, the shared file is simply opened.
            // With a map loaded but no current file name, the shared file is opened with the flag
            // set to true. With a different file open, that file is saved and released first so
            // its entries are kept, then the shared file is opened.
            if (mainCacheFilename.length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!mainCacheFilename.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.setCurrentFile(mainCacheFilename, true);
                        }
                        else {
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.releaseCache(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(mainCacheFilename, false);
                        }
                    }
                }
                else {
                    audioCacheService.setCurrentFile(mainCacheFilename, false);
                }
            }

            // merge this activity's own cache file into the shared one.
            // This screen's own cache file. It is handed to AudioCacheLoader with MERGE_AND_DELETE
            // set.
            String activityCacheFilename = "Audio520251_cache.dat";

            // The merge runs only when this screen's file is not marked missing and is not already
            // the open file, so the shared file is never merged into itself.
            if (activityCacheFilename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(audioCacheService.currentFilename)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.app.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // The task gets the activity through its field rather than a constructor argument;
            // onStop cancels it through cacheSyncTask.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio520251.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            connectionHelper = null;
        }
    };

    /**
     * Builds share text: the title, then album, artist and year in brackets, comma-separated and
     * skipping any that are empty, then the uri when the item is playable. For title "Song", no
     * album, artist "Band" and year "1999" the text is "Song (Band, 1999)", followed by a space
     * and the uri if playable. With no title only the uri is used, and a null item gives "". The
     * result is always formatted through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                nowPlayingText = audioItem.title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText += " (";

                    if (haveAlbum) {
                        nowPlayingText += album;

                        if (haveArtist) {
                            nowPlayingText += ", " + artist;
                        }

                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        nowPlayingText += artist;

                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (audioItem.isPlayable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: { resourceId = R.string.ringtone; break; }
            case RingtoneManager.TYPE_NOTIFICATION: { resourceId = R.string.notification_sound; break; }
            case RingtoneManager.TYPE_ALARM: { resourceId = R.string.alarm_sound; break; }
            default: { throw new IllegalArgumentException("Invalid type: " + ringtoneType); }
        }

        return getString(resourceId);
    }

    /**
     * First step before setting a sound: the storage write permission. The pending request is
     * stored so the dialog and permission callbacks can finish it. With the permission missing,
     * either a rationale dialog (OK asks, cancel or back drops the request) or the system prompt
     * is shown, and the outcome arrives in onRequestPermissionsResult under requestCode. With it
     * granted, requestCode picks the sound type and the sound is set at once; ringtoneType carries
     * the track index here.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored request code, which is the one this
                                        // dialog was opened for.
                                        ActivityCompat.requestPermissions(Audio520251.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Codes other than the three request codes do nothing, but the pending request is
            // cleared either way.
            switch(requestCode) {
                case PERMISSION_REQUEST_RINGTONE: { setRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_RINGTONE); break; }
                case PERMISSION_REQUEST_NOTIFICATION: { setRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION); break; }
                case PERMISSION_REQUEST_ALARM: { setRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_ALARM); break; }
                default: { break; }
            }

            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }

    /**
     * Runs these checks in order: external storage mounted, a playlist present, a valid index, the
     * item not a live stream, and for the ringtone type a phone on the device. Each failure gives
     * a long toast. Passing all of them hands the item, its folder and the type to
     * SetRingtoneService, which does the writing.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.itemAt(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.streamMode.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.player.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.example.player.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.player.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
     * true. From API 23 on it reflects Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE. A missing TelephonyManager also counts as a
     * phone, so the ringtone entry is hidden only when the device reports it has none.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing the given age
     * limit. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver; the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.example.player.Audio520251.PlaylistManager.action.LOAD", null, this, Audio520251_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(intent);
    }

    /**
     * From Android 6.0 on, setting a sound also needs the write-settings grant, which only the
     * system settings screen can give. The pending request is stored first. OK opens that screen
     * for this package with request code 50, and onActivityResult, matching on 50, resumes with
     * the storage permission step. Negative or cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:" + getPackageName()));

                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * The same click listener serves both buttons, so it must tell them apart by the which
     * argument. The cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up lazily and caches it. Unlike trackTitleView, this cache survives onStop,
     * and the text is set only when the layout has the view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, used for the total duration text.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * stores the mode name and shows the optional toast. Switching to SHUFFLE reshuffles the local
     * list first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.currentPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;

                // reuse the local shuffle order so both lists play in the same order.
                if (playlist != null && playlist.shuffledItems != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                    copied = true;
                }

                // Reached when there is no local order or the sizes differ, for example 10 local
                // items against 12 in the service list; the service list then gets its own
                // independent shuffle.
                if (!copied) {
                    servicePlaylist.reshuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit applies the change before returning, so getShuffleMode sees the new value
                // at once.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service first, then on the local list, then the icon and the stored
     * preference. Unlike shuffle, there is no per-list order to copy.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and any other value show the shuffle drawable in the tinted colour. SHUFFLE keeps
     * the current drawable and switches it to the default colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the repeat drawable tinted. ONE_TRACK shows the repeat-one drawable and ALL_TRACKS
     * the repeat drawable, both in the default colour. Any other value falls back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch(repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads both modes from preferences, so the icons follow the stored choice even before a
     * playlist exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio520251_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TRACKING_ACTIVITY_TYPE;
    }

    /**
     * Gives "audio_event": the tracking title lower-cased, plus "_event".
     */
    private static String getEventName() {
        return (TRACKING_ACTIVITY_TITLE.toLowerCase() + "_" + "event");
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState can store it
     * and updatePlayerControls can check whether the no_track text is showing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the local cursor, then reads the item through the adapter's playlist, which may be the
     * service's instance after onServiceConnected. Without an adapter, an item or a service,
     * nothing more happens. Otherwise the service gets this list with autoStart off and a play
     * intent carrying the index. If the service is not bound yet, the same intent is used to bind,
     * and the control refresh waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.itemAt(trackIndex) : null) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Play is sent with startService rather than as a method call, so the command also
            // starts the service if it is not running.
            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.player.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null; // force update

            // serviceBindRequested keeps onStart from binding a second time before this bind
            // connects.
            if (!serviceBound) {
                serviceBindRequested = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerControls();
        }
    }

    /**
     * Saves the track-info state and toolbar flags so onCreate can rebuild them. The pending item
     * is written only while a lookup runs, and the scroll offset only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured from the live view only here, so it reflects the dialog at
        // the moment of saving.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * All restoration happens in onCreate, from the same Bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's private preferences;
     * RecyclerView.NO_POSITION, returned for an empty or unsettled list, becomes 0. The player
     * state name and current index are added when a playlist exists. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's current list is the same playlist as this screen's. Most UI
     * updates check it, so playback started from another list does not drive these controls.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.currentPlaylist()));
    }

    /**
     * False without a cache service or a non-empty file name, the path of the cached file.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(filename).exists();
    }

    /**
     * Null is never new; any other value counts as new unless it equals the last failed one.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this list, the bar is enabled with the duration as maximum, and the title is replaced
     * only when none is shown yet or it shows no_track, so a now-playing text from a broadcast is
     * kept. Otherwise everything resets to 0:00 and no_track. The seek bar is looked up again on
     * each call because onStop drops it.
     */
    private void updatePlayerControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack nulls trackTitleView, which makes this test pass and forces the
                    // service title in.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();

                    // A duration of -1 shows 0:00.
                    setTotalTimeText((total != -1) ? TimeFormatter.format(total) : "0:00");

                    // Restarts the once-a-second ticker; progressRunnable keeps itself going only
                    // while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. Only user drags seek, and only while
                // this list is the one playing; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // This list is not the one playing: seeking is disabled, the play button shows,
                // the texts reset, the pause blink stops and the rows are redrawn so no track
                // stays highlighted.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopProgressTicker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reset used when the service stops. Unlike updatePlayerControls, it leaves the bar enabled
     * and the total time as it was.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Fills the dialog fields. Metadata that is non-null and is not the same object as
     * StreamMetadata.empty() adds two things: the now-playing text under the title after a blank
     * line, and five status lines (online state, current listeners out of the limit, peak, unique
     * listeners and bitrate). Artist, album and year are always cleared, so onPrepareDialog hides
     * those sections.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcast;

        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            trackInfoTitle = (metadata.getNowPlaying().length() > 0) ? audioItem.title + newline + newline + metadata.getNowPlaying() : audioItem.title;
            shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Runs when a loader reports. The loader and pending item are cleared at once, so
     * onSaveInstanceState stops saving a lookup. The dialog swap itself is posted to uiHandler:
     * drop the progress dialog, fill the fields, start at the top and show the info dialog.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoLoader = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog also discards the managed progress dialog, so the next lookup
                    // creates a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(audioItem, metadata);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // brings the new playlist in line with what the service is currently playing.
    private void syncPlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing changes. When the service has no list yet, the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.currentPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareSync();

                // PlaylistManagerReceiver assigns playlist before calling here, so current is
                // normally the new list itself. The field comparison below then tells whether the
                // service already holds equal data.
                Playlist current = playlist;
                boolean same = true;

                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equals(servicePlaylist.key, current.key) || !ObjectUtils.equals(servicePlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.equals(servicePlaylist.className, current.className) || !ObjectUtils.equals(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equals(servicePlaylist.source, current.source)
                                || !ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equals(servicePlaylist.type, current.type)
                                || !ObjectUtils.equals(servicePlaylist.items, current.items) || !ObjectUtils.equals(servicePlaylist.shuffledItems, current.shuffledItems)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }

                // Equal lists need no index work. Otherwise the service list must at least be the
                // same playlist as the new one; if it is not, the method returns without touching
                // the service.
                if (!same) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Index lookup: keep the service's index if it still points at the service's
                    // current item; otherwise search the new list for that item, first by equals
                    // and then by uri ignoring case. For a current uri "a.mp3" with "A.MP3" at
                    // position 2 of the new list, the equals pass may find nothing, but the uri
                    // pass finds 2. No match leaves -1, which isValidIndex rejects.
                    int index = servicePlaylist.currentIndex();

                    found: {
                        if (index == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(index), audioService.currentItem())) {
                            AudioItem currentItem = audioService.currentItem();

                            if (currentItem != null) {
                                search: {
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();

                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                // Leaves the search block with index at the match,
                                                // which skips both the reset to -1 and the uri pass.
                                                break search;
                                            }
                                        }
                                    }

                                    index = -1;
                                }

                                if (index == -1) {
                                    String uri = currentItem.uri;

                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();

                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                // Leaves the whole lookup with index at the uri
                                                // match.
                                                break found;
                                            }
                                        }

                                        index = -1;
                                    }
                                    else {
                                        index = -1;
                                    }
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's player state whether or not the index
                // changed.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the player's local broadcasts, registered in onStart. Every broadcast is ignored
     * unless the service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.example.player.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateText = intent.getStringExtra("com.example.player.extra.STATE");

                // valueOf throws on a missing or unknown state name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateText);

                switch(playerState) {
                    // Preparing shows the pause button and a zeroed bar before any audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopProgressTicker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }
                    // Stopped resets the bar and clears the title, unless the title already reads
                    // no_track.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressTicker();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // Playing refreshes everything, which also restarts the progress ticker, and
                    // ends any pause blink.
                    case Playing: {
                        updatePlayerControls();

                        updatePlayPauseButtons(true);
                        stopProgressTicker();

                        break;
                    }
                    // Paused starts blinking the elapsed time; startBlinking ignores repeated
                    // calls.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are redrawn after every state change so the highlight follows the playing
                // row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.player.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.example.player.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows no_track. A real text is blanked instead when the
                // service is stopped and the title already shows something other than no_track.
                String nowPlayingText = intent.getStringExtra("com.example.player.extra.NOW_PLAYING_TEXT");
                String titleText = nowPlayingText;

                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }
                else {
                    titleText = getString(R.string.no_track);
                }

                setTrackTitle(titleText);
            }
            else if ("com.example.player.broadcast.ERROR".equals(action)) {
                // The message stays in the title line until the next title update; a missing
                // message is ignored.
                String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.example.player.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.player.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED install the list the manager
     * holds. NOT_LOADED starts an expansion from resources. ERROR with ERROR_EXPANDING only stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.player.Audio520251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced. It is true when the service has no list
                // or holds the same playlist as the old one, and in that case the new list is
                // handed to the service below.
                boolean isPlayingFromPlaylist = (audioService != null && (audioService.currentPlaylist() == null || audioService.currentPlaylist().isSamePlaylist(playlist)));
                // Stored modes override whatever came from the file, so the current choice in
                // preferences wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio520251_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    // Saving writes the list back with the stored modes applied.
                    savePlaylist();

                    if (isPlayingFromPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.example.player.Audio520251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.example.player.Audio520251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install as LOADED, without the save and the control refresh; the expand
                // request already asked the manager to save.
                boolean isPlayingFromPlaylist = (audioService != null && (audioService.currentPlaylist() == null || audioService.currentPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio520251_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    if (isPlayingFromPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no list came back, so the spinner stops after every expansion
                // reply.
                hideRefreshAction();
            }
            else if ("com.example.player.Audio520251.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws on an unknown status name. Statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch(status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with storage and the
     * player. Kept entries whose file is gone lose keep. DOWNLOADED entries gain keep if the file
     * exists, and otherwise fall back to NONE. With a service, queued items are downloaded when
     * auto-download is on, PLAYING or STREAMING marks on other items become STOPPED, and the
     * current item gets PLAYING, STREAMING or PAUSED. Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio520251 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only media still counts, since this pass only checks whether cached files
                // exist.
                boolean isStorageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    // When another list is playing, currentItem is AudioItem.empty() and
                    // isPlayingFromPlaylist is false, so no item here is treated as current.
                    boolean isPlayingFromPlaylist = (activity.playlist.isSamePlaylist(activity.audioService.currentPlaylist()));
                    AudioItem currentItem = ((isPlayingFromPlaylist) ? activity.audioService.currentItem() : AudioItem.empty());
                    int size = activity.playlist.size();

                    // isCancelled is checked on each item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Uris are compared after normalizeUri and ignoring case; a null uri
                            // on either side never matches.
                            boolean matchesCurrent = (currentItem != null && audioItem.uri != null && currentItem.uri != null) ? AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)) : false;

                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A kept entry whose file is missing, or whose storage is
                                // unavailable, loses its keep flag.
                                if (cacheItem.keep) {
                                    if (!(isStorageAvailable && activity.cacheFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A finished download is kept when its file exists; otherwise
                                    // its status falls back to NONE.
                                    if (isStorageAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setKeep(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Only cacheable, non-stream items are downloaded, the same
                                // conditions the context-menu download entries use.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.streamMode.isStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isPlayingFromPlaylist || !matchesCurrent)) {
                                    // A PLAYING or STREAMING mark on an item that is not the
                                    // current one of this list is reset to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the mark
                            // as it is.
                            if (isPlayingFromPlaylist && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(uri, (activity.audioService.isStreaming()) ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the storage half of the reconciliation runs.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.keep) {
                                    if (!(isStorageAvailable && activity.cacheFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (isStorageAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setKeep(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground always returns a Boolean, so this unboxing never meets null.
            Boolean changed = (Boolean) o;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running flag keeps repeated Paused events from stacking extra posts of the blink
     * runnable.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Stops the blink timer, not progressRunnable, and leaves the time visible. Nothing happens
     * before currentTimeView has been looked up.
     */
    private void stopProgressTicker() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, then scrolls to
     * the saved listIndex. Pending auto-play runs here only when the service is not playing.
     * autoPlayTrack is cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Autoplay here needs both a list and a service; without a service, onServiceConnected
        // runs the pending autoplay later. The test lets playback start when the service is not
        // playing, or is paused on another list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingFromPlaylist = (playlist.isSamePlaylist(audioService.currentPlaylist()));

                if (!audioService.isPlaying() || (audioService.isPaused() && !isPlayingFromPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Without a pending autoplay there is nothing to do, and autoPlayPending stays as
                // it is.
                if (!autoPlayPending) {
                    return;
                }

                boolean isPlayingFromPlaylist = (playlist.isSamePlaylist(audioService.currentPlaylist()));

                if (!audioService.isPlaying() || (audioService.isPaused() && !isPlayingFromPlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * MODE_PRIVATE preferences file named by PREF_NAME.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    /**
     * Uses the stored mode, defaulting to OFF when nothing is stored; valueOf throws if a stored
     * name no longer matches a constant. The playlist, service and OFF fallbacks apply only if no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Called by the adapter when a row is tapped. Negative indices, such as
     * RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) { return; }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Binds the player with the START action and player type 0, unless it is bound or a bind is
     * pending. It also binds the cache service and registers the three local receivers, each only
     * if not already registered. The closing refresh uses whatever audioService holds now;
     * onServiceConnected refreshes again once the binding connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.example.player.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent("com.example.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.broadcast.STATE_CHANGED");
            filter.addAction("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.player.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.player.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.player.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this process.
                // broadcastManager is set in onCreate, which runs before onStart.
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.player.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.Audio520251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.player.Audio520251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.player.Audio520251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.player.Audio520251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.player.Audio520251.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    /**
     * A colour of -1 means none was found, and the bar background is left alone. headerColor goes
     * to applyThemeColors, where -1 means derive the icon colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int headerColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout linearLayout = findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(headerColor);
    }

    /**
     * Picks the icon colour: the given one, or the contrast colour of the toolbar theme when -1
     * (without a toolbar theme the previous default stays). It derives the tinted colour from the
     * theme. Play, pause, previous, next and the time and title texts get the default colour, and
     * shuffle and repeat get the tinted one; updateShuffleIcon and updateRepeatIcon later recolour
     * those two by mode.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeResource != 0) {
                iconColor = ThemeUtils.contrast(ThemeUtils.themeResource(this, themeResource));
                defaultIconColor = iconColor;
            }
        }
        else {
            defaultIconColor = iconColor;
        }

        // Without a toolbar theme, the tinted colour equals the default one.
        tintedIconColor = defaultIconColor;

        int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeResource != 0) {
            tintedIconColor = ThemeUtils.tint(ThemeUtils.themeResource(this, themeResource), defaultIconColor);
        }

        ImageView playView = findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = findViewById(R.id.track_title);

        if (trackTitleText != null) {
            trackTitleText.setTextColor(defaultIconColor);
        }

        TextView currentTimeText = findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(defaultIconColor);
        }

        ImageView prevView = findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(tintedIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(tintedIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(defaultIconColor);
        }
    }

    /**
     * Starts a fresh expansion by the playlist manager. The list seeded here carries only key,
     * source, modes and class name; the tracks go as resource array ids in the intent. The manager
     * saves the result and answers with PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.player.Audio520251.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio520251_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio520251/playlist_959761_828981_520251";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio520251_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio520251_track_files);
        intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio520251_track_titles);
        intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio520251_track_descriptions);
        intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio520251_track_types);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The intent carries only the file name, so the playlist itself is passed through
     * Audio520251_PlaylistManager.setCurrentPlaylist, which must happen before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.player.Audio520251.PlaylistManager.action.SAVE", null, this, Audio520251_PlaylistManager.class);

        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio520251_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Swaps the refresh item for a progress view. Before the options menu exists, the request is
     * stored in startProgressWhenReady and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        boolean menuNotReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            menuNotReady = false;
        }

        startProgressWhenReady = menuNotReady;
    }

    /**
     * Also clears the stored request, so a later menu creation does not show the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the background with an expandable list, an EXPANDED status leads to a fresh
     * expansion and a SAVED status to reloading the file with the 24-hour limit. Any other status
     * does nothing, and lists built from resources need nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio520251_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAXIMUM_PLAYLIST_AGE_MS);
            }
        }
    }

    /**
     * Saving on pause keeps the scroll position in preferences before the screen goes to the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving, cancels
     * the cache sync, unbinds both services and unregisters the receivers. It drops the seek bar
     * and title views so they are looked up again, and hides the spinner, which also clears the
     * pending-spinner flag.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio520251_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes. Repeat
     * modes other than ONE_TRACK and ALL_TRACKS check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch(repeatMode) {
                    case ONE_TRACK: { menuId = R.id.repeat_mode_single; break; }
                    case ALL_TRACKS: { menuId = R.id.repeat_mode_all; break; }
                    default: { break; }
                }

                item = subMenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When visible, share is forced into the toolbar with its icon; otherwise it is removed. The
     * refresh item stays only for expandable lists and is remembered so the spinner can be
     * attached, and a spinner asked for earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles toolbar and overflow actions; anything left unhandled goes to the base activity. The
     * shuffle entries leave handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch(id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll position before the list is rebuilt, so refreshPlaylistAdapter can
            // return to it.
            case R.id.refresh: {
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat entries act only with a playlist loaded; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Share text comes from the first source that applies. If the service has a track: its
            // title (unless it is no_track) plus the uri of a playable item. Otherwise, the local
            // current item through buildNowPlayingText. If the text is still empty, the activity
            // title is used. It is sent as plain text through ACTION_SEND.
            case R.id.share: {
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.currentItem();

                    if (audioItem != null && audioItem.isPlayable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.currentItem());
                }

                if (nowPlayingText.length() == 0) {
                    // ActivityTitles receives activityIndex, which is -1 when onCreate found no
                    // matching class.
                    String activityName = ActivityTitles.get(this, activityIndex);

                    nowPlayingText = getString(R.string.listening_to, activityName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);

                handled = true;

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;

                break;
            }
            default: {
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views, works out where the playlist comes from and restores saved state.
     * broadcastManager must be set here because onStart registers the receivers through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio520251_activity_title);

        // The control bar is a ViewStub inflated with the music_controls layout; NO_ID keeps the
        // inflated layout's own id.
        ViewStub musicStub = findViewById(R.id.music_controls);

        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);

            View musicControls = musicStub.inflate();

            if (musicControls == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Create the Recycler View
        recyclerView = findViewById(R.id.recycler);

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // which saves layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Finds this class among the configured activity class names by prefixing each entry with
        // the app package and a dot. With package "com.welnorex.hmidan" and an entry
        // "Audio520251", the full name "com.welnorex.hmidan.Audio520251" matches, and that entry's
        // position becomes activityIndex.
        if (activityIndex == ACTIVITY_INDEX_NOT_FOUND) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String packageName = getPackageName() + ".";

            for (int i = 0, n = classNames.length; i < n; i++) {
                if (className.equals(packageName + classNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean gettingTrackInfo = false;

        // gettingTrackInfo ends up true if the info dialog was showing or a lookup was pending; it
        // only affects the load age below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            // The saved title is shown straight away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack in the launching intent asks for a track to start; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // While the manager reports that it is loading, no new request is sent, and the pending
        // one answers through PlaylistManagerReceiver. Otherwise the playlist source is decided
        // now.
        if (!Audio520251_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // An age limit of 0 is passed while the track-info dialog is showing or loading;
                // otherwise the limit is 24 hours.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? MAXIMUM_PLAYLIST_AGE_MS : 0L);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays, so
                // it is in the adapter before onCreate returns.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio520251/playlist_959761_828981_520251";
                expander.type = Playlist.PlaylistExpander.Type.RESOURCES;
                Resources resources = getResources();

                expander.setTracks(
                        resources.getStringArray(R.array.Audio520251_track_files),
                        resources.getStringArray(R.array.Audio520251_track_titles),
                        resources.getStringArray(R.array.Audio520251_track_descriptions),
                        resources.getStringArray(R.array.Audio520251_track_types));
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // Only a fresh start reads the expandable flag here; after a rotation the saved flags
            // stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // An expansion that is already running gets its spinner back.
            if (Audio520251_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1); // initializes defaults.
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info lookup, then drops the loader, pending item and service
     * references.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The item id carries the track index set in onCreateTrackContextMenu, and the group picks the
     * action; an id of -1 belongs to the base class. Groups below 11 are handled in the outer
     * switch and the rest in the inner one. break outer leaves both switches and reaches the final
     * return true; a plain break in the inner switch reaches the return true placed after it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        if (groupId != TRACK_GROUP_TRACK_INFO) {
            Intent intent = null;

            outer:
            switch (groupId) {
                // Sound entries: with write-settings allowed, go straight to the storage
                // permission step; otherwise ask for write settings first. Both paths store the
                // request and finish later, in a callback.
                case TRACK_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                            return true;
                        }

                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        return true;
                    }

                    break;
                }

                case TRACK_GROUP_NOTIFICATION_SOUND: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                            return true;
                        }

                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        return true;
                    }

                    break;
                }

                case TRACK_GROUP_ALARM_SOUND: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                            return true;
                        }

                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                        return true;
                    }

                    break;
                }

                // Builds share text for the chosen row. A missing list or item gives an error
                // toast and no share.
                case TRACK_GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(trackIndex);

                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    String activityName = ActivityTitles.get(this, activityIndex);

                                    nowPlayingText = getString(R.string.listening_to, activityName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }

                    break;
                }

                default: {
                    switch (groupId) {
                        // Download then play: a PendingIntent for AudioService's PLAY action is
                        // handed to the download. It carries the index, player type, playlist id,
                        // manager prefix and title, plus a nested PendingIntent that reloads the
                        // playlist file.
                        case TRACK_GROUP_DOWNLOAD_START: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.itemAt(trackIndex);

                                if (audioItem != null && audioItem.isCacheable() && !audioItem.streamMode.isStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // NotificationIds.next(). A PendingIntent that matches an
                                    // existing one in request code and intent, extras aside,
                                    // resolves to that existing one, so distinct codes keep each
                                    // set of extras.
                                    int requestId = NotificationIds.next();
                                    String title = audioItem.title;

                                    Intent autoplayIntent = new Intent("com.example.player.audio.action.PLAY", null, this, AudioService.class);

                                    autoplayIntent.putExtra("com.example.player.extra.TRACK_INDEX", trackIndex);
                                    autoplayIntent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);

                                    if (playlist != null) {
                                        autoplayIntent.putExtra("com.example.player.extra.PLAYLIST_ID", playlist.playlistId);
                                    }

                                    autoplayIntent.putExtra("com.example.player.extra.PLAYLIST_MANAGER_PREFIX", Audio520251_PlaylistManager.actionPrefix());

                                    if (title != null && !title.isEmpty()) {
                                        autoplayIntent.putExtra("com.example.player.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Audio520251_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                                    autoplayIntent.putExtra("com.example.player.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, NotificationIds.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                                    PendingIntent resultIntent = PendingIntent.getService(this, requestId, autoplayIntent, PendingIntent.FLAG_IMMUTABLE);

                                    if (resultIntent != null) {
                                        // With the cache service bound, the download starts
                                        // directly; otherwise a DOWNLOAD intent starts the service
                                        // with the same autoplay PendingIntent.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(audioItem.uri, false, true, resultIntent);
                                            break;
                                        }

                                        Intent downloadIntent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        downloadIntent.putExtra("com.example.app.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", resultIntent);

                                        startService(downloadIntent);
                                        break;
                                    }

                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }

                            break outer;
                        }

                        // Plain download without autoplay: direct when the cache service is bound,
                        // otherwise through a DOWNLOAD intent.
                        case TRACK_GROUP_DOWNLOAD: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.itemAt(trackIndex);

                                if (audioItem != null && audioItem.isCacheable() && !audioItem.streamMode.isStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri);
                                        return true;
                                    }

                                    Intent downloadIntent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.example.app.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", false);

                                    startService(downloadIntent);
                                    return true;
                                }
                            }

                            break outer;
                        }

                        case TRACK_GROUP_CANCEL: {
                            if (playlist != null && audioCacheService != null) {
                                AudioItem audioItem = playlist.itemAt(trackIndex);

                                if (audioItem != null) {
                                    String uri = audioItem.uri;

                                    if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                        CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);

                                        // only queued or running downloads can be cancelled.
                                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                            // The cancel goes to FileDownloader with the uri, a
                                            // timestamp and the open cache file name.
                                            Intent cancelIntent = new Intent("com.example.app.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);

                                            cancelIntent.putExtra("com.example.app.extra.FROM_URI", uri);
                                            cancelIntent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                                            cancelIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);

                                            audioCacheService.startService(cancelIntent);
                                            return true;
                                        }
                                    }
                                }
                            }

                            break outer;
                        }

                        // Play and play/pause both just call playTrack.
                        case TRACK_GROUP_PLAYLIST_PLAY:
                        case TRACK_GROUP_PLAYLIST_PLAY_PAUSE: {
                            playTrack(trackIndex);
                            break;
                        }

                        case TRACK_GROUP_PLAYLIST_PAUSE: {
                            // Pause and stop act only when this list is the one in the service and
                            // canStart accepts the index; autoStart is turned off first.
                            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.currentPlaylist()) && playlist.canStart(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }

                            break outer;
                        }

                        case TRACK_GROUP_PLAYLIST_STOP: {
                            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.currentPlaylist()) && playlist.canStart(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }

                            break outer;
                        }

                        // Rewinds the player when this list is the one in the service and canStart
                        // accepts the row. Either way, with the cache service bound, the saved
                        // playback progress of the row's uri is reset to 0, and the rows are
                        // redrawn when anything changed.
                        case TRACK_GROUP_PLAYLIST_SEEK_START: {
                            if (audioService != null && playlist != null) {
                                boolean changed = false;

                                if (playlist.isSamePlaylist(audioService.currentPlaylist()) && playlist.canStart(trackIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);

                                    audioService.seekTo(0);

                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.uriAt(trackIndex), 0);
                                    }

                                    changed = true;
                                }
                                else if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.uriAt(trackIndex), 0);
                                    changed = true;
                                }

                                if (changed) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }

                            break outer;
                        }

                        // Deletes the cached copy of the row's uri, either directly or through a
                        // DELETE intent.
                        case TRACK_GROUP_DELETE: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.itemAt(trackIndex);

                                if (audioItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.delete(audioItem.uri);
                                        return true;
                                    }

                                    Intent deleteIntent = new Intent("com.example.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                    deleteIntent.putExtra("com.example.app.extra.FROM_URI", audioItem.uri);

                                    startService(deleteIntent);
                                    return true;
                                }
                            }

                            break outer;
                        }

                        default: {
                            return super.onContextItemSelected(item);
                        }
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
        }
        else if (playlist != null) {
            // Track info: remembers the item and shows the progress dialog; onPrepareDialog then
            // starts the loader for it.
            AudioItem audioItem = playlist.itemAt(trackIndex);

            if (audioItem != null) {
                trackInfoItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }

        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant is now present and a request is pending, it continues with the storage permission
     * step; without the grant the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes the storage permission step. On a grant, the stored track index goes to
     * setRingtoneOrSound with the type chosen by the request code. A denial, or the empty result
     * array an interrupted prompt can give, does nothing. The pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    /**
     * Builds the long-press menu for one row; invalid indices get no entries. Every entry carries
     * the track index as its item id.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.itemAt(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // ringtones need a phone.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(TRACK_GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(TRACK_GROUP_NOTIFICATION_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(TRACK_GROUP_ALARM_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(TRACK_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }

            // download entries only where their handlers act: a cacheable item that is not a stream.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.streamMode.isStream()) {
                menu.add(TRACK_GROUP_DOWNLOAD_START, trackIndex, Menu.NONE, R.string.audio_context_menu_download_start);
                menu.add(TRACK_GROUP_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
            }

            // These entries are always added. Their handlers in onContextItemSelected check the
            // list, the service and the cache state before acting.
            menu.add(TRACK_GROUP_CANCEL, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel);
            menu.add(TRACK_GROUP_PLAYLIST_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
            menu.add(TRACK_GROUP_PLAYLIST_PLAY_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_play_pause);
            menu.add(TRACK_GROUP_PLAYLIST_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(TRACK_GROUP_PLAYLIST_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(TRACK_GROUP_PLAYLIST_SEEK_START, trackIndex, Menu.NONE, R.string.audio_context_menu_seek_start);
            menu.add(TRACK_GROUP_DELETE, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Managed dialogs: each is built once per id and reused by showDialog until removeDialog
     * discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running loader and discards the
                // dialog, so a later lookup starts fresh.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the fields, hiding
     * the heading, divider and text of any empty one. For the progress dialog it starts the loader
     * that matches the item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                String title = trackInfoTitle;

                TextView textView = trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or missing title shows track_has_no_title.
                    textView.setText((title != null && title.length() > 0) ? title : getString(R.string.track_has_no_title));
                }

                View artistView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistView != null) {
                        artistView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumView != null) {
                        albumView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearView != null) {
                        yearView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // restore the scroll position once the text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Streams use UrlInfoLoader, unless the uri equals lastBadHtml, in which case empty
            // metadata is shown at once. Assets use AssetInfoLoader on a file descriptor, and
            // everything else uses FileInfoLoader on the uri. Each loader reports through
            // showTrackInfoDialog.
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                if (audioItem.streamMode.isStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        UrlInfoLoader loader = new UrlInfoLoader(new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfoDialog(audioItem, metadata);
                            }
                        });

                        trackInfoLoader = loader;
                        loader.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfoDialog(audioItem, StreamMetadata.empty());
                    return;
                }

                trackInfoItem = audioItem;

                TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                    @Override
                    public void onTrackInfo(StreamMetadata metadata) {
                        showTrackInfoDialog(audioItem, metadata);
                    }
                };

                if (audioItem.isAsset()) {
                    AssetInfoLoader loader = new AssetInfoLoader(listener);

                    trackInfoLoader = loader;

                    try {
                        String filename = audioItem.uri;
                        String folder = playlist.folder;
                        // The asset path is folder/filename when the playlist has a folder: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3", while an empty folder leaves
                        // "a.mp3".
                        String fullName = ((folder != null && !"".equals(folder)) ? folder + "/" + filename : filename);

                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
                        return;
                    }
                    catch (IOException e) {
                        // An asset that cannot be opened ends the lookup: the state is cleared and
                        // the progress dialog removed.
                        e.printStackTrace();

                        trackInfoLoader = null;
                        trackInfoItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }

                        return;
                    }
                }

                FileInfoLoader loader = new FileInfoLoader(listener);

                trackInfoLoader = loader;
                loader.execute(new String[]{audioItem.uri});
                return;
            }

            // With no pending item, the progress dialog is just removed. The removal is posted, so
            // it runs after the current showDialog call returns.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this screen's list to the service and plays its current index (0 without
            // a list), with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.currentIndex() : 0;

                    intent.putExtra("com.example.player.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // With this list playing, previous and next go to the service. Otherwise only the
                // local cursor moves, and the rows are redrawn to show it.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.prevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.Advance.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch(repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent candidates are the same class list that onCreate searches for activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, PARENT_CHECKER_KEY);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The playing flag counts only while this list is in the service; exactly one of the play
        // and pause buttons is visible.
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
        }
    }
}
