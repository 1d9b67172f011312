/*
 * Tests the stream and local track-info tasks against a loopback HTTP server and Robolectric's
 * MediaMetadataRetriever shadow. Each test sets statusBody, runs a task, and finish() waits for it
 * and delivers its main-thread callbacks into calls. The tests then assert on the order and
 * content of calls.
 */
package com.ixlerel.dev2092.app44839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    /**
     * Read by the handler on every request, so each test sets it before running its task.
     */
    private String statusBody;
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void serveStatusPage() throws Exception {
        // Only paths under /7.html are handled here. The stream address itself is not served.
        server = TestHost.serve("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Like a SHOUTCAST server: the page for a browser, audio for anyone else.
            byte[] body = (agent != null && agent.startsWith("Mozilla") ? statusBody : "ID3audio")
                    .getBytes(StandardCharsets.UTF_8);
            // The length is the exact byte count of the body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUri() {
        return TestHost.url(server, "/stream");
    }

    /**
     * get() waits for the background work and rethrows its failure. Idling the main looper
     * afterwards runs the posted result callback, so the listener's entries are already in calls
     * when finish() returns.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records a success as one entry and a failure as the uri followed by the code, so calls shows
     * the callback order.
     */
    private StreamInfoTask.AudioLoadListener recorder() {
        return new StreamInfoTask.AudioLoadListener() {
            @Override
            public void onTrackLoaded(LoadedTrack track) {
                calls.add(track);
            }

            @Override
            public void onLoadFailed(String uri, int code) {
                calls.add(uri);
                calls.add(code);
            }
        };
    }

    @Test
    public void statusPageGivesTheStreamStatus() throws Exception {
        // The six numbers map in order to current 3, status 1, peak 10, max 32, unique 2 and
        // bitrate 128. The rest, commas included, becomes the title.
        statusBody = "<html><body>3,1,10,32,2,128,Band - Song, live</body></html>";
        finish(new StreamInfoTask(recorder()).execute(streamUri()));

        assertEquals(1, calls.size());
        LoadedTrack track = (LoadedTrack) calls.get(0);
        assertEquals(1, track.streamStatus);
        assertEquals(3, track.currentListeners);
        assertEquals(10, track.peakListeners);
        assertEquals(32, track.maxListeners);
        assertEquals(2, track.uniqueListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Band - Song, live", track.getSongTitle());
    }

    @Test
    public void unreachableOrMalformedPageFailsWithTheStreamUriThenEmpty() throws Exception {
        // A body with only three fields gives code -3. A stopped server gives -1. Each failure is
        // reported before the shared empty track.
        statusBody = "<html><body>3,1,10</body></html>";
        finish(new StreamInfoTask(recorder()).execute(streamUri()));
        // The address is taken before stopping, so the second task requests the same URI.
        String uri = streamUri();
        server.stop(0);
        finish(new StreamInfoTask(recorder()).execute(uri));

        assertEquals(6, calls.size());
        assertEquals(uri, calls.get(0));
        assertEquals(-3, calls.get(1));
        assertSame(LoadedTrack.empty(), calls.get(2));
        assertEquals(uri, calls.get(3));
        assertEquals(-1, calls.get(4));
        assertSame(LoadedTrack.empty(), calls.get(5));
    }

    @Test
    public void singleCallbackListenersGetTheirOwnFailureSignal() throws Exception {
        // An InfoLoaderListener gets only onInfoLoadFailure. An InfoPostProcessor gets a null
        // track with false. That makes three entries in all.
        statusBody = "not a status page";
        finish(new StreamInfoTask(new InfoTask.InfoLoaderListener() {
            @Override
            public void onInfoLoaded(LoadedTrack track) {
                calls.add(track);
            }

            @Override
            public void onInfoLoadFailure() {
                calls.add("failure");
            }
        }).execute(streamUri()));
        finish(new StreamInfoTask(new InfoPostProcessor() {
            @Override
            public void process(LoadedTrack track, boolean success) {
                calls.add(track);
                calls.add(success);
            }
        }).execute(streamUri()));

        assertEquals(3, calls.size());
        assertEquals("failure", calls.get(0));
        assertNull(calls.get(1));
        assertEquals(false, calls.get(2));
    }

    @Test
    public void tagsOfAFileComeBackAsTrackInfo() throws Exception {
        // Shadow metadata is keyed by this path, so it is found only when the task opens exactly
        // the same string.
        DataSource file = DataSource.toDataSource("/sdcard/Music/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        finish(new LocalInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                calls.add(info);
            }
        }).execute("/sdcard/Music/song.mp3"));

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Band", info.artist);
        assertEquals("First", info.album);
        assertEquals("1999", info.year);
        // The title tag comes back in the description field.
        assertEquals("Song", info.description);
    }

    @Test
    public void unreadableFileGivesAnErrorCodeAndNoTags() throws Exception {
        DataSource file = DataSource.toDataSource("/sdcard/Music/broken.mp3");
        // Setting a data source for this path throws, and the task answers with a null TrackInfo
        // and code -1.
        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("not audio"));
        finish(new LocalInfoTask(new InfoReceiver() {
            @Override
            public void onTrackInfoReady(TrackInfo trackInfo, int errorCode) {
                calls.add(trackInfo);
                calls.add(errorCode);
            }
        }).execute("/sdcard/Music/broken.mp3"));

        assertNull(calls.get(0));
        assertEquals(-1, calls.get(1));
    }
}
