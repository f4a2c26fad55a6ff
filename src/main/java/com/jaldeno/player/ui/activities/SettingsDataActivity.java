/*
 * Settings screen for library data whose one row opens a dialog for choosing the "last added"
 * period. The chosen index is saved through PreferenceUtils, and a broadcast is sent so the
 * last-added list can reload. Like the other screens, it reports its foreground state in onStart
 * and onStop.
 */
package com.jaldeno.player.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.jaldeno.player.R;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.PreferenceUtils;
import com.jaldeno.player.utils.ThemeUtils;

/**
 * Settings for library related ui elements
 *
 */

public class SettingsDataActivity extends AppCompatActivity {
    private PreferenceUtils mPreferenceUtils;
    /**
     * Context used to send the refresh broadcast from the dialog callback.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        ThemeUtils mThemeUtils = new ThemeUtils(this);
        mPreferenceUtils = new PreferenceUtils(this);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_settings_data);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mThemeUtils.themeActionBar(this, getSupportActionBar(), getString(R.string.page_data));

        // Set support to display back button
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.last_added_item_container).setOnClickListener(v ->
                buildLastAddedDialog(this));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button runs the normal back handling and then also calls finish.
            onBackPressed();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports to MusicUtils that this screen is in the foreground; onStop reports it leaving.
        MusicUtils.notifyForegroundStateChanged(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MusicUtils.notifyForegroundStateChanged(this, false);
    }

    /**
     * Builds and shows the dialog itself; the returned dialog is not used by the click listener.
     */
    private AppCompatDialog buildLastAddedDialog(SettingsDataActivity activity) {
// Create the builder for the dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(activity.getString(R.string.settings_show_lastadded_period));
        // Pre-checks the stored period; which is the index of the chosen entry in
        // R.array.last_added_periods, and it is saved as the new period.
        builder.setSingleChoiceItems(R.array.last_added_periods,
                mPreferenceUtils.getPeriodForLastAdded(),
                (dialog1, which) -> {
                    mPreferenceUtils.setPeriodForLastAdded(which);
                    // Broadcasts the refresh action so any receiver for it can reload the
                    // last-added list.
                    Intent intent = new Intent(BaseActivity.REFRESH_LAST_ADDED_REQUESTED);
                    mContext.sendBroadcast(intent);
                    dialog1.dismiss();
                });
        // The dismiss button closes the dialog without changing the stored period.
        builder.setNegativeButton(activity.getString(R.string.dismiss), (dialog, which) ->
                dialog.dismiss());

        final AlertDialog dialog = builder.create();

        dialog.show();
        return dialog;
    }

}
