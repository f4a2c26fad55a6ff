package com.jaldeno.player;

import android.app.Application;
import android.content.Context;

/**
 * The application; hands its context to the repositories and utilities that have no other.
 */
public class ZmmpApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sContext;
    }
}
