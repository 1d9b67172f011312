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
 *  Load playlists asynchronously in a background thread.<br />
 *
 *  <ul>Actions:
 *  <li>{@link #ACTION_LOAD}</li>
 *  <li>{@link #ACTION_EXPAND}</li>
 *  <li>{@link #ACTION_SAVE}</li>
 *  </ul>
 *
 *  <ul>Broadcast events:
 *  <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
 *  <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 *  </ul>
 */
public class Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager extends IntentService {
	/** The loaded or expanded (in memory) playlist */
	private static Playlist loadedPlaylist;

	// Broadcast prefix
	private static final String PREFIX = "com.ixlerel.dev2092.app44839.Audioplayer_1577376494_5a6be96519_9c2b90f472.PlaylistManager.";

	/** An action to load a playlist */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

	/** An action to expand the loaded playlist with tracks from string array resources */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /** An action to save the loaded or expanded playlist */
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /** An action to cancel loading */
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// Intent extras
    /** The intent data key for the playlist file name */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME";

	/** The intent data key for the maximum age in milliseconds a cached playlist expires */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** The intent data key for the files resource ID */
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILES_RES_ID";

	/** The intent data key for the titles resource ID */
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.TITLES_RES_ID";

	/** The intent data key for the descriptions resource ID */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** The intent data key for the track types resource ID */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** The intent data key for save after expanding option flag */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static Playlist dummyNeverUsed;

	/**
	 * Volatile because onStartCommand sets cancellation on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader task;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	// Broadcast (messaging)
	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrored to shared preferences by setStatus, so other components can read it through
	 * getStatus after the service has stopped.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** A playlist has been loaded */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    /** A playlist has not been loaded */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/** A playlist has been expanded */
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** A playlist has been saved */
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/** A exception occured during playlist operation */
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// Intent extras
	/** A key for the playlist id */
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.PLAYLIST_ID";

	/** A key for the status */
	public static final String EXTRA_STATUS = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.STATUS";

	// Preferences name
	private static final String SHARED_PREFS_NAME = "com.ixlerel.dev2092.app44839.Audioplayer_1577376494_5a6be96519_9c2b90f472.PlaylistManager";

	// Preferences keys
	private static final String PREF_KEY_STATUS = "STATUS";

	public Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager");
	}

	/**
	 * Builds an intent for this service that loads the given playlist file without a maximum age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the expiry check in loadPlaylist. Without this extra,
		// onHandleIntent uses a one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Loads the specified playlist file unless it is older than the given maximum age */
    private Playlist loadPlaylist(String filename, long maxAgeToLoadPlaylistInMilliseconds) {
        // A new loader for each load. It is kept in the field so onStartCommand and onDestroy can
        // mark it cancelled.
        task = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader currentTask = task;
    	Playlist playlist = null;
    	if (currentTask != null) {
	    	try {
	    		// Cache age is measured from the start of the request. Example: maxAge 86400000
	    		// and a cache written 90000000 ms earlier gives cacheAge 90000000, which is more
	    		// than the maximum, so the playlist is STALE.
	    		long timestamp = System.currentTimeMillis();
				task.load(this, filename);
	    	   	// When load was cancelled, the status is left as it was and null is returned;
	    	   	// when it failed, the status is ERROR_LOADING.
	    	   	if (!task.isCancelled() && !task.isFailed()) {
		    	    long cacheAge = timestamp - task.timestamp;
	    	    	// A negative age means the cache timestamp is later than now. It is treated as
	    	    	// expired as well.
	    	    	if ( maxAgeToLoadPlaylistInMilliseconds > 0 && ( cacheAge < 0 || cacheAge > maxAgeToLoadPlaylistInMilliseconds )) {
	    	    		// Cached playlist has expired - stale and not reusable
						setStatus(PlaylistStatus.STALE);
	    	    		// Returns null. The caller then broadcasts NOT_LOADED carrying the STALE
	    	    		// status.
	    	    		return playlist;
	    	    	}
		    	   	// Load
					playlist = task.readPlaylist(this);
					// The status is set before AudioService is notified, so it already reads
					// FRESH.
					setStatus(PlaylistStatus.FRESH);
					// Someone needs data
					AudioService.onPlaylistLoaded(playlist);
	    	   	} else if (task.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	    	   	}
	    	} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException ie) {
	    		ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	return playlist;
    }

	/** Returns the status of the IntentService for load/save/expand operations */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored text is not a current constant name. Renaming a
			// PlaylistStatus constant breaks values that were stored earlier.
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/** Returns the prefix of this service's actions and broadcasts */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Sets the in-memory loaded playlist.
	 *
	 * @param playlist the playlist to keep in memory
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

    /** Saves the given playlist to the given file */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
		// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Track the status first
			setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy does not cancel this loader, so a save in progress
			// is allowed to finish.
			task = new Playlist.PlaylistLoader(playlist);
			if (task == null) {
				return;
			}
			try {
				task.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				saved = true;
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// filename may be null here. broadcastError leaves out null extras.
			broadcastError(filename, null);
		}
    }

	/** Sets the current status and saves it to shared preferences */
	private void setStatus(PlaylistStatus value) {
		status = value;
		// commit writes synchronously, so getStatus sees the new value before any broadcast that
		// follows.
		saveStatus(PREF_KEY_STATUS, value);
	}

	/** Sends a broadcast message to indicate that a playlist has been saved to local storage */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Saves the specified value to shared preferences with the specified key */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/** Sends a broadcast message to indicate that playlist loading, expanding, or saving failed or was cancelled */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it is at this moment. Callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/** Returns the in-memory loaded playlist */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/** Returns true, if the playlist is in the process of being expanded, false otherwise */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Returns true, if the playlist is in the process of being loaded or expanded, false otherwise */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** Returns true, if the playlist is in the process of being saved or expanded, false otherwise */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels load work on destroy but leaves a running save alone.
		if (status != PlaylistStatus.SAVING && task != null && (task.isRunning() || task.isPending())) {
	    	task.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * The IntentService queues up requests and delivers them to onHandleIntent() one at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeToLoadPlaylistInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeToLoadPlaylistInMilliseconds);
					// Broadcast results to listener
					if (cancelled || task != null && task.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The in-memory playlist is replaced only when a load succeeds.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcastNotLoaded = new Intent();
						broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
						broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastNotLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works only on a playlist that was loaded earlier. Without one, the
				// result is ERROR_EXPANDING with no id.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) { // if a playlist is specified, expand it
					String playlistId = playlist.id;
					// All four IDs must name string-array resources. With the default 0,
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) { // Check if loading/expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before addTracks runs, so a cancel request
								// can reach it during expansion.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									// Configure
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Set
									expander.description = playlist.description;
									expander.image = playlist.image;
									expander.creator = playlist.creator;
									expander.location = playlist.location;
									expander.ownerClassName = playlist.ownerClassName;
									// Expand
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation during expansion overrides any result and returns before
					// saving.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Someone needs data
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the optional save, so a later ACTION_SAVE also
							// writes the expanded playlist.
							loadedPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast. The status then moves on to SAVED
							// or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here too because savePlaylist sets SAVING only when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
        }
	}

	/**
	 * Handles the cancel action immediately, before queued intents are processed.
	 *
	 * @see IntentService
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect even while the
		// worker is busy with a queued request.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stays set for the life of this service instance. Every later load or expand in
				// it reports cancellation.
				cancelled = true;
				if (task != null) {
					task.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running.
				stopSelf();
			}
		}
		// The cancel intent is still queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
