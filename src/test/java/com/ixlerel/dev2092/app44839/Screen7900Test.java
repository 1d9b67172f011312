package com.ixlerel.dev2092.app44839;

import static com.ixlerel.dev2092.app44839.ScreenHost.controls;
import static com.ixlerel.dev2092.app44839.ScreenHost.dialogText;
import static com.ixlerel.dev2092.app44839.ScreenHost.dialogVisibility;
import static com.ixlerel.dev2092.app44839.ScreenHost.groups;
import static com.ixlerel.dev2092.app44839.ScreenHost.item;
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
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Screen 7900's jobs (JOBS.md) through the screen as the app joins it, on ScreenHost. */
@RunWith(RobolectricTestRunner.class)
public class Screen7900Test {
    private static final String REMOTE = "http://localhost:8765/remote_7900.wav";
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
        assertEquals("Audio Player 6", screen.getTitle().toString());
        assertEquals(List.of("> Silence | A short silent clip from the app | ",
            "  Remote song | A file the cache can download | ", "  Live radio | A live stream | "), rows(screen));
        assertEquals("play prev next shuffle repeat | No track | 0:00 / 0:00 | seek 0/100", controls(screen));
        assertEquals(List.of(), host.deliveredActions("PlaylistManager.action"));
        assertNull(ScreenHost.menu(screen).findItem(R.id.refresh));
        assertTrue(host.launcherActivities().contains(Audioplayer_1577377900_3e2e3a950a_529a36a9aa.class.getName()));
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
        // with another list in the service only the cursor moves
        host.audio().setPlaylist(null);
        host.click(screen, R.id.next);
        assertEquals("> Remote song | A file the cache can download | ", rows(screen).get(1));
        assertTrue(controls(screen).startsWith("play prev next shuffle repeat | No track"));
        host.click(screen, R.id.play);
        assertTrue(controls(screen), controls(screen).startsWith("pause prev next shuffle repeat | Remote song"));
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
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.onPrepareOptionsMenu(ScreenHost.menu(screen));
        assertTrue(ScreenHost.menu(screen).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(ScreenHost.menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        host.choose(screen, R.id.shuffle_mode_off);
        host.choose(screen, R.id.repeat_mode_off);
        assertEquals("OFF", screen.getSharedPreferences("com.ixlerel.dev2092.app44839.AudioActivity", 0)
            .getString("REPEAT_MODE", null));
        // past the last track the list stops without repeating
        ScreenHost.rowView(screen, 2).performClick();
        host.advance(3500);
        assertTrue(host.audio().isStopped());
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
        assertEquals("2019", dialogText(R.id.year_text));
        assertEquals("A file the cache can download", dialogText(R.id.description_text));
        assertEquals(View.GONE, dialogVisibility(R.id.shoutcast_text));
    }

    @Test
    public void setsANotificationSoundAfterTheSettingsAndStoragePermissions() {
        ScreenHost.writeSettings(screen, AppOpsManager.MODE_ERRORED);
        host.chooseInRow(screen, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
    public void theCacheIsBoundItsSyncFollowsPlaybackAndTheRowMenuPausesStopsAndResets() {
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() >= 2);
        AudioCacheService cache = host.cache();
        cache.setItemStatus("silence.wav", CacheItem.CacheState.PLAYING);
        cache.setItemStatus(STREAM, CacheItem.CacheState.DOWNLOADED);
        ScreenHost.rowView(screen, 1).performClick();
        host.advance(1100);
        // the sync runs each time the cache service connects
        screen = (Audioplayer_1577377900_3e2e3a950a_529a36a9aa) host.recreate();
        assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem("silence.wav").state);
        assertEquals(CacheItem.CacheState.NONE, cache.getCacheItem(STREAM).state);
        assertEquals(CacheItem.CacheState.STREAMING, cache.getCacheItem(REMOTE).state);
        assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 16, 17, 18), groups(rowMenu(screen, 1)));
        host.chooseInRow(screen, 1, 18);
        assertTrue(host.audio().getPosition() < 200);
        host.chooseInRow(screen, 1, 16);
        assertTrue(host.audio().isPaused());
        host.chooseInRow(screen, 1, 17);
        assertTrue(host.audio().isStopped());
        screen.finish();
        host.close();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void theRowMenuDownloadsCancelsDeletesAndDownloadsThenPlays() {
        assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 14), groups(rowMenu(screen, 1)));
        assertEquals(List.of(6, 1, 2, 3, 4, 14), groups(rowMenu(screen, 2)));
        // while queued the row offers to cancel, which goes to the downloader
        screen.onContextItemSelected(item(rowMenu(screen, 1), 12));
        screen.onContextItemSelected(item(rowMenu(screen, 1), 13));
        host.pump();
        assertEquals(List.of("CANCEL"), host.deliveredActions("FileDownloader.action"));
        // the download had already run: the row offers to delete the file
        String file = AudioCacheService.getCacheMap("audio_cache.dat").getCachedPath(REMOTE);
        assertTrue(new File(file).exists());
        assertFalse(host.audio().isPlaying());
        host.chooseInRow(screen, 1, 19);
        host.advance(100);
        assertFalse(new File(file).exists());
        host.chooseInRow(screen, 1, 11);
        host.advance(500);
        assertEquals("> Remote song | A file the cache can download | Downloaded", rows(screen).get(1));
        assertTrue(host.audio().isPlaying());
    }

    @Test
    public void recreatingKeepsTheInfoDialogAndTheStatus() {
        host.chooseInRow(screen, 1, 6);
        screen = (Audioplayer_1577377900_3e2e3a950a_529a36a9aa) host.recreate();
        assertEquals("Remote song", dialogText(R.id.title_text));
        assertEquals("Host artist", dialogText(R.id.artist_text));
        assertTrue(screen.showingTrackInfo);
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    // The error branches this screen's own code adds.

    @Test
    public void aFailedStreamLookupShowsTheItemOnlyAndIsNotRepeated() {
        host.statusPage = null;
        host.chooseInRow(screen, 2, 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogVisibility(R.id.shoutcast_text));
        assertEquals(STREAM, screen.lastBadHtml);
        host.chooseInRow(screen, 2, 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals(1, Collections.frequency(host.requested, "/7.html"));
    }

    @Test
    public void unreadableUnopenableOrCancelledFileLookupsCloseTheProgressOnly() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE, new HashMap<>()),
            new IllegalArgumentException("unreadable"));
        host.chooseInRow(screen, 1, 6);
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(screen.trackInfoItem);
        assertNull(ShadowToast.getLatestToast());
        // an asset that cannot be opened (the service holds the screen's list)
        host.audio().getPlaylist().folder = "gone";
        host.chooseInRow(screen, 0, 6);
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(screen.trackInfoItem);
        assertNull(ShadowToast.getLatestToast());
        // a cancelled lookup shows nothing
        host.holdBackgroundWork = true;
        host.chooseInRow(screen, 2, 6);
        shadowOf(screen).getDialogById(3).cancel();
        host.releaseBackgroundWork();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(screen.infoTask);
    }

    @Test
    public void refusalsAndImpossibleSoundsStartNothing() {
        ScreenHost.writeSettings(screen, AppOpsManager.MODE_ERRORED);
        host.chooseInRow(screen, 0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.pump();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        ScreenHost.writeSettings(screen, AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.chooseInRow(screen, 2, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.chooseInRow(screen, 0, 3);
        assertEquals("No external storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(groups(rowMenu(screen, 0)).contains(1));
        host.pump();
        assertEquals(List.of(), host.deliveredActions("SetRingtoneService"));
    }
}
