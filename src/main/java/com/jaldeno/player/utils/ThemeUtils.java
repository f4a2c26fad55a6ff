/*
 * Loads resources from a theme package named in preferences, falling back to the app's own
 * package, and styles action bars with one custom layout. The constructor resolves the package and
 * its Resources once, and getDrawable then looks drawables up there. themeActionBar installs the
 * shared layout, and setTitle and setSubtitle fill in its text views.
 */
package com.jaldeno.player.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jaldeno.player.R;

public class ThemeUtils {
    private Context mContext;
    private Resources mResources;
    /**
     * Inflated once per instance and reused by every themeActionBar, setTitle and setSubtitle call
     * on this object.
     */
    private final View mActionBarLayout;
    private String mThemePackage;
    public static final String APP_PACKAGE = "com.jaldeno.player";
    public static final String PACKAGE_NAME = "theme_package_name";
    private final SharedPreferences mPreferences;

    /**
     * If the saved theme package cannot be loaded, the app package is saved for the next launch
     * and this instance uses the app's own resources.
     */
    public ThemeUtils(Context context) {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mThemePackage = getThemePackageName();
        PackageManager pm = context.getPackageManager();
        try {
            // Throws when the named package is not installed, which sends control to the fallback
            // below.
            mResources = pm.getResourcesForApplication(mThemePackage);
        } catch (Exception e) {
            setThemePackageName(APP_PACKAGE);
            mThemePackage = APP_PACKAGE;
            mResources = context.getResources();
        }
        mActionBarLayout = LayoutInflater.from(mContext).inflate(R.layout.action_bar, null);
    }

    private void setThemePackageName(final String packageName) {
        // Writes on a separate thread, so a read made right after this call may still see the old
        // value.
        new Thread(() -> {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(PACKAGE_NAME, packageName);
            editor.apply();
        }).start();
    }

    private String getThemePackageName() {
        return mPreferences.getString(PACKAGE_NAME, APP_PACKAGE);
    }

    public Drawable getDrawable(String drawableName) {
        // The name is looked up in the theme package, and the id is resolved there too.
        int id = mResources.getIdentifier(drawableName, "drawable", mThemePackage);
        Drawable d;
        try {
            // An unknown name gives id 0 from getIdentifier, which makes getDrawable throw
            // NotFoundException and this method return null.
            d = ResourcesCompat.getDrawable(mResources, id, null);
        } catch (Resources.NotFoundException e) {
            d = null;
        }
        return d;
    }

    public void themeActionBar(Context context, ActionBar actionBar, String title) {
        actionBar.setCustomView(mActionBarLayout);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Zero elevation removes the action bar's shadow.
        actionBar.setElevation(0);
        setTitle(context, title);
    }

    public void setTitle(Context context, String title) {
        // An empty or null title leaves the text the layout already shows.
        if (!TextUtils.isEmpty(title)) {
            TextView titleText = mActionBarLayout.findViewById(R.id.action_bar_title);
            titleText.setTextColor(ContextCompat.getColor(context, R.color.white));
            titleText.setText(title);
        }
    }

    public void setSubtitle(Context context, String subtitle) {
        if (!TextUtils.isEmpty(subtitle)) {
            TextView titleText = mActionBarLayout.findViewById(R.id.action_bar_subtitle);
            // The subtitle view is only ever made visible here; a later empty subtitle does not
            // hide it again.
            titleText.setVisibility(View.VISIBLE);
            titleText.setTextColor(ContextCompat.getColor(context, R.color.transparent_white));
            titleText.setText(subtitle);
        }
    }
}
