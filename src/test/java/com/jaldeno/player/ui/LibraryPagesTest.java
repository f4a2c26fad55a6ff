/*
 * Robolectric tests that launch the home screen, read its library pages and open the profile
 * screens its rows lead to. They check row texts, header counts, sorting, playback from a profile
 * and navigation back up. Each test starts from launch() and reaches pages through HomeTest.page,
 * then gets a profile's song list through list(), which goes through the profile's pager to the
 * view of its first fragment. Expected counts and texts, such as 10 tracks or 2 albums, depend on
 * the library data present when the app launches.
 */
package com.jaldeno.player.ui;

import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldeno.player.AppTestCase;
import com.jaldeno.player.R;
import com.jaldeno.player.provider.FavoritesStore;
import com.jaldeno.player.ui.activities.HomeActivity;
import com.jaldeno.player.ui.activities.ProfileActivity;
import com.jaldeno.player.ui.adapters.PagerAdapter;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.widgets.recyclerviewfastscroller.FastScroller;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static com.jaldeno.player.ui.HomeTest.page;
import static com.jaldeno.player.ui.HomeTest.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library pages and the profiles they open.
 */
public class LibraryPagesTest extends AppTestCase {

    /**
     * Reads the profile header title as plain text, e.g. "2 albums" for an artist or "3 songs" for
     * an album or genre.
     */
    static String header(ProfileActivity profile) {
        return ((TextView) profile.findViewById(R.id.profile_header_title)).getText().toString();
    }

    /**
     * Goes through the pager's adapter to the fragment at index 0 and finds list_base in its view.
     * The fragment's view must already exist, since Fragment.getView returns null before it is
     * created, and the cast assumes the pager's adapter is a PagerAdapter.
     */
    static RecyclerView list(ProfileActivity profile) {
        final ViewPager pager = profile.findViewById(R.id.activity_profile_base_pager);
        return ((PagerAdapter) pager.getAdapter()).getFragment(0).getView().findViewById(R.id.list_base);
    }

    /**
     * Clicks the row showing the given text on the given home page and returns the ProfileActivity
     * that the click starts. Pages used with it: 0 artists, 1 albums, 3 genres, 4 playlists, 5
     * folders.
     */
    private ProfileActivity open(HomeActivity home, int page, String row) {
        row(page(home, page), row).performClick();
        return opened(home, ProfileActivity.class);
    }

    @Test
    public void tracksPageListsEverySongAndItsFastScrollerShowsTheRowReached() {
        final HomeActivity home = launch();
        final RecyclerView tracks = page(home, 2);
        assertEquals(10, tracks.getAdapter().getItemCount());
        assertEquals("Cold Coffee | Aurora Lane | 2:54", rows(tracks)[1]);
        // The scroller and its bubble are looked up through the list's parent, so they sit beside
        // the list in the same layout rather than inside it.
        final FastScroller scroller = ((View) tracks.getParent()).findViewById(R.id.fastscroller);
        final TextView bubble = ((View) tracks.getParent()).findViewById(R.id.fastscroller_bubble);
        // Touches at height - 1 so the point stays inside the scroller at its bottom edge,
        // reaching the last rows; the bubble shows "R", and once the scroll runs a row with Reeds
        // is on screen.
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, scroller.getHeight() - 1, 0));
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("R", bubble.getText().toString());
        // The scroll happens through posted work, so the rows are read only after idle().
        idle();
        assertTrue(Arrays.toString(rows(tracks)).contains("Reeds"));
        // Releasing the thumb hides the bubble again, as GONE rather than merely invisible.
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.GONE, bubble.getVisibility());
    }

    @Test
    public void artistOpensItsProfileOfAlbumsAndAnAlbumLeadsBackUpToIt() {
        final HomeActivity home = launch();
        assertEquals("Aurora Lane | 2 albums / 3 songs", rows(page(home, 0))[0]);
        final ProfileActivity artist = open(home, 0, "Aurora Lane");
        assertEquals("Aurora Lane", title(artist));
        assertEquals("2 albums", header(artist));
        assertArrayEquals(new String[]{"Harbor Lights | 2 songs / 2016", "Northern Roads | 1 song / 2019"},
                rows(list(artist)));
        // The floating button queues all three songs of the artist (2 + 1 across its two albums)
        // and starts playback.
        artist.findViewById(R.id.floating_action_button).performClick();
        assertTrue("the button plays the artist's songs", com.jaldeno.player.utils.MusicUtils.isPlaying());
        assertEquals(3, com.jaldeno.player.utils.MusicUtils.getQueue().length);
        row(list(artist), "Northern Roads").performClick();
        final ProfileActivity album = opened(artist, ProfileActivity.class);
        assertEquals("Northern Roads", title(album));
        // Pressing home on an album profile finishes it and starts a profile for the album's
        // artist, identified by the artist_name extra.
        shadowOf(album).clickMenuItem(android.R.id.home);
        assertTrue(album.isFinishing());
        assertEquals("Aurora Lane", opened(album, ProfileActivity.class).getIntent().getStringExtra("artist_name"));
    }

    @Test
    public void albumOpensItsProfileWithYearAndSongs() {
        final HomeActivity home = launch();
        assertEquals("Night Market | Brass Foxes / 3 songs", rows(page(home, 1))[1]);
        final ProfileActivity album = open(home, 1, "Night Market");
        assertEquals("Night Market", title(album));
        assertEquals("2012", ((TextView) album.findViewById(R.id.action_bar_subtitle)).getText().toString());
        assertEquals(View.VISIBLE, album.findViewById(R.id.album_art).getVisibility());
        assertEquals("3 songs", header(album));
        assertEquals(3, list(album).getAdapter().getItemCount());
        assertEquals("track order", "Lantern Walk | Night Market | 4:03", rows(list(album))[0]);
        // Sorting by duration puts the 5:12 song first; the Z-A sort then puts Midnight Tram
        // first. Each is checked right after idle(), so the list updates without reopening the
        // screen.
        shadowOf(album).clickMenuItem(R.id.menu_sort_by_duration);
        idle();
        assertEquals("the new order shows at once", "Blue Alley | Night Market | 5:12", rows(list(album))[0]);
        shadowOf(album).clickMenuItem(R.id.menu_sort_by_za);
        idle();
        assertEquals("Midnight Tram | Night Market | 3:18", rows(list(album))[0]);

        // Opening a second album profile from home must not take over the first screen's list; the
        // first album still shows its Z-A order afterwards.
        final ProfileActivity other = open(home, 1, "Still Water");
        assertArrayEquals("a second album screen shows its own album", new String[]{"Reeds | Still Water | 6:28",
                "Estuary | Still Water | 7:01"}, rows(list(other)));
        assertEquals("Midnight Tram | Night Market | 3:18", rows(list(album))[0]);
    }

    @Test
    public void anAlbumWithArtShowsItsCoverInItsRow() throws Exception {
        // Writes an 8x8 JPEG named AlbumArt.jpg into a temp folder and adds a song whose file lies
        // in that same folder, so the album row for Tide has a picture next to its audio file.
        final File folder = Files.createTempDirectory("album").toFile();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder, "AlbumArt.jpg"));
        addSong(new File(folder, "Tide.mp3").getPath(), "Tide", "Aurora Lane", null);
        final HomeActivity home = launch();
        final ImageView cover = row(page(home, 1), "Tide").findViewById(R.id.image);
        // The cover loads asynchronously, so this polls up to 100 times, sleeping 20 ms and idling
        // the main looper each time (about two seconds in all), before asserting.
        for (int i = 0; i < 100 && cover.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(cover.getDrawable());
    }

    @Test
    public void genreAndFolderOpenTheirSongs() {
        final HomeActivity home = launch();
        assertArrayEquals(new String[]{"Ambient | 2 songs", "Jazz | 3 songs", "Pop | 3 songs", "Rock | 2 songs"},
                rows(page(home, 3)));
        final ProfileActivity genre = open(home, 3, "Rock");
        assertEquals("Rock", title(genre));
        assertEquals("2 songs", header(genre));
        assertArrayEquals(new String[]{"Dust Devil | Red Canyon | 3:46", "Engine Song | Red Canyon | 4:14"},
                rows(list(genre)));

        assertEquals("/Download | /storage/emulated/0/Download | 1 song", rows(page(home, 5))[0]);
        final ProfileActivity folder = open(home, 5, "/Download");
        assertEquals("1 song", header(folder));
        assertArrayEquals(new String[]{"Dust Devil | Red Canyon / Copper Hill | 3:46"}, rows(list(folder)));

        // Deleting the Rock songs also removes Dust Devil, the only song in /Download. After
        // MusicUtils.refresh both open profiles, the genre and the folder, must show empty lists.
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "genre=?", new String[]{"Rock"});
        MusicUtils.refresh(app);
        idle();
        assertEquals("a genre whose songs are gone shows none", 0, list(genre).getChildCount());
        assertEquals(0, list(folder).getChildCount());
    }

    @Test
    public void favoritesAndLastAddedComeFirstOnThePlaylistsPage() {
        // Estuary is added twice yet counts as one favorite (2 songs in total) and is listed
        // first, so a repeated add raises its rank instead of making a duplicate row.
        FavoritesStore.getInstance(app).addSong("5", "Blue Alley", "Night Market", "Brass Foxes", 312000, app);
        FavoritesStore.getInstance(app).addSong("9", "Estuary", "Still Water", "Delta Quiet", 421000, app);
        FavoritesStore.getInstance(app).addSong("9", "Estuary", "Still Water", "Delta Quiet", 421000, app);
        final HomeActivity home = launch();
        assertArrayEquals(new String[]{"Favorites | 2 songs", "Last added | 10 songs"}, rows(page(home, 4)));
        final ProfileActivity favorites = open(home, 4, "Favorites");
        assertEquals("2 songs", header(favorites));
        assertArrayEquals("most played first", new String[]{"Estuary | Still Water / Delta Quiet | 7:01",
                "Blue Alley | Night Market / Brass Foxes | 5:12"}, rows(list(favorites)));
        // Clearing favorites must leave the profile for the home screen.
        assertNotNull(shadowOf(favorites).getOptionsMenu().findItem(R.id.clear_favorites));
        shadowOf(favorites).clickMenuItem(R.id.clear_favorites);
        assertTrue(HomeTest.opens(favorites, HomeActivity.class));

        final ProfileActivity lastAdded = open(home, 4, "Last added");
        assertEquals("10 songs", header(lastAdded));
        // The Last added profile labels its shuffle item "Play all".
        assertEquals("Play all", shadowOf(lastAdded).getOptionsMenu().findItem(R.id.menu_shuffle).getTitle().toString());
    }
}
