/*
 * Binds a list of Folder objects to RecyclerView rows built from the simple list layout. Each row
 * shows the folder name with a leading slash, the full path, and a song count on the fourth line.
 * The items live in ArrayAdapter's list. Click handlers are set only when setClickListener has run
 * before binding. The popup menu is keyed by the folder's full path rather than by an id.
 */
package com.jaldeno.player.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.model.Folder;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.widgets.recyclerviewfastscroller.ItemTitleProvider;

public class FolderAdapter extends ArrayAdapter<Folder, ContentHolder> implements ItemTitleProvider {

    private Context mContext;

    private ClickListener mClickListener;

    /**
     * The implicit super() call leaves the adapter with ArrayAdapter's new, empty ArrayList.
     */
    public FolderAdapter(Context ctx) {
        mContext = ctx;
    }

    @Override
    public ContentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_simple, parent, false);
        return new ContentHolder(view, mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull final ContentHolder holder, int position) {

        final Folder folder = getItem(position);

        getItemTitle(position);

        // Prefixes a slash to the folder name, so a folder named "Music" is shown as "/Music".
        holder.mLineOne.get().setText("/" + folder.getFolderName());
        holder.mLineTwo.get().setText(folder.getFullPathName());
        // The song count goes on the fourth line, using the Nsongs plural through
        // MusicUtils.makeLabel.
        holder.mLineFour.get().setText(MusicUtils.makeLabel(mContext, R.plurals.Nsongs, folder.getFolderSongNumber()));

        // Without a listener, the row gets no click handlers.
        if (mClickListener == null) {
            return;
        }

        holder.mListItemContainer.get().setTag(position);
        holder.mListItemContainer.get()
                .setOnClickListener(view -> mClickListener.onItemClick(holder.getAdapterPosition()));

        holder.mPopupMenuBtn.get().setTag(position);
        holder.mPopupMenuBtn.get()
                .setOnClickListener(view -> mClickListener.onPopupMenuClick(folder.getFullPathName(), view, null));

    }

    /**
     * ItemTitleProvider implementation
     */
    @Override
    public String getItemTitle(int position) {
        // Uses the first character of the folder name, not of the full path; an empty folder name
        // would make substring throw.
        return getItem(position).getFolderName().substring(0, 1);
    }

    public void setClickListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }
}
