/*
 * Connects the menu's view fields to the children of its inflated layout and forwards clicks on
 * four of those views to the menu's handlers. bind looks up each id in source through the Finder,
 * casts the view into the matching field and, for the two picker arrows, the search button and the
 * back arrow, registers a debouncing click listener that calls the target's method. unbind nulls
 * every field that bind set. bind has to run before any code reads those fields, and
 * ChannelMenu.initView calls ButterKnife.bind right after inflating the layout.
 */
package com.lorranix.hlstv.ui.view;

import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.wefika.horizontalpicker.HorizontalPicker;

import io.codetail.widget.RevealFrameLayout;

import net.maximuma.iptv.R;

public class ChannelMenu$$ViewBinder<T extends ChannelMenu> implements ButterKnife.ViewBinder<T> {
  /**
   * The quoted descriptions appear only in the error the Finder raises when a required id is
   * missing or the view has the wrong type, so bind stops at the first absent view rather than
   * leaving that field null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.channel_layout_channels_list, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.channel_layout_channels_list, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.picker, "field 'picker'");
    target.picker = finder.castView(view, R.id.picker, "field 'picker'");
    view = finder.findRequiredView(source, R.id.picker_left_arrow, "field 'leftArrow' and method 'onLeftArrowClick'");
    target.leftArrow = finder.castView(view, R.id.picker_left_arrow, "field 'leftArrow'");
    // The anonymous listener captures target, so clicks still reach the menu's handler after
    // unbind has nulled the fields.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onLeftArrowClick();
      }
    });
    view = finder.findRequiredView(source, R.id.picker_right_arrow, "field 'rightArrow' and method 'onRightArrowClick'");
    target.rightArrow = finder.castView(view, R.id.picker_right_arrow, "field 'rightArrow'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onRightArrowClick();
      }
    });
    view = finder.findRequiredView(source, R.id.channel_layout_header, "field 'header'");
    target.header = finder.castView(view, R.id.channel_layout_header, "field 'header'");
    view = finder.findRequiredView(source, R.id.channel_layout_search_button, "field 'btnSearch' and method 'onSearchClick'");
    target.btnSearch = finder.castView(view, R.id.channel_layout_search_button, "field 'btnSearch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onSearchClick();
      }
    });
    view = finder.findRequiredView(source, R.id.channel_layout_back_arrow, "field 'btnBack' and method 'onBackClick'");
    target.btnBack = finder.castView(view, R.id.channel_layout_back_arrow, "field 'btnBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onBackClick();
      }
    });
    view = finder.findRequiredView(source, R.id.channel_layout_search_layout, "field 'searchLayout'");
    target.searchLayout = finder.castView(view, R.id.channel_layout_search_layout, "field 'searchLayout'");
    view = finder.findRequiredView(source, R.id.channel_layout_search_view, "field 'searchView'");
    target.searchView = finder.castView(view, R.id.channel_layout_search_view, "field 'searchView'");
    view = finder.findRequiredView(source, R.id.channel_layout_reveal_layout, "field 'revealLayout'");
    target.revealLayout = finder.castView(view, R.id.channel_layout_reveal_layout, "field 'revealLayout'");
  }

  /**
   * Only the fields are cleared here; the click listeners attached in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.picker = null;
    target.leftArrow = null;
    target.rightArrow = null;
    target.header = null;
    target.btnSearch = null;
    target.btnBack = null;
    target.searchLayout = null;
    target.searchView = null;
    target.revealLayout = null;
  }
}
