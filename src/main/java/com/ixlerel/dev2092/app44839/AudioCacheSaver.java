/*
 * Saves an audio cache map to its file on a background worker thread and reports the outcome
 * through local broadcasts. For every intent, onStartCommand runs first on the main thread. On API
 * 26 and later it puts the service in the foreground, and for the cancel action it cancels the
 * running save and stops the service. The intent is then queued to onHandleIntent, which saves the
 * map with a fresh cancel flag and broadcasts CANCELLED, SAVED or ERROR.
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

import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Cancellable task;
    private boolean foreground;

    /**
     * Uses the same notification id and channel id as AudioCacheUpdater, so both services share
     * one channel and one notification slot.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
            // Keeps the notification silent and hidden on the lock screen; creating a channel
            // whose id already exists does not fail, so this can repeat on every onCreate.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Stopping the service mid-save, for example by stopSelf after a cancel request, cancels
        // the worker's flag, and the worker then reports CANCELLED once save returns.
        if (task != null) {
            task.cancel();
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
        Intent broadcastIntent;
        final String fileName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

        // The cancel action was already acted on in onStartCommand on the main thread, because an
        // intent queued here would wait behind the running save.
        if ("com.ixlerel.dev2092.app44839.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            // Cancellation is handled in onStartCommand
        } else if (cacheMap != null && fileName != null && fileName.length() > 0) {
            // The worker keeps its own reference: onDestroy may clear the field during the save.
            final Cancellable running = new CancelFlag();
            task = running;
            try {
                cacheMap.save(this, fileName, running);
                // A cancelled save returns normally, so the flag alone separates CANCELLED from
                // SAVED.
                if (running.isCancelled()) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev2092.app44839.AudioCacheSaver.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Copying the request's extras lets receivers match the result to its file
                    // name.
                    if (intent != null) broadcastIntent.putExtras(intent.getExtras());
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev2092.app44839.AudioCacheSaver.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) broadcastIntent.putExtras(intent.getExtras());
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixlerel.dev2092.app44839.AudioCacheSaver.broadcast.ERROR");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcastIntent.putExtras(intent.getExtras());
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else {
            // Reached when AudioCacheService has no map for the name or FILENAME is missing or
            // empty; for example, an empty name sends ERROR without saving anything.
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ixlerel.dev2092.app44839.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            broadcaster.sendBroadcast(broadcastIntent);
        }
        // Leaves the foreground state after each request, whatever its outcome.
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
                // On API 26 and later each intent, cancel included, reposts the foreground
                // notification before its action is read.
                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev2092.app44839.AudioCacheSaver.action.CANCEL")) {
                // Runs on the main thread while the worker may be inside save; stopSelf leads to
                // onDestroy, which cancels again and clears the field.
                if (task != null) task.cancel();
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
