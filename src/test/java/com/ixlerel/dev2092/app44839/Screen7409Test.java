/*
 * Drives the screen Audioplayer_1577377409_29ce95e3de_fe78b630b9 through ScreenHost's shared
 * checks. Each test starts from a freshly launched and settled screen and ends with the host
 * closed. Most tests pass one ScreenHost check the values where this screen differs: its title,
 * feed path, info tag views and sound group. A few tests add their own assertions on the screen's
 * fields, its preferences and the cache service's states. Tests share no state, because setUp
 * builds a new host and local server for each test and tearDown stops the server so the next test
 * can take the port.
 */
package com.ixlerel.dev2092.app44839;

import static com.ixlerel.dev2092.app44839.ScreenHost.dialogText;
import static com.ixlerel.dev2092.app44839.ScreenHost.groups;
import static com.ixlerel.dev2092.app44839.ScreenHost.rowMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Screen 7409's jobs (JOBS.md) through the screen as the app joins it, on ScreenHost. */
@RunWith(RobolectricTestRunner.class)
public class Screen7409Test {
    /**
     * The remote song row's address on the host's server; the host gives it artist, album and year
     * tags and serves the asset's audio for it.
     */
    private static final String REMOTE = "http://localhost:8765/remote_7409.wav";
    private ScreenHost host;
    private Audioplayer_1577377409_29ce95e3de_fe78b630b9 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        // launch also pumps, so by the first assertion the manager has loaded and expanded the
        // feed and all four rows are on screen.
        screen = host.launch(Audioplayer_1577377409_29ce95e3de_fe78b630b9.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensWithItsFeedExpandedByItsManager() {
        // 7409 is the number the host's feed for this screen carries, so the fourth row reads
        // "Episode 7409" and the feed path is /feed_7409.xml.
        host.checkOpensWithTheFeedExpanded(screen, "Audio Player 5", "7409");
        assertTrue(host.requested.contains("/feed_7409.xml"));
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
        // Two taps on repeat reach "all songs"; the toast and the indicator's tint matching the
        // play button's show the state.
        host.checkIndicatorTurnsOnWithItsToastAndTint(screen, R.id.indicator_repeat, 2, "Repeating all songs");
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ScreenHost.checkCheckedInTheMenu(screen, R.id.repeat_mode_all, R.id.shuffle_mode_on);
        host.choose(screen, R.id.repeat_mode_off);
        // Choosing repeat off must be kept as "OFF" under REPEAT_MODE in the preferences file
        // named after AudioActivity.
        assertEquals("OFF", screen.getSharedPreferences("com.ixlerel.dev2092.app44839.AudioActivity", 0)
            .getString("REPEAT_MODE", null));
        // past the last track the list stops without repeating
        ScreenHost.rowView(screen, 3).performClick();
        // Row 3, the feed episode, is the last row; shuffle goes off after the tap so the end of
        // the list, not a random pick, follows it.
        host.choose(screen, R.id.shuffle_mode_off);
        // 3500 ms outruns the 3000 ms duration every player reports, so the track ends and with
        // repeat off playback stops.
        host.advance(3500);
        assertTrue(host.audio().isStopped());
    }

    @Test
    public void sharesTheCurrentTrackOrTheRowsTrack() {
        host.checkShares(screen, "Listening to Silence", 1, "Listening to Remote song " + REMOTE);
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAFilesTags() {
        host.checkTrackInfoShowsTheStreamStatusThenTheFileTags(screen, R.id.album_text, R.id.year_text, R.id.description_text);
    }

    @Test
    public void setsANotificationSoundAfterTheSettingsAndStoragePermissions() {
        host.checkSetsTheSoundAfterTheSettingsAndStoragePermissions(screen, 2, RingtoneManager.TYPE_NOTIFICATION,
            "Silence is now your notification sound");
    }

    @Test
    public void theCacheIsBoundSyncedAndTheRowMenuDownloadsPlaysAndDeletes() {
        // Counted before the restart so the assertion after it shows that coming back opens no
        // extra binding.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        // A stale PLAYING state that the restart's cache sync has to turn into STOPPED.
        host.cache().setItemStatus(REMOTE, CacheItem.CacheState.PLAYING);
        host.restart();
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals(CacheItem.CacheState.STOPPED, host.cache().getCacheItem(REMOTE).state);
        // The remote row's menu before any download: 6 info, 1 ringtone, 2 notification, 3 alarm,
        // 4 share, 11 download then play, 12 download, and 14.
        assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 14), groups(rowMenu(screen, 1)));
        host.checkTheRowShowsTheCacheStateAsItChanges(screen);
        host.checkDownloadThenPlay(screen);
        // Once downloaded and playing, the row offers 19 delete, 16 pause, 17 stop and 18 restart
        // instead of the download groups.
        assertEquals(List.of(6, 1, 2, 3, 4, 19, 16, 17, 18), groups(rowMenu(screen, 1)));
        host.checkTheRowMenuRestartsPausesAndStops(screen);
        // Group 19 deletes the cached file; the 100 ms let the cache service finish before
        // isCached is checked.
        host.chooseInRow(screen, 1, 19);
        host.advance(100);
        assertFalse(host.cache().isCached(REMOTE));
        host.checkOnlyThePlayingRowIsMarkedAfterAStopAndARestart(screen);
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerTurning() {
        host.checkRefreshExpandsAgainWithTheSpinnerTurning(screen, "/feed_7409.xml");
    }

    @Test
    public void recreatingWhileARefreshRunsShowsTheRowsTheManagerHolds() {
        host.checkRecreatingWhileARefreshRunsShowsTheRows(screen, "/feed_7409.xml");
    }

    @Test
    public void recreatingWhileAnAssetsInfoLoadsShowsIt() {
        host.checkRecreatingWhileAnAssetsInfoLoadsShowsIt(screen);
    }

    @Test
    public void recreatingKeepsTheInfoDialogAndTheStatus() {
        // Row 2 is the live stream, whose info title carries the status page's current song after
        // a blank line.
        screen = host.checkRecreatingKeepsTheInfoDialogAndTheStatus(screen, 2, "Live radio\n\nSong A");
        // showingTrackInfo set on the new instance shows the recreated screen knows its info
        // dialog is open.
        assertTrue(screen.showingTrackInfo);
    }

    // The error branches this screen's own code adds.

    @Test
    public void failedOrUnreadableLookupsShowTheItemOnly() {
        // null makes the host answer the status page with 404.
        host.checkAFailedStreamLookupShowsTheItemOnlyOnce(screen, null);
        // an asset that cannot be opened
        Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.getCurrentPlaylist().folder = "gone";
        // After the manager's current list is pointed at a folder that does not exist, Silence's
        // asset cannot be opened, yet its info still shows the row's own title and description.
        host.chooseInRow(screen, 0, 6);
        assertEquals("Silence", dialogText(R.id.title_text));
        assertEquals("A short silent clip from the app", dialogText(R.id.description_text));
        // pendingItem is cleared once the failed lookup has ended.
        assertNull(screen.pendingItem);
        // a cancelled lookup shows nothing
        host.checkACancelledLookupShowsNothing(screen, 1);
    }

    @Test
    public void refusalsAndImpossibleSoundsStartNothing() {
        host.checkRefusingTheSettingsAsksForNoPermission(screen);
        host.checkImpossibleSoundsStartNothing(screen);
        // Kept last since it turns the phone type off for the rest of the test.
        ScreenHost.checkWithoutAPhoneNoRingtoneIsOffered(screen);
    }

    @Test
    public void stepsWithoutAListToastNoPlaylist() {
        // The step button is tapped on a screen started without a pump, before its list arrives.
        host.checkStepsWithoutAListToastNoPlaylist(Audioplayer_1577377409_29ce95e3de_fe78b630b9.class, R.id.prev);
    }
}
