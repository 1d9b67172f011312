/*
 * Exercises Playlist's play order, stepping, repeat handling, resource check and save/load round
 * trip under Robolectric. list(n) builds a plain playlist through PlaylistExpander, and walk(p)
 * records the cursor as next is called again and again. The order and repeat tests set the public
 * mode fields directly and then drive next and previous. The round trip saves with one
 * PlaylistLoader and reads back with a second one, so load has to come before readPlaylist.
 */
package com.ixlerel.dev2092.app44839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds n rows of type FILE with paths /sdcard/track0.mp3 to /sdcard/track(n-1).mp3. The same
     * array fills the first three arguments to expand. For example, n = 3 gives track0, track1 and
     * track2 at rows 0 to 2.
     */
    static Playlist list(int n) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "/sdcard/track" + i + ".mp3";
            types[i] = "FILE";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test/playlist_1", "Test");
        return expander.expand(files, files, files, types).build();
    }

    /**
     * Runs size() + 1 times and records the index before each step. With 20 rows it returns 21
     * entries, and the last one is where the cursor lands after stepping past the end. Callers
     * remove that extra entry at index 20.
     */
    private static List<Integer> walk(Playlist p) {
        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i <= p.size(); i++) {
            visited.add(p.getCurrentIndex());
            p.next(Playlist.AdvanceCause.MANUAL);
        }
        return visited;
    }

    @Test
    public void shuffleModeMakesAPlayOrderAndKeepsTheRows() {
        Playlist p = list(20);
        // Setting shuffleMode leaves the rows alone: getUri(7) still gives row 7's path.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals("/sdcard/track7.mp3", p.getUri(7));
        // Starting from -1, one next moves the cursor onto the first entry of the play order. walk
        // then reads 20 positions and ends on -1.
        p.setCurrentIndex(-1);
        p.next(Playlist.AdvanceCause.MANUAL);
        List<Integer> order = walk(p);
        assertEquals(-1, (int) order.remove(20));
        // Twenty distinct indices mean every row was visited exactly once. The comparison below
        // checks that the visiting order differs from plain row order.
        assertEquals(20, new HashSet<>(order).size());
        List<Integer> rows = walk(list(20));
        rows.remove(20);
        assertNotEquals(rows, order);
        Playlist copy = list(20);
        assertTrue(p.hasSameOrder(p));
        assertTrue(!p.hasSameOrder(copy));

        // Once the mode is back to SEQUENTIAL, next follows row numbers again, so 3 goes to 4.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(3);
        p.next(Playlist.AdvanceCause.MANUAL);
        assertEquals(4, p.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list(3);
        assertEquals(0, p.getCurrentIndex());
        // With the default repeat mode, previous at the first row stays at 0 and does not wrap.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // A COMPLETED step from the last row with no repeat ends the list. The index becomes -1
        // and there is no current item.
        p.next(Playlist.AdvanceCause.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps in both directions: next takes 2 to 0, and previous takes 0 back to 2.
        p.next(Playlist.AdvanceCause.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK holds the index only when the cause is COMPLETED. A MANUAL next still moves
        // from 1 to 2.
        p.next(Playlist.AdvanceCause.COMPLETED);
        assertEquals(1, p.getCurrentIndex());
        p.next(Playlist.AdvanceCause.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
        // Both out-of-range ends, 3 on a three-row list and -1, give null.
        assertNull(p.getItem(3));
        assertNull(p.getItem(-1));
    }

    @Test
    public void aFeedMakesTheListExpandable() {
        Context context = RuntimeEnvironment.getApplication();
        // The same files array gives true with the types array and false with the titles array, so
        // the result depends on the first array's contents.
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_types,
                R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_titles,
                R.array.Audioplayer_1577375712_e509f88b51_3fff231023_track_files));
    }

    @Test
    public void savedListLoadsBackWhole() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = list(4);
        // getItem returns the row object itself, so setting album on it must survive the round
        // trip.
        p.getItem(1).album = "Album";
        p.folder = "music";
        p.creationTimeMillis = 42;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // shuffle() is called explicitly so the saved play order differs from row order, and
        // hasSameOrder after loading can tell whether the order was kept.
        p.shuffle();
        p.setCurrentIndex(2);
        // Captured just before save, so the timestamp the loader reads must be no earlier than
        // this.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        assertTrue(loader.timestamp >= before);
        Playlist back = loader.readPlaylist(context);
        assertTrue(back.isEqualTo(p));
        assertTrue(back.hasSameOrder(p));
        assertEquals("Album", back.getItem(1).album);
        assertEquals(AudioItem.Type.FILE, back.getItem(1).type);
        assertEquals("music", back.folder);
        assertEquals(42, back.creationTimeMillis);
        assertEquals(2, back.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        // description is never set, so it must still load back as null.
        assertNull(back.description);
    }
}
