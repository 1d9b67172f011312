/*
 * Runs on the IntentService worker thread, one request at a time. It reads the named cache file
 * into a new AudioCacheMap and publishes the map through AudioCacheService only when the load was
 * not cancelled. The outcome goes out as a local broadcast whose action ends in the result name.
 * The task field links the worker to onDestroy, which runs on the main thread and flags the
 * running load to stop.
 */
package com.ixlerel.dev2092.app44839;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME into a fresh map on the worker thread and registers it
 * with {@link AudioCacheService#putCacheMap} before broadcasting LOADED. Otherwise it broadcasts
 * FILE_NOT_FOUND, CANCELLED (the service was destroyed during the load) or ERROR. Every broadcast
 * carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile Cancellable task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        Cancellable running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FILENAME");
        // Stays ERROR for a missing or empty file name and for any IOException other than a
        // missing file.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            AudioCacheMap map = new AudioCacheMap();
            Cancellable running = new CancelFlag();
            task = running;
            try {
                map.load(this, fileName, running);
                // A cancelled load returns early with only part of the entries, so that map is
                // thrown away rather than registered.
                if (running.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(fileName, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                task = null;
            }
        }
        // The action is the fixed prefix plus the result, so receivers register one action per
        // outcome.
        Intent broadcastIntent = new Intent("com.ixlerel.dev2092.app44839.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
