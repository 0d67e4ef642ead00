/*
 * Robolectric tests that drive the Audio520251 screen inside a ServiceHost for sharing, track info
 * and setting the ringtone, notification and alarm sound. A StationServer on port 8765, started
 * with the stubs folder, answers the rows that reach the network. The tests cover the send intents
 * from the menu and from a row, the info dialog for an asset row and the stream row, how
 * UrlInfoLoader splits a seven-field status page, and the set-sound entries with the permission
 * steps before them. They also cover SetRingtoneService's error broadcast. Each test starts from a
 * fresh host with external storage mounted and write permission granted, and tests that need the
 * port closed or silent stop the station first.
 */
package com.welnorex.hmidan;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

/** Share, track info (against the station stand-in) and the ringtone, notification and alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class InfoShareRingtoneJobTest {
    /**
     * Served on the station's port, this address is also the key for the shadow player's media
     * info and appears verbatim in the share text while tone E plays.
     */
    private static final String TONE_E = "http://localhost:8765/tone_e.wav";
    private StationServer station;
    private ServiceHost host;
    private Audio520251 screen;

    @Before
    public void setUp() throws IOException {
        // Started before every test so rows that fetch from port 8765 get answers; tests that want
        // the port free or silent call stopStation straight away.
        station = StationServer.start(8765, new File("stubs"));
        host = new ServiceHost();
        // Mounted storage and a granted write permission are the baseline for the set-sound paths;
        // single tests remove the storage or deny the permission to reach the refusals.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // stopStation nulls the field after stopping, so a test that already stopped the station
        // does not stop it twice here.
        stopStation();
    }

    @Test
    public void j5ShareFromMenuAndRow() {
        launch();
        // With nothing playing, the menu's share names the app rather than a track, as the first
        // assertion expects.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Audio Player", sentText());
        host.chooseRowItem(screen, 0, "Share");
        assertEquals("Listening to Tone A", sentText());
        // Gives the shadow player a 4000 ms duration for tone E, so Play can reach the playing
        // state that the menu share then reports with title and address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TONE_E), new ShadowMediaPlayer.MediaInfo(4000, 0));
        host.chooseRowItem(screen, 2, "Play");
        // Playback starts off the test thread, so the test waits for the service rather than
        // asserting at once.
        host.waitFor(host.service(AudioService.class)::isPlaying);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Tone E " + TONE_E, sentText());
    }

    @Test
    public void j6StreamRowShowsTheStationsFigures() throws IOException {
        launch();
        // The open stream connection is held across the whole lookup; the expected figures count
        // it as the single listener, so the read must happen before the row is chosen.
        try (InputStream listener = new URL("http://localhost:8765/stream").openStream()) {
            listener.read();
            host.chooseRowItem(screen, 3, "Track info");
            Dialog info = infoDialog();
            // The progress dialog is the first one shown, ahead of the info dialog that infoDialog
            // waits for.
            assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
            // The title block is the row title, a blank line, then the station's current track,
            // which may be any tone letter.
            assertTrue(text(info, R.id.title_text).matches("Station\n\ntone_[a-z]"));
            assertEquals("Server is online\nListeners: 1 of 32\nPeak listeners: 1\nMaximum listeners: 1\nBitrate: 64 kbps",
                    text(info, R.id.shoutcast_text));
        }
    }

    /** One dialog a test: Robolectric's showDialog prepares a managed dialog only when it creates it. */
    @Test
    public void j6AssetRowShowsTitleAndDescription() {
        launch();
        host.chooseRowItem(screen, 0, "Track info");
        Dialog info = infoDialog();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("A short tone in A, shipped with the app.", text(info, R.id.description_text));
        // Asset rows have no server figures, so that block is hidden rather than left empty.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void j6StationDownGivesNoServerBlock() {
        // With the station stopped before launch the lookup gets no answer, so only the row title
        // is shown and the server block stays hidden.
        stopStation();
        launch();
        host.chooseRowItem(screen, 3, "Track info");
        Dialog info = infoDialog();
        assertEquals("Station", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void j6CancellingTheProgressDialogStopsTheLookup() throws IOException {
        stopStation();
        launch();
        TrackInfoLoader<?> loader;
        Dialog progress;
        // A station that takes the connection but never answers keeps the lookup running.
        try (ServerSocket silent = new ServerSocket(8765)) {
            host.chooseRowItem(screen, 3, "Track info");
            // The loader is taken right after the entry is chosen, while the silent socket keeps
            // it blocked, so the test can follow that task after the dialog goes.
            loader = screen.trackInfoLoader;
            progress = ShadowDialog.getLatestDialog();
            // Cancelling the progress dialog is what should cancel the loader; pump runs the
            // resulting main-thread work before the socket closes.
            progress.cancel();
            host.pump();
        }
        // Leaving the try block closes the socket, which ends the loader's blocked read, so the
        // task can reach FINISHED.
        host.waitFor(() -> loader.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(loader.isCancelled());
        // No info dialog follows a cancelled lookup, so the progress dialog is still the latest
        // one.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void urlInfoLoaderMapsTheSevenFieldsKeepingCommasOfTheTitle() throws IOException {
        stopStation();
        // The station is stopped so this HttpServer can bind port 8765 and serve only /7.html, the
        // page the loader reaches from the stream address.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/7.html", exchange -> {
            // Six numeric fields are followed by a title that itself holds a comma and an HTML
            // entity; the expected result keeps "Artist, Song" whole and decodes &amp; to &.
            byte[] body = "<html><body>3,1,5,50,2,128,Artist, Song &amp; More</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        StreamMetadata[] got = new StreamMetadata[1];
        // The wait sits inside try so the server is stopped even when the wait fails.
        try {
            new UrlInfoLoader(metadata -> got[0] = metadata).execute("http://localhost:8765/stream");
            host.waitFor(() -> got[0] != null);
        } finally {
            server.stop(0);
        }
        StreamMetadata m = got[0];
        // Field order as the page gives it: currentListeners 3, online 1, peakListeners 5,
        // listenerLimit 50, uniqueListeners 2, bitrate 128, then the title.
        assertEquals("3 1 5 50 2 128 Artist, Song & More", m.currentListeners + " " + m.online + " " + m.peakListeners + " "
                + m.listenerLimit + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getNowPlaying());
    }

    @Test
    public void j7RowSetsRingtoneNotificationAndAlarmSound() {
        launch();
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        // Each entry is tried on a different asset row, so all three sound types are set once each
        // in one run.
        int[] rows = {0, 2, 1};
        for (int i = 0; i < 3; i++) {
            host.chooseRowItem(screen, rows[i], entries[i]);
            int type = types[i];
            // The sound is set off the test thread, so the test waits until the default URI for
            // this type exists.
            host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
            // The default URI is resolved through MediaStore's DATA column to a file, whose parent
            // folder must be the standard directory for that type.
            File file = fileOf(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
            assertEquals(folders[i], file.getParentFile().getName());
            assertEquals(8044, file.length());
        }
    }

    @Test
    public void j7RefusalsWithToastOrWithoutEntry() {
        launch();
        // Row 3 is the live stream, which is refused with a toast instead of being copied.
        host.chooseRowItem(screen, 3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // With storage removed the asset row is refused too, again by toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.chooseRowItem(screen, 0, "Set as notification sound");
        assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        // A device with no phone type gets no ringtone entry in the row menu at all, rather than a
        // refusal.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(host.rowMenuItem(screen, 0, "Set as ringtone"));
    }

    @Test
    public void j7WriteSettingsScreenThenStoragePermission() {
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        // The write-settings op is set to errored, so choosing the entry sends the user to the
        // system screen before any storage request.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        launch();
        ShadowActivity shadow = shadowOf(screen);
        // Not allowed on the system screen: nothing more happens.
        host.chooseRowItem(screen, 0, "Set as alarm sound");
        // confirm accepts the explanation dialog that comes before the system screen.
        confirm();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(Uri.parse("package:com.welnorex.hmidan"), request.intent.getData());
        // The op is still errored when the cancelled result comes back, so the flow ends with no
        // storage request.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getLastRequestedPermission());
        // Allowed there: storage is asked for, and a denial ends it.
        host.chooseRowItem(screen, 0, "Set as alarm sound");
        confirm();
        // The op is allowed before the result arrives, so the screen's re-check passes and it goes
        // on to ask for storage.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // A denied storage permission ends the flow without starting a service.
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(host.app).peekNextStartedService());
        // With the explanation first, a grant sets the sound.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        host.chooseRowItem(screen, 0, "Set as alarm sound");
        assertEquals(host.app.getString(R.string.file_save_permission_request), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirm();
        // Granting the storage request starts the work, which ends with the alarm sound set.
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM) != null);
    }

    @Test
    public void setRingtoneServiceRefusesAPageThatIsNotAudio() {
        String[] error = new String[1];
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                error[0] = intent.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE);
            }
        }, filter);
        // page.wav is answered as an HTML page, so the service must refuse it; the error names the
        // address, the status and the content type.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("http://localhost:8765/page.wav", "Page", "", "url"))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, TYPE_RINGTONE));
        host.waitFor(() -> error[0] != null);
        assertEquals("http://localhost:8765/page.wav: HTTP 200, text/html: not an audio file", error[0]);
        // After the refusal no ringtone has been set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
    }

    private void launch() {
        screen = host.launch(new Intent(host.app, Audio520251.class)).get();
        // The Track info entry of row 3 shows that the rows are loaded and their menus can be
        // built, which every test needs before choosing an entry.
        host.waitFor(() -> host.rowMenuItem(screen, 3, "Track info") != null);
    }

    private void stopStation() {
        if (station != null) {
            station.stop();
            station = null;
        }
    }

    private String sentText() {
        // Each call takes the next started activity, so share checks must run in the order the
        // shares were made.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The info dialog, once the lookup has answered. */
    private Dialog infoDialog() {
        // The info dialog is a support AlertDialog; the progress dialog shown first does not
        // match, so this waits past it.
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Answers the screen's storage request as the system does (which also ends the request in progress). */
    private void answerStorageRequest(int result) {
        // This activity field is cleared by reflection because without it the next permission
        // request in the same test would find one still pending.
        ReflectionHelpers.setField(screen, "mHasCurrentPermissionsRequest", false);
        // The request code is taken from the screen's own last request, so the result matches the
        // request the screen made.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {result});
    }

    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Pumping runs the work posted by the click before the test goes on.
        host.pump();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private File fileOf(Uri uri) {
        try (Cursor cursor = host.app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            // The cursor is moved to its first row and column 0 is read, so the URI must match
            // exactly one media entry.
            cursor.moveToFirst();
            return new File(cursor.getString(0));
        }
    }
}
