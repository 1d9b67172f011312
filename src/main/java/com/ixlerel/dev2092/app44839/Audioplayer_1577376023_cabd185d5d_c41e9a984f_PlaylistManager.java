/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time. A LOAD or EXPAND result becomes the static current playlist, and EXPAND and SAVE then
 * work on that playlist. Each step records a status in a field and mirrors it to
 * SharedPreferences, so the static status helpers can read it without a service instance. Results
 * and failures are reported as local broadcasts. A CANCEL intent is handled on the main thread by
 * flagging the running loader or expander, which the worker thread checks after its work returns.
 */
package com.ixlerel.dev2092.app44839;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager extends IntentService {
    /**
     * Set to true only in onStartCommand, on the main thread, and read by the worker thread;
     * volatile makes the write visible there. Nothing shown resets it.
     */
    private volatile boolean cancelled;
    /**
     * The most recent status given to setStatus. Broadcasts copy its name into their STATUS extra,
     * and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance. It is read by getCurrentPlaylist, EXPAND
     * and SAVE, and written by LOAD, EXPAND and setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Assigned on the worker thread but read and cancelled from onStartCommand and onDestroy on
     * the main thread, hence volatile; the same holds for the expander below.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, because that check only runs when
     * maxAge > 0. The one-day default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.action.LOAD", null, context, Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it reports the last status
     * even after the service has been destroyed. A stored name that matches no constant would make
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true while a
     * playlist is expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager() {
        super(Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.class.getSimpleName());
    }


    @Override
    public void onCreate() {
        // Set here so it is ready before onHandleIntent or any broadcast helper runs.
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the loader that is writing the file, so it is left
        // alone and the save can finish. The expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Cancel requests are handled here, before they are queued behind the running work.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The CANCEL intent is still passed on to super, so it also reaches onHandleIntent, where
        // its branch does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null filename gives an error broadcast with no FILENAME extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel can arrive through the flag, the loader or the expander field; any
                    // one of them turns the result into CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        if (playlist == null) {
                            Intent retIntent = new Intent();
                            retIntent.setAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            retIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.STATUS", status.name());
                            retIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(retIntent);
                        } else if (playlist != null) {
                            Intent retIntent = new Intent();
                            retIntent.setAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one. The status stays FRESH
                            // from loadPlaylist.
                            loadedPlaylist = playlist;
                            retIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME", filename);
                            retIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(retIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                // A local copy, so every check below uses the same playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist loaded = loadedPlaylist;
                if (loaded != null) {
                    filesResId = intent.getIntExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, because "".equals(null) is false. The
                    // save flag is then read, and savePlaylist rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before expansion starts ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel it while expand runs. The loaded playlist's
                            // files, descriptions, titles and types are handed over as the append
                            // lists before expand is given the resource arrays.
                            expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
                            if (expander != null) {
                                String[] files = res
                                        .getStringArray(filesResId);
                                String[] titles = res
                                        .getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                expander.appendFiles = loaded.files;
                                expander.appendDescriptions = loaded.descriptions;
                                expander.appendTitles = loaded.titles;
                                expander.appendTrackTypes = loaded.types;
                                expander.ownerClassName = loaded.ownerClassName;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                if (loaded == null) {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loaded.id);
                } else {
                    if (playlist != null) {
                        // Order: the status becomes EXPANDED, AudioService is told, and then the
                        // shared playlist is replaced and broadcast. An optional save follows,
                        // which moves the status to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent retIntent = new Intent();
                            retIntent.setAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            retIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(retIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, intent.getStringExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME"));
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loaded.id);
                    }
                }
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.action.SAVE".equals(action)) {
                // This saves whatever playlist is current, whether LOAD, EXPAND or
                // setCurrentPlaylist left it. If there is none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME"));
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }


    /**
     * Returns a playlist only when the status ends up FRESH; otherwise it returns null and leaves
     * STALE, NOT_FOUND or ERROR_LOADING. A cancelled load that did not fail leaves the status at
     * LOADING, and onHandleIntent then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time load takes does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAge 86400000 and a file saved 90000000 ms before now,
                    // timeDiff is 90000000, which is more than maxAge, so the status is STALE and
                    // nothing is read.
                    long timeDiff = now - loader.timestamp;
                    // A positive max age rejects files that are older than it or dated in the future.
                    if (maxAge > 0 && (timeDiff < 0 || timeDiff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends its LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Replaces the loader field with one built from the playlist. Because the status is SAVING,
     * onDestroy then leaves that loader running. Any IOException becomes ERROR_SAVING with an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the save after expanding reaches this method without going
            // through the SAVE branch.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the stored copy are updated together, so getStatus and the broadcasts agree.
     * Callers of broadcastError must call this first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes to disk before returning, so a getStatus call made right
                // afterwards sees the new value. Its boolean result is ignored.
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent retIntent = new Intent();
        retIntent.setAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.broadcast.PLAYLIST_SAVED");
        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
        retIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(retIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent retIntent = new Intent();
        retIntent.setAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.broadcast.ERROR");
        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so the STATUS extra reflects the last setStatus call
        // made before this one.
        retIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            retIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            retIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(retIntent);
    }

    /**
     * Whatever is set here is what a later EXPAND or SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static String getPrefix() {
        // The LOAD, EXPAND, SAVE and CANCEL actions and the broadcast actions start with this
        // string. The extra keys use a shorter prefix, and the preferences file name is this
        // string without the final dot.
        return "com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.";
    }
}
