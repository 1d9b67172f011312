package com.ixlerel.dev2092.app44839;

import static com.ixlerel.dev2092.app44839.ScreenHost.controls;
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

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Screen 6961's jobs (JOBS.md) through the screen as the app joins it, on ScreenHost. */
@RunWith(RobolectricTestRunner.class)
public class Screen6961Test {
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

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.advance(100);
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(int id) {
        screen.onOptionsItemSelected(menu().findItem(id));
        host.pump();
    }

    private void chooseInRow(int row, int group) {
        screen.onContextItemSelected(item(rowMenu(screen, row), group));
        host.pump();
    }

    private AudioService audio() {
        return host.service(AudioService.class.getName());
    }

    private List<String> delivered(String part) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.delivered) {
            String name = intent.getAction() != null ? intent.getAction() : intent.getComponent().getShortClassName();
            if (name.contains(part)) {
                actions.add(name.replaceAll(".*\\.", ""));
            }
        }
        return actions;
    }

    private void writeSettings(int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
            android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? text(dialog.getWindow().getDecorView(), id) : "(closed)";
    }

    private int dialogVisibility(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility();
    }

    @Test
    public void opensWithItsFixedListBuiltAtOnce() {
        assertTrue(host.launcherActivities().contains(screen.getClass().getName()));
        assertEquals("Audio Player 4", screen.getTitle().toString());
        assertEquals(List.of("> Silence | A short silent clip from the app | ",
            "  Remote song | A file the cache can download | ", "  Live radio | A live stream | "), rows(screen));
        assertEquals("play prev next shuffle repeat | No track | 0:00 / 0:00 | seek 0/100", controls(screen));
        assertEquals(List.of(), delivered("PlaylistManager.action"));
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItAndMarksIt() {
        rowView(screen, 1).performClick();
        host.advance(1100);
        assertTrue(controls(screen), controls(screen).startsWith("pause prev next shuffle repeat | Remote song | 0:01 / 0:03 | seek 10"));
        assertEquals("> Remote song | A file the cache can download | ", rows(screen).get(1));
        assertTrue(audio().isPlaying());
    }

    @Test
    public void pauseResumeSeekNextPreviousAndStop() {
        audio().setPlaylist(null);
        click(R.id.next);
        assertEquals("> Remote song | A file the cache can download | ", rows(screen).get(1));
        assertTrue(controls(screen).startsWith("play prev next shuffle repeat | No track"));
        click(R.id.play);
        assertTrue(controls(screen).startsWith("pause prev next shuffle repeat | Remote song"));
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(controls(screen).startsWith("play "));
        click(R.id.play);
        assertTrue(audio().isPlaying());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.pump();
        assertEquals(2000, audio().getPosition(), 50);
        click(R.id.next);
        assertEquals("Live radio", audio().getNowPlayingText());
        click(R.id.prev);
        assertEquals("Remote song", audio().getNowPlayingText());
        choose(R.id.stop);
        assertTrue(audio().isStopped());
        assertTrue(controls(screen), controls(screen).startsWith("play prev next shuffle repeat |  | 0:00"));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsTintsAndTheMenu() {
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertFalse(play.getColorFilter().equals(repeat.getColorFilter()));
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        choose(R.id.shuffle_mode_off);
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.ixlerel.dev2092.app44839.AudioActivity", 0)
            .getString("REPEAT_MODE", null));
        // the last track ends and, repeating all, the first plays
        rowView(screen, 2).performClick();
        host.advance(3500);
        assertTrue(audio().isPlaying());
        assertEquals("Silence", audio().getNowPlayingText());
    }

    @Test
    public void sharesTheCurrentTrackOrTheRowsTrack() {
        choose(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Silence", sent.getStringExtra(Intent.EXTRA_TEXT));
        chooseInRow(1, 4);
        assertEquals("Listening to Remote song " + REMOTE,
            shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAStreamsStatusThenAFilesTags() {
        chooseInRow(2, 6);
        assertEquals("Live radio\n\nSong A", dialogText(R.id.title_text));
        assertEquals("Online\nListeners: 3 (4 unique)\nPeak listeners: 9\nMax listeners: 50\nBitrate: 128 kbps",
            dialogText(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        chooseInRow(1, 6);
        assertEquals("Remote song", dialogText(R.id.title_text));
        assertEquals("Host artist", dialogText(R.id.artist_text));
        assertEquals("Host album", dialogText(R.id.album_text));
        assertEquals(View.GONE, dialogVisibility(R.id.shoutcast_text));
    }

    @Test
    public void setsARingtoneAfterTheSettingsAndStoragePermissions() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        chooseInRow(0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertEquals(List.of("SetRingtoneService"), delivered("SetRingtoneService"));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void theSyncTaskMirrorsPlaybackIntoTheCacheOnEachStart() {
        rowView(screen, 1).performClick();
        host.advance(500);
        host.restart();
        assertEquals(CacheItem.CacheState.STREAMING,
            AudioCacheService.getCacheMap(PlaylistAdapter.CACHE_FILE).getItem(REMOTE).state);
        click(R.id.pause);
        host.restart();
        assertEquals(CacheItem.CacheState.PAUSED,
            AudioCacheService.getCacheMap(PlaylistAdapter.CACHE_FILE).getItem(REMOTE).state);
    }

    @Test
    public void recreatingKeepsTheInfoDialogAndTheStatus() {
        chooseInRow(0, 6);
        screen = (Audioplayer_1577376961_8b52b0601f_793f65724f) host.recreate();
        assertEquals("Silence", dialogText(R.id.title_text));
        assertEquals("A short silent clip from the app", dialogText(R.id.description_text));
        assertTrue(screen.showingTrackInfo);
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    // The branches this screen's own code adds.

    @Test
    public void aFailedStreamLookupShowsTheItemAndIsNotRepeated() {
        host.statusPage = "<html><body>offline</body></html>";
        chooseInRow(2, 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogVisibility(R.id.shoutcast_text));
        assertEquals("http://localhost:8765/stream_6961", screen.lastBadHtml);
        chooseInRow(2, 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals(1, Collections.frequency(host.requested, "/7.html"));
    }

    @Test
    public void cancellingTheProgressDialogShowsNoInfo() {
        host.holdBackgroundWork = true;
        chooseInRow(1, 6);
        ShadowDialog.getLatestDialog().cancel();
        host.releaseBackgroundWork();
        assertFalse(screen.showingTrackInfo);
        assertEquals("(closed)", dialogText(R.id.title_text));
    }

    @Test
    public void refusalsAndImpossibleSoundsStartNothing() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        chooseInRow(0, 3);
        ShadowDialog.getLatestDialog().cancel();
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseInRow(2, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        chooseInRow(0, 3);
        assertEquals("No external storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
        host.pump();
        assertEquals(List.of(), delivered("SetRingtoneService"));
    }
}
