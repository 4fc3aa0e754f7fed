/*
 * Connects BaseMainActivity's view fields and button handlers to the inflated layout when
 * ButterKnife binds the activity, and clears the fields again on unbind. bind looks up each view
 * by id in the source and stores it on the target. Where the field is declared narrower than View,
 * the view is first cast to that type. Buttons get a debounced click listener that calls the
 * target's handler. Every button except the favorite one also gets a touch listener that forwards
 * to onPlayerUiButtonTouch. unbind nulls each field that bind set, while the listeners stay
 * attached to the views.
 */
package com.lorranix.hlstv.ui.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lorranix.hlstv.ui.view.ChannelMenu;
import com.lorranix.hlstv.ui.view.media.NgVideoView;

import net.maximuma.iptv.R;

/**
 * Typed on T so the listeners can call the package-private handlers on any BaseMainActivity
 * subclass instance.
 */
public class BaseMainActivity$$ViewBinder<T extends BaseMainActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup goes through findRequiredView, which fails with the given description when the id
   * is absent. A layout missing any of these ids therefore stops binding at that view, and later
   * fields stay unset.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.screen, "field 'screen'");
    target.screen = view;
    view = finder.findRequiredView(source, R.id.shutter, "field 'shutterView'");
    target.shutterView = view;
    view = finder.findRequiredView(source, R.id.choose_channel_message, "field 'shutterViewMessage'");
    // castView converts the found view to the field's declared type. The description names the
    // field in the error if the view is of the wrong class.
    target.shutterViewMessage = finder.castView(view, R.id.choose_channel_message, "field 'shutterViewMessage'");
    view = finder.findRequiredView(source, R.id.video_view, "field 'mVideoView'");
    target.mVideoView = finder.castView(view, R.id.video_view, "field 'mVideoView'");
    view = finder.findRequiredView(source, R.id.channel_overlay, "field 'channelOverlayPanel'");
    target.channelOverlayPanel = view;
    view = finder.findRequiredView(source, R.id.channel_overlay_title, "field 'tvChannelTitle'");
    target.tvChannelTitle = finder.castView(view, R.id.channel_overlay_title, "field 'tvChannelTitle'");
    view = finder.findRequiredView(source, R.id.channel_overlay_picture, "field 'ivChannelPicture'");
    target.ivChannelPicture = finder.castView(view, R.id.channel_overlay_picture, "field 'ivChannelPicture'");
    view = finder.findRequiredView(source, R.id.verticalbar, "field 'mVerticalBar'");
    target.mVerticalBar = view;
    view = finder.findRequiredView(source, R.id.verticalbar_progress, "field 'mVerticalBarProgress'");
    target.mVerticalBarProgress = view;
    view = finder.findRequiredView(source, R.id.player_overlay_verticalbar_info, "field 'playerOverlayInfo'");
    target.playerOverlayInfo = finder.castView(view, R.id.player_overlay_verticalbar_info, "field 'playerOverlayInfo'");
    view = finder.findRequiredView(source, R.id.verticalbar_icon, "field 'icon'");
    target.icon = finder.castView(view, R.id.verticalbar_icon, "field 'icon'");
    view = finder.findRequiredView(source, R.id.player_overlay_textinfo, "field 'mInfo'");
    target.mInfo = finder.castView(view, R.id.player_overlay_textinfo, "field 'mInfo'");
    view = finder.findRequiredView(source, R.id.top_panel, "field 'topPanel'");
    target.topPanel = finder.castView(view, R.id.top_panel, "field 'topPanel'");
    view = finder.findRequiredView(source, R.id.bottom_panel, "field 'bottomPanel'");
    target.bottomPanel = finder.castView(view, R.id.bottom_panel, "field 'bottomPanel'");
    view = finder.findRequiredView(source, R.id.next_previous_buttons_layout, "field 'nextPrevButtonsLayout'");
    target.nextPrevButtonsLayout = finder.castView(view, R.id.next_previous_buttons_layout, "field 'nextPrevButtonsLayout'");
    // One view serves a field and two handlers, so the description lists all three for the error
    // message.
    view = finder.findRequiredView(source, R.id.player_ib_drawer_arrow, "field 'ibChannelMenu', method 'onMenuButtonClick', and method 'onPlayerUiButtonTouch'");
    target.ibChannelMenu = finder.castView(view, R.id.player_ib_drawer_arrow, "field 'ibChannelMenu'");
    // ButterKnife's debouncing listener drops repeat clicks that arrive before the previous
    // click's handling is done, so a double tap runs the handler once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onMenuButtonClick();
        }
      });
    // The touch result is the target's own. onPlayerUiButtonTouch returns false, so the event goes
    // on to the click listener and both run for one tap.
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override public boolean onTouch(View p0, MotionEvent p1) {
          return target.onPlayerUiButtonTouch(p0, p1);
        }
      });
    view = finder.findRequiredView(source, R.id.player_ib_settings, "field 'ibSettings', method 'onSettingsClick', and method 'onPlayerUiButtonTouch'");
    target.ibSettings = finder.castView(view, R.id.player_ib_settings, "field 'ibSettings'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onSettingsClick();
        }
      });
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override public boolean onTouch(View p0, MotionEvent p1) {
          return target.onPlayerUiButtonTouch(p0, p1);
        }
      });
    view = finder.findRequiredView(source, R.id.player_ib_aspect, "field 'ibAspect', method 'onAspectClick', and method 'onPlayerUiButtonTouch'");
    target.ibAspect = finder.castView(view, R.id.player_ib_aspect, "field 'ibAspect'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onAspectClick();
        }
      });
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override public boolean onTouch(View p0, MotionEvent p1) {
          return target.onPlayerUiButtonTouch(p0, p1);
        }
      });
    // The favorite button gets only a click listener, so there is no press tint and no hide-timer
    // restart from onPlayerUiButtonTouch. onFavoritesClick restarts the timer itself.
    view = finder.findRequiredView(source, R.id.player_ib_favorite, "field 'ibFavorite' and method 'onFavoritesClick'");
    target.ibFavorite = finder.castView(view, R.id.player_ib_favorite, "field 'ibFavorite'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onFavoritesClick();
        }
      });
    view = finder.findRequiredView(source, R.id.player_ib_lock, "field 'ibLock', method 'onLockClick', and method 'onPlayerUiButtonTouch'");
    target.ibLock = finder.castView(view, R.id.player_ib_lock, "field 'ibLock'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onLockClick();
        }
      });
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override public boolean onTouch(View p0, MotionEvent p1) {
          return target.onPlayerUiButtonTouch(p0, p1);
        }
      });
    view = finder.findRequiredView(source, R.id.player_current_program_title, "field 'tvCurrentProgram'");
    target.tvCurrentProgram = finder.castView(view, R.id.player_current_program_title, "field 'tvCurrentProgram'");
    view = finder.findRequiredView(source, R.id.player_current_channel_title, "field 'tvCurrentChannel'");
    target.tvCurrentChannel = finder.castView(view, R.id.player_current_channel_title, "field 'tvCurrentChannel'");
    view = finder.findRequiredView(source, R.id.player_volume_control, "field 'sbVolumeControl'");
    target.sbVolumeControl = finder.castView(view, R.id.player_volume_control, "field 'sbVolumeControl'");
    view = finder.findRequiredView(source, R.id.channel_menu_layout, "field 'channelMenu'");
    target.channelMenu = finder.castView(view, R.id.channel_menu_layout, "field 'channelMenu'");
    // Previous, next and exit are not stored in fields; only their listeners are attached.
    view = finder.findRequiredView(source, R.id.player_ib_previous, "method 'prevButtonClicked' and method 'onPlayerUiButtonTouch'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.prevButtonClicked();
        }
      });
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override public boolean onTouch(View p0, MotionEvent p1) {
          return target.onPlayerUiButtonTouch(p0, p1);
        }
      });
    view = finder.findRequiredView(source, R.id.player_ib_next, "method 'nextButtonClicked' and method 'onPlayerUiButtonTouch'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.nextButtonClicked();
        }
      });
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override public boolean onTouch(View p0, MotionEvent p1) {
          return target.onPlayerUiButtonTouch(p0, p1);
        }
      });
    view = finder.findRequiredView(source, R.id.player_ib_exit, "method 'exitButtonClicked' and method 'onPlayerUiButtonTouch'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.exitButtonClicked();
        }
      });
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override public boolean onTouch(View p0, MotionEvent p1) {
          return target.onPlayerUiButtonTouch(p0, p1);
        }
      });
  }

  /**
   * Clears the same fields bind set, so the activity holds no view references after unbind. The
   * listeners set in bind are not removed.
   */
  @Override public void unbind(T target) {
    target.screen = null;
    target.shutterView = null;
    target.shutterViewMessage = null;
    target.mVideoView = null;
    target.channelOverlayPanel = null;
    target.tvChannelTitle = null;
    target.ivChannelPicture = null;
    target.mVerticalBar = null;
    target.mVerticalBarProgress = null;
    target.playerOverlayInfo = null;
    target.icon = null;
    target.mInfo = null;
    target.topPanel = null;
    target.bottomPanel = null;
    target.nextPrevButtonsLayout = null;
    target.ibChannelMenu = null;
    target.ibSettings = null;
    target.ibAspect = null;
    target.ibFavorite = null;
    target.ibLock = null;
    target.tvCurrentProgram = null;
    target.tvCurrentChannel = null;
    target.sbVolumeControl = null;
    target.channelMenu = null;
  }
}
