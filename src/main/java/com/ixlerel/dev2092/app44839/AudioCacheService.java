/*
 * Keeps one audio cache map as the current one and runs the work around it: it starts downloads,
 * saves and loads in other services, then turns their local broadcasts into AudioCache broadcasts.
 * Each map is kept in a static registry under its cache file name, so the saver and the loader can
 * reach it by name and this service can switch between files. Every download that is started
 * raises activeDownloads and keeps one foreground notification up. Each download end lowers the
 * count, and at zero the service saves unsaved changes and drops the foreground state. Changes
 * count as unsaved while lastChangeTime is after lastSaveTime. savingFile, loadingFile and
 * pendingFile hold the file names of the save and load work that is still running.
 */
package com.ixlerel.dev2092.app44839;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheService
{
    /**
     * Static registry of maps, shared by every instance of the service and created on first use in
     * putCacheMap. ConcurrentHashMap rejects null keys and values, so all access goes through
     * putCacheMap and getCacheMap, which check both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The empty string means no cache file is selected yet. setCurrentFile then takes the merge
     * path, and saveCache saves nothing.
     */
    private String currentFile = "";
    /**
     * When non-empty, it names a file to load as soon as the running save ends, whether that save
     * succeeds, is cancelled or fails.
     */
    private String pendingFile = "";
    /**
     * Holds the name of the file whose save is running. It is used to drop repeat requests and to
     * match the saver's broadcasts; it stays null until onCreate sets it to the empty string.
     */
    private String savingFile;
    /**
     * Holds the name of the file whose plain load is running. It is used by startLoader to drop
     * repeat requests and by the loader receiver to match results.
     */
    private String loadingFile;
    private AudioCacheMap cacheMap;
    /**
     * Keys (download URIs) this service waits on. It is null rather than empty when nothing is
     * pending; every removal sets it back to null once the set empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads counted against the foreground notification. It goes up in
     * startForegroundNotification, or when a download not yet pending reports DOWNLOADING, and
     * goes down once per tracked end. It is clamped at zero.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the last status change or load. Together with lastSaveTime it
     * decides hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when a save starts and copied to lastSaveTime only when that save reports SAVED, so
     * changes made while the save runs still count as unsaved afterwards.
     */
    private long saveStartTime;
    /**
     * Optional extra listener. mapStatusListener forwards each status change to it after
     * broadcasting that change.
     */
    private StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Obtained in onCreate. Every receiver registration and broadcast helper needs it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused. The download start and the progress updates each overwrite the
     * content text or the progress on this shared builder before building.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handles FileDownloader broadcasts. A broadcast counts as this service's own when it carries
     * the current cache file name; otherwise it is acted on only if the current map already holds
     * the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean ownDownload = false;
            String fromUri;
            // download() puts currentFile in this extra, so it names the cache file that was
            // current when the download started.
            String cacheFileName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.AUDIO_CACHE_FILENAME");

            if(cacheFileName != null && cacheFileName.equals(currentFile)){
                ownDownload = true;
            }

            if("com.ixlerel.dev2092.app44839.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                fromUri = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0){
                    if(ownDownload || cacheMap.contains(fromUri)){
                        String toPath = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // A download not counted yet (started elsewhere) is counted as it becomes
                        // pending, so that its end releases only its own count.
                        if(!isPending(fromUri)) activeDownloads++;
                        // The isPending check above must run before the key is added here, or a
                        // download started elsewhere would never be counted.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if("com.ixlerel.dev2092.app44839.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                fromUri = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0){
                    if(ownDownload || cacheMap.contains(fromUri)){
                        String toPath = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.TO_PATH");
                        // The flag set here after a download is the same one deleteCacheFile
                        // clears once the file is gone.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The PendingIntent is sent only when the download was requested with
                        // autoplay; a cancelled PendingIntent is ignored without any further
                        // effect.
                        if (intent.getBooleanExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }

                        // Read before the key is removed below, because isPending returns false
                        // once the key is no longer in the set.
                        boolean notifyActiveDownloads = ownDownload || isPending(fromUri);

                        if(pendingDownloads != null){
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started leave activeDownloads at 2. The first
                        // DOWNLOADED brings it to 1, so the notification stays; the second brings
                        // it to 0, which saves the cache and removes the notification. The clamp
                        // keeps the count from going below zero when more ends than starts arrive.
                        if(notifyActiveDownloads){
                            activeDownloads--;
                            if(activeDownloads <= 0){
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // download files for other cache sessions
                    if(!ownDownload){
                        // This runs for every download that was started for another cache file,
                        // even when the current map also holds the key. The item is handed to
                        // AudioCacheUpdater, which works on that file's map.
                        String toPath = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.TO_PATH");
                        
                        // Each of the cache file name, the URI and the target path must be
                        // non-empty; otherwise nothing is handed over.
                        if(cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()){
                            Intent updaterIntent = new Intent("com.ixlerel.dev2092.app44839.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            
                            if(intent != null) {
                                // Copies all of the downloader's extras, the autoplay ones among
                                // them. The puts below then set the cache file name again and add
                                // KEY and PATH, which the updater's broadcasts carry back.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.ixlerel.dev2092.app44839.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.ixlerel.dev2092.app44839.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if("com.ixlerel.dev2092.app44839.FileDownloader.broadcast.PROGRESS".equals(action)){
                // Progress only updates the notification; it changes neither the map nor the
                // counters.
                fromUri = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0){
                    if(ownDownload || cacheMap.contains(fromUri)){
                        long progress = intent.getLongExtra("com.ixlerel.dev2092.app44839.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ixlerel.dev2092.app44839.extra.TOTAL_BYTES", 0);
                        String fileName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.TO_PATH");

                        // Only the last path segment is shown. The code looks for '/' first and
                        // falls back to '\\'. Example: "a/b/song.mp3" gives "song.mp3", and a null
                        // path gives "".
                        if(fileName != null){
                            int ind = fileName.lastIndexOf('/');
                            if(ind < 0){
                                ind = fileName.lastIndexOf('\\');
                            }
                            if(ind >= 0){
                                fileName = fileName.substring(ind + 1);
                            }
                        } else {
                            fileName = "";
                        }

                        // Missing byte extras default to 0. Both values are cast to int for
                        // setProgress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Uses the same id as startForeground, so the running foreground
                        // notification is updated in place instead of a second one being added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.ixlerel.dev2092.app44839.FileDownloader.broadcast.CANCELLED".equals(action)){
                // Releases the tracked download in the same way DOWNLOADED does, but leaves the
                // item's flag alone and sends no DOWNLOADED broadcast.
                fromUri = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0){
                    if(ownDownload || cacheMap.contains(fromUri)){
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        if (ownDownload || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.ixlerel.dev2092.app44839.FileDownloader.broadcast.ERROR".equals(action)){
                fromUri = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0){
                    if(ownDownload || cacheMap.contains(fromUri)){
                        // A non-empty downloader message is forwarded in the FILE extra of the
                        // ERROR broadcast; without one, broadcastError sends an empty FILE.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0){
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixlerel.dev2092.app44839.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // As with cancellation, only a download this service counted (its own, or
                        // one it saw as pending) lowers activeDownloads.
                        if (ownDownload || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call counts one more download and re-posts the foreground notification under the same
     * id. Any number of running downloads therefore share a single notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles AudioCacheSaver results, but only for the file named by savingFile; broadcasts for
     * other files are ignored. Whatever the outcome, savingFile is cleared and any pendingFile
     * load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.ixlerel.dev2092.app44839.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String fileName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFile)){
                    // Marks the changes made before this save started as saved. hasUnsavedChanges
                    // compares this time with lastChangeTime.
                    lastSaveTime = saveStartTime;
                    // broadcastSaved runs before savingFile is cleared, so the save counts as
                    // still running while the SAVED broadcast is being sent.
                    broadcastSaved(fileName);
                    savingFile = "";
                    // Starting the load only here means it begins after the save of the same
                    // session has ended.
                    if(pendingFile != null && pendingFile.length() > 0){
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.ixlerel.dev2092.app44839.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String fileName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFile)){
                    // A cancelled save leaves lastSaveTime unchanged, so the changes stay unsaved
                    // and the next saveCache tries again.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0){
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.ixlerel.dev2092.app44839.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String fileName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFile)){
                    broadcastError();
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0){
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * The intent carries only the file name. The map is therefore placed in the static registry
     * under that name before the saver starts, so it can be looked up by name.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap)
    {
        if(fileName == null || fileName.length() <= 0 || cacheMap == null) {
            return;
        }
        // A second request for the file already being saved is dropped until the saver reports
        // SAVED, CANCELLED or ERROR.
        if(fileName.equals(savingFile)) {
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        putCacheMap(fileName, cacheMap);

        saverIntent.putExtra("com.ixlerel.dev2092.app44839.extra.FILENAME", fileName);
        savingFile = fileName;
        // Example: a change at 1000, a save starting at 1500 and another change at 1600. After
        // SAVED, lastSaveTime is 1500, which is below 1600, so the cache still has unsaved
        // changes.
        saveStartTime = System.currentTimeMillis();
        
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Starts a plain load (no MERGE_AND_DELETE) unless the same file is already loading. The
     * result arrives through AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName)
    {
        if(fileName == null || fileName.length() <= 0){
            return;
        }
        if(fileName.equals(loadingFile)){
            return;
        }
        
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.ixlerel.dev2092.app44839.extra.FILENAME", fileName);
        loadingFile = fileName;
        startService(loaderIntent);
        // pendingFile is cleared once its load has been started here, so the saver receiver will
        // not start that load a second time.
        if(fileName.equals(pendingFile)){
            pendingFile = "";
        }
    }

    /**
     * Registers the map under the file name, or removes the entry when the map is null. An empty
     * or null name changes nothing.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap)
    {
        if(fileName != null && fileName.length() > 0){
            if(cacheMaps == null){
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null){
                if(cacheMap != null){
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map was registered, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        if(fileName != null && fileName.length() > 0){
            if(cacheMaps != null){
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Every AudioCacheMap created by this service gets this value as its first constructor
     * argument.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Called by the map for deletions it carries out itself. Success becomes a DELETED broadcast;
     * failure becomes an ERROR broadcast with a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDelete(String key, String path, boolean deleted)
        {
            if(deleted) {
                broadcastDeleted(key, path);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, errorMessage);
            }
        }
    };

    /**
     * Attached to each map that becomes current. Every status change stamps lastChangeTime, which
     * is what makes hasUnsavedChanges true and lets saveCache act.
     */
    private StatusListener mapStatusListener = new StatusListener() 
    {
        @Override
        public final void onStatusChanged(String audioUri, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(audioUri, status);
            
            if(statusListener != null) {
                statusListener.onStatusChanged(audioUri, status);
            }
        }
    };

    /**
     * Saves the current map under the given name, which need not be currentFile. SAVE_CACHE can
     * pass any name, and setCurrentFile passes the old name.
     */
    private void saveCacheFile(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * Stores a per-file flag under "notfound_" plus the name in the service's private preferences.
     * loadCacheFile reads the flag and skips any file that has it.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves only the current file, and only after a change newer than the last successful save.
     * startSaver ignores the call when currentFile is empty.
     */
    private void saveCache()
    {
        if(hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use; adding a key that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String fromUri)
    {
        if(pendingDownloads == null){
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    private void switchCache(String fileName, boolean mergeCurrent)
    {
        // When no map is registered under this name, an empty map (with mergeCurrent, the current
        // one) is registered and the file is loaded. The loader's LOADED broadcast calls this
        // method again with mergeCurrent true once currentFile matches.
        AudioCacheMap map = getCacheMap(fileName);

        if(map == null){
            // With mergeCurrent and an existing map, that map itself is registered under the new
            // name, so its items carry over. A later LOADED for this file merges them into the
            // loaded map.
            if(!mergeCurrent || cacheMap == null){
                cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
            }
            // A new map starts without the status listener, and changes on it would not mark the
            // cache as unsaved, so it is attached before any further use.
            cacheMap.statusListener = mapStatusListener;

            putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            // A registered map may lack this service's listeners, for example one whose listeners
            // onDestroy cleared, so both are attached before it becomes current.
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;
            // Merges only when asked and only from a different map object; merging a map into
            // itself is skipped.
            if(mergeCurrent && cacheMap != null && map != cacheMap){
                map.mergeFrom(cacheMap);
            }
            
            cacheMap = map;
        }

        // Set last. The loader receiver later compares a loaded name with currentFile to decide
        // whether to merge that map in as the current one.
        currentFile = fileName;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel that onCreate creates on API 26 and later. The
            // notification is ongoing, alerts once and shows no time.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public AudioCacheService()
    {
        // Field initializers run before this body, so mapDeleteListener is already set here. The
        // status listener is attached only in onCreate.
        cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder holding this service, for callers in the same
        // process.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must come first: the receiver registrations below and every broadcast helper use
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The channel is low-importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            
            notificationManager.createNotificationChannel(channel);
        }

        // A missing or shared empty map is replaced before the status listener is attached, so no
        // listener is ever set on EMPTY_MAP.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP){
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is registered only if it is not registered already, so a second onCreate
        // on the same instance does not register it twice.
        if(downloaderReceiver == null){
            IntentFilter downloaderFilter = new IntentFilter("com.ixlerel.dev2092.app44839.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixlerel.dev2092.app44839.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixlerel.dev2092.app44839.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixlerel.dev2092.app44839.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixlerel.dev2092.app44839.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null){
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if(saverReceiver == null){
            IntentFilter saverFilter = new IntentFilter("com.ixlerel.dev2092.app44839.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixlerel.dev2092.app44839.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixlerel.dev2092.app44839.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null){
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting savingFile here also turns its initial null into the empty string.
                savingFile = "";
            }
        }

        if(loaderReceiver == null){
            IntentFilter loaderFilter = new IntentFilter("com.ixlerel.dev2092.app44839.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixlerel.dev2092.app44839.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixlerel.dev2092.app44839.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixlerel.dev2092.app44839.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null){
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // loadingFile is cleared here so that no load counts as running when the loader
                // receiver starts listening.
                loadingFile = "";
            }
        }

        if(updaterReceiver == null){
            IntentFilter updaterFilter = new IntentFilter("com.ixlerel.dev2092.app44839.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixlerel.dev2092.app44839.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixlerel.dev2092.app44839.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null){
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed before cacheMap is nulled below, so no broadcast can reach a
        // handler that reads the map after that.
        if(downloaderReceiver != null){
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves before the map is dropped, because startSaver needs it. The saver still reaches
        // the map through the static registry after cacheMap is set to null.
        saveCache();

        // The map may stay in the static registry, so its listeners are detached and it no longer
        // calls back into this destroyed service.
        if(cacheMap != null){
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start intent needs an action, because equals is called on it directly.
        String action = intent.getAction();

        // START and SET_ITEM only ensure the service is created and running; they need no further
        // work.
        if(action.equals("com.ixlerel.dev2092.app44839.AudioCache.action.START")){
            // Do nothing
        } else if (action.equals("com.ixlerel.dev2092.app44839.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if(action.equals("com.ixlerel.dev2092.app44839.AudioCache.action.SAVE_CACHE")){
            // An empty or missing name falls back to currentFile. With ONLY_IF_CHANGED true the
            // save is skipped while there are no unsaved changes; without that extra it always
            // runs.
            String fileName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;

            if (!intent.getBooleanExtra("com.ixlerel.dev2092.app44839.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCacheFile(fileName);
            }
        } else if(action.equals("com.ixlerel.dev2092.app44839.AudioCache.action.LOAD_CACHE")){
            // The load started here is plain. If the file turns out to be currentFile when it
            // arrives, the loader receiver merges the current map into it.
            String fileName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;

            startLoader(fileName);
        } else if(action.equals("com.ixlerel.dev2092.app44839.AudioCache.action.DOWNLOAD")){
            // OVERWRITE false and a missing AUTOPLAY_INTENT give the same behaviour as
            // queueDownload.
            String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev2092.app44839.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.ixlerel.dev2092.app44839.AudioCache.action.DELETE")){
            String fromUri = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI");

            deleteCacheFile(fromUri);
        } else {
            // Unknown actions are ignored. Every path returns START_NOT_STICKY.
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind instead of onBind when clients bind again.
        return true;
    }

    @Override
    public final void loadCacheFile(String fileName)
    {       
        // The name must be non-null, since length() is called on it before any null check.
        if (fileName.length() <= 0) {
            return;
        }

        boolean markedNotFound = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                markedNotFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        // A file flagged as not found has already been merged away or is missing, so it is not
        // requested again.
        if (markedNotFound) {
            return;
        }
        
        if(fileName.equals(currentFile)) {
            return;
        }

        // The loader runs with MERGE_AND_DELETE. On LOADED, the current map is merged into the
        // loaded one, the file is deleted and flagged as not found. loadingFile is not set, so
        // repeat calls are not deduplicated here.
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        
        loaderIntent.putExtra("com.ixlerel.dev2092.app44839.extra.FILENAME", fileName);
        loaderIntent.putExtra("com.ixlerel.dev2092.app44839.extra.MERGE_AND_DELETE", true);

        startService(loaderIntent);
    }

    @Override
    public final boolean queueDownload(String fromUri)
    {
        // Returns true when the key is already pending, already cached on disk, or its download
        // was started.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns false when there is no map, the key is empty, or the device is offline; in those
     * cases the item's status is left unchanged.
     */
    public final boolean download(String key, boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        if(isPending(key)){
            return true;
        }

        if(cacheMap != null){
            if(key != null && key.length() > 0){
                // overwrite only decides whether this cached-file shortcut is skipped. A cached
                // entry whose file no longer exists is downloaded again.
                if(!overwrite && cacheMap.isCached(key)){
                    String path = cacheMap.getCachedPath(key);
                    File f = new File(path);
                    if(f.exists()){
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        broadcastAlreadyCached(key, path);
                        return true;
                    }
                }

                if(NetworkState.isOnline()){
                    // Only a download that is started is counted and shown.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Counted here before the download starts, so when the DOWNLOADING broadcast
                    // finds the key pending it does not count it a second time.
                    startForegroundNotification(notification);

                    cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                    // The cache directory is created (result ignored) before the target path is
                    // handed to the downloader.
                    File dir = new File(cacheMap.getDirectory());
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                    String pendingPath = cacheMap.getPendingPath(key);
                    // The item's path is set to the pending path, so the TO_PATH read back through
                    // getCachedPath below is the path the downloader writes to.
                    cacheMap.setPath(key, pendingPath);
                        
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TO_PATH", cacheMap.getCachedPath(key));
                    downloadIntent.putExtra("com.ixlerel.dev2092.app44839.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY", autoplay);
                    // The current file name tags the download, so the receiver can tell this
                    // service's downloads from those of other cache files.
                    downloadIntent.putExtra("com.ixlerel.dev2092.app44839.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null){
                        downloadIntent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets OVERWRITE false and rejects text/html responses.
                    downloadIntent.putExtra("com.ixlerel.dev2092.app44839.extra.OVERWRITE", false);
                    ArrayList<String> badMime = new ArrayList<>();
                    badMime.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.ixlerel.dev2092.app44839.extra.UNACCEPTABLE_MIME_TYPES", badMime);
                    
                    startService(downloadIntent);
                    // The key is added only after the service start; the downloader's broadcasts
                    // go through LocalBroadcastManager and are delivered on a later pass of the
                    // main thread.
                    addPendingDownload(key);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final void setCurrentFile(final String currentFileName)
    {
        // The name must be non-null. An empty name changes nothing.
        if(currentFileName.length() > 0){
            if(cacheMap != null){
                if (currentFileName.equals(currentFile)) {
                    return;
                }
                // With no file selected yet, the unnamed current map is carried into the new file
                // by a merging switch and is not saved first.
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(currentFileName, true);
                    return;
                }
                // The outgoing map is registered and saved under its old name before the switch.
                // The switch then does not merge, which keeps the two files apart.
                putCacheMap(currentFile, cacheMap);
                saveCacheFile(currentFile);
            }

            switchCache(currentFileName, false);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag)
    {
        // Like the setters below, this does nothing while no map is present.
        if(cacheMap != null){
            cacheMap.setFlag(key, flag);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status)
    {
        if(cacheMap != null){
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemSize(String key, int size)
    {
        if(cacheMap != null){
            cacheMap.setSize(key, size);
        }
    }

    @Override
    public final void setItemSizeStatus(String key, int size, CacheItem.CacheState status)
    {
        if(cacheMap != null){
            cacheMap.setSizeStatus(key, size, status);
        }
    }

    @Override
    public final String getCacheDirectory()
    {
        if(cacheMap != null){
            return cacheMap.getDirectory();
        }
        // Without a map, the getters return "", false or CacheItem.empty() rather than null.
        return "";
    }

    @Override
    public final String getLocalName(String key)
    {
        if(cacheMap != null){
            return cacheMap.getLocalName(key);
        }

        return "";
    }

    @Override
    public final boolean isCached(String key)
    {
        if(cacheMap != null){
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getCachedPath(String key)
    {
        if(cacheMap != null){
            return cacheMap.getCachedPath(key);
        }
        return "";
    }

    @Override
    public final CacheItem getCacheItem(String key)
    {
        if(cacheMap != null){
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key)
    {
        if(cacheMap != null){
            return cacheMap.contains(key);
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as the downloader's
     * CANCELLED broadcast, and the receiver releases the count there.
     */
    @Override
    public final void cancelDownload(String fromUri)
    {
        if(cacheMap != null){
            if(fromUri != null && fromUri.length() > 0){
                CacheItem.CacheState status = cacheMap.getStatus(fromUri);

                if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING){
                    Intent intent = new Intent("com.ixlerel.dev2092.app44839.FileDownloader.action.CANCEL", null, 
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", fromUri);
                    intent.putExtra("com.ixlerel.dev2092.app44839.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.ixlerel.dev2092.app44839.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Acts only while online and only on cached items, and returns true for any cached item. A
     * file that exists is deleted asynchronously and the result is broadcast; a missing file just
     * resets the flag and status without a broadcast.
     */
    @Override
    public final boolean deleteCacheFile(final String key)
    {
        if(cacheMap != null){
            if(key != null && key.length() > 0){
                if(NetworkState.isOnline()){
                    if(cacheMap.isCached(key)){
                        final String pathToDelete = cacheMap.getCachedPath(key);

                        if(pathToDelete != null && pathToDelete.length() > 0){
                            File f = new File(pathToDelete);
                            if(f.exists()){
                                new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean result) {
                                        if(result){
                                            // Runs in the task's callback, after the file is gone,
                                            // and clears the same flag that a finished download
                                            // sets.
                                            cacheMap.setFlag(key, false);
                                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                            broadcastDeleted(key, pathToDelete);
                                        } else {
                                            String errorMessage = getString(R.string.unable_to_delete_file, pathToDelete);
                                            broadcastErrorMessage(key, errorMessage);
                                        }
                                    }
                                }).execute(pathToDelete);
                            } else {
                                cacheMap.setFlag(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                            }
                        }

                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Returns false for a null key and when nothing is pending.
     */
    final boolean isPending(String fromUri)
    {
        if(pendingDownloads != null){
            if(fromUri != null){
                return pendingDownloads.contains(fromUri);
            }
        }
        return false;
    }

    /**
     * Each broadcast helper sends through LocalBroadcastManager with CATEGORY_DEFAULT, so
     * listeners stay in this process.
     */
    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyCached(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * status must be non-null because its name() is sent. The URI goes in the FILE extra.
     */
    final void broadcastStatusChanged(String audioUri, CacheItem.CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.FILE", audioUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends an empty FILE and no message, for errors that carry no details.
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the item key in FILE and the readable text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev2092.app44839.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were handed over for another cache
     * file. Only keys this service still holds as pending lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.ixlerel.dev2092.app44839.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String key = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.KEY");
                if(key != null && key.length() > 0){
                    String path = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.PATH");

                    // Autoplay works here the same way it does in the downloader receiver, using
                    // the extras copied into the updater intent.
                    if(intent.getBooleanExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY", false)){
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null){
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException ignored){
                            }
                        }
                    }

                    // A pending key is released and, like any other SAVED key, announced as
                    // DOWNLOADED. The only difference is that it also lowers the count.
                    if(isPending(key)){
                        if(pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if(activeDownloads <= 0){
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.ixlerel.dev2092.app44839.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                // Cancellation and error send no broadcast of their own; they only release a
                // pending key.
                String key = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.KEY");
                if(key != null && key.length() > 0){
                    if(isPending(key)){
                        if(pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0){
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.ixlerel.dev2092.app44839.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String key = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.KEY");
                if(key != null && key.length() > 0){
                    if(isPending(key)){
                        if(pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0){
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Merging loads (MERGE_AND_DELETE) fold a file into the
     * current map and remove it; plain loads either become the current map or are only announced.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.ixlerel.dev2092.app44839.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String fileName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FILENAME");
                if(fileName != null && fileName.length() > 0){
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.ixlerel.dev2092.app44839.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {

                        boolean done = false;
                        // A merge needs a different file than the current one and a map registered
                        // under its name; otherwise nothing happens and no LOADED is sent.
                        if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {

                                if (map != null) {
                                    // merge the current cache into the loaded one and make it current
                                    map.deleteListener = mapDeleteListener;
                                    map.statusListener = mapStatusListener;
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    // The merged map is registered under the current name; with no
                                    // current file, putCacheMap ignores the call.
                                    putCacheMap(currentFile, cacheMap);
                                }

                                // The merged file sits in the app's private files directory. It is
                                // deleted in the background and the result is ignored.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    }).execute(path);
                                }

                                // The file is flagged as not found and its registry entry is
                                // dropped, so loadCacheFile will not load it again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                done = true;
                            }
                        }

                        if (done) {
                            // Marks the merged data as unsaved, so the next saveCache writes it
                            // under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // The loader registered the loaded map under this name, so the switch
                        // makes it current. The current map is merged in only when it is a
                        // different object.
                        switchCache(fileName, true);

                        if(fileName.equals(pendingFile)){
                            pendingFile = "";
                        }
                        // A load counts as a change, so saveCache will write the map back under
                        // this file later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    } else if (fileName.equals(loadingFile)) {
                        // Another file, loaded on request: it stays registered under its name.
                        broadcastLoaded(fileName);
                        // loadingFile is cleared once the broadcast for the loaded file has gone
                        // out.
                        loadingFile = "";
                    }
                }
            } else if("com.ixlerel.dev2092.app44839.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String fileName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FILENAME");
                // Only the load that is running is reported; a late cancel for an earlier file is
                // ignored.
                if(fileName != null && fileName.equals(loadingFile)){
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if("com.ixlerel.dev2092.app44839.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                String fileName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.ixlerel.dev2092.app44839.extra.MERGE_AND_DELETE", false);

                // A missing file in a merging load is only flagged, so it is not requested again,
                // and no error is reported.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if(fileName != null && fileName.equals(loadingFile)){
                        broadcastError();
                        loadingFile = "";
                    }
                }

            } else if("com.ixlerel.dev2092.app44839.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String fileName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.FILENAME");

                // Errors in merging loads are ignored. Plain loads report an error only for the
                // file that is loading.
                if (!intent.getBooleanExtra("com.ixlerel.dev2092.app44839.extra.MERGE_AND_DELETE", false)) {
                    if(fileName != null && fileName.equals(loadingFile)){
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
