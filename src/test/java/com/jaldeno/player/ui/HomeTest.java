/*
 * Exercises the launch screen and the home screen: StartActivity's delayed storage request and
 * timed hand-over to HomeActivity, the six library pages with their tabs and toolbar title, the
 * saved start page, toolbar menu actions, refreshing the library, and the sort menus. page(),
 * title() and opens() are static so that other test classes can reuse them. UnreadableLibrary
 * replaces the media provider so that a refresh can meet null cursors.
 */
package com.jaldeno.player.ui;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.jaldeno.player.AppTestCase;
import com.jaldeno.player.R;
import com.jaldeno.player.host.Host;
import com.jaldeno.player.host.MediaStoreStandIn;
import com.jaldeno.player.repository.SongRepository;
import com.jaldeno.player.ui.activities.HomeActivity;
import com.jaldeno.player.ui.activities.SearchActivity;
import com.jaldeno.player.ui.activities.SettingsDataActivity;
import com.jaldeno.player.ui.activities.StartActivity;
import com.jaldeno.player.ui.adapters.PagerAdapter;
import com.jaldeno.player.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestCase {

    /**
     * Switches pages without animation and runs 500 ms of the main looper, so the page's fragment
     * is created and its list filled before its view is read. The index follows the tab order
     * Artists, Albums, Tracks, Genres, Playlists, Folders.
     */
    public static RecyclerView page(HomeActivity home, int index) {
        final ViewPager pager = home.findViewById(R.id.swipe_fragment_pager);
        pager.setCurrentItem(index, false);
        shadowOf(home.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ((PagerAdapter) pager.getAdapter()).getFragment(index).getView().findViewById(R.id.list_base);
    }

    public static String title(android.app.Activity activity) {
        return ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString();
    }

    /**
     * Whether the activity has started a screen of that class (the permission dialog aside).
     */
    public static boolean opens(android.app.Activity activity, Class<?> type) {
        // Each read takes an intent off the shadow's list, so intents checked here are gone for
        // later calls; intents without a component, like the permission request, are skipped.
        android.content.Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchAsksForStorageAfterASecondPreloadsAndOpensHome() {
        final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Nothing is asked at 900 ms; the storage request comes at 1000 ms.
        shadowOf(start.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(start).getLastRequestedPermission());
        shadowOf(start.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(start).getLastRequestedPermission().requestedPermissions);
        // Granting storage loads the song repository with all 10 songs once the looper runs.
        Host.answerPermissionRequest(start, true);
        shadowOf(start.getMainLooper()).idle();
        assertEquals(10, SongRepository.getInstance().getValue().size());
        // HomeActivity opens 2000 ms after the grant, not at 1900 ms, and StartActivity finishes
        // along with it.
        shadowOf(start.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(opens(start, HomeActivity.class));
        shadowOf(start.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(opens(start, HomeActivity.class));
        assertTrue(start.isFinishing());
    }

    @Test
    public void refusingStorageClosesTheApp() {
        final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(start.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.answerPermissionRequest(start, false);
        shadowOf(start.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(start.isFinishing());
        assertFalse(opens(start, HomeActivity.class));
    }

    @Test
    public void sixPagesWithIconsAndTheTitleFollowsThePage() {
        final HomeActivity home = launch();
        final TabLayout tabs = home.findViewById(R.id.swipe_fragment_tabs);
        assertEquals(6, tabs.getTabCount());
        for (int i = 0; i < 6; i++) {
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        // The default page is Tracks, index 2, before any page is chosen.
        assertEquals("Tracks", title(home));
        final String[] titles = {"Artists", "Albums", "Tracks", "Genres", "Playlists", "Folders"};
        for (int i = 0; i < 6; i++) {
            page(home, i);
            assertEquals(titles[i], title(home));
        }
    }

    @Test
    public void theLastPageShownIsTheNextStartPage() throws InterruptedException {
        final ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        page(controller.get(), 4);
        controller.pause().stop().destroy();
        // The start page is written after destroy rather than at once, so the loop waits up to 100
        // times 10 ms for the preference to read 4.
        for (int i = 0; i < 100 && PreferenceUtils.getInstance(app).getStartPage() != 4; i++) {
            Thread.sleep(10);
        }
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A new HomeActivity opens on page 4, Playlists, where the floating shuffle button is not
        // shown.
        assertEquals(4, ((ViewPager) home.findViewById(R.id.swipe_fragment_pager)).getCurrentItem());
        assertFalse(((FloatingActionButton) home.findViewById(R.id.floating_action_button)).isShown());
    }

    @Test
    public void menuOpensSearchAndSettingsAndRefreshReloadsTheLists() {
        final HomeActivity home = launch();
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_search));
        assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_settings));
        assertEquals(SettingsDataActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A new song by a new artist is added to the library. The artists page keeps 4 rows until
        // refresh and then shows 5, while tracks go from 10 to 11.
        addSong("/storage/emulated/0/Music/New/01 Arrival.mp3", "Arrival", "Newcomer", null);
        final RecyclerView artists = page(home, 0);
        assertEquals(4, artists.getAdapter().getItemCount());
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals(5, artists.getAdapter().getItemCount());
        assertEquals(11, page(home, 2).getAdapter().getItemCount());

        // From here every media query returns null, and the lists keep what the last good refresh
        // loaded, as the counts for artists, genres and folders show.
        Robolectric.setupContentProvider(UnreadableLibrary.class, "media");
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals("a library that gives no answer leaves the lists as they were",
                5, page(home, 0).getAdapter().getItemCount());
        assertEquals(4, page(home, 3).getAdapter().getItemCount());
        assertEquals(7, page(home, 5).getAdapter().getItemCount());
    }

    /**
     * The media library while it gives no answer, as when storage is not mounted.
     */
    public static class UnreadableLibrary extends MediaStoreStandIn {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }
    }

    @Test
    public void sortMenusStoreTheOrderAndReloadThePage() {
        final HomeActivity home = launch();
        final RecyclerView tracks = page(home, 2);
        assertEquals("Blue Alley | Brass Foxes | 5:12", rows(tracks)[0]);
        // Each sort item stores its order clause in PreferenceUtils and reloads the page; Z to A
        // is stored as title_key DESC.
        shadowOf(home).clickMenuItem(R.id.menu_sort_by_za);
        idle();
        assertEquals("title_key DESC", PreferenceUtils.getInstance(app).getSongSortOrder());
        assertEquals("Reeds | Delta Quiet | 6:28", rows(tracks)[0]);
        // Sorting by duration puts Estuary (7:01) ahead of Reeds (6:28), so the longest song comes
        // first.
        shadowOf(home).clickMenuItem(R.id.menu_sort_by_duration);
        idle();
        assertEquals("Estuary | Delta Quiet | 7:01", rows(tracks)[0]);

        final RecyclerView albums = page(home, 1);
        // The sort items act on whichever page is in front; with Albums shown, by year sets the
        // album order with the highest minyear first.
        shadowOf(home).clickMenuItem(R.id.menu_sort_by_year);
        idle();
        assertEquals("minyear DESC", PreferenceUtils.getInstance(app).getAlbumSortOrder());
        assertEquals("Still Water | Delta Quiet / 2 songs", rows(albums)[0]);

        final Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is rebuilt for each page: Genres has no sort entries, and Artists
        // offers number of albums but not file name.
        page(home, 3);
        assertNull("genres have no sort entries", menu.findItem(R.id.menu_sort_by_az));
        final RecyclerView artists = page(home, 0);
        assertNotNull(menu.findItem(R.id.menu_sort_by_number_of_albums));
        assertNull(menu.findItem(R.id.menu_sort_by_filename));
        // Sorting by album count puts Aurora Lane, with 2, first; Z to A then puts Delta Quiet
        // first.
        shadowOf(home).clickMenuItem(R.id.menu_sort_by_number_of_albums);
        idle();
        assertEquals("Aurora Lane | 2 albums / 3 songs", rows(artists)[0]);
        shadowOf(home).clickMenuItem(R.id.menu_sort_by_za);
        idle();
        assertEquals("Delta Quiet | 1 album / 2 songs", rows(artists)[0]);
    }
}
