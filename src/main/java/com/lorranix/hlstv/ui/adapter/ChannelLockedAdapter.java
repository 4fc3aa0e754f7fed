/*
 * Concrete channel adapter that inflates locked-channel cards. On every bind it narrows the
 * title's right margin and shows or hides the lock overlay according to
 * AppPrefs.isPasswordEntered. Item clicks and long clicks are forwarded to the shared static click
 * listener together with the holder's adapter position.
 */
package com.lorranix.hlstv.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lorranix.hlstv.model.Channel;
import com.lorranix.hlstv.settings.AppPrefs;
import com.lorranix.hlstv.util.AndroidUtils;

import java.util.ArrayList;

import net.maximuma.iptv.R;

/**
 * Channel list whose cards have no favorite icon and carry a locked overlay, shown unless AppPrefs
 * reports isPasswordEntered.
 */
public class ChannelLockedAdapter extends BaseChannelAdapter {

    public ChannelLockedAdapter(ArrayList<Channel> arrayList) {
        super(arrayList);
    }

    @Override
    void bindChannel(BaseChannelViewHolder holder, Channel channel) {
        // The margin is reapplied on every bind, with 3 dp converted to pixels for the card's
        // density.
        setTitleMargin(holder);
        // The password state is read on each bind, so cards already on screen change only when
        // they are rebound.
        if (!AppPrefs.getInstance().isPasswordEntered()) {
            showOverlay((ChannelLockedViewHolder) holder);
        } else {
            hideOverlay((ChannelLockedViewHolder) holder);
        }
    }

    @Override
    public BaseChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createLockedViewHolder(viewGroup, i);
    }

    private void showOverlay(ChannelLockedViewHolder holder) {
        holder.lockedOverlay.setVisibility(View.VISIBLE);
    }

    private void hideOverlay(ChannelLockedViewHolder holder) {
        // GONE rather than INVISIBLE, so the overlay takes no layout space once unlocked.
        holder.lockedOverlay.setVisibility(View.GONE);
    }

    private void setTitleMargin(BaseChannelViewHolder holder) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.tvTitle.getLayoutParams();
        lp.rightMargin = (int) AndroidUtils.dpToPx(holder.tvTitle.getContext(), 3);
        holder.tvTitle.setLayoutParams(lp);
    }

    public BaseChannelAdapter.BaseChannelViewHolder createLockedViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_item_locked_channel, parent, false);
        return new ChannelLockedViewHolder(v);
    }

    static class ChannelLockedViewHolder extends BaseChannelViewHolder {
        @Bind(R.id.card_item_locked_overlay)
        FrameLayout lockedOverlay;

        public ChannelLockedViewHolder(final View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            ((ViewGroup) ivFavorite.getParent()).removeView(ivFavorite);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be NO_POSITION (-1) if the item left the adapter
                    // before the click is handled; the listener receives that value unchanged.
                    if (clickListener != null) clickListener.onItemClick(itemView, getAdapterPosition());
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (clickListener != null) clickListener.onItemLongClick(itemView, getAdapterPosition());
                    // Returning true consumes the long press, so no normal click follows it.
                    return true;
                }
            });
        }
    }
}
