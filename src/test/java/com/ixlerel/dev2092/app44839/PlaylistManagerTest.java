/*
 * Runs every generated PlaylistManager IntentService through its own action intents, reaching
 * their static members by reflection. A local HttpServer serves the RSS feed that the screen's
 * track arrays point to. Each test seeds the manager with an empty playlist and records its local
 * broadcasts as "NAME STATUS" strings. Work is done by calling onHandleIntent synchronously and
 * then idling the main looper to deliver the broadcasts. Two latches let the cancel test hold the
 * feed response open partway through an expansion.
 */
package com.ixlerel.dev2092.app44839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Each manager through its own intents, with the feed of screen 5712's arrays served on 127.0.0.1:8765. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share this fixed prefix for every manager; only action and broadcast names use
     * each manager's getPrefix.
     */
    private static final String EXTRA = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.";
    /**
     * Three items, the middle one without an enclosure; the assertions expect only the two
     * episodes, in feed order.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://localhost:8765/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 1</title><enclosure url=\"http://localhost:8765/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread; while null, the handler
     * responds at once.
     */
    private volatile CountDownLatch feedRequested;
    /**
     * Also released in stopServer, so a handler still waiting cannot hold up server.stop.
     */
    private final CountDownLatch feedReleased = new CountDownLatch(1);

    @Before
    public void serveFeed() throws Exception {
        server = ScreenHost.listen();
        // When a test arms feedRequested, the handler signals that the download has begun, then
        // blocks until released.
        server.createContext("/feed_5712.xml", exchange -> {
            if (feedRequested != null) {
                feedRequested.countDown();
                try {
                    feedReleased.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        feedReleased.countDown();
        server.stop(0);
    }

    /**
     * Invokes a static method declared on the manager with no argument when type is null,
     * otherwise with one; setAccessible allows non-public members.
     */
    private static Object call(Class<?> manager, String name, Class<?> type, Object arg) throws Exception {
        java.lang.reflect.Method method = type == null ? manager.getDeclaredMethod(name) : manager.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return type == null ? method.invoke(null) : method.invoke(null, arg);
    }

    private Intent intent(Class<?> manager, String action, String filename) throws Exception {
        // Action is the manager's prefix + "action." + the name, with an explicit component.
        Intent intent = new Intent(call(manager, "getPrefix", null, null) + "action." + action, null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // Every manager is given the same screen arrays, so all of them expand the same rows.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_types);
        // Makes EXPAND also save, which is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Creates the manager and listens to its broadcasts, recording "BROADCAST STATUS". */
    private IntentService start(Class<? extends IntentService> manager) throws Exception {
        String prefix = (String) call(manager, "getPrefix", null, null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips prefix + "broadcast." so a record reads, for example,
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                received.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        // An empty playlist with a known id; the expanded and loaded lists are expected to keep
        // that id.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.id = manager.getSimpleName() + "/playlist_1";
        call(manager, "setCurrentPlaylist", Playlist.class, seed.build());
        return Robolectric.buildService(manager).create().get();
    }

    /** Runs the manager's onHandleIntent (protected) as its worker thread would. */
    private static void run(IntentService service, Intent intent) {
        try {
            // getDeclaredMethod needs onHandleIntent declared on the manager class itself, not
            // inherited.
            java.lang.reflect.Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            // Reflection failures, including an exception thrown by the handler, fail the test.
            throw new AssertionError(e);
        }
    }

    private static void handle(IntentService service, Intent intent) {
        run(service, intent);
        // Local broadcasts are delivered on the main looper, so they are recorded only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachManagerExpandsSavesAndLoads() throws Exception {
        List<Class<? extends IntentService>> managers = List.of(
                Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.class,
                Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.class,
                Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.class,
                Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.class,
                Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.class,
                Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.class);
        for (Class<? extends IntentService> manager : managers) {
            received.clear();
            String file = manager.getSimpleName() + ".json";
            IntentService service = start(manager);
            // The first LOAD finds no file yet, giving NOT_FOUND; EXPAND then reads the feed and
            // writes the file, and the second LOAD reads it back.
            handle(service, intent(manager, "LOAD", file));
            handle(service, intent(manager, "EXPAND", file));
            Playlist expanded = (Playlist) call(manager, "getCurrentPlaylist", null, null);
            handle(service, intent(manager, "LOAD", file));
            assertEquals(manager.getSimpleName(),
                    List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), received);
            Playlist loaded = (Playlist) call(manager, "getCurrentPlaylist", null, null);
            // The loaded list must be a new object equal in content to the one expansion produced.
            assertTrue(loaded != expanded && loaded.isEqualTo(expanded));
            assertEquals(manager.getSimpleName() + "/playlist_1", loaded.id);
            assertEquals(5, loaded.size());
            assertEquals("http://localhost:8765/ep2.mp3", loaded.getUri(3));
            assertEquals("Episode 1", loaded.getItem(4).title);
            assertTrue(loaded.getItem(4).isCacheable());
            assertTrue(loaded.getItem(2).type.isLiveStream());
            // getStatus takes a ContextWrapper, so the reflective lookup names that exact
            // parameter type.
            assertEquals(PlaylistStatus.FRESH, call(manager, "getStatus", ContextWrapper.class, app));
        }
    }

    @Test
    public void oldFileIsStale() throws Exception {
        Class<? extends IntentService> manager = Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.class;
        // The file's timestamp is 100000 ms ahead of now; the test expects this to be reported as
        // STALE rather than loaded.
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "future.json"))) {
            out.write(("{\"timestamp\":" + (System.currentTimeMillis() + 100000) + "}").getBytes(StandardCharsets.UTF_8));
        }
        IntentService service = start(manager);
        Intent load = intent(manager, "LOAD", "future.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        handle(service, load);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), received);
    }

    @Test
    public void saveThatCannotBeWrittenIsAnError() throws Exception {
        Class<? extends IntentService> manager = Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.class;
        IntentService service = start(manager);
        // The subfolder does not exist under the files directory, so the write fails and only
        // ERROR_SAVING is sent.
        handle(service, intent(manager, "SAVE", "no-such-folder/list.json"));
        assertEquals(List.of("ERROR ERROR_SAVING"), received);
    }

    @Test
    public void cancelStopsTheExpansion() throws Exception {
        Class<? extends IntentService> manager = Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.class;
        IntentService service = start(manager);
        feedRequested = new CountDownLatch(1);
        Intent expand = intent(manager, "EXPAND", "cancel.json");
        // EXPAND runs on its own thread, because the feed handler will block it partway through.
        Thread worker = new Thread(() -> run(service, expand));
        worker.start();
        // Waits until the manager's feed request has reached the server, so the cancel lands
        // mid-expansion.
        feedRequested.await();
        // CANCEL arrives through onStartCommand on the test thread while the worker is still
        // blocked.
        service.onStartCommand(new Intent(call(manager, "getPrefix", null, null) + "action.CANCEL"), 0, 2);
        // Releases the feed; the worker must then notice the cancel, send CANCELLED_EXPANDING and
        // skip the save that SAVE_AFTER_EXPANDING would otherwise do.
        feedReleased.countDown();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), received);
        assertTrue(!new File(app.getFilesDir(), "cancel.json").exists());
    }
}
