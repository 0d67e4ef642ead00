/*
 * Launches Audio520251 through ServiceHost and waits until the playlist status read from the app
 * is SAVED or FRESH. It then lays the list out at a fixed size and prints the title, each row's
 * texts, the controls' visibility, the seek bar state, the times and the track title. The finally
 * block stops the station server whether or not the test passes.
 */
package com.welnorex.hmidan;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start example: launches Audio520251 as a device would (with the station stand-in running,
 * unless -Dstation=off) and prints what the screen shows. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // The "stubs" folder is resolved against the working directory that the tests run in.
        StationServer station = "off".equals(System.getProperty("station")) ? null : StationServer.start(8765, new File("stubs"));
        try {
            ServiceHost host = new ServiceHost();
            Audio520251 screen = host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Audio520251.class)).get();
            RecyclerView rows = screen.findViewById(R.id.recycler);
            // Polls via ServiceHost.waitFor, so the test fails with "timed out waiting" if neither
            // status appears within 20 seconds.
            host.waitFor(() -> Audio520251_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED
                    || Audio520251_PlaylistManager.readStatus(host.app) == PlaylistStatus.FRESH);
            // Nothing lays the view out in this test unless asked, and RecyclerView creates its
            // row views during layout; only rows fitting in the 2000 px height exist afterwards.
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 2000);

            System.out.println("Title: " + screen.getSupportActionBar().getTitle());
            // Counts the row views that were laid out, not the adapter's items.
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("Row " + i + ": " + texts(rows.getChildAt(i)));
            }
            System.out.println("Controls: play " + shown(screen, R.id.play) + ", pause " + shown(screen, R.id.pause)
                    + ", prev " + shown(screen, R.id.prev) + ", next " + shown(screen, R.id.next)
                    + ", shuffle " + shown(screen, R.id.indicator_shuffle) + ", repeat " + shown(screen, R.id.indicator_repeat)
                    + ", seek bar " + (screen.findViewById(R.id.seekbar).isEnabled() ? "on" : "off")
                    + ", " + texts(screen.findViewById(R.id.time_current)) + " / " + texts(screen.findViewById(R.id.time_total))
                    + ", \"" + texts(screen.findViewById(R.id.track_title)) + "\"");
            System.out.println("Playlist status: " + Audio520251_PlaylistManager.readStatus(host.app));
            assertTrue(rows.getChildCount() > 0);
        } finally {
            if (station != null) {
                station.stop();
            }
        }
    }

    private static String shown(Audio520251 screen, int id) {
        // Both INVISIBLE and GONE print as hidden.
        return screen.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    /**
     * Depth first, returning a TextView's text whole and joining the non-empty texts of a group's
     * children with " | ". For example, a row holding "A", an empty view and "3:00" gives "A |
     * 3:00"; a view that is neither a TextView nor a group gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
