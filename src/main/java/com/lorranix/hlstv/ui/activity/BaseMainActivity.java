/*
 * Runs the full-screen player: it shows the channel list, playback, overlays and dialogs that a
 * PlaylistLoader requests through the ChannelListView callbacks. It also turns buttons, remote
 * keys and screen gestures into calls back on that loader. onCreate binds the views, lets the
 * subclass run initPlayback, then creates and attaches the loader. setupPlayer must run after
 * that: it wires listeners, reads audio levels and starts loading the playlist. All timed UI work
 * goes through one main-thread handler keyed by message codes, and onStop and onDestroy clear it:
 * auto-hiding the control panels, fading overlays, the one-minute program refresh and reapplying
 * system UI flags. Touch, volume and brightness state live in fields shared by the gesture
 * listener, the volume observer and the lifecycle methods.
 */
package com.lorranix.hlstv.ui.activity;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.squareup.picasso.Picasso;
import com.lorranix.hlstv.model.Channel;
import com.lorranix.hlstv.model.Program;
import com.lorranix.hlstv.presenter.ChannelListContract;
import com.lorranix.hlstv.presenter.PlaylistLoader;
import com.lorranix.hlstv.settings.AppPrefs;
import com.lorranix.hlstv.ui.view.ChannelMenu;
import com.lorranix.hlstv.ui.view.media.NgVideoView;
import com.lorranix.hlstv.util.AndroidUtils;
import com.lorranix.hlstv.util.AppUtils;
import com.lorranix.hlstv.util.DialogUtils;
import com.lorranix.hlstv.util.WriteSettingsPrompt;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collection;

import video.stream.player.core.api.MediaPlayer;

import net.maximuma.iptv.R;

public abstract class BaseMainActivity extends AppCompatActivity implements ChannelListContract.ChannelListView {

    /**
     * One cookie store for the whole process that accepts every cookie. setupPlayer installs it as
     * the default CookieHandler before the playlist loads, so requests using the default java.net
     * handler share cookies across activity instances.
     */
    private static final CookieManager cookieManager;

    static {
        // Lets AppCompat views load vector drawables from resources. It runs once when the class
        // loads, before any instance inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    }

    /**
     * The view fields below are package-private so the binder can assign them during
     * ButterKnife.bind in onCreate. They are null before that and again after ButterKnife.unbind
     * in onDestroy.
     */
    @Bind(R.id.screen)
    View screen;
    @Bind(R.id.shutter)
    View shutterView;
    @Bind(R.id.choose_channel_message)
    TextView shutterViewMessage;
    @Bind(R.id.video_view)
    NgVideoView mVideoView;
    @Bind(R.id.channel_overlay)
    View channelOverlayPanel;
    @Bind(R.id.channel_overlay_title)
    TextView tvChannelTitle;
    @Bind(R.id.channel_overlay_picture)
    ImageView ivChannelPicture;
    @Bind(R.id.verticalbar)
    View mVerticalBar;
    @Bind(R.id.verticalbar_progress)
    View mVerticalBarProgress;
    @Bind(R.id.player_overlay_verticalbar_info)
    LinearLayout playerOverlayInfo;
    @Bind(R.id.verticalbar_icon)
    ImageView icon;
    @Bind(R.id.player_overlay_textinfo)
    TextView mInfo;
    @Bind(R.id.top_panel)
    RelativeLayout topPanel;
    @Bind(R.id.bottom_panel)
    RelativeLayout bottomPanel;
    @Bind(R.id.next_previous_buttons_layout)
    RelativeLayout nextPrevButtonsLayout;
    @Bind(R.id.player_ib_drawer_arrow)
    ImageButton ibChannelMenu;
    @Bind(R.id.player_ib_settings)
    ImageButton ibSettings;
    @Bind(R.id.player_ib_aspect)
    ImageButton ibAspect;
    @Bind(R.id.player_ib_favorite)
    ImageButton ibFavorite;
    @Bind(R.id.player_ib_lock)
    ImageButton ibLock;
    @Bind(R.id.player_current_program_title)
    TextView tvCurrentProgram;
    @Bind(R.id.player_current_channel_title)
    TextView tvCurrentChannel;
    @Bind(R.id.player_volume_control)
    SeekBar sbVolumeControl;
    @Bind(R.id.channel_menu_layout)
    ChannelMenu channelMenu;
    /**
     * Every delayed UI action is a message on this main-looper handler, so a pending action can be
     * cancelled or restarted by its code with removeMessages. handleMessage returns true for every
     * code, including unknown ones.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case UI_HIDE_CONTROLS:
                    // Toggles rather than hides: if the panels are hidden when the message fires,
                    // they are shown instead. The touch handler relies on this, posting the same
                    // code after a short tap to bring the controls up.
                    toggleControls();
                    break;
                case OVERLAY_OFF:
                    hideOverlayInfo();
                    break;
                case REFRESH_CHANNELS:
                    refreshChannelMenu();
                    // The refresh re-posts itself every 60000 ms, so one send starts an endless
                    // loop. refreshView and onStart start it, and only removeMessages or
                    // removeCallbacksAndMessages end it.
                    uiHandler.sendEmptyMessageDelayed(REFRESH_CHANNELS, 60000);
                    break;
                case UI_SYSTEM_VISIBILITY:
                    applySystemUiFlags();
                    break;
            }
            return true;
        }
    });
    /**
     * Message codes must stay distinct (1, 2, 3 and 5 here), because removeMessages cancels by
     * code.
     */
    private static final int UI_HIDE_CONTROLS = 3;
    private static final int UI_SYSTEM_VISIBILITY = 1;
    private static final int OVERLAY_OFF = 2;
    /**
     * Highest index of the music stream, read in setupPlayer. It scales swipe distance into volume
     * steps and steps into percentages.
     */
    private int maxVolume;
    /**
     * A float so small swipe steps accumulate: three moves of 0.4 add 1.2, which truncates to one
     * volume step. It is reset to the real stream level at each ACTION_DOWN and by the volume
     * observer.
     */
    private float currentVolume;
    private PlaylistLoader playerController;

    // touch variables
    private int screenSize;
    private static final int REFRESH_CHANNELS = 5;
    /**
     * In milliseconds; the control panels auto-hide after twice this, 6000 ms.
     */
    private static final int defaultTimeout = 3000;
    /**
     * The adjustment a gesture has committed to. Once adjustVolume or adjustBrightness sets it,
     * the other returns early until ACTION_DOWN resets it to TOUCH_NONE, so one gesture never
     * changes both.
     */
    private int touchMode = TOUCH_NONE;
    /**
     * -1 means no gesture is in progress; the touch handler then treats the movement as zero.
     */
    private float touchStartY = -1, touchStartX = -1;
    private static final int TOUCH_NONE = 0, TOUCH_VOLUME = 1, TOUCH_BRIGHTNESS = 2, TOUCH_SWIPE=3;
    private float gestureX = -1;
    private float gestureY = -1;
    /**
     * True until overrideScreenBrightness has set a window brightness. adjustBrightness calls it
     * on each brightness swipe while this stays true.
     */
    private boolean brightnessOverridePending = true;
    /**
     * The system brightness saved as a 0..1 fraction when automatic mode was switched off. -1
     * means restoreScreenBrightness has nothing to put back.
     */
    private float savedBrightness = -1;
    /**
     * Whether the video view holds a started stream; stopPlayback releases the player only when
     * this is true.
     */
    private boolean playbackStarted = false;
    private AudioManager audioManager;
    private BaseMainActivity.VolumeObserver volumeObserver;
    /**
     * Shared by the favorite button and the menu's favorite action, so an accepted click on either
     * blocks both for 900 ms.
     */
    private long lastFavoriteClickTime = 0;
    /**
     * Password dialog inputs, reassigned each time a dialog is built so its button callbacks and
     * watchers can read them.
     */
    private EditText passwordInput;
    private TextInputLayout passwordLayout;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText newPasswordRepeatInput;
    private TextInputLayout oldPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout newPasswordRepeatLayout;

    /**
     * Runs when the channel menu appears. It removes the next/previous buttons, cancels auto-hide
     * so the panels do not toggle behind the open menu, and refreshes the program titles.
     */
    private void hideOverlays() {
        hideNextPrevButtons();
        uiHandler.removeMessages(UI_HIDE_CONTROLS);
        refreshChannelMenu();
    }

    /**
     * The menu's rows refresh their programs only while the menu is visible. The program title is
     * refreshed whenever a loader exists.
     */
    private void refreshChannelMenu() {
        if (channelMenu.isVisibleMenu()) {
            channelMenu.refreshPrograms();
        }
        if (playerController != null) {
            showCurrentProgram(playerController.getCurrentChannel());
        }
    }

    /**
     * Runs when the channel menu hides. The screen becomes focusable again because openChannelMenu
     * turned that off, and the 6000 ms auto-hide restarts only if the panels are still showing.
     */
    private void resetAutoHideTimer() {
        screen.setFocusable(true);
        updateNextPrevVisibility();
        screen.requestFocus();
        uiHandler.removeMessages(UI_HIDE_CONTROLS);
        if (topPanel.getVisibility() == View.VISIBLE) {
            uiHandler.sendEmptyMessageDelayed(UI_HIDE_CONTROLS, defaultTimeout * 2);
        }
    }

    /**
     * Choices are matched by their displayed text against the same string resources, so item order
     * can change without touching the callback.
     */
    private void showMainMenu() {
        final MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(BaseMainActivity.this);
        adapter.add(new MaterialSimpleListItem.Builder(BaseMainActivity.this)
                .content(R.string.menu_item_password)
                .icon(R.drawable.ic_key)
                .backgroundColor(getResources().getColor(R.color.dark_theme_bg))
                .build());
        adapter.add(new MaterialSimpleListItem.Builder(BaseMainActivity.this)
                .content(R.string.menu_item_autostart)
                .icon(R.drawable.ic_play_box_outline)
                .backgroundColor(getResources().getColor(R.color.dark_theme_bg))
                .build());
        adapter.add(new MaterialSimpleListItem.Builder(BaseMainActivity.this)
                .content(R.string.menu_item_info)
                .icon(R.drawable.ic_info)
                .backgroundColor(getResources().getColor(R.color.dark_theme_bg))
                .build());
        MaterialDialog dialog = new MaterialDialog.Builder(BaseMainActivity.this)
                .adapter(adapter, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        dialog.dismiss();
                        String itemText = adapter.getItem(which).getContent().toString();

                        if (itemText.equals(getResources().getString(R.string.menu_item_password))) {
                            showPasswordChangeDialog();
                        } else if (itemText.equals(getResources().getString(R.string.menu_item_autostart))) {
                            showAutostartDialog();
                        } else if (itemText.equals(getResources().getString(R.string.menu_item_info))) {
                            showInfoDialog();
                        }
                    }
                })
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Clearing FLAG_NOT_FOCUSABLE lets remote keys reach the dialog. Outside
                        // touch mode, the parent of the first row takes focus so the D-pad starts
                        // on the list. Any failure here, such as a list with no rows yet, is
                        // printed and the dialog still shows.
                        try {
                            ((MaterialDialog) dialog).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            if (!((MaterialDialog) dialog).getListView().isInTouchMode()) {
                                ((View) ((MaterialDialog) dialog).getListView().getChildAt(0).getParent())
                                        .requestFocus();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dialogs can bring the system bars back, so the full-screen flags are set
                        // again on dismiss.
                        applySystemUiFlags();
                    }
                })
                .build();

        DialogUtils.showDialogWindow(dialog, this);
    }

    /**
     * Subclasses supply the dialog shown for the menu's info item.
     */
    protected abstract void showInfoDialog();

    /**
     * Focus goes to the screen only while the channel menu is closed, so an open menu keeps its
     * own focus.
     */
    private void restoreScreenFocus() {
        if (!channelMenu.isVisibleMenu()) {
            screen.requestFocus();
        }
    }

    /**
     * Any pending hide is cancelled first. Showing the panels posts a new hide 6000 ms later;
     * hiding posts nothing.
     */
    private void toggleControls() {
        applySystemUiFlags();
        uiHandler.removeMessages(UI_HIDE_CONTROLS);
        if (topPanel.getVisibility() == View.VISIBLE) {
            hideControls();
            applySystemUiFlags();
        } else {
            showControls();
            uiHandler.sendEmptyMessageDelayed(UI_HIDE_CONTROLS, defaultTimeout * 2);
        }
    }

    /**
     * Buttons are refreshed before the panels become visible, so old icons are not shown. The
     * aspect button is enabled only while the video is playing, because hideControls disabled it.
     */
    private void showControls() {
        Animation slideInBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        bottomPanel.startAnimation(slideInBottomAnimation);
        Animation slideInTopAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        topPanel.startAnimation(slideInTopAnimation);
        if (mVideoView.isPlaying()) {
            enableAspectButton();
        }
        refreshButtons();
        bottomPanel.setVisibility(View.VISIBLE);
        topPanel.setVisibility(View.VISIBLE);
        updateNextPrevVisibility();
    }

    /**
     * The aspect button is disabled while the panels are hidden, so it cannot be clicked.
     */
    private void hideControls() {
        Animation slideOutBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        bottomPanel.startAnimation(slideOutBottomAnimation);
        Animation slideOutTopAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        topPanel.startAnimation(slideOutTopAnimation);
        hideNextPrevButtons();
        bottomPanel.setVisibility(View.GONE);
        topPanel.setVisibility(View.GONE);
        disableAspectButton();
    }

    private void refreshButtons() {
        updateFavoriteButton();
        updateLockButton();
    }

    /**
     * Shows next/previous only when all of these hold: the panels are up, the menu is closed, the
     * menu's current category is selected, a channel is current and the filtered list has at least
     * two channels. With one channel there is nothing to step to. playerController must be set
     * before this runs. The hide branch here skips the fade that hideNextPrevButtons uses.
     */
    private void updateNextPrevVisibility() {
        //show or hide next/prev buttons
        if (topPanel.getVisibility() == View.VISIBLE && !channelMenu.isVisibleMenu() && channelMenu.isCurrentCategorySelected()
                && playerController.getCurrentChannel() != null && playerController.getFilteredChannels() != null
                && playerController.getFilteredChannels().size() > 1) {
            showNextPrevButtons();
        } else if (nextPrevButtonsLayout.getVisibility() == View.VISIBLE) {
            nextPrevButtonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The visibility check keeps the fade from restarting on repeated calls while already shown.
     */
    private void showNextPrevButtons() {
        if (nextPrevButtonsLayout.getVisibility() != View.VISIBLE) {
            Animation fadeInBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            nextPrevButtonsLayout.startAnimation(fadeInBottomAnimation);
            nextPrevButtonsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Animates only when actually visible, so repeated hides do nothing.
     */
    private void hideNextPrevButtons() {
        if (nextPrevButtonsLayout.getVisibility() == View.VISIBLE) {
            Animation fadeOutBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            nextPrevButtonsLayout.startAnimation(fadeOutBottomAnimation);
            nextPrevButtonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 170 of 255 dims the icon to about two thirds opacity. The null check lets this run after
     * unbind has cleared the field.
     */
    private void disableAspectButton() {
        if (ibAspect != null) {
            ibAspect.setEnabled(false);
            ibAspect.setAlpha(170);
        }
    }

    private void enableAspectButton() {
        if (ibAspect != null) {
            ibAspect.setEnabled(true);
            ibAspect.setAlpha(255);
        }
    }

    /**
     * -1 in screenBrightness means the window follows the system value, so 0.6 is used as the
     * start value until a real one is read. In automatic mode the system setting is switched to
     * manual and its old level kept for restoreScreenBrightness. That needs write-settings
     * permission. Without it the method returns early, leaving brightnessOverridePending true so
     * the next swipe asks again.
     */
    private void overrideScreenBrightness() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float brightness = lp.screenBrightness != -1 ? lp.screenBrightness : 0.6f;
        try {
            // If the brightness setting is missing, the system part is skipped and the window
            // still gets its own value or 0.6.
            int mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                if (!WriteSettingsPrompt.canWriteSettings(this)) {
                    WriteSettingsPrompt.showWriteSettingsPrompt(this, 43);
                    applyWindowBrightness(brightness);
                    return;
                }
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                // The system level runs 0..255 and the window value 0..1, so 153 becomes 0.6. This
                // saved value is what restoreScreenBrightness writes back.
                savedBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / (float) 255;
            } else if (brightness == 0.6F) {
                // In manual mode with no window value yet, the real system level replaces the 0.6
                // guess, so 204 starts the swipe at 0.8. A window value of exactly 0.6 is also
                // replaced.
                brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / (float) 255;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
        brightnessOverridePending = false;
    }

    /**
     * Called from onStop and acts only when overrideScreenBrightness switched automatic mode off.
     * It writes back the saved level truncated, so 0.5 becomes 127, then turns automatic mode on
     * again. Clearing the saved value makes a second call do nothing.
     */
    private void restoreScreenBrightness() {
        if (savedBrightness != -1) {
            int brightness = (int) (savedBrightness * 255);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            savedBrightness = -1;
        }
    }

    /**
     * Handles OVERLAY_OFF, which the channel overlay, the vertical bar and the info text share, so
     * whichever scheduled it last decides when all three go. The bar becomes INVISIBLE and keeps
     * its place; the info text is set INVISIBLE even when it was not showing.
     */
    private void hideOverlayInfo() {
        if (channelOverlayPanel != null && channelOverlayPanel.getVisibility() == View.VISIBLE) {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            channelOverlayPanel.startAnimation(fadeOutAnimation);
            channelOverlayPanel.setVisibility(View.GONE);
        }
        if (playerOverlayInfo != null && playerOverlayInfo.getVisibility() == View.VISIBLE) {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            playerOverlayInfo.startAnimation(fadeOutAnimation);
            playerOverlayInfo.setVisibility(View.INVISIBLE);
        }
        if (mInfo.getVisibility() == View.VISIBLE) {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            mInfo.startAnimation(fadeOutAnimation);
        }
        mInfo.setVisibility(View.INVISIBLE);
    }

    /**
     * autoDismiss is off, so OK closes the dialog only after a valid change. Otherwise it marks
     * each failing field and the dialog stays open.
     */
    private void showPasswordChangeDialog() {

        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.dialog_password_changing_title)
                .customView(R.layout.dialog_change_password, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .onNegative(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog confirmDialog, DialogAction which) {
                        confirmDialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog confirmDialog, DialogAction which) {
                        if (isInputValid()) {
                            AppPrefs.getInstance().setPassword(newPasswordInput.getText().toString());
                            Toast.makeText(getApplicationContext(), getString(R.string.password_was_changed), Toast.LENGTH_LONG).show();
                            confirmDialog.dismiss();
                        } else {
                            if (!AppPrefs.getInstance().checkPassword(oldPasswordInput.getText().toString())) {
                                oldPasswordLayout.setErrorEnabled(true);
                                oldPasswordLayout.setError(getResources().getString(
                                        R.string.error_incorrect_password));
                            }
                            // A blank new password is reported before a mismatch, so the repeat
                            // field gets no error until the first new field has content.
                            if (newPasswordInput.getText().toString().trim().length() == 0) {
                                newPasswordLayout.setErrorEnabled(true);
                                newPasswordLayout.setError(getResources().getString(
                                        R.string.error_password_cant_be_blank));
                            } else if (!newPasswordInput.getText().toString().equals(newPasswordRepeatInput.getText().toString())) {
                                newPasswordRepeatLayout.setErrorEnabled(true);
                                newPasswordRepeatLayout.setError(getResources().getString(
                                        R.string.error_passwords_do_not_match));
                            }
                        }
                    }

                    // The old password must match the stored one, the new one must contain a
                    // non-space character, and both new fields must be identical. Only the
                    // emptiness check trims, so " ab" is stored with its leading space.
                    private boolean isInputValid() {
                        return AppPrefs.getInstance().checkPassword(oldPasswordInput.getText().toString()) &&
                                newPasswordInput.getText().toString().trim().length() > 0 &&
                                newPasswordInput.getText().toString().equals(newPasswordRepeatInput.getText().toString());
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        applySystemUiFlags();
                    }
                })
                .build();
        // The custom view exists only after build, so the inputs are looked up here and kept in
        // fields for the callbacks. Each new dialog replaces them.
        oldPasswordInput = (EditText) dialog.getCustomView().findViewById(R.id.old_password);
        newPasswordInput = (EditText) dialog.getCustomView().findViewById(R.id.new_password);
        newPasswordRepeatInput = (EditText) dialog.getCustomView().findViewById(R.id.new_password_repeat);
        oldPasswordLayout = (TextInputLayout) dialog.getCustomView().findViewById(R.id.input_layout_old_password);
        newPasswordLayout = (TextInputLayout) dialog.getCustomView().findViewById(R.id.input_layout_new_password);
        newPasswordRepeatLayout = (TextInputLayout) dialog.getCustomView().findViewById(R.id.input_layout_new_password_repeat);

        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Opens the soft keyboard whenever one of the three inputs gains focus.
                if (hasFocus) {
                    AndroidUtils.showSoftKeyboard(getApplicationContext());
                }
            }
        };
        oldPasswordInput.setOnFocusChangeListener(focusChangeListener);
        newPasswordInput.setOnFocusChangeListener(focusChangeListener);
        newPasswordRepeatInput.setOnFocusChangeListener(focusChangeListener);
        TextWatcher oldPasswordWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                oldPasswordLayout.setErrorEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // Both new-password fields share this watcher, so typing in either clears the errors on
        // both; a mismatch concerns the pair.
        TextWatcher newPasswordWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newPasswordLayout.setErrorEnabled(false);
                newPasswordRepeatLayout.setErrorEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        oldPasswordInput.addTextChangedListener(oldPasswordWatcher);
        newPasswordInput.addTextChangedListener(newPasswordWatcher);
        newPasswordRepeatInput.addTextChangedListener(newPasswordWatcher);
        dialog.show();
    }

    /**
     * Index 0 is disabled and 1 enabled, matching the order the items are added. The dialog starts
     * on the stored setting.
     */
    private void showAutostartDialog() {
        Collection<String> itemsCollection = new ArrayList<>(2);
        itemsCollection.add(getResources().getString(R.string.setting_disabled));
        itemsCollection.add(getResources().getString(R.string.setting_enabled));
        final int initialIndex = AppPrefs.getInstance().isStartAfterBootEnabled() ? 1 : 0;
        DialogUtils.showDialogWindow(new MaterialDialog.Builder(this)
                .title(R.string.settings_autostart)
                .items(itemsCollection)
                .itemsCallbackSingleChoice(initialIndex, new MaterialDialog.ListCallbackSingleChoice() {

                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The preference is written only when the choice differs from the starting
                        // one. Returning true accepts the selection.
                        if (which != initialIndex) {
                            boolean enableAutostart = which != 0;
                            AppPrefs.getInstance().setStartAfterBootEnabled(enableAutostart);
                        }
                        return true;
                    }

                })
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .showListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        try {
                            ((MaterialDialog) dialog).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            if (!((MaterialDialog) dialog).getListView().isInTouchMode()) {
                                ((View) ((MaterialDialog) dialog).getListView().getChildAt(0).getParent())
                                        .requestFocus();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                })
                .dismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        applySystemUiFlags();
                    }
                })
                .build(), this);

    }

    /**
     * Yes leaves through exitApplication; either way the full-screen flags come back on dismiss.
     */
    private void showExitConfirmDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_exit_confirm)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .dismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        applySystemUiFlags();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        exitApplication();
                    }
                })
                .show();
    }

    /**
     * Ignored once the gesture has committed to brightness. A swipe up (negative deltaY) raises
     * the volume: with screenSize 1080, maxVolume 15 and deltaY -72, delta is 72/1080*15*2.5 = 2.5
     * steps. Only the applied value is clamped to 0..maxVolume. currentVolume itself may run past
     * the ends until the next ACTION_DOWN reloads it.
     */
    private void adjustVolume(float deltaY) {
        if (this.touchMode != TOUCH_NONE && this.touchMode != TOUCH_VOLUME)
            return;

        // Adjust the volume
        float delta = -(deltaY / screenSize * maxVolume) * 2.5f;

        currentVolume += delta;
        int vol = (int) Math.min(Math.max(currentVolume, 0), maxVolume);
        // A zero delta leaves touchMode unset, so a step with no vertical movement does not lock
        // the gesture to volume.
        if (delta != 0) {
            setVolume(vol);
            touchMode = TOUCH_VOLUME;
            sbVolumeControl.setProgress(vol);
        }
    }

    /**
     * progress is a percentage used as the layout weight of the filled part of the bar. Volume
     * places the bar at the right edge and brightness at the left, each 50 dp in and 100 dp tall;
     * any other type keeps the previous placement. The bar fades 1000 ms after the last update, so
     * continuous swiping keeps it up.
     */
    private void showVerticalBar(int progress, int type) {

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) AndroidUtils.dpToPx(this, 100));
        switch (type) {
            case TOUCH_VOLUME:
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                lp.rightMargin = (int) AndroidUtils.dpToPx(this, 50);
                playerOverlayInfo.setLayoutParams(lp);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_high));
                break;
            case TOUCH_BRIGHTNESS:
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                lp.leftMargin = (int) AndroidUtils.dpToPx(this, 50);
                playerOverlayInfo.setLayoutParams(lp);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_brightness));
                break;
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVerticalBarProgress
                .getLayoutParams();
        layoutParams.weight = progress;
        mVerticalBarProgress.setLayoutParams(layoutParams);
        playerOverlayInfo.setVisibility(View.VISIBLE);
        mVerticalBar.setVisibility(View.VISIBLE);

        uiHandler.removeMessages(OVERLAY_OFF);
        uiHandler.sendEmptyMessageDelayed(OVERLAY_OFF, 1000);
    }

    /**
     * Ignored once the gesture has committed to volume. The first brightness swipe takes over the
     * window brightness. After that, a swipe up of 108 px on a 1080 px screen adds 0.25.
     */
    private void adjustBrightness(float deltaY) {
        if (this.touchMode != TOUCH_NONE && this.touchMode != TOUCH_BRIGHTNESS)
            return;

        if (brightnessOverridePending)
            overrideScreenBrightness();

        touchMode = TOUCH_BRIGHTNESS;

        // Estimate and adjust Brightness
        float delta = (float) (-deltaY / screenSize * 2.5);
        setBrightness(delta);
    }

    /**
     * If the first call did not change the level, the volume is set again with the system volume
     * UI shown. The bar gets a whole percentage by integer division: 7 of 15 gives 46.
     */
    private void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        // Retry with the volume UI shown if the first call did not take effect
        if (volume != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        showVerticalBar(volume * 100 / maxVolume, TOUCH_VOLUME);
    }

    /**
     * Starts from the window value, which overrideScreenBrightness has replaced if it was -1, and
     * clamps the result to 0.01..1. A result of 0.456 shows as 46 percent.
     */
    private void setBrightness(float delta) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + delta, 0.01f), 1f);
        applyWindowBrightness(lp.screenBrightness);
        showVerticalBar(Math.round(lp.screenBrightness * 100), TOUCH_BRIGHTNESS);
    }

    /**
     * Shows a short label, such as an aspect ratio name, for 1000 ms and replaces any other
     * pending overlay fade.
     */
    private void showInfoText(int stringResId) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(stringResId);
        uiHandler.removeMessages(OVERLAY_OFF);
        uiHandler.sendEmptyMessageDelayed(OVERLAY_OFF, 1000);
    }

    private void applyWindowBrightness(float brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    /**
     * Picasso shows the placeholder icon until the logo loads. The overlay fades after 3000 ms
     * unless another overlay reschedules OVERLAY_OFF first.
     */
    private void showChannelOverlay(Channel channel) {
        Picasso.with(ivChannelPicture.getContext())
                .load(channel.getLogoUrl())
                .placeholder(R.drawable.ic_channel)
                .into(ivChannelPicture);
        tvChannelTitle.setText(channel.getName());
        ivChannelPicture.setImageAlpha(200);
        channelOverlayPanel.setVisibility(View.VISIBLE);
        channelOverlayPanel.bringToFront();
        uiHandler.removeMessages(OVERLAY_OFF);
        uiHandler.sendEmptyMessageDelayed(OVERLAY_OFF, 3000);
    }

    /**
     * With no channel or no current program, the previous title stays; refreshChannelLabels clears
     * it beforehand.
     */
    private void showCurrentProgram(Channel channel) {
        if (channel != null) {
            Program p = channel.getCurrentProgram();
            if (p != null) {
                tvCurrentProgram.setText(p.getTitle());
            }
        }
    }

    private void showCurrentChannel(Channel channel) {
        if (channel != null) {
            tvCurrentChannel.setText(channel.getName());
        }
    }

    /**
     * Does nothing when no observer is registered. Clearing the field tells registerVolumeObserver
     * there is none to remove.
     */
    private void unregisterVolumeObserver() {
        if (volumeObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
            volumeObserver = null;
        }
    }

    /**
     * An outline star means the current channel can be added, a filled star that it can be
     * removed. When neither applies, the button is taken out of the layout.
     */
    private void updateFavoriteButton() {
        if (playerController.canFavoriteCurrent()) {
            ibFavorite.setImageResource(R.drawable.ic_star_border);
            ibFavorite.setVisibility(View.VISIBLE);
        } else if (playerController.canUnfavoriteCurrent()) {
            ibFavorite.setImageResource(R.drawable.ic_star);
            ibFavorite.setVisibility(View.VISIBLE);
        } else {
            ibFavorite.setVisibility(View.GONE);
        }
    }

    /**
     * Unlocked channels show a white outline lock. Locked ones clear the tint and show an open
     * lock while isPasswordEntered is set. INVISIBLE rather than GONE keeps the layout when no
     * channel is current.
     */
    private void updateLockButton() {
        if (playerController.getCurrentChannel() != null) {
            if (!playerController.isCurrentLocked()) {
                ibLock.setImageResource(R.drawable.ic_lock_outline);
                ibLock.setColorFilter(Color.WHITE);
            } else {
                ibLock.clearColorFilter();
                if (AppPrefs.getInstance().isPasswordEntered()) {
                    ibLock.setImageResource(R.drawable.ic_lock_open);
                } else {
                    ibLock.setImageResource(R.drawable.ic_lock_outline);
                }
            }
            ibLock.setVisibility(View.VISIBLE);
        } else {
            ibLock.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears both labels before filling them, so a channel without a name or program never shows
     * the previous channel's texts.
     */
    private void refreshChannelLabels() {
        Channel channel = playerController.getCurrentChannel();
        tvCurrentProgram.setText(null);
        tvCurrentChannel.setText(null);
        if (channel != null) {
            showCurrentProgram(channel);
            showCurrentChannel(channel);
        }
    }

    /**
     * Loader callback after a channel becomes current. It moves the menu highlight and updates the
     * favorite and lock icons.
     */
    @Override
    public void showChannelSelected(Channel channel) {
        channelMenu.setCurrentChannel(channel);
        refreshButtons();
    }

    /**
     * Asked by the loader before a guarded action. A correct password replays command for channel
     * through onChannelAction. A wrong or empty one keeps the dialog open, because autoDismiss is
     * off, and shows which error applies.
     */
    @Override
    public void askPassword(final Channel channel, final int command) {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.dialog_input_password_title)
                .customView(R.layout.dialog_enter_password, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .onNegative(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog confirmDialog, DialogAction which) {
                        confirmDialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog confirmDialog, DialogAction which) {
                        if (AppPrefs.getInstance().checkPassword(passwordInput.getText().toString())) {
                            playerController.onChannelAction(channel, command);
                            confirmDialog.dismiss();
                        } else {
                            passwordLayout.setErrorEnabled(true);
                            if (passwordInput.getText().length() > 0) {
                                passwordLayout.setError(getResources().getString(
                                        R.string.error_incorrect_password));
                            } else {
                                passwordLayout.setError(getResources().getString(
                                        R.string.error_password_cant_be_blank));
                            }
                        }
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        applySystemUiFlags();
                    }
                })
                .build();
        // Taken from the built dialog so the key listener below can click OK.
        final MDButton button = dialog.getActionButton(DialogAction.POSITIVE);
        passwordInput = (EditText) dialog.getCustomView().findViewById(R.id.password);
        passwordLayout = (TextInputLayout) dialog.getCustomView().findViewById(R.id.input_layout_password);

        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    AndroidUtils.showSoftKeyboard(getApplicationContext());
                }
            }
        };

        TextWatcher passwordWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing clears the error and re-tints the field background through AndroidUtils.
                passwordLayout.setError(null);
                passwordLayout.setErrorEnabled(false);
                AndroidUtils.tintEditTextBackground(getApplicationContext(), passwordLayout);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        passwordInput.setOnFocusChangeListener(focusChangeListener);
        passwordInput.addTextChangedListener(passwordWatcher);
        passwordInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter or D-pad center on the field submits through OK, the same path as touching
                // the button. Key-up events and other keys are passed on.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                    button.requestFocus();
                    button.performClick();
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * An unlocked channel gets add or remove favorite plus lock; a locked one gets only unlock.
     */
    @Override
    public void showChannelOptions(final Channel channel, boolean isLocked) {
        final MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(BaseMainActivity.this);
        if (!isLocked) {
            if (channel.isFavorite()) {
                adapter.add(new MaterialSimpleListItem.Builder(BaseMainActivity.this)
                        .content(R.string.remove_from_favorites)
                        .icon(R.drawable.ic_star_border)
                        .backgroundColor(getResources().getColor(R.color.dark_theme_bg))
                        .build());
            } else {
                adapter.add(new MaterialSimpleListItem.Builder(BaseMainActivity.this)
                        .content(R.string.add_to_favorites)
                        .icon(R.drawable.ic_star)
                        .backgroundColor(getResources().getColor(R.color.dark_theme_bg))
                        .build());
            }
            adapter.add(new MaterialSimpleListItem.Builder(BaseMainActivity.this)
                    .content(R.string.lock)
                    .icon(R.drawable.ic_lock_outline)
                    .backgroundColor(getResources().getColor(R.color.dark_theme_bg))
                    .build());
        } else {
            adapter.add(new MaterialSimpleListItem.Builder(BaseMainActivity.this)
                    .content(R.string.unlock)
                    .icon(R.drawable.ic_lock_open)
                    .backgroundColor(getResources().getColor(R.color.dark_theme_bg))
                    .build());
        }
        MaterialDialog dialog = new MaterialDialog.Builder(BaseMainActivity.this)
                .adapter(adapter, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        dialog.dismiss();
                        String itemText = adapter.getItem(which).getContent().toString();
                        if (itemText.equals(getResources().getString(R.string.add_to_favorites))) {
                            playerController.favorite(channel);
                        } else if (itemText.equals(getResources().getString(R.string.remove_from_favorites))) {
                            playerController.unfavorite(channel);
                        } else {
                            // Lock and unlock both go through selectChannel with command 1, which
                            // is also what the lock button sends.
                            playerController.selectChannel(channel, 1);
                        }
                    }
                })
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        try {
                            ((MaterialDialog) dialog).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            if (!((MaterialDialog) dialog).getListView().isInTouchMode()) {
                                ((View) ((MaterialDialog) dialog).getListView().getChildAt(0).getParent())
                                        .requestFocus();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        applySystemUiFlags();
                    }
                })
                .build();

        DialogUtils.showDialogWindow(dialog, this);
    }

    @Override
    public void showCategoryName(String category) {
        channelMenu.setCurrentCategory(category);
    }

    @Override
    public void showCategories(ArrayList<CharSequence> categories) {
        channelMenu.setCategories(categories);
    }

    @Override
    public void showFavoriteAdded(Channel channel) {
        channelMenu.markFavorite(channel);
        updateFavoriteButton();
    }

    @Override
    public void showCategoryAdded(String category) {
        channelMenu.addCategory(category);
    }

    @Override
    public void showChannelList(ArrayList<Channel> channelList) {
        channelMenu.setChannels(channelList);
        updateChannelMenuButton(channelList);
        updateNextPrevVisibility();
    }

    /**
     * Maps the video view's surface size mode 0..6 to a label; any other value shows nothing.
     */
    @Override
    public void showAspectRatio(int surfaceSizeMode) {
        switch (surfaceSizeMode) {
            case 0:
                showInfoText(R.string.surface_16x9);
                break;
            case 1:
                showInfoText(R.string.surface_4x3);
                break;
            case 2:
                showInfoText(R.string.surface_fit_horizontal);
                break;
            case 3:
                showInfoText(R.string.surface_fit_vertical);
                break;
            case 4:
                showInfoText(R.string.surface_fill);
                break;
            case 5:
                showInfoText(R.string.surface_best_fit);
                break;
            case 6:
                showInfoText(R.string.surface_original);
                break;
        }
    }

    /**
     * Rebuilds the menu from the loader's current category and filtered channels, and clears the
     * shutter message.
     */
    @Override
    public void refreshChannelList() {
        shutterViewMessage.setText("");
        channelMenu.setCurrentCategory(playerController.getSelectedCategory());
        ArrayList<Channel> channels = playerController.getFilteredChannels();
        channelMenu.setChannels(channels);
        updateChannelMenuButton(channels);
    }

    @Override
    public void showFavoriteRemoved(Channel channel) {
        channelMenu.unmarkFavorite(channel);
        updateFavoriteButton();
    }

    @Override
    public void showCategoryRemoved(String category) {
        channelMenu.removeCategory(category);
    }

    /**
     * INVISIBLE rather than GONE keeps the panel layout when there are no channels; null counts as
     * empty.
     */
    public void updateChannelMenuButton(ArrayList<Channel> channelList) {
        if (channelList == null || channelList.isEmpty()) {
            ibChannelMenu.setVisibility(View.INVISIBLE);
        } else {
            ibChannelMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removing first keeps a single refresh loop: the immediate message runs now and re-posts
     * itself 60000 ms later.
     */
    @Override
    public void refreshView() {
        if (uiHandler.hasMessages(REFRESH_CHANNELS)) {
            uiHandler.removeMessages(REFRESH_CHANNELS);
        }
        uiHandler.sendEmptyMessage(REFRESH_CHANNELS);
    }

    @Override
    public void removeFromChannelList(Channel channel) {
        channelMenu.removeChannel(channel);
    }

    /**
     * Shows the channel name in a long toast, updates the menu through deleteChannel and redraws
     * the lock icon.
     */
    @Override
    public void showChannelLocked(Channel channel) {
        Toast.makeText(getApplicationContext(), getString(R.string.channel_channel_name_is_locked, channel.getName()), Toast.LENGTH_LONG).show();
        channelMenu.deleteChannel(channel);
        updateLockButton();
    }

    @Override
    public void showLoading() {
        shutterViewMessage.setText(getResources().getString(R.string.info_downloading_channel_list));
    }

    @OnClick(R.id.player_ib_exit)
    void exitButtonClicked() {
        showExitConfirmDialog();
    }

    /**
     * Shows the channel name in a long toast and updates the menu through dropChannel.
     */
    @Override
    public void showChannelUnlocked(Channel channel) {
        Toast.makeText(getApplicationContext(), getString(R.string.channel_channel_name_is_unlocked, channel.getName()), Toast.LENGTH_LONG).show();
        channelMenu.dropChannel(channel);
    }

    /**
     * If something was already playing, it is released before the new URL starts. playbackStarted
     * falls back to false when there is no view or channel, so stopPlayback then has nothing
     * to release.
     */
    @Override
    public void startPlayback() {
        if (playbackStarted) {
            stopPlayback();
        }
        playbackStarted = true;
        if (shutterView != null) {
            shutterViewMessage.setText("");
            shutterView.setVisibility(View.GONE);
        }

        // The URL and aspect ratio are read from the loader's current channel after the null
        // check. The aspect ratio is applied after start.
        Channel channel = playerController.getCurrentChannel();
        if (mVideoView != null && channel != null) {
            mVideoView.setVideoPath(playerController.getCurrentChannel().getUrl());
            mVideoView.start();
            mVideoView.setAspectRatio(playerController.getCurrentChannel().getAspectRatio());
            enableAspectButton();
        } else {
            playbackStarted = false;
        }
    }

    /**
     * onPause, onStop and onDestroy may each call this. Only the first call after a start releases
     * the player.
     */
    @Override
    public void stopPlayback() {
        if (playbackStarted) {
            playbackStarted = false;
            if (mVideoView != null) {
                mVideoView.release();
                mVideoView.releasePlayer(true);
            }

        }
    }

    /**
     * The overlay appears only while the top panel is hidden, since the panel already shows the
     * channel and program titles.
     */
    @Override
    public void showChannelInfo() {
        Channel channel = playerController.getCurrentChannel();
        refreshChannelLabels();
        if (channel != null && !topPanel.isShown()) {
            showChannelOverlay(channel);
        }
    }

    /**
     * Showing the player means closing the channel menu if it is open.
     */
    @Override
    public void showPlayer() {
        if (channelMenu.isShown()) {
            channelMenu.hide();
        }
    }

    /**
     * Both errors bring back the shutter with a message. The playback error also puts it in front
     * and shows a no-internet toast.
     */
    @Override
    public void showPlaylistError() {
        shutterView.setVisibility(View.VISIBLE);
        shutterViewMessage.setText(getResources().getString(R.string.error_cant_load_playlist));
    }

    @Override
    public void showPlaybackError() {
        shutterView.setVisibility(View.VISIBLE);
        shutterViewMessage.setText(getResources().getString(R.string.error_cant_connect_to_the_channel));
        shutterView.bringToFront();
        AndroidUtils.showNoInternetToast();
    }

    @Override
    public void showNoSource() {
        DialogUtils.showInitializationError(this);
    }

    @Override
    public void restoreMenuFocus() {
        channelMenu.restoreFocus();

    }

    @Override
    public void showLockedShutter() {
        shutterView.setVisibility(View.VISIBLE);
        shutterViewMessage.setText(getResources().getString(R.string.info_channel_is_locked));
    }

    /**
     * Called from onCreate after the views are bound and before the loader is created and
     * attached.
     */
    protected abstract void initPlayback();

    /**
     * Must follow onCreate, since it uses the loader and the bound views. Audio levels are read
     * before setupVolumeControl and the observer, which depend on them. The cookie handler is
     * installed before loadPlaylist, so the first request already uses it.
     */
    public void setupPlayer() {
        applySystemUiFlags();
        setupChannelMenuListener();
        setupPlayerListeners();
        audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        setupVolumeControl();
        registerVolumeObserver();
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        playerController.scheduleRefresh();
        playerController.loadPlaylist();
        restoreScreenFocus();
    }

    @OnClick(R.id.player_ib_next)
    void nextButtonClicked() {
        playerController.playNext();
    }

    /**
     * Watches Settings.System and its descendants on a handler for the calling thread's looper,
     * and the observer filters for volume changes. An existing observer is removed first, so only
     * one is registered.
     */
    protected void registerVolumeObserver() {
        if (volumeObserver != null) {
            unregisterVolumeObserver();
        }
        volumeObserver = new BaseMainActivity.VolumeObserver(new Handler());
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    /**
     * The aspect ratio changes only while playing; the new mode reaches the loader through the
     * aspect listener set in setupPlayerListeners.
     */
    @OnClick(R.id.player_ib_aspect)
    void onAspectClick() {
        if (mVideoView.isPlaying()) {
            mVideoView.nextAspectRatio();
        }
    }

    /**
     * Views are bound before initPlayback. The loader is created only if none exists, then
     * attached so its callbacks reach this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        initPlayback();
        if (playerController == null) {
            playerController = new PlaylistLoader();
        }
        playerController.attachView(this);
    }

    /**
     * Stops playback before detaching the loader, and drops every pending message so no handler
     * runs against views after unbind, which comes last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlayback();
        playerController.detachView();
        uiHandler.removeCallbacksAndMessages(null);
        ButterKnife.unbind(this);
    }

    /**
     * Clicks within 900 ms of the last accepted one are ignored: of clicks at 1000 and 1500 ms,
     * only the first counts. Adding a favorite pulses the star. The 6000 ms hide timer restarts
     * even for ignored clicks.
     */
    @OnClick(R.id.player_ib_favorite)
    void onFavoritesClick() {
        long now = System.currentTimeMillis();
        if (lastFavoriteClickTime < now - 900) { //prevent double clicks
            lastFavoriteClickTime = now;
            if (playerController.isCurrentFavorite()) {
                playerController.unfavoriteCurrent();
            } else {
                playerController.favoriteCurrent();
                final Animation pulseAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse);
                ibFavorite.startAnimation(pulseAnimation);
            }
        }
        uiHandler.removeMessages(UI_HIDE_CONTROLS);
        uiHandler.sendEmptyMessageDelayed(UI_HIDE_CONTROLS, defaultTimeout * 2);
    }

    /**
     * Keys are handled by state: menu open, player screen focused, or shutter showing. Keys not
     * handled go to the default handler, and handled ones return true. System flags are reapplied
     * on every key press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        applySystemUiFlags();
        if (channelMenu.isVisibleMenu()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    showPlayer();
                    break;
                case KeyEvent.KEYCODE_MENU:
                    showPlayer();
                    showMainMenu();
                    break;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        } else if (screen.hasFocus()) {
            switch (keyCode) {
                // On the player screen, D-pad down goes to the next channel and up to the previous
                // one.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    playerController.playNext();
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    playerController.playPrevious();
                    break;
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_F3:
                    openChannelMenu();
                    channelMenu.resetToFirstCategory();
                    break;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    if (channelMenu.isVisibleMenu()) {
                        showPlayer();
                    } else {
                        onBackPressed();
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SPACE:
                    showMainMenu();
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER: {
                    openChannelMenu();
                    break;
                }
                // On leanback devices, left opens the main menu. Elsewhere, left and right step
                // the aspect ratio backward and forward while playing.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (AndroidUtils.isLeanbackDevice()) {
                        showMainMenu();
                    } else if (mVideoView.isPlaying()) {
                        mVideoView.previousAspectRatio();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mVideoView.isPlaying()) {
                        mVideoView.nextAspectRatio();
                    }
                    break;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        } else if (shutterView.getVisibility() == View.VISIBLE) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    showMainMenu();
                    break;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Sends command 1 for the current channel, the same as the lock and unlock items of the
     * channel options.
     */
    @OnClick(R.id.player_ib_lock)
    void onLockClick() {
        playerController.selectChannel(playerController.getCurrentChannel(), 1);
    }

    /**
     * Toggles the channel menu.
     */
    @OnClick(R.id.player_ib_drawer_arrow)
    void onMenuButtonClick() {
        if (channelMenu.isShown()) {
            showPlayer();
        } else {
            openChannelMenu();
        }
    }

    /**
     * On Lollipop and later, requestVisibleBehind(true) asks to keep playing behind a translucent
     * activity; if granted, only the menu closes. Otherwise playback stops here only when
     * finishing, and onStop stops it in other cases.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (AndroidUtils.isLollipopOrLater() && requestVisibleBehind(true)) {
            showPlayer();
        } else {
            if (isFinishing()) {
                stopPlayback();
            }
        }
    }

    /**
     * Tints the button with the accent color while pressed and removes the tint on release; the
     * lock button returns to white instead. Each touch cancels the hide timer and restarts it,
     * except on the menu arrow or while the menu is open. Returning false lets the click listener
     * still fire.
     */
    @OnTouch({R.id.player_ib_aspect, R.id.player_ib_drawer_arrow, R.id.player_ib_settings, R.id.player_ib_lock, R.id.player_ib_next, R.id.player_ib_previous, R.id.player_ib_exit})
    boolean onPlayerUiButtonTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageButton) v).setColorFilter(getApplicationContext().getResources().getColor(R.color.color_accent));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v.getId() == R.id.player_ib_lock) {
                ibLock.setColorFilter(Color.WHITE);
            } else {
                ((ImageButton) v).clearColorFilter();
            }
        }
        uiHandler.removeMessages(UI_HIDE_CONTROLS);
        if (v.getId() != R.id.player_ib_drawer_arrow && !channelMenu.isVisibleMenu()) {
            uiHandler.sendEmptyMessageDelayed(UI_HIDE_CONTROLS, defaultTimeout * 2);
        }
        return false;
    }

    /**
     * Restarts playback when a channel is current but the view is not playing, as after onStop
     * released the player.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (playerController.getCurrentChannel() != null) {
            if (mVideoView != null && !mVideoView.isPlaying()) {
                startPlayback();
            }
        }
        applySystemUiFlags();
    }

    @OnClick(R.id.player_ib_settings)
    void onSettingsClick() {
        showMainMenu();
    }

    /**
     * Reattaches the loader and restarts the program refresh loop when there is an EPG. The volume
     * observer is re-registered only once setupPlayer has set audioManager.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerController.attachView(this);

        if (playerController.hasEpg()) {
            uiHandler.sendEmptyMessage(REFRESH_CHANNELS);
        }
        if (audioManager != null) {
            registerVolumeObserver();
        }
    }

    /**
     * Leaving the screen stops playback and cancels all timers, including the refresh loop. It
     * also forgets an entered password so locked channels ask again, and gives back the system
     * brightness.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopPlayback();
        uiHandler.removeCallbacksAndMessages(null);
        AppPrefs.getInstance().setPasswordEntered(false);
        unregisterVolumeObserver();
        restoreScreenBrightness();
    }

    /**
     * The screen stops taking focus so remote keys go into the menu, and the loader's filter is
     * reapplied before the menu shows. Nothing happens before a loader exists.
     */
    public void openChannelMenu() {
        if (playerController != null) {
            screen.setFocusable(false);
            playerController.reapplyFilter();
            channelMenu.show();
        }
    }

    @OnClick(R.id.player_ib_previous)
    void prevButtonClicked() {
        playerController.playPrevious();
    }

    /**
     * The seek bar covers 0..maxVolume in whole volume steps.
     */
    protected void setupVolumeControl() {
        sbVolumeControl.setMax(maxVolume);
        sbVolumeControl.setProgress((int) currentVolume);
        sbVolumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean tracking = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // tracking is true only while the user drags. setProgress calls from swipes and
                // the volume observer therefore do not call setVolume again.
                if (tracking) {
                    setVolume(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
            }

        });

        // Holds off auto-hide while the bar is touched and restarts the 6000 ms timer on release.
        // Returning false keeps normal seek bar handling.
        sbVolumeControl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                uiHandler.removeMessages(UI_HIDE_CONTROLS);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    uiHandler.sendEmptyMessageDelayed(UI_HIDE_CONTROLS, defaultTimeout * 2);
                }
                return false;
            }
        });
    }

    protected void setupPlayerListeners() {
        // A playback error is reported to the loader and disables the aspect button.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                playerController.onPlaybackError();
                disableAspectButton();
                return true;
            }
        });
        // Every aspect change is passed to the loader. Once a stream is prepared, the aspect
        // button is enabled.
        mVideoView.setOnAspectRatioChangeListener(new NgVideoView.AspectRatioChangeListener() {
            @Override
            public void onAspectRatioChanged(int aspectRatio) {
                playerController.setAspectRatio(aspectRatio);
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                enableAspectButton();
            }
        });

        // Vertical moves change volume on the right two fifths and brightness on the left two
        // fifths. A horizontal swipe of more than 150 px changes channel, and a short tap toggles
        // the controls or closes the menu. screenSize is set on the first touch from the smaller
        // display side. Returning true keeps the whole gesture on this view.
        screen.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                if (screenSize == 0)
                    screenSize = Math.min(metrics.widthPixels, metrics.heightPixels);

                float y_changed, x_changed;
                // Changes are measured from the last step's point. With no start point both are 0,
                // so coef is 0/0, NaN, which fails the > 2 test. A purely vertical move divides by
                // zero and gives Infinity, which passes.
                if (touchStartX != -1 && touchStartY != -1) {
                    y_changed = event.getRawY() - touchStartY;
                    x_changed = event.getRawX() - touchStartX;
                } else {
                    x_changed = 0f;
                    y_changed = 0f;
                }
                // coef is the gradient's move to determine a neutral zone
                float coef = Math.abs(y_changed / x_changed);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartY = event.getRawY();
                        currentVolume =  audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        touchMode= TOUCH_NONE;
                        touchStartX = event.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move counts when it is more than twice as steep as it is wide, and the
                        // start point moves along each time, so deltas are per step. On a 1920 px
                        // wide screen, x above 1152 changes volume, below 768 changes brightness,
                        // and the middle fifth does nothing.
                        if (touchMode!= TOUCH_SWIPE && coef > 2.0f) {
                            touchStartY = event.getRawY();
                            touchStartX = event.getRawX();
                            //right side
                            int x = (int) touchStartX;
                            if (x > (metrics.widthPixels) * 3 / 5) {
                                adjustVolume(y_changed);
                            }
                            //left side
                            if (x < (metrics.widthPixels) * 2 / 5) {
                                adjustBrightness(y_changed);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:  //Detect swipe
                        // Only gestures that changed neither volume nor brightness can become
                        // swipes or taps.
                        if (touchMode == TOUCH_NONE) {  //if no swiping action performed
                            float x = event.getX();
                            // Moving right more than 150 px plays the previous channel, moving
                            // left the next one.
                            if (Math.abs(x - touchStartX) > 150 ) {
                                if (!channelMenu.isVisibleMenu()) { //do not perform swipe while menu is visible
                                    if (x > touchStartX) {
                                        playerController.playPrevious();
                                    } else {
                                        playerController.playNext();
                                    }
                                }
                            } else { //is not swipe
                                if (channelMenu.isVisibleMenu()) {
                                    showPlayer();
                                } else {
                                    // A tap posts UI_HIDE_CONTROLS after 300 ms, which toggles the
                                    // panels.
                                    uiHandler.sendEmptyMessageDelayed(UI_HIDE_CONTROLS, 300);
                                }
                            }
                        } else {
                            // After a volume or brightness gesture, the release only resets the
                            // mode.
                            touchMode = TOUCH_NONE;
                        }
                        // Clearing the start point marks the gesture as finished, so the next
                        // event measures zero movement until ACTION_DOWN sets a new start.
                        touchStartX = -1;
                        touchStartY = -1;
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Routes channel menu events to the loader and to the panel timer logic.
     */
    protected void setupChannelMenuListener() {
        channelMenu.setChannelMenuListener(new ChannelMenu.ChannelMenuListener() {
            @Override
            public void onMenuShown() {
                hideOverlays();
            }

            @Override
            public void onChannelSelected(Channel channel) {
                playerController.onChannelSelected(channel);
            }

            @Override
            public void onCategorySelected(String category) {
                // After switching category, a default channel is chosen when none is current.
                playerController.setCategory(category);
                if (playerController.getCurrentChannel() == null) {
                    playerController.selectDefaultChannel();
                }
            }

            @Override
            public void onMenuHidden() {
                resetAutoHideTimer();
            }

            @Override
            public void onChannelLongClick(Channel channel) {
                playerController.onChannelLongClick(channel);
            }

            @Override
            public void onFavoriteClick(Channel channel) {
                // Uses the same 900 ms window and timestamp as the favorite button.
                long now = System.currentTimeMillis();
                if (lastFavoriteClickTime < now - 900) { //prevent double clicks
                    lastFavoriteClickTime = now;
                    if (!channel.isFavorite()) {
                        playerController.favorite(channel);
                    } else {
                        playerController.unfavorite(channel);
                    }
                }
            }
        });
    }

    /**
     * Runs on dialog dismisses, key presses, control toggles and resume, because the system can
     * show its bars again. Full screen is always set and immersive mode from KitKat on. Navigation
     * flags apply only on supported devices, and hiding the navigation bar only on non-Honeycomb
     * ones.
     */
    public void applySystemUiFlags() {

        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // navigation flags are only applied on supported devices
        int navigationOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;

        if (!AndroidUtils.isHoneycombDevice())
            navigationOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        if (AndroidUtils.isKitKatOrLater())
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (AndroidUtils.isSupportedDevice())
            uiOptions |= navigationOptions;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    public void exitApplication(){
        AppUtils.exitApp(this);
    }


    /**
     * Keeps currentVolume and the seek bar in step with volume changes made elsewhere, such as by
     * the hardware volume keys.
     */
    private class VolumeObserver extends ContentObserver {

        VolumeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Notifications caused by this observer itself are not delivered.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (audioManager != null) {

                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Settings changes that leave the music volume alone do nothing. During a volume
                // swipe the bar is left to adjustVolume; other changes show it as a percentage, 10
                // of 15 giving 66.
                if (currentVolume != volume) {
                    currentVolume = volume;
                    // Skipped while finishing or after unbind has cleared the fields.
                    if (!isFinishing() && sbVolumeControl != null && playerOverlayInfo != null) {
                        sbVolumeControl.setProgress((int)currentVolume);
                        if (touchMode != TOUCH_VOLUME) {
                            float percent = currentVolume * 100.f / maxVolume;
                            showVerticalBar((int) percent, TOUCH_VOLUME);
                        }
                    }
                }
            }
        }
    }
}
