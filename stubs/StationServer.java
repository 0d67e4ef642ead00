/*
 * An HTTP server on localhost that serves its folder's files, a live WAV stream looping the
 * folder's .wav files, a listener-statistics page and an HTML page for any path starting with
 * /page. Each /stream handler thread updates the shared counters, address map and song title, and
 * /7.html reads them. start() must run before requests are answered; stop() closes the server and
 * interrupts the running streams.
 */
package com.welnorex.hmidan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the internet radio station and file host the app talks to (run: {@code java stubs/StationServer.java},
 * serves on localhost:8765). Paths: the files of its folder ({@code /tone_e.wav}, {@code /tones.m3u} ...);
 * {@code /stream}, a live stream (a WAV header, then the folder's .wav tones looped at their own pace until the
 * client goes away); {@code /7.html}, SHOUTcast v1 figures counted from its own {@code /stream} connections;
 * {@code /page...} (e.g. {@code /page.html}, {@code /page.wav}), an HTML page whatever the name, as a portal would send.
 */
public class StationServer {
    /** Most /stream listeners at once; the next one is refused with 503. */
    public volatile int listenerLimit = 32;
    private final File dir;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Map<InetAddress, Integer> addresses = new ConcurrentHashMap<>();
    private volatile String songTitle = "";

    private StationServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 16);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public static StationServer start(int port, File dir) throws IOException {
        StationServer s = new StationServer(port, dir);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        File file = new File(StationServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        start(8765, file.isDirectory() ? file : file.getParentFile());
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(x);
            } else if (path.equals("/7.html")) {
                File[] tones = tones();
                int bitrate = tones.length == 0 ? 0 : le32(Files.readAllBytes(tones[0].toPath()), 28) * 8 / 1000;
                send(x, 200, "text/html", html(current.get() + "," + (tones.length > 0 ? 1 : 0) + "," + peak.get() + "," + listenerLimit
                        + "," + addresses.size() + "," + bitrate + "," + songTitle));
            } else if (path.startsWith("/page")) {
                send(x, 200, "text/html", html("Sign in to continue"));
            } else {
                File f = new File(dir, path.substring(1));
                if (!f.isFile() || !f.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile())) {
                    send(x, 404, "text/html", html("Not found"));
                } else {
                    String n = f.getName();
                    send(x, 200, n.endsWith(".wav") ? "audio/wav" : n.endsWith(".m3u") ? "audio/x-mpegurl"
                            : n.endsWith(".html") ? "text/html" : "application/octet-stream", Files.readAllBytes(f.toPath()));
                }
            }
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
    }

    private static byte[] html(String text) {
        return ("<html><body>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private void stream(HttpExchange x) throws IOException {
        File[] tones = tones();
        if (tones.length == 0 || current.get() >= listenerLimit) {
            send(x, 503, "text/html", html("Station unavailable"));
            return;
        }
        InetAddress address = x.getRemoteAddress().getAddress();
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        addresses.merge(address, 1, Integer::sum);
        try {
            byte[] header = Arrays.copyOf(Files.readAllBytes(tones[0].toPath()), 44);
            Arrays.fill(header, 4, 8, (byte) 0xff);   // RIFF and data sizes unknown: a live stream has no end
            Arrays.fill(header, 40, 44, (byte) 0xff);
            x.getResponseHeaders().set("Content-Type", "audio/wav");
            x.sendResponseHeaders(200, 0);
            OutputStream out = x.getResponseBody();
            out.write(header);
            int chunk = Math.max(1, le32(header, 28) / 10);   // a tenth of a second per write
            for (int i = 0; ; i = (i + 1) % tones.length) {
                byte[] data = Files.readAllBytes(tones[i].toPath());
                songTitle = tones[i].getName().replaceFirst("\\.wav$", "");
                for (int p = 44; p < data.length; p += chunk) {
                    out.write(data, p, Math.min(chunk, data.length - p));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException gone) {
            // the listener went away
        } finally {
            current.decrementAndGet();
            addresses.computeIfPresent(address, (k, v) -> v > 1 ? v - 1 : null);
        }
    }

    private File[] tones() {
        File[] tones = dir.listFiles((d, n) -> n.endsWith(".wav"));
        Arrays.sort(tones);
        return tones;
    }

    private static int le32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }
}
