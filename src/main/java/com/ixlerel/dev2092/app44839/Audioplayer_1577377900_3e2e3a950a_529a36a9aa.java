/*
 * Runs a playlist screen: a RecyclerView of tracks with play, pause, previous and next, a seek
 * bar, shuffle and repeat toggles, and a context menu for ringtone, notification or alarm sounds,
 * sharing, caching and track info. Playback lives in AudioService and downloads in
 * AudioCacheService. onStart binds both services and registers local broadcast receivers; onStop
 * saves, cancels the cache sync, unbinds and unregisters, so every service field is checked for
 * null before use. The playlist comes from a separate playlist manager service: the screen sends
 * LOAD, EXPAND or SAVE intents, and the result comes back as a broadcast to
 * PlaylistManagerReceiver. That receiver swaps the list into the adapter and, when the player
 * holds no other playlist, into the service. Playback broadcasts update the seek bar, time labels,
 * title and buttons only while the service holds this screen's playlist.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

import com.ixlerel.dev2092.app44839.Playlist.RepeatMode;
import com.ixlerel.dev2092.app44839.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every control button and the item and context-menu
 * listener of PlaylistAdapter. Its view fields are looked up lazily and cleared in onStop, so any
 * method that touches a view looks it up again when the field is null.
 */
public class Audioplayer_1577377900_3e2e3a950a_529a36a9aa extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Registered in onStart for the cache service's status-change and deleted broadcasts and
     * unregistered in onStop. It never reads the intent, so both actions lead to the same full
     * redraw.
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
     * Registered in onStart for state, position, now-playing text, track-changed and error
     * broadcasts from the player. Each branch returns after handling its action, so one intent
     * touches one branch only.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The player service is shared by every playlist screen. Without this gate, broadcasts
            // about another playlist's playback would move this screen's seek bar, title and
            // buttons.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev2092.app44839.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException when the STATE extra is not a
                // constant name, and NullPointerException when the extra is missing. A sender must
                // always include a valid state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the title comes from the service,
                    // updatePlayButtons(true) shows pause instead of play, and the seek bar and
                    // current time go back to zero before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is cleared only when it is not already the no_track text, so a "no
                    // track" message set earlier stays visible after a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the current position on screen and makes the time label blink.
                    // Playing, Preparing and Stopped each stop the blink and leave the label
                    // visible.
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state broadcast ends by redrawing the list, including a state that falls
                // to the default case.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra is written straight into the seek bar, whose maximum
            // refreshPlaybackUi set from getDuration, so both use the service's time unit. A
            // missing extra moves the bar to 0.
            if ("com.ixlerel.dev2092.app44839.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev2092.app44839.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.ixlerel.dev2092.app44839.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text that
                // arrives while the service is stopped clears the title instead. For example, with
                // state Stopped and title "Song A", the text "Song B" blanks the title rather than
                // showing a track that is not playing.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Track changes are accepted here and cause no UI change in this receiver.
            if ("com.ixlerel.dev2092.app44839.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // A null message leaves the title as it is. A message replaces the title and is stored
            // in statusText by setTrackTitle, so the Stopped and now-playing branches compare
            // against the error text afterwards.
            if ("com.ixlerel.dev2092.app44839.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the manager's loaded, not-loaded, saved, expanded and error
     * broadcasts. Each carries no playlist: the list is read from the manager's static
     * getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A saved playlist file was loaded. The loaded list replaces the screen's list, takes
            // on the current shuffle and repeat modes, is synced with the service and is written
            // back with savePlaylistState.
            if ("com.ixlerel.dev2092.app44839.Audioplayer_1577377900_3e2e3a950a_529a36a9aa.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service gets the new playlist only if it has none or already plays this one
                boolean handToService = true;
                // The decision is made before the field is replaced, so it compares the service's
                // list with the screen's previous list. With the service holding playlist B while
                // the screen showed A, handToService is false and B keeps playing. With no service
                // it is also false.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    handToService = false;
                }
                // Modes are read before the field changes because getRepeatMode and getShuffleMode
                // may fall back to the current playlist. Whatever modes the loaded list carries
                // are then overwritten with these.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.getCurrentPlaylist();
                // No list in the manager means nothing changes on screen. The spinner and
                // indicators are left as they were.
                if (loadedPlaylist == null) {
                    return;
                }
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // syncServicePlaylist carries the service's current index and player state into
                // the new list before the adapter gets it. That way the highlighted row and the
                // buttons match what is already playing.
                syncServicePlaylist(playlist);
                setupList();
                updateIndicators();
                savePlaylistState();
                // When the service held nothing or this same playlist, it receives the new
                // instance again and startIndex is reset to 0, so the service and the screen share
                // one object.
                if (handToService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
                refreshPlaybackUi();
                // A paused track of this playlist keeps blinking after the list is replaced,
                // because refreshPlaybackUi does not start the blink itself.
                if ((audioService != null)
                        && (isPlayingThisPlaylist())
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    startTimeBlink();
                }
                return;
            }
            // No saved file could be used, so the list is built from the resource arrays by an
            // EXPAND request. Its result arrives later as PLAYLIST_EXPANDED.
            if ("com.ixlerel.dev2092.app44839.Audioplayer_1577377900_3e2e3a950a_529a36a9aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like PLAYLIST_LOADED, except that no save is sent here, since expandPlaylist
            // asked the manager to save after expanding, and a missing list is skipped rather than
            // returned on.
            if ("com.ixlerel.dev2092.app44839.Audioplayer_1577377900_3e2e3a950a_529a36a9aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean handToService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    handToService = false;
                }
                RepeatMode repeatMode = Audioplayer_1577377900_3e2e3a950a_529a36a9aa.this.getRepeatMode();
                ShuffleMode shuffleMode = Audioplayer_1577377900_3e2e3a950a_529a36a9aa.this.getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateIndicators();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops whether or not a list arrived, so a failed expansion
                // does not leave it spinning.
                stopRefreshProgress();
                return;
            }
            if ("com.ixlerel.dev2092.app44839.Audioplayer_1577377900_3e2e3a950a_529a36a9aa.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                return;
            }
            // The STATUS extra is parsed with valueOf, which throws on a name that is not a
            // PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner; any other status
            // leaves the screen unchanged.
            if ("com.ixlerel.dev2092.app44839.Audioplayer_1577377900_3e2e3a950a_529a36a9aa.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts and unregistered
     * in onStop.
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
     * Background pass that brings each row's cache record in line with the files on disk and with
     * what the player is doing. It returns a Boolean telling whether any record changed, and
     * onPostExecute redraws only then. The activity field must be set before execute, as
     * cacheConnection does, because doInBackground reads every service and the playlist through
     * it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audioplayer_1577377900_3e2e3a950a_529a36a9aa activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;
            // With no playlist or no cache service there is nothing to reconcile, and the task
            // reports false.
            if ((activityPlaylist != null) && (activity.cacheService != null)) {
                // Both preference values are read once per run, so a change during the pass takes
                // effect only on the next sync.
                boolean cacheEnabled = CachePrefs.isCachingEnabled();
                boolean cacheQueueEnabled = CachePrefs.isAutoDownloadEnabled();

                // With a bound player the loop also marks the current track PLAYING, STREAMING or
                // PAUSED and stops stale ones. Without it, only the cached flags are checked
                // against the files.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    // When another playlist is playing, the current track is AudioItem.empty().
                    // The playback steps at the end of the loop are skipped anyway, because
                    // playingThisPlaylist is false.
                    if (playingThisPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int playlistLen = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so onStop's cancel(true) ends a
                    // long pass between items. Null items are skipped.
                    for (int i = 0; (i < playlistLen) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // A record flagged as cached keeps its flag only while caching is
                            // enabled and the file exists. For example, with caching turned off in
                            // the preferences, every flagged record is unflagged and changed
                            // becomes true.
                            if (cacheItem.cached) {
                                // marked as cached, but the file is missing or caching is off
                                if (!(cacheEnabled && activity.hasCachedFile(cacheItem.path))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A record in state DOWNLOADED without the cached flag gets the
                                // flag when its file is present. Otherwise it goes back to NONE.
                                // Both outcomes count as a change.
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.path)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Queued downloads are submitted again only when auto-download is on
                            // and the item is cacheable and not a live stream, so a queue left
                            // from an earlier session resumes on the next sync.
                            CacheItem.CacheState itemState = cacheItem.state;
                            if ((cacheQueueEnabled) && (itemState == CacheItem.CacheState.QUEUED)) {
                                if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
                                    && ((!playingThisPlaylist) || (!isCurrentTrack))) {
                                // A PLAYING or STREAMING mark on a row that is not the current
                                // track of this playlist is stale, for example after another
                                // playlist started, so it becomes STOPPED.
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Everything below applies only to the current track of this playlist.
                        if ((!playingThisPlaylist) || (!isCurrentTrack)) {
                            continue;
                        }
                        // A playing track is marked STREAMING or PLAYING according to isStreaming.
                        // A paused one is marked PAUSED. A stopped current track keeps whatever
                        // state the steps above left.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                            continue;
                        }
                        if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                } else {
                    // Same disk checks as the bound branch, without any playback marks: a flagged
                    // record whose file is gone, or with caching off, is unflagged, and a
                    // DOWNLOADED one is flagged or reset to NONE.
                    int playlistLen = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < playlistLen) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.path)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.path)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // False when no record was touched or when the playlist or cache service was missing.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground returning a Boolean, as every path above does. The
            // list is redrawn only for an uncancelled run that changed something and while the
            // RecyclerView exists.
            Boolean changedResult = (Boolean) result;
            if ((!isCancelled()) && (changedResult.booleanValue()) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean sFirstRun = true;

    /**
     * -1 until onCreate fills it from AppInfo.getAppNameResId. It is then used as the app-name
     * argument when a share text has nothing else to say.
     */
    int appNameId = -1;
    private TrackInfoLoader model;
    /**
     * The list shown in the adapter. It may be the same instance the service holds, after
     * onServiceConnected or a handover, so changes such as shuffle or the current index are shared
     * with playback.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request code of a pending set-as action: 1 ringtone, 2 notification, 3 alarm, -1 none. It
     * survives the write-settings screen and the storage permission dialog, and each outcome
     * resets it to -1.
     */
    private int pendingRequest = -1;
    /**
     * Playlist position the pending set-as action applies to, or -1. onRequestPermissionsResult
     * passes it to setAs.
     */
    private int pendingIndex = -1;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state and compared with the no_track string to decide whether a title may be
     * replaced.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioService audioService;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Background colour from the latest toolbar swatch, applied to the control panel.
     */
    private int toolbarColor;
    /**
     * Tint for active icons and the text colour of labels. applyColors replaces it when a theme
     * text colour or a swatch text colour is found; otherwise the initial value stays.
     */
    private int defaultColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their off state. applyColors derives it from
     * defaultColor through the toolbar theme's inactive colour.
     */
    private int accentColor = -536870913;
    /**
     * bindPending keeps onStart and playTrack from binding twice while a bind is in flight. onStop
     * unbinds and clears both flags once a bind was made.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Connection to the player service. Binding is asynchronous, so everything that needs the
     * service and happens before onServiceConnected is skipped until this callback refreshes the
     * screen.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference. Its result is checked for
            // null below before any use.
            audioService = ((AudioService) ((ServiceBinder) binder).serviceReference.get());
            serviceBound = true;
            // The screen is refreshed before the playlist is adopted, so the seek bar and title
            // show the service's current state even when the service plays another playlist.
            refreshPlaybackUi();
            if ((audioService != null)
                    && (isPlayingThisPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }
            // If the service already holds a non-empty playlist that isSamePlaylist as ours, its instance
            // is adopted so both share one current index and player state. If it holds a different
            // playlist, that one is left playing. If it holds none or an empty one, ours is handed
            // over with no position restore.
            if ((playlist != null) && (audioService != null)) {
                Playlist heldPlaylist = audioService.getPlaylist();
                if ((heldPlaylist != null)
                        && (heldPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(heldPlaylist)) {
                        playlist = heldPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(heldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An AutoPlayTrack index from the launching intent wins over needsAutoPlay. Both
                // are cleared after use, so auto-play happens once per launch and not on every
                // bind after onStart.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean blinkOn = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Connection to the cache service, bound in every onStart and unbound in every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceReference.get());
            cacheBound = true;
            // The cache file named for this screen is loaded before the sync task starts.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFile("Audioplayer_1577377900_3e2e3a950a_529a36a9aa_cache.dat");
            // Brings the rows' cache states in line with the files and with playback.
            cacheSyncTask = new CacheSyncTask();
            // The task reads all its state through this field, so it must be set before execute.
            cacheSyncTask.activity = Audioplayer_1577377900_3e2e3a950a_529a36a9aa.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The track info loader is dropped together with the binding.
            model = null;
        }
    };
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    private boolean needsAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. setupList or
     * onServiceConnected plays it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager,
     * rather than one built on the spot. It decides whether the refresh action, onRestart reloads
     * and onStop saves apply.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is meant to be showing. Its OK and cancel listeners
     * clear it, and it is saved in the instance state.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description. It is saved in onSaveInstanceState and
     * replayed by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up, or null. It is saved as a parcelable so that a lookup in
     * progress can be resumed after the activity is recreated.
     */
    AudioItem trackInfoItem;
    InfoTask infoTask;
    /**
     * Uri of a live stream whose status could not be read. volatile makes a write from another
     * thread visible to the main thread, where isDifferentTrack reads it.
     */
    volatile String lastBadHtml;
    /**
     * Each run flips the current-time label between visible and invisible. blinkOn holds which of
     * the two comes next.
     */
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = (!blinkOn);
            }
        }
    });

    /**
     * Builds the share text for an item. With title "Song", artist "A", no album and year "2001",
     * the text is "Song (A, 2001)". A remote item has " " and its uri appended. Without a title
     * only the uri is used. A null item gives an empty text. The result is always wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null)
                    && (title.length() > 0)) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                text = "";
                String uri = item.uri;
                if ((uri != null)
                        && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Runs a set-as action once storage permission is held. Codes 1, 2 and 3 pick ringtone,
     * notification and alarm. Without permission it either shows the rationale dialog or asks the
     * system directly, and the answer comes back in onRequestPermissionsResult with the same
     * request code.
     */
    private void requestSetAs(int requestCode, int trackIndex) {
        pendingRequest = requestCode;
        pendingIndex = trackIndex;
        int setPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (setPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog passes this same listener to both buttons, so Cancel
                        // lands in the default branch and clears the pending request, while OK
                        // asks for permission.
                        switch (which) {
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request code is reused as the permission request
                                // code, which onRequestPermissionsResult maps back to a ringtone
                                // type.
                                ActivityCompat.requestPermissions(Audioplayer_1577377900_3e2e3a950a_529a36a9aa.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // With permission already granted, the action runs at once and the pending values are
            // cleared. Codes other than 1 to 3 just clear them.
            switch (requestCode) {
                default:
                    break;
                case 1:
                    setAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON, passing maxAge in milliseconds.
     * The outcome comes back through PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev2092.app44839.Audioplayer_1577377900_3e2e3a950a_529a36a9aa.PlaylistManager.action.LOAD", null, this, Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME", "Audioplayer_1577377900_3e2e3a950a_529a36a9aa_playlist.json");
        intent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a lookup by swapping the progress dialog (id 3) for the info dialog (id 2). The
     * work is posted to the main-thread handler, so it can be called from any thread. The scroll
     * offset restarts at 0 for new info.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack info) {
        // Clearing these before the post means a state save in between records no pending lookup.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentTrack(item.uri);
                }
            });
        }
    }

    /** Ends a lookup: no task, no pending item for a state save to record. */
    void clearLoadingState() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Fills the info dialog fields. With stream data, a non-empty song title is appended to the
     * item title after two line separators. The status, listener counts and bitrate go on separate
     * lines, and streamStatus 0 reads as offline. Artist, album and year are cleared here; the
     * description always comes from the item.
     */
    private void setTrackInfo(AudioItem item, LoadedTrack track) {
        String shoutcastInfo;
        if ((track != null) && (track != LoadedTrack.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (track.getSongTitle().length() > 0) {
                trackInfoTitle = (item.title + lineSeparator + lineSeparator + track.getSongTitle());
            } else {
                trackInfoTitle = item.title;
            }
            int statusResId = track.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            String status = getString(statusResId);
            shoutcastInfo = status + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(track.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(track.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(track.bitrate)});
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL and any other mode tint the shuffle icon with the accent colour. SHUFFLE tints it
     * with the default colour and keeps the current drawable.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's list and to the service's list, refreshes the icon,
     * stores the mode under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist heldPlaylist = null;
        if (audioService != null) {
            heldPlaylist = audioService.getPlaylist();
        }
        // The service's list is shuffled again only when hasSameOrder reports a different order
        // from the screen's list. With no screen list it is always shuffled when SHUFFLE is
        // chosen.
        if (heldPlaylist != null) {
            heldPlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == ShuffleMode.SHUFFLE)) {
                if (playlist != null) {
                    boolean areSame = (heldPlaylist.hasSameOrder(playlist));
                    boolean shouldResetShuffle = !areSame;
                    if (shouldResetShuffle) {
                        heldPlaylist.shuffle();
                    }
                } else {
                    heldPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once, for
                // example in onPrepareOptionsMenu.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and any other mode use the plain repeat icon with the accent tint. ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both with the default tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the screen's list, refreshes the icon and stores
     * the mode under REPEAT_MODE, so the next getRepeatMode returns it.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null)
                && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel both call positiveCallback, which tells them apart by the which argument.
     * cancelCallback covers dismissing with back or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveCallback, DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveCallback).setNegativeButton(android.R.string.cancel, positiveCallback).setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * The argument means "show pause". It is forced to false while the service is not on this
     * playlist, so another playlist's playback never hides the play button. Exactly one of play
     * and pause is visible once both views exist.
     */
    private void updatePlayButtons(boolean includePlayButton) {
        if ((includePlayButton) && (isPlayingThisPlaylist())) {
            includePlayButton = true;
        } else {
            includePlayButton = false;
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (includePlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (includePlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null url counts as different.
     */
    private boolean isDifferentTrack(String currentUrl) {
        return (currentUrl != null)
                && (!currentUrl.equals(lastBadHtml));
    }

    /**
     * The argument goes through getCachedPath before the disk check, and callers pass
     * CacheItem.path. A null or empty argument, or no cache service, gives false.
     */
    private boolean hasCachedFile(String uri) {
        // The file is checked at the path the cache service maps the argument to, not at the
        // argument itself.
        boolean ret = false;
        if ((cacheService != null)
                && (uri != null)
                && (uri.length() > 0)) {
            String cachedPath = cacheService.getCachedPath(uri);
            if (new File(cachedPath).exists()) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Asks the user to open the system write-settings screen for this package. The screen returns
     * with request code 50 to onActivityResult, which resumes the pending set-as action through
     * requestSetAs. Cancel clears the pending values.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequest = requestCode;
        pendingIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        pendingRequest = -1;
                        pendingIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlerel.dev2092.app44839"));
                        startActivityForResult(intent, 50);
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands a new instance of the playlist to the service while keeping its place. When the
     * service holds a list that is not equal to the screen's list but isSamePlaylist as the new
     * one, the current index is carried over and, if needed, looked up by item and then by uri. A
     * list for another playlist stops the handover. A service with no list just receives the new
     * one.
     */
    private void syncServicePlaylist(Playlist servicePlaylist) {
        if ((audioService == null)
                || (servicePlaylist == null)) {
            return;
        }
        Playlist heldPlaylist = audioService.getPlaylist();
        if (heldPlaylist != null) {
            Playlist.prepareComparison();
            // The comparison uses the field playlist; each caller passes that same field.
            if (!heldPlaylist.isEqualTo(playlist)) {
                if (!heldPlaylist.isSamePlaylist(servicePlaylist)) {
                    return;
                }
                // For example, the service at index 3 playing item X, with X at index 5 in the new
                // list, gives 5 from indexOf. If X is not found, indexOfUri looks it up by uri,
                // and -1 leaves the new list's index unchanged through the isValidIndex check.
                int track = heldPlaylist.getCurrentIndex();
                // look the playing item up again if the new playlist doesn't hold it at the service's current index
                if ((track == -1)
                        || (!AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem()))) {
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        track = servicePlaylist.indexOf(currentAudioItem);
                        if (track == -1) {
                            String url = currentAudioItem.uri;
                            track = servicePlaylist.indexOfUri(url);
                        }
                    } else {
                        track = -1;
                    }
                }
                if (servicePlaylist.isValidIndex(track)) {
                    servicePlaylist.setCurrentIndex(track);
                }
            }
            // Copying the player state lets the screen show the service's Playing or Paused state
            // on the new instance.
            servicePlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(servicePlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Empty or null messages show nothing. The shared Toast is created once and its text replaced
     * for each message.
     */
    private void showToast(String toastMessage) {
        if ((toastMessage != null)
                && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Takes a text colour for the controls, or -1 to read it from the toolbar theme. The accent
     * colour is the theme's inactive variant of that colour, or the same colour when no toolbar
     * theme resolves. Play, pause, previous, next and the time and title labels use the default
     * colour; the shuffle and repeat icons use the accent.
     */
    private void applyColors(int color) {
        int toolbarTheme;
        // With -1 and no toolbar theme, defaultColor keeps its previous value.
        if (color == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
                defaultColor = color;
            }
        } else {
            defaultColor = color;
        }
        accentColor = defaultColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, toolbarTheme), defaultColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
    }

    /**
     * Checks run in order, and each failure shows a long toast and returns: external storage
     * mounted, a playlist, a valid index with an item, not a live stream, and a phone radio for
     * ringtones only. The work itself runs in SetRingtoneService, which gets the item, the
     * playlist folder and the ringtone type.
     */
    private void setAs(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (playlist == null) {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        boolean hasPhoneHardware = hasPhoneRadio();
        if ((!hasPhoneHardware)
                && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Marks the index as current, then, when the adapter has an item there and the service is
     * bound, hands the screen's list to the service and sends a play intent with TRACK_INDEX.
     * Without a service only the index moves.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;
            // While unbound, the play intent is also used to bind, and bindPending stops onStart
            // from binding a second time. When already bound, the screen refreshes at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Label used in the storage and live-stream error messages. Only the three RingtoneManager
     * types are accepted; any other value throws IllegalArgumentException.
     */
    private String getSetAsLabel(int ringtoneType) {
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                break;
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * statusText is updated even when the title view is not found, so the text is saved and
     * compared later anyway.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = ((TextView) findViewById(R.id.track_title));
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Builds an empty AUTOMATIC playlist with this screen's id, modes and owner class, places it
     * in the manager's static slot, and then asks the manager to expand the track arrays into it
     * and save the result. The spinner starts at once; PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev2092.app44839.Audioplayer_1577377900_3e2e3a950a_529a36a9aa.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1577377900_3e2e3a950a_529a36a9aa/playlist_5";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist template = expander.build();
        // The template is placed before the intent is sent, so the manager already has it when the
        // EXPAND request arrives.
        Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.setCurrentPlaylist(template);
        intent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1577377900_3e2e3a950a_529a36a9aa_track_files);
        intent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1577377900_3e2e3a950a_529a36a9aa_track_titles);
        intent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1577377900_3e2e3a950a_529a36a9aa_track_descriptions);
        intent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1577377900_3e2e3a950a_529a36a9aa_track_types);
        intent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME", "Audioplayer_1577377900_3e2e3a950a_529a36a9aa_playlist.json");
        intent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist into it. It
     * restores the scroll position and then handles a pending auto-play. Auto-play needs both a
     * playlist and a bound service; otherwise the request waits for onServiceConnected.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1577377900_3e2e3a950a_529a36a9aa));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        boolean playingThisPlaylist;
        // A requested track plays only when the service is stopped or paused on another playlist,
        // so it never interrupts this or another playlist that is playing. The request is dropped
        // either way.
        if (autoPlayTrack >= 0) {
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // start only when nothing plays or another playlist is paused
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (needsAutoPlay) {
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached from both auto-play branches, so a pending needsAutoPlay is consumed once.
        needsAutoPlay = false;
    }

    /**
     * Shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE values. The list position
     * is stored separately through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev2092.app44839.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. getSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored string is not a RepeatMode name.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        return mode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. valueOf throws on a stored string that is not
     * a ShuffleMode name.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    /**
     * Reads listIndex from the activity's own preferences, 0 when missing, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1). The
     * playlist's player state and current index are stored in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar when needed, then puts it and the current-time label back to zero.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist as ours, whatever its playback state,
     * so a stopped or paused service still counts. Receivers, buttons and the seek bar gate on
     * this so they never act on another playlist's playback.
     */
    private boolean isPlayingThisPlaylist() {
        // Gates the receivers, the prev and next buttons, the seek bar listener and
        // refreshPlaybackUi.
        boolean result = false;
        if ((audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
            result = true;
        }
        return result;
    }

    /**
     * Below API 23 the permission to write system settings is granted by the manifest alone, so
     * the result is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Counts as having a phone radio unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also gives true.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * The blink continues until stopTimeBlink, which leaves the label visible.
     */
    private void startTimeBlink() {
        if (timeBlinker != null)
            timeBlinker.start();
    }

    private static boolean isExternalStorageMounted() {
        boolean result = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            result = true;
        return result;
    }

    /**
     * Replaces the refresh menu item with a progress view. startProgressWhenReady is replayed by
     * onCreateOptionsMenu and saved in the instance state, so a spinner requested before the menu
     * exists appears once it does.
     */
    private void startRefreshProgress() {
        boolean startLater;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startLater = false;
        } else {
            // the menu isn't ready yet; start once the refresh item exists
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Also clears the deferred request, so a menu created later shows the plain refresh action.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the whole playback panel from the service. The seek bar is looked up on every call
     * because onStop clears the field.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        final boolean isPlayThisPlaylist = isPlayingThisPlaylist();
        // Without a service on this playlist, the panel is reset to the empty state: a disabled
        // bar, 0:00 labels, the no_track title, the play button and a redrawn list.
        if ((audioService == null) || (!isPlayThisPlaylist)) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // Until the service is prepared there is no duration, so the bar only goes to 0 and the
        // labels keep their text.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // set title
            if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // set current time
            int position = audioService.getPosition();
            String currentTime = "0:00";
            // A position of -1 means none is known and shows as 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(currentTime);

            // set total time
            int duration = audioService.getDuration();
            String totalTime = "0:00";
            if (duration != -1) {
                totalTime = TimeFormatter.format(duration);
            }
            setTotalTime(totalTime);

            // Position updates then continue in progressUpdater every 1000 ms while playback runs.
            if (audioService.isPlaying()) {
                final int msec = 1000;
                seekBar.postDelayed(progressUpdater, msec);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Only changes made by the user reach the service. The label follows the drag even when
        // the service is on another playlist, but seekTo is sent only for this one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if ((fromUser) && (audioService != null)) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // The pause button shows while the service is playing, otherwise the play button.
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Places the screen's list in the manager's static slot and asks the manager to save it to the
     * playlist JSON. The PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.ixlerel.dev2092.app44839.Audioplayer_1577377900_3e2e3a950a_529a36a9aa.PlaylistManager.action.SAVE", null, this, Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME", "Audioplayer_1577377900_3e2e3a950a_529a36a9aa_playlist.json");
        Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both icons follow the stored modes, not the playlist's own fields.
     */
    private void updateIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Needs the label to exist, and then leaves it visible so that a stop during the invisible
     * half of the blink does not hide the time.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null)
                && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a click on a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String contentType = getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry carries the action in its group id and the row position in its item id,
     * which onContextItemSelected reads back. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the row has an item; without one the header
                // falls back to the generic menu title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setAs.
            if ((ringtoneEnabled) && (hasPhoneRadio())) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577377900_3e2e3a950a_529a36a9aa_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If writing is still denied, the
     * pending action is dropped. Otherwise it continues to the storage permission step through
     * requestSetAs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRequest = -1;
                pendingIndex = -1;
            } else if ((pendingRequest != -1)
                    && (pendingIndex != -1)) {
                requestSetAs(pendingRequest, pendingIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the screen's list to the service even when it was playing another
            // playlist, and starts the list's current index.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    startIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    String eventName = getEventName();
                    String contentType = getActivityTitleForAnalytics();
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
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the list's current index moves and the list redraws, so the next
                // play starts from the new row.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceCause.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // with a toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu, and -1 means the item did not
     * come from that menu, so it goes to the superclass. The group id selects the action; unknown
     * groups also go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean done = true;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int refreshNeeded = 0;
                AudioItem audioItem;
                switch (groupId) {
                    default:
                        done = super.onContextItemSelected(item);
                        break;
                    case 1:
                        if (ringtoneEnabled) {
                            // Set-as actions first need permission to write system settings, then
                            // storage permission. Both steps keep the request in pendingRequest
                            // and pendingIndex.
                            if (canWriteSettings())
                                requestSetAs(1, position);
                            else {
                                requestWriteSettings(1, position);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings())
                                requestSetAs(2, position);
                            else {
                                requestWriteSettings(2, position);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings())
                                requestSetAs(3, position);
                            else {
                                requestWriteSettings(3, position);
                            }
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String shareText = describeItem(audioItem);
                                    if (shareText.length() == 0) {
                                        Object[] formatArgs = new Object[1];
                                        formatArgs[0] = AppInfo.getAppName(this, appNameId);
                                        shareText = getString(R.string.listening_to, formatArgs);
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null)
                                startActivity(intent);
                        }
                        break;
                    case 11:
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            // Download-and-play applies only to cacheable items that are not live
                            // streams.
                            if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                                // Each PendingIntent gets a fresh request code.
                                // PendingIntent.getService with flag 0 would otherwise return an
                                // existing matching intent with its old extras.
                                int requestCode = IdGenerator.nextId();
                                final Playlist playlistToPlay = playlist;
                                final String title = audioItem.title;
                                Intent playIntent = new Intent("com.ixlerel.dev2092.app44839.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
                                if (playlistToPlay != null) {
                                    playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_ID", playlistToPlay.id);
                                }
                                playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.getPrefix());
                                if ((title != null) && (!title.isEmpty())) {
                                    playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TITLE", title);
                                }
                                // The manager's load intent travels inside the play intent as
                                // PLAYLIST_LOAD_INTENT.
                                Intent loadIntent = Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.createLoadIntent(this, "Audioplayer_1577377900_3e2e3a950a_529a36a9aa_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                                playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // download first, then start playback through the pending intent
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        intent = new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                                // Without a bound cache service, the download starts through an
                                // intent with AUTOPLAY false; with one, it is queued.
                                if (cacheService == null) {
                                    intent = new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        if ((playlist != null)
                                && (cacheService != null)) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null)
                                cacheService.cancelDownload(audioItem.uri);
                        }
                        break;
                    // Groups 14 and 15 both play the row.
                    case 14:
                    case 15:
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    case 16:
                        if ((audioService != null)
                                && (playlist != null)
                                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        if ((audioService != null)
                                && (playlist != null)
                                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 18:
                        if ((audioService != null)
                                && (playlist != null)) {
                            // For the current track of this playlist, playback seeks to 0 and the
                            // cached size is reset. For any other row only the size is reset, and
                            // only when the cache service is bound. The list redraws when either
                            // happened.
                            boolean stopped = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                stopped = playlist.isCurrentIndex(position);
                            }
                            if (stopped) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(position), 0);
                                }
                                refreshNeeded = 1;
                            } else if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                                refreshNeeded = 1;
                            }
                            if (refreshNeeded != 0) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (cacheService == null) {
                                    intent = new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    cacheService.deleteCacheFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                }
            } else if (playlist != null) {
                AudioItem infoItem = playlist.getItem(position);
                if (infoItem != null) {
                    trackInfoItem = infoItem;
                    showDialog(3);
                }
            }
        } else {
            done = super.onContextItemSelected(item);
        }
        return done;
    }

    /**
     * Sets up the controls and list, restores saved state, then gets a playlist by one of three
     * paths (see below) and applies theme colours. Services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1577377900_3e2e3a950a_529a36a9aa_activity_title);
        // The controls are inflated before the buttons are looked up, so the lookups below find
        // them.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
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
        // The layout must contain the recycler view; it is used without a null check.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }
        boolean bTrackInfoItem = false;
        if (savedInstanceState != null) {
            // A shown info dialog or a pending lookup both raise bTrackInfoItem, which shortens
            // the playlist load below.
            bTrackInfoItem = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                bTrackInfoItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;
        // When no load or expansion is running in the manager, an expandable playlist loads from
        // the saved JSON and shows the refresh action, and a fixed one is built from the resource
        // arrays on the spot. When the manager is busy, the list arrives through
        // PlaylistManagerReceiver; until then the list it holds and the spinner are restored.
        if (!Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577377900_3e2e3a950a_529a36a9aa_track_types, R.array.Audioplayer_1577377900_3e2e3a950a_529a36a9aa_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms, that is 24 hours. It drops to 0 when the info dialog was showing or
                // a lookup was pending.
                long maxAge = 86400000L;
                if ((showingTrackInfo) || (bTrackInfoItem)) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A fixed playlist is built from the four resource arrays with the stored modes,
                // and it is shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1577377900_3e2e3a950a_529a36a9aa/playlist_5";
                expander = expander.fromResources(this, R.array.Audioplayer_1577377900_3e2e3a950a_529a36a9aa_track_files, R.array.Audioplayer_1577377900_3e2e3a950a_529a36a9aa_track_titles, R.array.Audioplayer_1577377900_3e2e3a950a_529a36a9aa_track_descriptions, R.array.Audioplayer_1577377900_3e2e3a950a_529a36a9aa_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupList();
            }
        } else {
            // A recreated activity keeps its saved playlistExpandable and needRefreshAction; a
            // fresh one works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577377900_3e2e3a950a_529a36a9aa_track_types, R.array.Audioplayer_1577377900_3e2e3a950a_529a36a9aa_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The list the manager already holds shows until its broadcast brings the new one.
            playlist = Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.getCurrentPlaylist();
            // The manager may not hold a list yet, in which case the adapter is created when the
            // broadcast arrives.
            if (playlist != null) {
                setupList();
            }
            // An expansion in progress shows the spinner now, or defers it until the menu exists.
            if (Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyColors take its colours from the toolbar theme until a swatch arrives.
        applyColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 is the indeterminate progress dialog shown during a
     * lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running lookup and drops the
                        // pending item, so nothing is restored after a later recreation.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(progressCancelListener);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar or removed. The refresh item stays only for
     * expandable playlists, and a deferred spinner request starts here now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass receives the inflater and the already filled menu, with false as its
        // third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;
        int itemId = item.getItemId();
        switch (itemId) {
            default:
                done = false;
                break;
            // With a prepared service, the text is the now-playing text (not no_track) plus the
            // uri of a remote current track. Otherwise it is built from the list's current item.
            // An empty result falls back to the app name.
            case R.id.share:
                String musicDescription = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null)
                            && (nowPlaying.length() > 0)
                            && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        Object[] formatArgs = new Object[1];
                        formatArgs[0] = nowPlaying;
                        musicDescription = getString(R.string.listening_to, formatArgs);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null)
                            && (currentTrack.isRemote())) {
                        if (musicDescription.length() > 0) {
                            musicDescription = musicDescription + " ";
                        }
                        musicDescription = musicDescription + currentTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    musicDescription = describeItem(playlist.getCurrentItem());
                }
                if (musicDescription.length() == 0) {
                    Object[] appNameArray = new Object[1];
                    appNameArray[0] = AppInfo.getAppName(this, appNameId);
                    musicDescription = getString(R.string.listening_to, appNameArray);
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", musicDescription);
                startActivity(shareIntent);
                break;
            // The scroll position is saved before expanding, so setupList can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String contentType = getActivityTitleForAnalytics();
                break;
            // The shuffle and repeat items return false after handling, which lets the superclass
            // see the selection too.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                done = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;
            // Repeat choices are applied only when a playlist exists; otherwise the item goes to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    done = false;
                }
                break;
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }
        return done || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Id 2 fills the info view from the trackInfo fields, and each of artist, album, year, stream
     * and description is hidden with its heading and line when empty. Id 3 starts the lookup that
     * later fills those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        if ((title != null) && (title.length() > 0)) {
                            titleText.setText(title);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post, after the view has
                            // laid out its new text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // A live stream gets a stream status lookup unless its uri is the one whose status
                // failed before, in which case the empty info dialog appears at once. An asset is
                // read from the APK with AssetInfoTask, and any other item with LocalInfoTask.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (isDifferentTrack(item.uri)) {
                            trackInfoItem = item;
                            // Shows the status; a stream whose status could not be read has its
                            // uri kept in lastBadHtml and gets the empty info dialog.
                            final StreamInfoTask.AudioLoadListener callback = new Audioplayer_1577377900_3e2e3a950a_529a36a9aa_TrackInfoLoadListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // The empty track clears the stream section, so only the title and
                            // description appear.
                            LoadedTrack badTrack = LoadedTrack.empty();
                            showTrackInfo(item, badTrack);
                        }
                    } else {
                        trackInfoItem = item;
                        // The tag reader's callback sends the artist, album and year to the ready
                        // callback class. A null result ends the lookup with a toast instead.
                        final PlaylistItem.AudioMetadataCallback callback = new PlaylistItem.AudioMetadataCallback() {
                            public final void metadataCallback(AudioItem metadata) {
                                if (metadata != null) {
                                    // The file's artist, album and year go into the dialog.
                                    TrackInfo tags = new TrackInfo();
                                    tags.artist = metadata.artist;
                                    tags.album = metadata.album;
                                    tags.year = metadata.year;
                                    new Audioplayer_1577377900_3e2e3a950a_529a36a9aa_TrackInfoReadyCallback(Audioplayer_1577377900_3e2e3a950a_529a36a9aa.this, item).onTrackInfo(tags);
                                } else if (handler != null) {
                                    // Posted so the dialog and toast are handled on the main
                                    // thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            infoTask = null;
                                            trackInfoItem = null;
                                            removeDialog(3);
                                            Toast.makeText(Audioplayer_1577377900_3e2e3a950a_529a36a9aa.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = (assetInfoTask);
                            try {
                                String file = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path. For
                                // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if ((folder != null) && (!"".equals(folder))) {
                                    file = folder + "/" + file;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(file);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException exc) {
                                // If the asset cannot be opened, the lookup ends at once and the
                                // progress dialog is removed with a toast.
                                exc.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            infoTask = null;
                                            trackInfoItem = null;
                                            removeDialog(3);
                                            Toast.makeText(Audioplayer_1577377900_3e2e3a950a_529a36a9aa.this,
                                                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // No item is pending, for example when the dialog is restored after its lookup
                    // was cancelled. The dialog is removed; the error toast appears only while the
                    // info dialog counts as showing and no toast exists yet.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            if ((showingTrackInfo) && (toast == null)) {
                                toast = Toast.makeText(Audioplayer_1577377900_3e2e3a950a_529a36a9aa.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. A repeat
     * mode outside the three known cases leaves OFF checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int checkId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleSubMenu.findItem(checkId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = repeatSubMenu.findItem(checkId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 run setAs for the stored pendingIndex when the first permission was granted. An
     * empty result array, which happens when the request is interrupted, runs nothing. The pending
     * values are cleared after every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if (grantResults.length > 0)
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                break;
            case 2:
                if (grantResults.length > 0)
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                break;
            case 3:
                if (grantResults.length > 0)
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                    }
                break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * For an expandable playlist coming back from the stopped state, an EXPANDED status starts a
     * new expansion, while SAVED reloads the file with the 24-hour max age. Other statuses leave
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the reads in onCreate, including the spelling "LastBad7Html". The info dialog's
     * scroll offset is taken from its view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScroll != null) {
                    trackInfoScrollY = trackInfoScroll.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless a binding exists or is in flight, and binds the cache service every
     * time to pair with onStop's unconditional unbind. Receivers are registered only when their
     * fields are null. The final refresh shows the empty panel until onServiceConnected redraws
     * it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The playback type is reread here, so a preference change made on another screen applies
        // on return.
        playbackType = PodcastPreferences.getPlaybackType(this);
        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;
            Intent startIntent = new Intent("com.ixlerel.dev2092.app44839.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen runs; onStop unbinds it.
        bindService(new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app44839.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app44839.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app44839.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app44839.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app44839.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = (new AudioServiceReceiver());
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev2092.app44839.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app44839.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.DELETED");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // The manager broadcasts use action names specific to this screen, so loads and expansions
        // for other playlists are not received here.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app44839.Audioplayer_1577377900_3e2e3a950a_529a36a9aa.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577377900_3e2e3a950a_529a36a9aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577377900_3e2e3a950a_529a36a9aa.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577377900_3e2e3a950a_529a36a9aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577377900_3e2e3a950a_529a36a9aa.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the sync
     * task, unbinds both services, stops the blink and unregisters every receiver. Finally it
     * clears the title and seek bar fields so that the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && (!Audioplayer_1577377900_3e2e3a950a_529a36a9aa_PlaylistManager.isSaving(this))) {
            savePlaylistState();
        }
        // The sync task is cancelled before the cache service is unbound, because the task uses
        // that service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        // An unbind is needed whenever a bind was requested, even if the connection had not
        // arrived yet.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // The next start binds again, and the connection restarts a paused blink.
        stopTimeBlink();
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // The spinner is removed and any deferred start is dropped; a restart expansion or
        // onCreate starts it again when needed.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 leaves the control panel background unchanged. textColor goes to applyColors, where
        // -1 falls back to the theme.
        if (backgroundColor != -1) {
            // The swatch's background colour is remembered and painted on the control panel when
            // the panel exists.
            toolbarColor = backgroundColor;
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The superclass calls this to inflate the audio layout, which contains the recycler view, the
     * controls stub and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Polls the service position once a second while it plays: each run updates the bar and label
     * and posts itself again only while isPlaying is true, so the chain ends when playback pauses
     * or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service the chain ends here, and refreshPlaybackUi starts a new one later.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // A position of -1 shows as 0:00.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // keep polling while playback runs
                if (audioService.isPlaying()) {
                    final int msec = 1 * 1000;
                    seekBar.postDelayed(progressUpdater, msec);
                }
            }
        }
    };

    /**
     * Created with the thread's looper as the activity is built, so runnables posted from
     * callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
}
