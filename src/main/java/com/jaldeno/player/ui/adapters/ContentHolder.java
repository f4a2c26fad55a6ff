package com.jaldeno.player.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ItemTouchViewHolderListener;
import com.jaldeno.player.widgets.CircularProgressBar;

import java.lang.ref.WeakReference;

/**
 * A ViewHolder describes an item view and metadata about its place within the RecyclerView.
 */
public class ContentHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolderListener {

    //clickable rows (list items)
    public WeakReference<TableLayout> mListItemContainer;

    //row container, highlighted while the item is selected
    public WeakReference<TableRow> mTableRowContainer;

    //holds the drag handle
    public WeakReference<ImageView> mListItemHandle;

    //holds the album cover
    public WeakReference<ImageView> mImage;

    //first line of the list item
    public WeakReference<TextView> mLineOne;

    //second line of the list item
    public WeakReference<TextView> mLineTwo;

    //fourth line of the list item
    public WeakReference<TextView> mLineFour;

    //holds the popup menu btn
    public WeakReference<ImageView> mPopupMenuBtn;

    //holds sub list title
    public WeakReference<TableRow> mSubListTitleContainer;

    //holds list progress bar
    public WeakReference<View> mListProgressBar;

    //holds circular progress bar
    public WeakReference<CircularProgressBar> mCircularProgressBar;

    /**
     * This field is just a cache that each selection callback overwrites; it is never read
     * anywhere else.
     */
    private TableRow mTableRow;

    public ContentHolder(View itemView, Context context) {
        super(itemView);

        // Each layout holds only some of these ids, so for missing views the reference holds null
        // and get() returns null.
        mListItemContainer = new WeakReference<>(itemView.findViewById(R.id.list_item_container));
        mTableRowContainer = new WeakReference<>(itemView.findViewById(R.id.table_row_container));
        mListItemHandle = new WeakReference<>(itemView.findViewById(R.id.list_item_handle));
        mImage = new WeakReference<>(itemView.findViewById(R.id.image));
        mLineOne = new WeakReference<>(itemView.findViewById(R.id.line_one));
        mLineTwo = new WeakReference<>(itemView.findViewById(R.id.line_two));
        mLineFour = new WeakReference<>(itemView.findViewById(R.id.line_four));
        mPopupMenuBtn = new WeakReference<>(itemView.findViewById(R.id.popup_menu_btn));
        mSubListTitleContainer = new WeakReference<>(itemView.findViewById(R.id.sublist_title_container));
        mListProgressBar = new WeakReference<>(itemView.findViewById(R.id.list_progress_bar));
        mCircularProgressBar = new WeakReference<>(itemView.findViewById(R.id.circular_progress_bar));

    }

    /**
     * This is called when the row is picked up for dragging and gives it a grey background.
     */
    @Override
    public void onItemSelected() {
        // This call needs table_row_container in the layout; without it, setBackgroundResource
        // throws NullPointerException.
        mTableRow = itemView.findViewById(R.id.table_row_container);
        mTableRow.setBackgroundResource(R.color.eight_hund_grey);
    }

    @Override
    public void onItemClear() {
        mTableRow = itemView.findViewById(R.id.table_row_container);
        // Resource id 0 removes the background, which undoes the highlight set in onItemSelected.
        mTableRow.setBackgroundResource(0);
    }
}
