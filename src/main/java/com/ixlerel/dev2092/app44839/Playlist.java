/*
 * Models a playlist as a fixed list of audio items with a cursor on the current row, a permutation
 * used as play order while shuffling, and repeat and shuffle modes that steer next and previous.
 * The nested PlaylistExpander collects rows from resource arrays or from podcast feeds fetched
 * over HTTP, then builds the Playlist. PlaylistLoader writes a Playlist as JSON into the app's
 * files directory and reads it back in two steps, load and then readPlaylist. The rows and the
 * parallel arrays are fixed at construction; afterwards only the cursor, the modes, the play order
 * and the metadata fields change.
 */
package com.ixlerel.dev2092.app44839;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor, a play order for shuffling and the modes that decide
 * where next and previous go. Rows keep their order: shuffling only changes the play order.
 */
public class Playlist {

    /** The track type in a track_types array that marks a podcast feed, which expanding replaces by its episodes. */
    static final String FEED = "PODCAST";

    /**
     * SEQUENTIAL walks the rows by index, and SHUFFLE walks playOrder, shuffling it first if
     * needed. Modes are saved by name, so renaming a constant makes valueOf throw when an older
     * file is read.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Read by next and previous. ONE_TRACK holds the cursor only on a COMPLETED advance, and
     * ALL_TRACKS wraps at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistType { AUTOMATIC }

    /** Why the cursor moves on: a user's skip, or the end of the track (which repeats under ONE_TRACK). */
    public enum AdvanceCause { MANUAL, COMPLETED }

    /**
     * The identity used by isSamePlaylist and so by isEqualTo. A null id matches only the same
     * object.
     */
    public String id;
    public String title;
    public String description;
    public String location;
    public String creator;
    public String info;
    public String image;
    public String annotation;
    public long creationTimeMillis;
    /** Name of the activity class the list belongs to. */
    public String ownerClassName;
    /**
     * May be null; it is saved and read back as its name, or as absent.
     */
    public PlaylistType type;
    /** Asset sub-folder of the asset items; null or "" for none. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's playback state, copied here so rows can show it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The rows as the four parallel arrays of the resources (types as AudioItem.Type names). */
    public final String[] files;
    /**
     * These arrays copy the items' fields once in the constructor. Assigning a new title or other
     * field to an AudioItem later does not change them.
     */
    public final String[] titles;
    public final String[] descriptions;
    public final String[] types;

    /**
     * The shown code never adds or removes rows after construction, so row indexes stay valid for
     * the life of the list.
     */
    private final List<AudioItem> items;
    /**
     * -1, or any other value with no row, means no current track. next sets -1 after the last
     * track when not repeating.
     */
    private int currentIndex;
    /** A permutation of the row indices, followed while shuffleMode is SHUFFLE. */
    private int[] playOrder;
    /** Whether playOrder has been shuffled (or loaded shuffled); until then SHUFFLE shuffles it first. */
    private boolean shuffled;

    /**
     * Starts with the identity play order and the cursor on row 0, or -1 for an empty list. For
     * example, three rows give playOrder [0,1,2] and cursor 0.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
        int n = items.size();
        files = new String[n];
        titles = new String[n];
        descriptions = new String[n];
        types = new String[n];
        playOrder = new int[n];
        for (int i = 0; i < n; i++) {
            AudioItem item = items.get(i);
            files[i] = item.uri;
            titles[i] = item.title;
            descriptions[i] = item.description;
            types[i] = item.type.name();
            playOrder[i] = i;
        }
        currentIndex = n > 0 ? 0 : -1;
    }

    /** True when the track types name a feed, so the list must be expanded (and is then stored) before use. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Scans only as far as the shorter of the two arrays, so a feed type with no matching file
        // entry is ignored.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (FEED.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called before isEqualTo, which needs no preparation. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    /** The item in row {@code index}, or null when there is no such row. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Any index is taken; one with no row means no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Compares with AudioItem.isSameAs rather than equals, and returns the first matching row.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so the result is -1 even when some row has a null uri.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The rows in the order they play. */
    private int[] order() {
        // In SHUFFLE mode this returns the live playOrder array itself, shuffled on first use.
        // Otherwise it builds a fresh identity array on each call, such as [0,1,2,3].
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (!shuffled) {
                shuffle();
            }
            return playOrder;
        }
        int[] rows = new int[items.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        return rows;
    }

    /**
     * A linear search for where a row sits in the order. It returns -1 for a missing row, and next
     * and previous use that to start from one end.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track in play order. A finished track is played again under
     * ONE_TRACK; past the last track the cursor wraps under ALL_TRACKS and becomes -1 otherwise.
     */
    public void next(AdvanceCause cause) {
        int[] order = order();
        // An empty list leaves the cursor alone. Under ONE_TRACK, a COMPLETED advance keeps a
        // valid cursor so the same track plays again, while a MANUAL skip still moves.
        if (order.length == 0
                || (cause != AdvanceCause.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))) {
            return;
        }
        // With no current row, positionOf gives -1, so +1 starts at the first track in the order.
        // Example with order [2,0,1]: cursor 0 is at position 1, so it moves to row 1. Cursor 1
        // gives position 3, which equals the length, so it becomes 2 under ALL_TRACKS and -1
        // otherwise.
        int position = positionOf(order, currentIndex) + 1;
        if (position < order.length) {
            currentIndex = order[position];
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? order[0] : -1;
        }
    }

    /** Moves the cursor back one track in play order; before the first it wraps under ALL_TRACKS and stays on the first otherwise. */
    public void previous() {
        int[] order = order();
        if (order.length == 0) {
            return;
        }
        // With no current row, the position is -2, so the cursor lands on the last track under
        // ALL_TRACKS and on the first otherwise. Example with order [2,0,1]: cursor 2 gives
        // position -1, so it becomes 1 under ALL_TRACKS and stays 2 otherwise.
        int position = positionOf(order, currentIndex) - 1;
        if (position >= 0) {
            currentIndex = order[position];
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? order[order.length - 1] : order[0];
        }
    }

    /** Makes a new random play order; the rows stay where they are. */
    public void shuffle() {
        // A Fisher-Yates shuffle of playOrder in place: each step swaps slot i with a random slot
        // in 0..i. It reorders the current permutation rather than the identity, and currentIndex
        // stays on the same row.
        Random random = new Random();
        for (int i = playOrder.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = playOrder[i];
            playOrder[i] = playOrder[j];
            playOrder[j] = swap;
        }
        shuffled = true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares only the play-order arrays element by element. Modes and the shuffled flag are
        // not compared.
        return java.util.Arrays.equals(playOrder, other.playOrder);
    }

    /** The same list, possibly another copy of it: same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists whose ids are null count as the same only when they are one object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same object, or the same list with the same tracks in the same rows and the same cursor. */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist list = (Playlist) other;
        // Modes, play order and metadata other than the id are not compared. Rows are compared in
        // pairs with isSameAs.
        if (list.size() != size() || list.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(list.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist: on the activity side a fixed list from resources or an empty seed; on the
     * manager side the expanded list, fetching the episodes of each podcast feed.
     */
    public static class PlaylistExpander {
        /**
         * These metadata fields are copied unchanged onto the Playlist by build.
         */
        public String id;
        public String title;
        public String description;
        public String location;
        public String creator;
        public String info;
        public String image;
        public String annotation;
        public long creationTimeMillis;
        public String ownerClassName;
        public PlaylistType type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Rows put before the ones that expand adds. */
        public String[] appendFiles;
        /**
         * The four append arrays must run parallel to appendFiles. Only appendFiles is checked for
         * null.
         */
        public String[] appendTitles;
        public String[] appendDescriptions;
        public String[] appendTrackTypes;

        /**
         * Rows in the order they were added; build copies this list, so a later expand does not
         * change a Playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * pending, running and cancelled are volatile, so another thread can watch progress and
         * cancel while expand runs on a worker thread.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set when any feed cannot be fetched or parsed. The other rows are still added, but build
         * then returns null.
         */
        private boolean failed;

        /**
         * Keeps nothing from the context, so every field stays at its default until set.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the rows of the four parallel string-array resources. */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            // The titles, descriptions and types arrays need at least as many entries as the files
            // array, since add indexes all four up to files.length.
            Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /**
         * Adds the append rows and then one row per entry, or a feed's episodes in the place of a
         * feed entry. Stops early once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each call adds the append rows and then the given rows after any rows already
            // collected.
            pending = false;
            running = true;
            if (appendFiles != null) {
                add(appendFiles, appendTitles, appendDescriptions, appendTrackTypes);
            }
            add(files, titles, descriptions, trackTypes);
            running = false;
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // cancelled is checked before each row, so a cancel stops between rows and the rows
            // added so far remain.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // A feed failure is logged and recorded in failed instead of thrown, so the
                // remaining rows are still processed.
                if (FEED.equals(trackTypes[i])) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    // The type string must name an AudioItem.Type constant; any other value makes
                    // valueOf throw IllegalArgumentException out of expand.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(trackTypes[i])));
                }
            }
        }

        /** Adds an item for each RSS item with an enclosure. */
        private void readFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding makes the pull parser detect the encoding from the document
                // itself.
                parser.setInput(in, null);
                AudioItem episode = null;
                String url = null;
                // Walks events until the document ends or a cancel. A cancel ends the episode list
                // part-way without marking a failure.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // getName is null for text events; each comparison puts the literal first, so
                    // that causes no exception.
                    String name = parser.getName();
                    // Each item start begins a new REMOTE episode and clears the enclosure address
                    // left by the previous item.
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                        url = null;
                    } else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(name)) {
                        episode.title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "description".equals(name)) {
                        episode.description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(name)) {
                        // Reads the enclosure's url attribute; a later enclosure in the same item
                        // replaces an earlier one.
                        url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        if (url != null) {
                            episode.uri = url;
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The list, or null when a feed could not be read. */
        public Playlist build() {
            // One failed feed makes the whole result null, even though the other rows were
            // collected.
            if (failed) {
                return null;
            }
            // Copies the items so the Playlist owns its own list.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.location = location;
            playlist.creator = creator;
            playlist.info = info;
            playlist.image = image;
            playlist.annotation = annotation;
            playlist.creationTimeMillis = creationTimeMillis;
            playlist.ownerClassName = ownerClassName;
            playlist.type = type;
            // folder is not among the copied fields, so a built list starts with a null folder.
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Only expand clears pending, and a cancelled expander reports neither pending nor
         * running.
         */
        public boolean isPending() {
            return pending && !cancelled;
        }

        public boolean isRunning() {
            return running && !cancelled;
        }
    }

    /** Reads and writes a playlist as JSON in the app's private files. */
    public static class PlaylistLoader {
        /**
         * CANCELLED is final: setState ignores every later change once it is reached.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED directly while load and
         * readPlaylist poll it between steps.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Only save reads this list, so save needs a loader created with a non-null list.
         */
        private final Playlist playlist;
        /**
         * Set by load and read by readPlaylist, so readPlaylist must follow a successful load.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /** Reads the file and its save time, without building the list yet. */
        public void load(Context context, String filename) throws IOException {
            // load never sets DONE; the state stays RUNNING until readPlaylist finishes.
            setState(LoaderState.RUNNING);
            // filename is relative to the app's private files directory.
            File file = new File(context.getFilesDir(), filename);
            try (InputStream in = new FileInputStream(file)) {
                // The buffer is sized from the file length. Reading continues until the buffer is
                // full, the stream ends or the load is cancelled.
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length && !isCancelled()) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                // Only the bytes actually read are parsed. After a cancel, the truncated text
                // usually fails to parse; the IOException is still thrown, but the state stays
                // CANCELLED.
                json = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
                // The save time that save wrote.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** Builds the list that load read; null if cancelled meanwhile. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray rows = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                // Stops between rows once cancelled, and then returns null instead of a partial
                // list.
                for (int i = 0; i < rows.length() && !isCancelled(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    AudioItem item = new AudioItem(string(row, "uri"), string(row, "title"), string(row, "description"),
                            AudioItem.Type.valueOf(row.getString("type")));
                    item.album = string(row, "album");
                    item.artist = string(row, "artist");
                    item.year = string(row, "year");
                    items.add(item);
                }
                if (isCancelled()) {
                    return null;
                }
                Playlist result = new Playlist(items);
                result.id = string(json, "id");
                result.title = string(json, "title");
                result.description = string(json, "description");
                result.location = string(json, "location");
                result.creator = string(json, "creator");
                result.info = string(json, "info");
                result.image = string(json, "image");
                result.annotation = string(json, "annotation");
                result.creationTimeMillis = json.getLong("creationTimeMillis");
                result.ownerClassName = string(json, "ownerClassName");
                String type = string(json, "type");
                result.type = type != null ? PlaylistType.valueOf(type) : null;
                result.folder = string(json, "folder");
                result.currentIndex = json.getInt("currentIndex");
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Copies the saved order over the constructor's identity order, so the saved array
                // needs one entry per row. Any entry out of place marks the list shuffled, so
                // SHUFFLE keeps the saved order: [0,1,2] leaves shuffled false, while [1,0,2] sets
                // it.
                JSONArray order = json.getJSONArray("playOrder");
                for (int i = 0; i < order.length(); i++) {
                    result.playOrder[i] = order.getInt(i);
                    result.shuffled |= result.playOrder[i] != i;
                }
                setState(LoaderState.DONE);
                return result;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * isNull is true for a missing key and for JSON null, and both read as Java null. Without
         * this check, optString would return the text "null" for a JSON null.
         */
        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }

        public void save(Context context, String filename) throws IOException {
            // Writes every field that readPlaylist reads, plus the current time as timestamp.
            // FileOutputStream truncates any earlier file.
            setState(LoaderState.RUNNING);
            File file = new File(context.getFilesDir(), filename);
            try {
                JSONObject out = new JSONObject();
                // JSONObject.put with a null value removes the key, so null fields are absent from
                // the file and string() reads them back as null.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("location", playlist.location);
                out.put("creator", playlist.creator);
                out.put("info", playlist.info);
                out.put("image", playlist.image);
                out.put("annotation", playlist.annotation);
                out.put("creationTimeMillis", playlist.creationTimeMillis);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("type", playlist.type != null ? playlist.type.name() : null);
                out.put("folder", playlist.folder);
                out.put("currentIndex", playlist.currentIndex);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray order = new JSONArray();
                JSONArray rows = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    // The play order is saved as it is even in SEQUENTIAL mode, so a later switch
                    // to SHUFFLE resumes it.
                    order.put(playlist.playOrder[i]);
                    AudioItem item = playlist.items.get(i);
                    rows.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                out.put("playOrder", order);
                out.put("items", rows);
                out.put("timestamp", System.currentTimeMillis());
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(LoaderState.DONE);
            } catch (JSONException | IOException e) {
                setState(LoaderState.FAILED);
                // JSONException is wrapped so callers handle only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
