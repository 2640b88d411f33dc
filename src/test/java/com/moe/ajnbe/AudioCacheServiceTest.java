/*
 * Exercises AudioCacheService and AudioCacheMap against a local HTTP server that answers every
 * path with the same five bytes, labelled as HTML only for .html paths. Each test sends commands
 * straight into onStartCommand. runStarted then plays the host: it idles the main looper and runs
 * every other IntentService the service started, so their local broadcasts land in the list the
 * receiver keeps. last() reads the newest broadcast of one event, and idleUntil waits for work
 * that finishes on a background thread.
 */
package com.moe.ajnbe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.moe.ajnbe.extra.";
    /**
     * Served as the body for every path. Its length is sent as a fixed Content-Length, so the
     * handler must write exactly these bytes.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    private Application app;
    private HttpServer server;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The content type depends on the path suffix alone: /page.html gets text/html, while
            // /song.mp3 and any other path get audio/mpeg, with the same body.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED",
                "LOADED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction("com.moe.ajnbe.AudioCache.broadcast." + event);
        }
        // An intent filter matches only if every category on the intent is listed, so adding this
        // admits broadcasts that carry CATEGORY_DEFAULT; intents with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives each test: its receivers go with the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String extra, String value) {
        service.onStartCommand(new Intent("com.moe.ajnbe.AudioCache.action." + action).putExtra(EXTRA + extra, value), 0, 1);
    }

    /** Does the host's part: runs each service started meanwhile, and delivers what they broadcast. */
    private void runStarted() {
        // Idles first so that work the command posted to the main thread runs and any services it
        // started are queued.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                // The service under test is already driven directly, so its own start requests are
                // skipped. Any other started class must be an IntentService, or asSubclass throws
                // ClassCastException.
                if (type != AudioCacheService.class) {
                    Robolectric.buildIntentService(type.asSubclass(android.app.IntentService.class), next)
                            .create().handleIntent().destroy();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idles after each service so its broadcasts are delivered, and anything it starts in
            // turn is picked up by the next pass of the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers AsyncTask results once their work is done. */
    private void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of 10 ms, about two seconds in all. Sleeping lets the background
        // thread finish, and idling delivers its result on the main looper.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent last(String event) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            // Matching the suffix together with its dot keeps LOADED from matching DOWNLOADED,
            // whose action ends in .DOWNLOADED.
            if (broadcasts.get(i).getAction().endsWith("." + event)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private String download(String key) {
        command("DOWNLOAD", "FROM_URI", key);
        runStarted();
        // Returns the path the service assigns to the key even when the download failed; the HTML
        // case uses it to check that no file exists.
        return service.getFilePath(key);
    }

    @Test
    public void downloadKeepsTheFileThenAnswersFromCacheAndRefusesHtml() throws Exception {
        String key = url("/song.mp3");
        String path = download(key);

        assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(key).status);
        assertTrue(service.isCached(key));
        assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertNotNull(last("DOWNLOADING"));
        assertEquals("DOWNLOADED", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        // Once the only download has ended, the service is expected to have left the foreground.
        assertTrue("no download active", shadowOf(service).isForegroundStopped());

        command("DOWNLOAD", "FROM_URI", key);
        runStarted();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue("already in cache: no download active", shadowOf(service).isForegroundStopped());

        String page = url("/page.html");
        download(page);
        assertNotNull(last("ERROR"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(page).status);
        assertFalse(service.isCached(page));
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void deleteRemovesACachedFileOnly() throws Exception {
        String key = url("/gone.mp3");
        String path = download(key);

        command("DELETE", "FROM_URI", key);
        // Deleting finishes off the main thread, so the test waits for DELETED instead of calling
        // runStarted.
        idleUntil(() -> last("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(key));
        // The entry stays tracked, back at READY, while a key that was never seen makes delete
        // return false.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(key).status);
        assertFalse(service.delete(url("/never.mp3")));
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() {
        service.setStatus("k", CacheItem.CacheStatus.DOWNLOADED);
        service.setKeep("k", true);
        command("SAVE_CACHE", "FILENAME", "saved.cache");
        runStarted();
        assertEquals("saved.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Nothing has changed since the save above, so with ONLY_IF_CHANGED no save service is
        // expected to start.
        service.onStartCommand(new Intent("com.moe.ajnbe.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull("unchanged: not saved again", shadowOf(app).getNextStartedService());

        AudioCacheService.registerCache("saved.cache", null);
        service.onDestroy();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        command("LOAD_CACHE", "FILENAME", "saved.cache");
        // This key is tracked after LOAD_CACHE was sent but before the loader ran. The load is
        // expected to keep it, so loading merges into the current map instead of replacing it.
        service.setStatus("meanwhile", CacheItem.CacheStatus.QUEUED);
        runStarted();
        assertEquals("saved.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("k"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("k").status);
        assertTrue(service.isTracked("meanwhile"));

        broadcasts.clear();
        command("LOAD_CACHE", "FILENAME", "missing.cache");
        runStarted();
        assertNotNull(last("ERROR"));
        assertNull(last("LOADED"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.load("first.cache", false);
        String key = url("/other.mp3");
        // The download is requested while first.cache is the current file and finishes after
        // second.cache has been loaded. Its result is expected in first.cache's saved map, not in
        // the current map.
        command("DOWNLOAD", "FROM_URI", key);
        service.load("second.cache", false);
        runStarted();

        assertEquals(key, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isTracked(key));
        // The LRU test below shows that a map built with 2 holds two entries and calls its second
        // argument when it drops one; here that argument is null.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(app, "first.cache");
        assertTrue(saved.isCached(key));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getItem(key).status);
        assertTrue(new File(saved.getFilePath(key)).exists());
    }

    @Test
    public void mergeAndDeleteFoldsAnExtraFileIntoTheCurrentMap() throws Exception {
        service.load("main.cache", false);
        service.setStatus("current", CacheItem.CacheStatus.READY);
        AudioCacheMap extra = new AudioCacheMap(10, null);
        extra.setKeep("extra", true);
        extra.write(app, "extra.cache");
        runStarted();

        // Runs the loader as a plain IntentService with MERGE_AND_DELETE. The extra file's entries
        // are expected to join both the current map and the registered main.cache map. The extra
        // map should be unregistered, its file deleted in the background, and a notfound flag
        // stored for it.
        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "extra.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true))
                .create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isTracked("current"));
        assertTrue(service.isCached("extra"));
        assertTrue(AudioCacheService.getCache("main.cache").isTracked("current"));
        assertNull(AudioCacheService.getCache("extra.cache"));
        idleUntil(() -> !app.getFileStreamPath("extra.cache").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_extra.cache", false));
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedAndMergeFavoursTheOther() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity is 2, and the callback records the key followed by the result. Trace: old and
        // recent fill the map. Reading old makes recent the least recently used, so adding new
        // drops recent. Adding newest then drops old, whose file is deleted and whose callback
        // gives oldtrue. Recent had no file path, and the list shows no callback for it.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + result));
        File file = File.createTempFile("old", ".mp3");
        map.setFilePath("old", file.getPath());
        map.setKeep("old", true);
        map.setStatus("recent", CacheItem.CacheStatus.READY);
        map.getItem("old");
        map.setStatus("new", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.isTracked("recent"));
        map.setStatus("newest", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.isTracked("old"));
        assertFalse(file.exists());
        assertEquals(List.of("oldtrue"), deleted);

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("new", CacheItem.CacheStatus.DOWNLOADED);
        // Merging is expected to take the other map's DOWNLOADED status for new while keeping
        // newest, which only this map tracks.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getItem("new").status);
        assertTrue(map.isTracked("newest"));
    }
}
