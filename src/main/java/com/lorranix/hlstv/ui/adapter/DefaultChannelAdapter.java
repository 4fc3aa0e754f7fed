/*
 * Channel list adapter that inflates one card layout per row and sends taps, long presses and star
 * taps to the holder's click listener, together with the row's adapter position. Binding sets the
 * star icon from the channel's favorite flag and then calls bindProgress with the same holder and
 * channel.
 */
package com.lorranix.hlstv.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import com.lorranix.hlstv.model.Channel;
import net.maximuma.iptv.R;

public class DefaultChannelAdapter extends BaseChannelAdapter {

    public DefaultChannelAdapter(ArrayList<Channel> list) {
        super(list);
    }

    private void showFilledStar(DefaultChannelViewHolder holder) {
        holder.ivFavorite.setImageResource(R.drawable.ic_star);
    }


    private void showBorderStar(DefaultChannelViewHolder holder) {
        holder.ivFavorite.setImageResource(R.drawable.ic_star_border);
    }

    @Override
    public BaseChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates to the public createChannelViewHolder, so both paths build the same holder
        // type.
        return createChannelViewHolder(parent, viewType);
    }

    @Override
    void bindChannel(BaseChannelViewHolder baseHolder, Channel channel) {
        // Favorite channels get the filled star and all others the outlined one. The image is set
        // on every bind because holders are recycled.
        if(channel.isFavorite()) {
            // The cast expects a holder made by createChannelViewHolder; any other holder type
            // throws ClassCastException.
            showFilledStar((DefaultChannelViewHolder) baseHolder);
        } else {
            showBorderStar((DefaultChannelViewHolder) baseHolder);
        }
        bindProgress(baseHolder, channel);
    }

    public BaseChannelViewHolder createChannelViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item_default_channel, parent, false);
        return new DefaultChannelViewHolder( view );
    }

    static class DefaultChannelViewHolder extends BaseChannelViewHolder{

        public DefaultChannelViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, and a null listener makes the tap do
                    // nothing.
                    if (clickListener != null) {
                        // The position is looked up at tap time, so it follows later inserts and
                        // removals; it can be RecyclerView.NO_POSITION while the row is being
                        // removed.
                        clickListener.onItemClick(itemView, getAdapterPosition());
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemLongClick(itemView, getAdapterPosition());
                    }

                    // Returning true consumes the long press even with no listener, so no ordinary
                    // click follows it.
                    return true;
                }
            });

            // The star has its own click handler, so a tap on it goes to onFavoriteClick and not
            // to the row's onItemClick.
            ivFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onFavoriteClick(itemView, getAdapterPosition());
                    }
                }
            });
        }
    }
}
