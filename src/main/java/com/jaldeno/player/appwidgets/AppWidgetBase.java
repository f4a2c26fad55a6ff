/*
 * Shared base for app widget providers, whose buttons use buildPendingIntent to send a playback
 * action to the given service.
 */
package com.jaldeno.player.appwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.jaldeno.player.service.PlaybackService;

public abstract class AppWidgetBase extends AppWidgetProvider {

    protected PendingIntent buildPendingIntent(Context context, final String action, final ComponentName serviceName) {
        Intent intent = new Intent(action);
        intent.setComponent(serviceName);
        intent.putExtra(PlaybackService.FOREGROUND_STATE, false);
        // Request code 0 is shared, but intents with different actions still yield distinct
        // PendingIntents.
        return PendingIntent.getService(context,0,intent,0);
    }
}
