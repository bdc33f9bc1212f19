/*
 * Drives AudioCacheService through Robolectric with both real start commands and a direct binding,
 * and downloads from a local HTTP server so fetches go over real sockets. Each test sends commands
 * through start, then calls Broadcasts.runStartedServices to run the services those commands
 * started. Results are read from three places: the local broadcasts that Broadcasts records, the
 * bound service's item calls and the files on disk. setUp must register the receiver, bind and
 * start the server before any helper runs. tearDown stops the server, destroys the service and
 * unregisters the receiver.
 */
package com.obdalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes that every command action, broadcast action and extra key in these tests is built
     * from, as in ACTION + "DOWNLOAD".
     */
    private static final String ACTION = "com.obdalin.AudioCache.action.";
    private static final String BROADCAST = "com.obdalin.AudioCache.broadcast.";
    private static final String EXTRA = "com.obdalin.extra.";
    /**
     * Body served for every request. A cached file must equal these bytes exactly, and their
     * length is the Content-Length that the PROGRESS broadcast reports back as TOTAL_BYTES.
     */
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();

    private Application app;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * Id of the last start command. setUp uses 1 and start pre-increments, so later commands get
     * 2, 3 and so on, and no id is ever reused.
     */
    private int startId = 1;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered before the service is built, so broadcasts sent while it is created and first
        // started are recorded too.
        broadcasts = new Broadcasts(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED",
                BROADCAST + "LOADED", "com.obdalin.FileDownloader.broadcast.PROGRESS");

        Intent start = new Intent(ACTION + "START", null, app, AudioCacheService.class);

        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, startId);
        // The bound object is a ServiceBinder, and getService gives the instance that the tests
        // call directly, alongside the commands sent through controller.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(start)).getService();

        // Pages ending in .html are served as text/html, all else as audio.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");

            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);

            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops the server at once, with no grace period for open exchanges, before the service is
        // torn down.
        server.stop(0);
        controller.destroy();
        broadcasts.close();
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(Intent intent) {
        // Re-delivers the intent to the same service with a fresh start id. The command itself
        // runs synchronously, but any service it starts waits for Broadcasts.runStartedServices.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void start(String action, String extra, String value) {
        start(new Intent(ACTION + action).putExtra(EXTRA + extra, value));
    }

    /**
     * Returns the path that the item maps to even when the fetch failed, so callers check the file
     * and the status themselves.
     */
    private String download(String uri) throws Exception {
        start("DOWNLOAD", "FROM_URI", uri);
        Broadcasts.runStartedServices();

        return service.getItemPath(uri);
    }

    @Test
    public void bindingHandsOutTheServiceWhoseItemCallsReachTheCache() {
        assertEquals(new File(app.getCacheDir(), "audio").getPath(), service.getCacheDirectory());

        // Setting a status on an unknown key creates the item and broadcasts STATUS_CHANGE with
        // the key and the enum constant's name.
        service.setItemStatus("k", CacheItem.Status.QUEUED);

        Intent change = broadcasts.last(BROADCAST + "STATUS_CHANGE");

        assertEquals("k", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertTrue(service.hasItem("k"));
        assertFalse(service.isCached("k"));

        // An item that merely exists is not cached; marking it is what turns isCached true.
        service.setItemMarked("k", true);
        service.setItemProgressStatus("k", 40, CacheItem.Status.DOWNLOADING);
        // This plain progress call replaces the 40 set just before, while the DOWNLOADING status
        // from that call stays.
        service.setItemProgress("k", 50);

        assertTrue(service.isCached("k"));
        assertEquals(50, service.getItem("k").progress);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem("k").status);
    }

    @Test
    public void downloadFetchesIntoTheCacheAndSendsTheAutoplayIntent() throws Exception {
        String uri = uri("/a/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("com.obdalin.test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);

        start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        Broadcasts.runStartedServices();

        String path = service.getItemPath(uri);

        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(uri, broadcasts.last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(AUDIO.length, broadcasts.last("com.obdalin.FileDownloader.broadcast.PROGRESS")
                .getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // The autoplay PendingIntent was fired: its PLAY action appears among the broadcasts the
        // app sent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.obdalin.test.PLAY".equals(intent.getAction())));

        // The same file name under another URI gets a file of its own.
        assertNotEquals(path, download(uri("/b/song.mp3")));

        // A repeat request for a cached URI is answered from the cache: ALREADY_IN_CACHE names the
        // first path, no download service is started and foreground is stopped.
        start("DOWNLOAD", "FROM_URI", uri);

        assertEquals(path, broadcasts.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableTypeGivesAnErrorAndKeepsNoFile() throws Exception {
        // The .html ending makes the server answer text/html, which the download refuses. The item
        // ends in ERROR, and no file is left at its path.
        String uri = uri("/page.html");
        String path = download(uri);

        assertNotNull(broadcasts.last(BROADCAST + "ERROR"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void offlineDownloadFetchesNothing() {
        // Idling the looper delivers the no-connectivity broadcast before the command arrives.
        // DOWNLOAD then starts nothing, adds no item and posts no foreground notification.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Broadcasts.idle();

        try {
            start("DOWNLOAD", "FROM_URI", uri("/a/song.mp3"));

            assertNull(shadowOf(app).getNextStartedService());
            assertFalse(service.hasItem(uri("/a/song.mp3")));
            assertNull(shadowOf(service).getLastForegroundNotification());
        }
        finally {
            // Sent in finally, so even after a failed assertion, a broadcast without the
            // no-connectivity extra follows the offline one.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Broadcasts.idle();
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = uri("/a/song.mp3");
        String path = download(uri);

        start("DELETE", "FROM_URI", uri);

        // await polls because the delete ends on the main thread after background work, so a
        // single looper pass may come too early.
        assertEquals(uri, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));

        // A file that is already gone: the item is only unmarked and READY.
        broadcasts.received.clear();
        service.setItemMarked(uri, true);
        start("DELETE", "FROM_URI", uri);

        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertNull(broadcasts.last(BROADCAST + "DELETED"));

        // A delete that ends after the service is gone.
        path = download(uri);
        // The service is destroyed right after deleteCachedFile, so the delete finishes with no
        // service. Nothing is asserted here: the test passes as long as that late finish, polled
        // for up to five seconds and then run by idle, throws nothing.
        service.deleteCachedFile(uri);
        controller.destroy();

        for (int i = 0; i < 500 && new File(path).exists(); i++)
            Thread.sleep(10);
        Broadcasts.idle();
    }

    @Test
    public void saveCacheWritesTheFileOnceUntilSomethingChanges() throws Exception {
        // The first SAVE_CACHE writes the file. The second, with ONLY_IF_CHANGED and nothing
        // changed since, starts no service at all.
        service.setItemStatus("k", CacheItem.Status.READY);
        start("SAVE_CACHE", "FILENAME", "saved");
        Broadcasts.runStartedServices();

        assertEquals("saved", broadcasts.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.read(app, "saved").hasItem("k"));

        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchAndLoadReadTheCacheFileBack() throws Exception {
        service.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        start("SAVE_CACHE", "FILENAME", "stored");
        Broadcasts.runStartedServices();
        // As after a restart of the app: only the file holds that cache.
        AudioCacheService.registerCacheMap("stored", null);

        // With no registered map left, switching and then LOAD_CACHE fill the current map from the
        // file, so the DOWNLOADED status saved above comes back.
        service.switchCacheMap("stored", false);
        start("LOAD_CACHE", "FILENAME", "stored");
        Broadcasts.runStartedServices();

        assertEquals("stored", broadcasts.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("k").status);

        // A name with neither a registered map nor a file ends in an ERROR broadcast once the
        // started services have run.
        service.switchCacheMap("missing", false);
        Broadcasts.runStartedServices();

        assertNotNull(broadcasts.last(BROADCAST + "ERROR"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = uri("/a/song.mp3");

        // The download is queued while "first" is current but runs only after the switch to
        // "second". The result still lands in the "first" file and stays out of the current map.
        service.switchCacheMap("first", false);
        start("DOWNLOAD", "FROM_URI", uri);
        service.switchCacheMap("second", false);
        Broadcasts.runStartedServices();

        assertEquals(uri, broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(AudioCacheLoader.read(app, "first").isCached(uri));
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void mergeAndDeleteLoadAdoptsTheFileWhereTheCurrentEntriesWin() throws Exception {
        AudioCacheMap old = new AudioCacheMap(16, null);

        // The file holds "shared" as ERROR and "old" as READY, while the current map holds
        // "shared" as DOWNLOADED.
        old.setStatus("shared", CacheItem.Status.ERROR);
        old.setStatus("old", CacheItem.Status.READY);
        AudioCacheSaver.write(app, "old", old);
        service.setItemStatus("shared", CacheItem.Status.DOWNLOADED);

        // Started directly with MERGE_AND_DELETE: the file's other items are added, current
        // entries keep their status, and the file is then removed.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Broadcasts.runStartedServices();

        assertEquals("old", broadcasts.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasItem("old"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("shared").status);

        // Polled for up to five seconds, as 500 waits of 10 ms, since the removal may end after
        // the loader returns.
        for (int i = 0; i < 500 && app.getFileStreamPath("old").exists(); i++)
            Thread.sleep(10);

        assertFalse(app.getFileStreamPath("old").exists());
    }

    @Test
    public void cacheFullEvictsTheOldestAndDeletesItsFile() throws Exception {
        AudioCacheMap small = new AudioCacheMap(2, null);

        // Registering the map under a name and switching to it makes the service's item calls, as
        // used by cache, act on this map.
        AudioCacheService.registerCacheMap("small", small);
        service.switchCacheMap("small", false);

        // The map built with 2 holds two cached items. Caching k3 after k1 and k2 evicts k1, the
        // oldest, deletes its file and broadcasts DELETED with its key.
        File first = cache(small, "k1");
        File second = cache(small, "k2");

        cache(small, "k3");

        assertFalse(first.exists());
        assertFalse(service.hasItem("k1"));
        assertEquals("k1", broadcasts.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));

        // A file that cannot be deleted, a folder that is not empty, is reported with its path.
        assertTrue(second.delete() && second.mkdir() && new File(second, "x").createNewFile());
        // Evicting k2 now fails because File.delete cannot remove a non-empty folder. The ERROR
        // broadcast therefore carries unable_to_delete_file, formatted with that folder's path.
        cache(small, "k4");

        assertEquals(app.getString(R.string.unable_to_delete_file, second.getPath()),
                broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    /**
     * Creates an empty file named after the key in the map's folder, points the key at it, and
     * marks it through the service. Marking is what counts the item as cached and can set off an
     * eviction.
     */
    private File cache(AudioCacheMap map, String key) throws Exception {
        File file = new File(map.getDirectory(), key);

        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileName(key, key);
        service.setItemMarked(key, true);

        return file;
    }
}
