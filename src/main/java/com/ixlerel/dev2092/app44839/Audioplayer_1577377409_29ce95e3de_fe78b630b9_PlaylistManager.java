/*
 * Runs playlist loading, expanding and saving as queued background work, reports each outcome to
 * the app through local broadcasts, and records the current step in SharedPreferences so other
 * components can poll it through the static status helpers. A LOAD or an EXPAND replaces the
 * static current playlist, and later EXPAND and SAVE requests act on that playlist, so a playlist
 * must be loaded or set before either is useful. The main thread and the worker thread share the
 * cancelled flag and the loader and expander fields. A CANCEL request sets them from
 * onStartCommand while the worker is still busy, and the worker checks them once a load or
 * expansion returns.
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

/**
 * As an IntentService, each LOAD, EXPAND or SAVE intent is handled one at a time on a single
 * worker thread, so those operations never overlap; CANCEL is acted on earlier, on the main
 * thread, in onStartCommand.
 */
public class Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager extends IntentService {
    // Actions sent TO this service
    private static final String ACTION_LOAD = "com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.action.LOAD";          // load playlist from a file
    private static final String ACTION_EXPAND = "com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.action.EXPAND";    // expand the current playlist
    private static final String ACTION_SAVE = "com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.action.SAVE";          // save the current playlist to a file
    private static final String ACTION_CANCEL = "com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.action.CANCEL";      // cancel the current load or expand
    // Actions broadcast FROM this service
    /*package*/ static final String ACTION_PLAYLIST_LOADED = "com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /*package*/ static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /*package*/ static final String ACTION_PLAYLIST_SAVED = "com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /*package*/ static final String ACTION_PLAYLIST_EXPANDED = "com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /*package*/ static final String ACTION_ERROR = "com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.broadcast.ERROR";
    // Optional extras for broadcast intents
    static final String EXTRA_STATUS = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.STATUS";
    /**
     * Used both to read request intents and to label outgoing broadcasts.
     */
    static final String EXTRA_FILENAME = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.PLAYLIST_ID";
    // data values for intents, primary playlist parameters
    /*package*/ static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read only by EXPAND; each names a string-array resource and defaults to 0 when the extra is
     * absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // default max age: 1 day in milliseconds
    private static final long MAX_AGE_MILLISECS = 86400000;
    // internal state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written only by a CANCEL intent and never set back to false here, so once set it makes every
     * later LOAD or EXPAND handled by this instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate; every broadcast method below goes through it, so they all depend on
     * onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each loadPlaylist and savePlaylist call; volatile because onStartCommand and
     * onDestroy read it on the main thread while the worker assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Replaced on each EXPAND so a CANCEL arriving mid-expansion can reach the active expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /*package*/ static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);        // 0: no age limit, any saved playlist is accepted
        return intent;
    }

    // status
    private static final String STATUS_SHARED_PREFS = "com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Returns the leading part shared by the ACTION_ constants and STATUS_SHARED_PREFS, ending in
     * a dot.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.";
    }

    public Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager");
    }

    @Override
    public void onDestroy() {
        // stop an unfinished load unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The worker sees this only when it checks isCancelled() after load() returns.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is persisted before any validation, so isLoading reports true even for a
            // request that is then rejected.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent built without this extra gets the one-day default, while
                // createLoadIntent passes 0 to turn the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                // With a null filename the error broadcast carries only the status, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel can come from the flag, from the loader, or from an expander left by an
                // earlier EXPAND; any of them turns the result into CANCELLED_LOADING even if a
                // playlist was read.
                final boolean loadingOrExpandingStopped = cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled());

                if (loadingOrExpandingStopped) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent playlistIntent = new Intent();
                        playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                } else {
                    // A null result can mean STALE, NOT_FOUND or ERROR_LOADING. The status extra
                    // tells receivers which case applies.
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // if void list, leave immediately
                final Playlist originalPlaylist = currentPlaylist;

                // Snapshot of the shared playlist, so a setCurrentPlaylist call during expansion
                // does not change what is expanded.
                if (originalPlaylist != null) {
                    Playlist list = null;

                    final String playlistId = originalPlaylist.id;
                    // Every resource-id extra must be supplied: 0 names no resource, so
                    // getStringArray would throw Resources.NotFoundException, which nothing here
                    // catches.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);       // used for saving the playlist after expanding it

                    // A null filename passes this test; with the flag true, savePlaylist then
                    // rejects it and sets ERROR_SAVING after the expansion succeeds.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Read once before expanding; a cancel that arrives during the expansion is
                    // caught later through the expander's own isCancelled check.
                    final boolean expandingCancelled = cancelled;

                    if (!expandingCancelled) {
                        if (originalPlaylist != null) {
                            final Resources r = getResources();

                            if (r != null) {
                                // Stored in the field before expanding so onStartCommand or
                                // onDestroy can cancel it while expand() runs.
                                playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                                if (playlistExpander != null) {
                                    final String[] files = r.getStringArray(filesResId);
                                    final String[] titles = r.getStringArray(titlesResId);
                                    final String[] descriptions = r.getStringArray(descriptionsResId);
                                    final String[] trackTypes = r.getStringArray(trackTypesResId);

                                    // copy the playlist's attributes to the expander
                                    playlistExpander.creator = originalPlaylist.creator;
                                    playlistExpander.info = originalPlaylist.info;
                                    playlistExpander.annotation = originalPlaylist.annotation;

                                    playlistExpander.image = originalPlaylist.image;
                                    playlistExpander.ownerClassName = originalPlaylist.ownerClassName;

                                    // expand returns the expander itself, and build() produces
                                    // the expanded playlist.
                                    final Playlist.PlaylistExpander result = playlistExpander.expand(files, titles, descriptions, trackTypes);
                                    list = result.build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }

                    // Checked after expand() returns, so a cancel that arrived during expansion
                    // discards the result even though build() produced a list.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // list stays null when getResources() returned null or build() returned null,
                    // which leads to ERROR_EXPANDING.
                    if (list != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, not the original one.
                        AudioService.onPlaylistExpanded(list);

                        if (list != null) {
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later SAVE writes the expanded
                            // version.
                            currentPlaylist = list;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }

                        // Runs after the EXPANDED broadcast on the same thread, so receivers hear
                        // EXPANDED before SAVED or ERROR, and the status moves EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // save the playlist -- after expanding
                            savePlaylist(list, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist was loaded or set, so the error has neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the shared playlist is when this intent is handled, such as the
                // expanded list after an EXPAND.
                final Playlist list = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(list, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service triggers onDestroy, which cancels again any loader or
                // expander still pending or running.
                stopSelf();
            }
        }

        // The intent, CANCEL included, is still passed on and reaches onHandleIntent, where the
        // CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without
     * binding; an expansion also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean retval = false;
        final PlaylistStatus status = getStatus(context);
        retval = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return retval;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean retval = false;
        final PlaylistStatus status = getStatus(context);
        retval = status == PlaylistStatus.EXPANDING;
        return retval;
    }

    /**
     * Reports true during an expansion as well as during a save.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean retval = false;
        final PlaylistStatus status = getStatus(context);
        retval = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return retval;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf would throw
     * IllegalArgumentException for a stored name outside the enum, but saveStatus only ever writes
     * enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(STATUS_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            final String sStatus = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(sStatus);
        }
        return retval;
    }

    // Status handling within the service

    private void setStatus(PlaylistStatus value) {
        // The field is set first, so broadcastError's status extra and the persisted value always
        // carry the same name.
        status = value;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(STATUS_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist retval = null;

        // A fresh loader per call, kept in the field so a CANCEL can mark it while load() runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            PlaylistStatus failure;

            try {
                // Taken before load(), so the time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example with the one-day default of 86400000: a timestamp 90000000 ms before
                    // now gives an age over the limit, so the result is STALE and null; a
                    // timestamp after now gives a negative age and is also STALE.
                    final long age = now - playlistLoader.timestamp;

                    // a limited max age rejects playlists saved too long ago (or in the future)
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return retval;
                    }

                    // Only this path sets FRESH and notifies AudioService; cancelled or failed
                    // loads skip both.
                    retval = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(retval);
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // With no exception, a null result here means the loader was cancelled or reported
                // an error; only an error changes the status, to ERROR_LOADING.
                return retval;
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(failure);
        }

        return retval;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean succeeded = false;

        // Null playlist, null filename and empty filename all end here with ERROR_SAVING and no
        // file written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the field with a loader wrapping the playlist; the SAVING status set just above
        // keeps onDestroy from cancelling it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);   // writes the playlist to file specified by filename
            succeeded = true;
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An IOException from save() leaves succeeded false, so the error broadcast replaces the
        // SAVED one.
        if (!succeeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE acts on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    //
    // Broadcasting methods
    //

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always present; filename and playlist id are added only when non-null,
     * so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
