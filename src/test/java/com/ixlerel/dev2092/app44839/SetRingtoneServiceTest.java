/*
 * Tests drive SetRingtoneService under Robolectric. Each test builds an intent carrying an audio
 * item, a folder and a ringtone type, runs onHandleIntent synchronously, then drains the main
 * looper. The checks cover the file copied into the public sound directory, the row inserted into
 * the MediaStore provider registered in setUp, the stored default sound for the type, and which of
 * the two result actions was broadcast.
 */
package com.ixlerel.dev2092.app44839;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // Registering the fake under MediaStore.AUTHORITY routes MediaStore inserts to
        // TestHost.MediaStoreProvider, whose rows list the tests read back.
        Robolectric.setupContentProvider(TestHost.MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Only RINGTONE_SET and ERROR are recorded, so each test asserts exactly which single
        // outcome was broadcast.
        broadcasts = TestHost.record(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
    }

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // Calling onHandleIntent directly on the created service, instead of starting it, means
        // all work is done before the assertions run.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idling the main looper runs anything posted to it, such as the toast checked in the
        // first test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheNotificationSound() throws Exception {
        setSound(new AudioItem("silence.wav", "Silence", null, AudioItem.Type.ASSET), null,
                RingtoneManager.TYPE_NOTIFICATION);

        File copy = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_NOTIFICATIONS), "silence.wav");
        try (InputStream asset = context.getAssets().open("silence.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // The first inserted row is expected to receive id 1, which is why the default
        // notification URI below appends 1 to the external audio content URI.
        ContentValues row = TestHost.MediaStoreProvider.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), TestHost.actions(broadcasts));
        assertEquals("Silence is now your notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteFileSetsItsCachedCopy() throws Exception {
        File cached = new File(context.getFilesDir(), "song.wav");
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        AudioCacheMap cache = new AudioCacheMap();
        // Mapping the remote URL to a local file of three bytes means the alarm copy can only
        // match {1, 2, 3} if the service read the cached file; the finally block clears the map
        // under the same name so later tests start without it.
        cache.setPath("http://localhost:8765/song.wav", cached.getAbsolutePath());
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            setSound(new AudioItem("http://localhost:8765/song.wav", "Song", null, AudioItem.Type.REMOTE), null,
                    RingtoneManager.TYPE_ALARM);
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "song.wav");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), TestHost.actions(broadcasts));
    }

    @Test
    public void unreadableAudioEndsWithError() {
        // The FILE path does not exist, so the service must broadcast ERROR, insert no MediaStore
        // row and leave the alarm default unset.
        setSound(new AudioItem("/sdcard/Music/missing.mp3", "Gone", null, AudioItem.Type.FILE), null,
                RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(SetRingtoneService.ERROR), TestHost.actions(broadcasts));
        assertTrue(TestHost.MediaStoreProvider.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
