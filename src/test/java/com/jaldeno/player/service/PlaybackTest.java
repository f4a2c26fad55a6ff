/*
 * Drives playback end to end under Robolectric: taps on library rows and the shuffle button, track
 * ends reached by advancing the main looper's clock, buttons on the service's notification and on
 * the large home-screen widget, queue edits through MusicUtils, and the favourites play count.
 * State is read back through MusicUtils: playing() names the current song by matching
 * getCurrentAudioId() against getQueue(), and texts() turns RemoteViews into real views so their
 * text can be read. Steps that go through intents only take effect once
 * Host.deliverStartedServices hands them to the service or idle() runs pending work, so the
 * asserts follow those calls.
 */
package com.jaldeno.player.service;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.jaldeno.player.AppTestCase;
import com.jaldeno.player.R;
import com.jaldeno.player.appwidgets.AppWidgetLarge;
import com.jaldeno.player.host.Host;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.provider.FavoritesStore;
import com.jaldeno.player.ui.activities.HomeActivity;
import com.jaldeno.player.ui.activities.ProfileActivity;
import com.jaldeno.player.utils.MusicUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import static com.jaldeno.player.ui.HomeTest.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends AppTestCase {

    private static String[] titles(Song[] songs) {
        final String[] titles = new String[songs.length];
        for (int i = 0; i < songs.length; i++) {
            titles[i] = songs[i].getName();
        }
        return titles;
    }

    /**
     * Matches by id, so it returns null when the current id is null or is not in the queue.
     */
    private String playing() {
        for (Song song : MusicUtils.getQueue()) {
            if (song.getId().equals(MusicUtils.getCurrentAudioId())) {
                return song.getName();
            }
        }
        return null;
    }

    /**
     * RemoteViews can only be inflated into a parent; applying them into a throwaway FrameLayout
     * builds the views that Host.texts reads.
     */
    private static String texts(android.widget.RemoteViews views) {
        final FrameLayout parent = new FrameLayout(org.robolectric.RuntimeEnvironment.getApplication());
        return Host.texts(views.apply(parent.getContext(), parent));
    }

    /**
     * Queues the songs with these ids, in that order, from the first.
     */
    private void queue(long... ids) throws Exception {
        // Position 0 makes the first id the current song; tests that need sound call play()
        // afterwards.
        MusicUtils.mService.open(ids, 0, false);
    }

    /**
     * Tapping a track queues the whole list, not just that song: tapping Dust Devil queues all 10
     * songs, with Blue Alley (the first tracks row) at index 0 and the tapped song current. The
     * reported duration, 226000 ms, is the tapped song's own.
     */
    @Test
    public void aTrackTappedOnTheTracksPagePlaysTheLibraryFromThere() {
        final HomeActivity home = launch();
        row(page(home, 0), "Copper Hill").performClick();
        // The artist tap only records an intent, so that intent is replayed into a real
        // ProfileActivity. The profile is then taken back down before the tracks page is used,
        // leaving home in front again.
        final ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        profile.get().onBackPressed();
        profile.pause().stop().destroy();
        final RecyclerView tracks = page(home, 2);
        row(tracks, "Dust Devil").performClick();
        idle();
        assertTrue(MusicUtils.isPlaying());
        assertEquals("Dust Devil", playing());
        assertEquals(10, MusicUtils.getQueue().length);
        assertEquals("Blue Alley", MusicUtils.getQueue()[0].getName());
        assertEquals(226000, MusicUtils.duration());
    }

    @Test
    public void shuffleAllPlaysTheWholeLibrary() {
        final HomeActivity home = launch();
        ((FloatingActionButton) home.findViewById(R.id.floating_action_button)).performClick();
        idle();
        assertTrue(MusicUtils.isPlaying());
        final Song[] queue = MusicUtils.getQueue();
        // Ten distinct titles show that every library song is queued once. Because the current id
        // equals queue[0], shuffle reorders the queue and then starts from its head.
        assertEquals(10, new HashSet<>(Arrays.asList(titles(queue))).size());
        assertEquals(queue[0].getId(), MusicUtils.getCurrentAudioId());
        MusicUtils.playOrPause();
        assertFalse(MusicUtils.isPlaying());
        shadowOf(home).clickMenuItem(R.id.menu_shuffle);
        assertTrue(MusicUtils.isPlaying());
    }

    @Test
    public void aFinishedTrackGoesOnAndTheQueueEndsPausedAtItsStart() throws Exception {
        launch();
        queue(1, 2);
        MusicUtils.mService.play();
        // Song 1 lasts 185000 ms; idling 100 ms past its end lets completion run and the next song
        // start.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(185000 + 100));
        assertEquals("Paper Boats", playing());
        assertTrue(MusicUtils.isPlaying());
        // After the last song (201000 ms) ends, the queue returns to its first song and stays
        // paused.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(201000 + 100));
        assertEquals("Harbor Lights", playing());
        assertFalse(MusicUtils.isPlaying());
    }

    @Test
    public void theNotificationShowsWhileNoScreenIsInFrontAndDrivesTheQueue() throws Exception {
        final ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        // The service is started before the activity is set up, and each foreground change needs
        // deliverStartedServices to reach it.
        service = Host.startPlaybackService();
        controller.setup();
        Host.deliverStartedServices(service);
        queue(1, 4, 9);
        MusicUtils.mService.play();
        assertNull("no notification while the app is in front", shadowOf(service).getLastForegroundNotification());

        controller.pause().stop();
        Host.deliverStartedServices(service);
        // Stopping the only screen makes the service post a foreground notification; its collapsed
        // view shows title and artist.
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Harbor Lights | Aurora Lane", texts(notification.contentView));

        // The buttons of this one applied view are used for the rest of the test; their pending
        // intents still reach the service after later notifications replace the one the view came
        // from.
        final View view = notification.contentView.apply(app, new FrameLayout(app));
        // The queue is ids 1, 4 and 9, so next moves from Harbor Lights to Lantern Walk and both
        // views are rebuilt; the expanded view also shows the album.
        view.findViewById(R.id.notification_collapsed_next).performClick();
        Host.deliverStartedServices(service);
        assertEquals("Lantern Walk", playing());
        assertEquals("Lantern Walk | Brass Foxes",
                texts(shadowOf(service).getLastForegroundNotification().contentView));
        assertEquals("track, album, artist", "Lantern Walk | Night Market | Brass Foxes",
                texts(shadowOf(service).getLastForegroundNotification().bigContentView));

        view.findViewById(R.id.notification_collapsed_play).performClick();
        Host.deliverStartedServices(service);
        assertFalse(MusicUtils.isPlaying());

        // Starting the activity again counts as a screen in front, so the service leaves the
        // foreground; the collapse button on a paused player then leaves it paused.
        controller.start();
        Host.deliverStartedServices(service);
        assertTrue("a screen in front takes the notification away", shadowOf(service).isForegroundStopped());
        view.findViewById(R.id.notification_collapsed_collapse).performClick();
        Host.deliverStartedServices(service);
        assertFalse(MusicUtils.isPlaying());
    }

    /**
     * What a placed widget shows.
     */
    private View widget(int id) {
        // Idles first so that widget updates queued by the service are applied before the shadow
        // hands back the view.
        idle();
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    @Test
    public void theWidgetShowsTheTrackAndItsButtonsDriveTheService() throws Exception {
        launch();
        final int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AppWidgetLarge.class,
                R.layout.app_widget_large);
        idle();
        queue(5, 6);
        View view = widget(widget);
        // Queue ids 5 and 6 are Blue Alley and Midnight Tram; the widget shows title, artist and
        // album.
        assertEquals("Blue Alley | Brass Foxes | Night Market", Host.texts(view));

        view.findViewById(R.id.app_widget_large_play).performClick();
        Host.deliverStartedServices(service);
        assertTrue(MusicUtils.isPlaying());
        view.findViewById(R.id.app_widget_large_next).performClick();
        Host.deliverStartedServices(service);
        assertEquals("Midnight Tram", playing());
        // A fresh view is needed to read the updated text, because the earlier one was built
        // before next.
        view = widget(widget);
        assertEquals("Midnight Tram | Brass Foxes | Night Market", Host.texts(view));
        view.findViewById(R.id.app_widget_large_previous).performClick();
        Host.deliverStartedServices(service);
        assertEquals("Blue Alley", playing());

        view.findViewById(R.id.app_widget_large_info_container).performClick();
        assertEquals("while playing, a tap opens the player", "com.jaldeno.player.ui.activities.AudioPlayerActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads the favourite's playcount straight from the store's database, and expects the row to
     * exist.
     */
    private int playCount(String id) {
        try (android.database.Cursor c = FavoritesStore.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT playcount FROM favorites WHERE sId=?", new String[]{id})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void aFavouritesPlayCountRisesWhenItStartsAndNotOnResume() throws Exception {
        FavoritesStore.getInstance(app).addSong("2", "Paper Boats", "Harbor Lights", "Aurora Lane", 201000, app);
        launch();
        queue(2);
        MusicUtils.mService.play();
        // One add gives a count of 1, and starting the song raises it to 2; a pause and resume
        // through playOrPause leave it at 2.
        assertEquals(2, playCount("2"));
        MusicUtils.playOrPause();
        MusicUtils.playOrPause();
        assertTrue(MusicUtils.isPlaying());
        assertEquals(2, playCount("2"));
    }

    @Test
    public void queueRules() throws Exception {
        launch();
        queue(1, 2, 3, 4, 5);
        // Ids 1 to 5 are queued in order, so index 2 is Cold Coffee.
        MusicUtils.setQueuePosition(2);
        assertEquals("Cold Coffee", playing());

        MusicUtils.moveQueueItem(2, 0);
        assertArrayEquals(new String[]{"Cold Coffee", "Harbor Lights", "Paper Boats", "Lantern Walk", "Blue Alley"},
                titles(MusicUtils.getQueue()));
        assertEquals("the playing song moves with its row", "Cold Coffee", playing());
        // Moving Blue Alley from index 4 to index 1 gives Cold Coffee, Blue Alley, Harbor Lights,
        // Paper Boats, Lantern Walk, and the current song is still Cold Coffee.
        MusicUtils.moveQueueItem(4, 1);
        assertEquals("Cold Coffee", playing());

        // Removing Harbor Lights at index 2 leaves the current song alone. Removing Cold Coffee,
        // the current song at index 0, makes Blue Alley current and keeps it playing.
        MusicUtils.removeTrack(MusicUtils.getQueue()[2]);
        assertEquals("Cold Coffee", playing());
        MusicUtils.removeTrack(MusicUtils.getQueue()[0]);
        assertEquals("the next song takes the removed one's place", "Blue Alley", playing());
        assertTrue(MusicUtils.isPlaying());
        assertArrayEquals(new String[]{"Blue Alley", "Paper Boats", "Lantern Walk"}, titles(MusicUtils.getQueue()));

        MusicUtils.mService.next();
        MusicUtils.mService.next();
        assertEquals("Lantern Walk", playing());
        MusicUtils.mService.next();
        assertEquals("after the last song the queue starts over, paused", "Blue Alley", playing());
        assertFalse(MusicUtils.isPlaying());
        // prev at index 0 stays on Blue Alley rather than wrapping to the end.
        MusicUtils.mService.prev();
        assertEquals("Blue Alley", playing());

        // Queueing Paper Boats again adds a second entry rather than being dropped, so the length
        // goes from 3 to 4.
        MusicUtils.addToQueue(app, new Song[]{MusicUtils.getQueue()[1]});
        assertEquals(4, MusicUtils.getQueue().length);
        MusicUtils.clearQueue(app);
        assertEquals(0, MusicUtils.getQueue().length);
        assertNull(MusicUtils.getCurrentAudioId());
        assertFalse(MusicUtils.isPlaying());
    }

    @Test
    public void playAllTakesItsPositionAndIgnoresAnEmptyList() {
        launch();
        final Song[] songs = {new com.jaldeno.player.model.SongConstructor("7"), new com.jaldeno.player.model.SongConstructor("8")};
        // The songs carry only ids 7 and 8. A position of -1 still ends on the first song, Dust
        // Devil, and position 1 picks Engine Song.
        MusicUtils.playAll(songs, -1, false);
        assertEquals("Dust Devil", playing());
        MusicUtils.playAll(songs, 1, false);
        assertEquals("Engine Song", playing());
        MusicUtils.playAll(new Song[0], 0, false);
        assertEquals("Engine Song", playing());
    }

    @Test
    public void theServiceLearnsWhenTheFirstScreenShowsAndTheLastOneGoes() {
        // The count of visible screens goes 0, 1, 2, 1. Only the first step sends an intent, with
        // FOREGROUND_STATE true, and the step back to 0 sends the one with false.
        MusicUtils.notifyForegroundStateChanged(app, true);
        MusicUtils.notifyForegroundStateChanged(app, true);
        MusicUtils.notifyForegroundStateChanged(app, false);
        final Intent first = shadowOf(app).getNextStartedService();
        assertTrue(first.getBooleanExtra(PlaybackService.FOREGROUND_STATE, false));
        assertNull("a second screen and the first one leaving change nothing", shadowOf(app).getNextStartedService());
        MusicUtils.notifyForegroundStateChanged(app, false);
        final Intent last = shadowOf(app).getNextStartedService();
        assertFalse(last.getBooleanExtra(PlaybackService.FOREGROUND_STATE, true));
    }
}
