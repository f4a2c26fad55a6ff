/*
 * Asks the user to confirm deleting a set of songs and deletes them on confirmation. The factory
 * method stores a title and the song array as fragment arguments. onCreateDialog reads them back
 * to build a two-button alert. The delete button removes the tracks through MusicUtils, then tells
 * the host activity if it implements DeleteDialogCallback.
 */
package com.jaldeno.player.menu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.jaldeno.player.R;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.utils.MusicUtils;

public class DeleteDialog extends AppCompatDialogFragment {
    private Song[] mItemList;

    /**
     * The title goes under "name" and the songs under "items". These are the keys onCreateDialog
     * reads back, so they must match.
     */
    public static DeleteDialog newInstance(String title, Song[] items) {
        final DeleteDialog dialog = new DeleteDialog();
        final Bundle b = new Bundle();
        b.putString("name", title);
        b.putSerializable("items", items);
        dialog.setArguments(b);
        return dialog;
    }

    @NonNull
    @Override
    public AppCompatDialog onCreateDialog(final Bundle savedInstanceState) {
        final String cannotBeUndone = getString(R.string.cannot_be_undone);
        final Bundle b = getArguments();
        // The array is kept in a field so the button handler can pass the same songs to both the
        // delete and the callback.
        mItemList = (Song[]) b.getSerializable("items");

        final String title =
                getString(R.string.delete_dialog_title, b.getString("name"));
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(title);
        dialog.setMessage(cannotBeUndone);
        // Tracks are deleted before the activity is notified, so the callback runs after deletion.
        // A host without the interface gets no notice.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.delete),
                (dialog1, which) -> {
                    MusicUtils.deleteTracks(getActivity(), mItemList);
                    if (getActivity() instanceof DeleteDialogCallback) {
                        ((DeleteDialogCallback) getActivity()).onDelete(mItemList);
                    }
                    dialog1.dismiss();
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dismiss),
                (dialog2, which) -> dialog2.dismiss());
        dialog.show();
        return dialog;
    }

    /**
     * A host activity implements this to react after songs are deleted, for example to refresh its
     * list.
     */
    public interface DeleteDialogCallback {
        void onDelete(Song[] mItemList);
    }
}
