/*
 * Marks one entry of an audio cache file as downloaded on a background worker thread and
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras. The worker loads a fresh map
 * from the named file, sets the entry's path, flag and DOWNLOADED status, then saves the map back.
 * For each intent, onStartCommand runs first on the main thread. It puts the service in the
 * foreground on API 26 and later, and for the cancel action it cancels the running load or save
 * and stops the service. The volatile task field holds the current flag so the main thread can
 * reach the worker's work.
 */
package com.ixlerel.dev2092.app44839;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Each of the two steps, load and save, gets its own flag here.
     */
    private volatile Cancellable task;
    private boolean foreground;

    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Notification channels are new in API 26 (and not a part of the support library). There is no need to create a notification channel on older versions of Android.
            final NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Read once into a local so that a write from the worker between the null check and the
        // cancel call cannot be seen.
        final Cancellable running = task;
        if (running != null) {
            running.cancel();
            task = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The labelled block lets each failure leave with break handling and still reach the
        // foreground cleanup at the end.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev2092.app44839.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.AUDIO_CACHE_FILENAME");
                // The three extras are checked in order, and the first missing or empty one ends
                // the request with ERROR; for example, a valid file name and key with an empty
                // PATH sends ERROR and nothing is loaded or saved.
                if (fileName == null || fileName.length() <= 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }
                final String key = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.KEY");
                if (key == null || key.length() <= 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }
                final String path = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.PATH");
                if (path == null || path.length() <= 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }
                // A fresh map filled from the file, not one obtained from AudioCacheService.
                final AudioCacheMap cacheMap = new AudioCacheMap();

                // The worker keeps its own reference: onDestroy may clear the field meanwhile.
                Cancellable running = new CancelFlag();
                task = running;
                try {
                    cacheMap.load(this, fileName, running);
                    // A cancelled load ends the request before anything is changed or written.
                    if (running.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        task = null;
                        break handling;
                    } else {
                        task = null;
                    }
                } catch (FileNotFoundException e) {
                    //Do nothing
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(intent);
                    task = null;
                    break handling;
                }
                // A missing file is not an error: the FileNotFoundException is ignored and the
                // entry is set on the map as constructed.
                cacheMap.setPath(key, path);
                cacheMap.setFlag(key, true);
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                if (fileName == null || fileName.length() <= 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }
                // The save gets a fresh flag, so this step reports only a cancel that arrives
                // during the save.
                running = new CancelFlag();
                task = running;
                try {
                    cacheMap.save(this, fileName, running);
                    // As with the load, cancellation is read from the flag after save returns, and
                    // it sends CANCELLED instead of SAVED.
                    if (running.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        break handling;
                    } else {
                        task = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(intent);
                    break handling;
                }

                // Reached only when the save finished without cancel or IOException, after a
                // completed load or an absent file.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixlerel.dev2092.app44839.AudioCacheUpdater.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcastIntent.putExtras(intent.getExtras());
                broadcaster.sendBroadcast(broadcastIntent);
            } else if ("com.ixlerel.dev2092.app44839.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

        // Every break path lands here, so the foreground state is dropped after each request.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Notification notification =
                        new NotificationCompat.Builder(getApplicationContext(), channelId)
                                .setContentTitle(getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();
                // On API 26 and later each intent reposts the notification before its action is
                // read, so a cancel also shows it.
                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev2092.app44839.AudioCacheUpdater.action.CANCEL")) {
                // Copied to a local because the worker may replace or clear the field between the
                // check and the call; stopSelf then leads to onDestroy, which cancels again.
                final Cancellable running = task;
                if (running != null) running.cancel();
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Both helpers copy the request's extras into the result so receivers can tell which request
     * it answers.
     */
    private void sendErrorBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev2092.app44839.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void sendCancelledBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev2092.app44839.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
