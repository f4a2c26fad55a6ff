package com.jaldeno.player.appwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.widget.RemoteViews;

import com.jaldeno.player.R;
import com.jaldeno.player.service.PlaybackService;
import com.jaldeno.player.ui.activities.AudioPlayerActivity;
import com.jaldeno.player.ui.activities.HomeActivity;

/**
 * Large app widget showing the playing track.
 * Updates in the next order:
 * Set track, artist and album lines
 * Show cover art
 * Set play/pause icon
 * Linked actions to buttons
 */
public class AppWidgetLarge extends AppWidgetBase {

    /**
     * One lazily created instance lets the service push updates without a broadcast; the system
     * still creates its own provider objects for onUpdate.
     */
    private static AppWidgetLarge mInstance;

    public static synchronized AppWidgetLarge getInstance() {
        if(mInstance == null) {
            mInstance = new AppWidgetLarge();
        }

        return mInstance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Buttons are linked at once so the widget responds to clicks before the service sends any
        // track data.
        defaultAppWidget(context, appWidgetIds);
        //Update different app widgets
        Intent updateIntent =
                new Intent(PlaybackService.APPWIDGET_UPDATE);
        updateIntent.putExtra("appWidgetProvider", AppWidgetLarge.class.getName());
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Only receivers registered at runtime get this broadcast, so nothing happens while the
        // service is not running.
        updateIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(updateIntent);
    }

    private void defaultAppWidget(@NonNull Context context, int[] appWidgetIds) {
        RemoteViews appWidgetViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_large);
        linkButtons(context, appWidgetViews, false);
        pushUpdate(context, appWidgetIds, appWidgetViews);

    }


    /**
     * Pushes the given views to the widgets, or to all widgets of this provider if no ids are given
     *
     * @param context      The context
     * @param appWidgetIds The AppWidget ids
     * @param update       The {@link RemoteViews} to update
     */
    private void pushUpdate(final Context context, int[] appWidgetIds, final RemoteViews update) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Null ids mean every placed widget of this provider is updated, which is what
        // notifyAppWidgetAboutChange relies on.
        if (appWidgetIds != null) {
            appWidgetManager.updateAppWidget(appWidgetIds, update);
        } else {
            appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), update);
        }
    }

    private boolean hasInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, getClass());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Zero placed widgets means updates are skipped entirely.
        return appWidgetIds.length > 0;
    }

    public void notifyAppWidgetAboutChange(PlaybackService service, String what) {
        if (hasInstances(service)) {
            // Only metadata and play-state events cause a redraw; all other event names are
            // ignored.
            if (PlaybackService.META_CHANGED.equals(what) || PlaybackService.PLAYSTATE_CHANGED.equals(what)) {
                performUpdate(service, null);
            }
        }
    }

    /**
     * Initiate the update of the Widget
     *
     * @param service      The {@link PlaybackService}
     * @param appWidgetIds The Widget ids to update
     */
    public void performUpdate(final PlaybackService service, final int[] appWidgetIds) {
        final RemoteViews appWidgetView = new RemoteViews(service.getPackageName(), R.layout.app_widget_large);

        final String title = service.getTrackName();
        final String artist = service.getArtistName();
        final String album = service.getAlbumName();
        final Bitmap cover = service.getAlbumArt();

        appWidgetView.setTextViewText(R.id.app_widget_large_line_one, title);
        appWidgetView.setTextViewText(R.id.app_widget_large_line_two, artist);
        appWidgetView.setTextViewText(R.id.app_widget_large_line_three, album);

        // A null cover is passed through as is, unlike the notification, which keeps the old image
        // when it is null.
        appWidgetView.setImageViewBitmap(R.id.app_widget_large_image, cover);

        //set button icon
        boolean isPlaying = service.isPlaying();
        // The icon shows the action the button would take: pause while playing, play while
        // stopped.
        if (isPlaying) appWidgetView.setImageViewResource(R.id.app_widget_large_play, R.drawable.btn_playback_pause);
        else appWidgetView.setImageViewResource(R.id.app_widget_large_play, R.drawable.btn_playback_play);

        // This must run on every update because the RemoteViews object is rebuilt each time, and
        // views without links would lose their clicks.
        linkButtons(service, appWidgetView, isPlaying);
        pushUpdate(service, appWidgetIds, appWidgetView);
    }

    /**
     * Link up various button actions using {@link PendingIntent}.
     *
     * @param context      The {@link Context} to use
     * @param appWidgetView The {@link RemoteViews} to use
     */
    private void linkButtons(Context context, RemoteViews appWidgetView, boolean isPlaying) {
        // Initialize the pending intent
        final ComponentName serviceName = new ComponentName(context, PlaybackService.class);

        //Link to the player while playing, otherwise to the home screen
        if(isPlaying) {
            Intent intent = new Intent(context, AudioPlayerActivity.class);
            // Both branches use request code 0 with different target activities; the intents
            // differ in component, so they do not collide.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            appWidgetView.setOnClickPendingIntent(R.id.app_widget_large_info_container, pendingIntent);
            appWidgetView.setOnClickPendingIntent(R.id.app_widget_large_image, pendingIntent);
        } else {
            Intent intent = new Intent(context, HomeActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            appWidgetView.setOnClickPendingIntent(R.id.app_widget_large_info_container, pendingIntent);
            appWidgetView.setOnClickPendingIntent(R.id.app_widget_large_image, pendingIntent);
        }

        //Set previous track action
        appWidgetView.setOnClickPendingIntent(R.id.app_widget_large_previous,
                buildPendingIntent(context, PlaybackService.PREVIOUS_ACTION, serviceName));

        //Set play track action
        appWidgetView.setOnClickPendingIntent(R.id.app_widget_large_play,
                buildPendingIntent(context, PlaybackService.TOGGLEPAUSE_ACTION, serviceName));

        //Set next track action
        appWidgetView.setOnClickPendingIntent(R.id.app_widget_large_next,
                buildPendingIntent(context, PlaybackService.NEXT_ACTION, serviceName));

    }
}
