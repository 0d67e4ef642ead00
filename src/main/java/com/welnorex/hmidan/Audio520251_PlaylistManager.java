/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Cancel requests are handled in onStartCommand
 * on the main thread as they arrive: it sets a flag and marks any running file or expander task
 * cancelled, and the queued work checks this afterwards. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so other components can query progress
 * through the static readStatus helpers. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save requests read.
 */
package com.welnorex.hmidan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio520251_PlaylistManager extends IntentService {

    /**
     * Request actions are private, so createLoadIntent is the only builder for them in this class;
     * all action strings share the actionPrefix value.
     */
    private static final String ACTION_LOAD =
            actionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            actionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            actionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            actionPrefix() + "action.CANCEL";

    /**
     * Broadcast actions that receivers filter on; every broadcast sent here also carries
     * CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            actionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            actionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            actionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            actionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_STATUS =
            "com.example.player.PlaylistManager.extra.STATUS";
    /**
     * A value of zero or less turns the age check off; when the extra is absent, onHandleIntent
     * uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =  // older than this, a saved playlist is stale
            "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ids of string array resources read by the expand request; a missing extra leaves the id at
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.example.player.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expanding also needs a filename in EXTRA_FILENAME, which names the file the
     * expanded playlist is written to.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME =
            "com.example.player.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.example.player.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The action prefix without its trailing dot,
     * "com.example.player.Audio520251.PlaylistManager".
     */
    private static final String PREF_NAME =
            actionPrefix().substring(0, actionPrefix().length() - 1);
    /**
     * The key under which setStatus stores the enum constant's name.
     */
    private static final String PREF_STATUS =
            "STATUS";

    /**
     * Only onStartCommand sets this, and nothing in this class resets it, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read this field to
     * report which step ended the request.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the task for the last load or save alike, so onDestroy and a cancel request reach
     * whichever file operation ran most recently.
     */
    private volatile Playlist.PlaylistFile loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Static, so it outlives a single service instance and is shared with the getter and setter
     * below.
     */
    private static Playlist currentPlaylist;

    public static String actionPrefix () { return "com.example.player.Audio520251.PlaylistManager."; }



    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                String name = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too, so during an
     * expansion both return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file whatever its recorded age.
        Intent result = new Intent(ACTION_LOAD, null, context, Audio520251_PlaylistManager.class);
        result.putExtra(Audio520251_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(Audio520251_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist current) { currentPlaylist = current; }

    public Audio520251_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio520251_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, so the broadcast helpers can be used only after onCreate has run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If there is a file write operation in
        // progress, let it finish
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (
                    loadTask.state == Playlist.PlaylistFile.PlaylistFileState.READING ||
                            loadTask.state == Playlist.PlaylistFile.PlaylistFileState.WRITING
            )) {
                loadTask.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if (expandTask != null && (
                expandTask.state == Playlist.PlaylistExpander.ExpanderState.RUNNING ||
                        expandTask.state == Playlist.PlaylistExpander.ExpanderState.CANCELLING
        )) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    private void setStatus (PlaylistStatus newStatus) {
        // The field is set first and the preference is then written with commit, which blocks
        // until stored, so readStatus sees the new value once this returns.
        status = newStatus;
        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes with the error so receivers can tell which step failed; null
     * filename or id extras are left out.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Takes the time before loading and compares it with the file's loadedAtMillis. Example:
     * maxAgeMillis 86,400,000 and a file written 3,600,000 ms earlier gives age 3,600,000, within
     * the limit, so a Playlist is built, marked FRESH and added to AudioService; an age of
     * 90,000,000 gives STALE and null. A negative age counts as stale unless maxAgeMillis is zero
     * or less.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        Playlist result = null;
        loadTask = new Playlist.PlaylistFile();
        if (loadTask != null) {

            try {
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // Only this branch sets FRESH or STALE; when it is skipped and nothing is thrown,
                // null is returned and the status set by the caller stays.
                if (
                        !loadTask.isUsable() &&
                                loadTask.state != Playlist.PlaylistFile.PlaylistFileState.FAILED
                ) {
                    long age = now - loadTask.loadedAtMillis;
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        result = new Playlist(loadTask, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.addPlaylist(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching any
     * file.
     */
    private void savePlaylist (Playlist playlist, String filename) {

        if (
                playlist == null ||
                        filename == null || "".equals(filename)
        ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in loadTask so onDestroy and a cancel request see this write.
        loadTask = new Playlist.PlaylistFile(playlist);
        if (loadTask != null) {

            try {
                loadTask.state = Playlist.PlaylistFile.PlaylistFileState.WRITING;
                DataOutputStream dstream = null;
                try {
                    // openFileOutput with MODE_PRIVATE writes to the app's own file storage and
                    // replaces an existing file of that name.
                    dstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    loadTask.writeTo(dstream);
                    loadTask.state = Playlist.PlaylistFile.PlaylistFileState.WRITTEN;
                } catch (IOException e) {
                    // The task is marked FAILED and the exception is rethrown so the outer handler
                    // sets ERROR_SAVING and broadcasts the error.
                    loadTask.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
                    throw e;
                } finally {
                    if (dstream != null) {
                        // The nested finally closes the stream even if flush throws; an exception
                        // from either still reaches the outer catch, even after the task was
                        // marked WRITTEN.
                        try {
                            dstream.flush();
                        } finally {
                            dstream.close();
                        }
                    }
                }

                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            Playlist playlist = null;

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist ( filename, maxAgeMillis );
                    // A playlist is reported only if no cancel arrived and neither task is in the
                    // checked state; otherwise CANCELLED_LOADING replaces whatever status
                    // loadPlaylist set.
                    if (
                            !cancelled &&
                                    (loadTask == null || !loadTask.isUsable()) &&
                                    ( expandTask == null || !expandTask.isCancelled() )
                    ) {
                        if (playlist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(ACTION_PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on this successful path, so a failed
                            // load keeps the previous playlist for later expand or save requests.
                            currentPlaylist = playlist;
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcaster.sendBroadcast(bintent);
                        } else {
                            Intent bintent = new Intent();
                            bintent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            bintent.putExtra(EXTRA_STATUS, status.name());
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(bintent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the whole expansion works from one playlist even if the static
                // field is replaced meanwhile.
                final Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String id = current.playlistId;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String metadataFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, and "".equals(null) is false, so the flag can
                    // still be true; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(metadataFilename) &&
                                    intent.getBooleanExtra ( EXTRA_SAVE_AFTER_EXPANDING, false );
                    // The cancel flag is checked before any resources are read, so a cancelled
                    // request does no expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.playlistId);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expandTask = new Playlist.PlaylistExpander(current.playlistId, current.baseName);
                            if (expandTask != null) {
                                // An id left at 0 names no resource, and getStringArray then
                                // throws Resources.NotFoundException.
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descrResId);
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                // Location fields are copied from the current playlist so the
                                // expander builds the new one against the same source, folder,
                                // root and extension.
                                expandTask.sourcePath = current.sourcePath;
                                expandTask.folderName = current.folderName;
                                expandTask.rootFolder = current.rootFolder;
                                expandTask.extension = current.extension;
                                Playlist.Builder builder = expandTask.expand (filenames, titles, descriptions, trackTypes);
                                playlist = builder.build();
                            }
                        }
                    }
                    // Cancellation is checked first, so an expansion cancelled after building a
                    // playlist is reported as cancelled, not expanded.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is updated before the broadcast, so receivers of the
                        // expanded broadcast find the new playlist there.
                        AudioService.updatePlaylist(playlist);
                        if (playlist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(ACTION_PLAYLIST_EXPANDED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcaster.sendBroadcast(bintent);
                        }
                        // The save runs on this same worker thread after the expanded broadcast,
                        // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, metadataFilename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist it reports ERROR_SAVING
                // instead.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is dealt with in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
