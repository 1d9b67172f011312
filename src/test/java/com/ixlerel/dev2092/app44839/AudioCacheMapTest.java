/*
 * Tests AudioCacheMap's persistence, path handling and capacity eviction, and Downloader's
 * progress callback, under Robolectric with the application's files directory as storage. A local
 * HttpServer from TestHost serves the download, and each test checks which files are left behind.
 */
package com.ixlerel.dev2092.app44839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Loads into a fresh map with an uncancelled flag, so each read reflects only what is on disk.
     */
    private static AudioCacheMap load(Application app, String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.load(app, fileName, new CancelFlag());
        return map;
    }

    @Test
    public void saveAndLoadKeepEntriesAndNeverLeaveAPartFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // The key mixes spaces, a non-ASCII letter and query characters to show they survive a
        // save and load unchanged.
        String key = "http://localhost:1/a b/ü?x=1&y=%20";
        map.setSizeStatus(key, 7, CacheItem.CacheState.PLAYING);
        map.setPath(key, "/dir/ä b.mp3");
        map.setFlag(key, true);
        // Path, flag, size and state are all saved together in one file in the app's files
        // directory.
        map.save(app, "m.dat", new CancelFlag());

        CacheItem item = load(app, "m.dat").getItem(key);
        assertEquals("/dir/ä b.mp3", item.path);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.PLAYING, item.state);
        assertEquals(7, item.size);

        // A cancelled save returns and keeps the file saved before.
        map.setStatus(key, CacheItem.CacheState.ERROR);
        CancelFlag cancelled = new CancelFlag();
        cancelled.cancel();
        map.save(app, "m.dat", cancelled);
        // The file on disk still holds PLAYING, although the map in memory now says ERROR.
        assertEquals(CacheItem.CacheState.PLAYING, load(app, "m.dat").getStatus(key));
        // Only m.dat is in the files directory, so the cancelled save left no temporary file
        // behind.
        assertEquals(1, app.getFilesDir().list().length);

        try {
            // Loading a file that was never saved raises FileNotFoundException.
            load(app, "missing.dat");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void pathsAndCapacity() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 1, with a listener that records each eviction as its key, its path and the
        // boolean third argument.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        // A pending path lies in the map's directory and keeps the url's .mp3 extension.
        File file = new File(map.getPendingPath("http://h/a.mp3"));
        assertEquals(map.getDirectory(), file.getParent());
        assertTrue(file.getName().endsWith(".mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath("http://h/a.mp3", file.getPath());
        map.setFlag("http://h/a.mp3", true);

        // A stored path stands for itself; an unknown key has no path.
        assertEquals(file.getPath(), map.getCachedPath(file.getPath()));
        assertEquals("", map.getCachedPath("http://h/b.mp3"));

        // One entry more than the capacity drops the eldest with its file.
        map.setStatus("http://h/b.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("http://h/a.mp3"));
        assertFalse(file.exists());
        // The listener is called exactly once, with the evicted entry's path and true.
        assertEquals(List.of("http://h/a.mp3 " + file.getPath() + " true"), deleted);
    }

    @Test
    public void downloaderStopsWhenProgressSaysSo() throws Exception {
        // The server declares and sends 100000 zero bytes.
        HttpServer server = TestHost.serve("/a", exchange -> {
            exchange.sendResponseHeaders(200, 100_000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100_000]);
            }
        });
        List<Long> calls = new ArrayList<>();
        File file = new File(app.getFilesDir(), "a");
        try {
            // The two nulls are passed as they stand; the callback asks for a 30000-byte buffer
            // and returns true on its third recorded call.
            Downloader.download(TestHost.url(server, "/a"), file, null, null, new Downloader.ProgressCallback() {
                @Override
                public int getBufferSize() {
                    return 30_000;
                }

                @Override
                public boolean onProgress(long bytesSoFar) {
                    calls.add(bytesSoFar);
                    // The count includes the setTotalBytes entry, so true is returned on the
                    // second progress report, and the download stops there.
                    return calls.size() == 3;
                }

                @Override
                public void setTotalBytes(long total) {
                    // Stored negated so the total can be told apart from the progress counts in
                    // the same list.
                    calls.add(-total);
                }
            });
        } finally {
            // Stopped in finally so that a failed download does not leave the port bound.
            server.stop(0);
        }
        assertEquals(3, calls.size());
        assertEquals(-100_000L, (long) calls.get(0));
        // Each report comes at least one buffer after the previous one, so the first is at least
        // 30000 and the second at least 30000 higher.
        assertTrue(calls.get(1) >= 30_000 && calls.get(2) >= calls.get(1) + 30_000);
        // Stopping through the callback leaves no file, complete or partial, in the files
        // directory.
        assertEquals(0, app.getFilesDir().list().length);
    }
}
