/*
 * Owns one MediaPlayer at a time and drives it through PlaybackState. play builds a new player for
 * each track, and its prepared and completion listeners move the state on and advance through the
 * Playlist. setState mirrors each state into the list, a STATE_CHANGED broadcast and the
 * foreground notification. Commands arrive through onStartCommand. A PLAY for a list the service
 * does not hold is stored in the pending fields until the manager's static onPlaylistLoaded
 * callback hops to the main thread and plays it; screens read everything else through the getters
 * after binding.
 */
package com.ixlerel.dev2092.app44839;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is given with a MediaPlayer and reports its state through local broadcasts
 * and getters. It is bound by the screens and started with the commands PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT. A PLAY that names a list it does not hold has that list loaded by its
 * PlaylistManager first (again once the list is saved, when there was none to load) and plays once
 * the list arrives.
 */
public class AudioService extends Service {

    /**
     * Preparing means the player has not started yet and onPrepared will start it; Paused keeps
     * the notification, Stopped removes it.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String P = "com.ixlerel.dev2092.app44839.";

    public static final String ACTION_PLAY = P + "audio.action.PLAY";
    public static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    public static final String ACTION_STOP = P + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = P + "audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = P + "extra.TITLE";
    public static final String EXTRA_STATE = P + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = P + "broadcast.ERROR";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' static callbacks. */
    private static volatile AudioService instance;

    /** The screens write 0 here before their commands; nothing starts from it. */
    int startIndex;

    /**
     * Main-thread handler: the pending fields are touched only on the main thread, and callbacks
     * from worker threads are posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; guards every player call that needs a prepared
     * player.
     */
    private boolean prepared;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private String nowPlayingText;
    /**
     * Used only while no list is held; once a list is set, that list's own repeatMode answers.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /** A PLAY waiting for its list to be loaded: the list id, track and title. */
    private String pendingId;
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver pendingReceiver;

    /** A manager loaded a list (on its worker thread); a PLAY waiting for it now plays. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread, so it cannot race with onStartCommand changing the
                    // pending request.
                    service.playIfPending(loaded);
                }
            });
        }
    }

    /**
     * A manager rebuilt the list with this id (on its worker thread). The screens hand the rebuilt
     * list over with setPlaylist, so nothing is done here.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Any command cancels a PLAY still waiting for its list, so a later STOP or NEXT wins over
        // it.
        dropPending();
        switch (action) {
            case ACTION_PLAY:
                String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // -1 when absent, which play turns into the list's current row.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                // A missing id, or the id of the held list, plays from the held list.
                if (id != null && (playlist == null || !id.equals(playlist.id))) {
                    loadAndPlay(intent, id, index);
                } else {
                    play(index);
                }
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_PREVIOUS:
                if (playlist != null) {
                    playlist.previous();
                    // previous only moves the list's index; play then starts that row, or resumes
                    // it if it is the paused track.
                    play(playlist.getCurrentIndex());
                }
                break;
            case ACTION_NEXT:
                advance(Playlist.AdvanceCause.MANUAL);
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters any pending receiver so it cannot outlive the service.
        dropPending();
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list to play from now on; what plays goes on playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The screens switch auto-play off (always false); the service never starts playing on its own. */
    public void setAutoPlay(boolean autoPlay) {
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded, so its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The current track plays from the network. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in milliseconds, -1 when unknown. */
    public int getPosition() {
        // Checks prepared rather than player, because a MediaPlayer that is created but not yet
        // prepared cannot report its position.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length in milliseconds, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        // Written to both places: the field answers while no list is held, and setPlaylist does
        // not copy it into a new list.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays row {@code index} of the list (-1: the current row, or the first); a paused track resumes. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Math.max turns a current index of -1 into 0, so a list with no row chosen starts at
            // its first row.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // A null item leaves the state and the player as they are.
        if (item == null) {
            return;
        }
        // A paused track that is asked to play again resumes without rebuilding the player. If it
        // was paused while preparing, setting Preparing lets onPrepared start it.
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        // Releasing first also sets prepared to false, so the getters stop using the old player.
        releasePlayer();
        currentItem = item;
        // a track downloaded by the cache service plays from its file
        AudioCacheMap cache = AudioCacheService.getCacheMap(PlaylistAdapter.CACHE_FILE);
        // The cached file is used only when the map marks it cached and the file still exists;
        // otherwise the original uri plays.
        String source = cache != null && cache.isCached(item.uri) && new File(cache.getCachedPath(item.uri)).exists()
                ? cache.getCachedPath(item.uri) : item.uri;
        // A REMOTE track played from its cached file is not streaming; a remote track played from
        // its uri is.
        streaming = item.isRemote() && source.equals(item.uri);
        nowPlayingText = TextUtils.isEmpty(item.title) ? item.uri : item.title;
        // Track and text broadcasts go out before the Preparing state, so screens already know the
        // new track when the state arrives.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // If the track was paused while preparing, the state is no longer Preparing, so
                // the player stays prepared but unstarted until a resume.
                if (state == PlaybackState.Preparing) {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                advance(Playlist.AdvanceCause.COMPLETED);
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(getString(R.string.playback_error, nowPlayingText));
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and advance.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset names are relative to the playlist folder; with no folder, the uri is the
                // whole asset path.
                AssetFileDescriptor asset = getAssets().openFd(
                        TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // The player keeps its own copy of the descriptor, so closing the asset here does
                // not end playback.
                asset.close();
            } else {
                player.setDataSource(source);
            }
            // Preparation is asynchronous; the outcome arrives through onPrepared or onError.
            player.prepareAsync();
        } catch (IOException e) {
            // The same message as the error listener, with the exception's text added.
            fail(getString(R.string.playback_error, nowPlayingText) + ": " + e.getMessage());
        }
    }

    /** Moves on in the list's play order under its repeat mode; stops past the end. */
    private void advance(Playlist.AdvanceCause cause) {
        if (playlist == null) {
            return;
        }
        // next moves the list's index by the list's own order and repeat rules; an index the list
        // calls invalid means the end was passed.
        playlist.next(cause);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void pause() {
        // Preparing can be paused too: the player has not started yet, so only the state changes,
        // and onPrepared will not start it.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            if (state == PlaybackState.Playing) {
                player.pause();
            }
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        streaming = false;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started part of the service; screens still bound keep it alive until
        // they unbind.
        stopSelf();
    }

    private void fail(String message) {
        // Stopping first means receivers see the Stopped state before the error message.
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        // Cleared before release so that no getter calls into a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // the list's rows show whether it plays
            list.playerState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
        if (newState == PlaybackState.Playing) {
            // Playing makes the service foreground with the notification; Paused keeps the
            // notification, and Stopped removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Shows what plays; a tap opens the screen that owns the list. */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Needed from Android 8 on; creating a channel again with an id that already exists
            // does not add a second one.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_playback_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras; SINGLE_TOP hands the intent to the owner screen if it is already on top.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * The list the PLAY names is not held: record the request, listen for the manager's ERROR and
     * PLAYLIST_SAVED broadcasts and have the manager load the list; onPlaylistLoaded then plays it.
     * A list that was not there to load is expanded and saved by its screen, then loaded again.
     */
    private void loadAndPlay(Intent intent, String id, int index) {
        pendingId = id;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix no receiver is registered, so only onPlaylistLoaded can end the wait.
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_SAVED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    // ERROR ends the wait with a message. PLAYLIST_SAVED means the screen built
                    // and saved the list, so the request is made again from the start.
                    if (broadcast.getAction().endsWith("ERROR")) {
                        failPending();
                    } else {
                        // Unregisters this receiver before loadAndPlay registers a new one, so at
                        // most one is registered.
                        dropPending();
                        loadAndPlay(intent, id, index);
                    }
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(pendingReceiver, filter);
        }
        // Asks the manager to load the list through the load intent the PLAY carried; a cancelled
        // intent fails the request at once.
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
        } catch (PendingIntent.CanceledException e) {
            failPending();
        }
    }

    private void playIfPending(Playlist loaded) {
        // A loaded list with another id is ignored, so a list loaded for a dropped request does
        // not take over.
        if (pendingId != null && pendingId.equals(loaded.id)) {
            int index = pendingIndex;
            dropPending();
            // The list is set before play, because play reads the held list.
            setPlaylist(loaded);
            play(index);
        }
    }

    private void failPending() {
        String title = pendingTitle;
        dropPending();
        // The message names the list by the PLAY's title, or by an empty string when none was
        // given.
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.playback_list_not_loaded, title != null ? title : "")));
    }

    private void dropPending() {
        // Clearing the id stops playIfPending from acting; pendingIndex and pendingTitle stay as
        // they are but are read only while an id is set.
        pendingId = null;
        if (pendingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }
}
