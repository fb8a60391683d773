/*
 * Drives AudioCacheService end to end against a local HTTP server, through its start commands, its
 * bound methods, and the loader, saver and downloader services it starts. Each test starts or
 * binds a fresh service and sends actions built from the cache prefix. It then runs the started
 * services until an expected broadcast arrives. Every broadcast the service sends is collected in
 * arrival order in a list that find searches, and tests clear that list between steps so an
 * earlier match isn't found again. Cache files live in the app's private files, written either by
 * saveCacheFile or by the service itself.
 */
package com.galrara.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's action and broadcast names; for example, action("DOWNLOAD") gives
     * com.galrara.pd.AudioCache.action.DOWNLOAD.
     */
    private static final String CACHE = "com.galrara.pd.AudioCache.";
    private static final String EXTRA = "com.galrara.pd.extra.";
    /**
     * Byte length of every audio response; downloaded file sizes and the progress maximum are
     * checked against it.
     */
    private static final int SIZE = 20000;

    private Application context;
    private HttpServer server;
    private String base;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        Services.reset();
        // Storage.isAvailable reads this state, so it returns true in every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back into base below; a backlog
        // of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths starting with /missing get a 404, .html paths get a small HTML page, and all
            // others get SIZE bytes typed audio/mpeg; the download error test uses the first two.
            if (path.startsWith("/missing")) {
                respond(exchange, 404, "text/plain", new byte[1]);
            } else if (path.endsWith(".html")) {
                respond(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes());
            } else {
                respond(exchange, 200, "audio/mpeg", new byte[SIZE]);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The receiver is registered before any test code runs, so no broadcast from the service
        // is missed.
        IntentFilter filter = filter("LOADED", "SAVED", "ERROR", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * The type header has to be set before sendResponseHeaders, which fixes Content-Length to
     * body.length; closing the body stream ends the exchange.
     */
    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static IntentFilter filter(String... names) {
        IntentFilter filter = new IntentFilter();
        // An intent that carries categories matches only a filter listing each of them, and the
        // broadcasts here carry the default one, as the downloader broadcast sent in the first
        // test does.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : names) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        return filter;
    }

    private static Intent action(String name) {
        return new Intent(CACHE + "action." + name);
    }

    /**
     * Returns the earliest received broadcast with that action whose extra key equals value, or
     * null if there is none. A null key matches any broadcast of the action; value must be
     * non-null whenever key is.
     */
    private Intent find(String name, String key, String value) {
        for (Intent intent : broadcasts) {
            if ((CACHE + "broadcast." + name).equals(intent.getAction()) && (key == null || value.equals(intent.getStringExtra(key)))) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the started services until the service broadcasts name with key = value. */
    private Intent await(String name, String key, String value) {
        Services.runUntil(() -> find(name, key, value) != null);
        // The lookup is repeated so the broadcast itself can be returned, since the condition only
        // tests whether it exists.
        return find(name, key, value);
    }

    private AudioCacheService start() {
        // create() runs only onCreate; tests then call onStartCommand or onBind themselves.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** The service as a bound client gets it. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // The cast to the generic binder is unchecked because T is erased at run time.
        return ((ServiceBinder<AudioCacheService>) start().onBind(new Intent(context, AudioCacheService.class))).getService();
    }

    private Intent download(AudioCacheService service, String url) {
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        // The returned DOWNLOADED broadcast carries the saved file's path in TO_PATH.
        return await("DOWNLOADED", EXTRA + "FROM_URI", url);
    }

    /**
     * Writes a cache file to the app's private files listing each URL as downloaded under the
     * shared name x.mp3, for a service to load later.
     */
    private void saveCacheFile(String filename, String... urls) throws IOException {
        AudioCacheMap map = new AudioCacheMap(16, null);
        for (String url : urls) {
            map.setFilename(url, "x.mp3");
            map.setDownloaded(url, true);
        }
        map.save(context, filename);
    }

    @Test
    public void startCreatesTheChannelAndListensToTheDownloader() {
        AudioCacheService service = start();
        service.onStartCommand(action("START"), 0, 1);
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));

        // Sends the broadcast the downloader would send for one.mp3; the service is expected to
        // repeat it under its own name and mark the item DOWNLOADING.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.galrara.pd.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", base + "/one.mp3").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        // Local broadcasts are delivered on the main looper, so the looper is run until idle
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find("DOWNLOADING", EXTRA + "FROM_URI", base + "/one.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(base + "/one.mp3").status);
    }

    @Test
    public void switchCacheFileLoadsIt() throws IOException {
        saveCacheFile("two.cache", base + "/two.mp3");
        AudioCacheService service = bind();
        service.switchCacheFile("two.cache", true);
        // Switching to a file that exists loads it, and LOADED names the file in FILENAME.
        await("LOADED", EXTRA + "FILENAME", "two.cache");
        assertTrue(service.isItemCached(base + "/two.mp3"));
        // A cached item's path is the cache directory joined with the filename stored in the file,
        // here x.mp3.
        assertEquals(service.getCachePath() + File.separator + "x.mp3", service.getCacheFilePath(base + "/two.mp3"));
    }

    @Test
    public void loadCacheReloadsTheCurrentFileAndReportsOneItCannotRead() throws IOException {
        saveCacheFile("three.cache", base + "/first.mp3");
        AudioCacheService service = bind();
        service.switchCacheFile("three.cache", false);
        await("LOADED", EXTRA + "FILENAME", "three.cache");
        // The file on disk now lists only second.mp3, while the map in memory still holds
        // first.mp3.
        saveCacheFile("three.cache", base + "/second.mp3");
        // Cleared so the await below can't be satisfied by the earlier LOADED.
        broadcasts.clear();

        // LOAD_CACHE without FILENAME reloads the current file; having both items afterwards shows
        // the reload adds to the map instead of replacing it.
        service.onStartCommand(action("LOAD_CACHE"), 0, 2);
        await("LOADED", EXTRA + "FILENAME", "three.cache");
        assertTrue(service.hasItem(base + "/second.mp3"));
        assertTrue(service.hasItem(base + "/first.mp3"));

        String[] unreadable = {"missing.cache", "broken.cache"};
        // Writes a short file the loader is expected to fail to read, to sit beside a name with no
        // file at all.
        try (OutputStream out = context.openFileOutput("broken.cache", Context.MODE_PRIVATE)) {
            out.write(new byte[] {0, 0, 0, 1, 9});
        }
        for (String filename : unreadable) {
            broadcasts.clear();
            service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", filename), 0, 3);
            // Each unreadable file should produce an ERROR broadcast; any extras are accepted.
            await("ERROR", null, null);
        }
    }

    @Test
    public void saveCacheWritesTheFileOnlyIfChangedWhenAsked() throws Exception {
        String url = base + "/four.mp3";
        // Registered before the switch, so the service works on this empty map under four.cache.
        AudioCacheService.registerCacheMap("four.cache", new AudioCacheMap(16, null));
        AudioCacheService service = bind();
        service.switchCacheFile("four.cache", false);
        service.setItemStatus(url, CacheItem.Status.QUEUED);
        service.onStartCommand(action("SAVE_CACHE"), 0, 2);
        // SAVE_CACHE starts a separate saving service, which is taken from the shadow context and
        // run here.
        Services.run(shadowOf(context).getNextStartedService());
        // A change after the file is written and before the service hears that it is saved.
        Thread.sleep(2);
        // This change comes after the write, so the saved file still holds QUEUED once SAVED
        // arrives.
        service.setItemStatus(url, CacheItem.Status.READY);
        await("SAVED", EXTRA + "FILENAME", "four.cache");
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(context, "four.cache").getItem(url).status);

        broadcasts.clear();
        // With ONLY_IF_CHANGED the save still happens, since READY was set after the last write.
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        await("SAVED", EXTRA + "FILENAME", "four.cache");
        assertEquals(CacheItem.Status.READY, AudioCacheMap.load(context, "four.cache").getItem(url).status);

        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 4);
        // Nothing has changed since that save, so no saving service should be started at all.
        assertNull(shadowOf(context).peekNextStartedService());
    }

    @Test
    public void downloadFetchesIntoTheCacheWithProgressAndAutoplay() {
        AudioCacheService service = start();
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Maximum of the download notification's progress bar, recorded at every PROGRESS
        // broadcast from the downloader.
        List<Integer> progressMax = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.galrara.pd.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
                progressMax.add(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, progress);

        String first = base + "/a/song.mp3";
        // Both URLs end in song.mp3, so the cache must give them different files.
        String second = base + "/b/song.mp3";
        // Autoplay should fire this PendingIntent once the first download is done; its broadcast
        // is looked for on the context afterwards.
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("com.galrara.pd.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", first)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // The second download starts while the first is still pending; each is then awaited by its
        // own URL, whatever order they finish in.
        String secondPath = download(service, second).getStringExtra(EXTRA + "TO_PATH");
        String firstPath = await("DOWNLOADED", EXTRA + "FROM_URI", first).getStringExtra(EXTRA + "TO_PATH");

        assertNotNull(find("DOWNLOADING", EXTRA + "FROM_URI", first));
        assertNotEquals(firstPath, secondPath);
        assertEquals(SIZE, new File(firstPath).length());
        assertEquals(SIZE, new File(secondPath).length());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(second).status);
        assertTrue(service.isItemCached(first));
        // SIZE as a maximum shows the progress bar was sized from the response's Content-Length.
        assertTrue(progressMax.contains(SIZE));
        // Once nothing is left to download, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay broadcast goes through the context itself, not the local broadcasts, and is
        // the first one sent that way.
        assertEquals("com.galrara.pd.test.PLAY", shadowOf(context).getBroadcastIntents().get(0).getAction());

        // A URL that is already cached needs no download: ALREADY_IN_CACHE arrives on the main
        // looper with the existing path, and the service stays out of the foreground.
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", first), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(firstPath, find("ALREADY_IN_CACHE", EXTRA + "FROM_URI", first).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfAMissingOrHtmlPageIsAnError() {
        AudioCacheService service = start();
        for (String url : new String[] {base + "/missing.mp3", base + "/page.html"}) {
            broadcasts.clear();
            service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
            await("ERROR", null, null);
            // For a 404 and an HTML page alike, the item is marked ERROR and no file is left under
            // its cache name.
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
            assertFalse(new File(service.getCachePath(), service.getCacheFileName(url)).exists());
        }
    }

    @Test
    public void theDownloaderNeverReplacesAFileWithoutOverwrite() throws IOException {
        File file = new File(context.getFilesDir(), "kept.mp3");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(7);
        }
        // Runs the downloader directly, with a target file that already exists and no overwrite
        // extra.
        Services.run(new Intent(context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + "/kept.mp3").putExtra(EXTRA + "TO_PATH", file.getPath()));
        // Still the single byte written above, not the SIZE-byte response.
        assertEquals(1, file.length());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws IOException {
        AudioCacheService service = bind();
        String url = base + "/six.mp3";
        service.switchCacheFile("six-a.cache", false);
        // The download starts while six-a.cache is current and finishes after the switch to
        // six-b.cache.
        service.download(url, false, false, null);
        service.switchCacheFile("six-b.cache", false);

        String path = await("DOWNLOADED", EXTRA + "FROM_URI", url).getStringExtra(EXTRA + "TO_PATH");
        assertTrue(new File(path).exists());
        // The finished download is recorded in six-a.cache on disk and not in the current map.
        assertTrue(AudioCacheMap.load(context, "six-a.cache").isDownloaded(url));
        assertFalse(service.hasItem(url));
    }

    @Test
    public void deleteRemovesTheFile() {
        AudioCacheService service = start();
        String url = base + "/seven.mp3";
        String path = download(service, url).getStringExtra(EXTRA + "TO_PATH");

        // DELETE should remove the file and the item's cached state, then broadcast DELETED for
        // the URL.
        service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        await("DELETED", EXTRA + "FROM_URI", url);
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
    }

    @Test
    public void aFullMapDeletesTheLeastRecentlyUsedFile() {
        // Room for one item, so the second download has to evict the first.
        AudioCacheMap small = new AudioCacheMap(1, null);
        AudioCacheService.registerCacheMap("eight.cache", small);
        AudioCacheService service = bind();
        service.switchCacheFile("eight.cache", false);
        String first = base + "/eight.mp3";
        String second = base + "/nine.mp3";
        String firstPath = download(service, first).getStringExtra(EXTRA + "TO_PATH");

        download(service, second);
        // The eviction is broadcast as DELETED with the evicted file's path, and that file no
        // longer exists.
        assertEquals(firstPath, find("DELETED", EXTRA + "FROM_URI", first).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(firstPath).exists());
        assertFalse(service.hasItem(first));
    }

    @Test
    public void loadedWithMergeAndDeleteMergesTheOldFileAndDeletesIt() throws IOException {
        String old = base + "/old.mp3";
        String current = base + "/new.mp3";
        saveCacheFile("nine-old.cache", old);
        AudioCacheService service = bind();
        service.switchCacheFile("nine-new.cache", false);
        service.setItemStatus(current, CacheItem.Status.QUEUED);

        // Loading the old file with MERGE_AND_DELETE should fold its items into the current map
        // and unregister the old map. It should also delete the old file and mark it as not found
        // in the service's preferences.
        context.startService(new Intent(context, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "nine-old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        await("LOADED", EXTRA + "FILENAME", "nine-old.cache");
        assertTrue(service.isItemCached(old));
        assertTrue(service.hasItem(current));
        assertTrue(AudioCacheService.getCacheMap("nine-new.cache").contains(old));
        assertNull(AudioCacheService.getCacheMap("nine-old.cache"));
        // The old file is removed some time after LOADED, so the started services run until it
        // disappears.
        Services.runUntil(() -> !context.getFileStreamPath("nine-old.cache").exists());
        assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_nine-old.cache", false));
    }
}
