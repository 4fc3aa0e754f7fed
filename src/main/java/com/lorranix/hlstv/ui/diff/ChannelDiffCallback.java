/*
 * DiffUtil callback that compares two channel lists. Items match when their hash codes are equal
 * and count as unchanged when their names are equal, so a change to any other field is not
 * reported as a content change. No payload is produced, because the superclass returns null.
 */
package com.lorranix.hlstv.ui.diff;

import android.support.v7.util.DiffUtil;

import com.lorranix.hlstv.model.Channel;

import java.util.List;

public class ChannelDiffCallback extends DiffUtil.Callback {
    private final List<Channel> oldItems;
    private final List<Channel> newItems;

    public ChannelDiffCallback(List<Channel> oldItems, List<Channel> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Equal hash codes mark the same item. For example, a channel that goes from position 2 to
        // position 5 is reported as a move.
        return oldItems.get(oldItemPosition).hashCode() == newItems.get(newItemPosition).hashCode();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Channel oldChannel = oldItems.get(oldItemPosition);
        Channel newChannel = newItems.get(newItemPosition);
        return oldChannel.getName().equals(newChannel.getName());
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
