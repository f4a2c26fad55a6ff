/*
 * Base dialog for naming a playlist: a subclass supplies the title, the starting text and what
 * saving does, and this class puts a one-line text field inside an alert dialog. Save trims the
 * text and calls onSave only when something is left, so a name of only spaces is dropped; Dismiss
 * does nothing.
 */
package com.jaldeno.player.menu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.widget.EditText;

import com.jaldeno.player.R;

/**
 * Asks for a playlist name; an empty name changes nothing.
 */
public abstract class PlaylistNameDialog extends AppCompatDialogFragment {
    protected EditText mPlaylistName;

    @NonNull
    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        // A new field is made on every onCreateDialog, and the save handler reads whichever one is
        // current when the button is pressed.
        mPlaylistName = new EditText(getActivity());
        mPlaylistName.setSingleLine();
        mPlaylistName.setText(getInitialName());
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setView(mPlaylistName)
                .setPositiveButton(R.string.save, (DialogInterface dialog, int which) -> {
                    final String name = mPlaylistName.getText().toString().trim();
                    if (!TextUtils.isEmpty(name)) {
                        onSave(name);
                    }
                })
                .setNegativeButton(R.string.dismiss, null)
                .create();
    }

    protected abstract int getTitle();

    protected abstract String getInitialName();

    protected abstract void onSave(String name);
}
