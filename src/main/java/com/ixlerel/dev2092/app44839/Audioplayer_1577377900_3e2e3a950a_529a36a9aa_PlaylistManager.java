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
 * IntentService to load selected playlists.
 * <p/>
 * Broadcast receivers may register for action with name "getPrefix()" plus "broadcast.PLAYLIST_LOADED" for load events or on error for "broadcast.PLAYLIST_NOT_LOADED".
 * Receivers have to register according to their context with android.support.v4.content.LocalBroadcastManager or broadcasts are not received.
 * Broadcast receivers are triggered only while the application is running.
 * To use receivers in activities use methods onResume() and onPause() with LocalBroadcastManager to (un)register.
 * <p/>
 */
public class Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager extends IntentService {

	// Actions used for broadcasting.
	public static final String ACTION_PLAYLIST_EXPANDED = Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Declared before ACTION_PREFIX yet reads it through getPrefix(); this works only
	 * because ACTION_PREFIX is a compile-time constant. Give it a non-constant initializer and
	 * these names would start with "null".
	 */
	public static final String ACTION_PLAYLIST_LOADED = Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.getPrefix() + "broadcast.ERROR";
	
	// Preferences key.
	private static final String KEY_STATUS = "STATUS";

	// Preferences file name.
	private static final String PREFS_NAME = "com.ixlerel.dev2092.app44839.Audioplayer_1577377900_3e2e3a950a_529a36a9aa.PlaylistManager";

	// Intent extras.
	static final String EXTRA_FILENAME = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev2092.app44839.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Class attributes.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * These fields are volatile because the worker thread writes them and the main thread reads
	 * them in onStartCommand and onDestroy.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	// Last loaded or expanded playlist.
	private static Playlist currentPlaylist;

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Use the LocalBroadcastManager for secure broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	private static final String ACTION_PREFIX = "com.ixlerel.dev2092.app44839.Audioplayer_1577377900_3e2e3a950a_529a36a9aa.PlaylistManager.";
	
	private static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static String getPrefix() {
		return ACTION_PREFIX;
	}

    @SuppressWarnings("unused")
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				handleActionCancel();
			}
		}
		// Cancel is handled here on the main thread because onHandleIntent runs queued intents one
		// at a time on the worker thread, so a queued cancel would only run after the job it
		// should stop. The intent is still passed on, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
        // Ignore during saving otherwise saved file might be corrupted
		if (status != PlaylistStatus.SAVING) {
			// No responsive cancellation is possible during these actions.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			    // The state is set directly because this point may be reached while load or save
			    // is still running on the worker thread.
			    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Creates an intent that loads the playlist from the given file regardless of its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.class);
		//
		intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, because only positive values are tested.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		//
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			//
			Intent broadcastIntent;                                                // Broadcast result intent
			String filename, playlistId;
			Playlist playlist, expandedPlaylist;
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			long maxAgeMillisecs;
			boolean saveAfterExpanding;
			// Store in a preference that playlist loading is active.
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				// Extract parameters from intent extras; default maximum age is one day.
				filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms = 24 * 60 * 60 * 1000, one day. A value of 0 or less turns the age
                // check off.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Create playlist here.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					// Abort processing.
					return;
				}
				//
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Check for cancellation, because Java code cannot be aborted during execution.
				// Abort processing after loading a possibly very long playlist.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					// Abort processing.
					return;
				}
				// Broadcast loaded playlist if available otherwise broadcast error.
				if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					//
					currentPlaylist = playlist;                                                // set current playlist
					//
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// Only the id is sent. The playlist object itself is held in the static
					// currentPlaylist, which is set just above.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					//
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					// Create intent to inform receivers about playlist not loaded.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Put add extras.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// Broadcast status.
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			//
			if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here.
				return;
			}
			//
			// Store in a preference that expanding will start here.
			if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Playlist expand command only acts on the last loaded playlist.
				playlist = currentPlaylist;
				// Initialize.
				filesResId = 0;
				titlesResId = 0;
				descriptionsResId = 0;
				trackTypesResId = 0;
				playlistId = null;
				saveAfterExpanding = false;
				expandedPlaylist = null;
				// Validate input.
				if (playlist != null) {
					// Extract parameters from intent extras.
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag true still
					// reaches savePlaylist, which rejects it with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					// Abort processing.
					return;
				}
				//
				// Check for cancellation before building playlist; no playlist is built then.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					// Abort processing.
					return;
				} else if (playlist != null) {
					// Create playlist here.
					final Resources resources = getResources();
					if (resources != null) {
						// create a new playlist as an expanded version of the old playlist
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        //
						if (playlistExpander != null) {
							// All four resource-id extras must be set. The default 0 is never a
							// valid resource id, so getStringArray throws
							// Resources.NotFoundException on the worker thread.
							final String[] files_array = resources.getStringArray(filesResId);
							final String[] titles_array = resources.getStringArray(titlesResId);
							final String[] descriptions_array = resources.getStringArray(descriptionsResId);
							final String[] trackTypes_array = resources.getStringArray(trackTypesResId);
							// Copies the source playlist's metadata so the expanded playlist keeps
							// it.
							playlistExpander.creationTimeMillis = playlist.creationTimeMillis;
							playlistExpander.creator = playlist.creator;
							playlistExpander.description = playlist.description;
							playlistExpander.image = playlist.image;
							playlistExpander.ownerClassName = playlist.ownerClassName;
							expandedPlaylist = playlistExpander
									.expand(files_array, titles_array, descriptions_array, trackTypes_array)
									.build();
						}
					}
				}
				// Check for cancellation after a possibly long expanding process.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					// Abort processing.
					return;
				}
				//
				// Broadcast expanded playlist if available otherwise broadcast error.
				if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					//
                    // Notify the audio service, passing the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
					//
					if (expandedPlaylist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						//
						currentPlaylist = expandedPlaylist;                                        // set current playlist
						//
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						//
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					//
                    // Try to save new virtual playlist if requested.
                    if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			//
			if (ACTION_PLAYLIST_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Playlist save command only acts on the last loaded playlist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Initialize.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (playlistLoader == null) {
			return result;
		}
		try {
			// Taken before loading, so the time spent loading does not count toward the stored
			// playlist's age.
			long currentTimeMillisecs = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			//
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                if (playlistLoader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
			// Check for maximum age of stored playlist, if value is specified.
			final long ageMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
			// A negative age means the stored timestamp lies in the future, and it counts as
			// stale. Example: now 1,086,400,000 and stamp 1,000,000,000 give an age of 86,400,000,
			// which is still fresh at the default. One more millisecond makes it STALE.
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				updateStatus(PlaylistStatus.STALE);
				return result;
			}
			// Use instance method of a new loader.
			result = playlistLoader.readPlaylist(this);
			//
			updateStatus(PlaylistStatus.FRESH);
			// Notify the audio service about the loaded playlist.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException fe) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			// Write default information to log.
			ioe.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Return value.
		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Initialize.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				// Broadcast saved event.
				broadcastPlaylistSaved(filename);
				// Done.
				return;
			} catch (IOException ioe) {
				// Write default information to log.
				ioe.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void handleActionCancel() {
		// Only set, never cleared, so later load and expand requests to this same instance end up
		// cancelled.
		cancelled = true;

		if (playlistLoader != null) {
		    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null) {
			playlistExpander.cancel();
		}
		
		stopSelf();
	}
	
	private void updateStatus(final PlaylistStatus playlistStatus) {
		// Keep status for broadcasts and store it.
		status = playlistStatus;
		// Store in preference.
		putStatus(Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.KEY_STATUS, playlistStatus);
	}

	private void broadcastError(final String filename, final String playlistId) {
		// Create intent to inform receivers about an error.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Put extras.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcast status.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		// Create intent to inform receivers about the saved playlist.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Put extras.
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// Broadcast status.
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Try to read from preference.
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant, so
			// renaming a PlaylistStatus constant breaks values already stored.
			result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	private void putStatus(final String key, final PlaylistStatus value) {
		// Try to store in preference.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so getStatus in other components sees the new
				// status at once. updateStatus runs only on the worker thread, so blocking there
				// keeps the main thread free.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.currentPlaylist;
	}

    /**
	 * Helper method to check if expanding is active.
	 * It queries a global Shared Preference set by this class.
	 *
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Helper method to check if the playlist is curently being loaded from file or expanding is active.
	 * It queries a global Shared Preference set by this class.
	 *
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Helper method to check if the playlist is curently being saved or expanding is active.
	 * It queries a global Shared Preference set by this class.
	 * 
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
