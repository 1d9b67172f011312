/*
 * Runs an app's services, main looper and local broadcasts for Robolectric tests, the way the
 * system would. Each service class gets one ServiceController in running. start() delivers an
 * intent, and stopIfStopped() destroys an instance once its last stopSelf call covers the newest
 * start id. await() alternates idling the main looper with starting the services the app asked
 * for, until a condition holds. awaitWorkers() drains IntentService worker loopers and joins the
 * threads of destroyed ones. The static helpers record broadcasts, run a loopback HTTP server and
 * provide a media-store provider whose rows live in a static list.
 */
package com.ixlerel.dev2092.app44839;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the system for tests: runs started services (one instance a class, as the
 * system does, destroyed once it stops itself), idles the main looper, records local broadcasts,
 * serves HTTP on 127.0.0.1 and stands in for the media store.
 */
public final class TestHost {
    /**
     * One controller per service class. stop() removes the entry, so the next start() builds and
     * creates a fresh instance.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /**
     * The start id most recently passed to each class, which stopIfStopped() compares with the id
     * given to stopSelf.
     */
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    /** The worker threads of destroyed IntentServices, which may still finish an intent. */
    private final List<Thread> stoppedWorkers = new ArrayList<>();
    /**
     * A single counter shared by all classes, so start ids only grow within a host. The first id
     * is 1.
     */
    private int startId;

    /**
     * A new host is a new process: the LocalBroadcastManager singleton of an earlier test, with
     * the receivers of that test's services, is dropped, and so are its registered cache maps.
     */
    public TestHost() {
        // Both are static fields read by reflection. If either field is renamed, construction
        // fails with an AssertionError instead of letting state leak between tests.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers intent to the running instance of cls, creating one if none runs. */
    @SuppressWarnings("unchecked")
    public <S extends Service> S start(Class<S> cls, Intent intent) {
        // A service that stopped itself since the last call, for example from a worker thread, is
        // destroyed first, so this start gets a new instance, as it would on a device.
        stopIfStopped(cls);
        ServiceController<S> controller = (ServiceController<S>) running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls, controller);
        }
        // The id is recorded before startCommand, so a stopSelf(id) made inside onStartCommand is
        // checked against this start.
        lastStartId.put(cls, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
        // A service that stops itself inside onStartCommand is destroyed here. The returned
        // instance may therefore already be destroyed.
        stopIfStopped(cls);
        return controller.get();
    }

    /** Destroys the instance of cls, as the system does once it has stopped itself. */
    public void stop(Class<?> cls) {
        // Removing the entry first means a later start() never reuses the destroyed controller.
        ServiceController<?> controller = running.remove(cls);
        if (controller != null) {
            if (controller.get() instanceof IntentService) {
                // The worker thread is taken before destroy(). Destroying quits the looper, but
                // the thread can still be handling its current intent, and awaitWorkers() joins
                // it.
                stoppedWorkers.add(worker(controller).getThread());
            }
            controller.destroy();
        }
    }

    /**
     * Waits until the IntentServices' workers have handled the intents they were given (those of
     * destroyed ones included), destroying each service that has then stopped itself.
     */
    public void awaitWorkers() {
        // This iterates over a copy, because stopIfStopped() can remove entries from running
        // during the loop.
        for (Class<?> cls : new ArrayList<>(running.keySet())) {
            if (running.get(cls).get() instanceof IntentService) {
                // Runs the service's worker looper until its queue is empty. After that the
                // service may have called stopSelf for its last intent.
                shadowOf(worker(running.get(cls))).idle();
                stopIfStopped(cls);
            }
        }
        try {
            // Each thread is removed before it is joined, so a thread is joined only once even
            // across calls.
            while (!stoppedWorkers.isEmpty()) {
                stoppedWorkers.remove(0).join();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads IntentService's private mServiceLooper through the Robolectric reflector declared
     * below.
     */
    private static Looper worker(ServiceController<?> controller) {
        return reflector(IntentServiceReflector.class, controller.get()).getServiceLooper();
    }

    @ForType(IntentService.class)
    interface IntentServiceReflector {
        @Accessor("mServiceLooper")
        Looper getServiceLooper();
    }

    private void stopIfStopped(Class<?> cls) {
        ServiceController<?> controller = running.get(cls);
        if (controller != null) {
            ShadowService shadow = shadowOf(controller.get());
            int id = shadow.getStopSelfId();
            // Example: after starts 1 and 2, stopSelf(1) leaves the service running because 1 < 2,
            // while stopSelf(2) destroys it. An id of 0 destroys it whatever the last start was.
            if (shadow.isStoppedBySelf() && (id == 0 || id >= lastStartId.get(cls))) {
                stop(cls);
            }
        }
    }

    /** Idles the main looper and delivers the services the app started, until done holds. */
    public void await(BooleanSupplier done) {
        // The overall deadline is 10 seconds. fail() throws, which ends the loop.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Starting a service can post main-thread work or start further services, so the
            // looper is idled again after each start until no started intent is left.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                try {
                    // The service class comes from the intent's component name. asSubclass fails
                    // if that class is not a Service.
                    start(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            // done is checked only once the queue is drained. The 10 ms sleep lets background
            // threads move forward between rounds.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Collects the local broadcasts of the given actions (with or without CATEGORY_DEFAULT). */
    public static List<Intent> record(String... actions) {
        // The list is synchronized, and actions() copies it through toArray, so reading it while
        // another thread adds an intent does not fail.
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter may list categories an intent lacks. Adding CATEGORY_DEFAULT therefore matches
        // intents that have no category as well as those that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered. It lasts until a new TestHost drops the
        // LocalBroadcastManager singleton.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The actions of the recorded intents, in order. */
    public static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents.toArray(new Intent[0])) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Starts an HTTP server on 127.0.0.1 with a free port; stop it with stop(0). */
    public static HttpServer serve(String path, HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    /** The address of path on server. */
    public static String url(HttpServer server, String path) {
        // The port is read back from the bound address, which is how callers learn the port chosen
        // for port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The host's media store: keeps the rows it is given and serves their files. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The list is static, so every provider instance shares the same rows. onCreate clears
         * them when a new provider is created.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids start at 1: the first insert returns id 1 and is stored at index 0. The
            // ContentValues object is kept as given.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        private ContentValues row(Uri uri) {
            // Example: id 3 maps to rows.get(2). An id of 0 or one past the end throws
            // IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file named by the DATA column is always opened read-only, whatever mode is
            // requested. A missing file throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Only insert and per-id reads keep state. Delete and update change nothing and return
            // 0, and query returns null.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
