/*
 * Binds a Playlist to a RecyclerView. Each row shows the title, an optional description, a marker
 * on the current row and a cache-state label looked up in the audio cache service's map. Taps and
 * long presses become adapter positions handed to the two listeners. The long-press menu gets the
 * screen's entries first, and then addRowActions adds cache and playback actions that fit the
 * row's item and state. Each bind reads the playlist's cursor and playerState, so changes to them
 * show only after the rows are rebound.
 */
package com.ixlerel.dev2092.app44839;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each item's title and description, a marker on the list's
 * current row (the playing one while the list plays) and the item's download-cache state. A tap
 * goes to the ItemClickListener; a long press opens the row's context menu with the screen's
 * entries and the cache and playback entries (groups 11-19) that fit the row, item id = row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before the adapter adds its own entries, so the screen's items come first in the
     * menu.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /** The cache service's current file, where the screens keep their items' states. */
    static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case no rows are shown.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in both size and content.
        notifyDataSetChanged();
    }

    /** The item of a row, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are set once per holder and read its adapter position when the event
        // happens, so they follow the holder as it is rebound to other rows.
        final RowHolder holder =
            new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a row is being removed
                // or is not yet laid out, and the listener receives that value unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                menuListener.onCreateContextMenu(menu, position);
                // addRowActions adds nothing when the position has no item, as with NO_POSITION.
                addRowActions(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, and playlist is non-null whenever
        // that count is above 0.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        String description = item.description;
        holder.description.setText(description);
        // An empty or null description hides the view with GONE, so the row closes up.
        holder.description.setVisibility(
            description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        CacheItem cached = cacheItem(item);
        AudioService.PlaybackState state = rowState(position);
        // The marker shows on the current row whatever the playback state. INVISIBLE keeps its
        // space on other rows, so titles stay aligned.
        holder.marker.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        // Shows the pause icon while paused and the playing icon while playing, with Preparing
        // counted as playing by rowState. Every other case shows the play icon.
        holder.marker.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause
            : state == AudioService.PlaybackState.Playing ? R.drawable.ic_playing : R.drawable.ic_play);
        // A downloaded file wins over any state. Otherwise queued, downloading and error each get
        // their own label, and anything else reads as none.
        holder.cacheState.setText(cached.cached ? R.string.cache_state_downloaded
            : cached.state == CacheItem.CacheState.QUEUED ? R.string.cache_state_queued
            : cached.state == CacheItem.CacheState.DOWNLOADING ? R.string.cache_state_downloading
            : cached.state == CacheItem.CacheState.ERROR ? R.string.cache_state_error : R.string.cache_state_none);
    }

    /** The item's entry in the cache service's current map; an empty one when there is none. */
    private static CacheItem cacheItem(AudioItem item) {
        // The map is looked up on every call; a null map gives CacheItem.empty().
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        return map != null ? map.getItem(item.uri) : CacheItem.empty();
    }

    /** Whether the row's track plays, is paused or neither (Stopped): the list's state, on its current row only. */
    private AudioService.PlaybackState rowState(int position) {
        if (!playlist.isCurrentIndex(position)) {
            return AudioService.PlaybackState.Stopped;
        }
        // Preparing is shown as Playing, so the row offers pause and stop while the track loads.
        // Example: the current row with playerState Preparing gives Playing, and any other row
        // gives Stopped.
        return playlist.playerState == AudioService.PlaybackState.Preparing
            ? AudioService.PlaybackState.Playing : playlist.playerState;
    }

    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cached = cacheItem(item);
        // Download entries appear only for cacheable items. Cancel appears while queued or
        // downloading, delete once cached, and download-and-play plus download otherwise.
        if (item.isCacheable()) {
            if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cached.cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        AudioService.PlaybackState state = rowState(position);
        // Resume is offered when paused and play when stopped; pause is offered only while
        // playing, which includes Preparing.
        if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (state == AudioService.PlaybackState.Stopped) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        // Stop and reset appear only on the current row, and only when its state is not Stopped.
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
        }
    }

    /**
     * Holds the four child views, each looked up once by id, so binding does no view searches.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final ImageView marker;
        final TextView title;
        final TextView description;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            marker = (ImageView) row.findViewById(R.id.playing_marker);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            cacheState = (TextView) row.findViewById(R.id.cache_state);
        }
    }
}
