/*
 * Tests AudioService by sending it start commands under Robolectric. ShadowMediaPlayer supplies
 * fake media: a 5000 ms stream and a 3000 ms file, each taking 100 ms to prepare. setUp builds a
 * two-row playlist, gives it to a freshly created service, and registers one local receiver that
 * records state and error broadcasts. Tests issue commands through command() and advance the
 * paused main looper with idle(), so preparation, playback and completion run in simulated time.
 * Each test then checks the recorded broadcasts against the service's and playlist's getters.
 */
package com.ixlerel.dev2092.app44839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev2092.app44839.AudioService.PlaybackState;
import com.ixlerel.dev2092.app44839.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Row 0 of the test playlist, of type REMOTE.
     */
    static final String REMOTE = "http://127.0.0.1:8080/a.mp3";
    /**
     * Row 1, a local file of type FILE.
     */
    static final String FILE = "/sdcard/b.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * EXTRA_STATE of each state broadcast, in arrival order; tests clear it to see only what
     * follows a step.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay in milliseconds, so preparing either
        // source finishes only once the clock has moved 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(5000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new MediaInfo(3000, 100));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // One receiver handles both actions and sorts each broadcast into errors or states
                // by its action.
                if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                    errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                } else {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                }
            }
        }, filter);
        // Rows come from parallel arrays of URIs, titles, descriptions and types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audioplayer_test/playlist_1", "Test");
        // The notification's content intent must open this class, as the first test checks.
        expander.ownerClassName = "com.ixlerel.dev2092.app44839.SomeScreen";
        playlist = expander.expand(new String[] {REMOTE, FILE}, new String[] {"Remote", "File"},
                new String[] {"", ""}, new String[] {"REMOTE", "FILE"}).build();
        // Only create() runs, so commands reach the service through command() rather than a real
        // start.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // Integer.MIN_VALUE leaves the index extra out; -1 is sent as a real value.
        if (index != Integer.MIN_VALUE) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        // Called directly, so the command is handled synchronously before any looper time passes.
        service.onStartCommand(intent, 0, 1);
    }

    private void idle(long millis) {
        // Moves the paused looper's clock forward and runs everything due by then, including the
        // media player's prepare and completion callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays row {@code index} to the end, then checks which row plays next (-1: none, stopped). */
    private void assertPlaysAfterCompletion(int index, int expected) {
        command(AudioService.ACTION_PLAY, index);
        idle(100);
        states.clear();
        // Runs past the track's end with room for the next row's 100 ms preparation; for row 0
        // that is 5000 + 200 = 5200 ms.
        idle(service.getDuration() + 200);
        if (expected < 0) {
            assertEquals(PlaybackState.Stopped, service.getState());
        } else {
            assertEquals("[Preparing, Playing]", states.toString());
            assertEquals(expected, playlist.getCurrentIndex());
        }
    }

    @Test
    public void playPreparesThenPlaysWithDurationPositionAndNotification() {
        command(AudioService.ACTION_PLAY, 0);
        // With no time elapsed, preparation is still pending: only Preparing has been sent and the
        // duration reads -1.
        idle(0);
        assertEquals("[Preparing]", states.toString());
        assertEquals("Remote", service.getNowPlayingText());
        assertEquals(-1, service.getDuration());
        idle(100);
        assertEquals("[Preparing, Playing]", states.toString());
        assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
        assertEquals(5000, service.getDuration());
        idle(1000);
        // The position follows the simulated clock exactly, 1000 ms after playback began.
        assertEquals(1000, service.getPosition());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("com.ixlerel.dev2092.app44839.SomeScreen",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        command(AudioService.ACTION_PLAY, 1);
        // 100 ms of preparation plus 1000 ms of playback.
        idle(1100);
        command(AudioService.ACTION_PAUSE, Integer.MIN_VALUE);
        // The clock keeps running while paused, but the position must stay at 1000.
        idle(1000);
        assertTrue(service.isPaused());
        assertEquals(1000, service.getPosition());
        states.clear();
        // -1 resumes the current row: no Preparing is sent and playback continues from 1000.
        command(AudioService.ACTION_PLAY, -1);
        idle(0);
        assertEquals("[Playing]", states.toString());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getPosition());
    }

    @Test
    public void repeatOffPlaysOnToTheEndThenStops() {
        assertPlaysAfterCompletion(0, 1);
        // The helper leaves row 1 about 100 ms into its 3000 ms, so 3010 more runs it out; with
        // repeat off the service stops and leaves the foreground.
        idle(3010);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        command(AudioService.ACTION_PREVIOUS, Integer.MIN_VALUE);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysTheTrackButNextMovesOn() {
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // Completion replays row 0 itself, but Next still advances to row 1.
        assertPlaysAfterCompletion(0, 0);
        command(AudioService.ACTION_NEXT, Integer.MIN_VALUE);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("File", service.getNowPlayingText());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // The last row wraps to 0 on completion; Previous from 0 wraps to 1, and Next from 1 wraps
        // back to 0.
        assertPlaysAfterCompletion(1, 0);
        command(AudioService.ACTION_PREVIOUS, Integer.MIN_VALUE);
        assertEquals(1, playlist.getCurrentIndex());
        command(AudioService.ACTION_NEXT, Integer.MIN_VALUE);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void anAssetPlaysFromTheApp() {
        // Every source now reports 800 ms with no preparation delay, so Preparing and Playing both
        // arrive before any time passes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(800, 0));
        Playlist assets = new Playlist.PlaylistExpander("Audioplayer_test/playlist_2", "Assets").expand(
                new String[] {"silence.wav"}, new String[] {"Silence"}, new String[] {""}, new String[] {"ASSET"}).build();
        service.setPlaylist(assets);
        command(AudioService.ACTION_PLAY, -1);
        idle(0);
        assertEquals("[Preparing, Playing]", states.toString());
        assertFalse(service.isStreaming());
    }

    @Test
    public void aSourceThatFailsGivesAnError() {
        // Setting this data source now throws, so the service goes from Preparing straight to
        // Stopped and reports the row title with the exception text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILE), new IOException("no such file"));
        command(AudioService.ACTION_PLAY, 1);
        idle(0);
        assertEquals("[Preparing, Stopped]", states.toString());
        assertEquals("[Cannot play File: no such file]", errors.toString());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void playForAListNotHeldHasItsManagerLoadItAndWaitsWhileThereIsNone() throws Exception {
        String file = "Audioplayer_1577377900_3e2e3a950a_529a36a9aa_playlist.json";
        service.setPlaylist(null);
        // The first pass, with no saved file, must send no state and no error; only the second,
        // after saving, starts row 1.
        for (boolean saved : new boolean[] {false, true}) {
            if (saved) {
                new Playlist.PlaylistLoader(playlist).save(context, file);
            }
            Intent load = Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.createLoadIntent(context, file);
            service.onStartCommand(new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                    .putExtra(AudioService.EXTRA_TITLE, "File")
                    .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX,
                            Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.getPrefix())
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(context, IdGenerator.nextId(), load, 0)), 0, 1);
            // Takes the service start queued by the play command and runs it synchronously as the
            // manager.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildService(Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.class, started)
                    .create().get().onHandleIntent(started);
            idle(100);
        }
        assertEquals("[]", errors.toString());
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("File", service.getNowPlayingText());
    }
}
