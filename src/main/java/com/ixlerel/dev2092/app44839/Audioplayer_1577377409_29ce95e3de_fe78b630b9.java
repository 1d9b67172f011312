/*
 * An activity that lists a bundled audio playlist, drives a bound audio playback service and a
 * bound audio cache service, and mirrors their state in a seek bar, title, time labels and
 * play/pause buttons. onCreate builds the playlist from resource arrays or asks a playlist manager
 * service to load or expand it, and the manager's broadcasts later swap the loaded list in and
 * hand it to the playback service. onStart binds both services and registers local broadcast
 * receivers; onStop may save the playlist, then unbinds and unregisters them. Shuffle and repeat
 * modes are stored in shared preferences and pushed to both the activity's and the service's
 * playlist. Context-menu groups lead to ringtone setting after permission steps, sharing, a
 * track-info dialog fed by background lookups, and cache download, delete and playback actions.
 */
package com.ixlerel.dev2092.app44839;

import android.Manifest;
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
 * Acts as its own click listener for the player buttons and as the playlist adapter's row-click
 * and context-menu listener, so row taps arrive in onItemClick and onCreateContextMenu.
 */
public class Audioplayer_1577377409_29ce95e3de_fe78b630b9 extends AndromoActivity
                                implements View.OnClickListener,
                                           PlaylistAdapter.ItemClickListener,
                                           PlaylistAdapter.ContextMenuListener {

    private static boolean checkStorage = true;

    /**
     * Ids for the managed dialogs; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each id, and showDialog and removeDialog refer to them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog shown while track info is fetched; preparing it is what starts the
     * lookup task.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the pending ringtone request.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86400000), sent as the MAX_AGE_MILLISECS
     * extra when the playlist manager loads the saved playlist.
     */
    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;
    /**
     * Launch-intent extra holding the track index to start; onCreate reads it into
     * autoPlayTrackIndex with -1 meaning none.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Id given to the playlist expander in onCreate and expandPlaylist, so both paths build a
     * playlist under the same id.
     */
    private static final String PLAYLIST_ASSETS_PATH = "Audioplayer_1577377409_29ce95e3de_fe78b630b9/playlist_4";
    /**
     * File the playlist manager loads from, saves to and expands into; the same name is used by
     * load, save, expand and the load intent in the download-and-play action.
     */
    private static final String PLAYLIST_INFO_FILENAME = "Audioplayer_1577377409_29ce95e3de_fe78b630b9_playlist.json";
    /**
     * Cache data file the cache service loads when the cache connection comes up.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Audioplayer_1577377409_29ce95e3de_fe78b630b9_cache.dat";
    /**
     * Shared across instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 until onCreate reads AppInfo.getAppNameResId; it is passed to AppInfo.getAppName for the
     * fallback share text.
     */
    int appNameResId = -1;
    // Pending request code and track index while a permission is being requested
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether the service's text
     * should replace it.
     */
    private String statusText;

    /**
     * True when the track resources need the playlist manager to expand them; it decides between
     * async loading and a synchronous build, and makes onStop save and onRestart reload or
     * re-expand.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and the service connection play track 0 once both the playlist and the
     * service are available, then clear it.
     */
    private boolean playlistPending;
    /**
     * Records that the refresh spinner should be showing but the menu item did not exist yet;
     * onCreateOptionsMenu applies it and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * Background task started after the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toolbar background colour from the swatch callback, also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Both tints start as the same translucent white; applyThemeColors sets defaultTint for the
     * main controls and text, and activeTint, derived from it, for the shuffle and repeat
     * indicators in their inactive look.
     */
    private int defaultTint = 0xdfffffff;
    private int activeTint = 0xdfffffff;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once connected;
     * onStart binds only when both are false and onStop unbinds when either is true, so a bind
     * still in flight is undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    /**
     * These flags gate both the adding of context-menu entries and the handling of the chosen
     * entry.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Local broadcast manager through which all four receivers are registered and unregistered.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Held so showRefreshMenu and hideRefreshMenu can swap its action view; it is null before the
     * menu exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    // Toggles the current time view to make it blink while paused
    private boolean trackInfoBlinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; lookup callbacks use it to touch
     * dialogs and fields from the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * it blink while paused; hideLoading stops the blinker and forces the label visible.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
            	if (trackInfoBlinkVisible) {
            		currentTimeView.setVisibility(View.VISIBLE);
            	} else {
            		currentTimeView.setVisibility(View.INVISIBLE);
            	}
            	trackInfoBlinkVisible = !trackInfoBlinkVisible;
            }
        }
    });

    /**
     * Display rotation read once in onCreate, -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track to start from the launch intent; the service connection or refreshList consumes it
     * once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Reads the service position into the seek bar and current-time label, then reposts itself
     * after 1000 ms only while the service reports playing, so the loop stops by itself once
     * playback stops; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

	/**
	 * Builds the share text from an item: the title followed by whichever of album, artist and
	 * year exist in parentheses, with the uri appended for remote items, or the uri alone when
	 * there is no title. Example: title "Song", album "Live", no artist, year "1999" gives "Song
	 * (Live, 1999)". The result is wrapped in the listening_to string; a null item wraps an empty
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
        String artistLine = "";
        if (item != null) {
	        String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of the three fields is non-empty;
                // a bare title is used otherwise, so "Song ()" never appears.
                if (hasAlbum || hasArtist || hasYear) {
                    artistLine = title + " (";
                    if (hasAlbum) {
                        artistLine += album;
                        if (hasArtist) {
                            artistLine += ", " + artist;
                        }
                        if (hasYear) {
                            artistLine += ", " + year;
                        }
                    } else if (hasArtist) {
                        artistLine += artist;
                        if (hasYear) {
                            artistLine += ", " + year;
                        }
                    } else if (hasYear) {
                        artistLine += year;
                    }
                    artistLine += ")";
                } else {
                	artistLine += title;
                }
                // Remote items also carry their uri so the receiver of the share gets a playable
                // link, separated by one space from the title part.
                if (item.isRemote()) {
                	if (artistLine.length() > 0) {
                		artistLine += " ";
                	}
                	artistLine += item.uri;
                }
            } else {
            	// Without a title the uri alone identifies the track; an empty uri leaves the text
            	// empty.
            	String path = item.uri;
            	if (path != null && path.length() > 0) {
            		artistLine += item.uri;
            	}
            }
        }
        return getString(R.string.listening_to, artistLine);
	}

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            // The binder is a ServiceBinder wrapping a reference to the service; the reference can
            // yield null, which is why audioService is checked afterwards.
            audioService = (AudioService)(((ServiceBinder)binder).serviceReference.get());
            serviceBound = true;
            // Refreshes the controls first so the seek bar and buttons match the service before
            // any blink or playback starts.
            updatePlayerUi();
            if (audioService != null) {
                // Restarts the blink that onStop ended when the service is paused on this
                // activity's playlist.
                if ((isPlayingPlaylist()) && ((audioService.getState() == AudioService.PlaybackState.Paused))) {
                	if (blinker != null) {
                		blinker.start();
                	}
                }
            }
            // When the service has no playlist, this one is handed over with start index 0 and
            // autoplay off; when it already holds the same playlist, the activity adopts the
            // service's instance so the list rows show its current index and state.
            if (playlist != null && audioService != null) {
        		Playlist svcPlaylist = audioService.getPlaylist();
            	if (svcPlaylist == null || svcPlaylist.size() == 0) {
            		audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;
            		audioService.setAutoPlay(false);
            	} else {
            		if (playlist.isSamePlaylist(svcPlaylist)) {
            			playlist = svcPlaylist;
            			audioService.startIndex = 0;
                		audioService.setAutoPlay(false);
                		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                		if (adapter != null) {
                			adapter.setPlaylist(svcPlaylist);
                		}
            		}
        		}
        		// A launch-intent track takes precedence over playlistPending; both are cleared so
        		// the start happens only once.
        		if (autoPlayTrackIndex >= 0) {
                	playTrack(autoPlayTrackIndex);
        			autoPlayTrackIndex = -1;
        			playlistPending = false;
                } else if (playlistPending) {
                	playTrack(0);
                	playlistPending = false;
                }
            }
            // The indicators use currentShuffleMode and currentRepeatMode, which now can fall back
            // on the service if preferences are missing.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            audioCacheService = (AudioCacheService)(((ServiceBinder)binder).serviceReference.get());
            cacheBound = true;
    		// The current file and the cache data file are set before the sync task starts,
    		// because the task reads the cache records through this service.
    		audioCacheService.setCurrentFile("audio_cache.dat");
    		audioCacheService.loadCacheFile(PLAYLIST_CACHE_FILENAME);
    		// Brings the rows' cache states in line with the files and with playback.
    		cacheTask = new CacheSyncTask();
    		// The task reads the playlist and both services through this reference from its
    		// background thread.
    		cacheTask.activity = Audioplayer_1577377409_29ce95e3de_fe78b630b9.this;
    		cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            // A disconnected cache service ends any pending info loader as well.
            pendingInfo = null;
        }
    };

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its sections and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * The track-info dialog contents; they are saved in onSaveInstanceState and restored in
     * onCreate so the dialog reappears with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is up; OK or cancel clears it, and while it is set onCreate
     * loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is saved as "GettingTrackInfo" so a recreated activity
     * can start the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoTask pendingTask;
    /**
     * Volatile so a value written from another thread by a lookup listener is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * One reused toast, so a new message replaces the text of a toast still showing.
     */
    private Toast toast = null;
    private TrackInfoLoader pendingInfo;

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound. The code
     * and track are stored first because the rationale dialog and the permission result both come
     * back later and read them from the fields. With the permission already granted, the sound is
     * set at once and the pending values are cleared.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system asks for a rationale, a confirm dialog explains the need; OK
                // then requests the permission under the stored code, and the result returns to
                // onRequestPermissionsResult.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1577377409_29ce95e3de_fe78b630b9.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request so a
                                // later result cannot act on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No rationale needed: the system prompt is shown directly, with the outcome in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
        	// Maps request codes 1 to 3 to the RingtoneManager sound type; other codes do nothing.
        	switch (requestCode) {
        	case 1:
        		setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case 2:
        		setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case 3:
        		setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        		break;
        	default:
        		break;
        	}
        	pendingRequestCode = -1;
        	pendingTrackIndex = -1;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Starts the playlist manager service with the LOAD action, the playlist file and the max age;
     * the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge) {
		Intent intent = new Intent("com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME", PLAYLIST_INFO_FILENAME);
		intent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
	}

    /**
     * True only for a non-null string that differs from lastBadHtml; null gives false. Example:
     * with lastBadHtml "x", isNewHtml("x") is false, so the progress-dialog path shows the stream
     * without starting a new status lookup.
     */
    private boolean isNewHtml(final String html) {
        boolean result = false;
        if (html != null) {
	        if (!html.equals(lastBadHtml)) {
	            result = true;
	        }
        }
        return result;
	}

    /**
     * Called by lookup listeners; it clears the pending task and item at once, then posts the
     * dialog work to the main thread, where it dismisses the progress dialog, fills the track-info
     * fields from the loaded stream data or from the item alone, and shows the track-info dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack loaded) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
	        mainHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                removeDialog(DIALOG_GETTING_TRACK_INFO);
	                // LoadedTrack.empty() is compared by reference, so only that shared instance
	                // counts as no stream data.
	                if ((loaded != null) && (loaded != LoadedTrack.empty())) {
	                	String osLineEnd = System.getProperty("line.separator");
	                	// A stream song title is shown under the item title after two line
	                	// separators, for example "Radio One", blank line, "Current Song".
	                	trackInfoTitle =
	                		loaded.getSongTitle().length() > 0
	                		? item.title + osLineEnd + osLineEnd + loaded.getSongTitle()
	                		: item.title;
	                	// Stream status text: online or offline, current and unique listeners,
	                	// peak, maximum and bitrate, one per line.
	                	String bitrateString =
	                		getString(
	                				(loaded.streamStatus != 0 ?
	                						R.string.metadata_status_online :
	                						R.string.metadata_status_offline))
	                		+ osLineEnd +
	                		getString(R.string.metadata_current_listeners, loaded.currentListeners, loaded.uniqueListeners)
	                		+ osLineEnd +
	                		getString(R.string.metadata_peak_listeners, loaded.peakListeners)
	                		+ osLineEnd +
	                		getString(R.string.metadata_max_listeners, loaded.maxListeners)
	                		+ osLineEnd +
	                		getString(R.string.metadata_bitrate, loaded.bitrate);
	                	trackInfoShoutcast = bitrateString;
	                } else {
	                	trackInfoTitle = item.title;
	                	trackInfoShoutcast = "";
	                }
	                // Stream lookups yield no tag data, so artist, year and album are blanked and
	                // their sections hide in onPrepareDialog.
	                trackInfoArtist = "";
	                trackInfoYear = "";
	                trackInfoAlbum = "";
	                trackInfoDescription = item.description;
	                trackInfoScrollY = 0;
	                showingTrackInfo = true;
	                showDialog(DIALOG_TRACK_INFO);
	                isNewHtml(item.uri);
	            }
	        });
        }
    }

    /** Ends a lookup: no task, no pending item for a state save to record. */
    void clearLoadingState() {
        pendingTask = null;
        pendingItem = null;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
        	// SEQUENTIAL and unknown modes get the shuffle icon in the active tint; SHUFFLE keeps
        	// the current drawable and takes the default tint.
        	switch (shuffleMode) {
        	case SEQUENTIAL:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        		break;
        	case SHUFFLE:
        		indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        		break;
        	default:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist, updates
     * the indicator, stores the mode under "PLAYLIST_MODE" and shows the toast text if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
        	playlist.shuffleMode = shuffleMode;
        	// Only switching to SHUFFLE reorders; switching to SEQUENTIAL just changes the mode
        	// field.
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
        	}
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
        	svcPlaylist.shuffleMode = shuffleMode;
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        		// The service's list is shuffled only when hasSameOrder does not report the
        		// activity list's order, so a list already matching the freshly shuffled one is
        		// not shuffled a second time.
        		if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
        			svcPlaylist.shuffle();
        		}
        	}
        }
        updateShuffleIndicator(shuffleMode);

        // savedShuffleMode reads this key back, so the stored value outranks the playlist's own
        // field in currentShuffleMode.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Menu callers pass null, so only the indicator taps show a toast.
        if (toast != null && toast.length() > 0) {
        	showToast(toast);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
        	// ONE_TRACK and ALL_TRACKS get the default tint as "on"; OFF and unknown modes get the
        	// plain repeat icon in the active tint.
        	switch (repeatMode) {
        	case OFF:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        		break;
    		case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        		break;
    		case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        		break;
        	default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    			break;
        	}
        }
	}

	/**
	 * Sets the repeat mode on the service and the activity's playlist, updates the indicator,
	 * stores it under "REPEAT_MODE" for savedRepeatMode and shows the toast if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
        	playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
        	showToast(toast);
        }
	}

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener btnListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, btnListener)
        .setNegativeButton(android.R.string.cancel, btnListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

	private void updatePlayPauseButtons(boolean isPlaying) {
    	// Shows pause only when the service is playing this activity's playlist; playing another
    	// list still shows play here.
    	isPlaying = isPlaying && isPlayingPlaylist();
        // Views are looked up once and cached in the fields.
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
	        if (isPlaying) {
	        	playButton.setVisibility(View.GONE);
	        } else {
	        	playButton.setVisibility(View.VISIBLE);
	        }
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
	        if (isPlaying) {
	        	pauseButton.setVisibility(View.VISIBLE);
	        } else {
	        	pauseButton.setVisibility(View.GONE);
	        }
        }
	}

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * Looks the label up lazily and caches it; a missing view makes the call do nothing.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

    /**
     * Stores the pending request like requestStoragePermission, then asks for consent before
     * opening the system write-settings screen for this package; the screen's result arrives in
     * onActivityResult under CODE_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev2092.app44839"));
                        startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

	/**
	 * Same lazy lookup and caching as setCurrentTime, for the total-time label.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Opaque white 0xFFFFFFFF means "take the text colour of the toolbar theme"; any other value
	 * becomes the default tint directly. The active tint is then derived from the default one
	 * through the toolbar theme's inactive colour, and both are applied to the control buttons,
	 * title and time labels.
	 */
	private void applyThemeColors(int tintColor) {
		if (tintColor == 0xFFFFFFFF) {
			int intAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (intAttr != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, intAttr));
				defaultTint = tintColor;
			}
		} else {
			defaultTint = tintColor;
		}
		// activeTint starts equal to defaultTint and only changes when the toolbar theme attribute
		// resolves.
		activeTint = defaultTint;
		int intAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (intAttr != 0) {
			activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, intAttr), defaultTint);
		}
        ImageView button;
        button = (ImageView)findViewById(R.id.play);
        if (button != null) {
        	button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
        	button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
        	titleView.setTextColor(defaultTint);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
        	timeView.setTextColor(defaultTint);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
        	button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
        	button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        // The two mode indicators use the active tint; the other controls use the default tint.
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
        	button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
        	button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
        	timeView.setTextColor(defaultTint);
        }
    }

	/**
	 * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
	 * the item, the playlist folder and the type. It refuses when external storage is not mounted,
	 * the playlist or item is missing, or the track is a live stream, each with a toast naming the
	 * sound type.
	 */
	private void setRingtone(int trackIndex, int type) {
    	final boolean externalMounted = isExternalStorageMounted();
		if (externalMounted) {
    		AudioItem item = null;
	    	if (playlist != null) {
	        	if (playlist.isValidIndex(trackIndex)) {
	        		item = playlist.getItem(trackIndex);
	        	}
	    		if (item != null) {
				   // A live stream has no file to copy, so it is rejected before any service
				   // starts.
				   if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
		    		}
					boolean canSet = true;
					// Only the phone ringtone is blocked on devices without a phone radio;
					// notification and alarm sounds continue.
					if (!canSetRingtone()) {
						if (type == RingtoneManager.TYPE_RINGTONE) {
					   		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					   		canSet = false;
						}
					}
					if (canSet) {
			    		Intent intent = new Intent(this, SetRingtoneService.class);
			    		intent.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.AUDIO_ITEM", item);
			    		intent.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    		intent.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_TYPE", type);
			    		startService(intent);
					}
	    		} else {
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		}
	    	} else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Starts the audio service on trackIndex of this activity's playlist. The item is looked up
     * through the adapter, so nothing plays if the adapter has no item there or the service isn't
     * connected. The service gets the playlist and a start index of 0 before the PLAY intent.
     */
    private void playTrack(int trackIndex) {
    	if (playlist != null) {
    		// The current index moves even if nothing ends up playing, so the list reflects the
    		// chosen row.
    		playlist.setCurrentIndex(trackIndex);
    	}
	    AudioItem item = null;
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
        	item = adapter.getItem(trackIndex);
    	}
        if (item != null) {
	        if (audioService != null) {
                // The service always gets this playlist, start index 0 and autoplay off before the
                // PLAY intent, so the TRACK_INDEX extra picks the track within this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
	        	audioService.setAutoPlay(false);
	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX", trackIndex);
	            startService(intent);
	            // Clearing the cached title view makes the next setTrackTitle look it up again.
	            titleView = null;
	            // If the service is not bound yet, binding lets onServiceConnected refresh the UI;
	            // otherwise the UI is refreshed now.
	            if (!serviceBound) {
	            	serviceBinding = true;
	            	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
	        }
        }
    }

    private static String analyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setTrackTitle(String title) {
    	// The text is stored even when no title view exists, so instance state and later
    	// comparisons still see it.
    	statusText = title;
    	if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
    	}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

    /**
     * Returns the display name of a sound type for toasts; any type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
    	String result = "";
    	switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
    	return result;
    }

    /**
     * Builds a playlist object from the expander with the current modes, makes it the manager's
     * current playlist, and starts the manager with the EXPAND action, the four resource array
     * ids, the file name and a request to save afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
        		"com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.action.EXPAND",
        		null, getApplicationContext(),
        		Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.class);
        // Unlike onCreate's synchronous path, no fromResources call is made here; the manager
        // receives the resource array ids instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ASSETS_PATH;
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(
        		"com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILES_RES_ID",
        		R.array.Audioplayer_1577377409_29ce95e3de_fe78b630b9_track_files);
        intent.putExtra(
        		"com.ixlerel.dev2092.app44839.PlaylistManager.extra.TITLES_RES_ID",
        		R.array.Audioplayer_1577377409_29ce95e3de_fe78b630b9_track_titles);
        intent.putExtra(
        		"com.ixlerel.dev2092.app44839.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        		R.array.Audioplayer_1577377409_29ce95e3de_fe78b630b9_track_descriptions);
        intent.putExtra(
        		"com.ixlerel.dev2092.app44839.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        		R.array.Audioplayer_1577377409_29ce95e3de_fe78b630b9_track_types);
        intent.putExtra(
        		"com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME",
        		PLAYLIST_INFO_FILENAME);
        intent.putExtra(
        		"com.ixlerel.dev2092.app44839.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        		true);
        startService(intent);
        // The spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides
        // it.
        showRefreshMenu();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, bound to this activity as context, click and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
            		new PlaylistAdapter(
            				this, this, this,
            				playlist,
            				R.layout.audio_list_row_audioplayer_1577377409_29ce95e3de_fe78b630b9));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row stored by saveListPosition before any autoplay.
        restoreListPosition();
        if (playlist != null && audioService != null) {
        	// A pending track starts only when the service is stopped, or paused on a different
        	// playlist, so a track already playing or paused on this list is not restarted; the
        	// pending value is cleared either way.
        	if (autoPlayTrackIndex >= 0) {
        		boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
        			playTrack(autoPlayTrackIndex);
        		}
        		autoPlayTrackIndex = -1;
        		playlistPending = false;
        	} else if (playlistPending) {
        		boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
        			playTrack(0);
        		}
        		playlistPending = false;
        	}
        }
	}

	private SharedPreferences getPrefs() {
        // A named preferences file shared by every instance of this activity, unlike
        // getPreferences which keeps the list position per activity.
        return getSharedPreferences("com.ixlerel.dev2092.app44839.AudioActivity", Context.MODE_PRIVATE);
    }

	private Playlist.RepeatMode currentRepeatMode() {
    	// getString supplies OFF as the default, so savedRepeatMode returns null only when
    	// getPrefs does; the playlist, service and OFF fallbacks apply just in that case.
    	Playlist.RepeatMode mode = savedRepeatMode();
    	if (mode == null) {
	    	if (playlist != null) {
	    		mode = playlist.repeatMode;
	    	} else if (audioService != null) {
	    		mode = audioService.getRepeatMode();
	    	} else {
	    		mode = Playlist.RepeatMode.OFF;
	    	}
    	}
    	return mode;
	}

    private Playlist.ShuffleMode currentShuffleMode() {
    	Playlist.ShuffleMode mode = savedShuffleMode();
    	if (mode == null) {
	    	if (playlist != null) {
	    		mode = playlist.shuffleMode;
	    	} else if (audioService != null) {
	    		mode = audioService.getShuffleMode();
	    	} else {
	    		mode = Playlist.ShuffleMode.SEQUENTIAL;
	    	}
    	}
    	return mode;
	}

	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	// A stored name that is not a RepeatMode constant makes valueOf throw
        	// IllegalArgumentException.
        	String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        	mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
	}

    private Playlist.ShuffleMode savedShuffleMode() {
    	Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        	mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
	}

    private void restoreListPosition() {
        // Default 0 puts the list at its top when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(topVisibleIndex);
            }
        }
	}

    /**
     * Saves the first fully visible row, the playlist's player state name and its current index in
     * this activity's own preferences; onPause calls it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
        	// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        	// example when a single tall row fills the list.
        	int topVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisibleIndex == -1) {
                // No completely visible item; fall back to the first one
            	topVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", topVisibleIndex);
                    if (playlist != null) {
                    	ed.putString("playerState", playlist.playerState.name());
                    	ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
	}

    private boolean isPlayingPlaylist() {
    	// True only when both exist and the service holds the same playlist as this activity; most
    	// UI updates from the service are gated on this.
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's grant; earlier releases allow it by
        // default.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as able; a device whose phone type is PHONE_TYPE_NONE
        // cannot set a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Compares the state string with MEDIA_MOUNTED, so read-only mounts count as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	private void showRefreshMenu() {
		// If the menu item does not exist yet, the request is remembered in startProgressPending
		// for onCreateOptionsMenu.
		boolean setPending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			setPending = false;
		}
		startProgressPending = setPending;
	}

	private void hideRefreshMenu() {
		// Restores the normal refresh icon and clears the pending spinner request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressPending = false;
	}

	private void updatePlayerUi() {
		// The seek bar is looked up again each time because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
        	// Live controls only when the service plays this activity's playlist; otherwise
        	// everything resets to "no track".
        	if (audioService != null && isPlayingPlaylist()) {
        		seekBar.setEnabled(true);
                // Duration and position are read only once the player is prepared; before that the
                // bar sits at 0.
                if (audioService.isPrepared()) {
                	seekBar.setMax(audioService.getDuration());
                	// The service's now-playing text replaces the title only when no title is
                	// shown yet or it reads no_track, so an error message set by a broadcast is
                	// kept.
                	if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    	setTrackTitle(audioService.getNowPlayingText());
                	}
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    position = audioService.getDuration();
                    time = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTotalTime(time);
                    // Starts the once-a-second progress loop only while playing; progressUpdater
                    // keeps it going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh; only user drags seek, and only
                // when the service plays this list, though the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                        	if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                        	}
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar s) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
        		// The reset path also stops the blink and redraws the rows so no row still shows a
        		// playing state.
        		seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideLoading();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
	}

	private void savePlaylist() {
		Intent intent = new Intent(
        		"com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.action.SAVE",
        		null, this,
        		Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.class);
        intent.putExtra(
        		"com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME",
        		PLAYLIST_INFO_FILENAME);
        // The manager reads the playlist from its static current slot, so that is set before the
        // SAVE intent is sent.
        Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	private void hideLoading() {
		// Stopping the blinker alone could leave the label hidden mid-blink, so it is forced
		// visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 from a recycled row, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        // The return values are not used.
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and item
     * ids carry the row position, which onContextItemSelected decodes; an invalid position or
     * missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
    	if (playlist != null) {
    		if (playlist.isValidIndex(position)) {
    			final AudioItem item = playlist.getItem(position);
    			if (item != null) {
    				menu.setHeaderTitle(item.title);
    				// Track info is offered only when the row has an item.
    				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    			} else {
    				menu.setHeaderTitle(R.string.audio_context_menu_title);
    			}
    			// The ringtone entry also needs a phone radio, matching the check in setRingtone.
    			if (contextRingtoneEnabled && canSetRingtone()) {
    				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    			}
    			if (contextNotificationEnabled) {
    				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    			}
    			if (contextAlarmEnabled) {
    				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    			}
    	    	if (contextShareEnabled) {
                	menu.add(4, position, 0, R.string.audio_context_menu_share);
    	    	}
            }
    	}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577377409_29ce95e3de_fe78b630b9_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed straight to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    	// Returning from the write-settings screen, a granted permission continues to the
    	// storage-permission step with the stored request; a refusal drops the request.
    	switch (requestCode) {
    	case CODE_WRITE_SETTINGS_PERMISSION:
    		if (canWriteSettings()) {
    			if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
    				requestStoragePermission(pendingRequestCode, pendingTrackIndex);
    			}
    		} else {
    			// User did not grant the write settings privilege
    			pendingRequestCode = -1;
    			pendingTrackIndex = -1;
    		}
    		break;
    	default:
    		break;
    	}
    	// Every result, handled or not, is passed on to the base class.
    	super.onActivityResult(requestCode, resultCode, resultData);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play sends the playlist's current index, or 0 without a playlist, after giving the
            // service this playlist.
            if (id == R.id.play) {
            	if (audioService != null) {
            		audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;
            		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            		intent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            		intent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
            		startService(intent);
            		analyticsEventName();
            		getActivityTitleForAnalytics();
            	}
            } else if (id == R.id.pause) {
            	if (audioService != null) {
            		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            		startService(intent);
            	}
            } else if (id == R.id.stop) {
            	if (audioService != null) {
            		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            		startService(intent);
            	}
            } else if (id == R.id.prev) {
            	// Previous and next go to the service only when it plays this list; otherwise just
            	// the playlist's cursor moves and the rows redraw, without starting playback.
            	if (isPlayingPlaylist()) {
            		Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            		startService(intent);
            	} else if (playlist != null) {
        			playlist.previous();
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
        		} else {
        		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
            } else if (id == R.id.next) {
            	if (isPlayingPlaylist()) {
            		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            		startService(intent);
            	} else if (playlist != null) {
        			playlist.next(Playlist.AdvanceCause.MANUAL);
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
        		} else {
        		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
            } else if (id == R.id.indicator_shuffle) {
            	// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            	if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	} else {
            		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            } else if (id == R.id.indicator_repeat) {
            	// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each with a
            	// toast.
            	Playlist.RepeatMode mode = currentRepeatMode();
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The item id is the row position placed there when the menu was built; -1 sends the item
    	// to the base class.
    	final int track = item.getItemId();
        if (track != -1) {
           	final int group = item.getGroupId();
            Intent intent = null;
           	switch (group) {
            // Sound actions need the write-settings grant first, then the storage permission, and
            // finally reach setRingtone; each step keeps the code and track in the pending fields.
            case 1:
                if (contextRingtoneEnabled) {
                	if (canWriteSettings()) {
                        requestStoragePermission(1, track);
                	} else {
                		requestWriteSettingsPermission(1, track);
                	}
                }
                break;
            case 2:
                if (contextNotificationEnabled) {
                	if (canWriteSettings()) {
                        requestStoragePermission(2, track);
                	} else {
                		requestWriteSettingsPermission(2, track);
                	}
                }
                break;
            case 3:
                if (contextAlarmEnabled) {
                	if (canWriteSettings()) {
                        requestStoragePermission(3, track);
                	} else {
                		requestWriteSettingsPermission(3, track);
                	}
                }
                break;
            // Shares the built text as plain text through ACTION_SEND, falling back to the app
            // name when the text is empty.
            case 4:
            	if (contextShareEnabled) {
                	if (playlist != null) {
                		AudioItem selectedItem = playlist.getItem(track);
                		if (selectedItem != null) {
                		    String artistLine = buildNowPlayingText(selectedItem);
                		    if (artistLine.length() == 0) {
                		        artistLine = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                		    }
                		    intent = new Intent(Intent.ACTION_SEND);
                		    intent.setType("text/plain");
                		    intent.putExtra(Intent.EXTRA_TEXT, artistLine);
                		} else {
                			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                		}
                	} else {
                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        			}
                	if (intent != null) {
            			startActivity(intent);
            		}
            	}
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // matching lookup.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download and then play: only for cacheable items that are not live streams. A PLAY
            // intent naming this track, the playlist id, the manager prefix, the title and a
            // pending load intent is wrapped as a PendingIntent and handed to the cache service,
            // which can fire it when the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent apart from earlier ones,
                        // since the system hands back an existing PendingIntent when the request
                        // code and intent match.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentList = playlist;
                        String title = selectedItem.title;
                        intent = new Intent("com.ixlerel.dev2092.app44839.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX", track);
                        intent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                        	intent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_ID", currentList.id);
                        }
                        intent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_MANAGER_PREFIX",
                        		Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                        	intent.putExtra("com.ixlerel.dev2092.app44839.extra.TITLE", title);
                        }
                        // The load intent lets the playback service reload this playlist file when
                        // it starts without the activity.
                        Intent loadIntent = Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.createLoadIntent(this, PLAYLIST_INFO_FILENAME);
                        intent.putExtra(
                        		"com.ixlerel.dev2092.app44839.extra.PLAYLIST_LOAD_INTENT",
                        		PendingIntent.getService(
                        				this, IdGenerator.nextId(),
                        				loadIntent,
                        				0));
                        String uri = selectedItem.uri;
                        PendingIntent notifyIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (notifyIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // service is started with a DOWNLOAD intent carrying the same pending
                            // intent and autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.download(uri, false, true, notifyIntent);
                            } else {
                                intent = new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", uri);
                                intent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY_INTENT", notifyIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
    		                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            	break;
            // Queues a download without playback, either directly or through a started DOWNLOAD
            // intent with autoplay off.
            case 12:
            	if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);
                	if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                        	audioCacheService.queueDownload(selectedItem.uri);
                        }
                	}
            	}
            	break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
            	if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(track);
                	if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                	}
            	}
                break;
            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrack(track);
    		    analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the service is on this playlist and the chosen row is
            // the current track, so acting on another row does nothing.
            case 16:
            	if (audioService != null && playlist != null) {
                	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                		audioService.startIndex = 0;
                		audioService.setAutoPlay(false);
                		intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                		startService(intent);
                	}
            	}
            	break;
            case 17:
            	if (audioService != null && playlist != null) {
                	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                		audioService.startIndex = 0;
                		audioService.setAutoPlay(false);
                		intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                		startService(intent);
                	}
            	}
            	break;
            // Restart: for the current track the service seeks to 0; in both branches the cached
            // item size is set to 0 when the cache service is bound, and the rows redraw if
            // anything changed.
            case 18:
            	if (audioService != null && playlist != null) {
       				boolean refresh = false;
                	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                		audioService.startIndex = 0;
                		audioService.setAutoPlay(false);
                		audioService.seekTo(0);
                	    if (audioCacheService != null) {
                	    	audioCacheService.setItemSize(playlist.getUri(track), 0);
                	    }
               			refresh = true;
                	} else if (audioCacheService != null) {
		                audioCacheService.setItemSize(playlist.getUri(track), 0);
	       				refresh = true;
                	}
                	if (refresh) {
	            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
                	}
            	}
            	break;
            // Deletes the cached file, directly or through a started DELETE intent when the cache
            // service is not bound.
            case 19:
            	if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);
                	if (selectedItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                        	audioCacheService.deleteCacheFile(selectedItem.uri);
                        }
                	}
            	}
            	break;
            // Unknown groups go to the base class; every handled group consumes the event.
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

	@Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // onCreate order: controls are inflated and wired, the list is set up, saved state is
        // restored, the launch index is read, and only then is the playlist built or loaded,
        // because refreshList needs the recycler and layout manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1577377409_29ce95e3de_fe78b630b9_activity_title);

		// The music controls are a ViewStub; with NO_ID the inflated view keeps the id from its
		// own layout, which onToolbarSwatchReady looks up as R.id.music_controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton;
        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
			imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
			imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
			imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
			imageButton.setOnClickListener(this);
        }

		// The recycler is used without null checks elsewhere, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; the share fallbacks pass it to AppInfo.getAppName.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

        // Set when a lookup was running at the last save, so the playlist is loaded with a max age
        // of 0 as when the dialog is showing.
        boolean hasPendingTask = false;
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            // A non-null item means a track-info lookup was in progress; preparing the restored
            // progress dialog starts it again.
            pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
            	hasPendingTask = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown immediately rather than waiting for the service.
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }

            // These restore the refresh-spinner and refresh-item state so the recreated menu looks
            // as before.
            startProgressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
        	// -1 when the launch intent carries no track to start.
        	autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
        	intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // No track is queued to start on its own; only the launch index can autoplay.
        playlistPending = false;

    	// When the manager is not already loading, the playlist is either loaded asynchronously
    	// (expandable) or built right here; when it is loading, the manager's current playlist is
    	// shown until its broadcast arrives.
    	if (!Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.isLoading(this)) {
    	    playlistExpandable = Playlist.isExpandable(
    	            this,
    	    		R.array.Audioplayer_1577377409_29ce95e3de_fe78b630b9_track_types,
    	    		R.array.Audioplayer_1577377409_29ce95e3de_fe78b630b9_track_files);
            if (playlistExpandable) {
            	needRefreshAction = true;
		        // Normally a day's max age; 0 instead when the track-info dialog is showing or a
		        // lookup was pending.
		        long maxAge = ((! showingTrackInfo) && (! hasPendingTask))
		        		?  MAX_PLAYLIST_AGE_MILLIS
		        		: 0L;
        		loadPlaylist(maxAge);
            } else {
            	// Build playlist synchronously
            	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            	expander.id = PLAYLIST_ASSETS_PATH;
            	expander = expander.fromResources(
            			this,
        	    		R.array.Audioplayer_1577377409_29ce95e3de_fe78b630b9_track_files,
        	    		R.array.Audioplayer_1577377409_29ce95e3de_fe78b630b9_track_titles,
        	    		R.array.Audioplayer_1577377409_29ce95e3de_fe78b630b9_track_descriptions,
        	    		R.array.Audioplayer_1577377409_29ce95e3de_fe78b630b9_track_types);
    	        // The built list takes the stored modes so shuffle and repeat survive restarts.
    	        expander.type = Playlist.PlaylistType.AUTOMATIC;
    	        expander.shuffleMode = currentShuffleMode();
    	        expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
            	refreshList();
            }
    	} else {
            // After recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedState == null) {
            	playlistExpandable =
            	    Playlist.isExpandable(
            	            this,
            	    		R.array.Audioplayer_1577377409_29ce95e3de_fe78b630b9_track_types,
            	    		R.array.Audioplayer_1577377409_29ce95e3de_fe78b630b9_track_files);
            	needRefreshAction = playlistExpandable;
            }
            // The list the manager already holds shows until its broadcast brings the new one.
            playlist = Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
            	refreshList();
            }
            // An expand still running in the manager keeps the spinner showing.
            if (Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.isExpanding(this)) {
    			showRefreshMenu();
            }
        }

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// White asks applyThemeColors for the toolbar theme's text colour; onToolbarSwatchReady
		// may later recolour with the swatch tint.
		applyThemeColors(0xFFFFFFFF);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time the
        // dialog is shown.
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    	@Override
    					public void onClick(DialogInterface dialog, int which) {
                        	// OK and cancel both clear the flag so a later save does not restore
                        	// the dialog.
                        	showingTrackInfo = false;
    					}
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    	@Override
    					public void onCancel(DialogInterface dialog) {
                        	showingTrackInfo = false;
    					}
                    })
                    .create();
            break;
        // Indeterminate progress while the lookup runs; its cancel listener acts only when a task
        // exists.
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface unused) {
                    // Cancels the running lookup and drops the pending item so no late result
                    // shows the info dialog.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
    	// The share item is forced into the toolbar with its icon; when sharing is off it is
    	// removed.
    	if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
    	} else {
    		menu.removeItem(R.id.share);
    	}
        // The refresh item is kept and may start with the spinner if one was requested before the
        // menu existed; otherwise it is removed and the reference dropped.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
            	showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
    	// Hands the inflater and menu to the base class's three-argument variant.
    	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup so it cannot post to a destroyed activity; the service itself
        // is unbound in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// A false result passes the item on to the base class as well.
    	boolean result = true;
        switch (item.getItemId()) {
        // This item only shows a toast.
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // The list position is saved before expanding so refreshList can restore it when the
        // expanded list arrives.
        case R.id.refresh:
			saveListPosition();
        	expandPlaylist();
	        analyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // The shuffle and repeat items return false when not handled here, so the base class also
        // sees them.
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	result = false;
            break;
        case R.id.stop:
        	if (audioService != null) {
    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			startService(intent);
    		}
            break;
        // Prefers the service's now-playing text when it has a prepared track, appending the uri
        // for remote items; otherwise it describes the playlist's current item, and falls back to
        // the app name.
        case R.id.share: {
        	String artistLine = "";
        	if (audioService != null && audioService.isPrepared()) {
            	String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                	artistLine = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                // The uri is appended with a space, or alone when the title part was empty.
                if (currentItem != null && currentItem.isRemote()) {
                    if (artistLine.length() > 0) {
                    	artistLine += " ";
                    }
                    artistLine += currentItem.uri;
                }
        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
                artistLine = buildNowPlayingText(playlist.getCurrentItem());
        	}
        	if (artistLine.length() == 0) {
        	    artistLine = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
        	}
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, artistLine);
            startActivity(intent);
        	break;
        }
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	result = false;
            break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        	} else {
        		result = false;
        	}
            break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
        	} else {
        		result = false;
        	}
			break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        	} else {
        		result = false;
        	}
            break;
        default:
            result = false;
            break;
        }
        // Unhandled or unconsumed items reach the base class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
    	super.onPause();
    	// Saving on each pause lets refreshList restore the scroll position when the list is
    	// rebuilt.
    	saveListPosition();
        retainingInstance = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The track-info dialog is filled only while showingTrackInfo is set and its view
            // exists; each section (artist, album, year, stream status, description) shows its
            // heading, divider and text only when that text is non-empty.
            if ((! showingTrackInfo) || (trackInfoView == null)) {
            	break;
            }
            TextView textView;
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
				// An empty title falls back to the track_has_no_title string.
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View sectionView;
            TextView valueView;
            sectionView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (sectionView != null) {
                	sectionView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                	lineView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                	valueView.setText(trackInfoArtist);
                	valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (sectionView != null) {
                	sectionView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                	lineView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                	valueView.setVisibility(View.GONE);
                }
            }
            sectionView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (sectionView != null) {
                	sectionView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                	lineView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                	valueView.setText(trackInfoAlbum);
                	valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (sectionView != null) {
                	sectionView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                	lineView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                	valueView.setVisibility(View.GONE);
                }
            }
            sectionView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (sectionView != null) {
                	sectionView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                	lineView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                	valueView.setText(trackInfoYear);
                	valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (sectionView != null) {
                	sectionView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                	lineView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                	valueView.setVisibility(View.GONE);
                }
            }
            sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (sectionView != null) {
                	sectionView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                	lineView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                	valueView.setText(trackInfoShoutcast);
                	valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if (sectionView != null) {
                	sectionView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                	lineView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                	valueView.setVisibility(View.GONE);
                }
            }
            sectionView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (sectionView != null) {
                	sectionView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                	lineView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                	valueView.setText(trackInfoDescription);
                	valueView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new description text has been laid
                    // out; a saved offset is restored then.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (sectionView != null) {
                	sectionView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                	lineView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                	valueView.setVisibility(View.GONE);
                }
            }
        	break;
        case DIALOG_GETTING_TRACK_INFO:
            // Starts the lookup that matches the item type. Each task reports back through
            // showTrackInfo or the file-tags helper (Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoReadyCallback); both clear pendingTask and pendingItem.
            if (pendingItem != null) {
                // The item is captured so the dialog keeps working with it even if pendingItem
                // changes.
                final AudioItem item = pendingItem;
                // Live streams get a stream-status lookup; other items get a tag lookup from an
                // asset or a local file.
                if (item.type.isLiveStream()) {
                    // A stream that earlier failed goes straight to showTrackInfo with empty data
                    // instead of a new lookup.
                    if (isNewHtml(item.uri)) {
	                    pendingItem = item;
		                // Shows the status, and remembers the uri of a stream whose status could not
		                // be read, so it is not asked again.
		                StreamInfoTask.AudioLoadListener listener = new Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoLoadListener(this, item);
		                final StreamInfoTask task = new StreamInfoTask(listener);
		                pendingTask = task;
	                    task.execute(new String[] {item.uri});
                    } else {
                        // LoadedTrack.empty() makes showTrackInfo use the item's title and
                        // description only.
                        showTrackInfo(item, LoadedTrack.empty());
                    }
                } else {
                    pendingItem = item;
                    // The playlist is captured so the asset path uses the folder of the list that
                    // was current when the lookup began.
                    final Playlist pendingList = playlist;
                    // Shows the file's artist, album and year tags (blank when it cannot be read).
                    TrackInfoCallback listener = new Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoReadyCallback(this, item);
                    // Asset files may live under the playlist's folder; the path is joined with a
                    // slash, so folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
		                pendingTask = task;
	                    try {
	                        String filePath = item.uri;
	                        String baseFolder = pendingList != null ? pendingList.folder : null;
		                	if (baseFolder != null && !"".equals(baseFolder)) {
		                    	StringBuilder buf = new StringBuilder(baseFolder);
		                    	buf.append("/").append(filePath);
		                    	filePath = buf.toString();
		                    }
                        	// openFd throws IOException for a missing file.
                        	AssetFileDescriptor descriptor = getAssets().openFd(filePath);
        	                task.execute(new AssetFileDescriptor[] {descriptor});
	                    } catch(IOException e) {
	                    	e.printStackTrace();
	                	    pendingTask = null;
	        	            pendingItem = null;
	        	            if (mainHandler != null) {
	        	            	// The dialog shows the item's title and description only.
	        	            	mainHandler.post(new Audioplayer_1577377409_29ce95e3de_fe78b630b9_ShowTrackInfoRunnable(this, item));
	        	            }
	                    }
	                } else {
	                	LocalInfoTask task = new LocalInfoTask(listener);
	                	pendingTask = task;
	                    task.execute(new String[] {item.uri});
	                }
                }
                break;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // by a posted call that runs after this prepare step finishes.
            if (mainHandler != null) {
            	mainHandler.post(new Runnable() {
            		@Override
                	public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                	}
                });
            }
            break;
        default:
        	break;
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleThing = menu.findItem(R.id.shuffle_mode);
        if (shuffleThing != null) {
            SubMenu subMenu = shuffleThing.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                // Checks the submenu entry matching the current shuffle mode.
                MenuItem item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatThing = menu.findItem(R.id.repeat_mode);
        if (repeatThing != null) {
            SubMenu subMenu = repeatThing.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int modeId;
                // ONE_TRACK and ALL_TRACKS map to their items; any other mode checks "off".
                switch (mode) {
                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                	modeId = R.id.repeat_mode_all;
                	break;
                default:
                    modeId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // The stored track index is used because the system result carries only the request code;
	    // only a first grant result of PERMISSION_GRANTED sets the sound.
	    switch (requestCode) {
	        case 1:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	        	break;
	        case 2:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	        	break;
	        case 3:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	        	break;
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	    }
	    // Pending values are cleared after every result, granted or not.
	    pendingRequestCode = -1;
	    pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
    	// An expandable playlist is refreshed on return: an EXPANDED status expands again and a
    	// SAVED status reloads with the one-day max age.
    	if (playlistExpandable) {
		    AdManager.reset();
    		PlaylistStatus status = Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        	} else if (status == PlaylistStatus.SAVED) {
        		loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks that the instance is being retained across a configuration change; onPause clears
    	// it.
    	retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is running; onCreate treats its presence as a pending task.
        if (pendingItem != null) { // true if still getting info
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved below.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // These are saved even when no dialog is shown, so restoring always sees the last
        // contents.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start so a changed preference applies when returning to the screen.
        playbackType = PodcastPreferences.getPlaybackType(this);
        // The START intent binds with BIND_AUTO_CREATE, which creates the service if needed;
        // serviceBinding prevents a second bind while the first is pending.
        if ((! serviceBound) && (! serviceBinding)) {
        	serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev2092.app44839.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen runs; onStop unbinds it.
        bindService(new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.START", null, this, AudioCacheService.class),
        		audioCacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app44839.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app44839.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Resets the controls to "no track" until the connection supplies the service.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
    	super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable) {
        	if (!Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.isSaving(this)) {
        		savePlaylist();
        	}
        }

    	// The sync task is cancelled before unbinding so it stops touching the cache service.
    	if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}
    	// onStart always binds the cache service, so it is always unbound here.
    	unbindService(audioCacheConnection);
    	cacheBound = false;
        // Also unbinds a bind still in flight, then clears both flags so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The next start binds again, and the connection restarts a paused blink.
        hideLoading();
        // Receivers are dropped while stopped; any state change is picked up by updatePlayerUi
        // after the next start.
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
        // The cached views are dropped so the next refresh looks them up again.
        titleView = null;
        seekBar = null;

        // Hides the spinner and clears any pending spinner request.
        hideRefreshMenu();
    }

	@Override
	protected void onToolbarSwatchReady(int bkgrndColor, final int primaryTintColor) {
        // An opaque white swatch leaves the controls bar as it is; other colours become its
        // background.
        if (bkgrndColor != 0xFFFFFFFF) {
        	toolbarColor = bkgrndColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
            	controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch tint then recolours the controls through applyThemeColors.
        applyThemeColors(primaryTintColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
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
     * Handles playlist manager broadcasts: a loaded or expanded list replaces the activity's
     * playlist and may replace the service's; a failed load triggers an expand; an ERROR_EXPANDING
     * status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Computed before the playlist is replaced: true when the service has no playlist
            	// or holds the one this activity showed so far.
            	boolean serviceHasSamePlaylist = false;
            	if (audioService != null) {
            		Playlist svcPlaylist = audioService.getPlaylist();
            		serviceHasSamePlaylist = svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist);
            	}
        		// The current modes are read before the swap and applied to the loaded list, so
        		// the user's stored choices override those in the file.
        		Playlist.RepeatMode repeatMode = currentRepeatMode();
        		Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        		Playlist loadedPlaylist = Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.getCurrentPlaylist();
        		if (loadedPlaylist != null) {
        	    	playlist = loadedPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		// Merging keeps the service's current track and state on the new list object
            		// before the rows are rebuilt.
            		mergeLoadedPlaylist(playlist);
            		refreshList();
            		updateShuffleIndicator(currentShuffleMode());
            		updateRepeatIndicator(currentRepeatMode());
                	// Writes the loaded list back through the manager.
                	savePlaylist();
                	// serviceHasSamePlaylist is only true when audioService was non-null, so the
                	// call is guarded.
                	if (serviceHasSamePlaylist) {
                		audioService.setPlaylist(playlist);
                		audioService.startIndex = 0;
                	}
                	// Refreshes the controls and restarts the blink when the service is paused on
                	// this list.
                	updatePlayerUi();
                    if (audioService != null) {
                        if ((isPlayingPlaylist()) && ((audioService.getState() == AudioService.PlaybackState.Paused))) {
                        	if (blinker != null) {
                        		blinker.start();
                        	}
                        }
                    }
        		}
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// No saved playlist could be loaded, so the tracks are expanded from resources
        		// instead.
        		expandPlaylist();
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same steps as PLAYLIST_LOADED, without saving or refreshing the controls, and
            	// the spinner is hidden whether or not a list arrived.
            	boolean serviceHasSamePlaylist = false;
            	if (audioService != null) {
            		Playlist svcPlaylist = audioService.getPlaylist();
            		serviceHasSamePlaylist = svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist);
            	}
        		Playlist.RepeatMode repeatMode = currentRepeatMode();
        		Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        		Playlist loadedPlaylist = Audioplayer_1577377409_29ce95e3de_fe78b630b9_PlaylistManager.getCurrentPlaylist();
        		if (loadedPlaylist != null) {
        	    	playlist = loadedPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		mergeLoadedPlaylist(playlist);
            		refreshList();
            		updateShuffleIndicator(currentShuffleMode());
            		updateRepeatIndicator(currentRepeatMode());
                	if (serviceHasSamePlaylist) {
                		audioService.setPlaylist(playlist);
                		audioService.startIndex = 0;
                	}
        		}
                hideRefreshMenu();
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577377409_29ce95e3de_fe78b630b9.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// A missing status extra is ignored; a present one must be a PlaylistStatus name,
            	// since valueOf throws otherwise.
            	String statusName = intent.getStringExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.STATUS");
            	if (statusName != null) {
            		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                	switch (status) {
            		case ERROR_EXPANDING:
            			hideRefreshMenu();
                		break;
                	default:
                		break;
                	}
            	}
            }
        }

        /**
         * Carries the service's playback position over to a freshly loaded list: when the service
         * plays a different playlist it returns without changes; otherwise it finds the service's
         * current item in the loaded list, sets that as its current index, copies the player
         * state, and installs the list in the service.
         */
        private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        	if (audioService != null && loadedPlaylist != null) {
	        	Playlist svcPlaylist = audioService.getPlaylist();
	    		if (svcPlaylist != null) {
	    			Playlist.prepareComparison();
	        		// Called after playlist was set to the loaded list, so this compares the
	        		// service's list with the loaded one; equal lists skip the index search.
	        		if (!svcPlaylist.isEqualTo(playlist)) {
		        		// A different playlist in the service is left alone.
		        		if (!svcPlaylist.isSamePlaylist(loadedPlaylist)) {
		        			return;
		        		}
	                	// Example: the service plays item X at index 3 while the loaded list holds
	                	// X at index 5; index 3 fails the check, indexOf finds 5, and the loaded
	                	// list's current index becomes 5.
	                	int trackIndex = svcPlaylist.getCurrentIndex();
	                	// An index of -1, or one at which the loaded list doesn't hold what the service
	                	// is playing, can't be trusted. The current item is then searched for in the
	                	// loaded list instead.
	                	if (trackIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
	    				    AudioItem item = audioService.getCurrentItem();
	    					if (item != null) {
	    		        	  	trackIndex = loadedPlaylist.indexOf(item);
	    		        	  	if (trackIndex == -1) {
	    			                trackIndex = loadedPlaylist.indexOfUri(item.uri);
	    		        	  	}
	    				    } else {
	    				    	trackIndex = -1;
	    				    }
	    				}
	    				// An item found at neither its object nor its uri leaves the loaded list's
	    				// index unchanged.
	    				if (loadedPlaylist.isValidIndex(trackIndex)) {
	              			loadedPlaylist.setCurrentIndex(trackIndex);
	              		}
            		}
	                // The loaded list takes the service's state so the rows can show playing or
	                // paused.
	                loadedPlaylist.playerState = audioService.getState();
	    		}
	            // Reached when the service has no playlist or a matching one. The loaded list
	            // becomes the service's list and its start index is reset to 0.
	            audioService.setPlaylist(loadedPlaylist);
	            audioService.startIndex = 0;
        	}
        }
    }

    /**
     * Receives the cache service's STATUS_CHANGE and DELETED broadcasts.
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
     * Applies playback service broadcasts to the controls; each broadcast is ignored unless the
     * service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked first so updates about another activity's playlist never change this screen.
            boolean playingPlaylist = isPlayingPlaylist();
            if (!playingPlaylist) {
            	return;
            }
            // The STATE extra must be a PlaybackState name; valueOf throws
            // IllegalArgumentException otherwise.
            if ("com.ixlerel.dev2092.app44839.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                // Playing refreshes all controls (which restarts the progress loop) and stops the
                // blink.
                case Playing:
                	updatePlayerUi();
                	updatePlayPauseButtons(true);
                	hideLoading();
                    break;
                // Paused keeps the position shown and blinks it.
                case Paused:
                	updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                // Stopped resets the bar and time and blanks the title unless it already reads
                // no_track.
                case Stopped:
                	if (seekBar == null) {
                		seekBar = (SeekBar)findViewById(R.id.seekbar);
                	}
                	if (seekBar != null) {
                    	seekBar.setProgress(0);
                	}
                	setCurrentTime("0:00");
                	updatePlayPauseButtons(false);
                	hideLoading();
                	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    	setTrackTitle("");
                	}
                	break;
                // Preparing shows the new title and the pause button, and resets the position.
                case Preparing:
                	if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                	}
                    updatePlayPauseButtons(true);
                    hideLoading();
                	if (seekBar != null) {
                    	seekBar.setProgress(0);
                	}
                	setCurrentTime("0:00");
                	break;
                default:
                    break;
                }
                // Every state change redraws the rows so the playing marker follows.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev2092.app44839.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev2092.app44839.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
            	}
            } else if ("com.ixlerel.dev2092.app44839.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; a stopped service blanks the title instead of
                // showing its text, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                	nowPlayingText = getString(R.string.no_track);
                } else {
            		if (audioService != null
            				&& audioService.getState() == AudioService.PlaybackState.Stopped
                    	   	&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
        	        	nowPlayingText = "";
        	   		}
                }
            	setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev2092.app44839.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev2092.app44839.broadcast.ERROR".equals(action)) {
            	// Error text replaces the title; a missing message leaves it unchanged.
            	String errorMessage = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.ERROR_MESSAGE");
            	if (errorMessage != null) {
	            	setTrackTitle(errorMessage);
            	}
            }
        }
    }

    /**
     * Brings the cache records of every playlist item in line with the files on disk and with
     * current playback, on a background thread; it returns whether any record changed so
     * onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
    	/**
    	 * Set before execute; the task reads the playlist and both services through it.
    	 */
    	Audioplayer_1577377409_29ce95e3de_fe78b630b9 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] callParams) {
        	boolean needsUpdate = false;
        	if (activity.playlist != null && activity.audioCacheService != null) {
            	// With caching disabled no file counts as present, so cached and downloaded
            	// records are reset.
            	boolean cacheEnabled = CachePrefs.isCachingEnabled();
            	boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
            	// The first loop also syncs playback states; the second, used without a playback
            	// service, checks files only.
            	if (activity.audioService != null) {
            		// When the service plays another list, an empty item is compared, so no row
            		// matches the service's track.
            		boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            		AudioItem svcItem
            			= playingPlaylist
            			?  activity.audioService.getCurrentItem()
            			:  AudioItem.empty();
	        		int trackCount = activity.playlist.size();
		    		for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
		    			if (isCancelled()) {
		                	break;
		                }
		    			AudioItem item = activity.playlist.getItem(trackIndex);
		        		if (item == null) {
		                	continue;
		            	}
		        		String fromUri = item.uri;
			    		boolean svcSameTrack = item.isSameAs(svcItem);
		            	// Only items the cache knows about have records to check.
		            	if (activity.audioCacheService.hasItem(fromUri)) {
		            		CacheItem dbItem = activity.audioCacheService.getCacheItem(fromUri);
		            		// A record flagged cached stays so only if caching is on and its file
		            		// exists under the cache path; otherwise the flag is cleared.
		            		if (dbItem.cached) {
			            		boolean isValidFlag = false;
			            		if (cacheEnabled) {
			        				if (activity.audioCacheService != null) {
			            				if (dbItem.path != null && dbItem.path.length() > 0) {
			            					StringBuilder cachePath = new StringBuilder(activity.audioCacheService.getCachedPath(dbItem.path));
			            					if (new File(cachePath.toString()).exists()) {
			                					isValidFlag = true;
			            	            	}
			            	        	}
			        	    		}
			            		}
			            		if (! isValidFlag) {
			                    	activity.audioCacheService.setItemFlag(fromUri, false);
			            			needsUpdate = true;
			                    }
		            		} else if (dbItem.state == CacheItem.CacheState.DOWNLOADED) {
			            		boolean isDownloaded = false;
			            		if (cacheEnabled) {
			        				if (activity.audioCacheService != null) {
			            				if (dbItem.path != null && dbItem.path.length() > 0) {
			            					StringBuilder cachePath = new StringBuilder(activity.audioCacheService.getCachedPath(dbItem.path));
			            					if (new File(cachePath.toString()).exists()) {
			                					isDownloaded = true;
			            	            	}
			            	        	}
			        	    		}
			            		}
		                		if (isDownloaded) {
			                    	activity.audioCacheService.setItemFlag(fromUri, true);
		                		} else {
			                    	activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
		                		}
			            		needsUpdate = true;
		            		}
		            		// The state is read from the record fetched earlier, before the
		            		// updates above.
		            		CacheItem.CacheState dbState = dbItem.state;
		            		// QUEUED records are queued again when auto-download is on, for
		            		// cacheable non-live items only.
		            		if (queueEnabled && dbState == CacheItem.CacheState.QUEUED) {
		                    	if (item.isCacheable() && !item.type.isLiveStream()) {
		                        	activity.audioCacheService.queueDownload(item.uri);
		                        }
		                	} else if (dbState == CacheItem.CacheState.PLAYING || dbState == CacheItem.CacheState.STREAMING) {
			            		if (! playingPlaylist || ! svcSameTrack) {
			                    	activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
			            			needsUpdate = true;
			            		}
		            		}
		            	}
		            	// The service's current track gets STREAMING, PLAYING or PAUSED from the
		            	// live service state, overriding the record.
		            	if (playingPlaylist && svcSameTrack) {
		                	if (activity.audioService.isPlaying()) {
		                		if (activity.audioService.isStreaming()) {
		                			activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
		            			} else {
		                			activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
		                		}
		            			needsUpdate = true;
		                	} else if (activity.audioService.isPaused()) {
		                		activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
    		            		needsUpdate = true;
		                	}
		            	}
		    		}
            	} else {
	        		// Without a playback service only the file checks run; playback states are
	        		// left as they are.
	        		int trackCount = activity.playlist.size();
		    		for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
		    			if (isCancelled()) {
		                	break;
		                }
		    			AudioItem item = activity.playlist.getItem(trackIndex);
		        		if (item == null) {
		                	continue;
		            	}
		        		String fromUri = item.uri;
		            	if (activity.audioCacheService.hasItem(fromUri)) {
		            		CacheItem dbItem = activity.audioCacheService.getCacheItem(fromUri);
		            		if (dbItem.cached) {
			            		boolean isDownloaded = false;
			            		if (cacheEnabled) {
			        				if (activity.audioCacheService != null) {
			            				if (dbItem.path != null && dbItem.path.length() > 0) {
			            					StringBuilder cachePath = new StringBuilder(activity.audioCacheService.getCachedPath(dbItem.path));
			            					if (new File(cachePath.toString()).exists()) {
			                					isDownloaded = true;
			            	            	}
			            	        	}
			        	    		}
			            		}
			            		if (! isDownloaded) {
			                    	activity.audioCacheService.setItemFlag(fromUri, false);
			            			needsUpdate = true;
			                    }
		            		} else if (dbItem.state == CacheItem.CacheState.DOWNLOADED) {
			            		boolean isDownloaded = false;
			            		if (cacheEnabled) {
			        				if (activity.audioCacheService != null) {
			            				if (dbItem.path != null && dbItem.path.length() > 0) {
			            					StringBuilder cachePath = new StringBuilder(activity.audioCacheService.getCachedPath(dbItem.path));
			            					if (new File(cachePath.toString()).exists()) {
			                					isDownloaded = true;
			            	            	}
			            	        	}
			        	    		}
			            		}
		                		if (isDownloaded) {
			                    	activity.audioCacheService.setItemFlag(fromUri, true);
		                		} else {
			                    	activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
		                		}
			            		needsUpdate = true;
		            		}
		            	}
		    		}
            	}
            } else if (activity.playlist != null) {
            	AudioCacheService service = activity.audioCacheService;
            }
        	// Boxed to Boolean for onPostExecute.
        	return needsUpdate;
        }

        @Override
    	protected final void onPostExecute(Object callResult) {
    		// A cancelled task never redraws, even if it changed records before stopping.
    		Boolean needsUpdate = (Boolean)callResult;
    		if (! isCancelled() && needsUpdate) {
    			if (activity.recyclerView != null) {
    				RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                    	recyclerAdapter.notifyDataSetChanged();
                    }
                }
    		}
       	}
    }

}
