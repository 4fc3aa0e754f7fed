/*
 * Binds the fourteen view fields of a BaseChannelViewHolder to views in the item layout and
 * releases them again. bind looks up each id in the source through the Finder with a required
 * lookup, then casts the view to the field's type. It passes a field description so that a failed
 * lookup or cast can name the field. unbind sets the same fields back to null. The binder is
 * generic in the holder type, so the locked-channel binder can extend it and add its own field
 * after calling super.
 */
package com.lorranix.hlstv.ui.adapter;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.maximuma.iptv.R;

public class BaseChannelAdapter$BaseChannelViewHolder$$ViewBinder<T extends BaseChannelAdapter.BaseChannelViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each pair finds a view by id in source and casts it to the field's declared type. The layout
   * must therefore contain every one of these ids, each with a matching view class.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.channel_item_card_view, "field 'cardView'");
    target.cardView = finder.castView(view, R.id.channel_item_card_view, "field 'cardView'");
    view = finder.findRequiredView(source, R.id.text_view_channel_title, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.text_view_channel_title, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.text_view_channel_current_program, "field 'tvCurrentProgram'");
    target.tvCurrentProgram = finder.castView(view, R.id.text_view_channel_current_program, "field 'tvCurrentProgram'");
    view = finder.findRequiredView(source, R.id.text_view_channel_current_program_category, "field 'tvCurrentProgramCategory'");
    target.tvCurrentProgramCategory = finder.castView(view, R.id.text_view_channel_current_program_category, "field 'tvCurrentProgramCategory'");
    view = finder.findRequiredView(source, R.id.text_view_channel_next_program_category, "field 'tvNextProgramCategory'");
    target.tvNextProgramCategory = finder.castView(view, R.id.text_view_channel_next_program_category, "field 'tvNextProgramCategory'");
    view = finder.findRequiredView(source, R.id.text_view_channel_current_program_begin, "field 'tvCurrentProgramBegin'");
    target.tvCurrentProgramBegin = finder.castView(view, R.id.text_view_channel_current_program_begin, "field 'tvCurrentProgramBegin'");
    view = finder.findRequiredView(source, R.id.text_view_channel_current_program_end, "field 'tvCurrentProgramEnd'");
    target.tvCurrentProgramEnd = finder.castView(view, R.id.text_view_channel_current_program_end, "field 'tvCurrentProgramEnd'");
    view = finder.findRequiredView(source, R.id.text_view_channel_next_program, "field 'tvNextProgram'");
    target.tvNextProgram = finder.castView(view, R.id.text_view_channel_next_program, "field 'tvNextProgram'");
    view = finder.findRequiredView(source, R.id.text_view_channel_next_program_counter, "field 'tvNextProgramCounter'");
    target.tvNextProgramCounter = finder.castView(view, R.id.text_view_channel_next_program_counter, "field 'tvNextProgramCounter'");
    view = finder.findRequiredView(source, R.id.image_view_channel_picture, "field 'ivPicture'");
    target.ivPicture = finder.castView(view, R.id.image_view_channel_picture, "field 'ivPicture'");
    // ivNext and ivTimerCircle are the two images that bindProgress shows or hides together with
    // the next program.
    view = finder.findRequiredView(source, R.id.image_next, "field 'ivNext'");
    target.ivNext = finder.castView(view, R.id.image_next, "field 'ivNext'");
    view = finder.findRequiredView(source, R.id.image_timer_circle, "field 'ivTimerCircle'");
    target.ivTimerCircle = finder.castView(view, R.id.image_timer_circle, "field 'ivTimerCircle'");
    view = finder.findRequiredView(source, R.id.seekBar_channel_current_program_progress, "field 'seekBarProgress'");
    target.seekBarProgress = finder.castView(view, R.id.seekBar_channel_current_program_progress, "field 'seekBarProgress'");
    // ivFavorite is bound even for locked cards, which detach it from its parent only after
    // binding has completed.
    view = finder.findRequiredView(source, R.id.image_favorite, "field 'ivFavorite'");
    target.ivFavorite = finder.castView(view, R.id.image_favorite, "field 'ivFavorite'");
  }

  /**
   * Clears exactly the fields that bind set, in the same order, so after unbind no holder field
   * refers to a view.
   */
  @Override public void unbind(T target) {
    target.cardView = null;
    target.tvTitle = null;
    target.tvCurrentProgram = null;
    target.tvCurrentProgramCategory = null;
    target.tvNextProgramCategory = null;
    target.tvCurrentProgramBegin = null;
    target.tvCurrentProgramEnd = null;
    target.tvNextProgram = null;
    target.tvNextProgramCounter = null;
    target.ivPicture = null;
    target.ivNext = null;
    target.ivTimerCircle = null;
    target.seekBarProgress = null;
    target.ivFavorite = null;
  }
}
