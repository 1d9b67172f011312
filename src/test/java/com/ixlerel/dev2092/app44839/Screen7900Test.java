/*
 * Tests the screen Audioplayer_1577377900_3e2e3a950a_529a36a9aa, which builds a fixed three-row
 * list itself instead of going through a playlist manager, using ScreenHost's shared checks. Each
 * test launches the screen on a fresh host and closes the host afterwards. The cache tests reach
 * into the host's running AudioCacheService to plant states, then read them back after the
 * screen's sync. The error tests inspect the screen's managed dialogs by id and its fields
 * trackInfoItem, infoTask and lastBadHtml. They rely on the host holding background work so that a
 * lookup can be cancelled midway.
 */
package com.ixlerel.dev2092.app44839;

import static com.ixlerel.dev2092.app44839.ScreenHost.dialogText;
import static com.ixlerel.dev2092.app44839.ScreenHost.groups;
import static com.ixlerel.dev2092.app44839.ScreenHost.item;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/** Screen 7900's jobs (JOBS.md) through the screen as the app joins it, on ScreenHost. */
@RunWith(RobolectricTestRunner.class)
public class Screen7900Test {
    /**
     * The remote song row, which the cache can download.
     */
    private static final String REMOTE = "http://localhost:8765/remote_7900.wav";
    /**
     * The live stream row's address; its info lookup fetches the host's status page.
     */
    private static final String STREAM = "http://localhost:8765/stream_7900";
    private ScreenHost host;
    private Audioplayer_1577377900_3e2e3a950a_529a36a9aa screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        screen = host.launch(Audioplayer_1577377900_3e2e3a950a_529a36a9aa.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensWithItsFixedListBuiltAtOnce() {
        host.checkOpensWithTheFixedList(screen, "Audio Player 6");
        // No manager action was delivered, so the list never went through a playlist manager.
        assertEquals(List.of(), host.deliveredActions("PlaylistManager.action"));
    }

    @Test
    public void tappingARowPlaysItAndMarksIt() {
        host.checkTappingARowPlaysItAndMarksIt(screen);
    }

    @Test
    public void pauseResumeSeekNextPreviousAndStop() {
        // with another list in the service only the cursor moves
        host.checkPlayPauseSeekNextPreviousAndStopOnAnotherList(screen);
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsTintsAndTheMenu() {
        // Two taps on repeat reach "all songs"; the matching tint and toast show it.
        host.checkIndicatorTurnsOnWithItsToastAndTint(screen, R.id.indicator_repeat, 2, "Repeating all songs");
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ScreenHost.checkCheckedInTheMenu(screen, R.id.repeat_mode_all, R.id.shuffle_mode_on);
        // Shuffle goes off before the last row is tapped, so the end of the list, not a random
        // pick, follows it.
        host.choose(screen, R.id.shuffle_mode_off);
        host.choose(screen, R.id.repeat_mode_off);
        // Repeat off is kept as "OFF" under REPEAT_MODE in the preferences named after
        // AudioActivity.
        assertEquals("OFF", screen.getSharedPreferences("com.ixlerel.dev2092.app44839.AudioActivity", 0)
            .getString("REPEAT_MODE", null));
        // past the last track the list stops without repeating
        ScreenHost.rowView(screen, 2).performClick();
        // Row 2, the live stream, is the last of three rows; 3500 ms outruns the 3000 ms duration
        // every player reports, so with repeat off nothing follows.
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
    public void theCacheIsBoundItsSyncFollowsPlaybackAndTheRowMenuPausesStopsAndResets() {
        // At least the playback and cache services are bound once the screen is up.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() >= 2);
        AudioCacheService cache = host.cache();
        // Planted stale states for the sync to correct: a PLAYING asset that is not playing and a
        // DOWNLOADED mark on the stream.
        cache.setItemStatus("silence.wav", CacheItem.CacheState.PLAYING);
        cache.setItemStatus(STREAM, CacheItem.CacheState.DOWNLOADED);
        // Playing the remote song gives the sync a current track to mirror.
        ScreenHost.rowView(screen, 1).performClick();
        host.advance(1100);
        // the sync runs each time the cache service connects
        screen = (Audioplayer_1577377900_3e2e3a950a_529a36a9aa) host.recreate();
        // After recreation, which connects the cache service again, the asset is STOPPED, the
        // stream's mark is cleared to NONE and the playing remote song is STREAMING.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem("silence.wav").state);
        assertEquals(CacheItem.CacheState.NONE, cache.getCacheItem(STREAM).state);
        assertEquals(CacheItem.CacheState.STREAMING, cache.getCacheItem(REMOTE).state);
        // With the remote song playing, its row offers pause 16, stop 17 and restart 18 alongside
        // download then play 11 and download 12.
        assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 16, 17, 18), groups(rowMenu(screen, 1)));
        host.checkTheRowMenuRestartsPausesAndStops(screen);
        host.checkOnlyThePlayingRowIsMarkedAfterAStopAndARestart(screen);
        screen.finish();
        host.close();
        // After the screen finishes and the host closes, no binding may remain.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void theRowMenuDownloadsCancelsDeletesAndDownloadsThenPlays() {
        // The live stream's row lacks the download groups 11 and 12 that the remote song's row
        // offers.
        assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 14), groups(rowMenu(screen, 1)));
        assertEquals(List.of(6, 1, 2, 3, 4, 14), groups(rowMenu(screen, 2)));
        host.checkTheRowShowsTheCacheStateAsItChanges(screen);
        // while queued the row offers to cancel, which goes to the downloader
        screen.onContextItemSelected(item(rowMenu(screen, 1), 12));
        // Download (12) and then cancel (13) are chosen with no pump between, so both intents wait
        // to be delivered together.
        screen.onContextItemSelected(item(rowMenu(screen, 1), 13));
        // The pump delivers them; exactly one CANCEL is among the downloader's delivered actions.
        host.pump();
        assertEquals(List.of("CANCEL"), host.deliveredActions("FileDownloader.action"));
        // the download had already run: the row offers to delete the file
        String file = AudioCacheService.getCacheMap("audio_cache.dat").getCachedPath(REMOTE);
        // The cached path comes from the static cache map in audio_cache.dat; the file exists
        // though the cancel was delivered.
        assertTrue(new File(file).exists());
        assertFalse(host.audio().isPlaying());
        // Group 19 deletes the file; the 100 ms let the service remove it.
        host.chooseInRow(screen, 1, 19);
        host.advance(100);
        assertFalse(new File(file).exists());
        host.checkDownloadThenPlay(screen);
    }

    @Test
    public void recreatingKeepsTheInfoDialogAndTheStatus() {
        // Row 1 is the remote song, whose artist the host's tag reader supplies.
        screen = host.checkRecreatingKeepsTheInfoDialogAndTheStatus(screen, 1, "Remote song");
        assertEquals("Host artist", dialogText(R.id.artist_text));
        assertTrue(screen.showingTrackInfo);
    }

    // The error branches this screen's own code adds.

    @Test
    public void aFailedStreamLookupShowsTheItemOnlyAndIsNotRepeated() {
        host.checkAFailedStreamLookupShowsTheItemOnlyOnce(screen, null);
        // After the failed lookup, lastBadHtml holds the stream's address.
        assertEquals(STREAM, screen.lastBadHtml);
    }

    @Test
    public void unreadableOrUnopenableFileLookupsToastAndACancelledOneShowsNothing() {
        // The tag reader throws for the remote song's source (no headers), so its lookup ends in a
        // toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE, new HashMap<>()),
            new IllegalArgumentException("unreadable"));
        host.chooseInRow(screen, 1, 6);
        // Neither managed dialog 3, which the lookup shows while it runs, nor dialog 2 may be
        // left.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(screen.trackInfoItem);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // an asset that cannot be opened (the service holds the screen's list)
        host.audio().getPlaylist().folder = "gone";
        // With the folder gone, Silence's asset cannot be opened, a different failure from
        // unreadable tags.
        host.chooseInRow(screen, 0, 6);
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(screen.trackInfoItem);
        // Two toasts in all, one for each failed lookup.
        assertEquals(2, ShadowToast.shownToastCount());
        // a cancelled lookup shows nothing
        host.holdBackgroundWork = true;
        // While held, the lookup's task is queued, so its dialog 3 is still up to be cancelled.
        host.chooseInRow(screen, 2, 6);
        shadowOf(screen).getDialogById(3).cancel();
        host.releaseBackgroundWork();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        // infoTask is cleared after the cancelled task's late result arrives.
        assertNull(screen.infoTask);
    }

    @Test
    public void refusalsAndImpossibleSoundsStartNothing() {
        host.checkRefusingTheSettingsAsksForNoPermission(screen);
        host.checkImpossibleSoundsStartNothing(screen);
        ScreenHost.checkWithoutAPhoneNoRingtoneIsOffered(screen);
    }
}
