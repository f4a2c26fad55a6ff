/*
 * A base for Robolectric tests that run the app against a sample library loaded through Host.
 * Before each test it resets static state in a fixed list of app classes by reflection: final maps
 * are emptied, non-final int fields are set to 0, and non-final object fields are nulled, with any
 * SQLiteOpenHelper closed first. Subclasses call launch to start the playback service and home
 * screen, then opened to follow each screen that a screen starts. idle advances the main looper
 * between steps, and rows, row and addSong read lists and add songs to the library through Host.
 */
package com.jaldeno.player;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jaldeno.player.appwidgets.AppWidgetLarge;
import com.jaldeno.player.host.Host;
import com.jaldeno.player.menu.CircularTimerDialog;
import com.jaldeno.player.provider.FavoritesStore;
import com.jaldeno.player.repository.AlbumRepository;
import com.jaldeno.player.repository.ArtistRepository;
import com.jaldeno.player.repository.FolderRepository;
import com.jaldeno.player.repository.GenreRepository;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.repository.PlaylistRepository;
import com.jaldeno.player.repository.SongRepository;
import com.jaldeno.player.repository.profile.AlbumSongRepository;
import com.jaldeno.player.repository.profile.ArtistAlbumRepository;
import com.jaldeno.player.repository.profile.FavoriteRepository;
import com.jaldeno.player.repository.profile.FolderSongRepository;
import com.jaldeno.player.repository.profile.GenreSongRepository;
import com.jaldeno.player.repository.profile.LastAddedRepository;
import com.jaldeno.player.repository.profile.PlaylistSongRepository;
import com.jaldeno.player.service.PlaybackService;
import com.jaldeno.player.ui.activities.HomeActivity;
import com.jaldeno.player.utils.BitmapUtils;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts the app afresh on the sample library: the app's singletons live in static
 * fields, which Robolectric keeps from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;
    protected PlaybackService service;

    @Before
    public void startAfresh() throws Exception {
        // Only the classes listed here are reset. A class that gains static singleton or cache
        // state must be added, or its value carries into the next test.
        for (Class<?> type : new Class<?>[]{SongRepository.class, AlbumRepository.class, ArtistRepository.class,
                GenreRepository.class, PlaylistRepository.class, FolderRepository.class, MusicUtilsRepository.class,
                AlbumSongRepository.class, ArtistAlbumRepository.class, FavoriteRepository.class,
                FolderSongRepository.class, GenreSongRepository.class, LastAddedRepository.class,
                PlaylistSongRepository.class, CircularTimerDialog.class, AppWidgetLarge.class, BitmapUtils.class,
                PreferenceUtils.class, FavoritesStore.class, MusicUtils.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Instance fields are skipped; only statics outlive a test.
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                // Final fields cannot be reassigned, so only a Map's contents are cleared, such as
                // MusicUtils.sConnectionMap. Other final fields keep their values.
                if (Modifier.isFinal(field.getModifiers())) {
                    if (field.get(null) instanceof Map) {
                        ((Map<?, ?>) field.get(null)).clear();
                    }
                } else if (field.getType() == int.class) {
                    // Ints go back to 0, such as MusicUtils.sForegroundActivities. Primitives of
                    // other types are left as they are.
                    field.setInt(null, 0);
                } else if (!field.getType().isPrimitive()) {
                    // The helper is closed before it is dropped, so its database does not stay
                    // open into the next test.
                    if (field.get(null) instanceof android.database.sqlite.SQLiteOpenHelper) {
                        ((android.database.sqlite.SQLiteOpenHelper) field.get(null)).close();
                    }
                    // For example, MusicUtils.mService becomes null, just as in a fresh process.
                    field.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        // The library loads only after the reset, so it starts from empty singletons.
        Host.loadLibrary(Host.LIBRARY);
    }

    protected void idle() {
        // Runs the main looper's work due within the next 500 ms, including posted and delayed
        // messages.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Launches the app to its home screen with the playback service running.
     */
    protected HomeActivity launch() {
        // The service is started first because Host.launch needs it.
        service = Host.startPlaybackService();
        final HomeActivity home = Host.launch(service);
        idle();
        return home;
    }

    /**
     * Opens the screen that the given one started last.
     */
    protected <T extends Activity> T opened(Activity from, Class<T> type) {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        // Takes the next started intent and fails with that intent in the message when nothing was
        // started or another screen was.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to open, got " + intent);
        }
        // setup drives the new screen through create, start and resume before the service and the
        // looper are given their turn.
        final T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.deliverStartedServices(service);
        idle();
        return activity;
    }

    /**
     * The texts of each row a list shows.
     */
    protected static String[] rows(android.view.ViewGroup list) {
        // Covers only the child views the list currently holds, not every item in its adapter.
        final String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Host.texts(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Adds a song to the library behind the app's back, as a download would.
     */
    protected static void addSong(String path, String title, String artist, Long dateAdded) {
        final android.content.ContentValues song = new android.content.ContentValues();
        song.put("_data", path);
        song.put("title", title);
        song.put("artist", artist);
        // The album is set to the title, so each added song gets an album of its own.
        song.put("album", title);
        song.put("duration", 1000);
        song.put("is_music", 1);
        // When dateAdded is null, the column is left unset.
        if (dateAdded != null) {
            song.put("date_added", dateAdded);
        }
        Host.addSong(song);
    }

    protected static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // A substring match on the row's texts, and the first match wins, so "Song 1" also
            // finds a row showing "Song 10".
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text);
    }
}
