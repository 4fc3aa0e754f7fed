/*
 * Loads an M3U playlist through Rx (fetched on the io scheduler, delivered on the main thread),
 * parses it and groups the channels into a multimap keyed by category, with locked channels pulled
 * under one separate key. It then builds the category list for the view and restores the saved
 * channel and category from AppPrefs. Selection, prev/next navigation, favorites, locking and
 * aspect ratio all read and update the shared channelMap, filteredChannels and currentChannel, and
 * the view is notified as each changes. A main-looper Handler drives the playlist retry, delayed
 * saves, the daily EPG refresh and the retry after a playback error. The load path is
 * loadPlaylist, then loadPlaylistSource, onPlaylistLoaded, parsePlaylist, restoreAspectRatios,
 * applyChannels and refreshCategories, and loadEpg and applyEpg follow.
 */
package com.lorranix.hlstv.presenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.common.collect.HashMultimap;
import com.lorranix.hlstv.BasePresenter;
import com.lorranix.hlstv.HlsIptvApplication;
import com.lorranix.hlstv.model.Channel;
import com.lorranix.hlstv.model.Epg;
import com.lorranix.hlstv.network.EpgService;
import com.lorranix.hlstv.network.PlaylistService;
import com.lorranix.hlstv.settings.AppPrefs;
import com.lorranix.hlstv.util.AppUtils;
import com.lorranix.hlstv.util.M3uParser;
import com.lorranix.hlstv.util.M3uTextParser;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.maximuma.iptv.R;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Subclasses supply onPlaylistError, onEpgError and onPlaylistEmpty. getView() comes from
 * BasePresenter and is null-checked only in setCurrentChannel, applyEpg and the playlist onNext;
 * every other method assumes a view is attached.
 */
public abstract class ChannelListPresenter extends BasePresenter<ChannelListContract.ChannelListView> {
    /**
     * Read from resources once at class load and compared with equals against map keys and the
     * saved last category.
     */
    private static final String lockedCategoryName = HlsIptvApplication.getInstance().getString(R.string.category_locked_upper);
    /**
     * Like the favorites name, this is a pseudo-category that is never a map key: ALL shows every
     * unlocked channel and FAVORITES every unlocked channel with the favorite flag.
     */
    private static final String allCategoryName = HlsIptvApplication.getInstance().getString(R.string.category_all_upper);
    private static final String favoritesCategoryName = HlsIptvApplication.getInstance().getResources().getString(R.string.category_favorites_upper);

    /**
     * Values of Message.what handled by uiHandler; each is posted empty, so only its arrival
     * matters.
     */
    protected static final int MESSAGE_LOAD_PLAYLIST = 0x6;
    protected static final int MESSAGE_SAVE_CHANNELS = 0x5;
    protected static final int MESSAGE_AUTOSELECT_CHANNEL = 0x8;
    protected static final int MESSAGE_DAILY_REFRESH = 0x9;
    protected static final int MESSAGE_RELOAD_EPG = 0x7;
    /**
     * Both subscriptions are kept so that unsubscribeAll can cancel in-flight requests in
     * onDestroy.
     */
    protected Subscription loadSubscription;
    protected Subscription epgSubscription;
    protected boolean playlistLoaded;
    /**
     * Reset to false on every EPG delivery in loadEpg.
     */
    protected boolean epgErrorLogged;
    protected boolean epgLoaded;
    /**
     * The sorted list behind the shown channel list and behind next/previous navigation. It is
     * null until setCategory first runs, and it is replaced only there.
     */
    private ArrayList<Channel> filteredChannels;
    /**
     * Null until the first setCategory; saveCategory writes it only when it is non-null.
     */
    private String selectedCategory;
    /**
     * The sort setting last seen by isSortUnchanged; it starts false, the default of the field.
     */
    private boolean
            lastAlphabeticalSort;
    /**
     * Keys are a channel's getCategory() value, which may be null, or lockedCategoryName for
     * channels locked in prefs. Each channel sits under exactly one key. get on a missing key returns
     * an empty set, not null.
     */
    private HashMultimap<String, Channel> channelMap = HashMultimap.create();
    /**
     * Assigned through setCurrentChannel, and directly in selectChannel for a locked channel and
     * in unlockChannel.
     */
    private Channel currentChannel = null;
    /**
     * Bound to the main looper, so every case runs on the UI thread, the same thread the Rx
     * results are observed on; returning true marks each message as handled.
     */
    protected final Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LOAD_PLAYLIST:
                    // playlistLoaded is set in applyChannels and cleared only in showEmpty. After a
                    // non-empty playlist has been applied, later load messages are ignored.
                    if (!playlistLoaded) {
                        // A retry posted by showEmpty arrives here; playlistLoaded being false
                        // allows it.
                        loadPlaylist();
                    }
                    break;
                case MESSAGE_RELOAD_EPG:
                    reloadEpg();
                    break;
                case MESSAGE_DAILY_REFRESH:
                    reloadEpg();
                    // 86400000 ms is 24 × 60 × 60 × 1000, so after scheduleRefresh posts the first
                    // message the EPG reloads once a day, each run posting the next.
                    uiHandler.sendEmptyMessageDelayed(MESSAGE_DAILY_REFRESH, 86400000L);
                    break;
                case MESSAGE_SAVE_CHANNELS:
                    // The prefs write runs on a fresh thread instead of the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            saveChannels();
                        }
                    }).start();
                    break;
                case MESSAGE_AUTOSELECT_CHANNEL:
                    // Posted 5000 ms after a playback error; choosing the same channel again
                    // restarts playback through setCurrentChannel.
                    selectChannel(currentChannel, 0);
                    break;
            }
            return true;
        }
    });

    /**
     * The category list is sent to the view before a channel is selected; selection then calls
     * showCategory for one of those names.
     */
    private void refreshCategories() {
        buildCategoryList();

        selectInitialChannel();
    }

    /**
     * The order is ALL, FAVORITES, the named categories in descending order, and LOCKED last. Each
     * entry appears only when it has channels.
     */
    private void buildCategoryList() {
        final ArrayList<CharSequence> categories = new ArrayList<>();
        ArrayList<String> categoryNames = new ArrayList<>();
        // ALL appears only if at least one channel is unlocked. For example, 5 channels with all 5
        // locked give equal sizes, so ALL is left out.
        if (!channelMap.values().isEmpty()
                && channelMap.values().size() != lockedChannels().size())
            categories.add(allCategoryName);

        if (!getFavoriteChannels().isEmpty())
            categories.add(favoritesCategoryName);

        // The null key, used for channels without a category, gets no entry of its own; those
        // channels are reached through ALL.
        if (channelMap.keySet() != null) {
            for (String key: channelMap.keySet()) {
                if (key != null) {
                    categoryNames.add(key);
                }
            }
        }

        // remove returns whether the name was present; pulling it out here lets it be appended
        // after the sort, so LOCKED always comes last.
        boolean containsLocked = categoryNames.remove(lockedCategoryName);

        // For example, KIDS, NEWS and SPORT come out as SPORT, NEWS, KIDS.
        Collections.sort(categoryNames, reverseComparator);
        if (containsLocked)
            categoryNames.add(lockedCategoryName);
        categories.addAll(categoryNames);
        getView().showCategories(categories);
    }

    // Sorts category names in descending order
    private static Comparator<CharSequence> reverseComparator = new Comparator<CharSequence>() {
        @Override
        public int compare(CharSequence lhs, CharSequence rhs) {
            // The casts hold because the list only ever receives String keys.
            return ((String) rhs).compareTo((String) lhs);
        }
    };

    /**
     * The number is stored when the channel has one and the URL otherwise; selectInitialChannel
     * treats either stored value as a previous channel.
     */
    private void saveCurrentChannel() {
        if (getCurrentChannel() != null) {
            if (getCurrentChannel().getNumber() != null)
                AppPrefs.getInstance().setCurrentChannelId(getCurrentChannel().getNumber().intValue());
            else
                AppPrefs.getInstance().setCurrentChannelUrl(getCurrentChannel().getUrl());
        }
    }

    /**
     * An empty map is saved as null rather than as an empty collection.
     */
    private void saveChannels() {
        if (channelMap.size() > 0) {
            AppPrefs.getInstance().savePlaylist(channelMap.values());
        } else {
            AppPrefs.getInstance().savePlaylist(null);
        }
    }

    private void saveCategory() {
        if (selectedCategory != null)
            AppPrefs.getInstance().setLastCategory(selectedCategory);
    }

    private ArrayList<Channel> collectUnlockedChannels() {
        // The capacity is total minus locked, which is exactly the number of unlocked channels.
        final ArrayList<Channel> channels = new ArrayList<>(channelMap.values().size() - lockedChannels().size());

        // Every key except the locked one is included, the null key too, so channels without a
        // category appear here.
        for (String key: channelMap.keySet()) {
            if (!lockedCategoryName.equals(key))
                channels.addAll(channelMap.get(key));
        }
        return channels;
    }

    /**
     * A saved channel is looked for first; when there is none, ALL is shown. If neither path
     * leaves a current channel, selectDefaultChannel picks one. An empty map shows the error and
     * schedules a reload.
     */
    private void selectInitialChannel() {
        AppPrefs prefs = AppPrefs.getInstance();

        // -1 means no saved channel id.
        boolean hasPreviousChannel = prefs.getChannelId() != -1
                || prefs.getChannelUrl() != null;
        if (!channelMap.isEmpty()) {
            if (hasPreviousChannel)
                selectFirstMatchingChannel();
            else
                showCategory(allCategoryName);
            if (getCurrentChannel() == null)
                selectDefaultChannel();
        } else
            showEmpty();
    }

    /**
     * Searches for the channel that prefs marks as current. The search covers all values when the
     * saved category is ALL, FAVORITES or null, and only that category's set otherwise. The first
     * match is selected and no match leaves currentChannel untouched.
     */
    private void selectFirstMatchingChannel() {
        AppPrefs prefs = AppPrefs.getInstance();
        String savedCategory = AppPrefs.getInstance().getLastCategory();
        final boolean isAllCategory = allCategoryName.equals(savedCategory);
        final boolean isFavoritesCategory = !isAllCategory
                && favoritesCategoryName.equals(savedCategory);
        final boolean isLockedCategory = !isFavoritesCategory
                && lockedCategoryName.equals(savedCategory);
        // If the saved category no longer exists, get returns an empty set, so the loop finds
        // nothing and the caller falls back to selectDefaultChannel.
        Collection<Channel> channels = (isAllCategory || isFavoritesCategory || savedCategory == null)
                ? channelMap.values() : channelMap.get(savedCategory);

        for (Channel channel: channels) {
            if (prefs.isCurrentChannel(channel)) {
                // Only the three pseudo-categories can make this true. For example, with saved
                // SPORT and the channel found under SPORT it stays false, and showChannelCategory
                // shows SPORT from the channel itself.
                boolean savedCategoryHoldsChannel = (isAllCategory && collectUnlockedChannels().contains(channel))
                        || (isFavoritesCategory && getFavoriteChannels().contains(channel))
                        || (isLockedCategory && lockedChannels().contains(channel));

                // For ALL, FAVORITES or LOCKED that still hold the channel, the saved view is
                // restored; otherwise the channel's own category is shown.
                if (savedCategory != null && savedCategoryHoldsChannel)
                    showSavedCategory();
                else
                    showChannelCategory(channel);
                selectChannel(channel, 0);
                break;
            }
        }
    }

    private void showSavedCategory() {
        String savedCategory = AppPrefs.getInstance().getLastCategory();
        if (savedCategory != null)
            showCategory(savedCategory);
    }

    /**
     * Guava's get returns a live view of the values under the key, so later put or remove calls on
     * the locked key show up in the returned set.
     */
    private Collection<Channel> lockedChannels() {
        return channelMap.get(lockedCategoryName);
    }

    /**
     * This check also updates the stored value. When the setting has changed it returns false
     * once, and the next call returns true.
     */
    private boolean isSortUnchanged() {
        if (lastAlphabeticalSort == AppPrefs.getInstance().isAlphabeticalSortEnabled()) {
            return true;
        } else {
            lastAlphabeticalSort = AppPrefs.getInstance().isAlphabeticalSortEnabled();
            return false;
        }
    }

    /**
     * When createEpgObservable gives null, nothing is subscribed and epgSubscription keeps its old
     * value.
     */
    private void loadEpg() {

        Observable<List<Epg>> observable = createEpgObservable();
        if (observable != null)
            epgSubscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Epg>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        onEpgError(e);
                    }

                    @Override
                    public void onNext(List<Epg> epg) {
                        // epgLoaded is set by the first non-empty EPG list and never cleared
                        // here.
                        epgErrorLogged = false;
                        applyEpg(epg);
                        // Only a non-empty list marks the EPG as loaded; an empty one is still
                        // applied and still resets epgErrorLogged.
                        if (epg != null && !epg.isEmpty())
                            epgLoaded = true;
                    }
                });
    }

    /**
     * Already-unsubscribed or never-started subscriptions are skipped.
     */
    private void unsubscribeAll() {
        if (loadSubscription != null && !loadSubscription.isUnsubscribed())
            loadSubscription.unsubscribe();
        if (epgSubscription != null && !epgSubscription.isUnsubscribed())
            epgSubscription.unsubscribe();
    }

    /**
     * fetch() fills Picasso's cache without a target. Channels with a null or empty logo URL are
     * skipped.
     */
    private void prefetchLogos(ArrayList<Channel> channels) {
        // Each logo is loaded into Picasso's cache ahead of display.
        for (Channel ch : channels) {
            if (ch.getLogoUrl() != null && !ch.getLogoUrl().isEmpty()) {
                Picasso.with(HlsIptvApplication.getInstance().getApplicationContext())
                        .load(ch.getLogoUrl())
                        .fetch();
            }
        }
    }

    /**
     * Any exception from parsing, aspect ratio restoring or applying is logged and handled as an
     * empty playlist.
     */
    private void parsePlaylist(String content) {
        try {
            // The entries array is copied into an ArrayList so that later steps can use indexOf
            // and the list can be sorted.
            M3uParser.ParsedPlaylist source = new M3uTextParser().parse(content);
            ArrayList<Channel> channels = new ArrayList<>(Arrays.asList(source.getEntries()));
            // Saved ratios are copied onto the fresh channels before they go into the map, so the
            // map holds channels that already carry them.
            restoreAspectRatios(channels);
            applyChannels(channels);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logException(HlsIptvApplication.getInstance().getResources().getString(R.string.event_cant_load_playlist),
                    ex.getMessage(), ex);
            // The subclass decides how an unparsable playlist is reported or retried.
            onPlaylistEmpty();
        }
    }

    /**
     * Sorts in place, by name when alphabetical sort is on and by playlist order otherwise.
     */
    private void sortChannels(ArrayList<Channel> channels) {
        if (AppPrefs.getInstance().isAlphabeticalSortEnabled())
            Collections.sort(channels, Channel.ChannelComparators.nameComparator);
        else
            Collections.sort(channels, Channel.ChannelComparators.orderComparator);
    }

    /**
     * Clears the saved last category when that category disappears, so the next start does not try
     * to restore it.
     */
    private void removeCategory(String category) {
        if (category != null) {
            if (category.equals(AppPrefs.getInstance().getLastCategory()))
                AppPrefs.getInstance().setLastCategory(null);
        }
        getView().showCategoryRemoved(category);
    }

    /**
     * Playback is always stopped first. A null channel leaves it stopped and reports a null
     * selection to the view. Nothing happens at all when no view is attached.
     */
    private void setCurrentChannel(final Channel channel) {
        if (getView() != null) {
            getView().stopPlayback();
            String oldChannelName = null;
            // oldChannelName is non-null only when a different, non-null channel is chosen, so
            // channel info is shown only on a real change and not on replay.
            if (channel != null && !channel.equals(currentChannel))
                oldChannelName = channel.getName();
            currentChannel = channel;
            if (currentChannel != null) {
                getView().startPlayback();

                // A real selection cancels any pending error retry.
                if (uiHandler.hasMessages(MESSAGE_AUTOSELECT_CHANNEL)) {
                    uiHandler.removeMessages(MESSAGE_AUTOSELECT_CHANNEL);
                }

                if (oldChannelName != null)
                    getView().showChannelInfo();

                saveCurrentChannel();
            }
            // The view is told about the selection even when the channel is null.
            getView().showChannelSelected(currentChannel);
        }
    }

    /**
     * Order of choice: LOCKED for a locked channel, its own category when it has one, and ALL for
     * a channel without a category.
     */
    private void showChannelCategory(Channel channel) {
        if (isLocked(channel))
            showCategory(lockedCategoryName);
        else if (channel.getCategory() != null)
            showCategory(channel.getCategory());
        else
            showCategory(allCategoryName);
    }

    /**
     * Returns the entry after the given one in filteredChannels, wrapping from the last to the
     * first; playNext uses it. With [A, B, C], C gives A and A gives B. It
     * returns null when the channel is absent or the list has only one entry.
     */
    private Channel nextChannelWrapping(Channel channel) {
        Channel found = null;
        if (channel != null && filteredChannels != null && !filteredChannels.isEmpty()) {
            int idx = filteredChannels.indexOf(channel);
            if (idx >= 0 && filteredChannels.size() > 1) {
                if (idx + 1 == filteredChannels.size())
                    found = filteredChannels.get(0);
                else
                    found = filteredChannels.get(idx + 1);
            }
        }
        return found;
    }

    /**
     * The mirror of nextChannelWrapping: with [A, B, C], A gives C and C gives B. A single entry
     * or an absent channel gives null.
     */
    private Channel previousChannelWrapping(Channel channel) {
        Channel found = null;
        if (channel != null && filteredChannels != null && !filteredChannels.isEmpty()) {
            int idx = filteredChannels.indexOf(channel);
            if (idx >= 0) {
                if (idx == 0 && filteredChannels.size() > 1) {
                    found = filteredChannels.get(filteredChannels.size() - 1);
                } else if (idx > 0) {
                    found = filteredChannels.get(idx - 1);
                }
            }
        }
        return found;
    }

    /**
     * Does not wrap: the last entry, an absent channel or a null list gives null.
     */
    private Channel nextChannel(Channel channel) {
        Channel found = null;
        if (channel != null && filteredChannels != null && !filteredChannels.isEmpty()) {
            int idx = filteredChannels.indexOf(channel);
            if (idx >= 0 && idx + 1 != filteredChannels.size()) {
                found = filteredChannels.get(idx + 1);
            }
        }
        return found;
    }

    /**
     * Does not wrap: the first entry or an absent channel gives null.
     */
    private Channel previousChannelInList(Channel channel) {
        Channel found = null;
        if (channel != null && filteredChannels != null && !filteredChannels.isEmpty()) {
            int idx = filteredChannels.indexOf(channel);
            if (idx > 0)
                found = getFilteredChannels().get(idx - 1);
        }
        return found;
    }

    /**
     * Lock state is read from map membership rather than from prefs, so it changes as soon as
     * lockChannel or unlockChannel moves the channel.
     */
    private boolean isLocked(Channel channel) {
        return lockedChannels().contains(channel);
    }

    /**
     * Results arrive on the main thread. With no view attached the response is ignored. A body
     * that cannot be read is treated as an empty playlist, and in that case no EPG load follows.
     */
    private void loadPlaylistSource() {
        final Observable<ResponseBody> observable = createPlaylistObservable();
        if (observable != null)
            loadSubscription = observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ResponseBody>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            onPlaylistError(e);
                        }

                        @Override
                        public void onNext(ResponseBody response) {
                            // The EPG is requested after every readable response, whatever the
                            // parse result was.
                            if (getView() != null)
                                try {
                                    onPlaylistLoaded(response.string());
                                    loadEpg();
                                } catch (IOException e) {
                                    // onPlaylistLoaded(null) routes to onPlaylistEmpty.
                                    e.printStackTrace();
                                    onPlaylistLoaded(null);
                                }
                        }
                    });
    }

    /**
     * Stores the value in the current channel's aspect ratio; that channel must not be null. Saves
     * are coalesced: the first change posts one save 2000 ms later, and it writes the whole map.
     */
    public void setAspectRatio(int aspectRatio) {
        // Example: the ratio goes from 0 to 1 at t, and a save is posted for t+2000. A change to 2
        // at t+500 finds that message pending and posts nothing, so the single save at t+2000
        // writes 2.
        int oldAspectRatio = currentChannel.getAspectRatio();
        currentChannel.setAspectRatio(aspectRatio);
        if (oldAspectRatio != aspectRatio) {
            getView().showAspectRatio(aspectRatio);
            // The save writes the whole channel map on its own thread.
            if (!uiHandler.hasMessages(MESSAGE_SAVE_CHANNELS))
                uiHandler.sendEmptyMessageDelayed(MESSAGE_SAVE_CHANNELS, 2000);
        }
    }

    abstract void onPlaylistError(Throwable error);

    /**
     * saveCategory runs first so the category persists even on reselection. Reselecting the
     * current channel only shows the player, unless it is locked and the password was not entered.
     */
    public void onChannelSelected(Channel channel) {
        // Example: with A current and unlocked, choosing A again only shows the player. If A is
        // locked and no password has been entered, selectChannel runs again and shows the shutter
        // and the prompt.
        final boolean isLocked = isLocked(channel);
        boolean isSameChannelSelected = (currentChannel != null && currentChannel.equals(channel));

        saveCategory();

        // When currentChannel is null, isSameChannelSelected is false anyway; the null test is
        // written out explicitly here.
        if (currentChannel == null || !isSameChannelSelected || (isLocked && !AppPrefs.getInstance().isPasswordEntered())) {
            selectChannel(channel, 0);
        } else {
            getView().showPlayer();
        }
    }

    /**
     * An empty list keeps the old map and schedules a retry. Otherwise the map is rebuilt: locked
     * channels go under the locked key whatever their category is.
     */
    protected void applyChannels(ArrayList<Channel> channels) {
        if (channels.isEmpty())
            showEmpty();
        else {
            // From here on, MESSAGE_LOAD_PLAYLIST is ignored until showEmpty clears the flag.
            playlistLoaded = true;
            // The map is cleared before rebuilding, so channels missing from the new playlist
            // disappear.
            channelMap.clear();
            for (Channel channel : channels) {
                if (AppPrefs.getInstance().isLocked(channel))
                    channelMap.put(lockedCategoryName, channel);
                else {
                    // The favorite flag is what getFavoriteChannels, canUnfavoriteCurrent and
                    // isCurrentFavorite
                    // read as "favorite".
                    if (AppPrefs.getInstance().isFavorite(channel))
                        channel.setFavorite(true);
                    // A channel without a category goes under the null key.
                    channelMap.put(channel.getCategory(), channel);
                }
            }
            // The map must be complete before categories are built and a channel is selected.
            refreshCategories();
            prefetchLogos(channels);
        }
    }

    /**
     * Each EPG entry is matched to a channel whose number equals its channel id. Only the first
     * match takes it, and channels without a number never get EPG. The view refreshes once after
     * all entries are applied.
     */
    protected void applyEpg(List<Epg> epg) {
        if (getView() != null) {
            for (Epg info : epg) {
                for (Channel channel : channelMap.values()) {
                    if (channel.getNumber() != null && channel.getNumber().intValue() == info.getChannelId()) {
                        channel.setEpg(info);
                        break;
                    }
                }
            }
            getView().refreshView();
        }
    }

    /**
     * action 0 plays the channel; any other value only asks the password for it. A locked channel
     * without the entered password becomes current and is saved, but the view shows the locked
     * shutter and the password prompt instead of playing.
     */
    public void selectChannel(final Channel channel, final int action) {
        // A new choice cancels a pending playback-error retry, so the retry cannot override it.
        uiHandler.removeMessages(MESSAGE_AUTOSELECT_CHANNEL);

        final boolean isLocked = isLocked(channel);
        if (action == 0) {
            if (!isLocked || AppPrefs.getInstance().isPasswordEntered()) {
                setCurrentChannel(channel);
            } else {
                // Assigned directly rather than through setCurrentChannel, so nothing starts
                // playing, but the channel and the category are still persisted.
                currentChannel = channel;
                saveCurrentChannel();
                saveCategory();
                getView().stopPlayback();
                getView().showChannelSelected(channel);
                getView().showChannelInfo();
                getView().showLockedShutter();
                // Per the view contract, action 0 here marks a locked channel awaiting
                // confirmation.
                getView().askPassword(channel, action);
            }
        } else
            getView().askPassword(channel, action);
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending message, including a scheduled save,
     * the playlist retry and the daily refresh.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unsubscribeAll();
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The lock state is passed along so the options can offer lock or unlock.
     */
    public void onChannelLongClick(Channel channel) {
        final boolean isLocked = isLocked(channel);
        getView().showChannelOptions(channel, isLocked);
    }

    /**
     * Action 0 records the entered password and plays the channel. Action 1 toggles lock state.
     * Other values are ignored.
     */
    public void onChannelAction(Channel channel, final int action) {
        // Action 0 follows a successful password prompt; action 1 toggles the lock from the
        // options.
        if (action == 0) {
            // The flag is global: once it is set, selectChannel plays any locked channel without
            // asking again.
            AppPrefs.getInstance().setPasswordEntered(true);
            getView().restoreMenuFocus();
            setCurrentChannel(channel);
        } else if (action == 1) {
            if (!isLocked(channel))
                lockChannel(channel);
            else
                unlockChannel(channel);
        }
    }

    /**
     * A null response skips parsing and goes straight to onPlaylistEmpty.
     */
    protected void onPlaylistLoaded(String response) {
        if (response != null) {
            parsePlaylist(response);
        } else {
            onPlaylistEmpty();
        }
    }

    abstract void onEpgError(Throwable ex);

    /**
     * Copies the saved aspect ratio (the value setAspectRatio stores) onto equal channels in the
     * fresh list.
     * Channels not found in the saved playlist keep their parsed value.
     */
    protected void restoreAspectRatios(ArrayList<Channel> channels) {
        // Channels are matched by equals through indexOf, so the cost is saved × fresh entries.
        Collection<Channel> saved = AppPrefs.getInstance().getPlaylist();
        if (saved != null && !saved.isEmpty() && channels != null && !channels.isEmpty()) {
            for (Channel ch : saved) {
                int idx = channels.indexOf(ch);
                if (idx != -1) {
                    Channel found = channels.get(idx);
                    found.setAspectRatio(ch.getAspectRatio());
                }
            }
        }
    }

    /**
     * Choosing the category already selected does nothing, not even a re-sort; reapplyFilter
     * covers a changed sort setting. An unknown name gives an empty list through the empty set
     * from get.
     */
    public void setCategory(String category) {
        if (category != null && !category.equals(getSelectedCategory())) {
            if (category.equalsIgnoreCase(allCategoryName)) {
                filteredChannels = collectUnlockedChannels();
            } else if (category.equalsIgnoreCase(HlsIptvApplication.getInstance().getResources()
                    .getString(R.string.category_favorites_upper))) {
                filteredChannels = getFavoriteChannels();
            } else {
                // The set is copied so that sorting filteredChannels does not touch the map.
                Set<Channel> channels = channelMap.get(category);
                filteredChannels = new ArrayList<>(channels.size());
                filteredChannels.addAll(channels);
            }

            // setCategory leaves an empty list unsorted, but it is still shown and the category
            // still becomes selected.
            if (filteredChannels != null && !filteredChannels.isEmpty())
                sortChannels(filteredChannels);

            selectedCategory = category;
            getView().showChannelList(getFilteredChannels());
        }
    }

    /**
     * showCategoryAdded gets a category name whenever that category goes from empty to non-empty;
     * here that means the first favorite.
     */
    public void favorite(Channel channel) {
        channel.setFavorite(true);
        getView().showFavoriteAdded(channel);
        AppPrefs.getInstance().addFavorite(channel);
        // The flag is already set, so a count of 1 means this is the first unlocked favorite.
        if (getFavoriteChannels().size() == 1)
            getView().showCategoryAdded(favoritesCategoryName);
        if (favoritesCategoryName.equals(selectedCategory))
            getView().showChannelList(getFavoriteChannels());
    }

    /**
     * The name is shown even when setCategory ignores it as already selected.
     */
    public void showCategory(String category) {
        getView().showCategoryName(category);
        setCategory(category);
    }

    /**
     * Reports epgLoaded, which is true once any non-empty EPG list has arrived.
     */
    public boolean hasEpg() {
        return epgLoaded;
    }

    /**
     * This starts the 24-hour chain that the MESSAGE_DAILY_REFRESH case keeps re-posting.
     */
    public void scheduleRefresh() {
        uiHandler.sendEmptyMessageDelayed(MESSAGE_DAILY_REFRESH, 86400000L);
    }

    /**
     * The flag is cleared before the lookups below, so getFavoriteChannels no longer counts this
     * channel.
     */
    public void unfavorite(Channel channel) {
        channel.setFavorite(false);
        AppPrefs.getInstance().removeFavorite(channel);
        getView().showFavoriteRemoved(channel);
        // While FAVORITES is shown, the row is removed in place; when it was the current channel,
        // the view moves to ALL.
        if (favoritesCategoryName.equals(selectedCategory)) {
            getView().removeFromChannelList(channel);
            if (currentChannel.equals(channel))
                showCategory(allCategoryName);
        } else {
            ArrayList<Channel> favorites = getFavoriteChannels();
            // In any other category, the FAVORITES entry is dropped once no unlocked favorite is
            // left.
            if (favorites == null || favorites.isEmpty() || favorites.get(0) == null)
                removeCategory(favoritesCategoryName);
        }
    }

    /**
     * Wraps from the first entry to the last; a null result, from a single entry or an absent
     * channel, leaves playback as it is.
     */
    public void playPrevious() {
        Channel previousCh = previousChannelWrapping(currentChannel);
        if (previousCh != null) {
            selectChannel(previousCh, 0);
        }
    }

    /**
     * Moves the channel from its category key to the locked key. The empty check runs before the
     * put so it detects the first locked channel. filteredChannels is not rebuilt.
     */
    public void lockChannel(Channel channel) {
        // Prefs and the map are updated before the view is told, so isLocked is already true for
        // the calls below.
        AppPrefs.getInstance().addLocked(channel);
        channelMap.remove(channel.getCategory(), channel);
        // Empty before the put means this is the first locked channel, so LOCKED is added to the
        // view.
        if (lockedChannels().isEmpty())
            getView().showCategoryAdded(lockedCategoryName);
        channelMap.put(lockedCategoryName, channel);
        // For the current channel, the previous entry in filteredChannels is preferred, then the
        // next one; with neither, playback stops and currentChannel becomes null.
        if (channel.equals(getCurrentChannel())) {
            Channel nextCh = previousChannelInList(getCurrentChannel());
            if (nextCh != null) {
                getView().showChannelLocked(channel);
                selectChannel(nextCh, 0);
            } else {
                nextCh = nextChannel(getCurrentChannel());
                if (nextCh != null) {
                    getView().showChannelLocked(channel);
                    selectChannel(nextCh, 0);
                } else {
                    getView().showChannelLocked(channel);
                    setCurrentChannel(null);
                }
            }
        } else
            getView().showChannelLocked(channel);
        // A Guava multimap drops a key once its last value is gone. Example: with NEWS holding
        // only A, locking A removes NEWS, and since only LOCKED is then left, ALL and FAVORITES go
        // too.
        if (!channelMap.keySet().contains(channel.getCategory())) {
            removeCategory(channel.getCategory());
            if (channelMap.keySet().size() == 1
                    && channelMap.keySet().contains(lockedCategoryName)) {
                removeCategory(allCategoryName);
                removeCategory(favoritesCategoryName);
            }
        }
        // Locking the last unlocked favorite removes the FAVORITES entry.
        if (getFavoriteChannels().isEmpty()) {
            removeCategory(favoritesCategoryName);
        }
    }

    public void playNext() {
        Channel nextCh = nextChannelWrapping(getCurrentChannel());
        if (nextCh != null) {
            selectChannel(nextCh, 0);
        }
    }

    /**
     * The three empty checks run before the put, so each of them detects an empty-to-non-empty
     * change for ALL, FAVORITES or the channel's own category.
     */
    public void unlockChannel(Channel channel) {
        AppPrefs.getInstance().removeLocked(channel);
        channelMap.remove(lockedCategoryName, channel);
        // Empty means every channel was locked, so ALL comes back with this one.
        if (collectUnlockedChannels().isEmpty())
            getView().showCategoryAdded(allCategoryName);
        if (channel.isFavorite() && getFavoriteChannels().isEmpty())
            getView().showCategoryAdded(favoritesCategoryName);
        // For a category that had lost its last channel, the key is absent and get returns an
        // empty set, so the category is re-added.
        if (channelMap.get(channel.getCategory()).isEmpty())
            getView().showCategoryAdded(channel.getCategory());
        getView().showChannelUnlocked(channel);
        channelMap.put(channel.getCategory(), channel);
        // When the unlocked channel is current, selectDefaultChannel picks the first entry of
        // filteredChannels; with no list, currentChannel is cleared without notifying the view.
        if (currentChannel.equals(channel))
            if (filteredChannels != null && !filteredChannels.isEmpty())
                selectDefaultChannel();
            else
                currentChannel = null;
    }

    public Channel getCurrentChannel() {
        return currentChannel;
    }

    /**
     * A pending retry is removed so that a manual load and a scheduled one do not both run.
     */
    public void loadPlaylist() {
        getView().showLoading();
        if (uiHandler.hasMessages(MESSAGE_LOAD_PLAYLIST))
            uiHandler.removeMessages(MESSAGE_LOAD_PLAYLIST);
        loadPlaylistSource();
    }

    /**
     * As in loadPlaylist, a pending reload is cancelled before loading now.
     */
    public void reloadEpg() {
        if (uiHandler.hasMessages(MESSAGE_RELOAD_EPG))
            uiHandler.removeMessages(MESSAGE_RELOAD_EPG);
        loadEpg();
    }

    protected abstract void onPlaylistEmpty();

    /**
     * The flag is cleared so that the handler accepts the retry. The old message is removed first
     * so that only one retry, 10000 ms out, is pending.
     */
    protected void showEmpty() {
        getView().showPlaylistError();
        playlistLoaded = false;
        uiHandler.removeMessages(MESSAGE_LOAD_PLAYLIST);
        uiHandler.sendEmptyMessageDelayed(MESSAGE_LOAD_PLAYLIST, 10000L);
    }

    /**
     * Unlocked channels with the favorite flag, in multimap order and unsorted; never null.
     */
    public ArrayList<Channel> getFavoriteChannels() {
        // The capacity is only a hint taken from the saved favorite count; locked channels are
        // left out even if flagged.
        ArrayList<Channel> favorites = new ArrayList<>(AppPrefs.getInstance().getFavoriteCount());
        Collection<Channel> exclude = lockedChannels();
        for (Channel channel : channelMap.values()) {
            if (channel.isFavorite()
                    && !exclude.contains(channel))
                favorites.add(channel);
        }
        return favorites;
    }

    public void reapplyFilter() {
        // The sort check runs last and only for lists of two or more. With one entry and a toggled
        // setting, the stored value stays old, and the next larger list gets sorted.
        if (filteredChannels != null && filteredChannels.size() > 1 && !isSortUnchanged()) {
            sortChannels(filteredChannels);
            getView().refreshChannelList();
        }
    }

    /**
     * Fallback order: the first of the current list, then the first unlocked channel in sort order
     * under ALL, then the first locked one under LOCKED. With no channels at all, nothing is
     * selected.
     */
    public void selectDefaultChannel() {
        if (filteredChannels != null && !filteredChannels.isEmpty()) {
            // The first entry's lock state decides whether LOCKED or ALL is shown.
            if (selectedCategory == null) {
                if (isLocked(filteredChannels.get(0)))
                    showCategory(lockedCategoryName);
                else
                    showCategory(allCategoryName);
            }
            selectChannel(filteredChannels.get(0), 0);
        } else {
            // This copy is sorted only for the choice; the shown list comes from showCategory.
            ArrayList<Channel> unlocked = collectUnlockedChannels();
            if (unlocked != null && !unlocked.isEmpty()) {
                sortChannels(unlocked);
                showCategory(allCategoryName);
                selectChannel(unlocked.get(0), 0);
            } else {
                Collection<Channel> locked = lockedChannels();
                ArrayList<Channel> lockedAr = new ArrayList<>(locked.size());
                lockedAr.addAll(locked);
                if (!lockedAr.isEmpty()) {
                    sortChannels(lockedAr);
                    showCategory(lockedCategoryName);
                    selectChannel(lockedAr.get(0), 0);
                }
            }
        }
        // The category is persisted even if nothing was selected.
        saveCategory();
    }

    public ArrayList<Channel> getFilteredChannels() {
        return filteredChannels;
    }

    /**
     * Repeated errors do not stack: at most one retry is pending, 5000 ms after the first error.
     */
    public void onPlaybackError() {
        getView().showPlaybackError();
        if (!uiHandler.hasMessages(MESSAGE_AUTOSELECT_CHANNEL))
            uiHandler.sendEmptyMessageDelayed(MESSAGE_AUTOSELECT_CHANNEL, 5000L);
    }

    public void favoriteCurrent() {
        favorite(getCurrentChannel());
    }

    public void unfavoriteCurrent() {
        unfavorite(getCurrentChannel());
    }

    /**
     * Locked channels can be neither favorited nor unfavorited, which matches getFavoriteChannels
     * leaving them out.
     */
    public boolean canFavoriteCurrent() {
        return getCurrentChannel() != null && !getCurrentChannel().isFavorite() && !isCurrentLocked();
    }

    public boolean canUnfavoriteCurrent() {
        return getCurrentChannel() != null && getCurrentChannel().isFavorite() && !isCurrentLocked();
    }

    public boolean isCurrentFavorite() {
        return getCurrentChannel() != null && getCurrentChannel().isFavorite();
    }

    public boolean isCurrentLocked() {
        return getCurrentChannel() != null && isLocked(currentChannel);
    }

    /**
     * The locale's language code is sent, with "ru" when no locale is set. With no API, the view
     * shows that there is no source and null is returned, so loadPlaylistSource subscribes
     * nothing.
     */
    protected Observable<ResponseBody> createPlaylistObservable() {
        final PlaylistService.PlaylistApi playlistApi = PlaylistService.getPlaylistService();
        Observable<ResponseBody> observable = null;
        if (playlistApi != null)
            observable = playlistApi.fetchPlaylist(HlsIptvApplication.locale != null ? HlsIptvApplication.locale.getLanguage() : "ru");
        else
            getView().showNoSource();
        return observable;
    }

    /**
     * The language choice is the same as in createPlaylistObservable.
     */
    protected Observable<List<Epg>> createEpgObservable() {
        final EpgService.EpgApi epgApi = EpgService.getEpgService();
        // Null when there is no EPG API; loadEpg then does nothing.
        return epgApi != null ? epgApi.fetchEpg(HlsIptvApplication.locale != null ? HlsIptvApplication.locale.getLanguage() : "ru") : null;
    }

    public String getSelectedCategory() {
        return selectedCategory;
    }

}
