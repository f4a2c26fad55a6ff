/*
 * Builds and updates the playback service's notification, using a collapsed and an expanded custom
 * RemoteViews layout whose buttons send toggle-pause, next, previous and stop intents to
 * PlaybackService. buildNotification must run first: it creates both views and the Notification
 * that updatePlayState later edits and reposts, and it moves the service to the foreground when
 * what is non-null. killNotification leaves the foreground and clears the notification, after
 * which updatePlayState does nothing until the next build. On Android O and later the constructor
 * creates the channel the builder posts to.
 */
package com.jaldeno.player.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.jaldeno.player.R;
import com.jaldeno.player.service.PlaybackService;

/**
 * A class that builds a Notification.
 * Sets the Notification{@link RemoteViews} (Player)
 */
public class NotificationHelper {
    /**
     * Used both to create the channel and in the builder; on Android O and later these must match
     * for the notification to be shown.
     */
    private static final String CHANEL_ID = "com.jaldeno.player.MAIN_CHANEL_ID";
    private static final String CHANEL_NAME = "com.jaldeno.player.MAIN_CHANEL_NAME";
    /**
     * Shared by startForeground and notify, so play-state updates replace the foreground
     * notification instead of adding a second one.
     */
    private static final int APP_MUSIC_SERVICE = 1;
    private final NotificationManager mNotificationManager;
    private final PlaybackService mService;

    /**
     * Null until the first build and again after killNotification; updatePlayState checks it to
     * decide whether there is anything to repost.
     */
    private Notification mNotification = null;
    private RemoteViews mNotificationTemplate;
    private RemoteViews mExpandedView;

    public NotificationHelper(@NonNull PlaybackService service) {
        mService = service;

        mNotificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; re-creating an existing channel id only refreshes its
        // name and description.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANEL_ID, CHANEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(channel);
            }
    }

    public void buildNotification(String title, String line1, String line2, final Bitmap img, boolean isRunning, String what) {
            mNotificationTemplate = new RemoteViews(mService.getPackageName(), R.layout.notification_collapsed);
            mExpandedView = new RemoteViews(mService.getPackageName(), R.layout.notification_expanded);

            // The collapsed view gets line2 on top and line1 below, so buildNotification("T", "A",
            // "B", ...) shows B then A.
            initCollapsedLayout(line2, line1, img);
            mNotification = new NotificationCompat.Builder(mService, CHANEL_ID)
            .setSmallIcon(R.drawable.stat_notify_music)
            .setContentIntent(getPendingIntent())
            .setCustomBigContentView(mExpandedView)
            .setContent(mNotificationTemplate)
            .build();

        initPlaybackActions(isRunning);
        initExpandedPlaybackActions(isRunning);
        // The expanded view uses yet another order; with the same arguments it shows B, then T,
        // then A.
        initExpandedLayout(line2, title, line1, img);

        // A null what builds the notification without posting it. Otherwise startForeground posts
        // it and pins the service, and any IllegalStateException or IllegalArgumentException it
        // throws is swallowed.
        if (what != null) {
            try {
                mService.startForeground(APP_MUSIC_SERVICE, mNotification);
            } catch (IllegalStateException | IllegalArgumentException ignored) {
            }
        }
    }

    public void killNotification() {
        // Passing true also removes the notification, and nulling the field stops updatePlayState
        // from reposting it.
        mService.stopForeground(true);
        mNotification = null;
    }

    /**
     * Updates the state of the playing indicator (Play or Pause)
     */
    public void updatePlayState(boolean isRunning) {
        // Only the play icons change; the text and images keep what the last build set, and notify
        // reposts under the same id.
        if(mNotification != null && mNotificationManager != null) {
            mNotificationTemplate.setImageViewResource(R.id.notification_collapsed_play, isRunning ? R.drawable.btn_playback_pause : R.drawable.btn_playback_play);
            mExpandedView.setImageViewResource(R.id.notification_expanded_play, isRunning ? R.drawable.btn_playback_pause : R.drawable.btn_playback_play);
            mNotificationManager.notify(APP_MUSIC_SERVICE, mNotification);
        }
    }

    private PendingIntent getPendingIntent() {
        // Opens the player through an implicit action, so the activity that declares it handles
        // the tap. NEW_TASK is added because the launch starts outside any activity.
        final Intent openPlayer = new Intent("com.jaldeno.player.AUDIO_PLAYER");
        openPlayer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(mService, 0, openPlayer, 0);
    }

    private void initExpandedPlaybackActions(boolean isRunning) {
        // Codes 1 to 4 give toggle-pause, next, previous and stop, as mapped in
        // retrievePlaybackActions.
        final PendingIntent playIntent = retrievePlaybackActions(1);
        final PendingIntent nextIntent = retrievePlaybackActions(2);
        final PendingIntent prevIntent = retrievePlaybackActions(3);
        final PendingIntent stopIntent = retrievePlaybackActions(4);

        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_play, playIntent);
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_next, nextIntent);
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_previous, prevIntent);
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_collapse, stopIntent);

        mExpandedView.setImageViewResource(R.id.notification_expanded_play,
                isRunning ? R.drawable.btn_playback_pause : R.drawable.btn_playback_play);
    }

    private void initPlaybackActions(boolean isRunning) {
        final PendingIntent playIntent = retrievePlaybackActions(1);
        final PendingIntent nextIntent = retrievePlaybackActions(2);
        final PendingIntent prevIntent = retrievePlaybackActions(3);
        final PendingIntent stopIntent = retrievePlaybackActions(4);

        mNotificationTemplate.setOnClickPendingIntent(R.id.notification_collapsed_play, playIntent);
        mNotificationTemplate.setOnClickPendingIntent(R.id.notification_collapsed_next, nextIntent);
        mNotificationTemplate.setOnClickPendingIntent(R.id.notification_collapsed_previous, prevIntent);
        mNotificationTemplate.setOnClickPendingIntent(R.id.notification_collapsed_collapse, stopIntent);

        mNotificationTemplate.setImageViewResource(R.id.notification_collapsed_play,
                isRunning ? R.drawable.btn_playback_pause : R.drawable.btn_playback_play);
    }

    /**
     * @param which Used to know which PendingIntent to return
     * @return The PendingIntent to use for the specific action
     */
    @Nullable
    private PendingIntent retrievePlaybackActions(final int which) {
        final ComponentName serviceName = new ComponentName(mService, PlaybackService.class);
        Intent intent;

        // Each action uses its own request code equal to which; any value other than 1 to 4
        // returns null.
        switch(which){
            case 1:
                // Play and pause
                intent = new Intent(PlaybackService.TOGGLEPAUSE_ACTION);
                intent.setComponent(serviceName);
                return PendingIntent.getService(mService, 1, intent, 0);
            case 2:
                // Skip tracks
                intent = new Intent(PlaybackService.NEXT_ACTION);
                intent.setComponent(serviceName);
                return PendingIntent.getService(mService, 2, intent, 0);
            case 3:
                // Previous tracks
                intent = new Intent(PlaybackService.PREVIOUS_ACTION);
                intent.setComponent(serviceName);
                return PendingIntent.getService(mService, 3, intent, 0);
            case 4:
                // Stop and kill the notification
                intent = new Intent(PlaybackService.STOP_ACTION);
                intent.setComponent(serviceName);
                return PendingIntent.getService(mService, 4, intent, 0);
            default:
                break;
        }
        return null;
    }

    private void initCollapsedLayout(String line1, String line2, Bitmap img) {
        mNotificationTemplate.setTextViewText(R.id.notification_collapsed_line_one, line1);
        mNotificationTemplate.setTextViewText(R.id.notification_collapsed_line_two, line2);

        // A null bitmap leaves the image as the freshly inflated layout defines it, since both
        // views are recreated on every build.
        if(img != null) mNotificationTemplate.setImageViewBitmap(R.id.notification_collapsed_image, img);
    }

    private void initExpandedLayout(String title, String line1, String line2, Bitmap img) {
        mExpandedView.setTextViewText(R.id.notification_expanded_line_one, title);
        mExpandedView.setTextViewText(R.id.notification_expanded_line_two, line1);
        mExpandedView.setTextViewText(R.id.notification_expanded_line_three, line2);

        if(img != null) mExpandedView.setImageViewBitmap(R.id.notification_expanded_image, img);
    }
}
