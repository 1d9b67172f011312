package com.ixlerel.dev2092.app44839;

import static com.ixlerel.dev2092.app44839.ScreenHost.controls;
import static com.ixlerel.dev2092.app44839.ScreenHost.dialogText;
import static com.ixlerel.dev2092.app44839.ScreenHost.dialogVisibility;
import static com.ixlerel.dev2092.app44839.ScreenHost.groups;
import static com.ixlerel.dev2092.app44839.ScreenHost.item;
import static com.ixlerel.dev2092.app44839.ScreenHost.menu;
import static com.ixlerel.dev2092.app44839.ScreenHost.rowMenu;
import static com.ixlerel.dev2092.app44839.ScreenHost.rows;
import static com.ixlerel.dev2092.app44839.ScreenHost.text;
import static com.ixlerel.dev2092.app44839.ScreenHost.writeSettings;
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
import android.telephony.TelephonyManager;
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

import java.util.Collections;
import java.util.List;

/** Screen 6494's jobs (JOBS.md) through the screen as the app joins it, on ScreenHost. */
@RunWith(RobolectricTestRunner.class)
public class Screen6494Test {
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
        assertEquals("Audio Player 3", screen.getTitle().toString());
        assertEquals(List.of("> Silence | A short silent clip from the app | ",
            "  Remote song | A file the cache can download | ", "  Live radio | A live stream | "), rows(screen));
        assertEquals("play prev next shuffle repeat | No track | 0:00 / 0:00 | seek 0/100", controls(screen));
        // a fixed list: no manager at work, no refresh action
        assertEquals(List.of(), host.deliveredActions("PlaylistManager.action"));
        assertNull(menu(screen).findItem(R.id.refresh));
        assertTrue(host.launcherActivities().contains(screen.getClass().getName()));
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
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        host.click(screen, R.id.indicator_shuffle);
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        host.choose(screen, R.id.shuffle_mode_on);
        screen.onPrepareOptionsMenu(menu(screen));
        assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.ixlerel.dev2092.app44839.AudioActivity", 0)
            .getString("PLAYLIST_MODE", null));
        // repeating all tracks, the last track ends and the list goes on
        ScreenHost.rowView(screen, 2).performClick();
        host.advance(3500);
        assertTrue(host.audio().isPlaying());
    }

    @Test
    public void sharesThePlayingTrackOrTheRowsTrack() {
        ScreenHost.rowView(screen, 1).performClick();
        host.advance(100);
        host.choose(screen, R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Remote song " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));
        host.chooseInRow(screen, 0, 4);
        assertEquals("Listening to Silence", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAFilesTags() {
        host.chooseInRow(screen, 2, 6);
        assertEquals("Live radio\n\nSong A", dialogText(R.id.title_text));
        assertEquals("Online\nListeners: 3 (4 unique)\nPeak listeners: 9\nMax listeners: 50\nBitrate: 128 kbps",
            dialogText(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        host.chooseInRow(screen, 1, 6);
        assertEquals("Remote song", dialogText(R.id.title_text));
        assertEquals("Host artist", dialogText(R.id.artist_text));
        assertEquals("Host album", dialogText(R.id.album_text));
        assertEquals(View.GONE, dialogVisibility(R.id.shoutcast_text));
    }

    @Test
    public void setsTheRingtoneAfterTheSettingsAndStoragePermissions() {
        writeSettings(screen, AppOpsManager.MODE_ERRORED);
        host.chooseInRow(screen, 0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        writeSettings(screen, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertEquals(List.of("SetRingtoneService"), host.deliveredActions("SetRingtoneService"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Silence is now your ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowMenuDownloadsDeletesAndDownloadsThenPlaysWhileTheSyncMirrorsPlayback() {
        assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 14), groups(rowMenu(screen, 1)));
        host.chooseInRow(screen, 1, 12);
        assertTrue(host.cache().isCached(REMOTE));
        host.chooseInRow(screen, 1, 19);
        assertFalse(host.cache().isCached(REMOTE));
        host.chooseInRow(screen, 1, 11);
        host.advance(300);
        assertEquals("> Remote song | A file the cache can download | Downloaded", rows(screen).get(1));
        assertTrue(host.audio().isPlaying());
        // the cache service is bound again on the next start, and its sync marks the playing row
        screen = (Audioplayer_1577376494_5a6be96519_9c2b90f472) host.recreate();
        assertEquals(CacheItem.CacheState.STREAMING, host.cache().getCacheItem(REMOTE).state);
        host.click(screen, R.id.pause);
        host.recreate();
        assertEquals(CacheItem.CacheState.PAUSED, host.cache().getCacheItem(REMOTE).state);
    }

    @Test
    public void recreatingKeepsTheInfoDialogAndTheStatus() {
        host.chooseInRow(screen, 2, 6);
        screen = (Audioplayer_1577376494_5a6be96519_9c2b90f472) host.recreate();
        assertEquals("Live radio\n\nSong A", dialogText(R.id.title_text));
        assertTrue(screen.showingTrackInfo);
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    // The error branches this screen's own code adds.

    @Test
    public void aFailedStreamLookupToastsAndIsNotRepeated() {
        host.statusPage = null;
        host.chooseInRow(screen, 2, 6);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
        host.chooseInRow(screen, 2, 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogVisibility(R.id.shoutcast_text));
        assertEquals(1, Collections.frequency(host.requested, "/7.html"));
    }

    @Test
    public void cancellingTheProgressDialogShowsNoInfo() {
        host.holdBackgroundWork = true;
        host.chooseInRow(screen, 1, 6);
        ShadowDialog.getLatestDialog().cancel();
        host.releaseBackgroundWork();
        assertFalse(screen.showingTrackInfo);
        assertEquals("(closed)", dialogText(R.id.title_text));
    }

    @Test
    public void cancellingAQueuedDownloadAsksTheDownloaderToStop() {
        screen.onContextItemSelected(item(rowMenu(screen, 1), 12));
        assertEquals(List.of(6, 1, 2, 3, 4, 13, 14), groups(rowMenu(screen, 1)));
        host.chooseInRow(screen, 1, 13);
        assertEquals(List.of("CANCEL"), host.deliveredActions("FileDownloader.action"));
    }

    @Test
    public void refusalsAndImpossibleSoundsStartNothing() {
        writeSettings(screen, AppOpsManager.MODE_ALLOWED);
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
        // without a phone the row offers no ringtone
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(groups(rowMenu(screen, 0)).contains(1));
    }
}
