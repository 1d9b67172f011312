/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type, picks the target directory, media column and message for that type, and copies
 * the audio that openAudio opens. It then deletes any old media-store row for the copy's path and
 * inserts a new one. Only a non-null inserted uri becomes the default. tell posts a toast to the
 * main looper because the worker thread has none, and send reports the outcome as a local
 * broadcast.
 */
package com.ixlerel.dev2092.app44839;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies its audio into
 * the shared Ringtones, Notifications or Alarms directory, registers the copy with the media store
 * for that use and sets it as the default. Tells the user and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra that holds the parcelable AudioItem; it must be present, because its uri and title are
     * read unconditionally.
     */
    public static final String AUDIO_ITEM = "com.ixlerel.dev2092.app44839.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder, which an asset's uri is relative to; may be null or empty. */
    public static final String AUDIO_FOLDER = "com.ixlerel.dev2092.app44839.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Local broadcast action, sent with the default category after the copy has been made the
     * default sound.
     */
    public static final String RINGTONE_SET = "com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_SET";
    /**
     * Local broadcast action, sent when the copy or the media-store insert produced no uri.
     */
    public static final String ERROR = "com.ixlerel.dev2092.app44839.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra defaults to ringtone; any other unknown value throws in the switch
        // below, before any file is touched.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        String column;
        int done;
        // Each type picks three matching values: the public directory, the media-store flag column
        // and the success message. For example, TYPE_ALARM gives DIRECTORY_ALARMS, IS_ALARM and
        // ringtone_service_alarm_set.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                done = R.string.ringtone_service_ringtone_set;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                done = R.string.ringtone_service_notification_set;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
                done = R.string.ringtone_service_alarm_set;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        // Stays null unless the insert succeeds, and that null check chooses between the success
        // path and the error path below.
        Uri sound = null;
        try {
            // The copy takes the last path segment of the item's uri as its file name, so a uri of
            // songs/a.mp3 is copied to a.mp3 in the chosen directory, overwriting any earlier file
            // of that name.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; if the directory cannot be made, the
            // FileOutputStream below throws and the error path runs.
            dir.mkdirs();
            File copy = new File(dir, name);
            // Try-with-resources closes both streams before the media store is told of the file,
            // so the new row points at a complete file.
            try (InputStream in = openAudio(item, folder); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }

            String path = copy.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is looked up from the file name's extension, for example mp3 gives
            // audio/mpeg; an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Sets only the flag column for the chosen type; the other two use flags are not put
            // in the row.
            values.put(column, true);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // A copy set before has a row already; it is replaced rather than listed twice.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            // insert may return null, and a null is handled the same way as a failed copy.
            sound = getContentResolver().insert(table, values);
        } catch (IOException e) {
            // Only IOException is caught here; a RuntimeException from parsing or the media store
            // propagates out of onHandleIntent with no toast or broadcast.
            e.printStackTrace();
        }

        if (sound != null) {
            // Points the system default for this type at the newly inserted media-store row.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            tell(getString(done, item.title));
            send(RINGTONE_SET);
        } else {
            tell(getString(R.string.ringtone_service_error, item.title));
            send(ERROR);
        }
    }

    /**
     * The track's audio: an asset under the folder, the cached copy of a remote file (in the map the
     * screens keep as the cache service's current file), or a file on the device.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the folder when one is given: folder music with uri
            // a.mp3 opens music/a.mp3, while a null or empty folder opens a.mp3.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            // Remote items are read from the map registered under PlaylistAdapter.CACHE_FILE. If
            // there is no map, or the item has no cached path, the empty path makes
            // FileInputStream throw FileNotFoundException, which leads to the error broadcast.
            AudioCacheMap cache = AudioCacheService.getCacheMap(PlaylistAdapter.CACHE_FILE);
            return new FileInputStream(cache != null ? cache.getCachedPath(item.uri) : "");
        }
        // Any other item is taken to be a local file path.
        return new FileInputStream(item.uri);
    }

    /**
     * Toasts need a looper thread, so the text is posted to the main looper instead of being shown
     * from the worker thread.
     */
    private void tell(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * LocalBroadcastManager delivers only within this process, and a receiver's filter must
     * include the default category to match this intent.
     */
    private void send(String action) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
