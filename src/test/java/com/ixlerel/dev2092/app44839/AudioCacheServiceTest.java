/*
 * Drives AudioCacheService, AudioCacheSaver and FileDownloader through intents under Robolectric,
 * using TestHost to start services, record local broadcasts and wait for conditions. A local
 * HttpServer serves a 50000-byte body, which can be held after 1000 bytes so a download is caught
 * mid-transfer. tearDown releases any held response, stops the server and clears both statically
 * registered cache maps, because those outlive a single test.
 */
package com.ixlerel.dev2092.app44839;

import static com.ixlerel.dev2092.app44839.ScreenHost.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestHost host = new TestHost();
    /**
     * All zero bytes unless a test fills it in; this is the response body the server sends.
     */
    private final byte[] body = new byte[50_000];
    /**
     * Counted down by a test, or by tearDown, to let a held response finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server thread and read on the test thread, which is why it is volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private String url;

    /** Serves body as type; with hold, sends 1000 bytes and waits for release before the rest. */
    private void serve(String type, boolean hold) throws Exception {
        server = TestHost.serve("/a.mp3", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is declared up front, so the client knows the size even while the
            // body is held.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1000);
                // Flushes so the first 1000 bytes reach the client before the hold starts.
                out.flush();
                if (hold) {
                    // Waits at most 10 seconds, so a test that never releases the hold still
                    // finishes.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        url = TestHost.url(server, "/a.mp3");
    }

    private AudioCacheService startCache() {
        return host.start(AudioCacheService.class, new Intent(P + "AudioCache.action.START"));
    }

    private void download() {
        host.start(AudioCacheService.class, new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
    }

    @After
    public void tearDown() {
        // Lets a held server handler finish before the server is stopped.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
        for (String name : new String[]{"audio_cache.dat", "Player_cache.dat"}) {
            // Clears the statically registered maps so the next test starts with neither.
            AudioCacheService.putCacheMap(name, null);
        }
    }

    @Test
    public void downloadIsCachedSavedAndMergedIntoAnotherSession() throws Exception {
        // A fixed-seed random body lets the cached file be compared byte for byte.
        new java.util.Random(1).nextBytes(body);
        serve("audio/mpeg", false);
        List<Intent> seen = TestHost.record(P + "AudioCache.broadcast.DOWNLOADING",
                P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.SAVED");
        AudioCacheService cache = startCache();
        // Makes Player_cache.dat the current cache file; the download is recorded in it and it is
        // then saved.
        cache.setCurrentFile("Player_cache.dat");
        download();
        // Waits for all three broadcasts, whose order is checked on the next line.
        host.await(() -> seen.size() == 3);

        assertEquals(List.of(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.SAVED"), TestHost.actions(seen));
        // The service asked for audio of any subtype.
        assertEquals("audio/*", accept);
        String path = cache.getCachedPath(url);
        // The cached file sits directly in the service's cache directory.
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = cache.getCacheItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);

        // A new session: the player's file is merged into the current cache and deleted.
        host.stop(AudioCacheService.class);
        // Drops the in-memory map so the next session has to read it from disk.
        AudioCacheService.putCacheMap("Player_cache.dat", null);
        AudioCacheService next = startCache();
        next.setCurrentFile("audio_cache.dat");
        next.loadCacheFile("Player_cache.dat");
        File saved = app.getFileStreamPath("Player_cache.dat");
        // Waits until the url counts as cached and the player's file has been deleted after
        // merging.
        host.await(() -> next.isCached(url) && !saved.exists());
        assertEquals(path, next.getCachedPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, next.getCacheItem(url).state);

        // Asked for again, the cached file starts no download and leaves the service out of the foreground.
        download();
        // The absence of a foreground notification shows that no new download was started for a
        // url already cached.
        assertNull(shadowOf(next).getLastForegroundNotification());
    }

    @Test
    public void htmlResponseEndsInErrorWithItsMessage() throws Exception {
        // A text/html response must be refused as audio.
        serve("text/html; charset=utf-8", false);
        List<Intent> errors = TestHost.record(P + "AudioCache.broadcast.ERROR");
        AudioCacheService cache = startCache();
        download();
        host.await(() -> !errors.isEmpty());

        // The error broadcast's FILE extra carries a message that names the content type.
        assertTrue(errors.get(0).getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        // No file is left at the cached path after the error.
        assertFalse(new File(cache.getCachedPath(url)).exists());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        serve("audio/mpeg", true);
        // Recorded from the downloader's own broadcast, not from the cache service.
        List<Intent> cancelled = TestHost.record(P + "FileDownloader.broadcast.CANCELLED");
        AudioCacheService cache = startCache();
        download();
        // Waits until the held transfer has begun, so the cancel hits a running download.
        host.await(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(url);
        host.await(() -> !cancelled.isEmpty());
        // Releases the rest of the body so the stopped transfer can return.
        release.countDown();
        // The downloader reports the cancel once more when the stopped transfer returns.
        host.await(() -> cancelled.size() == 2);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        String path = cache.getCachedPath(url);
        // Neither the final file nor its .part file remains.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void cancelStopsARunningSaveAndIsNoSaveRequest() throws Exception {
        List<Intent> seen = TestHost.record(P + "AudioCacheSaver.broadcast.SAVED",
                P + "AudioCacheSaver.broadcast.CANCELLED", P + "AudioCacheSaver.broadcast.ERROR");
        CountDownLatch saving = new CountDownLatch(1);
        // A map whose save signals that it has started, then spins until cancelled, so the cancel
        // intent arrives while a save is running; it then calls the real save with the cancelled
        // flag.
        AudioCacheService.putCacheMap("audio_cache.dat", new AudioCacheMap() {
            @Override
            public void save(Context context, String fileName, Cancellable cancellable) throws IOException {
                saving.countDown();
                while (!cancellable.isCancelled()) {
                    // onSpinWait only hints at a busy wait; the loop ends only through
                    // cancellation.
                    Thread.onSpinWait();
                }
                super.save(context, fileName, cancellable);
            }
        });
        Intent cancel = new Intent(P + "AudioCacheSaver.action.CANCEL");
        // An intent carrying only a FILENAME extra asks the saver to save that map.
        host.start(AudioCacheSaver.class, new Intent().putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        // Waits until the save is underway before sending the cancel.
        saving.await(10, TimeUnit.SECONDS);
        host.start(AudioCacheSaver.class, cancel);
        host.await(() -> !seen.isEmpty());
        // Only CANCELLED is broadcast, with no SAVED or ERROR.
        assertEquals(List.of(P + "AudioCacheSaver.broadcast.CANCELLED"), TestHost.actions(seen));

        // Before the stopped saver is gone, its worker takes the cancel after it as no request.
        seen.clear();
        AudioCacheService.putCacheMap("Player_cache.dat", new AudioCacheMap());
        // A separately built saver is given the two intents directly, with start ids 1 and 2.
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class).create();
        // The cancel arrives first, while nothing is running.
        saver.withIntent(cancel).startCommand(0, 1);
        saver.withIntent(new Intent().putExtra(P + "extra.FILENAME", "Player_cache.dat")).startCommand(0, 2);
        host.await(() -> !seen.isEmpty());
        // Destroyed only after the broadcast, so the worker has finished the save.
        saver.destroy();
        // The earlier cancel did not stop the save that followed, which broadcasts SAVED.
        assertEquals(List.of(P + "AudioCacheSaver.broadcast.SAVED"), TestHost.actions(seen));
    }

    @Test
    public void aCancelWithoutExtrasCancelsWhatRuns() {
        List<Intent> cancelled = TestHost.record(P + "FileDownloader.broadcast.CANCELLED");
        // A cancel intent with no extras still produces a CANCELLED broadcast.
        host.start(FileDownloader.class, new Intent(P + "FileDownloader.action.CANCEL"));
        host.await(() -> !cancelled.isEmpty());
    }

    @Test
    public void theFirstCacheFileTakesInTheEntriesCollectedBeforeIt() throws Exception {
        AudioCacheMap saved = new AudioCacheMap();
        saved.setSize("old", 1);
        // Writes an entry to audio_cache.dat before the service starts.
        saved.save(app, "audio_cache.dat", new CancelFlag());
        List<Intent> loaded = TestHost.record(P + "AudioCache.broadcast.LOADED");
        AudioCacheService cache = startCache();
        // Set before any cache file is current, so it must survive the load that follows.
        cache.setItemSize("new", 2);
        cache.setCurrentFile("audio_cache.dat");
        // The LOADED broadcast marks the end of loading the file.
        host.await(() -> !loaded.isEmpty());
        // Both the entry from the file and the one set before it are present.
        assertEquals(1, cache.getCacheItem("old").size);
        assertEquals(2, cache.getCacheItem("new").size);
    }

    @Test
    public void loadingAnotherCacheFileIsReportedEachTime() throws Exception {
        // An empty map is saved so that the file exists to be loaded.
        new AudioCacheMap().save(app, "Player_cache.dat", new CancelFlag());
        List<Intent> loaded = TestHost.record(P + "AudioCache.broadcast.LOADED");
        startCache();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "Player_cache.dat");
        host.start(AudioCacheService.class, load);
        host.await(() -> loaded.size() == 1);
        host.start(AudioCacheService.class, load);
        // Each LOAD_CACHE of the same file broadcasts LOADED again.
        host.await(() -> loaded.size() == 2);
    }

    @Test
    public void deleteCacheFileRemovesTheFileAndResetsTheEntry() throws Exception {
        List<Intent> deleted = TestHost.record(P + "AudioCache.broadcast.DELETED");
        AudioCacheService cache = startCache();
        cache.setCurrentFile("audio_cache.dat");
        // Writes a real file in the cache directory, then records it as cached under key.
        File file = new File(cache.getCacheDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        AudioCacheService.getCacheMap("audio_cache.dat").setPath("key", file.getPath());
        cache.setItemFlag("key", true);

        // Returns true here, with the file present.
        assertTrue(cache.deleteCacheFile("key"));
        host.await(() -> !deleted.isEmpty());

        assertFalse(file.exists());
        // The DELETED broadcast's TO_PATH extra carries the removed file's path.
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
        CacheItem item = cache.getCacheItem("key");
        assertFalse(item.cached);
        // The entry stays in the map but is no longer cached, and its state is back to READY.
        assertEquals(CacheItem.CacheState.READY, item.state);
    }

    @Test
    public void downloadOfAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        List<Intent> downloaded = TestHost.record(P + "AudioCache.broadcast.DOWNLOADED");
        startCache();
        // Imitates the downloader's finished broadcast for a cache file other than the current
        // one, with the default category set.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "Other_cache.dat")
                .putExtra(P + "extra.FROM_URI", "key")
                .putExtra(P + "extra.TO_PATH", "/music/a.mp3"));
        host.await(() -> !downloaded.isEmpty());

        // Reads the other file from disk to show that the service wrote the entry there.
        AudioCacheMap map = new AudioCacheMap();
        map.load(app, "Other_cache.dat", new CancelFlag());
        assertTrue(map.isCached("key"));
        assertEquals("/music/a.mp3", map.getCachedPath("key"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("key"));
    }
}
