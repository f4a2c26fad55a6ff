/*
 * Robolectric tests of the search screen and the data settings. They cover results grouped under
 * headings that open profiles or play tracks, live updates of the query, the empty text, and the
 * Last added period stored from a settings dialog and reflected on the home screen's playlists
 * page. search() starts the playback service before building SearchActivity with an ACTION_SEARCH
 * intent, then idles so the first results are shown.
 */
package com.jaldeno.player.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldeno.player.AppTestCase;
import com.jaldeno.player.R;
import com.jaldeno.player.host.Host;
import com.jaldeno.player.ui.activities.HomeActivity;
import com.jaldeno.player.ui.activities.ProfileActivity;
import com.jaldeno.player.ui.activities.SearchActivity;
import com.jaldeno.player.ui.activities.SettingsDataActivity;
import com.jaldeno.player.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static com.jaldeno.player.ui.HomeTest.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchAndSettingsTest extends AppTestCase {

    private SearchActivity search(String query) {
        service = Host.startPlaybackService();
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).setup().get();
        idle();
        return search;
    }

    @Test
    public void resultsStandUnderTheirHeadingsAndOpenProfiles() {
        // The query "er" matches one artist, two albums and one track; the first row of each kind
        // carries its heading.
        final SearchActivity search = search("er");
        final ListView list = search.findViewById(R.id.list_base);
        assertArrayEquals(new String[]{
                "Artists | Copper Hill | 1 album / 2 songs",
                "Albums | Northern Roads | Aurora Lane",
                "Still Water | Delta Quiet",
                "Tracks | Lantern Walk | Night Market / Brass Foxes"}, rows(list));
        assertEquals(5, list.getAdapter().getCount());
        // Position 0 opens the artist's profile and position 2 opens the album Still Water, which
        // is passed its name and year as extras.
        shadowOf(list).performItemClick(0);
        assertEquals("Copper Hill", opened(search, ProfileActivity.class).getIntent().getStringExtra("artist_name"));
        shadowOf(list).performItemClick(2);
        final ProfileActivity album = opened(search, ProfileActivity.class);
        assertEquals("Still Water", album.getIntent().getStringExtra("name"));
        assertEquals("2021", album.getIntent().getStringExtra("album_year"));
    }

    @Test
    public void theToolbarSearchViewFollowsTheTypingAndATrackPlays() {
        final SearchActivity search = search("Reeds");
        // New text replaces the query from the intent, so only the Tram match remains; clicking it
        // plays song id 6 and opens the player.
        search.onQueryTextChange("Tram");
        idle();
        final ListView list = search.findViewById(R.id.list_base);
        assertArrayEquals(new String[]{"Tracks | Midnight Tram | Night Market / Brass Foxes"}, rows(list));
        shadowOf(list).performItemClick(0);
        assertEquals("6", com.jaldeno.player.utils.MusicUtils.getCurrentAudioId());
        assertTrue(com.jaldeno.player.utils.MusicUtils.isPlaying());
        opened(search, com.jaldeno.player.ui.activities.AudioPlayerActivity.class);
    }

    @Test
    public void noMatchShowsTheEmptyText() {
        final SearchActivity search = search("er");
        // A query that matches nothing clears the earlier rows and shows the empty text.
        search.onQueryTextChange("zzz");
        idle();
        final TextView empty = search.findViewById(R.id.empty);
        assertEquals("Nothing found", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("the earlier results are gone", 0, ((ListView) search.findViewById(R.id.list_base)).getCount());
    }

    @Test
    public void lastAddedPeriodIsStoredAndTheListReloads() throws InterruptedException {
        // Adds a song dated ten days back in seconds since the epoch (10 * 86400 = 864000 s), so
        // it counts as last added under the starting period but not under a shorter one.
        addSong("/storage/emulated/0/Music/Old/01 Long Ago.mp3", "Long Ago", "Oldtimer",
                System.currentTimeMillis() / 1000 - 10 * 86400);
        final HomeActivity home = launch();
        final RecyclerView playlists = page(home, 4);
        assertEquals("Last added | 11 songs", rows(playlists)[1]);

        final SettingsDataActivity settings = Robolectric.buildActivity(SettingsDataActivity.class).setup().get();
        settings.findViewById(R.id.last_added_item_container).performClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog opens with option 5 checked. Picking option 2 stores period 2, which drops
        // the ten-day-old song and takes the count from 11 to 10.
        assertEquals(5, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog.getListView()).performItemClick(2);
        // The preference is written some time after the click, so this polls up to 100 times at 10
        // ms before checking it.
        for (int i = 0; i < 100 && PreferenceUtils.getInstance(app).getPeriodForLastAdded() != 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, PreferenceUtils.getInstance(app).getPeriodForLastAdded());
        // The playlists page opened before the change reloads on its own; idle() runs that reload.
        idle();
        assertEquals("Last added | 10 songs", rows(playlists)[1]);
    }
}
