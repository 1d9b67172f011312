/*
 * Sets up, for one test, the pieces Robolectric lacks, then drives a screen through them. The
 * constructor hooks background tasks, the media store, media players and tag readers, starts the
 * local server and registers the service bindings; close undoes the screen, service and server
 * parts. Tests move time only through pump, advance and the helpers built on them. These deliver
 * started intents to the single cached instance of a service, or to TestHost for IntentServices,
 * and idle the main looper until nothing is queued. holdBackgroundWork is read by the task
 * executor, the server thread and pump, so setting it freezes tasks, answers and worker waits
 * together. The check methods assume a launched screen with Silence, Remote song and Live radio at
 * rows 0 to 2.
 */
package com.ixlerel.dev2092.app44839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for the screens under Robolectric, which runs no started service, connects no
 * binding and has no media store by itself: started intents go to the real services (one running
 * instance of each service; an IntentService's worker thread handles them, and it is destroyed
 * once it stops itself), the app's bindings connect to the real services' binders, a media store
 * takes ringtones, media players and tag readers get data-source info, and the data's
 * http://localhost:8765/ addresses are served (remote_N.wav with tags, stream_N, feed_N.xml,
 * /7.html). Background tasks run, and services' workers are waited for, at once (or when released,
 * while held); their results arrive on the main looper. Managed dialogs are the platform's
 * (PlatformDialogsShadow).
 */
public final class ScreenHost implements Closeable {
    /**
     * Prefix of the app's class names and action strings; e.g. P + "AudioCacheService" names the
     * cache service class.
     */
    static final String P = "com.ixlerel.dev2092.app44839.";
    /** The stream status page; null answers 404. Fields: listeners, up, peak, max, unique, bitrate, song. */
    public String statusPage = "<html><body>3,1,9,50,4,128,Song A</body></html>";
    /** Paths answered with 404, e.g. "/feed_5712.xml". */
    public final List<String> missing = new ArrayList<>();
    /** The title of an episode the feeds gain at their top, served as episode_0.wav; null for none. */
    public String newEpisode;
    /** The paths asked for, in order. */
    public final List<String> requested = new ArrayList<>();
    /**
     * While set, background work waits (as a slow network would make it) until released: tasks do
     * not run, served audio and feeds stop after their first half and services' workers are not
     * waited for.
     */
    public volatile boolean holdBackgroundWork;
    /** The paths whose answer is held half sent. */
    private final List<String> heldAnswers = Collections.synchronizedList(new ArrayList<>());
    /**
     * Tasks the executor queued while holdBackgroundWork was set; releaseBackgroundWork runs them
     * first in, first out.
     */
    private final List<Runnable> heldWork = new ArrayList<>();
    /** Every intent delivered to a service, in order. */
    public final List<Intent> delivered = new ArrayList<>();

    final Application app = RuntimeEnvironment.getApplication();
    /** A new process: no receivers nor cache states left from an earlier test; it runs the IntentServices. */
    private final TestHost system = new TestHost();
    private final HttpServer server;
    /**
     * One instance per service class name, shared by bindings, started intents, audio() and
     * cache(), so state set through one is seen through the others.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * The silence.wav asset's bytes, served for every audio path; serve compares its body with
     * this array by identity to decide which answers to hold.
     */
    private final byte[] audio;
    /**
     * Passed to onStartCommand and increased for every delivery, so each start has its own id.
     */
    private int startId;
    /**
     * The last started screen, which recreate, restart and the blink check act on.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Every screen started, so close destroys them all, including ones no longer the last.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public ScreenHost() throws IOException, InterruptedException {
        // Tasks run on the calling thread at once, so their results are posted to the main looper
        // before the call returns; while held they wait in heldWork.
        ShadowPausedAsyncTask.overrideExecutor(work -> {
            if (holdBackgroundWork) {
                heldWork.add(work);
            } else {
                work.run();
            }
        });
        // Storage is mounted by default; checkImpossibleSoundsStartNothing switches it to removed
        // for the rest of a test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(TestHost.MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Every player reports a 3000 ms duration and prepares after 10 ms, so 1100 ms into
        // playback the controls read 0:01 of 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        // Tags for the remote and episode files of all six screens, which the info dialogs show as
        // artist, album and year.
        for (String screen : new String[] {"5712", "6023", "6494", "6961", "7409", "7900"}) {
            for (String file : new String[] {"remote_", "episode_"}) {
                String uri = "http://localhost:8765/" + file + screen + ".wav";
                ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host artist");
                ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Host album");
                ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
            }
        }
        // The app's own silence clip is served, so downloaded and streamed audio have a known
        // length.
        try (InputStream in = app.getAssets().open("silence.wav")) {
            audio = read(in);
        }
        server = listen();
        server.createContext("/", this::serve);
        server.start();
        // The playback service takes binds with its start or play action or none; the cache
        // service takes binds with its start action or none.
        bindable("AudioService", P + "audio.action.START", P + "audio.action.PLAY");
        bindable("AudioCacheService", P + "AudioCache.action.START");
    }

    /** Port 8765 is fixed by the data; another run on this machine may hold it for a while. */
    static HttpServer listen() throws IOException, InterruptedException {
        // Up to 601 tries 300 ms apart, about 180 s of waiting, before the last BindException is
        // thrown.
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(300);
            }
        }
    }

    /**
     * Runs on the server's thread; every path is recorded before it is answered, 404s included.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requested.add(path);
        byte[] body = null;
        // Listed paths win over every other rule, so a feed or audio file can be made to fail.
        if (missing.contains(path)) {
            body = null;
        } else if (path.equals("/7.html")) {
            // A null statusPage answers the status page with 404.
            body = statusPage != null ? statusPage.getBytes(StandardCharsets.UTF_8) : null;
        } else if (path.matches("/(remote|episode)_\\d+\\.wav|/stream_\\d+")) {
            body = audio;
        } else if (path.matches("/feed_\\d+\\.xml")) {
            // The screen number is the path's digits: /feed_7409.xml gives 7409 for the feed
            // title, the episode title and its file.
            String n = path.replaceAll("\\D", "");
            // The optional new episode comes first and declares no length; the screen's own
            // episode declares the clip's byte length.
            body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed " + n + "</title>"
                + (newEpisode == null ? "" : "<item><title>" + newEpisode + "</title><description>New</description>"
                    + "<enclosure url=\"http://localhost:8765/episode_0.wav\" type=\"audio/wav\"/></item>")
                + "<item><title>Episode " + n + "</title><description>An episode</description>"
                + "<enclosure url=\"http://localhost:8765/episode_" + n + ".wav\" type=\"audio/wav\" length=\""
                + audio.length + "\"/></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
        }
        // -1 sends no body for a 404; a 200 declares the full length even when only half is sent
        // at first.
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            int sent = 0;
            // Only audio and feed answers are held; the status page answers at once.
            if ((body == audio || path.startsWith("/feed_")) && holdBackgroundWork) {
                // E.g. a 1000-byte body sends 500 bytes, waits, then sends the other 500.
                sent = body.length / 2;
                out.write(body, 0, sent);
                out.flush();
                // Recording the held path lets awaitHeldAnswer see that the download has begun.
                heldAnswers.add(path);
                // Waits at most 1000 × 10 ms, about 10 s, so an answer never released still
                // finishes.
                for (int wait = 0; holdBackgroundWork && wait < 1000; wait++) {
                    Thread.sleep(10);
                }
                heldAnswers.remove(path);
            }
            if (body != null) {
                out.write(body, sent, body.length - sent);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Waits until the answer to path is held half sent (its download runs), then lets the app answer. */
    public void awaitHeldAnswer(String path) {
        // Polls every 10 ms for up to about 10 s before failing with the path in the message.
        for (int wait = 0; !heldAnswers.contains(path); wait++) {
            assertTrue("no held answer to " + path, wait < 1000);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // With hold set, this pump runs the main looper without waiting for workers, so the app
        // sees the half answer while the rest stays held.
        pump();
    }

    /** Connects bindings to the named service with these actions (and none) to its real binder. */
    private void bindable(String simpleName, String... actions) {
        Service service = service(P + simpleName);
        ComponentName name = new ComponentName(app, service.getClass());
        List<String> all = new ArrayList<>(List.of(actions));
        // The null action lets a bind intent that names only the component reach the same binder.
        all.add(null);
        for (String action : all) {
            Intent intent = new Intent(action).setComponent(name);
            // The binder comes from the single running instance, so bound clients and started
            // intents reach the same service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    /** The running instance of a (non-Intent) service, created on first use. */
    @SuppressWarnings("unchecked")
    private <T extends Service> T service(String className) {
        // Built and created on first use; later calls return the same instance until the host is
        // closed.
        if (!services.containsKey(className)) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
                services.put(className, Robolectric.buildService(cls).create().get());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return (T) services.get(className);
    }

    /** The running playback service. */
    public AudioService audio() {
        return service(AudioService.class.getName());
    }

    /** The running cache service. */
    public AudioCacheService cache() {
        return service(AudioCacheService.class.getName());
    }

    /** Delivers the started intents and runs the main looper until nothing is left to do. */
    public void pump() {
        Intent intent;
        do {
            // While held, IntentService workers are not awaited, so their results stay pending.
            if (!holdBackgroundWork) {
                system.awaitWorkers();
            }
            // Idling posts what workers and tasks produced, which may start further services for
            // the next turn.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            // Intents without a component are taken off the queue but not delivered; the loop goes
            // on until the queue is empty.
            if (intent != null && intent.getComponent() != null) {
                deliver(intent);
            }
        } while (intent != null);
    }

    /** Runs the held background work, then what it posts. */
    public void releaseBackgroundWork() {
        // Cleared before the held tasks run, so tasks they start run at once and held server
        // answers finish.
        holdBackgroundWork = false;
        while (!heldWork.isEmpty()) {
            heldWork.remove(0).run();
        }
        pump();
    }

    /** Lets the clock run (players prepare and play), delivering what comes up. */
    public void advance(long millis) {
        // E.g. 250 ms runs as 100, 100 and 50 ms, with a pump after each step so timer-driven
        // intents are delivered in between.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - step)));
            pump();
        }
    }

    private void deliver(Intent intent) {
        delivered.add(intent);
        String className = intent.getComponent().getClassName();
        try {
            Class<? extends Service> cls = Class.forName(className).asSubclass(Service.class);
            // IntentServices go to TestHost, which runs them on a worker; the others get
            // onStartCommand on the cached instance.
            if (IntentService.class.isAssignableFrom(cls)) {
                system.start(cls, intent);
            } else {
                service(className).onStartCommand(intent, 0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError("cannot deliver " + intent, e);
        }
    }

    /** Starts a screen as a user does, on a display tall enough for all rows, and lets it settle. */
    public <T extends Activity> T launch(Class<T> screen) {
        T activity = start(screen);
        // Delivers what the screen started while being created, such as its manager's load, and
        // the answers that follow.
        pump();
        return activity;
    }

    /** Starts a screen without letting the services answer yet. */
    public <T extends Activity> T start(Class<T> screen) {
        // Set before the screen is built, so the layout is measured at this size and every row
        // gets a view.
        RuntimeEnvironment.setQualifiers("w360dp-h720dp");
        // setup runs the lifecycle through create, start and resume until the screen is visible.
        ActivityController<T> started = Robolectric.buildActivity(screen).setup();
        controller = started;
        screens.add(started);
        return started.get();
    }

    /** Recreates the last launched screen as a configuration change does; the new instance. */
    public Activity recreate() {
        // The controller then holds the new instance, so later recreate and restart calls act on
        // it.
        controller.recreate();
        pump();
        return controller.get();
    }

    /** Leaves the last launched screen and comes back to it (stop, restart with its start, resume). */
    public void restart() {
        controller.pause().stop().restart().resume();
        pump();
    }

    /** The launcher activities the manifest declares. */
    public List<String> launcherActivities() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app.getPackageName());
        List<String> names = new ArrayList<>();
        // Resolved against the manifest, so a screen without the launcher category is not listed.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    /** The rows on screen: "> title | description | cache state", '>' on the marked row. */
    public static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Child order follows the visible positions; e.g. the first row on opening reads ">
            // Silence | A short silent clip from the app | ".
            rows.add((row.findViewById(R.id.playing_marker).getVisibility() == View.VISIBLE ? "> " : "  ")
                + text(row, R.id.row_title) + " | " + text(row, R.id.row_description)
                + " | " + text(row, R.id.cache_state));
        }
        return rows;
    }

    /** The view of a row on screen. */
    public static View rowView(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // null when that position has no laid-out view.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The context menu a long press on the row opens, built as the window builds it. */
    public static ContextMenu rowMenu(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The view asks its context menu listener, the one the screen registered for the row, to
        // fill the builder.
        rowView(activity, position).createContextMenu(menu);
        return menu;
    }

    /** The groups a menu offers, in order. */
    public static List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Group ids name the row actions the tests compare, e.g. 6 for info and 19 for delete.
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** The menu's item of a group, or null. */
    public static MenuItem item(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The text of a TextView under the given view, "" when there is none. */
    public static String text(View root, int id) {
        View view = root.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /** Taps a view of the screen and lets 100 ms pass. */
    public void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // The 100 ms let a tap's service intents be delivered and its toast or tint follow.
        advance(100);
    }

    /** The screen's toolbar menu. */
    public static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Chooses an item of the toolbar menu and lets the app answer. */
    public void choose(Activity screen, int id) {
        // The item is handed straight to the screen rather than tapped in the toolbar, then the
        // app's answers are pumped.
        screen.onOptionsItemSelected(menu(screen).findItem(id));
        pump();
    }

    /** Chooses the item of a group in a row's context menu and lets the app answer. */
    public void chooseInRow(Activity screen, int row, int group) {
        screen.onContextItemSelected(item(rowMenu(screen, row), group));
        pump();
    }

    /** The last part of the actions (or the service names) delivered so far that contain part. */
    public List<String> deliveredActions(String part) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : delivered) {
            // Without an action, the short class name is used; everything up to the last dot is
            // removed, so a PlaylistManager LOAD action gives "LOAD" and a SetRingtoneService
            // start gives "SetRingtoneService".
            String name = intent.getAction() != null ? intent.getAction() : intent.getComponent().getShortClassName();
            if (name.contains(part)) {
                actions.add(name.replaceAll(".*\\.", ""));
            }
        }
        return actions;
    }

    /** Grants or refuses the app the system's write-settings access. */
    public static void writeSettings(Activity screen, int mode) {
        // The mode is set on the write-settings app op for this process's uid and the screen's
        // package.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
            android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    /** A text in the latest dialog, "(closed)" when it is not showing. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog gives "(closed)" instead of its last text.
        return dialog != null && dialog.isShowing() ? text(dialog.getWindow().getDecorView(), id) : "(closed)";
    }

    /** The visibility of a view in the latest dialog. */
    public static int dialogVisibility(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility();
    }

    /** The shown ones of play, pause, prev, next, shuffle and repeat; then title, times and seek bar. */
    public static String controls(Activity activity) {
        View root = activity.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        String[] names = {"play", "pause", "prev", "next", "shuffle", "repeat"};
        int[] ids = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int i = 0; i < ids.length; i++) {
            View view = root.findViewById(ids[i]);
            // isShown requires the view and all its parents to be visible; idle, this gives "play
            // prev next shuffle repeat | No track | 0:00 / 0:00 | seek 0/100".
            if (view != null && view.isShown()) {
                shown.append(names[i]).append(' ');
            }
        }
        SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekbar);
        return shown + "| " + text(root, R.id.track_title) + " | " + text(root, R.id.time_current) + " / "
            + text(root, R.id.time_total) + " | seek " + seekBar.getProgress() + "/" + seekBar.getMax();
    }

    /** What the screen shows, as text: title, rows and controls. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName())
            .append("\n  title: ").append(activity.getTitle());
        for (String row : rows(activity)) {
            text.append("\n  row: ").append(row);
        }
        return text.append("\n  controls: ").append(controls(activity)).toString();
    }

    /** Draws the screen into target/NAME.png (needs GraphicsMode NATIVE). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor must have been laid out, since a width or height of 0 makes createBitmap fail.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, so the file lands in the working directory's target folder, which must
        // exist.
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // The checks every screen makes of its jobs; the screen tests call them with what differs.

    /** Checks a fixed three-row list on opening: the title, the rows, idle controls, no refresh, a launcher. */
    public void checkOpensWithTheFixedList(Activity screen, String title) {
        assertEquals(title, screen.getTitle().toString());
        // The fixed rows in order, Silence marked, with no cache state shown.
        assertEquals(List.of("> Silence | A short silent clip from the app | ",
            "  Remote song | A file the cache can download | ", "  Live radio | A live stream | "), rows(screen));
        assertEquals("play prev next shuffle repeat | No track | 0:00 / 0:00 | seek 0/100", controls(screen));
        // A fixed list offers no refresh item.
        assertNull(menu(screen).findItem(R.id.refresh));
        assertTrue(launcherActivities().contains(screen.getClass().getName()));
    }

    /** Checks a list its manager loads and expands with the screen's feed episode, and an idle refresh. */
    public void checkOpensWithTheFeedExpanded(Activity screen, String title, String screenNumber) {
        assertEquals(title, screen.getTitle().toString());
        assertEquals(List.of("> Silence | A short silent clip from the app | ",
            "  Remote song | A file the cache can download | ", "  Live radio | A live stream | ",
            "  Episode " + screenNumber + " | An episode | "), rows(screen));
        assertEquals("play prev next shuffle repeat | No track | 0:00 / 0:00 | seek 0/100", controls(screen));
        // Exactly one load, then one expand, reach the playlist manager on opening.
        assertEquals(List.of("LOAD", "EXPAND"), deliveredActions("PlaylistManager.action"));
        assertNotNull(menu(screen).findItem(R.id.refresh));
        // No action view means the refresh spinner is not turning.
        assertNull(menu(screen).findItem(R.id.refresh).getActionView());
    }

    /** Taps the remote song's row: it plays, the controls follow and the row is marked. */
    public void checkTappingARowPlaysItAndMarksIt(Activity screen) {
        rowView(screen, 1).performClick();
        // 1100 ms is past preparing, so the controls read 0:01 of 0:03 and the seek bar's progress
        // begins with 10.
        advance(1100);
        assertTrue(controls(screen), controls(screen).startsWith("pause prev next shuffle repeat | Remote song | 0:01 / 0:03 | seek 10"));
        assertEquals("> Remote song | A file the cache can download | ", rows(screen).get(1));
        assertTrue(audio().isPlaying());
    }

    /** With another list in the service, next moves only the screen's cursor; play then plays it; then pause and on. */
    public void checkPlayPauseSeekNextPreviousAndStopOnAnotherList(Activity screen) {
        // Clearing the service's list makes next move only the screen's cursor.
        audio().setPlaylist(null);
        click(screen, R.id.next);
        assertEquals("> Remote song | A file the cache can download | ", rows(screen).get(1));
        assertTrue(controls(screen).startsWith("play prev next shuffle repeat | No track"));
        click(screen, R.id.play);
        assertTrue(controls(screen), controls(screen).startsWith("pause prev next shuffle repeat | Remote song"));
        checkPauseResumeSeekNextPreviousAndStop(screen);
    }

    /** While the remote song plays: pause, resume, seek to 2 s, next, previous and stop, as the controls show. */
    public void checkPauseResumeSeekNextPreviousAndStop(Activity screen) {
        click(screen, R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(controls(screen).startsWith("play "));
        click(screen, R.id.play);
        assertTrue(audio().isPlaying());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called as for a user drag to 2000 ms, then pumped so the service seeks.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        pump();
        // The position must be within 50 ms of 2000.
        assertEquals(2000, audio().getPosition(), 50);
        click(screen, R.id.next);
        assertEquals("Live radio", audio().getNowPlayingText());
        click(screen, R.id.prev);
        assertEquals("Remote song", audio().getNowPlayingText());
        choose(screen, R.id.stop);
        assertTrue(audio().isStopped());
        // After stop the title is empty rather than "No track".
        assertTrue(controls(screen), controls(screen).startsWith("play prev next shuffle repeat |  | 0:00"));
    }

    /** Paused on the remote song, the time blinks; left, the screen lets it rest visible; back, it blinks again. */
    public void checkLeavingWhilePausedStopsTheBlinkUntilTheScreenIsBack(Activity screen) {
        rowView(screen, 1).performClick();
        advance(1100);
        click(screen, R.id.pause);
        assertTrue(timeBlinks(screen));
        // This moves only the host's controller, so the screen passed in must be the last one
        // launched.
        controller.pause().stop();
        assertFalse(timeBlinks(screen));
        controller.restart().resume();
        pump();
        assertTrue(timeBlinks(screen));
    }

    /** Whether the current time hides within the next second (a blink flips it every half second). */
    private boolean timeBlinks(Activity screen) {
        boolean hidden = false;
        // Two half-second steps cover a whole blink, so a hidden view at either step counts.
        for (int tick = 0; tick < 2; tick++) {
            advance(500);
            hidden |= screen.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    /** Taps a shuffle or repeat indicator so many times: its toast, and its tint turns to the play button's. */
    public void checkIndicatorTurnsOnWithItsToastAndTint(Activity screen, int indicatorId, int taps, String toast) {
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        ImageView indicator = (ImageView) screen.findViewById(indicatorId);
        // The indicator starts with a tint different from the play button's.
        assertFalse(play.getColorFilter().equals(indicator.getColorFilter()));
        for (int tap = 0; tap < taps; tap++) {
            click(screen, indicatorId);
        }
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), indicator.getColorFilter());
    }

    /** Chooses a shuffle item in the menu: it and the repeat item are checked, and the preference is kept. */
    public void checkShuffleChoiceIsCheckedAndKept(Activity screen, int shuffleItem, int checkedRepeatItem,
            String preference, String value) {
        choose(screen, shuffleItem);
        checkCheckedInTheMenu(screen, checkedRepeatItem, shuffleItem);
        assertEquals(value, screen.getSharedPreferences(P + "AudioActivity", 0).getString(preference, null));
    }

    /** The toolbar menu, prepared as on opening, has these items checked. */
    public static void checkCheckedInTheMenu(Activity screen, int... itemIds) {
        // The menu is prepared first so the checks reflect the screen's stored modes.
        screen.onPrepareOptionsMenu(menu(screen));
        for (int id : itemIds) {
            assertTrue(menu(screen).findItem(id).isChecked());
        }
    }

    /** Shares the current track as text, then a row's track from its menu. */
    public void checkShares(Activity screen, String currentText, int row, String rowText) {
        choose(screen, R.id.share);
        // Taking the intent off the shadow's queue leaves the row's share as the next one.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(currentText, sent.getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 shares the row's track.
        chooseInRow(screen, row, 4);
        assertEquals(rowText, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The live stream's info shows the song playing and the status page's figures. */
    public void checkTrackInfoShowsTheStreamStatus(Activity screen) {
        // Group 6 opens a row's info; row 2 is the live stream.
        chooseInRow(screen, 2, 6);
        assertEquals("Live radio\n\nSong A", dialogText(R.id.title_text));
        // The figures come from statusPage: 3 listeners, peak 9, max 50, 4 unique, 128 kbps; its
        // song "Song A" goes into the title.
        assertEquals("Online\nListeners: 3 (4 unique)\nPeak listeners: 9\nMax listeners: 50\nBitrate: 128 kbps",
            dialogText(R.id.shoutcast_text));
    }

    /**
     * The expected texts of the tag views a screen may have.
     */
    private static final Map<Integer, String> REMOTE_SONG_TAGS = Map.of(R.id.album_text, "Host album",
        R.id.year_text, "2019", R.id.description_text, "A file the cache can download");

    /** The remote song's info shows its title, artist and the screen's other tag views, and no stream status. */
    public void checkTrackInfoShowsTheFileTags(Activity screen, int... tagViewIds) {
        chooseInRow(screen, 1, 6);
        assertEquals("Remote song", dialogText(R.id.title_text));
        assertEquals("Host artist", dialogText(R.id.artist_text));
        for (int id : tagViewIds) {
            assertEquals(REMOTE_SONG_TAGS.get(id), dialogText(id));
        }
        // A file's info hides the stream status view.
        assertEquals(View.GONE, dialogVisibility(R.id.shoutcast_text));
    }

    /** The stream's info, closed, then the remote song's info with the screen's other tag views. */
    public void checkTrackInfoShowsTheStreamStatusThenTheFileTags(Activity screen, int... tagViewIds) {
        checkTrackInfoShowsTheStreamStatus(screen);
        // Dismissed so the next lookup's dialog is the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        checkTrackInfoShowsTheFileTags(screen, tagViewIds);
    }

    /**
     * Sets Silence as a sound (row menu group 1 ringtone, 2 notification) once the settings access, asked
     * for through a dialog, and the storage permission (asked with the group as its code) are granted.
     */
    public void checkSetsTheSoundAfterTheSettingsAndStoragePermissions(Activity screen, int soundGroup,
            int ringtoneType, String toast) {
        // MODE_ERRORED refuses write-settings access, so choosing the sound brings the explaining
        // dialog.
        writeSettings(screen, AppOpsManager.MODE_ERRORED);
        chooseInRow(screen, 0, soundGroup);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // The settings screen is started for a result with code 50.
        assertEquals(50, settings.requestCode);
        // Access is granted before the result arrives, so the screen goes on to ask for storage.
        writeSettings(screen, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(soundGroup, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Granted in the shadow as well as reported through onRequestPermissionsResult, since the
        // screen's callback is called directly.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(soundGroup, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        // Exactly one SetRingtoneService start was delivered.
        assertEquals(List.of("SetRingtoneService"), deliveredActions("SetRingtoneService"));
        // TestHost's media store took the sound, so the type's default URI is set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, ringtoneType));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens a row's info and recreates the screen: the new screen shows the dialog again (restored
     * with it, as the platform restores managed dialogs) and no track; the new screen.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T checkRecreatingKeepsTheInfoDialogAndTheStatus(T screen, int row, String title) {
        chooseInRow(screen, row, 6);
        // recreate pumps, so the restored dialog and the services' answers are in place.
        T recreated = (T) recreate();
        checkTheLatestDialogIsShownBy(recreated);
        assertEquals(title, dialogText(R.id.title_text));
        // The new screen shows no track, since nothing was playing.
        assertEquals("No track", text(recreated.getWindow().getDecorView(), R.id.track_title));
        return recreated;
    }

    /** The latest dialog is the screen's own (not an earlier instance's) and showing. */
    public static void checkTheLatestDialogIsShownBy(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // assertSame tells the new instance from the destroyed one.
        assertSame(screen, dialog.getOwnerActivity());
        assertTrue(dialog.isShowing());
    }

    /** With the status page failing (null: 404), the stream's info shows the item alone, and is not asked again. */
    public void checkAFailedStreamLookupShowsTheItemOnlyOnce(Activity screen, String failingStatusPage) {
        // Set before the lookup, since the status page is fetched when the info opens.
        statusPage = failingStatusPage;
        chooseInRow(screen, 2, 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogVisibility(R.id.shoutcast_text));
        chooseInRow(screen, 2, 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        // Only one request in total for both lookups: the second does not fetch the status page
        // again.
        assertEquals(1, Collections.frequency(requested, "/7.html"));
    }

    /** A row's info lookup cancelled by its progress dialog shows nothing when its result comes. */
    public void checkACancelledLookupShowsNothing(Activity screen, int row) {
        // Held so the lookup's task is queued, not run, when its progress dialog is cancelled.
        holdBackgroundWork = true;
        chooseInRow(screen, row, 6);
        ShadowDialog.getLatestDialog().cancel();
        pump();
        // The task runs only now, after the cancel, and its result must open nothing.
        releaseBackgroundWork();
        assertEquals("(closed)", dialogText(R.id.title_text));
    }

    /** A refused storage permission sets no alarm sound; then the impossible sounds start nothing either. */
    public void checkARefusedPermissionAndImpossibleSoundsStartNothing(Activity screen) {
        writeSettings(screen, AppOpsManager.MODE_ALLOWED);
        // Group 3 sets the alarm sound; with access granted the screen asks for storage with code
        // 3, which is then refused.
        chooseInRow(screen, 0, 3);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_DENIED});
        checkImpossibleSoundsStartNothing(screen);
    }

    /** Refusing the settings dialog opens no settings, and a later settings result asks for no permission. */
    public void checkRefusingTheSettingsAsksForNoPermission(Activity screen) {
        writeSettings(screen, AppOpsManager.MODE_ERRORED);
        // Group 3 on Silence, with access refused, brings the explaining dialog.
        chooseInRow(screen, 0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump();
        // The negative button starts no settings screen.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        writeSettings(screen, AppOpsManager.MODE_ALLOWED);
        try {
            // onActivityResult is protected, hence reflection; a settings result with code 50
            // after the refusal must ask for no permission.
            Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            result.setAccessible(true);
            result.invoke(screen, 50, Activity.RESULT_OK, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    /** With storage access, a live stream as a sound and any sound without storage toast and start nothing. */
    public void checkImpossibleSoundsStartNothing(Activity screen) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2 on row 2 tries the live stream as the notification sound.
        chooseInRow(screen, 2, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // Storage stays removed for the rest of the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        chooseInRow(screen, 0, 3);
        assertEquals("No external storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
        pump();
        // None of the attempts reached SetRingtoneService.
        assertEquals(List.of(), deliveredActions("SetRingtoneService"));
    }

    /** Without a phone a row offers no ringtone. */
    public static void checkWithoutAPhoneNoRingtoneIsOffered(Activity screen) {
        // With PHONE_TYPE_NONE, group 1, the ringtone item, must be missing.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(groups(rowMenu(screen, 0)).contains(1));
    }

    /** A step button tapped before the screen has its list toasts "No playlist". */
    public void checkStepsWithoutAListToastNoPlaylist(Class<? extends Activity> screenClass, int stepButtonId) {
        // start skips the pump, so the screen has no list yet.
        start(screenClass).findViewById(stepButtonId).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    /** Refresh expands the feed again; while a failing refresh runs its spinner turns, and the rows stay. */
    public void checkRefreshExpandsAgainWithTheSpinnerTurning(Activity screen, String feedPath) {
        choose(screen, R.id.refresh);
        // A second EXPAND follows the refresh, with no second LOAD.
        assertEquals(List.of("LOAD", "EXPAND", "EXPAND"), deliveredActions("PlaylistManager.action"));
        assertNull(menu(screen).findItem(R.id.refresh).getActionView());
        // The feed then answers 404, so the next refresh fails.
        missing.add(feedPath);
        // Selected without a pump, so the refresh is still running and its spinner is set.
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.refresh));
        assertNotNull(menu(screen).findItem(R.id.refresh).getActionView());
        pump();
        assertNull(menu(screen).findItem(R.id.refresh).getActionView());
        // The failed refresh keeps all four rows.
        assertEquals(4, rows(screen).size());
    }

    /** Recreated while a refresh runs, the screen shows the rows its manager holds; the spinner stops after. */
    public void checkRecreatingWhileARefreshRunsShowsTheRows(Activity screen, String feedPath) {
        // Held so the feed answer stops half sent and the refresh is still running during
        // recreation.
        holdBackgroundWork = true;
        choose(screen, R.id.refresh);
        // The download has begun before the screen is recreated.
        awaitHeldAnswer(feedPath);
        Activity recreated = recreate();
        assertEquals(4, rows(recreated).size());
        releaseBackgroundWork();
        // Releasing ends the refresh, which must clear the new instance's spinner.
        assertNull(menu(recreated).findItem(R.id.refresh).getActionView());
    }

    /** Recreated while the asset's info loads, before its list is loaded again, the screen shows that info. */
    public void checkRecreatingWhileAnAssetsInfoLoadsShowsIt(Activity screen) {
        holdBackgroundWork = true;
        // Row 0, the Silence asset; its info task is queued while held.
        chooseInRow(screen, 0, 6);
        Activity recreated = recreate();
        releaseBackgroundWork();
        checkTheLatestDialogIsShownBy(recreated);
        assertEquals("Silence", dialogText(R.id.title_text));
    }

    /**
     * While another list plays, the remote song's "download, then play" row item downloads it and
     * plays it from the file, marked as downloaded; the playback notification opens the screen.
     */
    public void checkDownloadThenPlay(Activity screen) {
        // A one-item list of the Silence asset is given to the service and played, so the remote
        // song comes from a list other than the service's.
        audio().setPlaylist(new Playlist.PlaylistExpander("other/playlist_1", "Other").expand(new String[] {"silence.wav"},
            new String[] {"Other"}, new String[] {""}, new String[] {"ASSET"}).build());
        audio().onStartCommand(new Intent(AudioService.ACTION_PLAY), 0, ++startId);
        // Group 11 downloads the file, then plays it.
        chooseInRow(screen, 1, 11);
        advance(500);
        // After 500 ms the download is done: the row is marked and shows Downloaded.
        assertEquals("> Remote song | A file the cache can download | Downloaded", rows(screen).get(1));
        assertTrue(audio().isPlaying());
        // Not streaming, so it plays from the file.
        assertFalse(audio().isStreaming());
        // The foreground notification's content intent names the screen's class.
        assertEquals(screen.getClass().getName(), shadowOf(shadowOf(audio()).getLastForegroundNotification().contentIntent)
            .getSavedIntent().getComponent().getClassName());
    }

    /**
     * The remote song's row shows its download as it goes, without a restart: a failed one at once,
     * then Queued or Downloading and Downloaded; Delete clears it.
     */
    public void checkTheRowShowsTheCacheStateAsItChanges(Activity screen) {
        // The row's uri comes from the adapter so its path can be made missing; e.g. an address
        // ending in /remote_7409.wav gives /remote_7409.wav.
        String uri = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri;
        missing.add(uri.substring(uri.lastIndexOf('/')));
        // Group 12 downloads; with 404 the row shows Download failed after the pump.
        chooseInRow(screen, 1, 12);
        assertTrue(rows(screen).get(1), rows(screen).get(1).endsWith("| Download failed"));
        missing.clear();
        screen.onContextItemSelected(item(rowMenu(screen, 1), 12));
        // No pump here: only 100 ms of main-looper time pass, so the row is caught before the
        // download ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Either label is accepted, since the state may move on within those 100 ms.
        assertTrue(rows(screen).get(1), rows(screen).get(1).matches(".*\\| (Queued|Downloading…)"));
        pump();
        assertTrue(rows(screen).get(1), rows(screen).get(1).endsWith("| Downloaded"));
        // Group 19 deletes, leaving the row with an empty cache state.
        chooseInRow(screen, 1, 19);
        assertTrue(rows(screen).get(1), rows(screen).get(1).endsWith("download | "));
    }

    /** A track whose playing the cache sync mirrored, then stopped, leaves no marker once another row plays. */
    public void checkOnlyThePlayingRowIsMarkedAfterAStopAndARestart(Activity screen) {
        rowView(screen, 1).performClick();
        advance(1100);
        // Each restart runs the cache sync while the remote song's state is playing and then
        // stopped.
        restart();
        choose(screen, R.id.stop);
        restart();
        rowView(screen, 0).performClick();
        advance(500);
        List<String> rows = rows(screen);
        // Only row 0, playing now, may carry the marker.
        assertTrue(rows.toString(), rows.get(0).startsWith(">") && !rows.get(1).startsWith(">") && !rows.get(2).startsWith(">"));
        // The stopped remote song's row no longer offers stop, group 17.
        assertFalse(groups(rowMenu(screen, 1)).contains(17));
    }

    /** The playing row's menu restarts, pauses and stops the track. */
    public void checkTheRowMenuRestartsPausesAndStops(Activity screen) {
        // Group 18 restarts the track, so the position is back under 200 ms; 16 then pauses and 17
        // stops.
        chooseInRow(screen, 1, 18);
        assertTrue(audio().getPosition() < 200);
        chooseInRow(screen, 1, 16);
        assertTrue(audio().isPaused());
        chooseInRow(screen, 1, 17);
        assertTrue(audio().isStopped());
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at the end of the stream, when read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Closes the screens and the services (their receivers outlive a test otherwise) and the server. */
    @Override
    public void close() {
        // Cleared first so held server answers finish instead of waiting out their 10 s.
        holdBackgroundWork = false;
        for (ActivityController<? extends Activity> screen : screens) {
            // Screens are destroyed before the services, so they unbind from services still alive.
            screen.pause().stop().destroy();
        }
        screens.clear();
        for (Service service : services.values()) {
            // onDestroy is called directly, since these services were built by the host, not
            // started by the system.
            service.onDestroy();
        }
        // Stops with no delay, so the port is free for the next test's listen.
        server.stop(0);
    }
}
