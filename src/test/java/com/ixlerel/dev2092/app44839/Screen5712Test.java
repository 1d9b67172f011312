package com.ixlerel.dev2092.app44839;

import static com.ixlerel.dev2092.app44839.ScreenHost.controls;
import static com.ixlerel.dev2092.app44839.ScreenHost.dialogVisibility;
import static com.ixlerel.dev2092.app44839.ScreenHost.groups;
import static com.ixlerel.dev2092.app44839.ScreenHost.rowMenu;
import static com.ixlerel.dev2092.app44839.ScreenHost.rows;
import static com.ixlerel.dev2092.app44839.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Screen 5712's jobs (JOBS.md) through the screen as the app joins it, on ScreenHost. */
@RunWith(RobolectricTestRunner.class)
public class Screen5712Test {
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
        assertEquals("Audio Player 1", screen.getTitle().toString());
        assertEquals(List.of("> Silence | A short silent clip from the app | ",
            "  Remote song | A file the cache can download | ", "  Live radio | A live stream | ",
            "  Episode 5712 | An episode | "), rows(screen));
        assertEquals("play prev next shuffle repeat | No track | 0:00 / 0:00 | seek 0/100", controls(screen));
        assertEquals(List.of("LOAD", "EXPAND"), host.deliveredActions("PlaylistManager.action"));
        assertNotNull(ScreenHost.menu(screen).findItem(R.id.refresh));
        assertNull(ScreenHost.menu(screen).findItem(R.id.refresh).getActionView());
    }

    @Test
    public void tappingARowPlaysItAndMarksIt() {
        ScreenHost.rowView(screen, 1).performClick();
        host.advance(1100);
        assertTrue(controls(screen), controls(screen).startsWith("pause prev next shuffle repeat | Remote song | 0:01 / 0:03 | seek 10"));
        assertEquals("> Remote song | A file the cache can download | ", rows(screen).get(1));
        assertTrue(host.audio().isPlaying());
    }

    @Test
    public void pauseResumeSeekNextPreviousAndStop() {
        host.audio().setPlaylist(null);
        host.click(screen, R.id.next);
        assertEquals("> Remote song | A file the cache can download | ", rows(screen).get(1));
        assertTrue(controls(screen).startsWith("play prev next shuffle repeat | No track"));
        host.click(screen, R.id.play);
        assertTrue(controls(screen).startsWith("pause prev next shuffle repeat | Remote song"));
        host.click(screen, R.id.pause);
        assertTrue(host.audio().isPaused());
        assertTrue(controls(screen).startsWith("play "));
        host.click(screen, R.id.play);
        assertTrue(host.audio().isPlaying());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.pump();
        assertEquals(2000, host.audio().getPosition(), 50);
        host.click(screen, R.id.next);
        assertEquals("Live radio", host.audio().getNowPlayingText());
        host.click(screen, R.id.prev);
        assertEquals("Remote song", host.audio().getNowPlayingText());
        host.choose(screen, R.id.stop);
        assertTrue(host.audio().isStopped());
        assertTrue(controls(screen), controls(screen).startsWith("play prev next shuffle repeat |  | 0:00"));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsTintsAndTheMenu() {
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertFalse(play.getColorFilter().equals(repeat.getColorFilter()));
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.choose(screen, R.id.shuffle_mode_off);
        screen.onPrepareOptionsMenu(ScreenHost.menu(screen));
        assertTrue(ScreenHost.menu(screen).findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(ScreenHost.menu(screen).findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.ixlerel.dev2092.app44839.AudioActivity", 0)
            .getString("REPEAT_MODE", null));
        // the track ends and, repeating one track, plays again
        ScreenHost.rowView(screen, 1).performClick();
        host.advance(3500);
        assertTrue(host.audio().isPlaying());
        assertEquals("Remote song", host.audio().getNowPlayingText());
    }

    @Test
    public void sharesTheCurrentTrackOrTheRowsTrack() {
        host.choose(screen, R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Silence", sent.getStringExtra(Intent.EXTRA_TEXT));
        host.chooseInRow(screen, 1, 4);
        assertEquals("Listening to Remote song " + REMOTE,
            shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAStreamsStatus() {
        host.chooseInRow(screen, 2, 6);
        assertEquals("Live radio\n\nSong A", ScreenHost.dialogText(R.id.title_text));
        assertEquals("Online\nListeners: 3 (4 unique)\nPeak listeners: 9\nMax listeners: 50\nBitrate: 128 kbps",
            ScreenHost.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsAFilesTags() {
        host.chooseInRow(screen, 1, 6);
        assertEquals("Remote song", ScreenHost.dialogText(R.id.title_text));
        assertEquals("Host artist", ScreenHost.dialogText(R.id.artist_text));
        assertEquals("2019", ScreenHost.dialogText(R.id.year_text));
        assertEquals(View.GONE, dialogVisibility(R.id.shoutcast_text));
    }

    @Test
    public void aFailedStreamLookupShowsTheItemAndIsNotRepeated() {
        host.statusPage = null;
        host.chooseInRow(screen, 2, 6);
        assertEquals("Live radio", ScreenHost.dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogVisibility(R.id.shoutcast_text));
        host.chooseInRow(screen, 2, 6);
        assertEquals(1, java.util.Collections.frequency(host.requested, "/7.html"));
    }

    @Test
    public void cancellingTheProgressDialogShowsNoInfo() {
        host.holdBackgroundWork = true;
        host.chooseInRow(screen, 2, 6);
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        host.releaseBackgroundWork();
        assertFalse(screen.showingTrackInfo);
        assertEquals("(closed)", ScreenHost.dialogText(R.id.title_text));
    }

    @Test
    public void setsANotificationSoundAfterTheSettingsAndStoragePermissions() {
        ScreenHost.writeSettings(screen, AppOpsManager.MODE_ERRORED);
        host.chooseInRow(screen, 0, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        ScreenHost.writeSettings(screen, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertEquals(List.of("SetRingtoneService"), host.deliveredActions("SetRingtoneService"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Silence is now your notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowMenuDownloadsThenPlaysAndOffersToDeleteTheFile() {
        assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 14), groups(rowMenu(screen, 1)));
        assertEquals(List.of(6, 1, 2, 3, 4, 14), groups(rowMenu(screen, 2)));
        host.chooseInRow(screen, 1, 11);
        host.advance(500);
        assertEquals("> Remote song | A file the cache can download | Downloaded", rows(screen).get(1));
        assertTrue(host.audio().isPlaying());
        assertEquals(List.of(6, 1, 2, 3, 4, 19, 16, 17, 18), groups(rowMenu(screen, 1)));
        String file = AudioCacheService.getCacheMap("audio_cache.dat").getCachedPath(REMOTE);
        assertTrue(new java.io.File(file).exists());
        host.chooseInRow(screen, 1, 19);
        host.advance(100);
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isCached(REMOTE));
        assertFalse(new java.io.File(file).exists());
    }

    @Test
    public void theCacheSyncStopsAStalePlayingState() {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        map.setStatus(REMOTE, CacheItem.CacheState.PLAYING);
        host.restart();
        assertEquals(CacheItem.CacheState.STOPPED, map.getItem(REMOTE).state);
    }

    // The error branches the jobs rest on.

    @Test
    public void refusalsAndImpossibleSoundsStartNothing() {
        ScreenHost.writeSettings(screen, AppOpsManager.MODE_ALLOWED);
        host.chooseInRow(screen, 0, 3);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.chooseInRow(screen, 2, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.chooseInRow(screen, 0, 3);
        assertEquals("No external storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
        host.pump();
        assertEquals(List.of(), host.deliveredActions("SetRingtoneService"));
    }

    @Test
    public void stepsWithoutAListToastNoPlaylist() {
        Activity early = host.start(Audioplayer_1577375712_e509f88b51_3fff231023.class);
        early.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerTurning() {
        host.choose(screen, R.id.refresh);
        assertEquals(List.of("LOAD", "EXPAND", "EXPAND"), host.deliveredActions("PlaylistManager.action"));
        assertNull(ScreenHost.menu(screen).findItem(R.id.refresh).getActionView());
        host.missing.add("/feed_5712.xml");
        screen.onOptionsItemSelected(ScreenHost.menu(screen).findItem(R.id.refresh));
        assertNotNull(ScreenHost.menu(screen).findItem(R.id.refresh).getActionView());
        host.pump();
        assertNull(ScreenHost.menu(screen).findItem(R.id.refresh).getActionView());
        assertEquals(4, rows(screen).size());
    }

    @Test
    public void recreatingKeepsTheInfoDialogAndTheStatus() {
        host.chooseInRow(screen, 2, 6);
        screen = (Audioplayer_1577375712_e509f88b51_3fff231023) host.recreate();
        assertEquals("Live radio\n\nSong A", ScreenHost.dialogText(R.id.title_text));
        assertTrue(screen.showingTrackInfo);
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
    }
}
