/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks each track's download and cache state. The list is either built at once
 * from resource arrays or loaded and expanded by the PlaylistManager service, which replies by
 * local broadcast. onStart binds both services and registers the receivers, and onStop undoes all
 * of it. When the playback service connects, its playlist and currentPlaylist are reconciled and
 * any pending auto-play runs. Shuffle and repeat modes are kept in shared preferences and take
 * precedence over a playlist's own modes.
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
 * The adapter calls back into this class through ItemClickListener for row taps and through
 * ContextMenuListener for row context menus. onClick serves every player control button that
 * onCreate wires up. Ringtone actions pass through a chain of write-settings check, storage
 * permission and service request, and the chain's state lives in pendingType and pendingTrackIndex
 * until a step completes or is refused.
 */
public class Audioplayer_1577376494_5a6be96519_9c2b90f472 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Toolbar color. Used for the background color of the player controls.
     */
    private int toolbarColor;

    /**
     * Index identifier for the app name resource.
     */
    int appNameIndex = -1;

    /**
     * Type of the pending operation like Set Ringtone, Set Notification Sound, etc.
     */
    private int pendingType = -1;

    /**
     * Index of the track, which may need a desired operation like Set Ringtone, Set Notification Sound, etc.
     */
    private int pendingTrackIndex = -1;

    /**
     * Playback type.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;

    /**
     * Basic toast (if any) actually displayed on screen.
     */
    private Toast toast = null;

    /**
     * Recycler view showing all of the playlist's items.
     */
    protected RecyclerView recyclerView;

    /**
     * Layout Manager used as a requirement within Recycler View objects.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Text color used for most of the UI.
     */
    private int textColor = -536870913;

    /**
     * Line color used as an accent for buttons/indicators, etc.
     */
    private int accentColor = -536870913;

    /**
     * Indicates we have active binding launched and still open (if it finished successfully).
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call for the playback service, in onStart and in playTrack, and
     * kept after the connection completes. onStart skips binding while it is true, so repeated
     * starts do not stack binds. onStop unbinds when this or serviceBound is true and then clears
     * both, so a bind still in flight at stop time is released as well.
     */
    private boolean bindingInProgress = false;
    /**
     * Raised when the cache connection completes, and lowered both on disconnect and in onStop.
     */
    private boolean cacheBound = false;

    /**
     * Each of the first four flags gates both the context menu entry built in onCreateContextMenu
     * and its handler in onContextItemSelected. shareInActionBar decides whether the toolbar share
     * action is pinned with an icon or removed from the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText", and its comparison with the
     * no_track string decides whether a stopped player blanks the title and whether a prepared
     * service may replace it.
     */
    private String currentTitle;
    /**
     * Views are looked up on first use and then cached; onStop nulls titleView, and playTrack
     * resets it, so the next title update finds the view again.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private SeekBar seekBar;
    /**
     * Flipped on every blink tick; the value held before flipping decides whether currentTimeView
     * is shown or hidden on that tick.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread, where dialogs can be shown or removed.
     */
    private final Handler handler = new Handler();
    /**
     * Cached by updatePlayPauseButtons and onCreate. After each updatePlayPauseButtons call,
     * exactly one of the two is visible when both exist in the layout.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Local broadcast manager for app-internal broadcasts. Receivers are registered on it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Root of the inflated track info dialog. onCreateDialog sets it, and both onPrepareDialog and
     * onSaveInstanceState look up views inside it.
     */
    private View trackInfoView;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever of onServiceConnected or refreshList first runs with both a list and a service
     * uses it and resets it to -1, so it is consumed once.
     */
    private int autoPlayTrack = -1;
    /**
     * Track info dialog state. Each of these fields is written to the saved-state bundle and read
     * back in onCreate, so the dialog can be refilled after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set from the track-info context entry, read when
     * the progress dialog is prepared, saved under "GettingTrackInfo", and cleared once the lookup
     * ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; onDestroy and the progress dialog's cancel listener cancel it and drop
     * the reference.
     */
    InfoTask infoTask;
    /**
     * URI of the last live stream whose lookup failed; a repeat request for the same URI skips the
     * network and shows empty info. It is written inside the lookup callback, and volatile makes
     * that write visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable means the list comes through PlaylistManager. pendingAutoPlay asks for
     * track 0 once list and service are ready. retainingInstance is raised when a
     * non-configuration instance is retained and lowered in onPause. startProgressWhenReady
     * records a refresh spinner requested before the menu item existed. needRefreshAction keeps
     * the refresh item in the options menu.
     */
    private boolean playlistExpandable,
            pendingAutoPlay,
            retainingInstance,
            startProgressWhenReady,
            needRefreshAction;

    /**
     * Playlist shown in the list. On connect it is replaced by the service's own instance when
     * both are the same playlist, and after a load or expand by the list PlaylistManager holds.
     */
    private Playlist currentPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader trackInfoLoader;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Refresh action from the options menu, or null when it was removed or the menu has not been
     * built yet; the spinner methods touch it only when present.
     */
    private MenuItem refreshItem;
    /**
     * Connection to the playback service, bound in onStart and also from playTrack when no binding
     * exists yet.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the null checks that follow allow the reference
            // it holds to yield no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist sync below, so the controls first show the service's state
            // for whichever list it already holds.
            refreshPlaybackUi();

            // A paused service that holds this list restarts the current-time blink that onStop
            // stopped.
            if (audioService != null
                    && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // Reconciles playlists. If the service holds a non-empty list that isSamePlaylist
            // matches, the activity adopts the service's instance so its current index and state
            // carry over; if the service holds nothing, it receives ours. A non-empty list for
            // another playlist stays in the service untouched. In both handled cases the start
            // index is reset and service auto-play turned off.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent takes precedence over pendingAutoPlay, and
                // both are cleared so the play happens once. Unlike the auto-play in refreshList,
                // this path does not check whether the service is already playing or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Update indicators.
            updateShuffleIndicator(getCurrentShuffleMode());
            updateRepeatIndicator(getCurrentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference, which is cleared in
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, bound on every onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Selects the cache's current file and loads the state file named for this screen
            // before the sync task reads any cache entries.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFile("Audioplayer_1577376494_5a6be96519_9c2b90f472_cache.dat");
            // Rows follow the cached files and the playback once the cache service is there.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it is set
            // before execute. A new connection starts a new task, and onStop cancels whichever one
            // is current.
            cacheSyncTask.activity = Audioplayer_1577376494_5a6be96519_9c2b90f472.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * These three values serve as pendingType and also as permission request codes, so
     * onRequestPermissionsResult can map a result back to the matching RingtoneManager type.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone action under this code.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog flow.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Shared preferences name.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev2092.app44839.AudioActivity";
    /**
     * Shared preferences key name for PLAYLIST_MODE
     */
    private static final String PREFS_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Shared preferences key name for REPEAT_MODE
     */
    private static final String PREFS_REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Receivers are created and registered in onStart only while their field is null, and are
     * unregistered and nulled in onStop, so a start never registers a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Latest cache sync task, started each time the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Asks the cache service for the local path of a URI and reports whether a file exists there.
     * Without a bound cache service, or for a null or empty URI, the answer is false.
     * CacheSyncTask passes a cache item's path in here, so that value goes through getCachedPath
     * as well.
     */
    private boolean isCachedFile(String uri) {
        if (cacheService != null && uri != null && uri.length() > 0) {
            String cachedPath = cacheService.getCachedPath(uri);
            File asFile = new File(cachedPath);
            return asFile != null && asFile.exists();
        }
        return false;
    }

    /**
     * True for a non-null URI other than the last failed one; while lastBadHtml is null, every
     * non-null URI passes.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Shows play or pause, never both. Pause appears only when the caller reports the player
     * active and this list is the service's list; buttons missing from the layout are skipped.
     * Example: online true but the service holds another list, so play shows.
     */
    private void updatePlayPauseButtons(boolean online) {
        boolean isPlaying = online && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks this as a list screen rather than a detail screen for the base class.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called by the base class to set the layout, which holds the music controls stub inflated in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The handler blinking the current time view.
     */
    private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {

        @Override
        public final void run() {
            // Each tick shows or hides currentTimeView and flips titleVisible, so the time blinks.
            // The blinker is started when playback pauses, and showCurrentTime stops it and leaves
            // the time visible.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Builds share and now-playing text: the title with those of album, artist and year present,
     * comma separated in parentheses, plus the URI for remote items; without a title, the URI
     * alone. Example: title "Song", no album, artist "Band", year "1999", local item gives "Song
     * (Band, 1999)". The result always goes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String text = "";
        if (currentItem != null) {
            String trackTitle = currentItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = trackTitle + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    trackTitle = text + ")";
                }
                text = trackTitle;
                if (currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += ' ';
                    }
                    text += currentItem.uri;
                }
            } else {
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Final permission step of a ringtone action. It records type and track; without storage write
     * permission it either explains first in a dialog or requests at once, using the type as
     * request code so onRequestPermissionsResult can complete the action. With permission held,
     * the matching RingtoneManager type is applied at once and the pending values cleared.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            // pendingType equals the type argument here, stored when this method
                            // began, so the request code still names the ringtone type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request it again.
                                ActivityCompat.requestPermissions(Audioplayer_1577376494_5a6be96519_9c2b90f472.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset pending actions.
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Reset pending actions.
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Has permission.
            switch (type) {
                case TYPE_RINGTONE:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TYPE_NOTIFICATION:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TYPE_ALARM:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset pending actions.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks PlaylistManager to load the saved JSON playlist, passing maxAgeMillis as an extra.
     * Callers pass 86,400,000 ms, which is 24 hours, or 0 while track info is open or being
     * fetched. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ixlerel.dev2092.app44839.Audioplayer_1577376494_5a6be96519_9c2b90f472.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME", "Audioplayer_1577376494_5a6be96519_9c2b90f472_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Stops without rescheduling once onStop has nulled seekBar or when no service is
            // known.
            if (audioService == null || seekBar == null) {
                return;
            }
            // A position of -1 means unknown and shows "0:00". The runnable posts itself again
            // every 1000 ms only while the service plays, so updates end by themselves after a
            // pause or stop.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Clears the task state at once, then posts the dialog work to the main-thread handler so it
     * runs on the UI thread whichever thread calls this. Order inside the post: the progress
     * dialog is removed, the info stored, the scroll reset, and the track info dialog shown.
     */
    void showTrackInfo(AudioItem item, LoadedTrack track) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /** Ends a lookup: no task, no pending item for a state save to record. */
    void clearLoadingState() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * For a loaded track other than the empty placeholder, the song title follows the item title
     * after a blank line, and the stream block lists online status, current and unique listeners,
     * peak, maximum and bitrate on separate lines; a streamStatus of 0 reads offline. Artist,
     * album and year are stored as empty strings here, so onPrepareDialog hides those sections.
     * The description always comes from the item.
     */
    private void setTrackInfo(AudioItem item, LoadedTrack track) {
        String album = "";
        String artist = "";
        String year = "";
        String shoutcast = "";
        if (track != null && track != LoadedTrack.empty()) {
            String newLine = System.getProperty("line.separator");
            if (track.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + track.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String onlineText = track.streamStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            shoutcast = onlineText + newLine
                    + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, track.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, track.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, track.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = item.description;
    }

    /**
     * Sequential draws the shuffle icon with accentColor and shuffle keeps the current icon tinted
     * with textColor. Any other mode gets the sequential look and returns before the shared tint
     * call.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = textColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both the shown list and the service's list, then updates the indicator,
     * persists the mode name, and shows a toast only for a non-empty message, so menu choices that
     * pass null stay silent. The service's list is shuffled again only when there is no shown list
     * or hasSameOrder reports an order different from ours.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Set the Shuffle mode, show a toast.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = currentPlaylist != null
                        ? !servicePlaylist.hasSameOrder(currentPlaylist)
                        : true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon with accentColor, ONE_TRACK the repeat-one icon with
     * textColor, and ALL_TRACKS the plain icon with textColor. The final setColorFilter call sets
     * the tint that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = textColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = textColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat counterpart of applyShuffleMode: the service, the shown list, the indicator and the
     * stored preference all receive the mode, and a toast appears only for a non-empty message.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Set the Repeat mode, show a toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the button constant; the
     * cancel listener covers back presses and outside taps, so every way out resolves the pending
     * state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and an action is
     * pending, the storage-permission step runs with the stored type and track; otherwise the
     * pending action is dropped. Every result, whatever its code, is also passed to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHANGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingType, pendingTrackIndex);
                    }
                } else {
                    // Reset pending actions.
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches player control taps. Play hands currentPlaylist to the service and starts at the
     * list's current index, or 0 without a list. Previous and next go to the service only while it
     * holds this list; otherwise they move this list's cursor and redraw the rows, and without a
     * list they show an error toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                startIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (viewId == R.id.prev) {
            // isCurrentPlaylistPlaying is true only with a non-null audioService, so the service
            // calls below always have a service.
            if (isCurrentPlaylistPlaying()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceCause.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each step announced with a toast.
            Playlist.ShuffleMode mode = getCurrentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getCurrentRepeatMode();
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Row tap from the adapter; negative positions are ignored, and any other position is played
     * from this list.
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
     * Item ids carry the row position and group ids the action: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share; onContextItemSelected decodes both. Track info needs a real
     * item at that position, and the ringtone entry also needs telephony. An invalid index adds no
     * entries at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            final AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Screen title used for analytics, read from this screen's title string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577376494_5a6be96519_9c2b90f472_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Possible parent screen class names, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A bgColor of -1 leaves the controls background as it is; the text color goes through
     * applyToolbarColors in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Make controls match the toolbar tint color.
        applyToolbarColors(textColor);
    }

    /**
     * A textColor of -1 means none supplied: the toolbar theme's text color is used when that
     * theme attribute resolves, otherwise the stored color stays. accentColor is then derived from
     * the theme's inactive color for that text color, falling back to the text color itself. Play,
     * pause, previous, next, title and times take textColor; the shuffle and repeat indicators
     * take accentColor.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarThemeRes));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        accentColor = this.textColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, toolbarThemeRes), this.textColor);
        }
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
    }

    /**
     * Sets up controls, the list and the playlist source. Saved state restores the track info
     * fields, title and refresh flags, and the intent may request auto-play. When PlaylistManager
     * is idle, an expandable list is loaded in the background while a fixed list is built at once
     * from resource arrays; while it is busy, its current list is shown and the refresh spinner
     * runs if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1577376494_5a6be96519_9c2b90f472_activity_title);

        // Inflate the stub from XML.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id declared in its own root.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Store current controls buttons control access variables.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain the recycler view, which is used here and elsewhere without a
        // null check; fixed size tells it that adapter changes do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameIndex == -1) {
            appNameIndex = AppInfo.getAppNameResId(this);
        }
        boolean updatingTrackInfo;
        // initArgs is the saved bundle itself, null on a fresh start, which skips every restore
        // step below.
        Bundle initArgs = savedInstanceState != null ? savedInstanceState : null;
        updatingTrackInfo = false;
        if (initArgs != null) {
            showingTrackInfo = initArgs.getBoolean("ShowingTrackInfo");
            lastBadHtml = initArgs.getString("LastBad7Html");
            pendingItem = (AudioItem) initArgs.getParcelable("GettingTrackInfo");
            // A restored pending item means a lookup was running when state was saved; it makes
            // the load below use a max age of 0.
            updatingTrackInfo = pendingItem != null;
            trackInfoTitle = initArgs.getString("TrackInfoTitle");
            trackInfoAlbum = initArgs.getString("TrackInfoAlbum");
            trackInfoArtist = initArgs.getString("TrackInfoArtist");
            trackInfoYear = initArgs.getString("TrackInfoYear");
            trackInfoShoutcast = initArgs.getString("TrackInfoShoutcast");
            trackInfoDescription = initArgs.getString("TrackInfoDescription");
            trackInfoScrollY = initArgs.getInt("TrackInfoScrollY", 0);
            // Restoring the title also sets currentTitle, which later decides whether a service
            // title may replace it.
            currentTitle = initArgs.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            startProgressWhenReady = initArgs.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = initArgs.getBoolean("NeedRefreshAction");
            playlistExpandable = initArgs.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        if (!Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577376494_5a6be96519_9c2b90f472_track_types, R.array.Audioplayer_1577376494_5a6be96519_9c2b90f472_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // If we are opening track info, or have already done so, then don't expand and refresh.
                long maxAgeMillis = !showingTrackInfo && !updatingTrackInfo ? 86400000L : 0L;
                // Example: a fresh start passes 86,400,000 ms; a recreation with the track info
                // dialog open or a lookup running passes 0.
                startPlaylistLoad(maxAgeMillis);
            } else {
                // A fixed list gets the same id that expandPlaylist uses, the AUTOMATIC type, the
                // current modes and this class as owner, and is shown at once without any service
                // round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1577376494_5a6be96519_9c2b90f472/playlist_2";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audioplayer_1577376494_5a6be96519_9c2b90f472_track_files,
                        R.array.Audioplayer_1577376494_5a6be96519_9c2b90f472_track_titles,
                        R.array.Audioplayer_1577376494_5a6be96519_9c2b90f472_track_descriptions,
                        R.array.Audioplayer_1577376494_5a6be96519_9c2b90f472_track_types);
                tracksExpander.type = Playlist.PlaylistType.AUTOMATIC;
                tracksExpander.shuffleMode = getCurrentShuffleMode();
                tracksExpander.repeatMode = getCurrentRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                currentPlaylist = tracksExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the restored
            // flags stand as saved.
            if (initArgs == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577376494_5a6be96519_9c2b90f472_track_types, R.array.Audioplayer_1577376494_5a6be96519_9c2b90f472_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The list the manager already holds shows until its broadcast brings the new one.
            currentPlaylist = Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                refreshList();
            }
            if (Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad loads into its container here and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display information.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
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
     * Cancels a running lookup so its result is not delivered to a closing screen, and drops the
     * item and service references.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Track info inflates a fresh view into trackInfoView for onPrepareDialog to fill; leaving it
     * by OK or cancel clears showingTrackInfo, so a later save no longer records it as open.
     * Progress is indeterminate; cancelling it cancels the lookup and removes the dialog, so the
     * next showDialog builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Position comes from the item id and the action from the group id set when the menu was
     * built. Track info only stores the item and shows the progress dialog, and preparing that
     * dialog starts the lookup. Groups 1 to 3 first need the write-settings right, then storage
     * permission. Unknown groups and a position of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            if (group == 6) {
                if (currentPlaylist != null) {
                    AudioItem playlistItem = currentPlaylist.getItem(position);
                    if (playlistItem != null) {
                        pendingItem = playlistItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }
            boolean canWrite;
            int messageId;
            Intent shareIntent;
            switch (group) {
                case 1: {
                    // Set as Ringtone.
                    if (!ringtoneEnabled) {
                        return true;
                    }
                    // Without the right, the settings confirmation runs first; onActivityResult
                    // then continues to requestRingtonePermission with the stored type and track.
                    canWrite = canWriteSettings();
                    if (canWrite) {
                        requestRingtonePermission(TYPE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(TYPE_RINGTONE, position);
                    }
                    break;
                }
                case 2: {
                    // Set as Notification Sound.
                    if (!notificationEnabled) {
                        return true;
                    }
                    canWrite = canWriteSettings();
                    if (canWrite) {
                        requestRingtonePermission(TYPE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(TYPE_NOTIFICATION, position);
                    }
                    break;
                }
                case 3: {
                    // Set as Alarm Sound.
                    if (!alarmEnabled) {
                        return true;
                    }
                    canWrite = canWriteSettings();
                    if (canWrite) {
                        requestRingtonePermission(TYPE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(TYPE_ALARM, position);
                    }
                    break;
                }
                case 4: {
                    // Share.
                    if (!shareEnabled) {
                        return true;
                    }
                    // The share text comes from buildNowPlayingText, with the app-name fallback
                    // for empty text. A missing item or list shows an error toast and nothing is
                    // sent.
                    shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }
                // Download then play: a play request for this track, carrying the list id, manager
                // prefix, optional title and a pending load request, is wrapped in a PendingIntent
                // and handed to the cache download with auto-play set. Only cacheable items that
                // are not live streams qualify; anything else does nothing.
                case 11: {
                    // Download item, then play it.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Create pending intent to launch afterward.
                            int requestCode = IdGenerator.nextId();
                            final Playlist playlist = currentPlaylist;
                            String title = audioItem.title;
                            Intent playlistIntent = new Intent("com.ixlerel.dev2092.app44839.audio.action.PLAY", null, this, AudioService.class);
                            playlistIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX", position);
                            playlistIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playlistIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_ID", playlist.id);
                            }
                            playlistIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playlistIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1577376494_5a6be96519_9c2b90f472_playlist.json");
                            playlistIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            // Each PendingIntent gets its own request code from IdGenerator, so a
                            // request for another track does not match and reuse this one.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playlistIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as an intent to the cache service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    // Process using intent.
                                    Intent cacheIntent = new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a download without playing, with the same eligibility as the
                // download-and-play case; without a bound service the request goes as an intent
                // with auto-play off.
                case 12: {
                    // Download item.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: {
                    // Stop download.
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both groups play the row within this list, as a tap does.
                case 14:
                case 15: {
                    // Play within this list.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause item. Can only do this if the currently playing list is the list containing this item.
                    if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    // Stop item. Can only do this if the currently playing list is the list containing this item.
                    if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case 18: {
                    // Reset cached size of item.
                    if (audioService != null && currentPlaylist != null) {
                        boolean update = false;
                        // On the service's current track of this list, playback also seeks to 0
                        // before the stored size is zeroed; any other row needs the cache service.
                        // Rows redraw only when a size was reset.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(currentPlaylist.getUri(position), 0);
                            }
                            update = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(currentPlaylist.getUri(position), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete item.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes through a direct call or an intent, in the same way as
                            // downloads.
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                // Process using intent.
                                Intent cacheIntent = new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Share is pinned with an icon or removed per shareInActionBar. Refresh stays only when
     * needRefreshAction holds, and a spinner requested before the menu existed starts now that the
     * item is known. The superclass overload receives the inflater and a false flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stores the list's scroll position and playback index each time the screen leaves the
     * foreground, and clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the track info view each time it is shown: the title, or track_has_no_title when
     * empty, then artist, album, year, stream and description sections, each heading, divider and
     * text shown only when its text is non-empty and hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String info = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(info);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting runs the scroll after the new description text has been laid
                            // out.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Preparing the progress dialog starts the lookup for pendingItem. A live stream uses
            // StreamInfoTask unless its URI failed last time, an asset is opened relative to the
            // playlist's folder, and anything else goes to LocalInfoTask with its URI. The stream
            // and asset-error paths end in showTrackInfo or the failure runnable.
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (differsFromLastBad(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        InfoPostProcessor listener = new InfoPostProcessor() {

                            @Override
                            public final void process(LoadedTrack track, boolean success) {
                                if (success) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, track);
                                } else {
                                    // Recording the URI makes the next request for this stream
                                    // skip straight to empty info.
                                    lastBadHtml = item.uri;
                                    if (handler != null) {
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                infoTask = null;
                                                pendingItem = null;
                                                new Audioplayer_1577376494_5a6be96519_9c2b90f472_TrackInfoFailedRunnable(Audioplayer_1577376494_5a6be96519_9c2b90f472.this).run();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    } else {
                        // Already known to fail; show empty info.
                        showTrackInfo(pendingItem, LoadedTrack.empty());
                    }
                } else {
                    // A file's tags (artist, album, year) fill the dialog; an unreadable file
                    // shows it with those left blank.
                    TrackInfoCallback listener = new Audioplayer_1577376494_5a6be96519_9c2b90f472_TrackInfoReadyCallback(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        AssetFileDescriptor afd = null;
                        try {
                            String file = pendingItem.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves the uri as the path.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                            afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // the asset could not be opened
                                handler.post(new Audioplayer_1577376494_5a6be96519_9c2b90f472_TrackInfoFailedRunnable(this));
                            }
                        }
                    } else {
                        LocalInfoTask task = new LocalInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                }
            } else if (handler != null) {
                // Without an item there is nothing to look up, so the dialog is removed in a later
                // turn of the main thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; an unrecognised
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                mode = getCurrentShuffleMode();
                final int shuffleModeId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleModeId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                repeatMode = getCurrentRepeatMode();
                final int repeatModeId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatModeId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position and re-expands. Share builds its text from the service
     * while it is prepared, else from the list's current item, else from the app name. Repeat
     * choices need a list. Items left unhandled, the shuffle choices included, go to the
     * superclass, whose answer then decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode currentRepeatMode;
        boolean handled;
        Intent shareIntent;
        int itemId = item.getItemId();
        handled = false;
        switch (itemId) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // Service text equal to no_track means there is no track, so it is not shared.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    currentRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(currentRepeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    currentRepeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(currentRepeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    currentRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(currentRepeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                handled = false;
                return handled;
            }
        }
        handled = true;
        return handled;
    }

    /**
     * Request codes are the TYPE_ constants from requestRingtonePermission: a grant applies the
     * pending track, a denial does nothing, and the pending values are cleared after every result,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset pending actions.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On returning to the screen, an expandable list is re-expanded if the manager reports
     * EXPANDED, or reloaded with a 24-hour age if it reports SAVED; other statuses leave it alone.
     * AdManager is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The scroll offset is taken live from the open
     * dialog, so a restore can reopen it at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                int scrollY = scroll.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    }

    /**
     * Reads the playback type, binds the playback service unless bound or binding, binds the cache
     * service, and registers the four receivers. It then redraws the controls from whatever
     * service state is known at this moment.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlaybackType(this);

        // Connect to Audio Service.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent bindIntent = new Intent("com.ixlerel.dev2092.app44839.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen runs; onStop unbinds it.
        bindService(new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        // Register for playback state events.
        if (audioServiceReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and error,
            // all handled by AudioServiceReceiver.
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

        // Register for individual song ringtone set/fail events.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev2092.app44839.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // Cache status changes and deletions, each of which redraws the list.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app44839.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Register for playlist load/save/expand/fail events.
        if (playlistReceiver == null) {
            // PlaylistManager outcomes for load, failed load, save, expand and error.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app44839.Audioplayer_1577376494_5a6be96519_9c2b90f472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376494_5a6be96519_9c2b90f472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376494_5a6be96519_9c2b90f472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376494_5a6be96519_9c2b90f472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376494_5a6be96519_9c2b90f472.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saving is skipped while PlaylistManager is already saving or expanding. Unbinding happens
     * only after a bind, because unbinding an unbound connection throws IllegalArgumentException.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task reads the services through the activity, so it is cancelled before they
        // are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        // Disconnect from Audio Service.
        if (serviceBound || bindingInProgress) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // The next start binds again, and the connection restarts a paused blink.
        showCurrentTime();
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again on the next start, and the refresh
        // spinner stops, clearing startProgressWhenReady.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Updates controls from playback broadcasts, but only while the service holds this list; all
     * other broadcasts are dropped. A state outside the four handled ones still redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                // No playback. Skip controls update process.
                return;
            }
            if ("com.ixlerel.dev2092.app44839.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Preparing takes the new title, shows pause and zeroes the position; Playing
                    // redraws everything; Paused shows play and blinks the time; Stopped zeroes
                    // the bar and clears a real title.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev2092.app44839.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev2092.app44839.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev2092.app44839.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, the title is blanked
                // unless it already shows no_track. Example: service stopped and currentTitle
                // "Song" gives an empty title.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Not playing, so display no text.
                    if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                        value = "";
                    }
                }
                setTrackTitle(value);
            } else if ("com.ixlerel.dev2092.app44839.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlerel.dev2092.app44839.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.ERROR_MESSAGE");
                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    /**
     * Registered for the cache STATUS_CHANGE and DELETED broadcasts.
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
     * Registered for ringtone set and error broadcasts; both are received and left without action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing.
            } else if ("com.ixlerel.dev2092.app44839.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing.
            }
        }
    }

    /**
     * Applies PlaylistManager results. For loaded and expanded lists, sameList is worked out
     * before currentPlaylist is replaced, comparing the service's list with the old one. The
     * stored modes then override the file's, the list is merged into the service, rows and
     * indicators redraw, and the service keeps the new list if it held none or the same one.
     * Loading also saves the list and refreshes the controls; expanding stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean sameList;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist playlist;
            if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376494_5a6be96519_9c2b90f472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Example: a bound service with no list gives sameList true, so the fresh list
                // ends up in the service; with no service it is false.
                sameList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Get the new playlist that has been loaded, then merge with
                // current playlist.
                repeatMode = getCurrentRepeatMode();
                shuffleMode = getCurrentShuffleMode();
                playlist = Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // Override with internal modes, rather than those received
                    // from loaded caches or playlist files.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376494_5a6be96519_9c2b90f472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing saved list falls back to a fresh expansion.
                expandPlaylist();
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376494_5a6be96519_9c2b90f472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sameList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Get the new playlist that has been expanded, then merge with
                // current playlist.
                repeatMode = getCurrentRepeatMode();
                shuffleMode = getCurrentShuffleMode();
                playlist = Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // Override with internal modes, rather than those received
                    // from loaded caches or playlist files.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376494_5a6be96519_9c2b90f472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376494_5a6be96519_9c2b90f472.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error reacts, by stopping the spinner; other statuses are
                // ignored. An unknown status name makes valueOf throw.
                String value = intent.getStringExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.STATUS");
                if (value != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            // Do nothing.
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles each track's cache entry with the files on disk and with playback, on a
     * background thread, and reports whether anything changed so onPostExecute redraws the rows.
     * Cancelling stops the loop between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Activity whose playlist and services are read; the cache connection sets it before
         * execute.
         */
        Audioplayer_1577376494_5a6be96519_9c2b90f472 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            // Both preferences are read once per run, so a change during a run takes effect on the
            // next one.
            final boolean autoPin = CachePrefs.isCachingEnabled();
            final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
            int count;
            String uri;
            boolean sameList;
            AudioItem currentItem;
            boolean updated = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                if (activity.audioService != null) {
                    sameList = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list the empty placeholder stands in for the service's current
                    // item in the isSameAs checks.
                    currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        boolean currentlyPlaying = item.isSameAs(currentItem);
                        // Cached entries lose their flag when caching is off or the file is gone;
                        // downloaded but unflagged entries gain it when caching is on and the file
                        // exists, and are reset to NONE otherwise. Example: caching off and cached
                        // true, so the flag is cleared and updated set.
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (!autoPin || !activity.isCachedFile(cacheItem.path)) {
                                    // The cached file is missing or caching is disabled.
                                    activity.cacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoPin && activity.isCachedFile(cacheItem.path)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, QUEUED entries for cacheable tracks that are
                            // not live streams are queued again; PLAYING or STREAMING entries that
                            // are not the current track of this list become STOPPED.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                // Queue the item for download.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                // Mark items which are no longer playing as stopped.
                                if (!sameList || !currentlyPlaying) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and left as it is otherwise.
                        if (sameList && currentlyPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file and flag checks run.
                    count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (!autoPin || !activity.isCachedFile(cacheItem.path)) {
                                    // The cached file is missing or caching is disabled.
                                    activity.cacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoPin && activity.isCachedFile(cacheItem.path)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                // The playlist is defined, but the cache service is not available.
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
            // Do nothing.
        }

        /**
         * Redraws only after a run that changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Gets the SharedPreferences object used to store values for this activity.
     *
     * @return the preferences
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. getSavedRepeatMode supplies OFF when the key is missing, so the
     * playlist and service fallbacks apply only when preferences are unavailable. A stored name
     * that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                // The playlist has been loaded or initialized.
                // Use its repeat mode.
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                // No playlist possession. Get the audio service's mode.
                repeatMode = audioService.getRepeatMode();
            } else {
                // Default is off.
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getCurrentRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                // The playlist has been loaded or initialized.
                // Use its shuffle mode.
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                // No playlist possession. Get the audio service's mode.
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Default is sequential.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF when none was saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Restore preferences.
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            String value = settings.getString(PREFS_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Restore preferences.
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            String value = settings.getString(PREFS_PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        return shuffleMode;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers pass only the three handled types.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
        }
        if (resId != -1) {
            return getString(resId);
        } else {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Records the text in currentTitle even when the view is missing, and caches the view once
     * found.
     */
    private void setTrackTitle(String value) {
        currentTitle = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Without the menu item yet, only the flag is set and onCreateOptionsMenu starts the spinner
     * later; with it, a progress view replaces the icon and the flag stays false.
     */
    private void startRefreshAnimation() {
        boolean delay = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            delay = false;
        }
        startProgressWhenReady = delay;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Places a list with this screen's id, type, modes and owner in PlaylistManager's static slot,
     * then asks it to expand from the track resource arrays and save the result; the reply is
     * PLAYLIST_EXPANDED or an ERROR broadcast. The slot must be set before startService, and the
     * spinner starts last.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev2092.app44839.Audioplayer_1577376494_5a6be96519_9c2b90f472.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1577376494_5a6be96519_9c2b90f472/playlist_2";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1577376494_5a6be96519_9c2b90f472_track_files);
        expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1577376494_5a6be96519_9c2b90f472_track_titles);
        expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1577376494_5a6be96519_9c2b90f472_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1577376494_5a6be96519_9c2b90f472_track_types);
        expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME", "Audioplayer_1577376494_5a6be96519_9c2b90f472_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Stops the blink and leaves the time visible; before the time view has been looked up,
     * neither happens.
     */
    private void showCurrentTime() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a manager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager counts as
     * having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        // The device has no telephony.
        return false;
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order that storage is mounted, a list exists, the index holds an item, the item is
     * not a live stream, and telephony exists for ringtones; the first failing check shows its
     * toast. Otherwise SetRingtoneService receives the item, the list folder and the
     * RingtoneManager type.
     */
    private void setRingtoneForTrack(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            // Start service to set the ringtone.
            AudioItem currentItem;
            final int messageId;
            if (currentPlaylist != null) {
                currentItem = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(Audioplayer_1577376494_5a6be96519_9c2b90f472.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audioplayer_1577376494_5a6be96519_9c2b90f472.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.AUDIO_ITEM", currentItem);
                    serviceIntent.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    serviceIntent.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(Audioplayer_1577376494_5a6be96519_9c2b90f472.this, messageId, Toast.LENGTH_LONG).show();
                }
            } else {
                messageId = R.string.error_no_playlist;
                Toast.makeText(Audioplayer_1577376494_5a6be96519_9c2b90f472.this, messageId, Toast.LENGTH_LONG).show();
            }
        } else {
            // Storage is not mounted.
            Toast.makeText(Audioplayer_1577376494_5a6be96519_9c2b90f472.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First step of a ringtone action when the write-settings right is missing: it records the
     * action and asks for confirmation. OK opens this app's page of the system write-settings
     * screen for a result; any other answer, or a cancel, clears the pending action.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Do not have permission to write settings. We'll show a dialog
        // with the required explanation confirming the action.
        pendingType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch settings screen for result.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.ixlerel.dev2092.app44839");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset pending actions.
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Reset pending actions.
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };

        // Show dialog with prompt and response listeners.
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Below API level M the check always passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. If the service's old list
     * differs in content yet isSamePlaylist still matches, the playing track is found in the new
     * list by old index, then by item, then by URI, and that index is set. A different playlist
     * returns without handing over. Example: old index 3 now holds another item and the track
     * moved to 5, so index 5.
     */
    private void mergeLoadedPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepareComparison();
                // The callers have already assigned the new list to currentPlaylist, so this
                // compares the service's list with the new one. Index remapping happens only when
                // they are not equal but isSamePlaylist still matches.
                if (!oldPlaylist.isEqualTo(currentPlaylist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Find the new index of the old track.
                    int ix = oldPlaylist.getCurrentIndex();
                    if (ix == -1 || !AudioItem.areSame(playlist.getItem(ix), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try to find the item itself.
                            ix = playlist.indexOf(currentItem);
                            if (ix == -1) {
                                // Not found, so at least look it up by its URI.
                                ix = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            ix = -1;
                        }
                    }
                    if (playlist.isValidIndex(ix)) {
                        playlist.setCurrentIndex(ix);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the list's current index, checks the adapter has an item there, hands the list to the
     * service with auto-play off, and sends a play request for that index. When not yet bound, the
     * same intent also binds, and onServiceConnected then refreshes the controls; otherwise they
     * refresh at once.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset the cached title view.
            titleView = null;

            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Without a service, or with the service on another list, the bar is disabled and the controls
     * reset to no_track and "0:00". Otherwise, once prepared, the bar's maximum is the duration,
     * position and total time are shown, the service title fills in when none is shown, and the
     * once-per-second updater starts while playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                // Set the seekbar as disabled, and reset the playback
                // position data.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // List the maximum seek position.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // If there is no title yet, use the Audio Service's title.
                    if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // List the position as it is at the moment. Also, update the time label.
                    int pos = audioService.getPosition();
                    // A position of -1 means unknown.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // The duration is read again for the label; -1 shows "0:00".
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Update progress using handler
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set the seekbar change event handler.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this list; the time label follows the
                        // drag in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                // Seek only when this playlist is the one being played.
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }
                });

                // Pause shows while playing and play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The list is handed over through PlaylistManager's static slot, which the SAVE action then
     * reads, so setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlerel.dev2092.app44839.Audioplayer_1577376494_5a6be96519_9c2b90f472.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME", "Audioplayer_1577376494_5a6be96519_9c2b90f472_playlist.json");
        Audioplayer_1577376494_5a6be96519_9c2b90f472_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Zeroes the bar and the time label, looking the bar up first if it is not cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the list's player state and current
     * index, in this activity's own preferences, which are separate from the mode preferences
     * file.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards swaps its list, restores the scroll position, then
     * runs a pending auto-play when a service is bound. The explicit track is cleared whether or
     * not it played, and pendingAutoPlay is cleared on every pass that has both a list and a
     * service.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1577376494_5a6be96519_9c2b90f472));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();

        // Start a pending auto-play, if any.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or is paused on a different
                // list. It never interrupts playback that is running, or paused, on this same
                // list.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows a message in a reused Toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast instance is kept, so a new message updates its text instead of creating a
            // second toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
