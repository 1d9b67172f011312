/*
 * Drives this fixed-list screen through the shared ScreenHost checks, and also checks that no
 * PlaylistManager action is delivered while the list is built. Its own tests cover several
 * details. The repeat indicator needs two presses, and the shuffle choice is stored under
 * "PLAYLIST_MODE". After recreate the cache sync reflects the PLAYING and PAUSED states. A failed
 * stream lookup toasts once and does not fetch the status page again, and cancelling a queued
 * download delivers a single CANCEL. Each test gets a new host and screen.
 */
package com.ixlerel.dev2092.app44839;

import static com.ixlerel.dev2092.app44839.ScreenHost.dialogText;
import static com.ixlerel.dev2092.app44839.ScreenHost.dialogVisibility;
import static com.ixlerel.dev2092.app44839.ScreenHost.groups;
import static com.ixlerel.dev2092.app44839.ScreenHost.item;
import static com.ixlerel.dev2092.app44839.ScreenHost.rowMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.RingtoneManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** Screen 6494's jobs (JOBS.md) through the screen as the app joins it, on ScreenHost. */
@RunWith(RobolectricTestRunner.class)
public class Screen6494Test {
    /**
     * The URL of row 1, used as the cache key and in the share text.
     */
    private static final String REMOTE = "http://localhost:8765/remote_6494.wav";
    private ScreenHost host;
    private Audioplayer_1577376494_5a6be96519_9c2b90f472 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        screen = host.launch(Audioplayer_1577376494_5a6be96519_9c2b90f472.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensWithItsFixedListBuiltAtOnce() {
        host.checkOpensWithTheFixedList(screen, "Audio Player 3");
        // a fixed list: no manager at work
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
        // Two presses of the repeat indicator reach "Repeating all songs" on this screen.
        host.checkIndicatorTurnsOnWithItsToastAndTint(screen, R.id.indicator_repeat, 2, "Repeating all songs");
        host.click(screen, R.id.indicator_shuffle);
        // Two presses turn shuffle on and then off again, so the latest toast is the "off" one.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // This screen stores its choice as "PLAYLIST_MODE" with "SHUFFLE", unlike the repeat key
        // used elsewhere.
        host.checkShuffleChoiceIsCheckedAndKept(screen, R.id.shuffle_mode_on, R.id.repeat_mode_all, "PLAYLIST_MODE", "SHUFFLE");
        // repeating all tracks, the last track ends and the list goes on
        ScreenHost.rowView(screen, 2).performClick();
        host.advance(3500);
        assertTrue(host.audio().isPlaying());
    }

    @Test
    public void sharesThePlayingTrackOrTheRowsTrack() {
        // Row 1 is made to play first, so a share without a row names the playing track, while
        // sharing row 0 names Silence.
        ScreenHost.rowView(screen, 1).performClick();
        host.advance(100);
        host.checkShares(screen, "Listening to Remote song " + REMOTE, 0, "Listening to Silence");
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAFilesTags() {
        host.checkTrackInfoShowsTheStreamStatusThenTheFileTags(screen, R.id.album_text);
    }

    @Test
    public void setsTheRingtoneAfterTheSettingsAndStoragePermissions() {
        host.checkSetsTheSoundAfterTheSettingsAndStoragePermissions(screen, 1, RingtoneManager.TYPE_RINGTONE,
            "Silence is now your ringtone");
    }

    @Test
    public void theRowMenuDownloadsDeletesAndDownloadsThenPlaysWhileTheSyncMirrorsPlayback() {
        assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 14), groups(rowMenu(screen, 1)));
        host.checkTheRowShowsTheCacheStateAsItChanges(screen);
        host.checkDownloadThenPlay(screen);
        // the cache service is bound again on the next start, and its sync marks the playing row
        screen = (Audioplayer_1577376494_5a6be96519_9c2b90f472) host.recreate();
        // After recreate rebinds the cache service, its sync reports row 1 as PLAYING. After pause
        // and another recreate it reports PAUSED.
        assertEquals(CacheItem.CacheState.PLAYING, host.cache().getCacheItem(REMOTE).state);
        host.click(screen, R.id.pause);
        screen = (Audioplayer_1577376494_5a6be96519_9c2b90f472) host.recreate();
        assertEquals(CacheItem.CacheState.PAUSED, host.cache().getCacheItem(REMOTE).state);
        host.checkOnlyThePlayingRowIsMarkedAfterAStopAndARestart(screen);
    }

    @Test
    public void recreatingKeepsTheInfoDialogAndTheStatus() {
        screen = host.checkRecreatingKeepsTheInfoDialogAndTheStatus(screen, 2, "Live radio\n\nSong A");
        assertTrue(screen.showingTrackInfo);
    }

    // The error branches this screen's own code adds.

    @Test
    public void aFailedStreamLookupToastsAndIsNotRepeated() {
        // With no status page served, the first lookup toasts and opens no info.
        host.statusPage = null;
        host.chooseInRow(screen, 2, 6);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
        // A second lookup shows only the title and hides the status text. The frequency check
        // shows the status page path was fetched just once.
        host.chooseInRow(screen, 2, 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogVisibility(R.id.shoutcast_text));
        assertEquals(1, Collections.frequency(host.requested, "/7.html"));
    }

    @Test
    public void cancellingTheProgressDialogShowsNoInfo() {
        host.checkACancelledLookupShowsNothing(screen, 1);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void cancellingAQueuedDownloadAsksTheDownloaderToStop() {
        screen.onContextItemSelected(item(rowMenu(screen, 1), 12));
        // Once a download is queued, row 1's groups 11 and 12 give way to 13.
        assertEquals(List.of(6, 1, 2, 3, 4, 13, 14), groups(rowMenu(screen, 1)));
        host.chooseInRow(screen, 1, 13);
        assertEquals(List.of("CANCEL"), host.deliveredActions("FileDownloader.action"));
    }

    @Test
    public void refusalsAndImpossibleSoundsStartNothing() {
        host.checkARefusedPermissionAndImpossibleSoundsStartNothing(screen);
        // without a phone the row offers no ringtone
        ScreenHost.checkWithoutAPhoneNoRingtoneIsOffered(screen);
    }
}
