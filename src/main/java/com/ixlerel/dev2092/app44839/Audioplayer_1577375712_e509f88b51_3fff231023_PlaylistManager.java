/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * Intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so the static
 * isLoading, isExpanding and isSaving checks can read progress through any ContextWrapper. A
 * successful LOAD stores its result in the static current playlist, and EXPAND and SAVE work on
 * that shared playlist, so a LOAD or setCurrentPlaylist must come first. CANCEL is caught in
 * onStartCommand before it reaches the queue; it flags the service, cancels any loader or expander
 * and stops the service.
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

public class Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager extends IntentService {
    // --------------- INCOMING ACTIONS ---------------
    private static final String ACTION_LOAD = "com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.action.CANCEL";

    // --------------- INCOMING EXTRAS ---------------
    private static final String EXTRA_FILENAME = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME";
    /**
     * A LOAD intent without this extra gets a limit of 86,400,000 ms (one day); createLoadIntent
     * sends 0, which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four resource ids name the string arrays read during EXPAND; a missing extra yields 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the EXPAND intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // --------------- OUTGOING ACTIONS ---------------
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.broadcast.ERROR";

    // --------------- OUTGOING EXTRAS ---------------
    private static final String EXTRA_STATUS = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.PLAYLIST_ID";

    // --------------- HELPER INSTANCES ---------------
    private volatile Playlist.PlaylistLoader _loader;
    private volatile Playlist.PlaylistExpander _expander;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
     * handled by this instance reports cancellation.
     */
    private volatile boolean _cancelled;
    /**
     * Kept in step with the persisted status by setStatus; broadcastError reads it for the status
     * extra.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance of this service and outlives a destroyed instance
     * within the process.
     */
    private static Playlist _currentPlaylist;
    /**
     * Set in onCreate; the broadcast methods rely on it being set before any intent is handled.
     */
    private LocalBroadcastManager _localBroadcast;

    public Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager() {
        super("Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager");
    }

    /**
     * Passing 0 as the maximum age makes loadPlaylistFile skip the staleness check for intents
     * built here.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Attempts to load the playlist stored in the file indicated by the supplied {@code filename}.
     * If the file can not be found or read, the load is cancelled, or the file is too old,
     * returns {@code null}; otherwise, returns a valid {@link Playlist} object.
     *
     * @param filename  The name of the file to load.
     * @param maxAgeMillis If greater than zero and the loaded file's timestamp lies more than this
     *                  number of milliseconds in the past, or lies in the future, this method
     *                  returns {@code null}. A negative or zero value bypasses this check.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        _loader = new Playlist.PlaylistLoader();
        if (_loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                _loader.load(this,filename);
                // A cancelled load leaves the status as the caller left it; the caller's cancel
                // check picks up a cancelled loader. A failed one ends as ERROR_LOADING.
                if (_loader.isCancelled() || _loader.isFailed()) {
                    // cancelled or failed
                    if (_loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: now 10,000, file timestamp 4,000, age 6,000; with a limit of 5,000
                    // the file is STALE, and a timestamp after now gives a negative age, also
                    // STALE.
                    long age = now - _loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after the age check passes, and AudioService
                        // is told before the caller sends its own broadcast.
                        playlist = _loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must stay ahead of the
                // general one or NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(android.content.ContextWrapper ctx){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must match the one used in saveStatus.
        SharedPreferences settings = ctx.getSharedPreferences( "com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager" , Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // The status is stored as the enum's name and rebuilt with valueOf.
            status = PlaylistStatus.valueOf(settings.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * All action and broadcast names start with this string; the preferences file name is the same
     * text without the final dot.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.";
    }

    /**
     * Lets other code choose the playlist that later EXPAND and SAVE intents use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager._currentPlaylist = currentPlaylist;
    }

    /**
     * Attempts to save the indicated {@code playlist} into a file with the indicated
     * {@code filename}. On success, broadcasts
     * {@link Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager#BROADCAST_PLAYLIST_SAVED}.
     * If the playlist object is {@code null}, the filename is empty, or the file can not be
     * written, it broadcasts a
     * {@link Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager#BROADCAST_ERROR} intent
     * that includes an extra containing the offending filename,
     * via the {@link Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager#EXTRA_FILENAME}
     * key.
     *
     * @param playlist   The playlist object to save.
     * @param filename  The name of the file to write to disk.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is rejected the same way as a null playlist, with ERROR_SAVING
        // and an error broadcast.
        if (playlist == null || filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Installing the saving loader as _loader, together with the SAVING status, is what
            // makes onDestroy leave this save running.
            _loader = new Playlist.PlaylistLoader(playlist);
            try {
                _loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here so the field and the persisted copy always agree.
     */
    private void setStatus(PlaylistStatus status){
        _status = status;
        saveStatus("STATUS",_status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        //send local broadcast
        _localBroadcast.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status){
        SharedPreferences settings = getSharedPreferences( "com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager" , Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is on disk before the
                // following broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so this extra names the failure, e.g.
        // ERROR_SAVING or CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS,_status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        //send local broadcast
        _localBroadcast.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return _currentPlaylist;
    }

    static boolean isExpanding(android.content.ContextWrapper ctx){
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading as well as expanding.
     */
    static boolean isLoading(android.content.ContextWrapper ctx){
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING|| status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand may end with a save.
     */
    static boolean isSaving(android.content.ContextWrapper ctx){
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Service creation runs before any onStartCommand or onHandleIntent, so the broadcaster
        // exists before the first intent is handled.
        _localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancelling works by setting the loader's state field directly rather than through a
        // method call.
        if (_status != PlaylistStatus.SAVING) { // a save in progress is not cancelled
            if (_loader != null && (_loader.isPending()||_loader.isRunning())) {
                _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (_expander != null && (_expander.isPending()||_expander.isRunning())) {
            _expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylistFile(filename,maxAgeMillis);
                    // Any of three sources counts as a cancel: the service flag, the loader's
                    // state, or the expander from an earlier EXPAND in this instance.
                    if (_cancelled ||
                            (_loader != null && _loader.isCancelled()) ||
                            (_expander != null && _expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only after a successful, uncancelled
                            // load.
                            _currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                            //send local broadcast
                            _localBroadcast.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra says why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS,_status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        // send local broadcast, too
                        _localBroadcast.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Read the shared playlist once, so a concurrent setCurrentPlaylist cannot swap
                // the source in the middle of the expand.
                final Playlist source = _currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = source.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test when the flag is set; savePlaylist then
                // rejects it with ERROR_SAVING.
                final boolean saveLoadedPlaylist = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked before any resources are read, so a cancelled service skips the
                // expansion.
                if (_cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (source != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander takes the source's id and title, and the next lines copy
                        // its remaining metadata before expanding.
                        _expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (_expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            _expander.description = source.description;
                            _expander.location = source.location;
                            _expander.creator = source.creator;
                            _expander.info = source.info;
                            _expander.ownerClassName = source.ownerClassName;
                            // The four arrays are passed to expand in the order files, titles,
                            // descriptions, track types.
                            expanded = _expander.expand(files, titles,descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander wins over any result, so a partial expansion is never
                // published.
                if (_expander != null && _expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    // Order: status, AudioService, broadcast and shared playlist, then the
                    // optional save, which moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        _currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,expanded.id);
                        //send local broadcast
                        _localBroadcast.sendBroadcast(broadcast);
                    }
                    if (saveLoadedPlaylist) {
                        savePlaylist(expanded, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or, on bad input, replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been loaded or set, this ends in
                // ERROR_SAVING.
                final Playlist playlist = _currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
        // effect while the worker is still busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                _cancelled = true;
                if (_loader != null) {
                    _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (_expander != null) {
                    _expander.cancel();
                }
                // Stops the service, which leads to onDestroy cancelling the helpers again.
                stopSelf();
            }
        }
        // The intent is still passed on and queued, CANCEL included; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
