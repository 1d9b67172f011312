package com.ixlerel.dev2092.app44839;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread, designed to perform and publish
 * results as events using local broadcasts.
 *
 */
public class Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager extends IntentService {
	// Broadcast Events

	/** Category that's included in each Intent that is broadcast. */
	private static final String BROADCAST_CATEGORY_INTENT =  "android.intent.category.DEFAULT";
    /**
     * Every broadcast carries the DEFAULT category, so a receiver's IntentFilter must list that
     * category too or the intent will not match it.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.broadcast.ERROR";

	// Intent Actions

	/**
	 * An {@link Intent} action that can be used to invoke the load functionality as a service.
	 *
	 * @see #createLoadIntent(Context, String)
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.action.LOAD";

    /**
     * An {@link Intent} action that triggers playlist expansion, as a service.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.action.EXPAND";

    /**
     * An {@link Intent} action that triggers playlist saving, as a service.
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.action.SAVE";

    /**
     * An {@link Intent} action that triggers cancelling of processing currently in progress.
     */
    private static final String ACTION_CANCEL_PLAYING_TASK = "com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.action.CANCEL";

	// Intent Extras
	/** The name of the extra that defines the filename of the playlist to load. */
	public static final String EXTRA_FILENAME  = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME";
	// extra that defines the maximum age of the saved playlist in milliseconds
	private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The product is computed as int and then widened: 24*60*60*1000 = 86,400,000, well under
	 * Integer.MAX_VALUE. Thirty days (2,592,000,000) would overflow before widening unless a long
	 * literal is used.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24*60*60*1000; // 24 hours
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.STATUS";

    // extras for the expand action
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // indicates that the expanded playlist should be saved

    // state data store
    private static final String STATE_DATA_STORE_NAME = "com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty. It is written only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null; // a reference to the current(ly playing) playlist
	/**
	 * These are written on the worker thread and read on the main thread in onStartCommand and
	 * onDestroy. Volatile makes those writes visible there.
	 */
	private volatile Playlist.PlaylistLoader playlistStore; // a reference to the object loading/storing the playlist
    private volatile Playlist.PlaylistExpander playlistExpander; // a reference to the object that expands the playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // the status of the service

	/**
	 * Set on the main thread by the cancel action and never reset. Every later intent handled by
	 * this instance sees it as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before any intent is delivered, so every broadcast below
	 * can rely on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Creates an intent that makes this service load the given playlist file. If
	 * the service is already performing a task, this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L); // setting it to zero disables checking for maximum age
		return intent;
	}

    private Playlist loadPlaylist(String filename, long maxAge_) {
        Playlist playlist = null;

        // A new loader per call replaces the one that onStartCommand and onDestroy cancel. A
        // cancel only reaches the load that is running.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                // now is taken before the header is read, so the time spent reading does not count
                // toward the playlist's age.
                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = now - playlistStore.timestamp; // the amount of time that has elapsed since the playlist's timestamp

                    // a non-positive maxAge disables the check; otherwise the playlist must not be older than maxAge
                    if ((maxAge_ <= 0) || !((age < 0) || (age > maxAge_))) {
                        playlist = playlistStore.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent records it as
                        // currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist); // call the AudioService to adopt the newly loaded playlist
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    // A failed load ends as ERROR_LOADING. A cancelled one returns without setting
                    // a status, and the caller then reports it cancelled.
                    if (playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Same text as STATE_DATA_STORE_NAME plus a trailing dot. Keep the two in step.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.";
    }

    /**
	 * Reads the status value from the state data store.
	 *
	 * @param context
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        // Without a stored entry the result is UNKNOWN. valueOf throws IllegalArgumentException
        // for a stored name that is no longer a PlaylistStatus constant, so renaming constants
        // breaks values already stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences dataStore = context.getSharedPreferences(STATE_DATA_STORE_NAME, MODE_PRIVATE);

        if ((dataStore != null) && dataStore.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(dataStore.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Sets the currentPlaylist.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * Stores the playlist.
	 *
	 * @param playlist
	 */
	private void savePlaylist(Playlist playlist, String filename_) {
        // Every path ends either with SAVED plus a saved broadcast or with ERROR_SAVING plus an
        // error broadcast. Errors carry the filename but no playlist id.
        if ((playlist == null) || (filename_ == null) || "".equals(filename_)) { // if the filename passed across is empty or invalid
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename_, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

		playlistStore = new Playlist.PlaylistLoader(playlist);

		if (playlistStore == null) {
			return;
		}

		// store the playlist
		try {
			playlistStore.save(this, filename_);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename_);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename_, null);
	}

    /**
     * Sets both the in-memory status and writes that to the state data store.
     *
     * @param aStatus
     */
    private void setStatus(PlaylistStatus aStatus) {
        // The in-memory copy feeds the broadcasts. The persisted copy is what the static
        // isLoading, isSaving and isExpanding read, since they run without a service instance.
        status = aStatus;
        putStatus(KEY_STATUS, aStatus);
    }

    /**
     * Writes the status object as a string into an entry in the state data store.
     *
     * @param key
     * @param newValue
     */
    private void putStatus(String key, PlaylistStatus newValue) {
        SharedPreferences dataStore = getSharedPreferences(STATE_DATA_STORE_NAME, MODE_PRIVATE);
        if (dataStore != null) {
            SharedPreferences.Editor editor = dataStore.edit();
            if (editor != null) {
                editor.putString(key, newValue.name());
                // commit() writes synchronously, so the stored status is in place before the
                // broadcast that usually follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the successful save event.
     *
     * @param filename_
     */
    private void broadcastPlaylistSaved(String filename_) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(BROADCAST_CATEGORY_INTENT);
        broadcast.putExtra(EXTRA_FILENAME, filename_);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Callers must set the status first, because the intent reports the current status. A null
     * filename or id is left out rather than put as an extra.
     */
    private void broadcastError(String filename_, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(BROADCAST_CATEGORY_INTENT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename_ != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename_);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

	public Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // Make sure that any running task is cancelled so that the service can die completely and not hang around.
        // The loader is not cancelled while the service is saving.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, unlike the loader above.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
	 * The {@link IntentService} calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService stops the service,
	 * as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// simple switch case type pattern
			if (ACTION_LOAD_PLAYLIST.equals(action)) { // load calls
                // LOADING is stored before the filename is checked, so an empty filename moves
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 h default applies only when the extra is absent. createLoadIntent always
				// sets 0, so loads it builds never turn out stale.
				final long maxPlaylistAgeMills = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load the playlist
                Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMills);

                // Cancellation takes precedence over a successful load. No LOADED broadcast is
                // sent and currentPlaylist keeps its old value.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) { // has the task been cancelled?
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(BROADCAST_CATEGORY_INTENT);
                            currentPlaylist = playlist; // record the fact that this is the currently loaded playlist
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(BROADCAST_CATEGORY_INTENT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, as loadPlaylist set
                        // it.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once so that the whole expand works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id; // use this to relate events and statuses to individual playlists

                // Missing extras default to 0, which names no resource.
                final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still lets the flag through,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(playlistFilesResId);
                            String[] titles = resources.getStringArray(playlistTitlesResId);
                            String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
                            String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // The id and name go to the constructor. The remaining header fields
                            // are copied here so the expanded playlist keeps them.
                            expander.creator = playlistToExpand.creator;
                            expander.location = playlistToExpand.location;
                            expander.description = playlistToExpand.description;
                            expander.creationTimeMillis = playlistToExpand.creationTimeMillis;
                            expander.ownerClassName = playlistToExpand.ownerClassName;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during expand() means currentPlaylist is not replaced and
                // no EXPANDED broadcast is sent.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(BROADCAST_CATEGORY_INTENT);
                        currentPlaylist = expandedPlaylist; // record the fact that this is the currently loaded playlist
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    // The save runs on the same worker thread, so its SAVED or error broadcast
                    // always follows the EXPANDED one.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYING_TASK.equals(action)) {
                // cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYING_TASK.equals(action)) { // handled here so that it takes effect while another intent is being processed
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // IntentService's onDestroy quits its worker looper, so intents still queued
                // behind the running one are not handled.
                stopSelf();
            }
		}

		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
