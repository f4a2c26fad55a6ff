/*
 * Robolectric tests of the now-playing screen: reaching it from the notification action and from a
 * view intent, the queue list with its progress ring, play/pause, theme-package icons, reordering
 * and removing queue items, saving and clearing the queue, and the sleep timer. playQueue must run
 * first: it starts the playback service, builds the home screen and delivers the started services,
 * so MusicUtils.mService can open a queue of ids and play it. player() then builds
 * AudioPlayerActivity and delivers started services again. The helpers typeName, find, turn and
 * openTimer drive dialogs and the timer dial, and playing() maps the current audio id back to a
 * song name.
 */
package com.jaldeno.player.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jaldeno.player.AppTestCase;
import com.jaldeno.player.R;
import com.jaldeno.player.host.Host;
import com.jaldeno.player.menu.CircularTimerDialog;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.ui.activities.AudioPlayerActivity;
import com.jaldeno.player.ui.adapters.QueueAdapter;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.ThemeUtils;
import com.jaldeno.player.widgets.CircularProgressBar;
import com.jaldeno.player.widgets.CircularTimer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

import static com.jaldeno.player.ui.HomeTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerScreenTest extends AppTestCase {

    /**
     * Creates and sets up the activity for the intent, lets the service receive any start requests
     * the activity made, and idles the main looper so the queue and titles are bound before the
     * caller asserts.
     */
    private AudioPlayerActivity player(Intent intent) {
        final AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
        Host.deliverStartedServices(service);
        idle();
        return player;
    }

    private static RecyclerView queue(AudioPlayerActivity player) {
        return player.findViewById(R.id.list_base);
    }

    /**
     * Scans the queue for the song whose id equals the current audio id and returns its name.
     * Returns null when no queued song matches, e.g. once the queue is cleared.
     */
    private String playing() {
        for (Song song : MusicUtils.getQueue()) {
            if (song.getId().equals(MusicUtils.getCurrentAudioId())) {
                return song.getName();
            }
        }
        return null;
    }

    private void playQueue(long... ids) throws Exception {
        service = Host.startPlaybackService();
        Robolectric.buildActivity(com.jaldeno.player.ui.activities.HomeActivity.class).setup();
        Host.deliverStartedServices(service);
        // Opens the ids at index 0, so the first id plays; with 4, 5, 6 that is Lantern Walk.
        MusicUtils.mService.open(ids, 0, false);
        MusicUtils.mService.play();
    }

    @Test
    public void theNotificationOpensThePlayerOnTheQueueWithThePlayingRow() throws Exception {
        playQueue(4, 5, 6);
        // The action string must resolve to AudioPlayerActivity, as the notification's intent
        // does; this is checked through the package manager before the activity is built.
        final Intent intent = new Intent("com.jaldeno.player.AUDIO_PLAYER");
        assertEquals(AudioPlayerActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        final AudioPlayerActivity player = player(intent);
        assertEquals("Lantern Walk", title(player));
        assertEquals("Brass Foxes", ((TextView) player.findViewById(R.id.action_bar_subtitle)).getText().toString());
        final RecyclerView queue = queue(player);
        assertEquals(3, queue.getChildCount());
        // Only the playing row, index 0, shows its progress bar; the other rows keep it GONE.
        assertEquals(View.VISIBLE, queue.getChildAt(0).findViewById(R.id.list_progress_bar).getVisibility());
        assertEquals(View.GONE, queue.getChildAt(1).findViewById(R.id.list_progress_bar).getVisibility());
        // After 60 seconds of Lantern Walk (4:03 = 243 s) the ring should sweep 360 * 60 / 243 ≈
        // 88.9 degrees, with 3 degrees of slack.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(60));
        final CircularProgressBar ring = queue.getChildAt(0).findViewById(R.id.circular_progress_bar);
        assertEquals(360f * 60 / 243, ring.getSweepAngle(), 3f);

        final View button = player.findViewById(R.id.player_play_pause);
        // The first click pauses; idle() lets the state settle before the second click resumes.
        button.performClick();
        assertFalse(MusicUtils.isPlaying());
        idle();
        button.performClick();
        assertTrue(MusicUtils.isPlaying());

        // Clicking the third queue row switches playback to it, and the title follows.
        queue.getChildAt(2).performClick();
        idle();
        assertEquals("Midnight Tram", playing());
        assertEquals("Midnight Tram", title(player));
    }

    @Test
    public void thePlayButtonShowsTheThemePackagesIconOrTheAppsOwn() throws Exception {
        final PackageInfo theme = new PackageInfo();
        theme.packageName = "com.example.theme";
        theme.applicationInfo = new ApplicationInfo();
        theme.applicationInfo.packageName = theme.packageName;
        // Installs a fake theme package whose Resources answer only btn_player_pause. 0x7e010001
        // is the single id that getIdentifier gives and that getDrawable maps to the red drawable;
        // any other name gets 0, so it has no themed drawable.
        shadowOf(app.getPackageManager()).installPackage(theme);
        final ColorDrawable themed = new ColorDrawable(Color.RED);
        ShadowPackageManager.resources.put(theme.packageName, new Resources(app.getAssets(),
                app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String packageName) {
                return name.equals("btn_player_pause") ? 0x7e010001 : 0;
            }

            @Override
            public Drawable getDrawable(int id, Theme unused) {
                return id == 0x7e010001 ? themed : null;
            }
        });
        // Selects the theme package in the default shared preferences before the player is built.
        // As the queue is playing, the button shows the pause icon, which must be the themed
        // drawable itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ThemeUtils.PACKAGE_NAME, theme.packageName).commit();
        playQueue(4, 5);
        final ImageButton button = player(new Intent(app, AudioPlayerActivity.class)).findViewById(R.id.player_play_pause);
        assertSame(themed, button.getDrawable());

        // Pointing the preference at a package that is not installed must still give a drawable,
        // the app's own.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ThemeUtils.PACKAGE_NAME, "com.example.missing").commit();
        assertNotNull("a theme that is not installed gives way to the app's icons",
                new ThemeUtils(app).getDrawable("btn_player_play"));
    }

    @Test
    public void draggingAndSwipingChangeTheQueue() throws Exception {
        playQueue(1, 2, 3, 4);
        final AudioPlayerActivity player = player(new Intent(app, AudioPlayerActivity.class));
        final QueueAdapter adapter = (QueueAdapter) queue(player).getAdapter();
        // Moving row 0 to 2 turns Harbor Lights, Paper Boats, Cold Coffee, ... into Paper Boats,
        // Cold Coffee, Harbor Lights, .... The change reaches MusicUtils.getQueue later, so this
        // polls up to 100 times at 10 ms.
        adapter.onItemMove(0, 2);
        for (int i = 0; i < 100 && !"Harbor Lights".equals(MusicUtils.getQueue()[2].getName()); i++) {
            Thread.sleep(10);
        }
        assertEquals("Paper Boats", MusicUtils.getQueue()[0].getName());
        assertEquals("Harbor Lights", MusicUtils.getQueue()[2].getName());
        // Swiping row 0 away removes Paper Boats, leaving three songs with Cold Coffee first. The
        // playing song stays Harbor Lights, so playback follows the song it was on through the
        // move.
        adapter.onItemDismiss(0);
        assertEquals(3, MusicUtils.getQueue().length);
        assertEquals("Cold Coffee", MusicUtils.getQueue()[0].getName());
        assertEquals("Harbor Lights", playing());
    }

    /**
     * Types into the dialog's text field.
     */
    public static void typeName(android.app.Dialog dialog, String name) {
        // Searches the dialog's whole view tree, so the field is found however deeply the dialog
        // nests it; the test fails with an AssertionError when there is none.
        final View field = find(dialog.getWindow().getDecorView(), EditText.class);
        if (field == null) {
            throw new AssertionError("no text field");
        }
        ((EditText) field).setText(name);
    }

    /**
     * Depth-first in child order. Returns the view itself if it is of the type, otherwise the
     * first match under its children, or null when there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                final View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void clearAndSaveTheQueue() throws Exception {
        playQueue(9, 10);
        final AudioPlayerActivity player = player(new Intent(app, AudioPlayerActivity.class));
        // Saving the queue opens a name dialog. The new playlist is expected at id 1, so this
        // relies on no playlist existing before.
        assertTrue(shadowOf(player).clickMenuItem(R.id.menu_save_queue));
        idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        typeName(dialog, "Calm");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Members are read back in play_order; the first is Estuary, the song with id 9 that
        // starts the queue.
        try (android.database.Cursor members = app.getContentResolver().query(
                Uri.parse("content://media/external/audio/playlists/1/members"),
                new String[]{"title"}, null, null, "play_order")) {
            assertEquals(2, members.getCount());
            members.moveToFirst();
            assertEquals("Estuary", members.getString(0));
        }

        // Clearing leaves the queue empty and shows the empty view; a second clear is reported as
        // not handled, since the queue has nothing left.
        assertTrue(shadowOf(player).clickMenuItem(R.id.menu_clear_queue));
        idle();
        assertEquals(0, MusicUtils.getQueue().length);
        assertEquals(View.VISIBLE, player.findViewById(R.id.empty).getVisibility());
        assertFalse("an empty queue has nothing to clear", shadowOf(player).clickMenuItem(R.id.menu_clear_queue));
    }

    /**
     * Drags the dial to the given angle (clockwise from the top, in quarters of a turn).
     */
    private static void turn(CircularTimer dial, int quarters) {
        // Picks a point 10 px from the dial's centre: quarters 0, 1, 2 and 3 give top, right,
        // bottom and left. Quarters must not be negative, as a negative remainder would index
        // outside the arrays. One quarter reads as 15 on the dial, and two give the 30-minute
        // timer used below.
        final float x = dial.getWidth() / 2f + new float[]{0, 10, 0, -10}[quarters % 4];
        final float y = dial.getHeight() / 2f + new float[]{-10, 0, 10, 0}[quarters % 4];
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Clicks the sleep timer item, idles so the dialog fragment is added, and finds it by tag; the
     * result is null if the dialog was not shown.
     */
    private CircularTimerDialog openTimer(AudioPlayerActivity player) {
        assertTrue(shadowOf(player).clickMenuItem(R.id.menu_sleep_timer));
        idle();
        return (CircularTimerDialog) player.getSupportFragmentManager().findFragmentByTag("CircularTimerDialog");
    }

    @Test
    public void theSleepTimerStartsRestartsStopsAndEndsPlayback() throws Exception {
        // Twelve queued songs keep playback going well past the 30-minute timer (six plays of
        // Estuary alone run 42 minutes), so a stop can only come from the timer.
        playQueue(9, 10, 9, 10, 9, 10, 9, 10, 9, 10, 9, 10);
        final AudioPlayerActivity player = player(new Intent(app, AudioPlayerActivity.class));
        Fragment dialog = openTimer(player);
        CircularTimer dial = dialog.getView().findViewById(R.id.circular_timer);
        // Pressing start with the dial still at zero must start nothing.
        dialog.getView().findViewById(R.id.btn_timer_on).performClick();
        assertFalse("a dial at zero starts nothing", MusicUtils.isSleepTimerWorking());
        turn(dial, 1);
        assertEquals(15, dial.getCurrentTime());
        dialog.getView().findViewById(R.id.btn_timer_on).performClick();
        assertTrue(MusicUtils.isSleepTimerWorking());
        assertEquals("Sleep timer started", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        idle();

        // Reopening the dialog shows the running 15-minute timer. Turning to half a turn and
        // starting again restarts it at 30 minutes.
        dialog = openTimer(player);
        dial = dialog.getView().findViewById(R.id.circular_timer);
        assertEquals("the dial shows the running timer", 15, dial.getCurrentTime());
        turn(dial, 2);
        dialog.getView().findViewById(R.id.btn_timer_on).performClick();
        assertEquals("Sleep timer restarted", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        idle();
        // At 29 minutes music still plays; one more minute reaches 30, which stops playback and
        // clears the timer.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertTrue(MusicUtils.isPlaying());
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse("the time is up", MusicUtils.isPlaying());
        assertFalse(MusicUtils.isSleepTimerWorking());

        // Resumes playback, sets a 15-minute timer, then stops it; 16 minutes later playback must
        // still be running.
        MusicUtils.playOrPause();
        dialog = openTimer(player);
        turn(dialog.getView().<CircularTimer>findViewById(R.id.circular_timer), 1);
        dialog.getView().findViewById(R.id.btn_timer_on).performClick();
        idle();
        dialog = openTimer(player);
        dialog.getView().findViewById(R.id.btn_timer_off).performClick();
        assertFalse(MusicUtils.isSleepTimerWorking());
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertTrue("a stopped timer ends nothing", MusicUtils.isPlaying());
    }

    @Test
    public void anAudioFileOpenedFromAnotherAppPlays() {
        service = Host.startPlaybackService();
        // Spaces in the file name are percent-encoded in the URI, and a view intent for audio/mpeg
        // must resolve to the player.
        final Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("file:///storage/emulated/0/Download/Copper%20Hill%20-%20Dust%20Devil.mp3"), "audio/mpeg");
        assertEquals(AudioPlayerActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        final AudioPlayerActivity player = player(view);
        assertEquals("Dust Devil", playing());
        assertTrue(MusicUtils.isPlaying());
        assertEquals("Dust Devil", title(player));
        // Playing the file must not open any further screen from the player.
        assertNull(shadowOf(player).getNextStartedActivity());

        // A content URI whose id the library doesn't hold leaves the queue on Dust Devil.
        player(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/audio/media/99"), "audio/mpeg"));
        assertEquals("a file the library doesn't hold leaves the queue alone", "Dust Devil", playing());
    }
}
