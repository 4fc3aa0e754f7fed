/*
 * Extends the base holder binder. bind first fills the fourteen shared fields and then looks up
 * the required locked overlay; unbind clears the shared fields and then the overlay.
 */
package com.lorranix.hlstv.ui.adapter;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import net.maximuma.iptv.R;

public class ChannelLockedAdapter$ChannelLockedViewHolder$$ViewBinder<T extends ChannelLockedAdapter.ChannelLockedViewHolder> extends BaseChannelAdapter$BaseChannelViewHolder$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.card_item_locked_overlay, "field 'lockedOverlay'");
    target.lockedOverlay = finder.castView(view, R.id.card_item_locked_overlay, "field 'lockedOverlay'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.lockedOverlay = null;
  }
}
