/*
 * Exercises the actions in list rows' popup menus against the media provider: adding a song to a
 * new or an existing playlist, renaming and deleting playlists, reordering and removing songs in a
 * playlist's profile, setting a ringtone, deleting a song everywhere it is used, and refusing
 * popups whose songs can't be loaded. playlist() and members() write and read the Playlists tables
 * through the ContentResolver, so setup and checks bypass the UI. pick() opens a row's popup and
 * runs one item, save() fills in and confirms the latest name dialog, and both idle so the
 * action's work is done before the asserts.
 */
package com.jaldeno.player.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.jaldeno.player.AppTestCase;
import com.jaldeno.player.R;
import com.jaldeno.player.host.MediaStoreStandIn;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.provider.FavoritesStore;
import com.jaldeno.player.repository.profile.PlaylistSongRepository;
import com.jaldeno.player.ui.activities.HomeActivity;
import com.jaldeno.player.ui.activities.ProfileActivity;
import com.jaldeno.player.ui.adapters.ProfileSongAdapter;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.PreferenceUtils;

import org.junit.Test;

import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.jaldeno.player.ui.HomeTest.page;
import static com.jaldeno.player.ui.LibraryPagesTest.header;
import static com.jaldeno.player.ui.LibraryPagesTest.list;
import static com.jaldeno.player.ui.PlayerScreenTest.typeName;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playlists, ringtone and deletion, from the rows' popups.
 */
public class LibraryActionsTest extends AppTestCase {

    /**
     * The new playlist's id is the last segment of the uri that insert returns. Each song is then
     * added as a member with play_order equal to its index, so playlist("Road", 3, 1) keeps 3
     * before 1.
     */
    private long playlist(String name, long... songs) {
        final ContentValues values = new ContentValues();
        values.put("name", name);
        final Uri uri = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        final long id = Long.parseLong(uri.getLastPathSegment());
        for (int i = 0; i < songs.length; i++) {
            final ContentValues member = new ContentValues();
            member.put("audio_id", songs[i]);
            member.put("play_order", i);
            app.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        }
        return id;
    }

    private String[] members(long playlist) {
        // Sorted by play_order, so the titles come back in the stored order, not in id order.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                new String[]{"title"}, null, null, "play_order")) {
            final String[] titles = new String[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                titles[i] = c.getString(0);
            }
            return titles;
        }
    }

    /**
     * Opens a row's popup and picks one of its items.
     */
    private PopupMenu pick(View row, int item) {
        // The button click builds the popup, which the shadow then hands back as the latest one.
        row.findViewById(R.id.popup_menu_btn).performClick();
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        click(popup, popup.getMenu().findItem(item));
        idle();
        return popup;
    }

    private static void click(PopupMenu popup, MenuItem item) {
        // Calls the listener the popup was given, which runs the item's action without the menu
        // being shown.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    private void save(String name) {
        // Uses whatever dialog was shown last, so it must follow the step that opens the name
        // dialog.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        typeName(dialog, name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aSongGoesToANewAndToAnExistingPlaylist() {
        final long road = playlist("Road");
        final HomeActivity home = launch();
        final RecyclerView tracks = page(home, 2);
        pick(row(tracks, "Estuary"), R.id.ADD_TO_PLAYLIST);
        // Add to playlist opens a second popup: item 0 makes a new playlist, and item 1 is Road,
        // carrying its id as the playlist extra.
        PopupMenu playlists = ShadowPopupMenu.getLatestPopupMenu();
        final Menu menu = playlists.getMenu();
        assertEquals(2, menu.size());
        assertEquals(4, menu.getItem(0).getItemId());
        assertEquals(6, menu.getItem(1).getItemId());
        assertEquals(String.valueOf(road), menu.getItem(1).getIntent().getStringExtra("playlist"));

        click(playlists, menu.getItem(0));
        idle();
        // A name of only spaces creates nothing, so the Playlists page still has just Favorites,
        // Last added and Road.
        save("  ");
        assertEquals("an empty name makes no playlist", 3, page(home, 4).getAdapter().getItemCount());
        click(playlists, menu.getItem(0));
        idle();
        save("Calm");
        // The test takes the new playlist's id to be Road's plus one, Road being the only playlist
        // made before it.
        assertArrayEquals(new String[]{"Estuary"}, members(road + 1));

        pick(row(tracks, "Blue Alley"), R.id.ADD_TO_PLAYLIST);
        playlists = ShadowPopupMenu.getLatestPopupMenu();
        // Calm now takes index 1 of the submenu, where Road was before.
        assertEquals("Calm", playlists.getMenu().getItem(1).getTitle().toString());
        click(playlists, playlists.getMenu().getItem(1));
        // The song is written at once, before idle, and is added after Estuary.
        assertArrayEquals(new String[]{"Estuary", "Blue Alley"}, members(road + 1));
        idle();
        assertEquals("Calm | 2 songs", rows(page(home, 4))[2]);
    }

    @Test
    public void playlistsAreRenamedAndDeletedFromThePlaylistsPage() {
        playlist("Road", 1, 2);
        playlist("Gym", 8);
        final HomeActivity home = launch();
        RecyclerView playlists = page(home, 4);
        // Favorites and Last added come first, then the user playlists, here Gym before Road.
        assertArrayEquals(new String[]{"Favorites | Empty", "Last added | 10 songs", "Gym | 1 song", "Road | 2 songs"},
                rows(playlists));
        pick(row(playlists, "Road"), R.id.RENAME_PLAYLIST);
        save("Highway");
        // A renamed playlist keeps its row, the last one.
        assertEquals("Highway | 2 songs", rows(playlists)[3]);
        pick(row(playlists, "Gym"), R.id.DELETE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{"Favorites | Empty", "Last added | 10 songs", "Highway | 2 songs"},
                rows(playlists));
    }

    @Test
    public void aPlaylistProfileKeepsItsOrderAndWritesDragsSwipesAndRemovals() throws InterruptedException {
        final long road = playlist("Road", 3, 1, 2, 4);
        final HomeActivity home = launch();
        row(page(home, 4), "Road").performClick();
        final ProfileActivity profile = opened(home, ProfileActivity.class);
        assertEquals("4 songs", header(profile));
        final RecyclerView songs = list(profile);
        // Members 3, 1, 2, 4 show in play_order, so Cold Coffee leads rather than Harbor Lights,
        // song 1.
        assertEquals("Cold Coffee | Northern Roads / Aurora Lane | 2:54", rows(songs)[0]);

        final ProfileSongAdapter adapter = (ProfileSongAdapter) songs.getAdapter();
        final String[] dragged = {"Harbor Lights", "Paper Boats", "Lantern Walk", "Cold Coffee"};
        for (int step = 0; step < 3; step++) {
            // Moving row 0 to 1, then 1 to 2, then 2 to 3 carries Cold Coffee step by step to the
            // end, and each move is a separate write.
            adapter.onItemMove(step, step + 1);
        }
        // The writes land after onItemMove returns, so the loop waits up to 100 times 10 ms for
        // the stored order to match.
        for (int i = 0; i < 100 && !Arrays.equals(dragged, members(road)); i++) {
            Thread.sleep(10);
        }
        assertArrayEquals("a drag row by row writes each step in turn", dragged, members(road));
        // A swipe on row 1 removes Paper Boats, and the provider has it gone at once, without
        // waiting.
        adapter.onItemDismiss(1);
        assertArrayEquals(new String[]{"Harbor Lights", "Lantern Walk", "Cold Coffee"}, members(road));
        idle();
        pick(row(songs, "Harbor Lights"), R.id.REMOVE_FROM_PLAYLIST);
        assertArrayEquals(new String[]{"Lantern Walk", "Cold Coffee"}, members(road));

        // Shuffle on the profile queues only the two songs left.
        shadowOf(profile).clickMenuItem(R.id.menu_shuffle);
        assertTrue(MusicUtils.isPlaying());
        assertEquals(2, MusicUtils.getQueue().length);

        pick(row(songs, "Lantern Walk"), R.id.REMOVE_FROM_PLAYLIST);
        pick(row(songs, "Cold Coffee"), R.id.REMOVE_FROM_PLAYLIST);
        // getChildCount counts laid-out rows, so 0 means the list shows nothing.
        assertEquals("an emptied playlist shows no songs", 0, songs.getChildCount());
    }

    @Test
    public void anotherPlaylistOfTheSameSizeReloadsItsOwnSongs() throws Exception {
        final long road = playlist("Road", 3, 1);
        final long gym = playlist("Gym", 8, 9);
        // The repositories are keyed by playlist id. Both lists have two songs, and after Road's
        // songs are loaded, reloading Gym must still give Gym's own songs, with Engine Song first.
        PlaylistSongRepository.getInstance(String.valueOf(road)).loadData();
        final PlaylistSongRepository repository = PlaylistSongRepository.getInstance(String.valueOf(gym));
        repository.reloadData();
        assertEquals("Engine Song", repository.getValue().get(0).getName());
    }

    /**
     * The media library while each query fails.
     */
    public static class FailingLibrary extends MediaStoreStandIn {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            throw new IllegalStateException("the library can't be read");
        }
    }

    @Test
    public void aPopupWhoseSongsCannotBeLoadedDoesNotOpen() {
        final HomeActivity home = launch();
        final View artistRow = row(page(home, 0), "Brass Foxes");
        final View albumRow = row(page(home, 1), "Night Market");
        // The rows are looked up while queries still work, including an album row inside Aurora
        // Lane's profile. The ADD_TO_QUEUE pick then records the latest popup to compare against.
        row(page(home, 0), "Aurora Lane").performClick();
        final View artistAlbumRow = row(list(opened(home, ProfileActivity.class)), "Northern Roads");
        pick(row(page(home, 0), "Aurora Lane"), R.id.ADD_TO_QUEUE);
        final PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();

        // From here every media query throws, so each row's popup button must fail to build a new
        // popup.
        Robolectric.setupContentProvider(FailingLibrary.class, "media");
        for (View row : new View[]{artistRow, albumRow, artistAlbumRow}) {
            row.findViewById(R.id.popup_menu_btn).performClick();
            assertSame("no popup acts on songs it couldn't load", before, ShadowPopupMenu.getLatestPopupMenu());
        }
    }

    @Test
    public void aSongBecomesTheRingtone() throws InterruptedException {
        final HomeActivity home = launch();
        pick(row(page(home, 2), "Blue Alley"), R.id.USE_AS_RINGTONE);
        // Song 5's content uri is written to the system ringtone setting, and the song's
        // is_ringtone column is set to 1.
        assertEquals("content://media/external/audio/media/5",
                Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://media/external/audio/media/5"),
                new String[]{"is_ringtone"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        // The ringtone id preference is saved later than the setting, so the loop waits up to 1 s
        // for it.
        for (int i = 0; i < 100 && !"5".equals(PreferenceUtils.getInstance(app).getRingtoneId()); i++) {
            Thread.sleep(10);
        }
        assertEquals("5", PreferenceUtils.getInstance(app).getRingtoneId());
    }

    @Test
    public void deletingASongTakesItFromTheLibraryFavouritesPlaylistsAndQueue() throws Exception {
        final long road = playlist("Road", 6, 7);
        FavoritesStore.getInstance(app).addSong("7", "Dust Devil", "Red Canyon", "Copper Hill", 226000, app);
        final HomeActivity home = launch();
        // The queue holds ids 6, 7 and 8, so deleting 7 leaves two entries.
        MusicUtils.mService.open(new long[]{6, 7, 8}, 0, false);
        final RecyclerView tracks = page(home, 2);
        // Delete asks for confirmation. After the positive button and idle, song 7 is gone from
        // the tracks list, the favourites, Road and the queue, and the genres page counts Rock at
        // 1 song.
        pick(row(tracks, "Dust Devil"), R.id.DELETE);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(9, tracks.getAdapter().getItemCount());
        assertFalse(rows(tracks)[2].contains("Dust Devil"));
        assertFalse(FavoritesStore.getInstance(app).isFavoriteSong("7"));
        assertArrayEquals(new String[]{"Midnight Tram"}, members(road));
        assertEquals(2, MusicUtils.getQueue().length);
        assertEquals("Rock | 1 song", rows(page(home, 3))[3]);
    }
}
