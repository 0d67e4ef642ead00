/*
 * Runs each request on the IntentService worker thread: onHandleIntent reads the item, folder and
 * sound type, and setSound does the work. setSound opens the source through open, registers it
 * through insert and fills it through copy. The order of those steps differs by Android version.
 * It then makes the new entry the default and checks that it took. Any IOException or
 * RuntimeException ends as an ERROR broadcast instead of the success one, so each request gets
 * exactly one answer.
 */
package com.welnorex.hmidan;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it (an asset from
 * assets/&lt;folder&gt;/, any other item fetched from its address) into the public Ringtones,
 * Notifications or Alarms folder, adds it to MediaStore flagged as that kind and makes it the
 * default of that type. Answers with a local RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.example.player.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // The success answer is prepared first and replaced only when setSound throws.
        Intent answer = new Intent(ACTION_RINGTONE_SET);
        try {
            // Without a RINGTONE_TYPE extra the sound becomes the ringtone.
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | RuntimeException e) {
            // The message begins with the item's uri, so a receiver can tell which request failed.
            answer = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, item.uri + ": " + e.getMessage());
        }
        // Every answer carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types pick their own public folder; any other type, including the
        // default, goes to Ringtones.
        String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // This try closes the source stream on every path, while copy closes the output side.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore places the file in the public folder and hands out a stream to fill it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
                // On Q and later the entry must exist before its contents, because the output
                // stream is opened on the inserted uri.
                uri = insert(resolver, values);
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    // A failed copy deletes the entry just inserted before the error is passed on,
                    // so no empty or partial sound stays in MediaStore.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                // Before Q the file is written first and then registered by giving MediaStore its
                // absolute path in DATA; mkdirs creates the public folder when it is missing.
                File file = new File(Environment.getExternalStoragePublicDirectory(kind), name);
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = insert(resolver, values);
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // The setter drops a sound the system cannot play without a word, so the result is read back.
        if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            // A mismatch becomes an IOException, which onHandleIntent turns into an ERROR
            // broadcast.
            throw new IOException("not taken as default: " + uri);
        }
    }

    /** The track's bytes: an asset from the playlist's folder, anything else from its address (audio only). */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the assets root: folder "sounds" and uri "bell.ogg" open
            // sounds/bell.ogg, while a null or empty folder opens the uri as given.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        String contentType = connection.getContentType();
        // Only a 200 answer whose Content-Type begins with audio/ is accepted; a 404 and an HTML
        // page served with 200 both end here.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || contentType == null || !contentType.startsWith("audio/")) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + ", " + contentType + ": not an audio file");
        }
        return connection.getInputStream();
    }

    private static Uri insert(ContentResolver resolver, ContentValues values) throws IOException {
        // A null result from insert becomes an IOException, so callers get either a usable uri or
        // an exception.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + values.get(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream stream) throws IOException {
        // copy closes the output stream it is given, even when a read or write throws; the input
        // is left to the caller.
        try (OutputStream out = stream) {
            byte[] buffer = new byte[8192];
            // Bytes move 8192 at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
