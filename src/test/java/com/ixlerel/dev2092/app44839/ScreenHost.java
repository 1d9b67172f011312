package com.ixlerel.dev2092.app44839;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for the screens under Robolectric, which runs no started service, connects no
 * binding and has no media store by itself: started intents go to the real services (one instance
 * of each service, a fresh one per intent for an IntentService), the app's bindings connect to the
 * real services' binders, a media store takes ringtones, media players and tag readers get
 * data-source info, and the data's http://localhost:8765/ addresses are served (remote_N.wav with
 * tags, stream_N, feed_N.xml, /7.html). Background tasks run at once (or when released, while
 * held); their results arrive on the main looper. Note: Robolectric prepares a managed dialog
 * only when it creates it, not on each show.
 */
public final class ScreenHost implements Closeable {
    static final String P = "com.ixlerel.dev2092.app44839.";
    /** The stream status page; null answers 404. Fields: listeners, up, peak, max, unique, bitrate, song. */
    public String statusPage = "<html><body>3,1,9,50,4,128,Song A</body></html>";
    /** Paths answered with 404, e.g. "/feed_5712.xml". */
    public final List<String> missing = new ArrayList<>();
    /** The paths asked for, in order. */
    public final List<String> requested = new ArrayList<>();
    /** While set, background work waits (as a slow network would make it) until released. */
    public boolean holdBackgroundWork;
    private final List<Runnable> heldWork = new ArrayList<>();
    /** Every intent delivered to a service, in order. */
    public final List<Intent> delivered = new ArrayList<>();

    final Application app = RuntimeEnvironment.getApplication();
    private final HttpServer server;
    private final Map<String, Service> services = new HashMap<>();
    private final byte[] audio;
    private int startId;
    private ActivityController<? extends Activity> controller;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public ScreenHost() throws IOException, InterruptedException {
        new TestHost(); // a new process: no receivers nor cache states left from an earlier test
        ShadowPausedAsyncTask.overrideExecutor(work -> {
            if (holdBackgroundWork) {
                heldWork.add(work);
            } else {
                work.run();
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(TestHost.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        for (String screen : new String[] {"5712", "6023", "6494", "6961", "7409", "7900"}) {
            for (String file : new String[] {"remote_", "episode_"}) {
                String uri = "http://localhost:8765/" + file + screen + ".wav";
                ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host artist");
                ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Host album");
                ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
            }
        }
        try (InputStream in = app.getAssets().open("silence.wav")) {
            audio = read(in);
        }
        server = listen();
        server.createContext("/", this::serve);
        server.start();
        bindable("AudioService", P + "audio.action.START", P + "audio.action.PLAY");
        bindable("AudioCacheService", P + "AudioCache.action.START");
    }

    /** Port 8765 is fixed by the data; another run on this machine may hold it for a while. */
    static HttpServer listen() throws IOException, InterruptedException {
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

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requested.add(path);
        byte[] body = null;
        if (missing.contains(path)) {
            body = null;
        } else if (path.equals("/7.html")) {
            body = statusPage != null ? statusPage.getBytes(StandardCharsets.UTF_8) : null;
        } else if (path.matches("/(remote|episode)_\\d+\\.wav|/stream_\\d+")) {
            body = audio;
        } else if (path.matches("/feed_\\d+\\.xml")) {
            String n = path.replaceAll("\\D", "");
            body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed " + n + "</title>"
                + "<item><title>Episode " + n + "</title><description>An episode</description>"
                + "<enclosure url=\"http://localhost:8765/episode_" + n + ".wav\" type=\"audio/wav\" length=\""
                + audio.length + "\"/></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** Connects bindings to the named service with these actions (and none) to its real binder. */
    private void bindable(String simpleName, String... actions) {
        Service service = service(P + simpleName);
        ComponentName name = new ComponentName(app, service.getClass());
        List<String> all = new ArrayList<>(List.of(actions));
        all.add(null);
        for (String action : all) {
            Intent intent = new Intent(action).setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    /** The running instance of a (non-Intent) service, created on first use. */
    @SuppressWarnings("unchecked")
    private <T extends Service> T service(String className) {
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
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getComponent() != null) {
                deliver(intent);
            }
        } while (intent != null);
    }

    /** Runs the held background work, then what it posts. */
    public void releaseBackgroundWork() {
        holdBackgroundWork = false;
        while (!heldWork.isEmpty()) {
            heldWork.remove(0).run();
        }
        pump();
    }

    /** Lets the clock run (players prepare and play), delivering what comes up. */
    public void advance(long millis) {
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - step)));
            pump();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(Intent intent) {
        delivered.add(intent);
        String className = intent.getComponent().getClassName();
        try {
            Class<?> cls = Class.forName(className);
            if (IntentService.class.isAssignableFrom(cls)) {
                Service service = (Service) Robolectric.buildService((Class) cls, intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                service(className).onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot deliver " + intent, e);
        }
    }

    /** Starts a screen as a user does, on a display tall enough for all rows, and lets it settle. */
    public <T extends Activity> T launch(Class<T> screen) {
        T activity = start(screen);
        pump();
        return activity;
    }

    /** Starts a screen without letting the services answer yet. */
    public <T extends Activity> T start(Class<T> screen) {
        RuntimeEnvironment.setQualifiers("w360dp-h720dp");
        ActivityController<T> started = Robolectric.buildActivity(screen).setup();
        controller = started;
        screens.add(started);
        return started.get();
    }

    /** Recreates the last launched screen as a configuration change does; the new instance. */
    public Activity recreate() {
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
            rows.add((row.findViewById(R.id.playing_marker).getVisibility() == View.VISIBLE ? "> " : "  ")
                + text(row, R.id.row_title) + " | " + text(row, R.id.row_description)
                + " | " + text(row, R.id.cache_state));
        }
        return rows;
    }

    /** The view of a row on screen. */
    public static View rowView(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The context menu a long press on the row opens, built as the window builds it. */
    public static ContextMenu rowMenu(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rowView(activity, position).createContextMenu(menu);
        return menu;
    }

    /** The groups a menu offers, in order. */
    public static List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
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
        advance(100);
    }

    /** The screen's toolbar menu. */
    public static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Chooses an item of the toolbar menu and lets the app answer. */
    public void choose(Activity screen, int id) {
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
            String name = intent.getAction() != null ? intent.getAction() : intent.getComponent().getShortClassName();
            if (name.contains(part)) {
                actions.add(name.replaceAll(".*\\.", ""));
            }
        }
        return actions;
    }

    /** Grants or refuses the app the system's write-settings access. */
    public static void writeSettings(Activity screen, int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
            android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    /** A text in the latest dialog, "(closed)" when it is not showing. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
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
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Closes the screens and the services (their receivers outlive a test otherwise) and the server. */
    @Override
    public void close() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        server.stop(0);
    }
}
