/*
 * A focusable vertical panel that lists channels under a swipeable category picker, with a header
 * holding back and search buttons and a search field that opens with a circular reveal, built to
 * be driven by a D-pad remote as well as by touch. initView inflates and binds the layout, then
 * setCategories and setChannels feed it data, and refreshAdapter picks a locked-channel adapter or
 * the default one from the selected category. dispatchKeyEvent routes up and down to throttled
 * handlers that wrap focus between the ends of the list, and routes left and right to category
 * changes. categoryIndex remembers the category the last channel was opened from, and hide returns
 * the picker to it. User actions are reported through ChannelMenuListener.
 */
package com.lorranix.hlstv.ui.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorranix.hlstv.model.Channel;
import com.lorranix.hlstv.settings.AppPrefs;
import com.lorranix.hlstv.ui.activity.MainActivity;
import com.lorranix.hlstv.ui.adapter.BaseChannelAdapter;
import com.lorranix.hlstv.ui.adapter.ChannelAdapterPlaceholder;
import com.lorranix.hlstv.ui.adapter.ChannelLockedAdapter;
import com.lorranix.hlstv.ui.adapter.DefaultChannelAdapter;
import com.lorranix.hlstv.util.AndroidUtils;
import com.wefika.horizontalpicker.HorizontalPicker;

import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import net.maximuma.iptv.R;

public class ChannelMenu extends LinearLayout {
    @Bind(R.id.channel_layout_channels_list)
    RecyclerView mRecyclerView;
    @Bind(R.id.picker)
    HorizontalPicker picker;
    @Bind(R.id.picker_left_arrow)
    ImageView leftArrow;
    @Bind(R.id.picker_right_arrow)
    ImageView rightArrow;
    @Bind(R.id.channel_layout_header)
    PercentRelativeLayout header;
    @Bind(R.id.channel_layout_search_button)
    ImageButton btnSearch;
    @Bind(R.id.channel_layout_back_arrow)
    ImageButton btnBack;
    @Bind(R.id.channel_layout_search_layout)
    FrameLayout searchLayout;
    @Bind(R.id.channel_layout_search_view)
    SearchView searchView;
    @Bind(R.id.channel_layout_reveal_layout)
    RevealFrameLayout revealLayout;

    /**
     * Holds the caller's list itself (setChannels assigns the reference), so removeChannel shrinks
     * the caller's list too; it is the source for the adapter and for search results.
     */
    private ArrayList<Channel> channels;
    /**
     * Replaced by refreshAdapter when the category switches between locked and normal, so
     * setupAdapterListener must run again after each replacement.
     */
    private BaseChannelAdapter adapter;
    private Channel currentChannel;
    /**
     * Picker index of the category the current channel belongs to; set on row click and by
     * setCurrentCategory, and shifted by insertCategory, removeCategory and removeCurrentCategory
     * so it keeps naming the same category.
     */
    private int categoryIndex;
    /**
     * Index among the currently laid-out child rows, not an adapter position, so it only means the
     * same row while the list has not scrolled.
     */
    private int focusedChildIndex;
    /**
     * True while a scrollToFirst or scrollToLast listener is still waiting to move focus; it stops
     * repeated key presses from stacking more scroll listeners.
     */
    private boolean pendingFocus;
    /**
     * Time in milliseconds of the last up or down press that was acted on; dispatchKeyEvent resets
     * it to 0 on key release so a fresh press is never throttled.
     */
    private long lastKeyTime = 0;

    private ChannelMenuListener listener;
    /**
     * Kept so code that changes the picker selection itself can run the same selection handler
     * directly.
     */
    private HorizontalPicker.OnItemSelected pickerListener;

    public ChannelMenu(Context context) {
        super(context);
        // The layout editor's preview skips inflation and binding, so every bound field stays null
        // there.
        if (!isInEditMode()) {
            initView(context);
        }
    }

    public ChannelMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initView(context);
        }
    }

    /**
     * Shows only the arrows that lead somewhere: with values [A, B, C], selection 0 hides the left
     * arrow, selection 2 hides the right one, and selection 1 shows both. With one value or none,
     * both are hidden. INVISIBLE keeps their space so the picker does not shift.
     */
    private void updateArrows() {
        if (picker != null && picker.getValues() != null) {
            if (picker.getValues().length > 1) {
                if (picker.getSelectedItem() == 0) {
                    leftArrow.setVisibility(View.INVISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                } else if (picker.getSelectedItem() == picker.getValues().length - 1) {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.INVISIBLE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                }
            } else {
                leftArrow.setVisibility(View.INVISIBLE);
                rightArrow.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Grows the search layout from the center of the search button to a radius reaching the
     * farthest header corner. For example, a button center at (900, 30) in a 1000×60 header gives
     * hypot(900, 30), about 900.5 pixels. revealLayout is made visible before the animation
     * starts, so isSearchVisible is already true and a second call does nothing.
     */
    private void showSearch() {
        if (!isSearchVisible()) {
            int cx = (btnSearch.getLeft() + btnSearch.getRight()) / 2;
            int cy = (btnSearch.getTop() + btnSearch.getBottom()) / 2;

            float finalRadius = (float) Math.hypot(Math.max(cx, header.getWidth() - cx), Math.max(cy, header.getHeight() - cy));
            revealLayout.setVisibility(VISIBLE);
            android.animation.Animator anim = ViewAnimationUtils.createCircularReveal(searchLayout, cx, cy, 0, finalRadius);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(200);
            anim.addListener(new android.animation.Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(android.animation.Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(android.animation.Animator arg0) {
                }

                @Override
                public void onAnimationEnd(android.animation.Animator arg0) {
                    // The query field is expanded only after the reveal finishes, and its close
                    // button is made focusable so D-pad users can reach it.
                    searchView.setVisibility(VISIBLE);
                    searchView.setIconified(false);
                    ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
                    if (closeButton != null)
                        closeButton.setFocusable(true);
                }

                @Override
                public void onAnimationCancel(android.animation.Animator arg0) {
                }
            });
            anim.start();
        }
    }

    private boolean isSearchVisible() {
        return revealLayout.getVisibility() == VISIBLE;
    }

    /**
     * Clears the query and reloads the full channel list only when a filter is active, then always
     * collapses the search layout.
     */
    private void resetSearch() {
        if (adapter.hasFilter()) {
            adapter.setFilter(null);
            searchView.setQuery("", false);
            adapter.setItems(channels);
        }
        hideSearch();
    }

    /**
     * Shrinks the search layout to radius 0 around the vertical middle of its right edge.
     * isSearchVisible stays true until the animation ends and revealLayout becomes GONE.
     */
    private void hideSearch() {
        if (isSearchVisible()) {
            int cx = searchLayout.getRight();
            int cy = (searchLayout.getTop() + searchLayout.getBottom()) / 2;

            float initialRadius = (float) Math.hypot(Math.max(cx, btnSearch.getWidth() - cx), Math.max(cy, btnSearch.getHeight() - cy));
            Animator anim = ViewAnimationUtils.createCircularReveal(searchLayout, cx, cy, initialRadius, 0);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(200);
            anim.addListener(new android.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(android.animation.Animator animator) {
                    // The context is cast to MainActivity, so this view only works when hosted
                    // directly by that activity.
                    MainActivity activity = (MainActivity) getContext();
                    activity.applySystemUiFlags();
                }

                @Override
                public void onAnimationRepeat(android.animation.Animator animator) {
                }

                @Override
                public void onAnimationEnd(android.animation.Animator animator) {
                    revealLayout.setVisibility(GONE);
                    searchView.setVisibility(GONE);
                    // Without touch mode the focused search view would disappear with nothing
                    // focused, so focus is moved to the back button.
                    if (!searchView.isInTouchMode())
                        btnBack.requestFocus();
                }

                @Override
                public void onAnimationCancel(android.animation.Animator animator) {
                }
            });
            anim.start();
        }
    }

    private void initView(Context context) {
        // Passing this as the root attaches the layout's children to the menu itself; binding has
        // to come before the setup calls because all of them use the bound fields.
        ButterKnife.bind(this, inflate(context, R.layout.channel_menu_layout, this));
        setOrientation(VERTICAL);
        setFocusable(true);
        setupPicker();
        setupRecycler();
        setupSearch();
    }

    /**
     * With isKeyPressed, a synthetic D-pad event is sent to the picker so it moves and calls its
     * own listener. Otherwise the selection is stepped directly and pickerListener is run by hand.
     * The direct left step only happens from index 2 or higher, so from 1 the selection stays and
     * the handler simply runs again. The direct right step only happens while at least two entries
     * follow, so with 5 values a selection of 3 stays at 3. Left at index 0 moves focus to the
     * back button, and right at the last index does nothing.
     */
    private void moveCategory(boolean isLeft, boolean isKeyPressed) {
        int selected = picker.getSelectedItem();
        if (isLeft) {
            if (selected != 0) {
                if (isKeyPressed) {
                    picker.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                } else {
                    if (selected > 1) {
                        picker.setSelectedItem(--selected);
                    }
                    pickerListener.onItemSelected(picker.getSelectedItem());
                }
            } else {
                btnBack.requestFocus();
            }
        } else {
            if (selected != picker.getValues().length - 1) {
                if (isKeyPressed) {
                    picker.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                } else {
                    if (picker.getValues().length > selected + 2) {
                        picker.setSelectedItem(++selected);
                    }
                    pickerListener.onItemSelected(picker.getSelectedItem());
                }
            }
        }
    }

    /**
     * Acts only when more than 55 ms have passed since the last handled press: with lastKeyTime
     * 1000, a key at 1040 is consumed with no effect, and one at 1060 is processed. When the
     * focused last row is the list's final item, focus wraps to position 0, either directly if
     * every item is laid out or through scrollToFirst. Any other case goes to normal focus search.
     */
    private boolean handleDownKey(KeyEvent event, long keyTime) {
        boolean isHandled = true;
        // throttle too fast scrolling
        if (lastKeyTime < keyTime - 55) {
            lastKeyTime = keyTime;
            if (!isSearchVisible() && isAtBottom()) {
                if (mRecyclerView.getChildCount() == adapter.getItemCount()) {
                    mRecyclerView.getLayoutManager().findViewByPosition(0).requestFocus();
                } else if (!pendingFocus) {
                    scrollToFirst();
                }
            } else {
                isHandled = super.dispatchKeyEvent(event);
            }
        }
        return isHandled;
    }

    /**
     * Mirror of handleDownKey: the focused first row at the top of the list wraps to the last
     * item. The direct branch uses childCount - 1, which is the last position only because every
     * item is laid out in that case.
     */
    private boolean handleUpKey(KeyEvent event, long keyTime) {
        boolean isHandled = true;
        // throttle too fast scrolling
        if (lastKeyTime < keyTime - 55) {
            lastKeyTime = keyTime;
            if (!isSearchVisible() && isAtTop()) {
                if (mRecyclerView.getChildCount() == adapter.getItemCount()) {
                    mRecyclerView.getLayoutManager().findViewByPosition(mRecyclerView.getChildCount() - 1).requestFocus();
                } else {
                    if (!pendingFocus) {
                        scrollToLast();
                    }
                }
            } else {
                isHandled = super.dispatchKeyEvent(event);
            }
        }
        return isHandled;
    }

    /**
     * Rebuilds the picker values so ALL comes first, FAVORITES second, LOCKED last, and the other
     * categories sit between them in descending order. For example, values [ALL, FAVORITES, B, A]
     * with selection 2 (B) and insert "C" become [ALL, FAVORITES, C, B, A]; C lands at 2, so the
     * selection moves to 3 and still shows B. The comparator casts to String, so every picker
     * value must be a String.
     */
    private void insertCategory(String category) {
        if (category != null) {
            ArrayList<CharSequence> list = new ArrayList<>(picker.getValues().length + 1);
            list.addAll(Arrays.asList(picker.getValues()));
            if (!list.contains(category)) {
                int selectedIndex = picker.getSelectedItem();
                list.add(category);
                boolean hasFavorites = list.remove(getResources().getString(R.string.category_favorites_upper));
                // the ALL entry is put at the head whenever ALL or FAVORITES was present
                boolean hasAll = list.remove(getResources().getString(R.string.category_all_upper)) || hasFavorites;
                boolean hasLocked = list.remove(getResources().getString(R.string.category_locked_upper));

                Collections.sort(list, new Comparator<CharSequence>() {
                    @Override
                    public int compare(CharSequence x1, CharSequence x2) {
                        return ((String) x2).compareTo((String) x1);
                    }
                });

                if (hasAll) {
                    list.add(0, getResources().getString(R.string.category_all_upper));
                }

                if (!category.equalsIgnoreCase(getResources().getString(R.string.category_locked_upper))) {
                    if (!hasAll) {
                        selectedIndex++;
                    }
                }

                if (hasFavorites) {
                    list.add(1, getResources().getString(R.string.category_favorites_upper));
                }

                if (hasLocked) {
                    list.add(list.size(), getResources().getString(R.string.category_locked_upper));
                }

                picker.setValues(list.toArray(new CharSequence[list.size()]));

                // Shifts the remembered category right when the new entry lands at or before it,
                // so it keeps pointing at the same name.
                if (categoryIndex >= list.indexOf(category)) {
                    categoryIndex++;
                }

                if (selectedIndex >= list.indexOf(category)) {
                    picker.setSelectedItem(++selectedIndex);
                } else {
                    picker.setSelectedItem(selectedIndex);
                }
            }
            // Arrows are refreshed even when the category was already present.
            updateArrows();
        }
    }

    /**
     * Exact, case-sensitive match, unlike indexOfCategory, which ignores case.
     */
    private boolean hasCategory(String category) {
        boolean hadCategory = false;
        if (category != null) {
            for (int i = 0; i < picker.getValues().length; i++) {
                if (picker.getValues()[i].equals(category)) {
                    hadCategory = true;
                    break;
                }
            }
        }
        return hadCategory;
    }

    /**
     * Removes the first equal value; selection and categoryIndex are left for the caller to fix.
     */
    private void dropCategoryValue(String category) {
        if (category != null) {
            ArrayList<CharSequence> list = new ArrayList<>(picker.getValues().length);
            list.addAll(Arrays.asList(picker.getValues()));
            list.remove(category);
            picker.setValues(list.toArray(new CharSequence[list.size()]));
            updateArrows();
        }
    }

    /**
     * Case-insensitive search that returns the first match, or -1 for null or an absent name.
     */
    private int indexOfCategory(String category) {
        if (category != null) {
            for (int i = 0; i < picker.getValues().length; i++) {
                if (picker.getValues()[i].toString().equalsIgnoreCase(category)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Works only on a row that is currently laid out; clearing the color filter lets the filled
     * star show its own colors before the pulse plays.
     */
    private void showFavoriteAnimation(Channel channel) {
        ImageView mark = findFavoriteIcon(channel);
        if (mark != null) {
            mark.clearColorFilter();
            mark.setImageResource(R.drawable.ic_star);
            mark.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pulse));
        }
    }

    private ImageView findFavoriteIcon(Channel channel) {
        // Rows are found by a tag equal to the channel's hashCode as a boxed Integer; null means
        // the row is not on screen.
        View channelView = mRecyclerView.findViewWithTag(channel.hashCode());
        if (channelView != null) {
            return (ImageView) channelView.findViewById(R.id.image_favorite);
        }
        return null;
    }

    private void setupSearch() {
        // Returning true skips SearchView's own close handling, so resetSearch alone clears the
        // filter and collapses the field.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                resetSearch();
                return true;
            }
        });
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        if (closeButton != null)
            closeButton.setColorFilter(Color.WHITE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false afterwards lets SearchView apply its default submit handling
                // too.
                AndroidUtils.toggleSoftKeyboard(getContext());
                MainActivity activity = (MainActivity) getContext();
                activity.applySystemUiFlags();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The filter is set before the items are given: an empty query restores the plain
                // list through setItems, and any other query passes the full list to setChannels
                // with the filter already set.
                adapter.setFilter(newText);
                if (newText == null || newText.isEmpty()) {
                    adapter.setItems(channels);
                } else {
                    adapter.setChannels(channels);
                }
                return false;
            }
        });
    }

    private void setupPicker() {
        // The listener is stored in pickerListener in the same expression so other methods can
        // call it. Index fallback: an index in range is used as is; one past the end uses the
        // previous entry, so with 4 values, i = 4 reports values[3]; anything else reports
        // values[0]. Nothing happens, arrows included, while no ChannelMenuListener is set.
        picker.setOnItemSelectedListener(pickerListener = new HorizontalPicker.OnItemSelected() {
            @Override
            public void onItemSelected(int i) {
                if (listener != null) {
                    if (i >= 0 && picker.getValues().length > i) {
                        listener.onCategorySelected(picker.getValues()[i].toString());
                    } else if (i > 0 && picker.getValues().length > i - 1) {
                        listener.onCategorySelected(picker.getValues()[i - 1].toString());
                    } else {
                        listener.onCategorySelected(picker.getValues()[0].toString());
                    }
                    updateArrows();
                }
            }
        });
        // The picker never takes focus; left and right reach it through dispatchKeyEvent and
        // moveCategory instead.
        picker.setFocusable(false);
    }

    private void setupRecycler() {
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.line_divider));
        mRecyclerView.addItemDecoration(itemDecoration);

        // An empty adapter is installed at once so the adapter is never null before setChannels
        // runs.
        adapter = new DefaultChannelAdapter(new ArrayList<Channel>());
        mRecyclerView.setAdapter(adapter);
        setupAdapterListener();

        // Turning off change animations lets the range-change notifications in refreshList and
        // refreshPrograms rebind rows in place instead of cross-fading them.
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }

    /**
     * listener is called without a null check, so row clicks need setChannelMenuListener first.
     * Recording categoryIndex on click is what lets hide return the picker to the opened channel's
     * category.
     */
    private void setupAdapterListener() {
        adapter.setClickListener(new BaseChannelAdapter.ChannelClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Channel channel = adapter.getItem(position);
                categoryIndex = picker.getSelectedItem();
                listener.onChannelSelected(channel);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                Channel channel = adapter.getItem(position);
                listener.onChannelLongClick(channel);
            }

            @Override
            public void onFavoriteClick(View view, int position) {
                Channel channel = adapter.getItem(position);
                listener.onFavoriteClick(channel);
            }
        });
    }

    /**
     * Child 0 is the first laid-out row, not necessarily position 0; nothing is focused in touch
     * mode.
     */
    private void focusFirstChild() {
        if (mRecyclerView != null && !this.isInTouchMode()) {
            final View firstChild = mRecyclerView.getChildAt(0);
            if (firstChild != null) {
                firstChild.requestFocus();
            }
        }
    }

    private void focusLastChild() {
        if (mRecyclerView == null || mRecyclerView.getChildCount() <= 0) {
            return;
        }
        final View lastChild = mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1);
        if (lastChild != null) {
            lastChild.requestFocus();
        }
    }

    /**
     * If the current channel's row is on screen, it is focused with no scroll. Otherwise a scroll
     * listener waits for the row to be laid out, focuses it and then removes itself. In touch mode
     * the list still scrolls but no focus is set. The scroll position comes from channels, not
     * from the adapter.
     */
    private void scrollToCurrentChannel() {
        if (currentChannel != null) {
            if (!isInTouchMode()) {
                final View view = mRecyclerView.findViewWithTag(currentChannel.hashCode());
                if (view != null) {
                    view.requestFocus();
                    return;
                } else {
                    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView view, int dx, int dy) {
                            super.onScrolled(view, dx, dy);
                            View focus = mRecyclerView.findViewWithTag(currentChannel.hashCode());
                            if (focus != null) {
                                focus.requestFocus();
                                mRecyclerView.removeOnScrollListener(this);
                            }
                        }
                    };
                    mRecyclerView.addOnScrollListener(scrollListener);
                }
            }
            if (channels.contains(currentChannel)) {
                mRecyclerView.getLayoutManager().scrollToPosition(channels.indexOf(currentChannel));
            }
        }
    }

    /**
     * The adapter is told about the channel for future binds, and visible rows are recolored now.
     * The matching row gets the current colors unless it is focused, and all other rows get the
     * defaults.
     */
    private void refreshCurrentChannel() {
        adapter.setCurrentChannel(currentChannel);
        if (mRecyclerView != null) {
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                View child = mRecyclerView.getChildAt(i);
                if (child.getTag() != null && currentChannel != null && child.getTag().equals(currentChannel.hashCode())) {
                    if (!child.isFocused()) {
                        adapter.applyCurrentColors(child);
                    }
                } else {
                    adapter.applyDefaultColors(child);
                }
            }
        }
    }

    /**
     * Falls back to 0 when no row has focus; if several match, the last one wins.
     */
    private void saveFocusedIndex() {
        focusedChildIndex = 0;
        if (mRecyclerView != null) {
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                if (mRecyclerView.getChildAt(i) != null) {
                    if (mRecyclerView.getChildAt(i).hasFocus()) {
                        focusedChildIndex = i;
                    }
                }
            }
        }
    }

    /**
     * In non-touch mode, a listener is registered before scrolling that waits until the first
     * child is bound to position 0, then focuses it, clears pendingFocus and removes itself.
     * onScrolled stops any remaining motion so the check can run as soon as the jump lands. The
     * scroll itself happens in touch mode too.
     */
    private void scrollToFirst() {
        if (!isInTouchMode()) {
            RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                private void onScrollSettled(RecyclerView view) {
                    if (isFirstChildTagged()) {
                        focusFirstChild();
                        pendingFocus = false;
                        view.removeOnScrollListener(this);
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView view, int newState) {
                    super.onScrollStateChanged(view, newState);
                    if (mRecyclerView != null) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            onScrollSettled(view);
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    super.onScrolled(view, dx, dy);
                    if (mRecyclerView != null) {
                        mRecyclerView.stopScroll();
                        if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                            onScrollSettled(view);
                        }
                    }
                }
            };
            mRecyclerView.addOnScrollListener(scrollListener);
            pendingFocus = true;
        }
        mRecyclerView.getLayoutManager().scrollToPosition(0);
    }

    /**
     * Same scheme as scrollToFirst, targeting the adapter's last position and focusing the last
     * laid-out child.
     */
    private void scrollToLast() {
        if (!isInTouchMode()) {
            RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                private void onScrollSettled(RecyclerView view) {
                    if (isLastChildTagged()) {
                        focusLastChild();
                        pendingFocus = false;
                        view.removeOnScrollListener(this);
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView view, int newState) {
                    super.onScrollStateChanged(view, newState);
                    if (mRecyclerView != null) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            onScrollSettled(view);
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    super.onScrolled(view, dx, dy);
                    if (mRecyclerView != null) {
                        mRecyclerView.stopScroll();
                        if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                            onScrollSettled(view);
                        }
                    }
                }
            };
            mRecyclerView.addOnScrollListener(scrollListener);
            pendingFocus = true;
        }
        mRecyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * True only with more than one item and focus inside child 0 while that child shows adapter
     * item 0.
     */
    private boolean isAtTop() {
        if (mRecyclerView.getLayoutManager().getItemCount() > 1) {
            if (mRecyclerView.getChildAt(0).hasFocus() && isFirstChildTagged()) {
                return true;
            }
        }
        return false;
    }

    private boolean isFirstChildTagged() {
        return mRecyclerView.getChildAt(0).getTag().equals(adapter.getItem(0).hashCode());
    }

    /**
     * Counterpart of isAtTop for the last child and the adapter's final item.
     */
    private boolean isAtBottom() {
        if (mRecyclerView.getLayoutManager().getItemCount() > 1) {
            if (mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1).hasFocus() && isLastChildTagged()) {
                return true;
            }
        }
        return false;
    }

    private boolean isLastChildTagged() {
        return mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1).getTag().equals(adapter.getItem(adapter.getItemCount() - 1).hashCode());
    }

    /**
     * The layout listener is registered before notifyItemRangeChanged so it catches the layout
     * pass that the rebind causes. It removes itself once the list has a nonzero size, then
     * restores focus to the saved child index. The version check exists because
     * removeOnGlobalLayoutListener only exists from Jelly Bean onward.
     */
    private void refreshList() {
        if (isVisibleMenu()) {
            saveFocusedIndex();
        }

        if (adapter != null) {
            if (mRecyclerView != null && mRecyclerView.getViewTreeObserver() != null) {
                mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (mRecyclerView != null) {
                                    final int width = mRecyclerView.getWidth();
                                    final int height = mRecyclerView.getHeight();
                                    if (width > 0 && height > 0) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        } else {
                                            //noinspection deprecation
                                            mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        }
                                        restoreFocusIndex();
                                    }
                                }
                            }
                        }
                );
            }
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    /**
     * If fewer rows are laid out than the saved index, nothing is focused.
     */
    private void restoreFocusIndex() {
        if (isVisibleMenu() && !isInTouchMode()) {
            if (mRecyclerView.getChildAt(focusedChildIndex) != null) {
                mRecyclerView.getChildAt(focusedChildIndex).requestFocus();
            }
        }
    }

    /**
     * The selection index is read before the value is dropped, and each branch works from that old
     * index. In the last branch categoryIndex moves left when it was past the removed entry: with
     * [ALL, A, B, C, D], categoryIndex 4 (D) and B removed at 2, it becomes 3, where D now sits.
     * The closing handler call relies on the listener's fallback when the selection is one past
     * the end.
     */
    private void removeCurrentCategory() {
        int currentPickerIndex = picker.getSelectedItem();
        dropCategoryValue(getCurrentlySelectedCategory());
        if (currentPickerIndex == picker.getValues().length - 1) {
            moveCategory(false, false);
        } else if (currentPickerIndex == 1 && categoryIndex == 1) {
            if (hasCategory(getResources().getString(R.string.category_all_upper))) {
                picker.setSelectedItem(0);
                categoryIndex = 0;
            }
        } else {
            if (categoryIndex > 0 && categoryIndex > currentPickerIndex) {
                --categoryIndex;
            } else if (categoryIndex == currentPickerIndex && currentPickerIndex == picker.getValues().length) {
                --categoryIndex;
            }
        }
        pickerListener.onItemSelected(picker.getSelectedItem());
    }

    public void show() {
        // Nothing happens, not even onMenuShown, when there are no channels or the app is not
        // activated.
        if (channels != null && !channels.isEmpty() && AppPrefs.getInstance().isActivated()) {
            if (mRecyclerView != null && mRecyclerView.getViewTreeObserver() != null) {
                // Focus waits for the first layout with a real size, since rows do not exist
                // before it; the listener then removes itself.
                mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                final int width = mRecyclerView.getWidth();
                                final int height = mRecyclerView.getHeight();
                                if (width > 0 && height > 0) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } else {
                                        //noinspection deprecation
                                        mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                    if (currentChannel != null) {
                                        scrollToCurrentChannel();
                                    } else {
                                        focusFirstChild();
                                    }
                                }
                            }
                        }
                );
            }
            setVisibility(View.VISIBLE);
            // bringToFront draws the menu above its siblings in the parent.
            this.bringToFront();
            if (listener != null) {
                listener.onMenuShown();
            }
        }
    }

    /**
     * Search is reset first so the adapter holds the full list. When the adapter's only row is
     * this channel, the whole category is dropped instead of the row. The channel always leaves
     * the shared channels list.
     */
    public void removeChannel(Channel channel) {
        if (isSearchVisible()) {
            resetSearch();
        }
        channels.remove(channel);
        if (adapter.getItemCount() == 1) {
            removeCurrentCategory();
        } else {
            adapter.remove(channel);
        }
    }

    public void addCategory(String category) {
        insertCategory(category);
    }

    public void hide() {
        if (isSearchVisible()) {
            resetSearch();
        }
        // If the user browsed to another category without opening a channel, the picker is put
        // back and the handler runs, so the listener reloads that category.
        if (picker.getSelectedItem() != categoryIndex) {
            setVisibility(GONE);
            picker.setSelectedItem(categoryIndex);
            pickerListener.onItemSelected(picker.getSelectedItem());
        } else {
            this.setVisibility(View.INVISIBLE);
            this.setVisibility(GONE);
        }
        if (listener != null) {
            listener.onMenuHidden();
        }
    }

    public void markFavorite(Channel channel) {
        showFavoriteAnimation(channel);
    }

    public void removeCategory(String category) {
        // The lookup ignores case, but dropCategoryValue removes by exact equality. categoryIndex
        // moves left when it is at or past the removed index but never below 0: with [ALL, A, B],
        // categoryIndex 2 and A removed, it becomes 1. A selection past the removed entry steps
        // left through moveCategory, which also runs the handler.
        int index = indexOfCategory(category);
        if (index != -1) {
            dropCategoryValue(category);
            if (categoryIndex >= index && categoryIndex > 0) {
                --categoryIndex;
            }
            if (picker.getValues().length == 1) {
                categoryIndex = 0;
            }
            if (picker.getSelectedItem() > index) {
                moveCategory(true, false);
            }
        }
    }

    public void unmarkFavorite(Channel channel) {
        ImageView mark = findFavoriteIcon(channel);
        if (mark != null) {
            mark.setImageResource(R.drawable.ic_star_border);
        }
    }

    public boolean isVisibleMenu() {
        return getVisibility() == VISIBLE;
    }

    /**
     * A new adapter is created only when the category type changes between locked and normal.
     * After each replacement it gets the items and the click listener again. Null or empty
     * channels just clear the current adapter, and the current-channel colors are reapplied either
     * way.
     */
    public void refreshAdapter() {
        if (channels != null && !channels.isEmpty()) {
            final String lockedCategory = getResources().getString(R.string.category_locked_upper);
            if (lockedCategory.equals(getCurrentlySelectedCategory())) {
                if (adapter instanceof ChannelLockedAdapter) {
                    adapter.setItems(channels);
                } else {
                    adapter = new ChannelLockedAdapter(new ArrayList<Channel>(channels.size()));
                    mRecyclerView.setAdapter(adapter);
                    adapter.setItems(channels);
                    setupAdapterListener();
                }
            } else {
                if (adapter instanceof DefaultChannelAdapter) {
                    adapter.setItems(channels);
                } else {
                    adapter = new DefaultChannelAdapter(new ArrayList<Channel>(channels.size()));
                    mRecyclerView.setAdapter(adapter);
                    adapter.setItems(channels);
                    setupAdapterListener();
                }
            }
        } else {
            adapter.clear();
        }
        refreshCurrentChannel();
    }

    public void deleteChannel(Channel channel) {
        removeChannel(channel);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isHandled = true;
        int keyCode = event.getKeyCode();
        // Computed once, before any focus changes this method makes.
        boolean headerUnfocused = !(btnSearch.isFocused() || btnBack.isFocused() || searchView.isFocused());
        long keyTime = System.currentTimeMillis();

        // Only key-down events are handled here; releasing up or down resets the throttle so the
        // next separate press is acted on immediately.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK:
                    // With search open, back or escape closes it and consumes the key; otherwise
                    // the key falls through to super at the end.
                    if (isSearchVisible()) {
                        resetSearch();
                        return isHandled;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_UP: {
                    // While search is open, up and down are intercepted only when the list has
                    // focus, so the search field keeps its own navigation.
                    if (isSearchVisible()) {
                        if (mRecyclerView.hasFocus()) {
                            return handleUpKey(event, keyTime);
                        }
                        break;
                    }
                    if (headerUnfocused) {
                        return handleUpKey(event, keyTime);
                    }
                    break;
                }

                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    if (isSearchVisible()) {
                        if (mRecyclerView.hasFocus()) {
                            return handleDownKey(event, keyTime);
                        }
                        break;
                    }
                    if (headerUnfocused && !isSearchVisible()) {
                        return handleDownKey(event, keyTime);
                    }
                    break;
                }

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // With search open, left jumps to the back button when the close button is
                    // focused or the list has focus, or when the close button is absent; otherwise
                    // it is left to the search field.
                    if (isSearchVisible()) {
                        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
                        if (closeButton != null && !closeButton.isFocused() && !mRecyclerView.hasFocus()) {
                            break;
                        }
                        btnBack.requestFocus();
                        return isHandled;
                    }
                    // Without search, left changes category only when no header control has focus,
                    // so the header buttons keep normal focus movement.
                    if (headerUnfocused) {
                        moveCategory(true, true);
                        return isHandled;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (isSearchVisible()) {
                        // With search open, the first right press moves focus into the search
                        // field and later ones are left to it.
                        if (!searchView.hasFocus()) {
                            searchView.requestFocus();
                            return isHandled;
                        }
                        break;
                    }
                    if (headerUnfocused) {
                        moveCategory(false, true);
                        return isHandled;
                    }
                    break;

                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_F3:
                    showSearch();
                    return isHandled;

                default:
                    // Every other key goes straight to the default dispatch.
                    return super.dispatchKeyEvent(event);
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                lastKeyTime = 0;
            }
        }
        isHandled = super.dispatchKeyEvent(event);
        return isHandled;
    }

    public void dropChannel(Channel channel) {
        removeChannel(channel);
    }

    public boolean isCurrentCategorySelected() {
        if (picker.getSelectedItem() == categoryIndex) {
            return true;
        }
        return false;
    }

    public void restoreFocus() {
        refreshList();
    }

    public void refreshPrograms() {
        if (adapter != null) {
            // The ChannelAdapterPlaceholder payload reaches the adapter's payload-aware bind, so
            // rows can be updated in part instead of fully rebound.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), new ChannelAdapterPlaceholder());
        }
    }

    public BaseChannelAdapter getCorrespondingAdapter() {
        // Builds a new adapter over channels on each call; it is not attached to the list.
        return getResources().getString(R.string.category_locked_upper).equals(getCurrentlySelectedCategory()) ? new ChannelLockedAdapter(channels) : new DefaultChannelAdapter(channels);
    }

    public String getCurrentlySelectedCategory() {
        String category = null;
        // Returns null when the selection equals the number of values: with 3 values, selection 3
        // gives null, and selection 2 gives the third value.
        if (picker.getValues().length != picker.getSelectedItem()) {
            category = picker.getValues()[picker.getSelectedItem()].toString();
        }
        return category;
    }

    public void resetToFirstCategory() {
        // Only acts while the menu and its ancestors are visible; the handler runs only if the
        // selection actually changes, and search opens either way.
        if (isShown()) {
            if (picker.getSelectedItem() > 0) {
                picker.setSelectedItem(0);
                pickerListener.onItemSelected(picker.getSelectedItem());
            }
            showSearch();
        }
    }

    @OnClick(R.id.picker_left_arrow)
    void onLeftArrowClick() {
        // Goes through the key path so the picker moves and reports the change itself, the same as
        // a D-pad left press.
        moveCategory(true, true);
    }

    @OnClick(R.id.picker_right_arrow)
    void onRightArrowClick() {
        moveCategory(false, true);
    }

    @OnClick(R.id.channel_layout_back_arrow)
    void onBackClick() {
        // Back first closes an open search; only a second press hides the menu.
        if (isSearchVisible()) {
            resetSearch();
        } else {
            hide();
        }
    }

    @OnClick(R.id.channel_layout_search_button)
    void onSearchClick() {
        showSearch();
    }

    public void setCategories(ArrayList<CharSequence> categories) {
        // Replaces the values outright; selection and categoryIndex are not adjusted.
        picker.setValues(categories.toArray(new CharSequence[categories.size()]));
        updateArrows();
    }

    public void setChannelMenuListener(ChannelMenuListener listener) {
        this.listener = listener;
    }

    public void setChannels(ArrayList<Channel> channels) {
        this.channels = channels;
        // A one-shot layout listener focuses the first row once the list has a real size. The
        // mRecyclerView field is used here without a null check, so this must be called after
        // binding.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final int width = mRecyclerView.getWidth();
                        final int height = mRecyclerView.getHeight();
                        if (width > 0 && height > 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                //noinspection deprecation
                                mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            focusFirstChild();
                        }
                    }
                }
        );
        refreshAdapter();
        if (adapter != null) {
            if (channels != null && !channels.isEmpty()) {
                // The list is reset to the top so a new channel list never opens mid-scroll.
                mRecyclerView.getLayoutManager().scrollToPosition(0);
            }
        }
    }

    public void setCurrentCategory(String category) {
        if (picker != null && category != null) {
            // The match ignores case, and an unknown category leaves the selection as it is. The
            // picker listener is not called, so no onCategorySelected follows.
            int index = indexOfCategory(category);
            if (picker.getValues().length > index && index != -1) {
                picker.setSelectedItem(index);
                categoryIndex = index;
            }
        }
        updateArrows();
    }

    public void setCurrentChannel(Channel channel) {
        this.currentChannel = channel;
        // Stores the channel and recolors the visible rows at once.
        refreshCurrentChannel();
    }

    /**
     * Receives menu events. onChannelSelected and the row callbacks are called without a null
     * check.
     */
    public interface ChannelMenuListener {
        /**
         * Called at the end of show, only when the menu actually became visible.
         */
        void onMenuShown();

        void onChannelSelected(Channel channel);

        /**
         * Receives the picker value's text, chosen through the index fallback in setupPicker.
         */
        void onCategorySelected(String category);

        /**
         * Called from hide every time, after any category restore.
         */
        void onMenuHidden();

        void onChannelLongClick(Channel channel);

        void onFavoriteClick(Channel channel);
    }
}
