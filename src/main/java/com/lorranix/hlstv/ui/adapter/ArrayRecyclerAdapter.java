/*
 * Holds its own copy of the items and pairs each list edit with the matching RecyclerView
 * notification, so subclasses only need to bind views. getItems exposes the live internal list, so
 * any caller that edits it must send notifications itself.
 */
package com.lorranix.hlstv.ui.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler view adapter with array-like methods
 *
 * @param <T>  Type of items
 * @param <VH> Type of view holder
 */
public abstract class ArrayRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final ArrayList<T> items;

    public ArrayRecyclerAdapter(ArrayList<T> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int indexOf(T val) {
        return items.indexOf(val);
    }

    /**
     * A null argument simply empties the adapter, and a full data-set change is signalled in
     * either case.
     */
    public void setItems(List<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }

        notifyDataSetChanged();
    }

    public void remove(T object) {
        // The position is taken before removal, because afterwards the item can no longer be
        // found.
        int position = indexOf(object);
        items.remove(object);
        notifyItemRemoved(position);
    }

    public T getItem(int index) {
        return items.get(index);
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public void clear() {
        int size = getItemCount();
        if (items != null) {
            items.clear();
        }
        notifyItemRangeRemoved(0, size);
    }
}
