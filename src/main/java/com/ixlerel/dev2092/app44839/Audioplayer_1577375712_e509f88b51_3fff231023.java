/*
 * Runs an audio playlist screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar with elapsed and total time, and dialogs that show track details. In
 * onStart it binds a playback service and a cache service, and onStop unbinds both. Commands reach
 * them as start intents or as direct calls on the bound instances, and their replies come back as
 * local broadcasts handled by the inner receivers. The playlist is either built at once from
 * resource arrays or loaded and expanded by the playlist manager service, whose broadcasts replace
 * the playlist field and merge it into the playback service. Shuffle and repeat modes are kept in
 * shared preferences, which take precedence over the modes held by the playlist or the service.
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
import android.os.Parcelable;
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
 * Most behaviour rests on fields shared across callbacks: playlist, audioService, cacheService and
 * the trackInfo fields. The two connections and the four receivers set and read those fields on
 * the main thread. The one exception is CacheSyncTask, which reads the playlist and both services
 * from a background thread.
 */
public class Audioplayer_1577375712_e509f88b51_3fff231023 extends AndromoActivity
    implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    // //////////////////////////////////////////////////////////////////////
    // LifeCycle
    // //////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the toolbar menu from the options resource. The share item stays only while
        // showShareAction is set, and the refresh item stays only while needRefreshAction is set.
        // When either flag is off, its item is removed from the inflated menu, so it never shows.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
            // refreshItem is kept so that startRefreshAnimation and stopRefreshAnimation can swap
            // its action view later. onCreate or expandPlaylist may have asked for the spinner
            // before this menu existed. startProgressWhenReady records that request, so the
            // spinner starts here.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // With no refresh action, refreshItem is cleared. Any later startRefreshAnimation call
            // then only sets startProgressWhenReady and shows nothing.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // toggled tells whether the item was handled here. When it is false, the final return
        // hands the item to the superclass as well.
        boolean toggled;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {

            case R.id.refresh:
                // Refresh saves the scroll position first, so the rebuilt list can return to the
                // same row. It then asks the manager to rebuild the list from the resource arrays.
                // expandPlaylist also starts the spinner, which the EXPANDED broadcast or an
                // ERROR_EXPANDING status stops.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                toggled = true;
                break;
            case R.id.stop:
                // Stop is sent as a start intent that carries the bound service's own stop action
                // and class. When no service is bound, nothing is sent, but the item still counts
                // as handled.
                if (audioService != null) {
                    Intent stop_intent =
                        new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stop_intent);
                }
                toggled = true;
                break;
            case R.id.goto_current_track:
                Toast
                    .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                toggled = true;
                break;

            case R.id.shuffle_mode_off:
                // Both shuffle entries apply the mode with a null title, so no toast shows.
                // toggled stays false, so the superclass also sees the item.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                toggled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                toggled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists. Without one,
                // setRepeatMode is skipped, so neither the service nor the saved preference
                // changes.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    toggled = true;
                } else {
                    toggled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    toggled = true;
                } else {
                    toggled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    toggled = true;
                } else {
                    toggled = false;
                }
                break;
            case R.id.share:
                // The share text is chosen in a fixed order. A prepared service supplies its
                // now-playing text, unless that text is empty or equals the no-track string,
                // followed by the uri of a remote item. Otherwise the playlist's current track
                // goes through formatTrackText. Example: now-playing text "Song" on a remote item
                // with uri "u" gives the listening_to string for "Song", then a space, then "u".
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatTrackText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    // appLabelId was resolved in onCreate, so the fallback names the app through
                    // its label resource.
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                toggled = true;
                break;
            default:
                toggled = false;
                break;
        }
        return toggled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call comes first because it sets the content view, which every
        // findViewById below depends on.
        super.onCreate(savedInstanceState);

        // broadcastManager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1577375712_e509f88b51_3fff231023_activity_title);

        // The controls layout is inflated into the stub. Setting the inflated id to NO_ID keeps
        // whatever id the layout gives its own root, instead of putting the stub's id on it. If
        // inflation yields nothing, the stub is hidden.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != musicControlStub) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View inflated = musicControlStub.inflate();
            if (null == inflated) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached in fields because updatePlayButtons switches their
        // visibility on every state change. The other buttons only need this activity as their
        // click listener.
        if (null == playButton) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = ((ImageButton) findViewById(R.id.prev));
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = ((ImageButton) findViewById(R.id.next));
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (null != button) {
            button.setOnClickListener(this);
        }

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // The activity lays out the list with a plain vertical LinearLayoutManager. The same
        // manager instance serves later in saveListPosition and restoreListPosition.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // -1 marks the label resource as not yet looked up. The share paths pass appLabelId to
        // AppInfo.getAppName.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getAppNameResId(this);
        }

        // get state
        boolean lookupPending = false;
        // Restores the track-info dialog fields and the playlist flags that onSaveInstanceState
        // wrote. The keys here must match the keys used there.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            Parcelable parcelable = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved GettingTrackInfo item means a lookup was running when state was saved.
            // lookupPending records this for the load age below.
            if (null != parcelable) {
                lookupPending = true;
            }
            // When no lookup was pending, the cast keeps null, so trackInfoItem stays null.
            trackInfoItem = (AudioItem) parcelable;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status text goes straight back into the title view. setTrackTitle
                // also stores it in statusText again.
                setTrackTitle(statusText);
            }

            // These flags carry a pending spinner request and the list mode across a configuration
            // change. onCreateOptionsMenu and the loading branch below read them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means no track was requested. refreshList or the playback connection plays a
            // non-negative index once, whichever first has both a list and a service, and then
            // resets the field to -1.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // With resumePending false, refreshList returns before playing anything unless
        // autoPlayTrack asks for a track.
        resumePending = false;
        // Three paths. If the manager is not loading and the list is expandable, the list loads
        // asynchronously and the refresh action shows. If it is not loading and the list is fixed,
        // the list is built from the resource arrays now. If it is still loading, the manager's
        // list is kept.
        if (!Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.isLoading(this)) {
            // The list counts as expandable when the track type and file arrays call for the
            // manager. If not, the list is built here in one step.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_types,
                R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 ms when a track-info dialog or lookup survives from saved
                // state, and 86,400,000 ms (24 hours) otherwise. The value reaches the manager as
                // its MAX_AGE_MILLISECS extra.
                startPlaylistLoad(showingTrackInfo || lookupPending ? 0L : 86400000L);
            } else {
                // The fixed list is built from the four resource arrays under the same id, type,
                // modes and owner class name that expandPlaylist gives its expander. Both paths
                // therefore label the list the same way.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1577375712_e509f88b51_3fff231023/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_files,
                    R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_titles,
                    R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_descriptions,
                    R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // refreshList installs the adapter and restores the scroll position. In a new
                // instance audioService is still null here, so no autoplay happens until the
                // playback connection arrives.
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start works out expandability and the refresh action again. After a
            // configuration change, the flags restored from the bundle stay as they are.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_types,
                    R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The list the manager already holds shows until its broadcast brings the new one.
            playlist = Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
            // Covers an expansion started by an earlier instance; EXPANDED or ERROR_EXPANDING stops
            // it. The spinner waits in startProgressWhenReady until the menu exists.
            if (Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // allows changing media volume of this app only
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is stored in rotation. Without a display, the field
            // keeps its initial -1.
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the accent from the toolbar theme. onToolbarSwatchReady
        // may repaint later with a swatch color.
        applyThemeColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass saves the view hierarchy first. The fields below are then added under
        // keys that onCreate reads back.
        super.onSaveInstanceState(outState);

        // Save the state of the track info dialog
        if (trackInfoItem != null) {
            // trackInfoItem is written only when a lookup is pending. onCreate takes the presence
            // of this key as the sign that a lookup was running.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the dialog shows and its view exists.
        // Otherwise the key is absent and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list reacts to a restart. After AdManager.reset, the manager's status
        // decides the action: EXPANDED starts a new expansion, SAVED starts a load with a 24-hour
        // maximum age, and any other status leaves the list as it is.
        if (!playlistExpandable) {
            return;
        }
        AdManager.reset();
        PlaylistStatus status = Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(86400000L);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playback type is read from the podcast preferences on every start. It is only stored
        // in playbackType, the field.
        playbackType = PodcastPreferences.getPlaybackType(this);
        // bindRequested stops a second bind while the first connection is still pending. onStop
        // clears both flags after unbinding, so the next start binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev2092.app44839.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen runs; onStop unbinds it.
        bindService(new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.START",
                null,
                this,
                AudioCacheService.class),
            cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only while its field is null. onStop unregisters each one
        // and sets its field back to null, so every start and stop pair registers and unregisters
        // each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app44839.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev2092.app44839.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        // The playlist receiver listens for the five manager outcomes: loaded, not loaded, saved,
        // expanded and error. PlaylistManagerReceiver handles each of them.
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // onStop leaves audioService in place, so after a restart this call shows the old
        // instance's state until the new connection refreshes it. In a new instance, audioService
        // is null and the no-track state shows.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved on every pause. The next refreshList scrolls back
        // to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is written back through the manager unless a save is already running.
        // A fixed list is rebuilt from resources and is never saved.
        if (playlistExpandable && !Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled. Its loop checks isCancelled before each item, and
        // onPostExecute skips the redraw when cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        unbindService(cacheConnection);
        cacheBound = false;

        // The playback connection is unbound only when a bind was made or requested, since
        // unbinding a connection that was never bound would throw.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The next start binds again, and the connection restarts a paused blink.
        stopTitleBlink();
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
        // The cached title view and seek bar are dropped here. setTrackTitle and refreshPlaybackUi
        // look them up again on the next start.
        titleView = null;
        seekBar = null;
        // stopRefreshAnimation also clears startProgressWhenReady, so a spinner request left over
        // from before the stop is not applied to a later menu.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled before the activity goes away. Its item and the
        // service reference are then cleared.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Before the menu shows, the shuffle and repeat submenus check the entry for the mode in
        // force. That mode comes from the same current-mode helpers that the icons use.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int shuffleModeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // The switch covers the three repeat modes. The OFF id this variable starts with
                // is what remains if none of them matches.
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are those that requestStoragePermission uses for ringtone,
        // notification and alarm. On a grant, the saved track index is applied with the matching
        // RingtoneManager type.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, so a denied permission leaves no
        // stale track index behind.
        permissionRequest = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch color of -1 leaves toolbarColor and the controls background unchanged. The
        // title text color still goes to applyThemeColor, where -1 again falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout llCtrls = (LinearLayout) findViewById(R.id.music_controls);
            if (llCtrls != null) {
                llCtrls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is a single static instance shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577375712_e509f88b51_3fff231023_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // check which request we're responding to
        switch (requestCode) {
            // returning from the write settings screen
            case 50: {
                // Code 50 is the request that requestWriteSettings makes when it opens the system
                // settings screen. If writing is now allowed and a request and track are pending,
                // the flow continues to the storage permission step with the same values.
                // Otherwise the pending request is dropped.
                if (canWriteSettings()) {
                    if (permissionRequest != -1) {
                        if (permissionTrackIndex != -1) {
                            requestStoragePermission(permissionRequest, permissionTrackIndex);
                        }
                    }
                } else {
                    permissionRequest = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView =
                    li.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a later state save
                            // records the dialog as closed.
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
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and clears
                        // trackInfoItem, so no result arrives and a state save records no pending
                        // lookup. removeDialog then discards the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    // fill title in title box
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows the no-title string instead.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headerTv = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream data and description)
                    // shows its heading, divider and text only when its value is non-empty.
                    // Otherwise all three are hidden, so no heading is left over from a previous
                    // track.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerTv != null) {
                            headerTv.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerTv != null) {
                            headerTv.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerTv = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerTv != null) {
                            headerTv.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerTv != null) {
                            headerTv.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerTv = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerTv != null) {
                            headerTv.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerTv != null) {
                            headerTv.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerTv = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerTv != null) {
                            headerTv.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerTv != null) {
                            headerTv.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // fill description in details box
                    headerTv = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerTv != null) {
                            headerTv.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll offset is posted so that it runs after the pending
                            // layout of the newly set text.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (headerTv != null) {
                            headerTv.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // The lookup depends on the kind of item. Live streams use StreamInfoTask unless their
            // uri equals lastBadHtml. Assets open a file descriptor under the playlist folder and
            // use AssetInfoTask. All other items pass their uri to LocalInfoTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNotLastBad(item.uri)) {
                        // Shows the status, or the blank dialog after remembering a bad uri.
                        StreamInfoTask.AudioLoadListener receiver = new Audioplayer_1577375712_e509f88b51_3fff231023_TrackInfoLoadListener(this, item);
                        trackInfoItem = item;
                        trackInfoTask = new StreamInfoTask(receiver);
                        ((StreamInfoTask) trackInfoTask).execute(item.uri);
                    } else {
                        // A uri already recorded as bad skips the stream lookup. The dialog then
                        // shows only the item's title and description.
                        showTrackInfoAsync(item, LoadedTrack.empty());
                    }
                } else {
                    InfoReceiver receiver = new InfoReceiver() {

                        @Override
                        public void onTrackInfoReady(final TrackInfo trackInfo, final int errorCode) {
                            // The callback clears the lookup state at once. It does the dialog
                            // work through handler, which runs it on the thread that created the
                            // activity.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // On an error code or null info the progress dialog
                                        // closes with a toast and no info dialog appears.
                                        if (errorCode == 0 && trackInfo != null) {
                                            // Local items show no stream data, so the empty
                                            // trackInfoShoutcast hides that section. The scroll
                                            // offset starts at the top.
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoYear = trackInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackInfo.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        } else {
                                            new Audioplayer_1577375712_e509f88b51_3fff231023_TrackInfoFailedRunnable(Audioplayer_1577375712_e509f88b51_3fff231023.this).run();
                                        }
                                    }
                                });
                            }
                        }
                    };
                    trackInfoItem = item;
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(receiver);
                        try {
                            String assetFileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null
                            // or empty folder opens the uri exactly as given.
                            if (folder != null && !"".equals(folder)) {
                                assetFileName = folder + "/" + assetFileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetFileName);
                            ((AssetInfoTask) trackInfoTask).execute(fd);
                        } catch (IOException e) {
                            // The task never started, so the item is cleared and the progress
                            // dialog is removed with a toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // the asset could not be opened
                                handler.post(new Audioplayer_1577375712_e509f88b51_3fff231023_TrackInfoFailedRunnable(this));
                            }
                        }
                    } else {
                        trackInfoTask = new LocalInfoTask(receiver);
                        ((LocalInfoTask) trackInfoTask).execute(item.uri);
                    }
                }
            } else {
                // With no item there is nothing to look up, so the progress dialog is removed. The
                // removal is posted and runs after the current show completes.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // Progress indicator
    // //////////////////////////////////////////////////////////////////////

    private void startRefreshAnimation() {
        // With a menu item, the spinner layout becomes its action view. With no item yet, the
        // request is stored in startProgressWhenReady for onCreateOptionsMenu to apply.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Stopping also clears startProgressWhenReady, so a menu created later does not start a
        // spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    // //////////////////////////////////////////////////////////////////////
    // ButtonClickHandler
    // //////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Taps from the controls are routed by view id. Every branch checks its own preconditions,
        // and a tap that fails them does nothing or shows a toast.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {

                // Play hands this list to the service and starts it at the list's current index,
                // or at 0 when there is no list. With no bound service, the tap does nothing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // start playing again
                Intent play_intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                play_intent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                play_intent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
                startService(play_intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                    new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop_intent =
                    new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stop_intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next move the service. Otherwise only
            // the local list's current index moves and the rows redraw, and nothing starts
            // playing.
            if (isPlayingThisList()) {
                Intent previous_intent =
                    new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(previous_intent);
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
            if (isPlayingThisList()) {
                Intent next_intent =
                    new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(next_intent);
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
            // Shuffle has two states. Each tap switches to the other one and shows a toast.
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
            // naming the new mode.
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position means no row, such as the RecyclerView's NO_POSITION of -1, and is
        // ignored.
        if (position < 0) {
            return;
        }
        // play item
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index. Each entry's item id is the track index, and
        // its group id picks the action in onContextItemSelected: 6 for info, 1 for ringtone, 2
        // for notification sound, 3 for alarm sound and 4 for share.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices that report telephony. Without it,
                // setAsSound would refuse a ringtone anyway.
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        // The item id carries the track index. An id of -1, like any unknown group, goes to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Setting a sound first needs write-settings access. When it is missing,
                // requestWriteSettings opens the system screen, and onActivityResult with code 50
                // resumes with requestStoragePermission for the same group and index.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // intent stays null on every failure path, so startActivity runs only when
                        // a text was built for an existing item.
                        intent = null;
                        String text;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                text = formatTrackText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appLabelId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast
                                    .makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                    .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: {
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                    } else {
                        audioItem = null;
                    }
                    if (audioItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog starts
                        // the lookup from trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                    break;
                }
                // Download and play works only for cacheable items that are not live streams. A
                // PendingIntent wraps a PLAY intent for the service carrying the index, playlist
                // id, manager prefix, title, and a second PendingIntent that reloads the saved
                // playlist file. This PendingIntent goes to the cache service to be fired after
                // the download.
                case 11: {
                    if (playlist == null) {
                        break;
                    }
                    final AudioItem audioItem;
                    audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        break;
                    }
                    if (!audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    // Separate request codes from IdGenerator keep this PendingIntent and the
                    // reload one from being matched to an existing PendingIntent with an equal
                    // intent.
                    int requestCode = IdGenerator.nextId();
                    Playlist pl = playlist;
                    String title = audioItem.title;
                    int position = index;
                    Intent playIntent =
                        new Intent("com.ixlerel.dev2092.app44839.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);
                    if (pl != null) {
                        playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_ID", pl.id);
                    }
                    playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.PLAYLIST_MANAGER_PREFIX",
                        Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.ixlerel.dev2092.app44839.extra.TITLE", title);
                    }
                    Intent loadIntent = Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.createLoadIntent(this,
                        "Audioplayer_1577375712_e509f88b51_3fff231023_playlist.json");
                    playIntent.putExtra(
                        "com.ixlerel.dev2092.app44839.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this,
                            IdGenerator.nextId(),
                            loadIntent,
                            0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this,
                        requestCode,
                        playIntent,
                        0);
                    // A bound cache service is called directly. Otherwise a DOWNLOAD intent with
                    // AUTOPLAY true carries the same uri and PendingIntent to the service.
                    if (autoplayIntent != null) {
                        AudioCacheService cacheService = this.cacheService;
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent =
                                new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Queues a download without playback, under the same cacheable and not-live
                // checks. Without a bound service, a DOWNLOAD intent with AUTOPLAY false does the
                // same.
                case 12: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        break;
                    }
                    if (!audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    AudioCacheService cacheService = this.cacheService;
                    if (cacheService == null) {
                        Intent cacheIntent =
                            new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.ixlerel.dev2092.app44839.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    } else {
                        cacheService.queueDownload(audioItem.uri);
                    }
                    break;
                }
                case 13: {
                    // Cancelling a download needs the bound cache service. With no connection this
                    // group does nothing.
                    AudioCacheService cacheService = this.cacheService;
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: {// pause playback
                    // Pause, stop and reset act on the service only when it plays this same list
                    // and the index is its current one. Autoplay is turned off first, so the
                    // service does not start another track on its own.
                    boolean matches = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause, stop and reset act only when the service plays this list and
                            // the index is the current one. Autoplay is switched off first.
                            matches = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                            if (matches) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                }
                break;
                case 17: {// stop playback
                    boolean matches = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            matches = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                            if (matches) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent =
                                    new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                }
                break;
                case 18: {// reset playback
                    boolean matches = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            matches = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                            if (matches) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                            }
                            // Reset also sets the item's stored size in the cache service to zero.
                            // That alone makes the list redraw, even when the service plays
                            // another list.
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                                matches = true;
                            }
                        }
                    }
                    if (matches) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 19: {
                    // Deleting the cached file goes straight to the bound service, or else through
                    // a DELETE intent that carries the item's uri.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            AudioCacheService cacheService = this.cacheService;
                            if (cacheService == null) {
                                Intent cacheIntent =
                                    new Intent("com.ixlerel.dev2092.app44839.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev2092.app44839.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteCacheFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                default:
                    processed = super.onContextItemSelected(item);
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    ///////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////

    private String formatTrackText(AudioItem item) {

        // Builds "title (album, artist, year)" and leaves out empty parts. A remote item also gets
        // its uri after a space. Without a title the text is the uri alone, and the result is
        // always wrapped in the listening_to string. Example: title "A", no album, artist "B",
        // year "1999" gives "A (B, 1999)" inside that string.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = title;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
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
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    private boolean isNotLastBad(String trackUrl) {
        // Returns false for a null uri and for the uri stored in lastBadHtml, and true for every
        // other uri.
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String path) {
        // True only when the cache service is bound, the path is non-empty, and the file at the
        // service's cached path for it exists on disk.
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getCachedPath(path)).exists();
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        // Dismissing the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    private void requestStoragePermission(final int requestCode,
                                          final int trackIndex) {
        // Records the request code and track first, so the permission result, the rationale dialog
        // or the granted branch can apply it to the same track. Each of them clears both fields
        // back to -1 when it finishes.
        permissionRequest = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system advises an explanation, a confirm dialog asks first. OK then
            // requests the permission with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audioplayer_1577375712_e509f88b51_3fff231023.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequest = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener onCancelListener =
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequest = -1;
                            permissionTrackIndex = -1;
                        }
                    };
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    listener,
                    onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once with the type that
            // matches the request code.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequest = -1;
            permissionTrackIndex = -1;
        }
    }

    private void startPlaylistLoad(long expiryMilliseconds) {
        // The LOAD request names the playlist file and a maximum age. The manager answers with a
        // LOADED, NOT_LOADED or ERROR broadcast, which PlaylistManagerReceiver handles.
        Intent loadIntent =
            new Intent("com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.action.LOAD",
                null,
                Audioplayer_1577375712_e509f88b51_3fff231023.this,
                Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME",
            "Audioplayer_1577375712_e509f88b51_3fff231023_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMilliseconds);
        startService(loadIntent);
    }

    /*
     * Fill the track info fields and show the track info dialog on the UI thread
     */
    void showTrackInfoAsync(final AudioItem item, final LoadedTrack info) {
        // The lookup state is cleared at once. The handler then swaps the progress dialog for the
        // info dialog, using fields set by showTrackInfo and a scroll offset reset to 0.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    /** Ends a lookup: no task, no pending item for a state save to record. */
    void clearLoadingState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    private void showTrackInfo(AudioItem item, LoadedTrack info) {
        // A stream result gives a title with the song title below it and a block of stream data in
        // trackInfoShoutcast. Album, artist and year are blanked so that their sections hide.
        String title = "";
        String data = "";
        // Compares references with LoadedTrack.empty(), so only that very instance counts as an
        // empty result.
        if (info != null && info != LoadedTrack.empty()) {
            String ls = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // The song title follows the title after a blank line: title, separator, separator,
                // song title.
                title = item.title + ls + ls + info.getSongTitle();
            } else {
                title = item.title;
            }
            // streamStatus 0 selects the offline label and any other value the online label. The
            // lines are joined with the platform line separator.
            data =
                getString(info.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
                    + ls
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners)
                    + ls
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + ls
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + ls
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            title = item.title;
        }
        trackInfoTitle = title;
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = data;
        trackInfoDescription = item.description;
    }


    // //////////////////////////////////////////////////////////////////////
    // Playlist Shuffle Mode Helpers
    // //////////////////////////////////////////////////////////////////////

    /*
     * Update the shuffle icon according to shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only tints the current drawable in accentColor. SEQUENTIAL and any other mode
        // put back the shuffle drawable and tint it in inactiveColor.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton
                        .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Read and return the current shuffle mode either from saved preferences or
     * from the playlist if the former was not available. If the playlist was
     * also not available, return the default value.
     */
    private Playlist.ShuffleMode currentShuffleMode() {

        // first preference is a saved mode
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();

        // savedShuffleMode returns SEQUENTIAL when nothing is stored. The playlist, service and
        // default fallbacks are therefore used only when getPrefs returns null.
        if (shuffleMode == null) {

            // second preference is the mode set on the playlist
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {

                // third preference is the current playing list
                shuffleMode = audioService.getShuffleMode();
            } else {

                // last prehardcoded default
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /*
     * Persist and apply the new shuffle mode. A provided title is shown in a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String title) {

        // set on current playlist
        if (playlist != null) {
            // The local list takes the mode and is shuffled again whenever SHUFFLE is chosen.
            playlist.shuffleMode = shuffleMode;

            // shuffle if necessary
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // set current playing list
        Playlist playingList = null;
        if (audioService != null) {
            playingList = audioService.getPlaylist();
        }

        if (playingList != null) {
            playingList.shuffleMode = shuffleMode;

            // re-shuffle the playing playlist if needed
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The playing list is shuffled only when it differs in order from the local list,
                // or when there is no local list. When both fields hold the same object, it is
                // therefore shuffled once, not twice.
                if (playlist == null || !playingList.hasSameOrder(playlist)) {
                    playingList.shuffle();
                }
            }
        }

        // update the icon and save the current setting
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name under the key that savedShuffleMode reads.
                // commit writes it before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // show a toast if a title is provided
        if (title != null && title.length() > 0) {
            showToast(title);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Playlist Repeat Mode Helpers
    ///////////////////////////////////////////////////////////////////////

    /*
     * Update the repeat icon according to repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one drawable in accentColor, and ALL_TRACKS shows the plain
        // repeat drawable in accentColor. OFF and any other value show the plain drawable in
        // inactiveColor.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton
                        .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton
                        .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton
                        .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton
                        .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Read and return the current repeat mode either from saved preferences or
     * from the playlist if the former was not available. If the playlist was
     * also not available, return the default value.
     */
    private Playlist.RepeatMode currentRepeatMode() {

        // first preference is a saved mode
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        // As with shuffle, savedRepeatMode returns OFF when nothing is stored, so the fallbacks
        // are used only when getPrefs returns null.
        if (repeatMode == null) {

            // second preference is the mode set on the playlist
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {

                // third preference is the current playing list
                repeatMode = audioService.getRepeatMode();
            } else {

                // last prehardcoded default
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /*
     * Persist and apply the new repeat mode. A provided title is shown in a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String title) {

        // set on current playing list
        if (audioService != null) {
            // The service takes the mode first, then the local list. The mode is then stored under
            // the key that savedRepeatMode reads.
            audioService.setRepeatMode(repeatMode);
        }

        // set on current playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update the icon and save the current setting
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // show a toast if a title is provided
        if (title != null && title.length() > 0) {
            showToast(title);
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // Inner Classes
    // //////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show the cache state, so each change of it redraws the list.
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both install the manager's current list with the modes in force,
            // merge it into the playback service and redraw. LOADED also saves the list and
            // refreshes the playback UI. NOT_LOADED starts an expansion. EXPANDED, and an ERROR
            // carrying ERROR_EXPANDING, stop the spinner.
            String action = intent.getAction();

            if ("com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // update the playing list only if the service has no list or
                // plays this one
                boolean updatePlayingList = false;
                // updatePlayingList is computed against the list still held in playlist, before that field
                // is replaced below. It is false whenever no service is bound, so the later
                // audioService calls guarded by it never see null.
                if (audioService != null) {
                    Playlist playingList = audioService.getPlaylist();
                    updatePlayingList = playingList == null || playingList.isSamePlaylist(playlist);
                }

                // keep the current shuffle and repeat modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // set the new playlist over the previous
                Playlist newPlaylist = Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist hands the list to the service. When the service already played
                    // the same list, it also carries over the playing index and player state.
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // save the playlist
                    savePlaylist();

                    // update the playing list if it is the one in use
                    if (updatePlayingList) {
                        // Needs no null check: updatePlayingList is only true when audioService was
                        // non-null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // refresh the UI
                    refreshPlaybackUi();

                    // blink the current time if playback is paused for this list
                    if (audioService != null) {
                        // After a reload, a paused session on this list starts the blinking of the
                        // current time again. The UI refresh just before it stops any blinking.
                        if (isPlayingThisList()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }

                }
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // expand and save the playlist when it could not be loaded
                expandPlaylist();
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {

                // update the playing list only if the service has no list or
                // plays this one
                boolean updatePlayingList = false;
                if (audioService != null) {
                    Playlist playingList = audioService.getPlaylist();
                    // Same test as for LOADED. It is made against the list about to be replaced,
                    // so a service that plays the old copy of this list receives the new one.
                    updatePlayingList = playingList == null || playingList.isSamePlaylist(playlist);
                }

                // keep the current shuffle and repeat modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // set the new playlist over the previous
                Playlist newPlaylist = Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // update the playing list if it is the one in use
                    if (updatePlayingList) {
                        // Needs no null check: updatePlayingList is only true when audioService was
                        // non-null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager has no list to offer.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                    intent.getStringExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status arrives as an enum name. Only ERROR_EXPANDING changes anything,
                    // by stopping the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev2092.app44839.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // quit if service is not playing this activity's list
            if (!isPlayingThisList()) {
                return;
            }
            if ("com.ixlerel.dev2092.app44839.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev2092.app44839.extra.PLAYER_TYPE", 0);

                // The state arrives as the name of a PlaybackState constant and is turned back
                // into the enum.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets progress, shows the play button and stops blinking. It also
                    // clears the title unless the title already shows the no-track string.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the now-playing text, shows the pause button and resets the
                    // seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time. Playing
                    // and Preparing stop that blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }
                // Rows show playback state, so each state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev2092.app44839.broadcast.POSITION_CHANGED".equals(action)) {
                // update progress bar
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // refreshPlaybackUi sets from the service duration. TimeFormatter renders it
                    // as text.
                    int position = intent.getIntExtra("com.ixlerel.dev2092.app44839.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev2092.app44839.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // change the track title
                String text = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped, any other
                // text is blanked unless the title already shows the no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev2092.app44839.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev2092.app44839.broadcast.ERROR".equals(action)) {
                // show the error message as track title
                String message = intent.getStringExtra("com.ixlerel.dev2092.app44839.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // Utility Methods
    // //////////////////////////////////////////////////////////////////////

    private void mergePlaylist(Playlist newPlaylist) {
        // Gives newPlaylist to the service and keeps the playing index and player state when the
        // service's list is the same list. Returns without any change when the service's list is a
        // different one.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.prepareComparison();

            // Both callers pass the playlist field itself, so playlist and newPlaylist are the
            // same object here. When the service's list is equal to it, the index search is
            // skipped and only the state is copied.
            if (!currentPlaylist.isEqualTo(playlist)) {

                // do not merge if the current playlist does not match the new
                // playlist
                if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // restore the index of the playing item in the new playlist
                int indexToRestore = currentPlaylist.getCurrentIndex();
                // The old current index is kept when the new list holds the playing item at it.
                // Otherwise the new list is searched, first for the item itself and then for its
                // uri. The result is applied only when isValidIndex accepts it. For example, the
                // playing item moved from index 3 to index 4 gives the new list index 4.
                if (indexToRestore == -1 || !AudioItem.areSame(
                    newPlaylist.getItem(indexToRestore),
                    audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        indexToRestore = newPlaylist.indexOf(currentItem);
                        if (indexToRestore == -1) {
                            indexToRestore = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        indexToRestore = -1;
                    }
                }

                if (newPlaylist.isValidIndex(indexToRestore)) {
                    newPlaylist.setCurrentIndex(indexToRestore);
                }
            }
            // The service's state is copied onto the new list whenever the service had a list.
            // saveListPosition later stores it.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen rather than
     * queuing behind it.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 makes the accent the toolbar theme's text color. Any other value is used as
     * given. The inactive color is derived from the theme and the accent, and stays equal to the
     * accent when no toolbar theme resolves.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeId));
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, themeId), accentColor);
        }

        // Play, pause, previous, next and both time texts take the accent color. The shuffle and
        // repeat indicators take the inactive color until the mode icon updates tint them for
        // their mode.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Playlist Management
    ///////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // Sends EXPAND to the manager with the four resource array ids and the playlist file name.
        // The answer arrives as a PLAYLIST_EXPANDED broadcast or an ERROR broadcast.
        Intent expandIntent =
            new Intent("com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1577375712_e509f88b51_3fff231023/playlist_0";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        // setCurrentPlaylist comes before startService so the list is in place when the manager
        // handles the request. The request also asks the manager to save after expanding.
        Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(
            "com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_files);
        expandIntent.putExtra(
            "com.ixlerel.dev2092.app44839.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_titles);
        expandIntent.putExtra(
            "com.ixlerel.dev2092.app44839.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_descriptions);
        expandIntent.putExtra(
            "com.ixlerel.dev2092.app44839.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_types);
        expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME",
            "Audioplayer_1577375712_e509f88b51_3fff231023_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager also writes the expanded list to the named
        // file.
        expandIntent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner starts with the request. If no refresh menu item exists yet, the request is
        // remembered until the menu is built.
        startRefreshAnimation();
    }

    private void refreshList() {
        // Creates the adapter on the first call and afterwards only swaps its playlist. Either
        // way, the saved scroll position is restored after the change.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audioplayer_1577375712_e509f88b51_3fff231023));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A track requested by the start intent is consumed here once both the list and the
            // service exist. It plays only if the service is stopped, or paused on a list that
            // doesn't match this one.
            if (autoPlayTrack >= 0) {
                boolean mergeRequired;
                mergeRequired = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: autoPlayTrack 2 with the service stopped plays track 2. With the
                // service paused on this same list, nothing plays, and the request is still used
                // up.
                if (audioService.isStopped() || (audioService.isPaused() && !mergeRequired)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no requested track, a resume plays track 0 only when resumePending is set,
                // under the same stopped-or-paused test.
                if (!resumePending) {
                    return;
                }
                boolean mergeRequired;
                mergeRequired = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !mergeRequired)) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }


    /*
     * Convenient reference to shared preferences
     */
    private SharedPreferences getPrefs() {
        // This preference file holds the shuffle and repeat modes. Scroll position and list state
        // go to the activity's own getPreferences file instead.
        return getSharedPreferences(
            "com.ixlerel.dev2092.app44839.AudioActivity",
            MODE_PRIVATE);
    }

    /*
     * Read and return the saved repeat mode
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // OFF is the default when no mode is saved. Because of it, the result is null only when
        // getPrefs returns null.
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
            "REPEAT_MODE",
            Playlist.RepeatMode.OFF.name())) : null);
    }

    /*
     * Read and return the saved shuffle mode
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
            "PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name()
        )) : null);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing value scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row. -1, meaning no row is fully visible, becomes 0.
            int lastViewableRowIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastViewableRowIndex == -1) {
                lastViewableRowIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastViewableRowIndex);

                    // save the underlying playlist's states
                    if (playlist != null) {
                        // The list's player state and current index are stored with the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the list first, then the item is read back through the adapter.
            // With no item at that index, the method stops before contacting the service.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        // The service takes this list with autoplay off and is sent a play intent for the index.
        // Clearing titleView makes the next title update look up the view again.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play_intent.putExtra("com.ixlerel.dev2092.app44839.extra.TRACK_INDEX", index);
            startService(play_intent);
            titleView = null;
            // When no connection exists yet, the play intent also binds, and the connection
            // refreshes the UI. When already bound, the UI refreshes at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(play_intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /*
     * Whether the audio service is playing this activity's playlist
     */
    private boolean isPlayingThisList() {
        // True only when a service is bound, a list exists, and the list counts as the same as the
        // service's list.
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no per-app write-settings grant, so writing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. Only an explicit phone type of none
        // returns false.
        return null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettings(final int requestCode,
                                      final int trackIndex) {
        // Stores the pending request before asking. OK opens the system write-settings screen for
        // this package with request code 50. Cancel or dismiss clears the request.
        permissionRequest = requestCode;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.ixlerel.dev2092.app44839"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequest = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequest = -1;
                    permissionTrackIndex = -1;
                }
            };
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            listener,
            onCancelListener);
    }

    /*
     * Save this playlist through the playlist manager
     */
    private void savePlaylist() {
        // Sends SAVE to the manager with the playlist file name. The PLAYLIST_SAVED broadcast it
        // leads to changes nothing on this screen.
        Intent intent = new Intent("com.ixlerel.dev2092.app44839.Audioplayer_1577375712_e509f88b51_3fff231023.PlaylistManager.action.SAVE",
            null,
            this,
            Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev2092.app44839.PlaylistManager.extra.FILENAME",
            "Audioplayer_1577375712_e509f88b51_3fff231023_playlist.json");
        // setCurrentPlaylist comes before startService so the list is in place when the manager
        // handles SAVE.
        Audioplayer_1577375712_e509f88b51_3fff231023_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Reset seekbar and progresstime to 0;
     */
    private void resetProgress() {
        // The seek bar is looked up only when no cached one exists. Progress and current time then
        // return to zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /*
     * Set the current time progress
     */
    private void setCurrentTime(String newTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTimeText);
        }
    }

    /**
     * The cases are the RingtoneManager type values that setAsSound receives: 1 for ringtone, 2
     * for notification and 4 for alarm. Any other type throws an IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int result;
        switch (type) {
            case 1: {
                result = R.string.ringtone;
                break;
            }
            case 2: {
                result = R.string.notification_sound;
                break;
            }
            case 4: {
                result = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(result);
    }

    private void setAsSound(int index, int type) {
        // Checks in order that external storage is mounted, a list exists, the index holds an
        // item, the item is not a live stream, and a ringtone has telephony. Each failed check
        // ends with a toast instead.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                            .makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(type)),
                                Toast.LENGTH_LONG)
                            .show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast
                                .makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                .show();
                            return;
                        }
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type. Its answer comes back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev2092.app44839.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast
                        .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
                .makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     * Force update the total track length
     */
    private void setTotalTime(String newTimeText) {
        // The total time view is looked up only once and then cached in totalTimeView.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTimeText);
        }
    }

    /*
     * Refresh button states and seekbar progress and max length. This method is
     * called by broadcast receivers and activity lifecycle callbacks.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, and without it nothing updates. When
        // there is no service, or the service plays another list, the controls reset to the
        // no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisList()) {

            // disable the seekbar
            seekBar.setEnabled(false);

            // reset the seekbar and text timers
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // no track is playing, stop blinking at once
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // enable seekbar if we have a track
            seekBar.setEnabled(true);

            // set the maximum to the track duration
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached or the status is empty
                // or the no-track string. A message set from a broadcast therefore stays.
                if (titleView == null || statusText == null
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
                int duration = audioService.getDuration();
                // A duration of -1, meaning unknown, shows "0:00".
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // While playing, progressUpdater is posted to run one second later, and it
                    // keeps reposting itself from then on.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // add a listener for when the progress bar changes
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // only seek if the user changed the seekbar
                        if (fromUser) {
                            // A drag by the user seeks only while the service plays this list, but
                            // the time text follows the drag either way.
                            if (audioService != null) {
                                if (isPlayingThisList()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

            // update the play buttons
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /*
     * Update play buttons visibility and modes
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible. Pause shows only while playing and the
        // service plays this list.
        boolean show = isPlaying && isPlayingThisList();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!show) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * Update the shuffle and repeat icons
     */
    private void updateModeIcons() {
        // update the icon of the current shuffle mode
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /*
     * Set the status text shown as track title
     */
    private void setTrackTitle(String newTitle) {
        // statusText is updated even when no title view is found, so a state save keeps the latest
        // text.
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Blinking the current time while playback is paused
    ///////////////////////////////////////////////////////////////////////

    private void stopTitleBlink() {
        // The blinker may have left the current time invisible, so stopping it also shows the time
        // again. Nothing happens until the time view has been looked up.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These five switches gate the share action and the share, alarm, notification and ringtone
     * context entries. They also gate the handlers for those entries.
     */
    private boolean showShareAction = true;
    private boolean shareEnabled = true;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;

    // //////////////////////////////////////////////////////////////////////
    // Variables
    // //////////////////////////////////////////////////////////////////////

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate resolves the app label resource.
     */
    int appLabelId = -1;
    /**
     * True while the track-info dialog shows. It is saved with the instance state and cleared by
     * the dialog's OK and cancel.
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
     * Non-null from the moment a lookup is requested until it ends. onSaveInstanceState stores it
     * to mark a pending lookup.
     */
    AudioItem trackInfoItem;
    InfoTask trackInfoTask;
    /**
     * A uri that the stream lookup treats as bad. It is volatile, so a value written on one thread
     * is visible to reads on another.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    private boolean resumePending;
    private boolean retainingInstance;

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set by the playback connection and cleared only in onDestroy, so it can outlive an unbind.
     */
    private AudioService audioService;
    /**
     * Set by the cache connection. Several paths fall back to start intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while no refresh menu item exists.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private CacheSyncTask cacheSyncTask;

    /**
     * Both are -1 when no sound request is pending. requestStoragePermission and
     * requestWriteSettings set them, and every ending path resets them.
     */
    private int permissionRequest = -1;
    private int permissionTrackIndex = -1;

    // //////////////////////////////////////////////////////////////////////
    // List & Menus
    // //////////////////////////////////////////////////////////////////////

    private Playlist playlist;

    // //////////////////////////////////////////////////////////////////////
    // Audio
    // //////////////////////////////////////////////////////////////////////

    private PlaybackType playbackType = PlaybackType.STREAM;

    // //////////////////////////////////////////////////////////////////////
    // Utils
    // //////////////////////////////////////////////////////////////////////

    private TrackInfoLoader trackInfoLoader;
    private Toast toast = null;
    /**
     * Created with the activity, so runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();

    // //////////////////////////////////////////////////////////////////////
    // Status
    // //////////////////////////////////////////////////////////////////////

    private String statusText;
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;

    // /////////////////////////////////////////////////////////////////////
    // Audio Player Views
    // /////////////////////////////////////////////////////////////////////

    private View trackInfoView;
    /**
     * serviceBound is true while the playback connection is live. bindRequested covers the span
     * from bindService until the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped by each blinker tick to alternate the current time between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Synchronizes the cache states of the playlist items in the background.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through this reference.
         */
        Audioplayer_1577375712_e509f88b51_3fff231023 activity;

        @Override
        protected final Object doInBackground(Object... params) {

            boolean dataSetChanged = false;

            // Needs both a playlist and the cache service. Without them the result is false and
            // nothing is redrawn.
            if (null != activity.playlist && activity.cacheService != null) {

                // With caching disabled, verifyFile is false, so found is always false. Cached
                // flags are then cleared and DOWNLOADED items drop back to NONE.
                boolean verifyFile = CachePrefs.isCachingEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // states of the playing item are only updated when the
                    // service plays this activity's list
                    AudioItem playingItem;
                    boolean updateDownloadingState;
                    // Playing states are mirrored only when the service plays this list. Otherwise
                    // playingItem is the empty item, and the mirroring below is skipped because
                    // updateDownloadingState is false.
                    updateDownloadingState =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    playingItem = updateDownloadingState ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int playSize = activity.playlist.size();

                    // check that the current items are cached
                    for (int playIndex = 0; playIndex < playSize; playIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playItem = activity.playlist.getItem(playIndex);
                        if (null != playItem) {
                            final String playCacheUri = playItem.uri;
                            final boolean ofCurrentPath = playItem.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(playCacheUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(playCacheUri);
                                if (cacheItem.cached) {

                                    boolean found =
                                            verifyFile &&
                                                    activity.cachedFileExists(cacheItem.path);

                                    // invalidate the flag if the file is not
                                    // found
                                    if (!found) {
                                        activity.cacheService.setItemFlag(playCacheUri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean found =
                                            verifyFile &&
                                                    activity.cachedFileExists(cacheItem.path);

                                    // flag the item if the file is found in the
                                    // storage path
                                    if (found) {
                                        activity.cacheService.setItemFlag(playCacheUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(playCacheUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, QUEUED items that are cacheable and not
                                // live streams are queued again with the cache service.
                                if (autoDownloadEnabled &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean allowed = playItem.isCacheable() && !playItem.type.isLiveStream();
                                    if (allowed) {
                                        activity.cacheService.queueDownload(playItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on any item other than the
                                    // current one of this list becomes STOPPED.
                                    if (!updateDownloadingState || !ofCurrentPath) {
                                        activity.cacheService.setItemStatus(playCacheUri,
                                                CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                            if (updateDownloadingState && ofCurrentPath) {

                                // mirror the playback state of the service
                                while (true) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(playCacheUri,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(playCacheUri,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(playCacheUri,
                                                CacheItem.CacheState.PAUSED);
                                    } else {
                                        break;
                                    }

                                    // mark that data set was changed
                                    dataSetChanged = true;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the file checks run and no playing state is
                    // touched.
                    final int count = activity.playlist.size();

                    // check that the current items are cached
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            final String itemUri = item.uri;
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {

                                    boolean found =
                                            verifyFile &&
                                                    activity.cachedFileExists(cacheItem.path);

                                    // invalidate the flag if the file is not
                                    // found
                                    if (!found) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean found =
                                            verifyFile &&
                                                    activity.cachedFileExists(cacheItem.path);

                                    // flag the item if the file is found in the
                                    // storage path
                                    if (found) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.cacheService;
            }
            return dataSetChanged;
        }

        @Override
        protected final void onPostExecute(Object objResult) {
            // The background result is a Boolean, and it runs on the main thread here. The list
            // redraws only when something changed and the task was not cancelled.
            boolean dataSetChanged = (Boolean) objResult;
            if (!isCancelled() && dataSetChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // do nothing
        }
    }

    /**
     * A track index from the start intent's AutoPlayTrack extra, or -1 when none was given.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    /*
     * Called when the audioplayer is started to create a connection to the
     * shared audio service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // get player instance from binder
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service instance, and this activity then calls
            // the service directly.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // immediately refresh UI now that connected
            refreshPlaybackUi();

            if (audioService != null) {

                // Paused playback of this list blinks the current time as soon as the connection
                // exists.
                if (isPlayingThisList()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // attempt a state restoration to the player and to the adapter if
            // it is the same list
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // When the service has no list or an empty one, it takes this list with autoplay
                // off.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays this same list, its instance replaces the
                    // local field. The adapter shows it, so rows and playback share one object.
                    boolean restoreMatch = playlist.isSamePlaylist(currentPlaylist);
                    if (restoreMatch) {

                        // update the current playlist to be the same playlist
                        // as the current service's list
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // update the playlist in the list adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // A requested track, or a pending resume from track 0, plays now that both the
                // list and the service exist. Both markers are then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // The icons are updated after the service is known, so mode fallbacks can read it if
            // preferences are unavailable.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /*
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // get cache service instance from binder
            ServiceBinder binder = (ServiceBinder) service;
            // Stores the service instance and loads this screen's cache data file. The sync task
            // then brings each row's cache state in line with the files and with playback.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheFile("Audioplayer_1577375712_e509f88b51_3fff231023_cache.dat");
            // Brings the rows' cache states in line with the files and with playback.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1577375712_e509f88b51_3fff231023.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops trackInfoLoader.
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible. stopTitleBlink leaves it
     * visible.
     */
    private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * Update the activity progress indicators every second
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Reposting stops when the service is gone, when onStop has cleared seekBar, or when
            // playback is no longer playing.
            if (null == audioService) {
                return;
            }
            if (null != seekBar) {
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
        }
    };

}
