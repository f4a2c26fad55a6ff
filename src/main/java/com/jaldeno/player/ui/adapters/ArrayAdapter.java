package com.jaldeno.player.ui.adapters;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Abstract adapter that represents a backing list.
 */
public abstract class ArrayAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * This is the same list passed in by the caller, not a copy, so changes made outside bypass
     * both the lock and the notifications.
     */
    private List<T> mObjects;
    /**
     * The lock only guards changes to the list; reads such as getItem and getItemCount never take
     * it.
     */
    private final Object mLock = new Object();
    private boolean mNotifyOnChange = true;


    /**
     * Constructor (ArrayList)
     *
     * @param list the list to bind
     */
    public ArrayAdapter(List<T> list) {
        // A list from Arrays.asList has a fixed size, so add, insert, remove and clear on it throw
        // UnsupportedOperationException.
        mObjects = list;
    }

    /**
     * Constructor (new ArrayList)
     */
    public ArrayAdapter() {
        this(new ArrayList<T>());
    }

    /**
     * Constructor (Array)
     *
     * @param array the array to bind
     */
    public ArrayAdapter(T[] array) {
        this(Arrays.asList(array));
    }

    /**
     * Adds the specified object at the end of the array.
     *
     * @param object The object to add to the array.
     */
    public void add(T object) {
        int position;
        synchronized (mLock) {
            // The old size becomes the index of the first new row, e.g. a size of 5 reports an
            // insertion at 5.
            position = getItemCount();
            mObjects.add(object);
        }
        if (mNotifyOnChange) notifyItemInserted(position);
    }

    /**
     * Adds the specified Collection at the end of the array.
     *
     * @param collection The Collection to add at the end of the array.
     */
    public void addAll(Collection<? extends T> collection) {
        int position;
        synchronized (mLock) {
            position = getItemCount();
            mObjects.addAll(collection);
        }
        // The count comes from collection.size() after the add, so a collection changed at the
        // same time may report the wrong range.
        if (mNotifyOnChange) notifyItemRangeInserted(position, collection.size());
    }

    /**
     * Adds the specified items at the end of the array.
     *
     * @param items The items to add at the end of the array.
     */
    @SuppressWarnings("unchecked")
    public void addAll(T... items) {
        int position;
        synchronized (mLock) {
            position = getItemCount();
            Collections.addAll(mObjects, items);
        }
        if (mNotifyOnChange) notifyItemRangeInserted(position, items.length);
    }

    /**
     * Inserts the specified object at the specified index in the array.
     *
     * @param object The object to insert into the array.
     * @param index  The index at which the object must be inserted.
     */
    public void insert(T object, int index) {
        synchronized (mLock) {
            mObjects.add(index, object);
        }
        if (mNotifyOnChange) notifyItemInserted(index);
    }

    /**
     * Removes the specified object from the array.
     *
     * @param object The object to remove.
     */
    public void remove(T object) {
        int position;
        synchronized (mLock) {
            position = getPosition(object);
            // An item that is not in the list is ignored without raising a notification.
            if (position == -1)
                return;

            // The call passes an int, so this uses the remove by index overload rather than remove
            // by object.
            mObjects.remove(position);
        }
        if (mNotifyOnChange) notifyItemRemoved(position);
    }

    /**
     * Remove all elements from the list.
     */
    public void clear() {
        synchronized (mLock) {
            mObjects.clear();
        }
        // clear and sort send a full refresh because row positions cannot be tracked through them.
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * Sorts the content of this adapter using the specified comparator.
     *
     * @param comparator The comparator used to sort the objects contained in this adapter.
     */
    public void sort(Comparator<? super T> comparator) {
        synchronized (mLock) {
            Collections.sort(mObjects, comparator);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * Control whether methods that change the list ({@link #add}, {@link #insert}, {@link #remove},
     * {@link #clear}) automatically notify the adapter's observers.
     * <p>
     * By default, the value is true.
     *
     * @param notifyOnChange whether changes notify the observers (default is true)
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }

    /**
     * Returns the object at the specified position in the array.
     *
     * @param position The position of the object to retrieve.
     * @return The object at the specified position.
     */
    public T getItem(int position) {
        return mObjects.get(position);
    }

    /**
     * Returns the position of the specified item in the array.
     *
     * @param item The item to retrieve the position of.
     * @return The position of the specified item.
     */
    public int getPosition(T item) {
        return mObjects.indexOf(item);
    }

    /**
     * Called to have this adapter move an item from one to
     * another position.
     *
     * @param fromPosition Original position of the item.
     * @param toPosition   Target position of the item.
     */
    protected void moveItem(int fromPosition, int toPosition) {
        synchronized (mLock) {
            // The target index applies to the list after the removal, matching what
            // notifyItemMoved expects.
            T item = mObjects.remove(fromPosition);
            mObjects.add(toPosition, item);
        }
        if (mNotifyOnChange) notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Called to have this adapter remove an item at position
     *
     * @param position Original position of the item.
     */
    protected void removeItem(int position) {
        synchronized (mLock) {
            mObjects.remove(position);
        }
        if (mNotifyOnChange) notifyItemRemoved(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable when items are moved or removed.
        return position;
    }
}
