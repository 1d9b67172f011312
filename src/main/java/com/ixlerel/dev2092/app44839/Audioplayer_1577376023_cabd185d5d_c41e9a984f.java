/*
 * Runs an audio playlist screen. It builds or loads a playlist, binds to a playback service and a
 * cache service, and mirrors their state in a list, a seek bar, play/pause buttons and
 * shuffle/repeat indicators. The list comes either straight from resource arrays or from a
 * playlist manager service, which loads, expands and saves a JSON file and reports back by
 * broadcast. Each arriving list is passed to the playback service through applyPlaylist, which
 * keeps the service on the track it is playing. Playback state reaches the screen through local
 * broadcasts and a one-second polling runnable, while a background task matches each row's cache
 * record against the files on disk. Binding and receiver registration happen in onStart and are
 * undone in onStop, so code that uses the services checks them for null, and setting a sound
 * carries its type and row position in two pending fields across the permission callbacks.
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
 * Also acts as the click listener for the transport and mode buttons, and as the item and
 * context-menu listener that PlaylistAdapter calls back into. Row taps therefore reach
 * onItemClick, and menu building and selection reach onCreateContextMenu and onContextItemSelected
 * below.
 */
public class Audioplayer_1577376023_cabd185d5d_c41e9a984f extends AndromoActivity
      implements View.OnClickListener,
                 PlaylistAdapter.ItemClickListener,
                 PlaylistAdapter.ContextMenuListener {

    /**
     * Registered in onStart for the ringtone service's set and error actions and unregistered in
     * onStop, so it only hears results while the screen is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev2092.app44839.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager service. A loaded or expanded list replaces the screen's list
     * and is handed to the playback service. A failed load starts an expansion from the resource
     * arrays. An expansion error only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. A service with no list at all counts as the same, which
                // lets a freshly bound service adopt the loaded list.
                boolean samePlaylist = (audioService != null
                              && (audioService.getPlaylist() == null
                                  || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The repeat and shuffle modes are read before the swap and copied onto the loaded
                // list, so the screen's current settings override whatever modes the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.getCurrentPlaylist();
                if (p != null) {

                    // Reset playlist
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The list is handed to the service before the rows are redrawn. Its current
                    // index has therefore already moved to the track the service is playing when
                    // the adapter reads it.
                    applyPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the list back through the manager, which also makes it the manager's
                    // current list.
                    savePlaylist();

                    // Only when the service held the old list, or none, is it pointed at the new
                    // instance and reset to start index 0. A service playing a different list is
                    // left alone.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // refreshPlaybackUi never starts the blink itself, so when the service is
                    // paused on this list the blinking current time is restarted here.
                    if (audioService != null
                                && isPlayingCurrentPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand main playlist
                expandPlaylist();
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as for a loaded list, except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean samePlaylist = (audioService != null
                              && (audioService.getPlaylist() == null
                                  || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.getCurrentPlaylist();
                if (p != null) {

                    // Reset playlist
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager has no current list, so the spinner is stopped after
                // every expansion broadcast.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name. valueOf throws IllegalArgumentException for
                // a name that PlaylistStatus does not define, so the manager must send one of its
                // constants.
                final String statusValue = intent.getStringExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    // Only an expansion error is handled here. It ends the refresh spinner that
                    // expandPlaylist started.
                    switch (status) {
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
     * Mirrors the playback service's broadcasts in the seek bar, the times, the title and the
     * play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service holds another playlist, so playback of
            // a different list never moves this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev2092.app44839.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must carry an AudioService.PlaybackState name, because
                // Enum.valueOf throws on null or on an unknown name.
                String playbackState = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // A new track is starting. The title comes from the service, the pause button
                    // shows, the blink stops, and the seek bar and time go back to zero before the
                    // duration is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi reads duration and position from the now prepared
                        // service and restarts the one-second progress poll.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // The current time starts blinking while paused. The Preparing, Playing
                        // and Stopped cases each stop it again.
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The title is cleared only if it is not already the no-track text, so
                        // that text survives a stop.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows show each track's playback state, so the whole list is redrawn after any
                // state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev2092.app44839.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is used both as the seek bar progress and, formatted by
                // TimeFormatter, as the current time. A missing extra gives 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev2092.app44839.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlerel.dev2092.app44839.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev2092.app44839.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // when the service is stopped and the title is not the no-track text, which
                // matches what the Stopped case leaves. For example, text arriving after a stop
                // shows an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                           && audioService.getState() == AudioService.PlaybackState.Stopped
                           && statusText != null
                           && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev2092.app44839.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show the cache state, so each change of it redraws the list.
            if (playlistView.getAdapter() != null) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Matches each playlist row's cache record against the files on disk and, when the playback
     * service is bound, against what is currently playing. Being static, it reaches the activity
     * only through the activity field, which must be set before execute. onStop cancels it.
     */
    final static class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1577376023_cabd185d5d_c41e9a984f activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Set on any change to a cache record, so onPostExecute redraws the list only when
            // something changed.
            boolean changed = false;
            if (activity.playlist != null
                   && activity.audioCacheService != null) {

                // Both cache preferences are read once per run, not once per row.
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                // With a bound playback service the loop also writes play states. Without one it
                // only repairs the cached flags and downloaded states.
                if (activity.audioService != null) {

                    // When this screen's list is not the one playing, the current item is the
                    // empty item, so no row matches it as the current track.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = isCurrentPlaylist
                                                        ? activity.audioService.getCurrentItem()
                                                        : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked for every row, so cancel(true) from onStop ends the loop between
                        // items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentItem);
                            // Rows the cache service does not know skip the file checks but can
                            // still get a playback state further down.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A row flagged as cached keeps the flag only when caching is
                                // enabled and the file still exists. For example, with caching
                                // enabled but the file gone, fileKept is false and
                                // setItemFlag(url, false) clears the flag.
                                if (cacheItem.cached) {
                                    boolean fileKept = cachingEnabled
                                                            && activity.isCachedFile(cacheItem.path);
                                    if (!fileKept) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unflagged row in the DOWNLOADED state is either
                                    // confirmed, by setting the flag when its file is present, or
                                    // reset to NONE when it is not.
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileKept = cachingEnabled
                                                                && activity.isCachedFile(cacheItem.path);
                                        if (!fileKept) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setItemFlag(url, true);
                                            changed = true;
                                        }
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued rows are passed to queueDownload,
                                // except rows that are not cacheable or are live streams.
                                if (autoDownload
                                           && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()
                                               && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                                 || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist
                                               || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state is taken from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused. A stopped service
                            // writes nothing here.
                            if (isCurrentPlaylist
                                     && isCurrentTrack) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a service the same flag and DOWNLOADED checks run, but no queueing
                    // happens and no playback states are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean fileKept = cachingEnabled
                                                            && activity.isCachedFile(cacheItem.path);
                                    if (!fileKept) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileKept = cachingEnabled
                                                                && activity.isCachedFile(cacheItem.path);
                                        if (!fileKept) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setItemFlag(url, true);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled run never touches the views, which may already be gone after onStop.
            if (!isCancelled()) {
                if (changed
                         && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean analyticsEnabled = true;
    /**
     * Holds -1 until onCreate resolves it through AppInfo. It supplies the app name used in share
     * text.
     */
    int appNameResId;

    /**
     * One checker shared by all instances, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set when the cache connection connects. While it is null, cache actions fall back to intents
     * sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on connection and cleared only in onDestroy. Code that uses it checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaybackType playerType;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast;
    private int activeColor;
    private int inactiveColor;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStop unbinds when either is set, and onStart binds only when both are false.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Blinks the current-time view while playback is paused. The runnable it drives is given to it
     * in the constructor.
     */
    private BlinkHandler blinkHandler;
    /**
     * The visibility the blink runnable applies next. It is flipped on every tick.
     */
    private boolean progressVisible;
    /**
     * Polls the service once a second while it plays and moves the seek bar and current time.
     */
    private Runnable progressRunnable;
    /**
     * Created in the constructor, so it posts to the thread the activity is built on.
     */
    private final Handler uiHandler;
    /**
     * The rotation recorded in onCreate, or -1 before that.
     */
    private int displayRotation;

    /**
     * The track index to start once the service and list are ready, taken from the AutoPlayTrack
     * intent extra. -1 means none, and it is cleared after the first attempt.
     */
    private int autoPlayTrack;
    /**
     * When set and autoPlayTrack is -1, playback starts at index 0 once ready. onCreate clears it.
     */
    private boolean pendingAutoPlay;
    private boolean cacheBound;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The last text given to setTrackTitle. It is saved with the instance state and restored in
     * onCreate.
     */
    private String statusText;

    // Track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private View trackInfoView;

    /**
     * The scroll offset of the track info dialog. It is saved with the instance state and
     * reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be visible. Its OK button and its cancel
     * listener clear it.
     */
    boolean showingTrackInfo;

    // Caching
    private CacheSyncTask cacheSyncTask;

    /**
     * The refresh action from the options menu. It is null before the menu is built or when the
     * list cannot be expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner that was asked for before refreshMenuItem existed. onCreateOptionsMenu
     * starts it once the item is there.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager's file and can be expanded. It decides the
     * refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    private TrackInfoLoader pendingTask;
    /**
     * The request type and track position carried across the permission dialogs and callbacks,
     * with -1 meaning no request. Types 1, 2 and 3 stand for ringtone, notification sound and
     * alarm sound, and are also used as the permission request codes.
     */
    private int pendingRequestType;
    private int pendingTrackPosition;

    /**
     * The running track info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    InfoTask infoTask;
    /**
     * The URI of the live stream whose info page last failed to load. It is volatile because the
     * loader callback writes it. isNewBadHtml uses it to skip a second fetch for the same stream.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is saved as GettingTrackInfo so a recreated
     * activity knows a lookup was under way.
     */
    AudioItem pendingTrackItem;

    public Audioplayer_1577376023_cabd185d5d_c41e9a984f() {
        super();
        this.appNameResId = -1;
        // -1 marks no pending permission request; see handleStoragePermission.
        this.pendingRequestType = -1;
        this.pendingTrackPosition = -1;
        this.playerType = PlaybackType.STREAM;
        this.toast = null;
        // Both colors start equal and are replaced by applyThemeColors, called from onCreate and
        // onToolbarSwatchReady.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationSoundEnabled = true;
        this.alarmSoundEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        // Runs on connection. It takes the service, refreshes the controls, reconciles the
        // service's list with this screen's and carries out any pending auto play.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder holds the service through a reference whose get may return null,
                // which the checks below allow for.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                refreshPlaybackUi();
                if (audioService != null
                           && isPlayingCurrentPlaylist()
                           && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
                // There are three cases. A service with no list or an empty one is given this
                // screen's list. A service already playing the same list is kept, and this screen
                // adopts its instance so rows and service share one object. A service playing a
                // different list is left unchanged.
                if (playlist != null
                           && audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null
                             || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                    // Auto play runs once. A track requested by the launch intent wins, otherwise
                    // a pending start at index 0 is used. Both requests are cleared so a later
                    // reconnection does not restart playback.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };
        // On connection it loads this screen's cache records and starts a CacheSyncTask to correct
        // them.
        this.cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                // Both file names are fixed strings, and the second holds this screen's cache
                // records.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCacheFile("Audioplayer_1577376023_cabd185d5d_c41e9a984f_cache.dat");
                // The rows' cache states are then brought in line with the files and playback.
                cacheSyncTask = new CacheSyncTask();
                // Must be set before execute, because doInBackground reads the activity's fields.
                cacheSyncTask.activity = Audioplayer_1577376023_cabd185d5d_c41e9a984f.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only cacheBound and pendingTask are cleared. audioCacheService itself stays set.
                cacheBound = false;
                pendingTask = null;
            }
        };
        // Each tick shows the current time when progressVisible is true and hides it otherwise,
        // then flips the flag, so the view alternates between visible and invisible. Nothing
        // happens until currentTimeView has been looked up.
        this.blinkHandler =
              new BlinkHandler(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        final int visibility = progressVisible
                                                     ? View.VISIBLE
                                                     : View.INVISIBLE;
                        currentTimeView.setVisibility(visibility);
                        progressVisible = !progressVisible;
                    }
                }
            });
        this.progressVisible = false;
        this.progressRunnable = new Runnable() {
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
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
        this.uiHandler = new Handler();
        // -1 means no rotation has been read yet and no auto-play track was requested.
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
    }

    /**
     * Builds the share text for an item: the title, then album, artist and year in parentheses,
     * then the URI for remote items. For title "Song", album "A", no artist and year "1999" it
     * gives "Song (A, 1999)". Without a title the URI is used alone. The result always goes
     * through the listening_to string resource, even when the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Track
        String nowPlayingText = "";
        if (item != null) {

            String nowPlayingTitle = item.title;
            if (nowPlayingTitle != null
                && nowPlayingTitle.length() > 0) {

                // Album, artist, year
                String nowPlayingAlbum = item.album;
                String nowPlayingArtist = item.artist;
                String nowPlayingYear = item.year;
                boolean hasAlbum = nowPlayingAlbum != null
                                && nowPlayingAlbum.length() > 0;
                boolean hasArtist = nowPlayingArtist != null
                                && nowPlayingArtist.length() > 0;
                boolean hasYear = nowPlayingYear != null
                                && nowPlayingYear.length() > 0;

                // Commas go only between the parts that are present, so a missing album leaves no
                // leading comma. Artist "B" with year "1999" gives "(B, 1999)".
                if (hasAlbum
                       || hasArtist
                       || hasYear) {

                    nowPlayingTitle += " (";
                    if (hasAlbum) {
                        nowPlayingTitle += nowPlayingAlbum;
                        if (hasArtist) {
                            nowPlayingTitle += ", "
                                                     + nowPlayingArtist;
                        }
                        if (hasYear) {
                            nowPlayingTitle += ", "
                                                     + nowPlayingYear;
                        }
                    } else if (hasArtist) {
                        nowPlayingTitle += nowPlayingArtist;
                        if (hasYear) {
                            nowPlayingTitle += ", "
                                                     + nowPlayingYear;
                        }
                    } else if (hasYear) {
                        nowPlayingTitle += nowPlayingYear;
                    }
                    nowPlayingTitle += ")";
                }

                // Remote items also carry their URI, separated from the title by a space.
                if (item.isRemote()) {
                    if (nowPlayingTitle.length() > 0) {
                        nowPlayingTitle += " ";
                    }
                    nowPlayingTitle += item.uri;
                }
                nowPlayingText = nowPlayingTitle;

            } else {

                // Fall back to URI
                String nowPlayingUri = item.uri;
                if (nowPlayingUri != null
                           && nowPlayingUri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The storage step of setting a sound. The type and position are stored first, because the
     * permission callbacks receive only a request code. With permission already granted the
     * ringtone service starts at once and the request is cleared. Otherwise the system prompt is
     * requested, preceded by an explanation dialog when Android says one should be shown.
     */
    private void handleStoragePermission(int type,
                                               int position) {

        pendingRequestType = type;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                     != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

              showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {

                          @Override
                          public final void onClick(DialogInterface dialog, int which) {

                              switch (which) {

                                  // Any button other than OK, including the negative one, drops
                                  // the pending request.
                                  default:
                                  case DialogInterface.BUTTON_NEGATIVE:
                                      pendingRequestType = -1;
                                      pendingTrackPosition = -1;
                                      break;    // Do nothing

                                  case DialogInterface.BUTTON_POSITIVE:
                                      // The pending type doubles as the request code, which
                                      // onRequestPermissionsResult maps back to a sound type.
                                      ActivityCompat.requestPermissions(
                                            Audioplayer_1577376023_cabd185d5d_c41e9a984f.this,
                                            new String[] {
                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                        pendingRequestType);
                                      break;
                              }
                          }

                          },
                          new DialogInterface.OnCancelListener() {

                          @Override
                          public final void onCancel(DialogInterface dialog) {

                              pendingRequestType = -1;
                              pendingTrackPosition = -1;
                          }

                          });

          } else {

              // The request code is the type: 1 for ringtone, 2 for notification, 3 for alarm.
              ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    type);
            }
        } else {

            // For example, type 2 with position 4 sets the item at index 4 as the notification
            // sound.
            switch (type) {
                case 1:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no permission callback will follow.
            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the largest accepted age
     * in milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        final Intent playlistLoadIntent = new Intent(
                "com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577376023_cabd185d5d_c41e9a984f_playlist.json");
        playlistLoadIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistLoadIntent);
    }

    /**
     * Called by the info loaders when a lookup ends. The lookup fields are cleared at once, and
     * the dialog swap is posted to the UI handler: the progress dialog is removed, the fields are
     * filled, and the info dialog is shown scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack trackInfo) {
        infoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Ends a lookup: no task, no pending item for a state save to record. */
    void clearLoadingState() {
        infoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Fills the fields the info dialog displays. With loaded stream info, the song title is added
     * after a blank line, so "Radio" and "Song" become "Radio", a blank line, then "Song". The
     * status text then lists online state, listeners, peak, maximum and bitrate. Otherwise the
     * item's title is used alone and the status text is empty. Artist, album and year are always
     * set blank here.
     */
    private void applyTrackInfo(final AudioItem item, final LoadedTrack trackInfo) {
        final String trackTitle = item.title;
        // LoadedTrack.empty() is compared by reference, so only that exact object counts as no
        // info.
        if (trackInfo != null
              && trackInfo != LoadedTrack.empty()) {

          String sep = System.getProperty("line.separator");
          trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                  ? trackTitle + sep
                                              + sep
                                              + trackInfo.getSongTitle()
                                  : trackTitle;
          // A nonzero streamStatus shows the online text, and zero shows the offline text.
          trackInfoShoutcast = getString(trackInfo.streamStatus != 0
                                               ? R.string.metadata_status_online
                                               : R.string.metadata_status_offline)
                               + sep
                               + getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners)
                               + sep
                               + getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners)
                               + sep
                               + getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners)
                               + sep
                               + getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);

        } else {

            trackInfoTitle = trackTitle;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon in the inactive color. SHUFFLE only
     * changes the tint to the active color and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, updates the
     * indicator, and saves the mode under PLAYLIST_MODE, which getShuffleMode reads back first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders this screen's list immediately.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            // The service's list is shuffled only when hasSameOrder reports an order different
            // from this screen's list, or when this screen has no list. If both are one instance,
            // the shuffle above has already reordered it, so it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                       && (playlist != null ? !p.hasSameOrder(playlist) : true)) {
                p.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the saved mode is in place before getShuffleMode
                // reads it again.
                edit.commit();
            }
        }

        // The menu path passes null and shows no toast, while the indicator button passes a
        // message.
        if (toastMessage != null
                   && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK and ALL_TRACKS use the active tint, with the repeat-one and repeat icons.
            // OFF and any other mode use the plain repeat icon in the inactive tint.
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to this screen's list, then saves it under
     * REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null
                   && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or a tap
     * outside the dialog calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                         DialogInterface.OnClickListener buttonListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * A playing state is shown only when the service is on this screen's list, so during playback
     * of another list the play button stays visible. The buttons are looked up lazily, and when
     * both exist exactly one of them is visible.
     */
    final private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        }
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
     * Returns false without a cache service or for a null or empty path. Otherwise the path is
     * mapped through getCachedPath, and the result is true only if that file exists on disk.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null
                      && uri != null
                      && uri.length() > 0
                      && new File(audioCacheService.getCachedPath(uri)).exists();
    }

    /**
     * True for any non-null URI other than the stream whose info page last failed.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null
                      && !uri.equals(lastBadHtml);
    }

    /**
     * The settings step of setting a sound, used when the app may not write system settings. OK
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult then continues with the storage step. Cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType,
                                                      final int requestPosition) {

        pendingRequestType = requestType;
        pendingTrackPosition = requestPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent needsWriteSettingsIntent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        needsWriteSettingsIntent.setData(
                                 Uri.parse("package:com.ixlerel.dev2092.app44839"));
                        startActivityForResult(needsWriteSettingsIntent, 50);
                        break;
                }
            }
            },
            new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {

                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Hands a new list to the service while keeping the track it is playing. If the service is on
     * a different list the method returns without changes, so that playback is untouched.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null
                   && playlist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.prepareComparison();
                // isEqualTo checks against the playlist field, while isSamePlaylist and the index
                // search use the parameter. The receivers pass the field itself, so both are the
                // same object there. When the lists are already equal, the index is left as it is.
                if (!p.isEqualTo(this.playlist)) {
                    if (!p.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = p.getCurrentIndex();
                    // If the service's own index is missing or the new list doesn't hold the
                    // current item there, the position is searched in the new list, first by item and then by
                    // URI. For example, a current track at index 3 that sits at index 5 in the new
                    // list gives index 5.
                    if (index == -1
                           || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 after the search, or out of range, leaves the new
                    // list's own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index); // New playlist item index
                    }
                }
                // The new list takes the service's playback state, which saveListPosition later
                // stores.
                playlist.playerState = audioService.getState();
            }
            // Also reached when the service had no list, which then simply takes this one.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of one still on screen instead of
     * queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null
                   && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch color. The controls then keep their background and
        // only the item colors are recomputed.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * With -1 the active color is the contrasting color of the toolbar theme's background;
     * otherwise the given color is used. The inactive color starts equal to the active one and is
     * then derived from that background and the active color. Transport buttons, the title and
     * both times get the active color, while the mode indicators start inactive until their update
     * methods retint them.
     */
    private void applyThemeColors(int itemColor) {
        if (itemColor == -1) {
            // If the theme has no toolbar theme, the active color keeps its previous value.
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int backgroundColor = ThemeUtils.getThemeBackgroundColor(this, toolbarThemeId);
                int textColor = ThemeUtils.getContrastingColor(backgroundColor);
                activeColor = textColor;
            }
        } else {
            activeColor = itemColor;
        }

        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int backgroundColor = ThemeUtils.getThemeBackgroundColor(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getInactiveColor(backgroundColor, activeColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577376023_cabd185d5d_c41e9a984f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Handles presses on the action bar items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items not handled here, shuffle changes, and repeat changes made without a playlist all
        // go on to the superclass after the switch.
        boolean needsSuper = false;
        switch (item.getItemId()) {

            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the list, so
                // refreshList can return to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {

                String nowPlayingText = "";
                // A prepared service supplies the text and, for a remote current item, its URI.
                // Without one, the list's current item is formatted by buildNowPlayingText. The
                // text falls back to the app name, so it is never empty.
                if (audioService != null
                           && audioService.isPrepared()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    // The no-track text is never shared.
                    if (nowPlayingTitle != null
                               && nowPlayingTitle.length() > 0
                               && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to,
                                nowPlayingTitle);
                    }
                    // Current track
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null
                               && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null
                               && playlist.getCurrentIndex() != -1) {

                    // Current track
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // The stop request goes to the service as a started-service intent, not as a
                    // direct call.
                    final Intent stopIntent = new Intent(
                                                     audioService.getStopAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.goto_current_track: {
                // This item always answers with the no-current-track message.
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                needsSuper = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                needsSuper = true;
                break;
            }

            case R.id.repeat_mode_all: {
                // Each repeat item applies only when a playlist exists; otherwise the superclass
                // handles the press.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    needsSuper = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    needsSuper = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    needsSuper = true;
                }
                break;
            }
            default: {
                needsSuper = true;
                break;
            }
        }
        if (needsSuper) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Handles presses on the Back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then shows 0 progress and 0:00.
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
     * Starts the SetRingtoneService for the playlist item at the given position.
     * @param position The playlist position of the item to set.
     * @param type The RingtoneManager type to set the item as.
     */
    private void startSetRingtoneService(int position, int type) {
        // The checks run in order: external storage mounted, a playlist with a valid item, not a
        // live stream, and phone hardware for ringtones. Each failure shows a toast and starts
        // nothing.
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device with no phone radio cannot take a ringtone, but notification and
                    // alarm sounds are still allowed.
                    if (!hasPhoneService()
                              && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the RingtoneManager type.
                    // Its result comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Play hands this screen's list to the service and asks it to play the list's
                    // current index. With no list, the index sent is 0.
                    if (audioService != null) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        final Intent playIntent = new Intent(
                                                    audioService.getPlayAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());

                        int trackPosition = playlist != null
                                                    ? playlist.getCurrentIndex()
                                                    : 0;
                        playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX",
                                                  trackPosition);
                        playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE",
                                                  0);
                        startService(playIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        final Intent pauseIntent = new Intent(
                                                         audioService.getPauseAction(),
                                                         null,
                                                         this,
                                                         audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        final Intent stopIntent = new Intent(
                                                        audioService.getStopAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service plays this list, it moves to the previous track itself.
                    // Otherwise only the list's current index moves and the rows are redrawn, so
                    // the next play starts there.
                    if (isPlayingCurrentPlaylist()) {
                        final Intent prevIntent = new Intent(
                                                        audioService.getPreviousAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter viewAdapter = playlistView.getAdapter();
                        if (viewAdapter != null) {
                            viewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    // Next mirrors Previous. The service advances when it holds this list;
                    // otherwise the list's own current index moves with a manual advance cause.
                    if (isPlayingCurrentPlaylist()) {
                        final Intent nextIntent = new Intent(
                                                     audioService.getNextAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceCause.MANUAL);
                        RecyclerView.Adapter viewAdapter = playlistView.getAdapter();
                        if (viewAdapter != null) {
                            viewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast saying
                    // which is now on.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(mode,
                                       getString(R.string.audio_shuffle_is_on));
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(mode,
                                       getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
                    switch (mode) {
                        case OFF: {
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            mode = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        // Builds the context menu for a row. Each item's group ID picks the action and its item ID
        // is the row position, which onContextItemSelected reads back. Nothing is added for an
        // invalid position.
        if (playlist != null
                   && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            // Track info, group 6, is offered only when the row has an item.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                         position,
                         0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group 1, ringtone, needs phone hardware. Groups 2 to 4 are notification sound, alarm
            // sound and share, each behind its own flag.
            if (ringtoneEnabled
                       && hasPhoneService()) {
                menu.add(1,
                         position,
                         0,
                         R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {

                menu.add(2,
                         position,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {

                menu.add(3,
                         position,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {

                menu.add(4,
                         position,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    static private String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The position comes from the item ID set in `onCreateContextMenu`. An ID of -1 is
        // passed to the superclass.
        int position = item.getItemId();
        if (position != -1) {

            switch (item.getGroupId()) {

                // Group 6 stores the item and shows the progress dialog with ID 3. onPrepareDialog
                // then starts the info lookup for pendingTrackItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 1:
                    // Sound groups 1 to 3 first make sure the app may write system settings, then
                    // check storage permission. Both paths carry the group number as the request
                    // type.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1,
                                                    position);
                        } else {
                            requestWriteSettingsPermission(1,
                                                           position);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                             handleStoragePermission(2,
                                                     position);
                        } else {
                            requestWriteSettingsPermission(2,
                                                           position);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                             handleStoragePermission(3,
                                                     position);
                        } else {
                             requestWriteSettingsPermission(3,
                                                            position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {

                        // Share sends the row's formatted text as plain text. A missing list or
                        // item shows a toast and sends nothing.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {

                                // Track
                                String nowPlayingText = buildNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                            } else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Group 11 downloads a cacheable, non-live track and then plays it. The play
                // intent carries the position, list ID, manager prefix, title and a pending intent
                // that reloads the playlist file, and it is wrapped in a PendingIntent handed to
                // the cache service with the download.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null
                                   && selectedItem.isCacheable()
                                   && !selectedItem.type.isLiveStream()) {

                            // Fresh request codes keep each PendingIntent distinct, since
                            // PendingIntents with equal intents and the same request code are
                            // treated as one and their extras are not compared.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent(
                                                      "com.ixlerel.dev2092.app44839.audio.action.PLAY",
                                                      null,
                                                      this,
                                                      AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX",
                                                      position);
                            playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE",
                                                      0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_ID",
                                                          currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_MANAGER_PREFIX",
                                                      Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TITLE",
                                                          title);
                            }
                            Intent loadIntent = Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.createLoadIntent(this,
                                                      "Audioplayer_1577376023_cabd185d5d_c41e9a984f_playlist.json");
                            // The nested load PendingIntent also gets its own fresh request code,
                            // so it stays distinct from earlier ones.
                            playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_LOAD_INTENT",
                                                      PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise a DOWNLOAD intent carrying the autoplay extras starts
                                // the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                                                  "com.ixlerel.dev2092.app44839.AudioCache.action.DOWNLOAD",
                                                                  null,
                                                                  getApplicationContext(),
                                                                  AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI",
                                                                  selectedItem.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY",
                                                                  true);
                                    downloadIntent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY_INTENT",
                                                                  autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Group 12 downloads without playing. The download is queued on a bound cache
                    // service, or started by intent when the service is not bound.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null
                                   && selectedItem.isCacheable()
                                   && !selectedItem.type.isLiveStream()) {

                            if (audioCacheService == null) {
                                // HTTP download
                                Intent downloadIntent = new Intent(
                                                              "com.ixlerel.dev2092.app44839.AudioCache.action.DOWNLOAD",
                                                              null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI",
                                                              selectedItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY",
                                                              false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.queueDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service. Otherwise nothing happens.
                case 13: {
                    if (playlist != null
                               && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing. Auto play is turned off first.
                case 16: {
                    if (audioService != null
                               && playlist != null) {

                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                   && playlist.isCurrentIndex(position)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Intent pauseIntent = new Intent(
                                                             audioService.getPauseAction(),
                                                             null,
                                                             this,
                                                             audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null
                               && playlist != null) {

                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                   && playlist.isCurrentIndex(position)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Intent stopIntent = new Intent(
                                                            audioService.getStopAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Rewinds the row to 0. For the current track the service also seeks. For other
                // tracks only the cached size is reset. The list is redrawn only
                // if something was reset.
                case 18: {
                    if (audioService != null
                               && playlist != null) {

                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                   && playlist.isCurrentIndex(position)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {

                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter viewAdapter = playlistView.getAdapter();
                            if (viewAdapter != null) {
                                viewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Group 19 deletes the row's cached file, directly when the cache service is
                    // bound, otherwise through a DELETE intent.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent(
                                                              "com.ixlerel.dev2092.app44839.AudioCache.action.DELETE",
                                                              null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI",
                                                              selectedItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCacheFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the superclass, and its result is returned.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 50 is the return from the write-settings screen. If writing is now allowed and a
        // request is pending, the storage step runs with the stored type and position. Otherwise
        // the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1
                           && pendingTrackPosition != -1) {
                    handleStoragePermission(pendingRequestType,
                                            pendingTrackPosition);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Request codes 1 to 3 are the sound types stored by handleStoragePermission. Only a
        // granted first result starts the service, using the stored position. The pending request
        // is cleared after every result, granted or not.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                           && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition,
                                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                           && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition,
                                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                           && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition,
                                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1577376023_cabd185d5d_c41e9a984f_activity_title);

        // The stub is replaced by the music controls layout. With -1, which is View.NO_ID, the
        // inflated view keeps the ID from its own layout, and that is the ID later looked up as
        // R.id.music_controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view is used without a null check, and the adapter code throughout this class
        // relies on it existing from here on.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // The instance state restores the track info dialog, the pending lookup, the title and
            // the refresh flags. The keys must match those written in onSaveInstanceState.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup also counts as restoring track info, which changes the load age
            // below.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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
            // Restores a spinner that was still waiting for the menu to exist.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the launch intent asks for no auto-play track.
            autoPlayTrack = startIntent.getIntExtra(
                                                 "AutoPlayTrack",
                                                 -1);
            startIntent.getBooleanExtra(
                                                 "fromNotification",
                                                 false);
        }
        pendingAutoPlay = false;
        // While the manager is not loading, the resources decide. An expandable list is loaded from the
        // manager's file and gets a refresh action. A fixed list is built straight from the
        // resource arrays.
        if (!Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                              R.array.Audioplayer_1577376023_cabd185d5d_c41e9a984f_track_types,
                                              R.array.Audioplayer_1577376023_cabd185d5d_c41e9a984f_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved list up to 24 hours old, 86,400,000 ms, is accepted. While
                // track info is shown or being restored, 0 is passed instead.
                long maxAge = !showingTrackInfo
                                         && !restoringTrackInfo
                                                ? 86400000L       // 24 hours
                                                : 0L;
                loadPlaylist(maxAge);
            } else {
                // A fixed list is built from the file, title, description and type arrays with the
                // saved modes and shown at once, with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1577376023_cabd185d5d_c41e9a984f/playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                                            this,
                                            R.array.Audioplayer_1577376023_cabd185d5d_c41e9a984f_track_files,
                                            R.array.Audioplayer_1577376023_cabd185d5d_c41e9a984f_track_titles,
                                            R.array.Audioplayer_1577376023_cabd185d5d_c41e9a984f_track_descriptions,
                                            R.array.Audioplayer_1577376023_cabd185d5d_c41e9a984f_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager loads, the expandable flag is read again only on a fresh start,
            // because otherwise it came from the saved state. An expansion still running shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                  R.array.Audioplayer_1577376023_cabd185d5d_c41e9a984f_track_types,
                                                  R.array.Audioplayer_1577376023_cabd185d5d_c41e9a984f_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The list the manager already holds shows until its broadcast brings the new one.
            playlist = Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
            if (Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here, when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown as an action with the share
        // icon; otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only when needRefreshAction is set. A spinner requested before
        // the menu was built is started now that its item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant receives the inflater and the menu, with false as its last
        // argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Defers an in-progress refresh request until an Action button is ready.
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    // Stops the refresh animation of the refresh action, if there is one.
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the menu opens, the shuffle and repeat submenus check the item that matches the
        // current mode, read through getShuffleMode and getRepeatMode.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                MenuItem checkable = submenu.findItem(id);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any mode not listed below check the repeat-off item.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    } break;
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    } break;
                    default:
                        break;
                }
                MenuItem checkable = submenu.findItem(id);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list's scroll position, player state and current track are saved each time the
        // screen leaves the foreground.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback type is read from preferences again on each start.
        playerType = PodcastPreferences.getPlaybackType(this);

        // Bind service
        if (!serviceBound
                   && !serviceBinding) {
            // serviceBinding blocks a second bind while the first is still connecting.
            serviceBinding = true;
            Intent startIntent = new Intent(
                                    "com.ixlerel.dev2092.app44839.audio.action.START",
                                    null,
                                    this,
                                    AudioService.class);
            startIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE",
                                       0);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type 0 travel with the bind intent.
            bindService(startIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen runs; onStop unbinds it.
        bindService(new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.START",
                                null,
                                this,
                                AudioCacheService.class),
                    cacheConnection,
                    Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls them, so each start registers each receiver once.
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
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls with whatever service reference is held, which is null on the first
        // start. The connection callback refreshes them again when it arrives.
        refreshPlaybackUi();
    }

    /**
     * The shuffle and repeat preferences live in one named file, read and written only through
     * this method.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                   "com.ixlerel.dev2092.app44839.AudioActivity",
                   Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Since loadSavedRepeatMode defaults to OFF, the list's mode, then
     * the service's, then OFF are used only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns OFF when nothing is saved. valueOf throws for a stored name that RepeatMode does not
     * define.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString(
                                               "REPEAT_MODE",
                                               Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL when nothing is saved. The same valueOf rule applies to the stored name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString(
                                               "PLAYLIST_MODE",
                                               Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Shows the current list. The adapter is created on the first call and handed the new list on
     * later ones. The saved scroll position is then restored, and a requested auto play is carried
     * out if the service is bound.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {

            playlistView.setAdapter(new PlaylistAdapter(
                                              this,
                                              this,
                                              this,
                                              playlist,
                                              R.layout.audio_list_row_audioplayer_1577376023_cabd185d5d_c41e9a984f));

        } else {

            PlaylistAdapter viewAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (viewAdapter != null) {
                viewAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null
                   && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or paused on another list, so
                // it never interrupts playback. The request is cleared either way.
                if (audioService.isStopped()
                         || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                         || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Activity.getPreferences uses a file private to this activity class, separate from the mode
     * file in getPrefs.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {

            // Uses the first fully visible row. With none, NO_POSITION becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    // The player state and current track are stored next to the scroll index only
                    // when a list exists.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The list is set as the manager's current one before the SAVE intent is sent, so the manager
     * writes this exact list to the JSON file.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent(
                "com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577376023_cabd185d5d_c41e9a984f_playlist.json");
        Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts a rebuild of the list from the resource arrays by the manager. An empty list with the
     * fixed ID and the current modes is first made the manager's current one. The manager is asked
     * to save after expanding and reports with PLAYLIST_EXPANDED, and the refresh spinner runs
     * until then.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent(
                "com.ixlerel.dev2092.app44839.Audioplayer_1577376023_cabd185d5d_c41e9a984f.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1577376023_cabd185d5d_c41e9a984f/playlist_1";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILES_RES_ID",
                                    R.array.Audioplayer_1577376023_cabd185d5d_c41e9a984f_track_files);
        expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.TITLES_RES_ID",
                                    R.array.Audioplayer_1577376023_cabd185d5d_c41e9a984f_track_titles);
        expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    R.array.Audioplayer_1577376023_cabd185d5d_c41e9a984f_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    R.array.Audioplayer_1577376023_cabd185d5d_c41e9a984f_track_types);
        expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME",
                                    "Audioplayer_1577376023_cabd185d5d_c41e9a984f_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the title view is missing, so the text is still saved and
        // restored.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int resourceId;
        // Only the three RingtoneManager types have labels. Any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private void setCurrentTime(String text) {
        // The view is found once and then cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @SuppressWarnings("deprecation")
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter must already have been set by refreshList. Its item at the index confirms
        // the track exists.
        PlaylistAdapter viewAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = viewAdapter != null
                                ? viewAdapter.getItem(index)
                                : null;
        if (item != null
                   && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                                     audioService.getPlayAction(),
                                     null,
                                     this,
                                     audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // take the service's now-playing text.
            titleView = null;

            // Without a connection, the same play intent is used to bind, and onServiceConnected
            // refreshes the controls when it arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Syncs the controls with the service. When the service holds this list they are enabled and
     * filled from it. Otherwise they are disabled and zeroed, and the title reads no-track.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                // Duration and position are read only from a prepared service. Before that the bar
                // just sits at 0.
                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title view has not been
                    // looked up yet, no text was set, or the title shows no-track. An error
                    // message or blank title from a broadcast is kept otherwise.
                    if (titleView == null
                               || statusText == null
                               || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00.
                    String timeString = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeString);

                    // Starts the one-second poll, which progressRunnable keeps going while the
                    // service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it holds this list, but the current
                // time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter viewAdapter = playlistView.getAdapter();
                if (viewAdapter != null) {
                    viewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list that isSamePlaylist matches, whatever the playback
     * state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                       && playlist != null
                       && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0, writing settings needs no runtime grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                       ? Settings.System.canWrite(this)
                       : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone. Only PHONE_TYPE_NONE counts as no
        // phone.
        return tm == null
                   || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void stopBlinking() {
        // Does nothing before the current-time view has been looked up. Otherwise it stops the
        // handler and leaves the view visible.
        if (blinkHandler != null
                && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written out before the activity goes to the background,
        // unless the manager is already saving or expanding it.
        if (playlistExpandable
                   && !Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling stops the sync loop at its next row and skips its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // onStart binds the cache service on every start, so it is unbound on every stop.
        unbindService(cacheConnection);
        cacheBound = false;

        // Also covers a bind that has not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The next start binds again, and the connection restarts a paused blink.
        stopBlinking();

        // Each receiver is unregistered and nulled, so the next onStart registers a fresh one.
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

        // Dropped so the next refresh looks them up again.
        titleView = null;
        seekBar = null;

        // Also clears refreshInProgress.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // The running info lookup is cancelled and the service reference dropped before the
        // superclass tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change. onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup in progress is saved so that onCreate treats the recreated activity as
        // restoring track info.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo",
                                         pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is saved only while the dialog is showing. Otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo
                   && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match those read in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload when the screen comes back. An expanded list is expanded
        // again, and a saved one is reloaded if at most a day old. 24 * 60 * 60 * 1000 is
        // 86,400,000 ms, which fits an int before it widens to long.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audioplayer_1577376023_cabd185d5d_c41e9a984f_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog 3 is the indeterminate progress shown during a track info lookup. Cancelling it
        // cancels the lookup and removes the dialog, so it is rebuilt next time. Dialog 2 shows
        // the track info and clears showingTrackInfo when dismissed with OK or cancelled.
        switch (id) {
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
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
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Called each time a dialog is about to show. Dialog 2 fills its sections from the
        // trackInfo fields, and dialog 3 starts the lookup for pendingTrackItem.
        switch (id) {
            case 2: {
                // Each section (artist, album, year, stream status, description) shows its
                // heading, line and text only when its field is non-empty. Otherwise all three are
                // hidden.
                if (showingTrackInfo
                           && trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the no-title string.
                        String title = trackInfoTitle != null
                                            && trackInfoTitle.length() > 0
                                            ? trackInfoTitle
                                            : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                               && trackInfoArtist.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                               && trackInfoAlbum.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                               && trackInfoYear.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                               && trackInfoShoutcast.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                               && trackInfoDescription.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text.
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams fetch their status page unless the same stream failed last
                    // time, in which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            InfoTask.InfoLoaderListener listener = new InfoTask.InfoLoaderListener() {

                                    @Override
                                    public void onInfoLoaded(LoadedTrack trackInfo) {

                                        // A successful load hands the parsed stream info to
                                        // showTrackInfo, which swaps the progress dialog for the
                                        // info dialog.
                                        showTrackInfo(item, trackInfo);
                                    }

                                    @Override
                                    public void onInfoLoadFailure() {

                                        // Remember the stream whose info page could not be read
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, LoadedTrack.empty());
                                    }
                            };
                            // The task is kept in infoTask so that cancelling the progress dialog
                            // or destroying the activity can cancel it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        } else {

                            showTrackInfo(item, LoadedTrack.empty());
                        }
                    } else {

                        pendingTrackItem = item;

                        // Track info: the file's artist, album and year, blank when it cannot be read
                        TrackInfoCallback listener = new Audioplayer_1577376023_cabd185d5d_c41e9a984f_TrackInfoReadyCallback(this, item);

                        // Assets are opened through the asset manager as a file descriptor. Other
                        // items are read from their URI by LocalInfoTask.
                        if (item.isAsset()) {

                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;

                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder, when set and non-empty, prefixes the asset
                                // path. For example, folder "audio" and URI "a.mp3" give
                                // "audio/a.mp3".
                                String assetPath = folder != null
                                                        && !"".equals(folder)
                                                        ? folder + "/" + path
                                                        : path;
                                assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the fetch is dropped and the
                                // spinner is removed with a toast. Removal is posted because this
                                // runs while the dialog is being prepared.
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audioplayer_1577376023_cabd185d5d_c41e9a984f_TrackInfoFailedRunnable(this));
                                }
                            }
                        } else {

                            LocalInfoTask task = new LocalInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed through a posted runnable.
                    uiHandler.post(new Runnable() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public final void run() {

                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }
}
