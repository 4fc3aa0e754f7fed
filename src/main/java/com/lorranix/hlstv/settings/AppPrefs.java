/*
 * Keeps favorite and locked channel lists in static memory and mirrors each change into
 * SharedPreferences as a JSON array. init must run once before getInstance: it loads all four
 * lists and makes sure a password entry exists. The current channel is stored either as a number
 * or as a url, and each setter clears the other form so isCurrentChannel knows which one to check.
 * The playlist is stored as Gson JSON under "pl" and read back through a TypeToken. All other
 * settings are single keys read with fixed defaults.
 */
package com.lorranix.hlstv.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorranix.hlstv.HlsIptvApplication;
import com.lorranix.hlstv.model.Channel;
import com.lorranix.hlstv.util.AppUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Static settings store backed by default SharedPreferences. Favorite and locked channels are
 * keyed by channel number when present, otherwise by url. Each form is saved under its own key, and
 * both are loaded.
 */
public class AppPrefs {

    /**
     * Gson needs this TypeToken to rebuild a generic Collection<Channel>, because a plain class
     * literal would lose the element type.
     */
    private static final Type collectionType = new TypeToken<Collection<Channel>>() {}.getType();
    private static AppPrefs instance;
    /**
     * Kept only in memory, never written to prefs, so it is false again after each process start.
     */
    private static boolean passwordEntered;
    /**
     * Each list stays null until its key is loaded or its first add; the add methods create it on
     * demand, and the remove methods return early while it is null.
     */
    private static volatile ArrayList<Integer> favoriteIds = null;
    private static volatile ArrayList<String> favoriteUrls = null;
    private static volatile ArrayList<Integer> lockedIds = null;
    private static volatile ArrayList<String> lockedUrls = null;

    public static void init(Context context) {
        // A second call throws instead of reloading, so the static lists are filled once per
        // process.
        if (instance == null) {
            instance = new AppPrefs();
            loadFavorites();
            loadLocked();
            initDefaultPassword();
        } else throw new IllegalStateException("AppPrefs have already been initialized");
    }

    public static AppPrefs getInstance() {
        if (instance == null)
            throw new IllegalStateException("AppPrefs should be initialized first");

        return instance;
    }

//initial password
    public static void initDefaultPassword() {
        // A value is written only when no "password" key exists, so a password set through
        // setPassword survives later inits; this also guarantees getPassword is non-null once init
        // has run.
        if (!getPrefs().contains("password"))
            getPrefs().edit().putString("password", "b58c50496262f509c2130711b86cc74e").apply();

    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(HlsIptvApplication.getInstance());
    }

    private void addFavoriteId(Integer channelId) {
        if (favoriteIds == null)
            favoriteIds = new ArrayList<>();
        // The contains check keeps duplicates out and skips the prefs write when the number is
        // already stored.
        if (!favoriteIds.contains(channelId)) {
            favoriteIds.add(channelId);
            saveFavoriteIds();
        }
    }

    private void removeFavoriteId(Integer channelId) {
        if (favoriteIds == null)
            return;
        // Passing an Integer selects ArrayList.remove(Object), so number 3 is removed by value
        // rather than as index 3; the list is saved even when nothing matched.
        favoriteIds.remove(channelId);
        saveFavoriteIds();
    }

    private void addLockedId(Integer channelId) {
        if (lockedIds == null)
            lockedIds = new ArrayList<>();
        if (!lockedIds.contains(channelId)) {
            lockedIds.add(channelId);
            saveLockedIds();
        }
    }

    private void removeLockedId(Integer channelId) {
        if (lockedIds == null)
            return;
        lockedIds.remove(channelId);
        saveLockedIds();
    }

    private void addFavoriteUrl(String channelUrl) {
        if (favoriteUrls == null)
            favoriteUrls = new ArrayList<>();
        if (!favoriteUrls.contains(channelUrl)) {
            favoriteUrls.add(channelUrl);
            saveFavoriteUrls();
        }
    }

    private void removeFavoriteUrl(String channelUrl) {
        if (favoriteUrls == null)
            return;
        favoriteUrls.remove(channelUrl);
        saveFavoriteUrls();
    }

    private void addLockedUrl(String channelUrl) {
        if (lockedUrls == null)
            lockedUrls = new ArrayList<>();
        if (!lockedUrls.contains(channelUrl)) {
            lockedUrls.add(channelUrl);

            saveLockedUrls();
        }
    }

    private void removeLockedUrl(String channelUrl) {

        if (lockedUrls == null)
            return;
        lockedUrls.remove(channelUrl);
        saveLockedUrls();
    }

    private static void loadFavorites() {
        SharedPreferences prefs = getPrefs();
        if (prefs.contains("favorite_channels_ids")) {
            String favoritesString = prefs.getString("favorite_channels_ids", null);
            // Gson turns a stored "[4,9]" into {4, 9}; copying into a new ArrayList gives a
            // growable list, which Arrays.asList alone would not.
            Integer[] items = new Gson().fromJson(favoritesString, Integer[].class);
            if (items != null)
                favoriteIds = new ArrayList<>(Arrays.asList(items));
        }
        if (prefs.contains("favorite_channels_urls")) {
            String favoritesString = prefs.getString("favorite_channels_urls", null);
            String[] items = new Gson().fromJson(favoritesString, String[].class);
            if (items != null)
                favoriteUrls = new ArrayList<>(Arrays.asList(items));
        }
    }



    /**
     * As with favorites, both locked lists are loaded when both keys exist.
     */
    private static void loadLocked() {
        SharedPreferences prefs = getPrefs();
        if (prefs.contains("locked_channels_urls")) {
            String lockedString = prefs.getString("locked_channels_urls", null);
            String[] items = new Gson().fromJson(lockedString, String[].class);
            if (items != null)
                lockedUrls = new ArrayList<>(Arrays.asList(items));
        }
        if (prefs.contains("locked_channels_ids")) {
            String lockedString = prefs.getString("locked_channels_ids", null);
            Integer[] items = new Gson().fromJson(lockedString, Integer[].class);
            if (items != null)
                lockedIds = new ArrayList<>(Arrays.asList(items));
        }

    }

    private ArrayList<Integer> getFavoriteIds() {
        return favoriteIds;
    }

    private ArrayList<String> getFavoriteUrls() {
        return favoriteUrls;
    }

    private void saveFavoriteIds() {
        if (favoriteIds != null) {
            // Writes the whole list as a JSON array such as [4,9], the same form loadFavorites
            // reads back with Integer[].class.
            String out = new Gson().toJson(favoriteIds);
            getPrefs().edit().putString("favorite_channels_ids", out).apply();
        }
    }

    private void saveFavoriteUrls() {
        if (favoriteUrls != null) {
            String out = new Gson().toJson(favoriteUrls);
            getPrefs().edit().putString("favorite_channels_urls", out).apply();
        }
    }

    private ArrayList<Integer> getLockedIds() {
        return lockedIds;
    }

    private ArrayList<String> getLockedUrls() {
        return lockedUrls;
    }

    private void saveLockedIds() {
        if (lockedIds != null){
            String out=new Gson().toJson(lockedIds);
            getPrefs().edit().putString("locked_channels_ids",out).apply();
        }
    }
    private void saveLockedUrls() {
        if (lockedUrls != null){
            String out=new Gson().toJson(lockedUrls);
            getPrefs().edit().putString("locked_channels_urls",out).apply();
        }
    }

    //password
    private String getPassword() {
        return getPrefs().getString("password", null);
    }

    public void setPassword(String password) {
        if (password != null) {
            // Only the hash is stored, and checkPassword hashes its input the same way; a null
            // password leaves the stored value unchanged.
            password = AppUtils.hashString(password);
            getPrefs().edit().putString("password", password).apply();
        }
    }

    public void setCurrentChannelId(int channelId) {
        // Storing a null string under "channel_url" removes that key, so getChannelUrl returns
        // null and isCurrentChannel matches by number only.
        getPrefs().edit().putInt("channel_id", channelId).putString("channel_url", null).apply();
    }

    public void setCurrentChannelUrl(String currentChannelUrl) {
        // Setting the number to -1 makes isCurrentChannel skip the number test and compare urls.
        getPrefs().edit().putString("channel_url", currentChannelUrl).putInt("channel_id", -1).apply();
    }

    public void savePlaylist( Collection<Channel> playlist) {
        SharedPreferences.Editor editor=getPrefs().edit();
        if (playlist!=null){
            Gson gson=new Gson();
            // Locking on the collection while Gson walks it keeps code that synchronizes on the
            // same object from changing it during serialization.
            synchronized (playlist){
                String jsonPlaylist=gson.toJson(playlist);
                editor.putString("pl",jsonPlaylist).apply();
            }
        } else {
            // A null playlist deletes the key, so getPlaylist afterwards returns null.
            editor.remove("pl");
            editor.apply();
        }
    }

    public void setVersionCode(int versionCode) {
        getPrefs().edit().putInt("vc", versionCode).apply();
    }

    public void setPasswordEntered(boolean passwordEntered) {
        AppPrefs.passwordEntered = passwordEntered;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        getPrefs().edit().putBoolean("sk_upd", autoUpdate).apply();
    }

    public void setLastCategory(String lastCategory) {
        getPrefs().edit().putString("lk_n", lastCategory).apply();
    }

    public void setStartAfterBootEnabled(boolean startAfterBootEnabled) {
        getPrefs().edit().putBoolean("start_after_boot_enabled", startAfterBootEnabled).apply();
    }

    public void setActivated(boolean isActivated) {
        // The stored value is the current time in milliseconds, but isActivated only checks
        // whether the key exists.
        if (isActivated)
            getPrefs().edit().putString("k", String.valueOf(System.currentTimeMillis())).apply();
        else getPrefs().edit().remove("k").apply();
    }

    public boolean checkPassword(String passwordToCheck) {
        // The candidate is hashed and compared with the stored hash, which must be present, as
        // initDefaultPassword ensures after init.
        return getInstance().getPassword().equals(AppUtils.hashString(passwordToCheck));
    }

    public int getChannelId() {
        return getPrefs().getInt("channel_id", -1);
    }

    public String getChannelUrl() {
        return getPrefs().getString("channel_url", null);
    }

    public boolean isCurrentChannel(Channel channel){
        // With stored number 7, a channel numbered 7 matches; a channel with a null number falls
        // through to the url test, which fails after setCurrentChannelId because that setter
        // removed the url.
        if (getChannelId()!=-1&&channel.getNumber()!=null)
            return getChannelId() == channel.getNumber();
        if (getChannelUrl()!=null)
            return (getChannelUrl().equals(channel.getUrl()));
        return false;
    }


    public Collection<Channel> getPlaylist() {
        Collection<Channel> list = null;
        String jsonPlaylist = getPrefs().getString("pl", null);
        try {
            // Gson returns null when nothing is stored. Malformed JSON is caught instead: the "pl"
            // key is deleted so the same failure does not repeat, and the method returns null.
            list = new Gson()
                    .fromJson(jsonPlaylist, collectionType);
        } catch (Exception e) {
            e.printStackTrace();
            savePlaylist(null);
        }
        return list;
    }


    public void addFavorite(Channel channel) {
        if (channel != null)
            if (channel.getNumber() != null) {
                // The number takes priority and the url is used only when the number is null, so
                // one channel is recorded under exactly one key; a channel with neither is
                // ignored.
                addFavoriteId(channel.getNumber());
            } else if (channel.getUrl() != null)
                addFavoriteUrl(channel.getUrl());
    }

    public void addLocked(Channel channel) {
        if (channel != null)
            if (channel.getNumber() != null)
                addLockedId(channel.getNumber());
            else if (channel.getUrl() != null)
                addLockedUrl(channel.getUrl());
    }

    public void removeFavorite(Channel channel) {
        if (channel != null)
            if (channel.getNumber() != null)
                removeFavoriteId(channel.getNumber());
            else if (channel.getUrl() != null)
                removeFavoriteUrl(channel.getUrl());
    }

    public void removeLocked(Channel channel) {
        if (channel != null)
            if (channel.getNumber() != null)
                removeLockedId(channel.getNumber());
            else if (channel.getUrl() != null)
                removeLockedUrl(channel.getUrl());
    }

    public boolean isFavorite(Channel channel) {
        if (channel != null)
            if (channel.getNumber() != null &&getFavoriteIds()!=null) {
                return getFavoriteIds().contains(channel.getNumber());
            } else if (getFavoriteUrls()!=null&&channel.getUrl() != null) {
                return getFavoriteUrls().contains(channel.getUrl());
            }
        return false;
    }

    public boolean isLocked(Channel channel) {
        if (channel != null)
            if (channel.getNumber() != null && getLockedIds()!=null)
                return getLockedIds().contains(channel.getNumber());
            else if (getLockedUrls()!=null&&channel.getUrl() != null)
                return getLockedUrls().contains(channel.getUrl());
        return false;
    }

    public int getFavoriteCount() {
        // Counts the number list when it exists and the url list only otherwise, so numbers [1,2]
        // and urls ["a"] give 2, not 3.
        int count = 0;
        if (getFavoriteIds() != null)
            count = getFavoriteIds().size();
        else if (getFavoriteUrls() != null)
            count = getFavoriteUrls().size();
        return count;
    }


    public boolean isAlphabeticalSortEnabled() {
        return getPrefs().getBoolean("alphabetical_sort_enabled", false);
    }

    public String getUserName() {
        return getPrefs().getString("un", null);
    }

    public int getVersionCode() {
        // Returns -1 until setVersionCode has stored a value under "vc".
        return getPrefs().getInt("vc", -1);
    }

    public String getLastCategory() {
        return getPrefs().getString("lk_n", null);
    }

    public boolean isPasswordEntered() {
        return passwordEntered;
    }

    public boolean isStartAfterBootEnabled() {
        return getPrefs().getBoolean("start_after_boot_enabled", false);
    }

    public String getToken() {
        return getPrefs().getString("tk", null);
    }

    public boolean isActivated() {
        // True whenever setActivated(true) has stored any value under "k"; setActivated(false)
        // removes the key.
        return getPrefs().getString("k",null)!=null;
    }
}
