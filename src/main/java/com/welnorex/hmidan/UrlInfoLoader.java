/*
 * Runs on the AsyncTask worker: it builds the /7.html address from the stream's scheme, host and
 * port, reads the whole body, strips the HTML and splits the text into seven fields. Any network,
 * number or short-body failure yields StreamMetadata.empty(). The connection is disconnected in
 * finally on every path.
 */
package com.welnorex.hmidan;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the station of a stream address for its SHOUTcast v1 figures at
 * {@code <scheme>://<host>:<port>/7.html}, whose body reads
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE (the song title may itself hold commas).
 * A failed lookup gives {@link StreamMetadata#empty()}.
 */
public class UrlInfoLoader extends TrackInfoLoader<String> {
    public UrlInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // The stream's path is dropped; URL.getPort gives -1 for an address with no port,
            // which the new URL takes as the scheme's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Connecting and reading may each take at most 10 seconds before an IOException, which
            // gives empty().
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast v1 answers /7.html only to browsers; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // Reading stops early once the task is cancelled, and a cancelled result is never
                // delivered anyway.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The limit of 7 keeps commas inside the title: "5,1,12,100,9,128,Artist - Song, Live"
            // gives seven fields, the last being "Artist - Song, Live".
            String[] fields = Html.fromHtml(body.toString("UTF-8")).toString().trim().split(",", 7);
            if (fields.length < 7) {
                return StreamMetadata.empty();
            }
            // Fields are reordered to the constructor's order; the example above gives online 1,
            // current 5, limit 100, peak 12, unique 9 and bitrate 128.
            return new StreamMetadata(number(fields[1]), number(fields[0]), number(fields[3]), number(fields[2]),
                    number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (IOException | NumberFormatException e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static int number(String field) {
        // A non-numeric figure throws NumberFormatException, which doInBackground treats as a
        // failed lookup.
        return Integer.parseInt(field.trim());
    }
}
