/*
 * Shared RecyclerView adapter behind the channel lists. It filters channels by name, diffs the
 * filtered list into place, and binds each card's title, logo, program info and side colors before
 * passing the holder to the subclass's bindChannel. Each card is identified by its channel's
 * hashCode stored as the card tag. The focus listener and bind compare that tag with currentTag to
 * choose current, focused or default colors. A partial bind carrying a ChannelAdapterPlaceholder
 * payload refreshes only program progress.
 */
package com.lorranix.hlstv.ui.adapter;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.lorranix.hlstv.HlsIptvApplication;
import com.lorranix.hlstv.model.Channel;
import com.lorranix.hlstv.model.Program;
import com.lorranix.hlstv.ui.diff.ChannelDiffCallback;
import com.lorranix.hlstv.util.AppUtils;
import com.lorranix.hlstv.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import net.maximuma.iptv.R;

/**
 * Base for channel lists. It keeps a lowercase name filter, tracks the current channel by hash
 * code, and binds title, picture, program progress and side colors; subclasses add their own part
 * in bindChannel.
 */
public abstract class BaseChannelAdapter extends ArrayRecyclerAdapter<Channel, BaseChannelAdapter.BaseChannelViewHolder> {
    /**
     * Stored already trimmed and lowercased by setFilter. The empty string means no filter, since
     * every name contains it.
     */
    private String filterText = "";
    /**
     * The four side colors are read from application resources once per adapter, when the adapter
     * is created.
     */
    private int lightColor = HlsIptvApplication.getInstance().getResources().getColor(R.color.channel_list_light_side);
    private int darkColor = HlsIptvApplication.getInstance().getResources().getColor(R.color.channel_list_dark_side);
    private int focusedColor = HlsIptvApplication.getInstance().getResources().getColor(R.color.channel_list_focused_item);
    private int currentColor = HlsIptvApplication.getInstance().getResources().getColor(R.color.channel_list_current_item);

    /**
     * hashCode of the current channel, or null when there is none; it is compared with each card's
     * tag.
     */
    private Integer currentTag;
    /**
     * Static, so the last listener set on any adapter instance is the one that every holder calls.
     */
    static ChannelClickListener clickListener;
    /**
     * Consumes every touch, so the progress bar only displays progress and cannot be dragged.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    BaseChannelAdapter(ArrayList<Channel> arrayList) {
        super(arrayList);
    }

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                applyFocusedColors(v);
            } else {
                // On focus loss the card whose tag equals currentTag keeps the current colors;
                // every other card returns to the defaults.
                if (currentTag == null || !currentTag.equals(v.getTag())) {
                    applyDefaultColors(v);
                } else {
                    applyCurrentColors(v);
                }
            }
        }
    };

    private void setSideColors(View view, int leftColor, int rightColor) {
        view.findViewById(R.id.card_item_left_side).setBackgroundColor(leftColor);
        view.findViewById(R.id.card_item_right_side).setBackgroundColor(rightColor);
    }

    /**
     * Keeps the input order and uses a case-insensitive substring test. For example, filter "news"
     * keeps "BBC News" because its lowercase form contains "news".
     */
    private ArrayList<Channel> filterChannels(ArrayList<Channel> channels) {
        ArrayList<Channel> result = new ArrayList<>();
        for (Channel ch : channels) {
            if (ch.getName().toLowerCase().contains(filterText)) {
                result.add(ch);
            }
        }
        return result;
    }

    public void applyDefaultColors(View view) {
        setSideColors(view, lightColor, darkColor);
    }

    /**
     * Only updates currentTag and redraws nothing, so colors change on the next bind or focus
     * change.
     */
    public void setCurrentChannel(Channel ch) {
        if (ch != null) {
            currentTag = ch.hashCode();
        } else {
            currentTag = null;
        }
    }

    public static interface ChannelClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

        void onFavoriteClick(View view, int position);
    }

    abstract void bindChannel(BaseChannelAdapter.BaseChannelViewHolder holder, Channel position);

    /**
     * A channel with number 7 gets id 7; a channel whose getNumber is null uses its hashCode
     * instead.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getNumber() != null ? getItem(position).getNumber() : getItem(position).hashCode();
    }

    public void setClickListener(ChannelClickListener listener) {
        clickListener = listener;
    }

    /**
     * A null filter clears filtering. The new filter takes effect only on the next setChannels
     * call, and items already shown are not refiltered.
     */
    public void setFilter(String filter) {
        if (filter != null) {
            filterText = filter.trim().toLowerCase();
        } else {
            filterText = "";
        }
    }

    /**
     * Filters the full list and diffs it against the shown items. It then requests a rebind of
     * every remaining row, so highlighting and progress follow the new filter and the current time
     * even for rows the diff judged unchanged.
     */
    public void setChannels(ArrayList<Channel> channels) {
        ArrayList<Channel> filtered = filterChannels(channels);
        updateItems(filtered);
        if (getItemCount() != 0) {
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    /**
     * Clears the tag, logo and colors so a recycled card does not carry the previous channel's
     * image or current-channel highlight.
     */
    @Override
    public void onViewRecycled(BaseChannelViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.cardView.getTag() != null) {
            holder.cardView.setTag(null);
        }
        holder.ivPicture.setImageDrawable(null);
        applyDefaultColors(holder.cardView);
    }

    @Override
    public void onBindViewHolder(BaseChannelAdapter.BaseChannelViewHolder holder, int position) {
        Channel channel = getItems().get(position);
        // The tag must be set before the focus listener and the current-color check below, because
        // both compare it with currentTag.
        holder.cardView.setTag(channel.hashCode());
        holder.cardView.setOnFocusChangeListener(focusListener);
        holder.seekBarProgress.setOnTouchListener(touchListener);

        // With a filter, the uppercased name, the filter and the accent color go to highlightText;
        // without one, the plain uppercased name is shown.
        if (hasFilter()) {
            DialogUtils.highlightText(holder.tvTitle.getContext(), holder.tvTitle,
                    channel.getName().toUpperCase(), getFilter(),
                    holder.tvTitle.getContext().getResources().getColor(R.color.color_accent));
        } else {
            holder.tvTitle.setText(channel.getName().toUpperCase());
        }
        // The channel icon is shown as a placeholder while the logo loads.
        Picasso.with(holder.ivPicture.getContext()).load(channel.getLogoUrl()).placeholder(R.drawable.ic_channel).into(holder.ivPicture);

        holder.itemView.setFocusable(true);

        bindProgress(holder, channel);

        // Only the current channel's card is recolored here; other cards keep whatever colors they
        // already have.
        if (currentTag != null && currentTag.equals(holder.cardView.getTag())) {
            applyCurrentColors(holder.cardView);
        }

        bindChannel(holder, channel);
    }

    /**
     * With no payloads the full bind runs. With payloads, only ChannelAdapterPlaceholder entries
     * refresh progress, and other payload types are ignored.
     */
    @Override
    public void onBindViewHolder(BaseChannelViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof ChannelAdapterPlaceholder) {
                    bindProgress(holder, getItems().get(position));
                }
            }
        }
    }

    public void applyCurrentColors(View view) {
        setSideColors(view, currentColor, currentColor);
    }

    public void applyFocusedColors(View view) {
        setSideColors(view, focusedColor, focusedColor);
    }

    /**
     * The diff is calculated before the backing list changes, because the callback holds that same
     * live list. The updates are dispatched only after the list holds the new items, so rebinds
     * read the new positions.
     */
    public void updateItems(ArrayList<Channel> channels) {
        ChannelDiffCallback cb = new ChannelDiffCallback(getItems(), channels);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(cb);
        getItems().clear();
        getItems().addAll(channels);
        result.dispatchUpdatesTo(this);
    }

    /**
     * Hides the bar and blanks the texts so a reused card does not show another channel's program.
     */
    void clearProgress(BaseChannelViewHolder holder) {
        holder.seekBarProgress.setVisibility(View.INVISIBLE);
        holder.tvCurrentProgram.setText(null);
        holder.tvCurrentProgramCategory.setText(null);
        holder.tvCurrentProgramBegin.setText(null);
        holder.tvCurrentProgramEnd.setText(null);
    }

    void clearNextProgram(BaseChannelViewHolder holder) {
        holder.ivNext.setVisibility(View.INVISIBLE);
        holder.ivTimerCircle.setVisibility(View.INVISIBLE);
        holder.tvNextProgram.setText(null);
        holder.tvNextProgramCategory.setText(null);
        holder.tvNextProgramCounter.setText(null);
    }

    void bindProgress(BaseChannelViewHolder holder, Channel channel) {
        Program currentProgram = channel.getCurrentProgram();
        Program nextProgram = channel.getNextProgram();

        if (currentProgram != null) {
            holder.tvCurrentProgram.setText(currentProgram.getTitle());
            holder.seekBarProgress.setVisibility(View.VISIBLE);
            holder.tvCurrentProgramCategory.setText(currentProgram.getCategory());
            holder.tvCurrentProgramBegin.setText(AppUtils.formatTime(currentProgram.getStartAt()));
            holder.tvCurrentProgramEnd.setText(AppUtils.formatTime(currentProgram.getStopAt()));
            // All times are in seconds, since the current time is divided by 1000. For example,
            // start 1000, stop 4600 and now 2800 give (1800 / 3600) × 100 = 50.
            holder.seekBarProgress.setProgress((int) (((System.currentTimeMillis() / 1000d) - currentProgram.getStartAt())
                    / (currentProgram.getStopAt() - currentProgram.getStartAt())
                    * 100d));
        } else {
            clearProgress(holder);
        }
        if (nextProgram != null) {
            holder.ivNext.setVisibility(View.VISIBLE);
            holder.ivTimerCircle.setVisibility(View.VISIBLE);
            holder.tvNextProgram.setText(nextProgram.getTitle());
            holder.tvNextProgramCategory.setText(nextProgram.getCategory());
            // The counter is the next program's start minus now, in seconds. For example, start
            // 5000 and now 4400 pass 600 to formatDuration.
            holder.tvNextProgramCounter.setText(HlsIptvApplication.getInstance().getString(R.string.time_remaining,
                    AppUtils.formatDuration(nextProgram.getStartAt() - System.currentTimeMillis() / 1000)));
        } else {
            clearNextProgram(holder);
        }
    }

    public boolean hasFilter() {
        return filterText != null && !filterText.isEmpty();
    }

    String getFilter() {
        return filterText;
    }


    /**
     * Its fields are filled by ButterKnife.bind in the constructor and read directly by this
     * adapter and its subclasses.
     */
    static class BaseChannelViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.channel_item_card_view)
        CardView cardView;
        @Bind(R.id.text_view_channel_title)
        TextView tvTitle;
        @Bind(R.id.text_view_channel_current_program)
        TextView tvCurrentProgram;
        @Bind(R.id.text_view_channel_current_program_category)
        TextView tvCurrentProgramCategory;
        @Bind(R.id.text_view_channel_next_program_category)
        TextView tvNextProgramCategory;
        @Bind(R.id.text_view_channel_current_program_begin)
        TextView tvCurrentProgramBegin;
        @Bind(R.id.text_view_channel_current_program_end)
        TextView tvCurrentProgramEnd;
        @Bind(R.id.text_view_channel_next_program)
        TextView tvNextProgram;
        @Bind(R.id.text_view_channel_next_program_counter)
        TextView tvNextProgramCounter;
        @Bind(R.id.image_view_channel_picture)
        ImageView ivPicture;
        @Bind(R.id.image_next)
        ImageView ivNext;
        @Bind(R.id.image_timer_circle)
        ImageView ivTimerCircle;
        @Bind(R.id.seekBar_channel_current_program_progress)
        SeekBar seekBarProgress;
        @Bind(R.id.image_favorite)
        ImageView ivFavorite;

        public BaseChannelViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
