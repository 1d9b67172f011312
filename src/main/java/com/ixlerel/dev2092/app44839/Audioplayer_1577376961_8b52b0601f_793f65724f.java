/*
 * Plays one playlist of audio tracks and shows it as a list, with a seekbar, a title line and
 * play, pause, previous, next, shuffle and repeat controls. The playlist comes from a separate
 * playlist-manager service, which this screen drives with LOAD, EXPAND and SAVE intents and which
 * answers through local broadcasts to PlaylistManagerReceiver; each loaded list replaces the
 * playlist field, is handed to the bound AudioService and is redrawn. Playback runs in
 * AudioService, bound from onStart, and its state, position and title changes come back as
 * broadcasts to AudioServiceReceiver. A bound AudioCacheService tracks which tracks are
 * downloaded, and CacheSyncTask checks its records against the files on disk. onCreate builds the
 * views and starts the playlist load, onStart binds both services and registers the receivers, and
 * onStop undoes both, so the service and receiver fields are only live between onStart and onStop.
 */
package com.ixlerel.dev2092.app44839;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen for one playlist. It is also the listener for its own buttons and for the rows' clicks
 * and context menus, so row taps arrive at onItemClick, long presses at onCreateContextMenu and
 * onContextItemSelected, and button taps at onClick.
 */
public class Audioplayer_1577376961_8b52b0601f_793f65724f extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Receives AudioService broadcasts on the local broadcast manager, registered in onStart for
	 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and
	 * unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a playlist other than the one shown here would overwrite this
			// screen's controls, so they are dropped. Everything is also dropped while no service
			// is bound, because isPlayingCurrentPlaylist returns false when audioService is null.
			if (isPlayingCurrentPlaylist() == false) {
				return;
			}

			if ("com.ixlerel.dev2092.app44839.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant, and NullPointerException when the STATE extra is
				// missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// A new track is about to start: its title comes from the service, the pause
					// button shows, blinking stops, and the time resets to 0:00 until position
					// broadcasts arrive.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// The title is blanked only when it does not already show the no-track
						// text, so a "no track" label stays visible after a stop.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updatePlayerUi reads the duration and position again and, because the
						// service now reports playing, posts progressUpdater for the one-second
						// refresh.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();

						break;
					case Paused:
						updatePlayPauseButtons(false);
						// While paused the current-time text blinks through titleBlinker; the
						// Preparing, Stopped and Playing branches stop it.
						startTitleBlink();

						break;
					default:
						break;
				}

				// Any state change asks the adapter to rebind all rows, so rows that reflect the
				// current track or state are redrawn.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}

			} else if ("com.ixlerel.dev2092.app44839.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in the same unit as the seekbar's maximum, which updatePlayerUi
				// sets from audioService.getDuration; TimeFormatter turns it into the shown time.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.ixlerel.dev2092.app44839.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}

				return;
			} else if ("com.ixlerel.dev2092.app44839.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// This local statusText hides the field of the same name, so the field is reached
				// through the qualified outer this. An empty or missing text becomes the no-track
				// string. A non-empty text is blanked while the service is stopped and the title
				// is not already the no-track text, which matches what the Stopped branch shows.
				String statusText = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.NOW_PLAYING_TEXT");
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (Audioplayer_1577376961_8b52b0601f_793f65724f.this.statusText != null && Audioplayer_1577376961_8b52b0601f_793f65724f.this.statusText.equals(getString(R.string.no_track)) == false) {
								statusText = "";
							}
						}
					}
				}
				setTrackTitle(statusText);

			} else if ("com.ixlerel.dev2092.app44839.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.ixlerel.dev2092.app44839.broadcast.ERROR".equals(action)) {
				// The error text takes the title's place; with no message the title stays as it
				// was.
				String message = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the cache service's STATUS_CHANGE and DELETED broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rows show the cache state, so each change of it redraws the list.
			if (recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registered in onStart for the two results that SetRingtoneService reports after
	 * setTrackAsSound starts it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.ixlerel.dev2092.app44839.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Handles the playlist manager's answers to the LOAD, EXPAND and SAVE intents sent by
	 * loadPlaylist, expandPlaylist and savePlaylistState.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when a service is bound and either holds no playlist or holds the same
				// playlist as the one shown. It is computed before the field is replaced, so it
				// compares against the list shown before this load. Examples: no service gives
				// false; a service with a null playlist gives true; a service on another playlist
				// gives false.
				boolean playingSamePlaylist = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap. getRepeatMode and getShuffleMode prefer the
				// saved preferences, so the loaded list takes the user's current modes rather than
				// any modes stored with the list.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				// The manager hands back the loaded list through its static current playlist; when
				// that is null, nothing on this screen changes.
				Playlist loaded = Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// Passes the new list to the service, keeping the service's current track and
					// state where the list still holds that track.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();
					// Writes the list back through the manager so the modes set above are stored
					// with it.
					savePlaylistState();

					// playingSamePlaylist is true only when audioService is non-null, so the
					// dereference below cannot fail. The service is pointed at the new instance
					// and its startIndex is reset to 0.
					if (playingSamePlaylist == true) {
						// (replace service with current playlist)
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();

					// updatePlayerUi above redraws the controls and stops any blink state, so a
					// paused service on this list gets its blink started again here.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no saved list could be loaded, the list is built
				// again from the resource arrays through expandPlaylist.
				expandPlaylist();
			} else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for PLAYLIST_LOADED, but with no save intent, because
				// expandPlaylist already asks for SAVE_AFTER_EXPANDING, and with no updatePlayerUi
				// call.
				boolean playingSamePlaylist = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist loaded = Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();

					if (playingSamePlaylist == true) {
						// (replace service with current playlist)
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Ends the refresh spinner that expandPlaylist started, even when no list came
				// back.
				stopRefreshAnimation();
			} else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING is acted on, by
				// stopping the spinner, which would otherwise keep running after a failed
				// expansion.
				String status = intent.getStringExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus whichStatus = PlaylistStatus.valueOf(status);
					switch (whichStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's records in line with the files on disk and
	 * with what the audio service is playing, and returns whether any record changed. The activity
	 * field must be set before execute, as cacheConnection does, because doInBackground reads all
	 * its state through it. onStop cancels the task, and onPostExecute then ignores the result.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audioplayer_1577376961_8b52b0601f_793f65724f activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;
			// Needs both a playlist and a bound cache service; otherwise the result is false and
			// the list is not redrawn.
			if (activity.playlist != null && activity.cacheService != null) {
				// When caching is disabled, fileExists stays false below, so each cached flag is
				// cleared and each DOWNLOADED record without the flag is reset to NONE, whether or
				// not its file is on disk.
				boolean autoCleanup = CachePrefs.isCachingEnabled();
				boolean autoCacheCurrentTrack = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The service's current item counts only when it plays this list; otherwise
					// AudioItem.empty() stands in, so no row matches it as the playing track.
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					CacheItem cacheItem;
					String uri;
					boolean samePlayingTrack;
					int totalCount = activity.playlist.size();
					for (int i = 0; i < totalCount; i++) {
						// Checked for each item so that a cancel from onStop ends the loop early
						// instead of running through the whole playlist.
						if (isCancelled()) {
							break;
						}

						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null) {
							continue;
						}

						uri = ai.uri;
						samePlayingTrack = ai.isSameAs(currentTrack);

						// Items the cache service has no record for skip the file check but can
						// still be marked as playing, streaming or paused further down.
						if (activity.cacheService.hasItem(uri)) {
							cacheItem = activity.cacheService.getCacheItem(uri);
							// A record flagged as cached whose file is gone, for example after it
							// was deleted from storage, loses the flag and counts as a change. A
							// flagged record whose file exists is left as it is.
							if (cacheItem.cached) {
								boolean fileExists = false;
								if (autoCleanup) {
									fileExists = activity.cachedFileExists(cacheItem.path);
								}

								if (fileExists == false) {
									activity.cacheService.setItemFlag(uri, false);

									changed = true;
								}
							} else {
								// A DOWNLOADED record without the cached flag gets the flag when
								// its file exists and goes back to NONE when it does not; either
								// way the list needs a redraw.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (autoCleanup) {
										fileExists = activity.cachedFileExists(cacheItem.path);
									}

									if (fileExists) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}

							// Auto download re-queues QUEUED items that can be cached and are not
							// live streams. PLAYING and STREAMING records left over from a track
							// that is no longer the service's current one, or from another
							// playlist, are set to STOPPED.
							CacheItem.CacheState cacheState = cacheItem.state;

							if (autoCacheCurrentTrack && cacheState == CacheItem.CacheState.QUEUED) {
								if (ai.isCacheable() == true && ai.type.isLiveStream() == false) {
									activity.cacheService.queueDownload(ai.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (isSamePlaylist == false || samePlayingTrack == false) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

									changed = true;
								}
							}
						}

						// The row of the track the service is playing gets STREAMING or PLAYING,
						// or PAUSED while paused, even when the cache had no record for it. A
						// stopped service leaves the record unchanged.
						if (isSamePlaylist == true && samePlayingTrack == true) {
							if (activity.audioService.isPlaying() == true) {
								if (activity.audioService.isStreaming() == true) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}

								changed = true;
							} else if (activity.audioService.isPaused() == true) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

								changed = true;
							}
						}
					}
				} else {
					// With no audio service bound, only the file check runs. Records that need no
					// update continue at once, so changed is set only when a flag or state was
					// actually written.
					CacheItem cacheItem;
					String uri;
					int totalCount = activity.playlist.size();
					for (int i = 0; i < totalCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null) {
							continue;
						}

						uri = ai.uri;

						if (activity.cacheService.hasItem(uri)) {
							cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								boolean fileExists = false;
								if (autoCleanup) {
									fileExists = activity.cachedFileExists(cacheItem.path);
								}

								if (fileExists == false) {
									activity.cacheService.setItemFlag(uri, false);
								} else {

									continue;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (autoCleanup) {
										fileExists = activity.cachedFileExists(cacheItem.path);
									}

									if (fileExists) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
							}

							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task leaves the list as it is, since its activity may already be
			// stopped.
			if (isCancelled()) {
				return;
			}

			// doInBackground returns the boolean changed, which is boxed as a Boolean, so this
			// cast holds.
			boolean changed = (Boolean)result;
			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Codes 1 to 3 name the sound type chosen in the context menu. requestSoundPermission passes
	 * the same value to requestPermissions, so onRequestPermissionsResult can map the code back to
	 * a RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	// permission request code and list position kept while a permission is requested
	private int pendingRequestType = -1;
	/**
	 * Row whose track becomes the sound once the permission is granted; -1 when no request is
	 * pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * State of the track-info dialog. It is written to the instance state in onSaveInstanceState
	 * and read back in onCreate, so the open dialog and its scroll position come back after the
	 * activity is recreated.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Uri for which isNewHtml returns false. onPrepareDialog then shows empty stream info for it
	 * without starting a lookup. Saved under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose info the progress dialog is waiting for. It is saved as GettingTrackInfo, and a
	 * non-null value after restore makes onCreate treat the state as one to keep.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	InfoTask pendingTask;

	/**
	 * String resource id of the app name, filled in onCreate and used as the fallback text when
	 * sharing.
	 */
	int sourceId = -1;

	private View trackInfoView;

	private static boolean initialFlag = true;

	/**
	 * One checker shared by all instances, queried by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Ids for the managed dialogs created in onCreateDialog and refilled in onPrepareDialog each
	 * time they are shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Text last passed to setTrackTitle. Several branches compare it with the no-track string to
	 * decide whether the title may be replaced. It is kept in the instance state.
	 */
	private String statusText;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlaybackType playerType = PlaybackType.STREAM;
	/**
	 * List shown on screen. After onServiceConnected adopts the service's list, this field and the
	 * service can refer to the same object.
	 */
	private Playlist playlist;
	/**
	 * One Toast is reused so that quick repeated toggles replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound is set once the connection arrives. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind twice and onStop unbinds a binding that has
	 * not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for the context-menu actions and the share action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean shareMenuVisible = true;

	/**
	 * Visibility the next blink tick applies to the current-time text; it flips on each tick.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Set when the refresh spinner is requested before the options menu exists, so
	 * onCreateOptionsMenu can start it once the menu item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for expandable playlists; onCreateOptionsMenu removes the refresh item when it is
	 * false.
	 */
	private boolean needRefreshAction;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;

	private boolean cacheBound;
	private TrackInfoLoader cacheStatusListener;

	private int toolbarColor;

	/**
	 * Refresh item from the options menu; null before the menu is created or when the item was
	 * removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each menu entry selects the action in onContextItemSelected, and the item id
	 * carries the row position. Groups used here: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * track info. The menu stays empty for a position outside the playlist.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem ai = playlist.getItem(position);
			if (ai != null) {
				contextMenu.setHeaderTitle(ai.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// ringtone
			if (ringtoneMenuEnabled && hasTelephony()) {
				// Offered only on devices that report a phone type, since a ringtone needs
				// telephony.
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			// notification sound
			if (notificationMenuEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			// alarm sound
			if (alarmMenuEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			// share
			if (shareMenuEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Stores the sound type and row, then checks the storage write permission. If it is missing,
	 * the user is asked, after a rationale dialog when the system says one is due, and the method
	 * returns; onRequestPermissionsResult finishes the job. If it is granted, the sound is set at
	 * once and the pending values are cleared.
	 */
	private void requestSoundPermission(int soundTypeToSet, int soundItemIndex) {
		// save user input
		pendingRequestType = soundTypeToSet;
		pendingTrackIndex = soundItemIndex;

		// check the permission
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// request the missing permission (or display dialog explanation first)
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// showConfirmDialog passes this listener to both buttons, so it switches on which
				// button was pressed. Only OK goes on to the system request; Cancel or dismissal
				// drops the pending values.
				String message = Audioplayer_1577376961_8b52b0601f_793f65724f.this.getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType still holds soundTypeToSet here, so the
								// request code names the sound type.
								ActivityCompat.requestPermissions(Audioplayer_1577376961_8b52b0601f_793f65724f.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// request the permission (no explanation necessary)
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						soundTypeToSet);
			}
			return;
		}

		// Maps the request code to RingtoneManager's type. An unknown code sets nothing but still
		// clears the pending values.
		switch(soundTypeToSet) {
			case PERMISSION_REQUEST_RINGTONE:
				setTrackAsSound(soundItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				setTrackAsSound(soundItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM:
				setTrackAsSound(soundItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved list file, no older than maxAgeMillis. The
	 * callers here pass 86400000, which is 24 hours, or 0. The answer arrives as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.action.LOAD", null, this, Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.class);
		loadIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME", "Audioplayer_1577376961_8b52b0601f_793f65724f_playlist.json");
		loadIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The item id is the row position and the group id selects the action. An id of -1 and unknown
	 * groups go to the superclass. Handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent i;
		switch (groupId) {
			case 1:
				// ringtone
				if (ringtoneMenuEnabled) {
					// Setting a system sound takes two permission steps. If the system
					// write-settings permission is missing, the user is first sent to the settings
					// screen, and onActivityResult then continues with the storage step in
					// requestSoundPermission.
					if (canWriteSettings()) {
						requestSoundPermission(PERMISSION_REQUEST_RINGTONE, id);
					} else {
						requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
					}
				}
				break;
			case 2:
				// notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(PERMISSION_REQUEST_NOTIFICATION, id);
					} else {
						requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, id);
					}
				}
				break;
			case 3:
				// alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(PERMISSION_REQUEST_ALARM, id);
					} else {
						requestSettingsPermission(PERMISSION_REQUEST_ALARM, id);
					}
				}
				break;
			// The share text describes the row's track through formatNowPlaying. A missing
			// playlist or item shows an error toast instead, and no chooser starts.
			case 4: // share
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(id);
						if (ai != null) {
							String shareText = formatNowPlaying(ai);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Only stores the track and opens the progress dialog; onPrepareDialog for
			// DIALOG_PROGRESS starts the lookup for pendingTrack.
			case 6: // track info
				if (playlist != null) {
					AudioItem ai = playlist.getItem(id);
					if (ai != null) {
						pendingTrack = ai;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			// Downloads the track and then plays it. A PLAY intent for AudioService is wrapped in
			// a PendingIntent and given to the cache service as its autoplay action. Live streams
			// and tracks that cannot be cached are skipped.
			case 11: // enqueue
				if (playlist != null) {
					AudioItem ai = playlist.getItem(id);
					if (ai != null) {
						if (ai.isCacheable()) {
							if (ai.type.isLiveStream() == false) {
								// Each PendingIntent gets a fresh request code from IdGenerator;
								// PendingIntents that differ only in extras but share a request
								// code would otherwise be treated as the same one by the system.
								int requestId = IdGenerator.nextId();
								Playlist p = playlist;
								String title = ai.title;

								// play intent, started once the download completes
								Intent serviceIntent = new Intent("com.ixlerel.dev2092.app44839.audio.action.PLAY", null, this, AudioService.class);
								serviceIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX", id);
								serviceIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
								if (p != null) {
									serviceIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_ID", p.id);
								}
								serviceIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.getPrefix());
								if (title != null && title.isEmpty() == false) {
									serviceIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TITLE", title);
								}
								i = Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.createLoadIntent(this, "Audioplayer_1577376961_8b52b0601f_793f65724f_playlist.json");
								// The playlist manager's load intent goes along as a
								// PendingIntent, so whoever starts playback can have the list
								// loaded again first.
								serviceIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), i, 0));
								PendingIntent playIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);

								if (playIntent != null) {
									// With the cache service bound, the download is requested
									// directly; otherwise the same request is sent as a DOWNLOAD
									// intent that starts the service.
									if (cacheService != null) {
										cacheService.download(ai.uri, false, true, playIntent);
									} else {
										// cache service not bound, send a service intent instead
										serviceIntent = new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", ai.uri);
										serviceIntent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY", true);
										serviceIntent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY_INTENT", playIntent);
										startService(serviceIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();

								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			// Queues a download without playing it afterwards; same rules for live streams and
			// tracks that cannot be cached as the enqueue case.
			case 12: // cache
				if (playlist != null) {
					AudioItem ai = playlist.getItem(id);
					if (ai != null) {
						if (ai.isCacheable()) {
							if (ai.type.isLiveStream() == false) {
								if (cacheService != null) {
									cacheService.queueDownload(ai.uri);
								} else {
									// cache service not bound, send a service intent instead
									i = new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", ai.uri);
									i.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY", false);
									startService(i);
								}
							}
						}
					}
				}
				break;
			// Cancelling works only through a bound cache service; without one this does nothing.
			case 13: // dequeue
				if (playlist != null && cacheService != null) {
					AudioItem ai = playlist.getItem(id);
					if (ai != null) {
						cacheService.cancelDownload(ai.uri);
					}
				}
				break;
			// Both entries start the row's track through playTrack.
			case 14: // play
			case 15: // send to top
				playTrack(id);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause, and stop below, act only when the row is the service's current track in this
			// same playlist. Autoplay is turned off first.
			case 16: // pause
				if (audioService == null) break;
				if (playlist == null) break;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) == false || playlist.isCurrentIndex(id) == false) break;

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
				break;
			case 17: // stop
				if (audioService == null) break;
				if (playlist == null) break;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) == false || playlist.isCurrentIndex(id) == false) break;

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
				break;
			// Clearing sets the cache record's size back to 0; for the service's current track it
			// also seeks to the start. The list is redrawn only when something changed.
			case 18: // clear
				if (audioService == null) break;
				if (playlist == null) break;

				boolean changed = false;
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playingSamePlaylist && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(id), 0);
					}

					changed = true;
				} else {
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(id), 0);

						changed = true;
					}
				}

				if (changed) {
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file, through the bound service or through a DELETE intent when
			// it is not bound.
			case 19:
				// delete from cache
				if (playlist != null) {
					AudioItem ai = playlist.getItem(id);
					if (ai != null) {
						if (cacheService == null) {
							// cacheService not bound, send a service intent instead
							i = new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", ai.uri);
							startService(i);
						} else {
							cacheService.deleteCacheFile(ai.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Moves the list's cursor to position, hands the list to the service and sends PLAY with that
	 * index. If the adapter has no item at position or no service is bound, only the cursor moves.
	 * The title view is looked up again by setTrackTitle.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = listAdapter == null ? null : listAdapter.getItem(position);
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX", position);
			startService(i);

			// Bind to the service, should be already running
			// if not start it first then bind to it
			trackTitleView = null;
			// If the service is not bound yet, binding with the PLAY intent lets
			// onServiceConnected redraw the controls once it arrives; otherwise the controls are
			// redrawn right away.
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Runs a chain of checks, each ending with an explanatory toast: external storage mounted,
	 * playlist present, valid row, not a live stream, and telephony for ringtones. Then
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
	 * reports back through SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int position, int type) {
		if (isExternalStorageMounted() == false) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (track == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (track.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// A ringtone needs telephony.
		if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
			// Reached on devices without a phone type when a ringtone is asked for; notification
			// and alarm sounds still go through.
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent i = new Intent(this, SetRingtoneService.class);
		i.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.AUDIO_ITEM", track);
		i.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		i.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_TYPE", type);

		startService(i);
	}

	private TextView totalTimeView;

	/**
	 * The view is looked up once and then kept; onStop does not reset this one.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * playlistExpandable is true when the resource arrays describe a list the playlist manager
	 * must expand. playlistRefreshPending makes the next chance with both list and service start
	 * track 0. retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in
	 * onPause.
	 */
	private boolean playlistExpandable;
	private boolean playlistRefreshPending;
	private boolean retainingInstance;

	/**
	 * Builds an empty playlist with this screen's id and current modes, gives it to the manager as
	 * its current playlist, then sends EXPAND with the resource array ids and a request to save
	 * afterwards. The manager answers with PLAYLIST_EXPANDED or ERROR, and the refresh spinner
	 * runs until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.class);
		// The id is the same one onCreate gives the list it builds from resources.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audioplayer_1577376961_8b52b0601f_793f65724f/playlist_3";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1577376961_8b52b0601f_793f65724f_track_files);
		expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1577376961_8b52b0601f_793f65724f_track_titles);
		expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1577376961_8b52b0601f_793f65724f_track_descriptions);
		expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1577376961_8b52b0601f_793f65724f_track_types);
		expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME", "Audioplayer_1577376961_8b52b0601f_793f65724f_playlist.json");
		expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the saved position. A pending autoplay row, or track 0 when a refresh is pending, starts
	 * only when the service is stopped or paused on another list, so playback on this list is not
	 * interrupted. Example: service paused on this list gives no play call, but the autoplay index
	 * is still consumed.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1577376961_8b52b0601f_793f65724f));
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Needs both list and service; onServiceConnected handles the same autoplay when the
		// service arrives later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playingSamePlaylist == false)) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			} else if (playlistRefreshPending) {
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playingSamePlaylist == false)) {
					playTrack(0);
				}
			} else return;

			playlistRefreshPending = false;
		}
	}

	/**
	 * Both modes are stored in this private preferences file under REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.ixlerel.dev2092.app44839.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadSavedRepeatMode returns a mode whenever the preferences object exists, OFF when nothing
	 * was saved, so the playlist, service and default fallbacks apply only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// use saved mode, then current playlist, then service, then default
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Same order as getRepeatMode; with preferences present, an unsaved mode reads as SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// use saved mode, then current playlist, then service, then default
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences pm = getAudioPreferences();
		if (pm != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			return Playlist.RepeatMode.valueOf(pm.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences pm = getAudioPreferences();
		if (pm != null) {
			return Playlist.ShuffleMode.valueOf(pm.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return null;
	}

	/**
	 * getPreferences is the activity's own preferences file, which saveListPosition writes.
	 * Defaults to the top row.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible and the layout returns
	 * -1. The player state and current track are saved too. commit writes at once, which matters
	 * because it runs from onPause.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * False while no service is bound or no list is loaded; most UI updates are gated on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService == null || playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Clears the pending lookup at once, then on the main-thread handler closes the progress
	 * dialog, copies the info into the dialog fields, resets the scroll and shows the track-info
	 * dialog.
	 */
	void showTrackInfo(final AudioItem track, final LoadedTrack info) {
		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					fillTrackInfo(track, info);
					Audioplayer_1577376961_8b52b0601f_793f65724f.this.trackInfoScrollY = 0;
					Audioplayer_1577376961_8b52b0601f_793f65724f.this.showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(track.uri);
				}
			});
		}
	}

	/** Ends a lookup: no task, no pending track for a state save to record. */
	void clearLoadingState() {
		pendingTask = null;
		pendingTrack = null;
	}

	/**
	 * With stream info, the title gains the song title after two line breaks, and the stream block
	 * has five lines: status, current and unique listeners, peak, maximum and bitrate. Example:
	 * title Song A with song title Live Set gives Song A, a blank line, then Live Set. Artist,
	 * album and year are set blank, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem track, LoadedTrack info) {
		String shoutcast;
		// The empty instance is compared by reference, so only that instance, or null, selects the
		// plain branch.
		if (info != null && info != LoadedTrack.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
					track.title + newline + newline + info.getSongTitle() :
					track.title;
			shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = track.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * With the menu item present, its action view becomes the progress layout; otherwise the
	 * request is stored for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the stored request, so a later menu creation does not start the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Looks up the seekbar on every call, because onStop clears it. Without a bound service on
	 * this list, the controls are reset to the no-track state. Otherwise the seekbar gets the
	 * duration as its maximum, the position and times are filled in, progressUpdater starts while
	 * playing, and the seek listener is attached again.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || isPlayingCurrentPlaylist() == false) {
			// disable the seekbar
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			// update play/pause buttons
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopTitleBlink();

			RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
			return;
		}

		// enable the seekbar
		seekBar.setEnabled(true);

		// get player state
		if (audioService.isPrepared() == true) {
			seekBar.setMax(audioService.getDuration());

			// The service's title is taken only when none is shown yet or the no-track text is
			// shown, so a message set by a broadcast, such as an error, stays.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int seekPos = audioService.getPosition();
			// The service reports -1 when it has no position; the controls then read 0.
			if (seekPos != -1) {
				seekBar.setProgress(seekPos);
				setCurrentTimeText(TimeFormatter.format(seekPos));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int dur = audioService.getDuration();
			setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");

			// update progress every second
			if (audioService.isPlaying() == true) {
				// progressUpdater posts itself again every 1000 ms for as long as the service
				// plays.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {

			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser separates drags from the setProgress calls made by broadcasts and the
				// updater, so only user drags seek. A drag while the service plays another list
				// moves only the shown time.
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// update play/pause buttons
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The list is given to the manager as its current playlist before the SAVE intent is sent,
	 * together with the file name used by LOAD and EXPAND.
	 */
	private void savePlaylistState() {
		Intent saveIntent = new Intent("com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.action.SAVE", null, this, Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.class);
		saveIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME", "Audioplayer_1577376961_8b52b0601f_793f65724f_playlist.json");
		Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// hands the given playlist to the service, carrying over the current track and player state
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepareComparison();
			// The search for the playing track is skipped when the service's list equals the one
			// shown. A list that is not the same playlist as the new one stops the hand-over, so
			// the service keeps what it plays.
			if (servicePlaylist.isEqualTo(playlist) == false) {
				if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
					return;
				}

				// The service's cursor is kept when the new list holds the playing item there. Otherwise
				// the playing item is found in the new list, first by item and then by uri.
				int index = servicePlaylist.getCurrentIndex();
				// Example: the service's cursor is 3 but row 3 of the new list is another item;
				// the playing item is found at 5 by item or by uri, and the new list's cursor
				// moves to 5. If it is not found, the new list's cursor stays where it was.
				if (index == -1 || AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()) == false) {
					AudioItem playingAudioItem = audioService.getCurrentItem();
					if (playingAudioItem != null) {
						index = newPlaylist.indexOf(playingAudioItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(playingAudioItem.uri);
						}
					} else {
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new list records the service's state even when no index search was needed.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Refreshes the seekbar and time once per run and posts itself again after 1000 ms while the
	 * service plays. It ends by itself on pause or stop; a later Playing broadcast restarts it
	 * through updatePlayerUi.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					// Here seekPos is -1; ProgressBar clamps progress to its range, so the bar
					// shows 0.
					seekBar.setProgress(seekPos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying() == true) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share line. With a title, artist, album and year are added in parentheses, each
	 * present part joined by a comma, for example Song (Artist, Album); a remote item then gets
	 * its uri after a space. Without a title only the uri is used. The result is placed into the
	 * listening_to string.
	 */
	private String formatNowPlaying(AudioItem ai) {
		String trackName = "";
		if (ai != null) {
			if (ai.title != null && ai.title.length() > 0) {
				String title = ai.title;
				String artist = ai.artist;
				String album = ai.album;
				String year = ai.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (ai.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += ai.uri;
				}

				trackName = title;
			} else {
				if (ai.uri != null && ai.uri.length() > 0) {
					trackName = ai.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackName);
	}

	/**
	 * SHUFFLE only recolors the icon and keeps the current drawable; the other modes reset it to
	 * the shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Sets the mode on the shown list and shuffles it when turning shuffle on. The service's list
	 * is shuffled too only when hasSameOrder says its order differs from the shown list's. The
	 * mode is then saved so getShuffleMode finds it, and the optional toast shows.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameList = playlist == null ? false : serviceList.hasSameOrder(playlist);
				if (sameList == false) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Saved under PLAYLIST_MODE, the key loadSavedShuffleMode reads.
		SharedPreferences pm = getAudioPreferences();
		if (pm != null) {
			SharedPreferences.Editor editor = pm.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Each mode gets its own drawable and color; only ONE_TRACK uses the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * The new mode goes to the service, the shown list, the indicator and the REPEAT_MODE
	 * preference, in that order; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences pm = getAudioPreferences();
		if (pm != null) {
			SharedPreferences.Editor editor = pm.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons get the same listener, so callers switch on the button; dismissing the dialog
	 * goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onOKListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onOKListener)
				.setNegativeButton(android.R.string.cancel, onOKListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * plays this list, play otherwise. Both views are looked up once and then kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean visible = playing && isPlayingCurrentPlaylist();

		// play
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// pause
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False while the cache service is unbound or the name is null or empty; otherwise the cache
	 * service maps the name to a path and the file is checked on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Looks up the seekbar if onStop cleared it, so the reset works before updatePlayerUi runs.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		}

		// Created once with empty text and reused by each later call.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Display rotation taken in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * A swatch color of -1 means the toolbar theme's text color becomes the active color; if the
	 * theme attribute does not resolve, the active color keeps its old value. The inactive color
	 * is then derived from the active one through the theme. Transport buttons, title and times
	 * get the active color, while shuffle and repeat start inactive until their indicators are
	 * updated.
	 */
	private void applyToolbarColors(int swatchColor) {
		// retrieve swatch color from the toolbar theme
		if (swatchColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeId));
				activeColor = swatchColor;
			}
		} else {
			activeColor = swatchColor;
		}
		inactiveColor = activeColor;

		// apply light/dark theme color
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, themeId), activeColor);
		}

		// play
		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// pause
		img = (ImageView)findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// track title
		TextView txt = (TextView)findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(activeColor);
		}

		// current time
		txt = (TextView)findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(activeColor);
		}

		// previous
		img = (ImageView)findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// next
		img = (ImageView)findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// shuffle
		img = (ImageView)findViewById(R.id.indicator_shuffle);
		// Both indicators start inactive here; updateShuffleIndicator and updateRepeatIndicator
		// later choose the color from the mode.
		if (img != null) {
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// repeat
		img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		txt = (TextView)findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(activeColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Checks with the shared checker whether the parent screen can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1577376961_8b52b0601f_793f65724f_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * A colorPrimary of -1 leaves the controls bar background unchanged; the swatch colors are
	 * applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int swatchColor) {
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout audioToolbar = (LinearLayout) findViewById(R.id.music_controls);
			if (audioToolbar != null) {
				audioToolbar.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(swatchColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Items that leave success false are passed to the superclass as well, including both shuffle
	 * items, which are still handled here first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				success = true;
				break;
			// The scroll position is saved first, because refreshPlaylistView restores it once the
			// expanded list arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				success = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// The repeat items act only when a list is loaded; otherwise the superclass gets the
			// item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					success = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					success = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					success = true;
				}
				break;
			case R.id.share:
				String shareText = "";
				// Prefers the service's now-playing text while it has a prepared track, adding the
				// uri for remote items. Otherwise it uses the shown list's current track, and as a
				// last resort the app name.
				if (audioService != null && audioService.isPrepared()) {
					String statusText = audioService.getNowPlayingText();
					if (statusText != null && statusText.length() > 0 && statusText.equals(getString(R.string.no_track)) == false) {
						shareText = getString(R.string.listening_to, statusText);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += ai.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = formatNowPlaying(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(shareIntent);
				success = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				success = true;
				break;
			default:
				break;
		}

		return success || super.onOptionsItemSelected(item);
	}

	/**
	 * Each control is tied to one branch. Play, pause and stop need a bound service; previous and
	 * next also work on the shown list alone.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The shown list goes to the service before PLAY, so playback follows this screen
				// even if the service held another list. The index is the list's cursor, or 0 with
				// no list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
				i.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
				startService(i);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			// With the service on this list, previous and next are sent to it. Otherwise only the
			// shown list's cursor moves and the rows are redrawn, and nothing starts playing.
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceCause.MANUAL);
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes, with a toast naming the new one.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Saves the scroll position each time the screen pauses, so restoreListPosition returns to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Uses the row saved in pendingTrackIndex. A denied or empty result sets nothing, and the
		// pending values are cleared in every case, including codes passed to the superclass.
		int soundTypeToSet = -1;
		// The request code is the one passed to requestPermissions, so it maps back to a sound
		// type.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				// ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					soundTypeToSet = RingtoneManager.TYPE_RINGTONE;

					setTrackAsSound(pendingTrackIndex, soundTypeToSet);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				// notification
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					soundTypeToSet = RingtoneManager.TYPE_NOTIFICATION;

					setTrackAsSound(pendingTrackIndex, soundTypeToSet);
				}
				break;
			case PERMISSION_REQUEST_ALARM:
				// alarm
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					soundTypeToSet = RingtoneManager.TYPE_ALARM;

					setTrackAsSound(pendingTrackIndex, soundTypeToSet);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// clear user input
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only lists the manager builds are refreshed on return: an expanded list is expanded
		// again, and a saved one is loaded if it is less than 24 hours old.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus ps = Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.getStatus(this);
			if (ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (ps == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The dialog's scroll position is read from its scroll
	 * view at this moment, and only while the dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if (pendingTrack != null) {
			out.putParcelable("GettingTrackInfo", pendingTrack);
		}
		out.putString("LastBad7Html", lastBadHtml);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// trackInfoView exists only after the track-info dialog was created; without it the stored
		// scroll value is not updated.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent unless a binding is already made or pending,
	 * binds the cache service, and registers the four receivers on the local broadcast manager.
	 * Each receiver is created only while its field is null, which onStop restores.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackType(this);

		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent i = new Intent("com.ixlerel.dev2092.app44839.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound while the screen runs; onStop unbinds it.
		bindService(new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);

		// Each field is null again after onStop, so a later start registers new receivers and none
		// is registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app44839.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev2092.app44839.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev2092.app44839.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev2092.app44839.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev2092.app44839.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev2092.app44839.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app44839.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376961_8b52b0601f_793f65724f.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the controls from whatever service reference is held; playerConnection redraws
		// them when the binding completes.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves a manager-built list on the way out unless the manager is already saving.
		if (playlistExpandable && !Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.isSaving(this)) {
			savePlaylistState();
		}

		// Cancelling the sync task keeps its result from redrawing a stopped screen.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// onStart binds the cache service on every start, so it is unbound here without a check.
		unbindService(cacheConnection);
		cacheBound = false;

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The next start binds again, and the connection restarts a paused blink.
		stopTitleBlink();

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Settings.System.canWrite exists from API 23; on earlier versions the write-settings
	 * permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE means the device has
	 * no phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		}

		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, so callers pass only those.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Stores the sound type and row, then explains why and, on OK, opens the system screen that
	 * grants this package the write-settings permission. The result returns to onActivityResult
	 * under request code 50.
	 */
	private void requestSettingsPermission(int soundTypeToSet, int soundItemIndex) {
		// save user input
		pendingRequestType = soundTypeToSet;
		pendingTrackIndex = soundItemIndex;

		String message = Audioplayer_1577376961_8b52b0601f_793f65724f.this.getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.ixlerel.dev2092.app44839"));
						startActivityForResult(i, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The result code is ignored; canWriteSettings shows whether the user granted the permission.
	 * If granted, the stored request goes on to the storage permission step; if not, it is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {

					requestSoundPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Managed dialogs are created once per id until removeDialog, while onPrepareDialog runs every
	 * time one is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog pDialog;

		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:

				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Closing the info dialog by OK or by cancel clears the flag, so a saved
						// state does not reopen it.
						Audioplayer_1577376961_8b52b0601f_793f65724f.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audioplayer_1577376961_8b52b0601f_793f65724f.this.showingTrackInfo = false;
					}
				}).create();

				break;
			case DIALOG_PROGRESS:

				pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and drops the pending track;
				// with no lookup running, the dialog only closes.
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;

							removeDialog(DIALOG_PROGRESS);
						}
					}
				});

				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Order matters: the broadcast manager must exist before onStart registers receivers, and the
	 * recycler and layout manager must exist before refreshPlaylistView runs below. The saved
	 * state is restored before the playlist is chosen, because it decides the maximum age passed
	 * to loadPlaylist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1577376961_8b52b0601f_793f65724f_activity_title);

		// The controls layout is inflated into the stub; NO_ID keeps the layout's own root id
		// instead of the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// play button with click handler
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Audioplayer_1577376961_8b52b0601f_793f65724f.this);
		}
		// pause button with click handler
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Audioplayer_1577376961_8b52b0601f_793f65724f.this);
		}

		// prev button with click handler
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(Audioplayer_1577376961_8b52b0601f_793f65724f.this);
		}
		// next button with click handler
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(Audioplayer_1577376961_8b52b0601f_793f65724f.this);
		}
		// shuffle button with click handler
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(Audioplayer_1577376961_8b52b0601f_793f65724f.this);
		}
		// repeat button with click handler
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(Audioplayer_1577376961_8b52b0601f_793f65724f.this);
		}

		// The layout must contain this recycler view; without it the next line throws.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1) {
			sourceId = AppInfo.getAppNameResId(this);
		}

		// savedState becomes true when the info dialog was open or a lookup was pending; the load
		// below then passes 0 instead of the 24-hour maximum age.
		boolean savedState = false;
		if (savedInstanceState != null) {
			savedState = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedState;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				savedState = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The row to start playing, or -1 for none. It is consumed by refreshPlaylistView or
			// onServiceConnected, whichever first has both a list and a service.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playlistRefreshPending = false;

		// get playlist
		boolean playlistLoading = Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.isLoading(this);
		if (playlistLoading == false) {
			// Decided from the track types and files arrays; expandable lists go through the
			// manager, others are built here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577376961_8b52b0601f_793f65724f_track_types, R.array.Audioplayer_1577376961_8b52b0601f_793f65724f_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !savedState ? 86400000L : 0L);
			} else {
				// A static list is built synchronously from the four resource arrays with the
				// saved modes, so it can be shown at once without a round trip to the manager.
				Playlist.PlaylistExpander staticPlaylistBuilder = new Playlist.PlaylistExpander(this);
				staticPlaylistBuilder.id = "Audioplayer_1577376961_8b52b0601f_793f65724f/playlist_3";
				staticPlaylistBuilder = staticPlaylistBuilder.fromResources(this, R.array.Audioplayer_1577376961_8b52b0601f_793f65724f_track_files, R.array.Audioplayer_1577376961_8b52b0601f_793f65724f_track_titles, R.array.Audioplayer_1577376961_8b52b0601f_793f65724f_track_descriptions, R.array.Audioplayer_1577376961_8b52b0601f_793f65724f_track_types);
				staticPlaylistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				staticPlaylistBuilder.shuffleMode = getShuffleMode();
				staticPlaylistBuilder.repeatMode = getRepeatMode();
				staticPlaylistBuilder.ownerClassName = getClass().getName();
				playlist = staticPlaylistBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start both flags get the expandable result; after a restore they keep
				// the restored values.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577376961_8b52b0601f_793f65724f_track_types, R.array.Audioplayer_1577376961_8b52b0601f_793f65724f_track_files);
			}
			// The list the manager already holds shows until its broadcast brings the new one.
			playlist = Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshPlaylistView();
			}
			boolean playlistExpanding = Audioplayer_1577376961_8b52b0601f_793f65724f_PlaylistManager.isExpanding(this);
			// An expansion already under way gets its spinner back; PLAYLIST_EXPANDED or ERROR
			// stops it.
			if (playlistExpanding) {
				startRefreshAnimation();
			}
		}

		// adjust volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load ad for tablet layout
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Stores the rotation, then applies the theme-derived colors, since no toolbar swatch is
		// known yet.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * For the info dialog, fills the title and the artist, album, year, stream and description
	 * sections; each section's heading, line and text are hidden when its value is empty. For the
	 * progress dialog, starts the lookup that suits pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tempTV;
				View v;

				// update text
				tempTV = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tempTV != null) {
					// An empty title falls back to the track-has-no-title text.
					tempTV.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
				}

				// artist
				View hb = trackInfoView.findViewById(R.id.artist_heading);
				v = trackInfoView.findViewById(R.id.artist_line);
				tempTV = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					// show heading, line and text
					if (hb != null) hb.setVisibility(View.VISIBLE);
					if (v != null) v.setVisibility(View.VISIBLE);
					if (tempTV != null) {
						tempTV.setText(trackInfoArtist);
						tempTV.setVisibility(View.VISIBLE);
					}
				} else {
					// hide heading, line and text
					if (hb != null) hb.setVisibility(View.GONE);
					if (v != null) v.setVisibility(View.GONE);
					if (tempTV != null) tempTV.setVisibility(View.GONE);
				}

				// album
				hb = trackInfoView.findViewById(R.id.album_heading);
				v = trackInfoView.findViewById(R.id.album_line);
				tempTV = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					// show heading, line and text
					if (hb != null) hb.setVisibility(View.VISIBLE);
					if (v != null) v.setVisibility(View.VISIBLE);
					if (tempTV != null) {
						tempTV.setText(trackInfoAlbum);
						tempTV.setVisibility(View.VISIBLE);
					}
				} else {
					// hide heading, line and text
					if (hb != null) hb.setVisibility(View.GONE);
					if (v != null) v.setVisibility(View.GONE);
					if (tempTV != null) tempTV.setVisibility(View.GONE);
				}

				// year
				hb = trackInfoView.findViewById(R.id.year_heading);
				v = trackInfoView.findViewById(R.id.year_line);
				tempTV = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					// show heading, line and text
					if (hb != null) hb.setVisibility(View.VISIBLE);
					if (v != null) v.setVisibility(View.VISIBLE);
					if (tempTV != null) {
						tempTV.setText(trackInfoYear);
						tempTV.setVisibility(View.VISIBLE);
					}
				} else {
					// hide heading, line and text
					if (hb != null) hb.setVisibility(View.GONE);
					if (v != null) v.setVisibility(View.GONE);
					if (tempTV != null) tempTV.setVisibility(View.GONE);
				}

				// shoutcast
				hb = trackInfoView.findViewById(R.id.shoutcast_heading);
				v = trackInfoView.findViewById(R.id.shoutcast_line);
				tempTV = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					// show heading, line and text
					if (hb != null) hb.setVisibility(View.VISIBLE);
					if (v != null) v.setVisibility(View.VISIBLE);
					if (tempTV != null) {
						tempTV.setText(trackInfoShoutcast);
						tempTV.setVisibility(View.VISIBLE);
					}
				} else {
					// hide heading, line and text
					if (hb != null) hb.setVisibility(View.GONE);
					if (v != null) v.setVisibility(View.GONE);
					if (tempTV != null) tempTV.setVisibility(View.GONE);
				}

				// description
				hb = trackInfoView.findViewById(R.id.description_heading);
				v = trackInfoView.findViewById(R.id.description_line);
				tempTV = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					// show heading, line and text
					if (hb != null) hb.setVisibility(View.VISIBLE);
					if (v != null) v.setVisibility(View.VISIBLE);
					if (tempTV != null) {
						tempTV.setText(trackInfoDescription);
						tempTV.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's views are laid
							// out and the text has a height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					// hide heading, line and text
					if (hb != null) hb.setVisibility(View.GONE);
					if (v != null) v.setVisibility(View.GONE);
					if (tempTV != null) tempTV.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// With no pending track, as after a restore without one, the progress dialog is closed
			// through the handler instead.
			final AudioItem track = pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					// A live stream gets a stream-status lookup unless its uri is lastBadHtml; in
					// that case the dialog opens with empty info right away.
					if (isNewHtml(track.uri)) {
						pendingTrack = track;

						// Shows the status, or the blank dialog after remembering a bad uri.
						StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoLoadListener(this, track));
						pendingTask = streamTask;
						streamTask.execute(new String[] { track.uri });
					} else {
						showTrackInfo(track, LoadedTrack.empty());
					}
				} else {
					pendingTrack = track;

					// Shows the file's tags (artist, album, year), blank when it cannot be read.
					TrackInfoCallback infoListener = new TrackInfoReadyCallback(this, track);
					// Asset tracks are read through a file descriptor from the assets, other
					// tracks by uri with LocalInfoTask; both report through the same callback.
					if (track.isAsset() == true) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						pendingTask = assetTask;
						try {
							// get full file path to file in assets folder
							String fullPath = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is put in front of the uri when it is set; for
							// example folder audio and uri a.mp3 give audio/a.mp3.
							if (folder != null && "".equals(folder) == false) {
								fullPath = folder + "/" + fullPath;
							}

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
						} catch (IOException e) {
							// openFd fails for a missing asset and for one stored compressed; the
							// lookup is then dropped and the dialog shows the track without tags.
							e.printStackTrace();
							pendingTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, track));
							}
						}
						// Returns so LocalInfoTask does not also start for an asset.
						return;
					}

					LocalInfoTask task = new LocalInfoTask(infoListener);
					pendingTask = task;
					task.execute(new String[] { track.uri });
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						Audioplayer_1577376961_8b52b0601f_793f65724f.this.removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
	}

	/**
	 * The share item shows as an action with its icon, or is removed when hidden. The refresh item
	 * stays only for expandable lists, and a spinner asked for earlier starts now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the current shuffle and repeat modes in their submenus each time the menu is
	 * prepared, so the checks follow changes made through the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				MenuItem shuffleItem = subMenu.findItem(currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				int idx = R.id.repeat_mode_off;
				switch (currentRepeatMode) {
					case ONE_TRACK:
						idx = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						idx = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatItem = subMenu.findItem(idx);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}

		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Cancels a running info lookup and drops the service reference; the binding itself was
	 * already released in onStop.
	 */
	@Override
	public void onDestroy() {
		// drop references to the still-pending task and item
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;

		// release service instance
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each receiver field is null while unregistered; onStart and onStop use that to pair
	 * registration with removal.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	private int autoPlayTrackIndex = -1;

	/**
	 * Connection to AudioService; onStart binds it with START and playTrack with PLAY.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {

			// The service instance is read from the binder's serviceReference. The null checks below
			// cover a null result.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// The controls are redrawn from the new service before the playlists are matched
			// below.
			updatePlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			// activity and service playlist sync
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds this same list with items, its instance is adopted so the
				// cursor and order follow playback. An empty service list is replaced by the shown
				// one. A non-empty service list from another playlist is left playing.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// auto play
				if (autoPlayTrackIndex >= 0) {
					// Autoplay runs here when the list was ready before the service, and in
					// refreshPlaylistView in the opposite order; the index is reset so it plays
					// only once.
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;

					playlistRefreshPending = false;
				} else if (playlistRefreshPending) {
					playTrack(0);

					playlistRefreshPending = false;
				}
			}

			updateModeIndicators();
		}

		// Only the flag changes; audioService still holds the last instance until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. Once connected it loads this screen's cache file and then
	 * starts CacheSyncTask, setting the task's activity before execute as the task requires.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// The current file name is set before this screen's cache file is loaded, in this
			// order.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheFile("Audioplayer_1577376961_8b52b0601f_793f65724f_cache.dat");
			// Brings the rows' cache states in line with the files and with playback.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audioplayer_1577376961_8b52b0601f_793f65724f.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheStatusListener = null;
		}
	};

	/**
	 * Each tick shows or hides the current-time text and flips titleBlinkVisible, so the time
	 * blinks while paused.
	 */
	private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Started only from the Paused paths: the state broadcast, the playlist load and the service
	 * connection.
	 */
	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Also makes the time visible again, so stopping in the middle of a blink does not leave it
	 * hidden.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the view is missing, because other methods compare against
	 * it. The view is looked up again after playTrack or onStop clears it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The view found here is also the one titleBlinker toggles and stopTitleBlink needs.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

}
