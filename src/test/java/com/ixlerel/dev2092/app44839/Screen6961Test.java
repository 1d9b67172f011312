/*
 * Drives this fixed-list screen through the shared ScreenHost checks and adds tests of its own.
 * The cache service must stay bound at the same count across restarts. Its sync must report
 * STREAMING and PAUSED for the row being played. A download held mid-transfer and then cancelled
 * must end CANCELLED with no file and no ".part" file left. Lookups that fail or return unreadable
 * HTML fall back to the item's title and description. A refused settings permission must never
 * lead to a storage permission request. Each test gets a new host and screen.
 */
package com.ixlerel.dev2092.app44839;

import static com.ixlerel.dev2092.app44839.ScreenHost.dialogText;
import static com.ixlerel.dev2092.app44839.ScreenHost.groups;
import static com.ixlerel.dev2092.app44839.ScreenHost.rowMenu;
import static com.ixlerel.dev2092.app44839.ScreenHost.rowView;
import static com.ixlerel.dev2092.app44839.ScreenHost.writeSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Screen 6961's jobs (JOBS.md) through the screen as the app joins it, on ScreenHost. */
@RunWith(RobolectricTestRunner.class)
public class Screen6961Test {
    /**
     * The URL of row 1, used as the cache key and as the path the held download waits for.
     */
    private static final String REMOTE = "http://localhost:8765/remote_6961.wav";
    private ScreenHost host;
    private Audioplayer_1577376961_8b52b0601f_793f65724f screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        screen = host.launch(Audioplayer_1577376961_8b52b0601f_793f65724f.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensWithItsFixedListBuiltAtOnce() {
        host.checkOpensWithTheFixedList(screen, "Audio Player 4");
        assertEquals(List.of(), host.deliveredActions("PlaylistManager.action"));
    }

    @Test
    public void tappingARowPlaysItAndMarksIt() {
        host.checkTappingARowPlaysItAndMarksIt(screen);
    }

    @Test
    public void pauseResumeSeekNextPreviousAndStop() {
        host.checkPlayPauseSeekNextPreviousAndStopOnAnotherList(screen);
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsTintsAndTheMenu() {
        host.checkIndicatorTurnsOnWithItsToastAndTint(screen, R.id.indicator_repeat, 2, "Repeating all songs");
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.checkShuffleChoiceIsCheckedAndKept(screen, R.id.shuffle_mode_off, R.id.repeat_mode_all, "REPEAT_MODE", "ALL_TRACKS");
        // the last track ends and, repeating all, the first plays
        rowView(screen, 2).performClick();
        host.advance(3500);
        assertTrue(host.audio().isPlaying());
        assertEquals("Silence", host.audio().getNowPlayingText());
    }

    @Test
    public void sharesTheCurrentTrackOrTheRowsTrack() {
        host.checkShares(screen, "Listening to Silence", 1, "Listening to Remote song " + REMOTE);
    }

    @Test
    public void trackInfoShowsAStreamsStatusThenAFilesTags() {
        host.checkTrackInfoShowsTheStreamStatusThenTheFileTags(screen, R.id.album_text);
    }

    @Test
    public void setsARingtoneAfterTheSettingsAndStoragePermissions() {
        host.checkSetsTheSoundAfterTheSettingsAndStoragePermissions(screen, 1, RingtoneManager.TYPE_RINGTONE,
            "Silence is now your ringtone");
    }

    @Test
    public void theCacheIsBoundWhileItRunsItsRowsFollowPlaybackAndTheRowMenuActsOnThePlayingTrack() {
        // Counted before playing, so the check after restart shows the cache binding was neither
        // lost nor doubled.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        rowView(screen, 1).performClick();
        host.advance(1100);
        host.restart();
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        // Row 1 is being played without a download, and the sync on restart reports it as
        // STREAMING.
        assertEquals(CacheItem.CacheState.STREAMING, host.cache().getCacheItem(REMOTE).state);
        // Choosing 18 is expected to bring the position under 200 ms, and choosing 16 to pause. A
        // restart then reports PAUSED, and choosing 17 stops playback.
        host.chooseInRow(screen, 1, 18);
        assertTrue(host.audio().getPosition() < 200);
        host.chooseInRow(screen, 1, 16);
        assertTrue(host.audio().isPaused());
        host.restart();
        assertEquals(CacheItem.CacheState.PAUSED, host.cache().getCacheItem(REMOTE).state);
        host.chooseInRow(screen, 1, 17);
        assertTrue(host.audio().isStopped());
        host.checkOnlyThePlayingRowIsMarkedAfterAStopAndARestart(screen);
    }

    @Test
    public void theRowMenuDownloadsDeletesDownloadsThenPlaysAndCancels() {
        assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 14), groups(rowMenu(screen, 1)));
        assertEquals(List.of(6, 1, 2, 3, 4, 14), groups(rowMenu(screen, 2)));
        host.checkTheRowShowsTheCacheStateAsItChanges(screen);
        // Choosing 12 is expected to cache the file at once without starting playback, unlike the
        // download-then-play check below.
        host.chooseInRow(screen, 1, 12);
        assertTrue(host.cache().isCached(REMOTE));
        assertFalse(host.audio().isPlaying());
        String file = host.cache().getCachedPath(REMOTE);
        host.chooseInRow(screen, 1, 19);
        host.advance(100);
        assertFalse(host.cache().isCached(REMOTE));
        assertFalse(new java.io.File(file).exists());
        host.checkDownloadThenPlay(screen);
        // a running download cancelled from the row menu ends cancelled, with no file
        host.chooseInRow(screen, 1, 19);
        // Holding background work keeps the download in flight, and awaitHeldAnswer waits until
        // the file's path has been requested. That way the state is DOWNLOADING when the cancel
        // comes.
        host.holdBackgroundWork = true;
        host.chooseInRow(screen, 1, 12);
        host.awaitHeldAnswer("/remote_6961.wav");
        assertEquals(CacheItem.CacheState.DOWNLOADING, host.cache().getCacheItem(REMOTE).state);
        host.chooseInRow(screen, 1, 13);
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache().getCacheItem(REMOTE).state);
        // Releasing the held work must not overwrite CANCELLED, and neither the file nor its
        // ".part" file may remain.
        host.releaseBackgroundWork();
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache().getCacheItem(REMOTE).state);
        assertFalse(host.cache().isCached(REMOTE));
        String path = host.cache().getCachedPath(REMOTE);
        assertFalse(new java.io.File(path).exists());
        assertFalse(new java.io.File(path + ".part").exists());
    }

    @Test
    public void recreatingKeepsTheInfoDialogAndTheStatus() {
        // Row 0's info dialog is expected to carry both the title and the description after
        // recreate.
        screen = host.checkRecreatingKeepsTheInfoDialogAndTheStatus(screen, 0, "Silence");
        assertEquals("A short silent clip from the app", dialogText(R.id.description_text));
        assertTrue(screen.showingTrackInfo);
    }

    // The branches this screen's own code adds.

    @Test
    public void failedOrUnreadableLookupsShowTheItemOnly() {
        // An HTML page with no status in it leaves the item alone on screen, and lastBadHtml
        // records the stream's URL.
        host.checkAFailedStreamLookupShowsTheItemOnlyOnce(screen, "<html><body>offline</body></html>");
        assertEquals("http://localhost:8765/stream_6961", screen.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();
        // An unknown folder makes the asset unreadable. The dialog then falls back to title and
        // description, and pendingTask must be cleared.
        host.audio().getPlaylist().folder = "gone";
        host.chooseInRow(screen, 0, 6);
        assertEquals("Silence", dialogText(R.id.title_text));
        assertEquals("A short silent clip from the app", dialogText(R.id.description_text));
        assertNull(screen.pendingTask);
    }

    @Test
    public void cancellingTheProgressDialogShowsNoInfo() {
        host.checkACancelledLookupShowsNothing(screen, 1);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void refusalsAndImpossibleSoundsStartNothing() {
        // Settings access is refused, and the dialog shown for row 0's choice 3 is cancelled. Even
        // a later OK result must lead to no storage permission request.
        writeSettings(screen, AppOpsManager.MODE_ERRORED);
        host.chooseInRow(screen, 0, 3);
        ShadowDialog.getLatestDialog().cancel();
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        writeSettings(screen, AppOpsManager.MODE_ALLOWED);
        host.checkImpossibleSoundsStartNothing(screen);
    }
}
