/*
 * Checks FavoritesStore against its own favorites table: adding one song id twice keeps one row
 * whose playcount rises, setPlayCount adds a play only to songs already stored, adds missing an
 * album, a duration or an id are refused, and songs can be removed one by one or all together.
 * Each test takes the store from getInstance(app), and playCount reads the table with raw SQL so
 * counts are checked apart from the store's own methods.
 */
package com.jaldeno.player.provider;

import com.jaldeno.player.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FavoritesStoreTest extends AppTestCase {

    /**
     * Asserting exactly one row makes a second insert for the same sId fail here, rather than
     * returning whichever row comes first.
     */
    private long playCount(FavoritesStore store, String id) {
        try (android.database.Cursor c = store.getReadableDatabase().rawQuery(
                "SELECT playcount FROM favorites WHERE sId=?", new String[]{id})) {
            assertEquals("one row per song", 1, c.getCount());
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void addingAgainCountsPlaysInOneRow() {
        final FavoritesStore store = FavoritesStore.getInstance(app);
        store.addSong("1", "Harbor Lights", "Harbor Lights", "Aurora Lane", 185000, app);
        store.addSong("1", "Harbor Lights", "Harbor Lights", "Aurora Lane", 185000, app);
        assertEquals(2, playCount(store, "1"));
        // setPlayCount takes an id and adds one play, so the count of 2 from the two adds becomes
        // 3.
        store.setPlayCount("1");
        assertEquals(3, playCount(store, "1"));
        store.setPlayCount("2");
        assertFalse("a play of a song that is no favourite adds nothing", store.isFavoriteSong("2"));
    }

    @Test
    public void incompleteSongsAreRejected() {
        final FavoritesStore store = FavoritesStore.getInstance(app);
        // Each add lacks one field in turn (album null, duration 0, id null), and none of them may
        // leave a row.
        store.addSong("1", "Harbor Lights", null, "Aurora Lane", 185000, app);
        store.addSong("2", "Paper Boats", "Harbor Lights", "Aurora Lane", 0, app);
        store.addSong(null, "Paper Boats", "Harbor Lights", "Aurora Lane", 201000, app);
        assertFalse(store.isFavoriteSong("1"));
        assertFalse(store.isFavoriteSong("2"));
        assertFalse(store.isFavoriteSong(null));
    }

    @Test
    public void removeAndClear() {
        final FavoritesStore store = FavoritesStore.getInstance(app);
        store.addSong("1", "Harbor Lights", "Harbor Lights", "Aurora Lane", 185000, app);
        store.addSong("2", "Paper Boats", "Harbor Lights", "Aurora Lane", 201000, app);
        store.addSong("3", "Cold Coffee", "Northern Roads", "Aurora Lane", 174000, app);
        store.removeSong("1");
        assertFalse(store.isFavoriteSong("1"));
        assertTrue(store.isFavoriteSong("2"));
        store.removeAllSongs();
        assertFalse(store.isFavoriteSong("2"));
        assertFalse(store.isFavoriteSong("3"));
    }
}
