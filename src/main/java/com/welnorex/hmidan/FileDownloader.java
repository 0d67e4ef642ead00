/*
 * Works as a queued download service. onStartCommand runs on the main thread for every request and
 * only records cancels, then IntentService hands each request in turn to onHandleIntent on one
 * worker thread. onHandleIntent decides whether to fetch, checks the response, lets download copy
 * the body into a temporary file, then renames it or cleans up. Every step is reported through
 * result and send. The cancelled set is the only state the two threads share: a CANCEL request
 * marks it at once and clears it when its queued turn comes.
 */
package com.welnorex.hmidan;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on the worker thread. The file
 * is written under a temporary name and renamed when complete, so a cancel or an error leaves no
 * file and a file at TO_PATH is always whole: with OVERWRITE false an existing one counts as
 * downloaded. A response whose type is in UNACCEPTABLE_MIME_TYPES is an ERROR. Broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each with AUDIO_CACHE_FILENAME, FROM_URI
 * and TO_PATH.
 * <p>
 * A CANCEL for FROM_URI is taken in onStartCommand on the main thread: the running download of
 * that address stops at its next read and one queued before the cancel is not fetched (both give
 * CANCELLED). The cancel's own turn in the queue clears it, so later requests for it run.
 */
public class FileDownloader extends IntentService {
    /**
     * Action of a request that cancels FROM_URI rather than fetching it.
     */
    private static final String CANCEL = "com.example.app.FileDownloader.action.CANCEL";
    /**
     * Prefix of every extra name, on requests and on broadcasts alike.
     */
    private static final String EXTRA = "com.example.app.extra.";
    /**
     * A quarter of a second between PROGRESS broadcasts while copying.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 250_000_000L;

    /**
     * A concurrent set because the main thread adds to it in onStartCommand while the worker
     * thread reads it before each read and removes from it.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so the mark is in place even while an earlier download
        // still holds the worker.
        if (CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The cancel intent is queued like any other; its onHandleIntent turn clears the mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // Every request queued before this cancel has already been handled by now, so the mark
            // is cleared and later requests for the address download normally.
            cancelled.remove(uri);
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // For a TO_PATH of /x/a.mp3 the body goes to /x/a.mp3.part until it is complete.
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // fetch is false for an address cancelled while queued, and for an existing target
            // without OVERWRITE; the latter goes straight to DOWNLOADED without touching the
            // network.
            boolean fetch = !cancelled.contains(uri) && (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists());
            if (fetch) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                // A non-200 answer becomes an ERROR broadcast through the catch, carrying the code
                // and message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(uri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                // Keeps the media type before any parameters, lowercased: "Audio/MPEG; charset=x"
                // gives "audio/mpeg". A missing type becomes the string "null", which is refused
                // only if listed.
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    throw new IOException(uri + ": unacceptable content type " + type);
                }
                // DOWNLOADING goes out only once the response has been accepted.
                send(result(intent, "DOWNLOADING"));
                download(intent, connection, temp);
            }
            // Also catches a cancel that came during the copy, after which download returns
            // normally and leaves a partial temp file to delete.
            if (cancelled.contains(uri)) {
                temp.delete();
                send(result(intent, "CANCELLED"));
                return;
            }
            // Skipped when nothing was fetched; a failed rename becomes an ERROR, and the catch
            // removes the temp file.
            if (fetch && !temp.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            Intent downloaded = result(intent, "DOWNLOADED");
            // AUTOPLAY and its PendingIntent are passed through only on DOWNLOADED, for the
            // receiver to act on.
            downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            send(downloaded);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            // Falls back to toString when the exception has no message, so ERROR_MESSAGE is never
            // null.
            send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            // Null when nothing was fetched or opening the connection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Copies the body into temp until it ends or the address is cancelled, with PROGRESS now and then and at the end. */
    private void download(Intent intent, HttpURLConnection connection, File temp) throws IOException {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // An unknown length (-1) is reported as 0 total bytes.
        long total = Math.max(connection.getContentLengthLong(), 0);
        long done = 0;
        long reported = System.nanoTime();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[16384];
            // The cancel check comes before each read, so a cancel stops the copy at the next
            // buffer; end of stream (-1) also ends it.
            for (int count; !cancelled.contains(uri) && (count = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, count);
                done += count;
                // Throttled by elapsed time, not bytes: at most one PROGRESS every 250 ms however
                // fast data arrives.
                if (System.nanoTime() - reported >= PROGRESS_INTERVAL_NANOS) {
                    reported = System.nanoTime();
                    sendProgress(intent, done, total);
                }
            }
        }
        // A final PROGRESS with the byte count reached, sent after the streams are closed and also
        // after a cancel.
        sendProgress(intent, done, total);
    }

    private void sendProgress(Intent intent, long done, long total) {
        send(result(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    /**
     * The action is the broadcast prefix plus the event name, and the three identifying extras are
     * copied from the request so receivers can tell which download it is.
     */
    private Intent result(Intent request, String event) {
        Intent intent = new Intent("com.example.app.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"AUDIO_CACHE_FILENAME", "FROM_URI", "TO_PATH"}) {
            intent.putExtra(EXTRA + name, request.getStringExtra(EXTRA + name));
        }
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered within this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
