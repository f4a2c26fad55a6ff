/*
 * Stand-in for the parts of Android that run the app (its host), under Robolectric: it installs the
 * media library stand-in and fills it from a library file, answers the storage permission as a
 * user tapping Allow, hands PlaybackService's binder to bindService callers and gives the service
 * the intents that startService and PendingIntents send, and tells ShadowMediaPlayer how long each
 * song is. Its test start() launches the app on stubs/library.tsv (or -Dlibrary=FILE) and prints
 * what the home screen shows.
 */
package com.jaldeno.player.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldeno.player.R;
import com.jaldeno.player.service.PlaybackService;
import com.jaldeno.player.ui.adapters.PagerAdapter;
import com.jaldeno.player.ui.activities.HomeActivity;
import com.jaldeno.player.ui.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Host {
    public static final String LIBRARY = "stubs/library.tsv";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs the media library stand-in and adds the songs of a library file (a header line, then
     * path, title, artist, album, genre, track, year and duration in ms, tab separated).
     */
    public static void loadLibrary(String file) throws IOException {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Background work runs on the thread that starts it, then reports through the main looper,
        // so a test sees its result at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            final String[] field = line.split("\t");
            final ContentValues values = new ContentValues();
            values.put("_data", field[0]);
            values.put("title", field[1]);
            values.put("artist", field[2]);
            values.put("album", field[3]);
            values.put("genre", field[4]);
            values.put("track", Integer.parseInt(field[5]));
            values.put("year", Integer.parseInt(field[6]));
            values.put("duration", Integer.parseInt(field[7]));
            values.put("mime_type", "audio/mpeg");
            values.put("is_music", 1);
            addSong(values);
        }
    }

    /**
     * Adds one song to the library, playable for its duration.
     */
    public static Uri addSong(ContentValues values) {
        final Uri uri = app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri),
                new ShadowMediaPlayer.MediaInfo(values.getAsInteger("duration"), 0));
        return uri;
    }

    /**
     * Creates the playback service and lets bindService reach it, as the system would.
     */
    public static PlaybackService startPlaybackService() {
        final PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PlaybackService.class), service.onBind(null));
        // Android tells a connection of a lost service only when the service's process dies.
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    /**
     * Hands the service the intents sent to it with startService or through a PendingIntent (a
     * notification or widget button), then runs the main looper.
     */
    public static void deliverStartedServices(PlaybackService service) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 0);
        }
        shadowOf(app().getMainLooper()).idle();
    }

    /**
     * The user's answer to the activity's last permission request.
     */
    public static void answerPermissionRequest(Activity activity, boolean allow) {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        final int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Launches the app as its launcher icon would, allows storage and returns the home screen.
     */
    public static HomeActivity launch(PlaybackService service) {
        final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(app().getMainLooper()).idleFor(Duration.ofSeconds(1));
        answerPermissionRequest(start, true);
        shadowOf(app().getMainLooper()).idleFor(Duration.ofSeconds(2));
        final Intent home = shadowOf(start).getNextStartedActivity();
        final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        deliverStartedServices(service);
        return activity;
    }

    /**
     * The texts that a view and its children show, joined.
     */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        final StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }

    @Test
    public void start() throws IOException {
        loadLibrary(System.getProperty("library", LIBRARY));
        final HomeActivity home = launch(startPlaybackService());
        final ViewPager pager = home.findViewById(R.id.swipe_fragment_pager);
        final int startPage = pager.getCurrentItem();
        final StringBuilder out = new StringBuilder();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            shadowOf(app().getMainLooper()).idleFor(Duration.ofMillis(500));
            out.append(page == startPage ? "* " : "  ").append(texts(home.findViewById(R.id.action_bar_title))).append('\n');
            final RecyclerView list = ((PagerAdapter) pager.getAdapter()).getFragment(page).getView()
                    .findViewById(R.id.list_base);
            for (int row = 0; row < list.getChildCount(); row++) {
                out.append("      ").append(texts(list.getChildAt(row))).append('\n');
            }
        }
        pager.setCurrentItem(startPage, false);
        System.out.println("Home screen (* the start page):\n" + out);
    }
}
