/*
 * Drives this player screen through ScreenHost, which launches it, moves time with advance, and
 * records toasts, requests and delivered intents. Most tests hand a shared ScreenHost check this
 * screen's own values, such as its title, feed path, indicator, press count or sound type. The
 * other tests assert details of their own: the row menu's item groups before and after a download,
 * the cache state after a restart, and refresh keeping the playing row current. setUp builds a new
 * host and screen for every test, and tearDown closes the host.
 */
package com.ixlerel.dev2092.app44839;

import static com.ixlerel.dev2092.app44839.ScreenHost.groups;
import static com.ixlerel.dev2092.app44839.ScreenHost.rowMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Screen 5712's jobs (JOBS.md) through the screen as the app joins it, on ScreenHost. */
@RunWith(RobolectricTestRunner.class)
public class Screen5712Test {
    /**
     * The URL of row 1. The cache map is keyed by it and the share text includes it.
     */
    private static final String REMOTE = "http://localhost:8765/remote_5712.wav";
    private ScreenHost host;
    private Audioplayer_1577375712_e509f88b51_3fff231023 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        screen = host.launch(Audioplayer_1577375712_e509f88b51_3fff231023.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensWithItsListExpandedByItsManager() {
        host.checkOpensWithTheFeedExpanded(screen, "Audio Player 1", "5712");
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
        // On this screen one press of the repeat indicator gives "Repeating the current song". The
        // shuffle press that follows has its own toast.
        host.checkIndicatorTurnsOnWithItsToastAndTint(screen, R.id.indicator_repeat, 1, "Repeating the current song");
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Given the choices it should find checked and the key and value it expects to be stored,
        // here "REPEAT_MODE" with "ONE_TRACK".
        host.checkShuffleChoiceIsCheckedAndKept(screen, R.id.shuffle_mode_off, R.id.repeat_mode_single, "REPEAT_MODE", "ONE_TRACK");
        // the track ends and, repeating one track, plays again
        ScreenHost.rowView(screen, 1).performClick();
        host.advance(3500);
        assertTrue(host.audio().isPlaying());
        assertEquals("Remote song", host.audio().getNowPlayingText());
    }

    @Test
    public void sharesTheCurrentTrackOrTheRowsTrack() {
        host.checkShares(screen, "Listening to Silence", 1, "Listening to Remote song " + REMOTE);
    }

    @Test
    public void trackInfoShowsAStreamsStatus() {
        host.checkTrackInfoShowsTheStreamStatus(screen);
    }

    @Test
    public void trackInfoShowsAFilesTags() {
        host.checkTrackInfoShowsTheFileTags(screen, R.id.year_text);
    }

    @Test
    public void aFailedStreamLookupShowsTheItemAndIsNotRepeated() {
        host.checkAFailedStreamLookupShowsTheItemOnlyOnce(screen, null);
    }

    @Test
    public void cancellingTheProgressDialogShowsNoInfo() {
        host.checkACancelledLookupShowsNothing(screen, 2);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void setsANotificationSoundAfterTheSettingsAndStoragePermissions() {
        host.checkSetsTheSoundAfterTheSettingsAndStoragePermissions(screen, 2, RingtoneManager.TYPE_NOTIFICATION,
            "Silence is now your notification sound");
    }

    @Test
    public void theRowMenuDownloadsThenPlaysAndOffersToDeleteTheFile() {
        // Row 1 has groups 11, 12 and 14 that row 2 lacks, so only the remote file's row offers
        // the cache entries.
        assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 14), groups(rowMenu(screen, 1)));
        assertEquals(List.of(6, 1, 2, 3, 4, 14), groups(rowMenu(screen, 2)));
        host.checkTheRowShowsTheCacheStateAsItChanges(screen);
        host.checkDownloadThenPlay(screen);
        // After download-then-play, row 1's groups 11 and 12 give way to 19, 16, 17 and 18.
        assertEquals(List.of(6, 1, 2, 3, 4, 19, 16, 17, 18), groups(rowMenu(screen, 1)));
        // Opening the map by the same file name reads the same cache the screen's service writes,
        // which is how the test finds the stored path.
        String file = AudioCacheService.getCacheMap("audio_cache.dat").getCachedPath(REMOTE);
        assertTrue(new java.io.File(file).exists());
        // After choosing 19 and letting 100 ms pass, the test expects both the map entry and the
        // file to be gone.
        host.chooseInRow(screen, 1, 19);
        host.advance(100);
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isCached(REMOTE));
        assertFalse(new java.io.File(file).exists());
    }

    @Test
    public void theCacheSyncStopsAStalePlayingState() {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // A PLAYING state is left behind with nothing playing. The sync on restart is expected to
        // turn it into STOPPED.
        map.setStatus(REMOTE, CacheItem.CacheState.PLAYING);
        host.restart();
        assertEquals(CacheItem.CacheState.STOPPED, map.getItem(REMOTE).state);
        host.checkOnlyThePlayingRowIsMarkedAfterAStopAndARestart(screen);
    }

    // The error branches the jobs rest on.

    @Test
    public void refusalsAndImpossibleSoundsStartNothing() {
        host.checkARefusedPermissionAndImpossibleSoundsStartNothing(screen);
    }

    @Test
    public void stepsWithoutAListToastNoPlaylist() {
        host.checkStepsWithoutAListToastNoPlaylist(Audioplayer_1577375712_e509f88b51_3fff231023.class, R.id.next);
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerTurning() {
        host.checkRefreshExpandsAgainWithTheSpinnerTurning(screen, "/feed_5712.xml");
    }

    @Test
    public void refreshWithTheFeedUnchangedKeepsThePlayingRowCurrent() {
        // Row 1 is playing before the refresh, so the refresh happens while it is current.
        ScreenHost.rowView(screen, 1).performClick();
        host.advance(500);
        host.choose(screen, R.id.refresh);
        // Each row reads as marker, title, description and cache status. The marker is "> " on the
        // current row and two spaces elsewhere.
        assertEquals("  Silence | A short silent clip from the app | ", ScreenHost.rows(screen).get(0));
        assertEquals("> Remote song | A file the cache can download | ", ScreenHost.rows(screen).get(1));
        host.click(screen, R.id.next);
        // Next reaching row 2 shows the cursor stayed on row 1 across the refresh.
        assertEquals("Live radio", host.audio().getNowPlayingText());
    }

    @Test
    public void refreshWithANewEpisodeAtTheFeedsTopKeepsThePlayingEpisodeCurrent() {
        ScreenHost.rowView(screen, 3).performClick();
        host.advance(500);
        // Makes the served feed gain an entry at its top. The episode playing at row 3 moves down
        // to row 4, and the playlist index must move with it.
        host.newEpisode = "Episode 0";
        host.choose(screen, R.id.refresh);
        assertEquals("  Episode 0 | New | ", ScreenHost.rows(screen).get(3));
        assertEquals("> Episode 5712 | An episode | ", ScreenHost.rows(screen).get(4));
        assertEquals(4, host.audio().getPlaylist().getCurrentIndex());
        host.click(screen, R.id.indicator_repeat);
        host.click(screen, R.id.indicator_repeat);
        // After the repeat indicator is pressed twice, next from the moved episode is expected to
        // reach Silence.
        host.click(screen, R.id.next);
        assertEquals("Silence", host.audio().getNowPlayingText());
    }

    @Test
    public void recreatingWhileARefreshRunsShowsTheRowsTheManagerHolds() {
        host.checkRecreatingWhileARefreshRunsShowsTheRows(screen, "/feed_5712.xml");
    }

    @Test
    public void recreatingWhileAnAssetsInfoLoadsShowsIt() {
        host.checkRecreatingWhileAnAssetsInfoLoadsShowsIt(screen);
    }

    @Test
    public void recreatingKeepsTheInfoDialogAndTheStatus() {
        // recreate gives a new screen instance, so the field is reassigned before the next check.
        screen = host.checkRecreatingKeepsTheInfoDialogAndTheStatus(screen, 2, "Live radio\n\nSong A");
        assertTrue(screen.showingTrackInfo);
    }
}
