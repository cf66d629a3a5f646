package com.pelnotra.tgsdklib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

import stubs.AdServer;

/**
 * The stand-in ad server for the tests, one a port and ads file per JVM, and a bounded wait on the
 * main looper.
 */
public final class StandIns {
    public static final String APP_ID = "sample-app";
    public static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));
    private static final Map<String, AdServer> servers = new HashMap<>();

    /** The server with the sample ads on port 443, its hits cleared. */
    public static AdServer sampleServer() throws Exception {
        return server(443, new File(STUBS, "ads.json"));
    }

    public static synchronized AdServer server(int port, File ads) throws Exception {
        String key = port + ":" + ads.getAbsolutePath();
        AdServer server = servers.get(key);
        if (server == null) {
            for (Map.Entry<String, AdServer> other : new HashMap<>(servers).entrySet()) {
                if (other.getKey().startsWith(port + ":")) {
                    other.getValue().stop();
                    servers.remove(other.getKey());
                }
            }
            server = new AdServer(port, APP_ID, ads, new File(STUBS, "media")).start(new File(STUBS, "server.p12"));
            servers.put(key, server);
        }
        server.clearHits();
        return server;
    }

    /** The sample ads, to be changed for a test's server. */
    public static JSONObject sampleAds() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(STUBS, "ads.json").toPath()), StandardCharsets.UTF_8));
    }

    /** A server on the port that answers with the given ads. */
    public static AdServer serverWith(int port, JSONObject ads) throws Exception {
        File file = File.createTempFile("ads", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), ads.toString().getBytes(StandardCharsets.UTF_8));
        return server(port, file);
    }

    /**
     * Idles the main looper until for a second it has had nothing to run, no background task has
     * run and no server has had a request, for at most 20 seconds; the looper's clock moves on by
     * a little only.
     */
    public static void settle(final ThreadPoolExecutor tasks) throws Exception {
        final long[] lastBusy = {System.currentTimeMillis()};
        try {
            waitFor(20, Duration.ofMillis(10), new Callable<Boolean>() {
                public Boolean call() {
                    if ((tasks != null && tasks.getActiveCount() > 0) || !shadowOf(Looper.getMainLooper()).isIdle()) {
                        lastBusy[0] = System.currentTimeMillis();
                    }
                    long quiet = System.currentTimeMillis() - lastBusy[0];
                    for (AdServer server : servers.values()) {
                        quiet = Math.min(quiet, server.quietMillis());
                    }
                    return quiet > 1000;
                }
            });
        } catch (AssertionError stillGoing) {
            // a retry loop goes on; what is left is dropped with the old singletons
        }
    }

    /** Starts the SDK anew from the host, pointed at a server on 8444 with the given ads. */
    public static AdServer useAds(Activity host, JSONObject ads) throws Exception {
        SdkReset.reset();
        AdServer variant = serverWith(8444, ads);
        TGADSDK.initialize(host, APP_ID, "https://adxapi.example:8444/adx/adsense/video", "tg-1");
        return variant;
    }

    /** Idles the main looper until the condition holds, for at most the given seconds. */
    public static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        waitFor(seconds, Duration.ofMillis(10), condition);
    }

    /** The same, moving the looper's clock on by the step each time. */
    public static void waitFor(int seconds, Duration step, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(10);
        }
    }

    /** Waits until the server has seen, for each text given, a hit whose line starts with it. */
    public static void waitForHit(final AdServer server, final String... starts) throws Exception {
        waitFor(10, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> hits = server.hits();
                for (String start : starts) {
                    if (!hasHit(hits, start)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    public static boolean hasHit(List<String> hits, String start) {
        for (String hit : hits) {
            if (hit.startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}
