/*
 * Drives this screen, which has a fixed list and no refresh, through the same ScreenHost checks as
 * the other screens. Its own tests cover several cases. One is the audio service holding this list
 * from the start, and another is next moving only the list's cursor once the service holds no
 * list. Others are three lookup failures (a stream, an asset that cannot be opened, a cancelled
 * lookup), the cache lifecycle through the row menu, and the downloader intents that
 * downloaderRequests reads back from the host's delivered list. setUp and tearDown give each test
 * a new host and screen.
 */
package com.ixlerel.dev2092.app44839;

import static com.ixlerel.dev2092.app44839.ScreenHost.controls;
import static com.ixlerel.dev2092.app44839.ScreenHost.dialogText;
import static com.ixlerel.dev2092.app44839.ScreenHost.groups;
import static com.ixlerel.dev2092.app44839.ScreenHost.item;
import static com.ixlerel.dev2092.app44839.ScreenHost.rowMenu;
import static com.ixlerel.dev2092.app44839.ScreenHost.rowView;
import static com.ixlerel.dev2092.app44839.ScreenHost.rows;
import static com.ixlerel.dev2092.app44839.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Screen 6023's jobs (JOBS.md) through the screen as the app joins it, on ScreenHost. */
@RunWith(RobolectricTestRunner.class)
public class Screen6023Test {
    /**
     * The URL of row 1. It is the cache key and the URL the downloader intents carry.
     */
    private static final String REMOTE = "http://localhost:8765/remote_6023.wav";
    private ScreenHost host;
    private Audioplayer_1577376023_cabd185d5d_c41e9a984f screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        screen = host.launch(Audioplayer_1577376023_cabd185d5d_c41e9a984f.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensWithItsFixedListAndNoRefresh() {
        host.checkOpensWithTheFixedList(screen, "Audio Player 2");
    }

    @Test
    public void tappingARowPlaysItAndMarksIt() {
        host.checkTappingARowPlaysItAndMarksIt(screen);
    }

    @Test
    public void pauseResumeSeekNextPreviousAndStop() {
        // The service holds this list from the start, so next moves it.
        host.click(screen, R.id.next);
        // The controls begin with "pause" and name Remote song. So one next from the start makes
        // row 1 play, which shows the service already held this list.
        assertTrue(controls(screen).startsWith("pause prev next shuffle repeat | Remote song"));
        host.checkPauseResumeSeekNextPreviousAndStop(screen);
        // On another list the service stays put and only the list's cursor moves.
        host.audio().setPlaylist(null);
        // With the service's list cleared, next moves the marker to row 2, Live radio, and the
        // player stays stopped.
        host.click(screen, R.id.next);
        assertEquals("> Live radio | A live stream | ", rows(screen).get(2));
        assertTrue(host.audio().isStopped());
    }

    @Test
    public void leavingWhilePausedStopsTheBlinkUntilTheScreenIsBack() {
        host.checkLeavingWhilePausedStopsTheBlinkUntilTheScreenIsBack(screen);
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsTintsAndTheMenu() {
        host.checkIndicatorTurnsOnWithItsToastAndTint(screen, R.id.indicator_shuffle, 1, "Shuffle is on");
        host.click(screen, R.id.indicator_repeat);
        // Two presses take repeat to the mode whose toast is "Repeating all songs".
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        host.checkShuffleChoiceIsCheckedAndKept(screen, R.id.shuffle_mode_off, R.id.repeat_mode_all, "REPEAT_MODE", "ALL_TRACKS");
        // past the last track, repeating all tracks, the first plays
        rowView(screen, 2).performClick();
        host.advance(100);
        host.click(screen, R.id.next);
        assertEquals("Silence", host.audio().getNowPlayingText());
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
        host.checkTrackInfoShowsTheFileTags(screen, R.id.album_text);
    }

    @Test
    public void setsARingtoneAfterTheSettingsAndStoragePermissions() {
        host.checkSetsTheSoundAfterTheSettingsAndStoragePermissions(screen, 1, RingtoneManager.TYPE_RINGTONE,
            "Silence is now your ringtone");
    }

    @Test
    public void recreatingKeepsTheInfoDialogTheStatusAndTheListPosition() {
        // Opens the info dialog for row 2 and then plays row 1. After recreate, the dialog, the
        // playing title and the row marker each have to come back on their own.
        host.chooseInRow(screen, 2, 6);
        rowView(screen, 1).performClick();
        host.advance(100);
        screen = (Audioplayer_1577376023_cabd185d5d_c41e9a984f) host.recreate();
        ScreenHost.checkTheLatestDialogIsShownBy(screen);
        assertEquals("Live radio\n\nSong A", dialogText(R.id.title_text));
        assertTrue(screen.showingTrackInfo);
        assertEquals("Remote song", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("> Remote song | A file the cache can download | ", rows(screen).get(1));
    }

    // The error branches this screen's own code adds.

    @Test
    public void failedLookupsEndAsTheScreenSays() {
        // A stream whose status page fails shows the item alone and is not asked again.
        host.checkAFailedStreamLookupShowsTheItemOnlyOnce(screen, null);
        // Dismissed so the asset lookup below is not confused with this dialog.
        ShadowDialog.getLatestDialog().dismiss();
        // An asset that cannot be opened closes the progress dialog with a toast.
        host.audio().getPlaylist().folder = "missing";
        host.chooseInRow(screen, 0, 6);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A cancelled lookup shows nothing when its result comes.
        host.checkACancelledLookupShowsNothing(screen, 1);
    }

    @Test
    public void refusalsAndImpossibleSoundsStartNothing() {
        host.checkARefusedPermissionAndImpossibleSoundsStartNothing(screen);
        ScreenHost.checkWithoutAPhoneNoRingtoneIsOffered(screen);
    }

    @Test
    public void cacheDownloadsPlaysResetsSyncsAndDeletes() {
        AudioCacheService cache = host.cache();
        assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 14), groups(rowMenu(screen, 1)));
        host.checkTheRowShowsTheCacheStateAsItChanges(screen);
        // Choosing 11 and letting 1100 ms pass is expected to show Downloaded on the row and
        // playback at 0:01.
        host.chooseInRow(screen, 1, 11);
        host.advance(1100);
        assertEquals("> Remote song | A file the cache can download | Downloaded", rows(screen).get(1));
        assertTrue(controls(screen).startsWith("pause prev next shuffle repeat | Remote song | 0:01"));
        // Choosing 18 is expected to put the position within 50 ms of zero, and choosing 17 to
        // stop playback.
        host.chooseInRow(screen, 1, 18);
        assertEquals(0, host.audio().getPosition(), 50);
        host.chooseInRow(screen, 1, 17);
        assertTrue(host.audio().isStopped());
        // Started again, the screen's sync task finds the cached file gone.
        new File(cache.getCachedPath(REMOTE)).delete();
        screen = (Audioplayer_1577376023_cabd185d5d_c41e9a984f) host.recreate();
        assertFalse(cache.isCached(REMOTE));
        // Choosing 12 is expected to make the entry cached again with no advance in between.
        host.chooseInRow(screen, 1, 12);
        assertTrue(cache.isCached(REMOTE));
        host.chooseInRow(screen, 1, 19);
        assertFalse(new File(cache.getCachedPath(REMOTE)).exists());
        host.checkOnlyThePlayingRowIsMarkedAfterAStopAndARestart(screen);
    }

    @Test
    public void cancellingAQueuedDownloadAsksTheDownloaderToCancel() {
        // The context item is selected directly to queue the download. The expected list shows
        // exactly one download and then one cancel, in that order.
        screen.onContextItemSelected(item(rowMenu(screen, 1), 12));
        host.chooseInRow(screen, 1, 13);
        assertEquals(List.of("DOWNLOAD " + REMOTE, "CANCEL " + REMOTE), downloaderRequests());
    }

    /**
     * Keeps the delivered intents whose component class name ends in FileDownloader, in delivery
     * order. An intent with an action counts as CANCEL and one without counts as DOWNLOAD, and
     * each is tagged with its FROM_URI extra.
     */
    private List<String> downloaderRequests() {
        List<String> requests = new ArrayList<>();
        for (Intent intent : host.delivered) {
            if (intent.getComponent().getClassName().endsWith("FileDownloader")) {
                requests.add((intent.getAction() != null ? "CANCEL " : "DOWNLOAD ") + intent.getStringExtra(ScreenHost.P + "extra.FROM_URI"));
            }
        }
        return requests;
    }
}
