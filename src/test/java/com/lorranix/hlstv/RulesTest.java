/*
 * Checks the model and settings rules directly, without touching the screen: M3uTextParser output,
 * Channel equality, what AppPrefs stores, and Channel's current and next programme. Two private
 * builders make the input. channel gives a Channel with a number, a matching name and a URL, and
 * guide turns title/start/stop triples into Epg JSON read by Gson. The restart in the favourites
 * test is done by calling resetStatics and then AppPrefs.init, so only what reached the shared
 * preferences can survive it.
 */
package com.lorranix.hlstv;

import com.google.gson.Gson;
import com.lorranix.hlstv.model.Channel;
import com.lorranix.hlstv.model.Epg;
import com.lorranix.hlstv.settings.AppPrefs;
import com.lorranix.hlstv.util.M3uTextParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the app rests on: M3U parsing, the stored settings, the guide's current and next
 * programme.
 */
public class RulesTest extends AppTestBase {

    @Test
    public void m3uEntriesGiveNameIdCategoryThumbAndUrlAndMissingFieldsStayEmpty() {
        // The four entries cover a full entry, one with no keys (-1), an empty thumb, and an id
        // that is not a number.
        Channel[] channels = new M3uTextParser().parse("#EXTM3U\n"
                + "#EXTINF:id=7;category=news;thumb=http://127.0.0.1/7.png,Seven News\nhttp://127.0.0.1/live/7\n"
                + "#EXTINF:-1,Plain\nhttp://127.0.0.1/live/plain\n"
                + "#EXTINF:id=8;thumb=,No Picture\nhttp://127.0.0.1/live/8\n"
                + "#EXTINF:id=x9;category=news,Lettered\nhttp://127.0.0.1/live/x9\n").getEntries();

        assertEquals(4, channels.length);
        assertEquals("Seven News", channels[0].getName());
        assertEquals(Integer.valueOf(7), channels[0].getNumber());
        // The category is upper-cased: category=news gives NEWS.
        assertEquals("NEWS", channels[0].getCategory());
        assertEquals("http://127.0.0.1/7.png", channels[0].getLogoUrl());
        assertEquals("http://127.0.0.1/live/7", channels[0].getUrl());
        assertEquals("Plain", channels[1].getName());
        assertNull(channels[1].getNumber());
        assertNull(channels[1].getCategory());
        assertEquals("No Picture", channels[2].getName());
        // An empty thumb= gives a null logo URL, not an empty string.
        assertNull(channels[2].getLogoUrl());
        assertNull(channels[2].getCategory());
        assertEquals("Lettered", channels[3].getName());
        // id=x9 is not a number, so the number stays null and the entry is still kept.
        assertNull(channels[3].getNumber());
    }

    @Test
    public void channelsWithTheSameNameAndNumberAreOneInHashCollections() {
        // Both channels are number 5 and are named Channel 5 by the helper. They differ only in
        // URL, yet the set keeps one.
        HashSet<Channel> channels = new HashSet<>(Arrays.asList(channel(5, "http://127.0.0.1/live/5"),
                channel(5, "http://127.0.0.1/live/5b")));
        assertEquals(1, channels.size());
        // A third URL still matches, so the URL plays no part in lookup here.
        assertTrue(channels.contains(channel(5, "http://127.0.0.1/live/5c")));
    }

    @Test
    public void favoritesAndLocksAreKeptByNumberElseByUrlAndBothFormsSurviveARestart() throws Exception {
        AppPrefs prefs = AppPrefs.getInstance();
        Channel numbered = channel(5, "http://127.0.0.1/live/5");
        Channel unnumbered = channel(null, "http://127.0.0.1/live/u");

        prefs.addFavorite(numbered);
        prefs.addFavorite(unnumbered);
        prefs.addLocked(unnumbered);
        prefs.addLocked(numbered);
        // Only the numbered channel appears under favorite_channels_ids, as [5]; the unnumbered
        // one must be kept by its URL elsewhere.
        assertEquals("[5]", AppPrefs.getPrefs().getString("favorite_channels_ids", null));
        // Channel 6 has the favourite's URL but does not match, because a channel with a number is
        // compared by number.
        assertFalse(prefs.isFavorite(channel(6, "http://127.0.0.1/live/u")));

        // After the reset and init, AppPrefs reads everything back from preferences, so both
        // storage forms are tested.
        resetStatics();
        AppPrefs.init(RuntimeEnvironment.getApplication());
        prefs = AppPrefs.getInstance();
        assertTrue(prefs.isFavorite(numbered));
        assertTrue(prefs.isFavorite(unnumbered));
        assertTrue(prefs.isLocked(numbered));
        assertTrue(prefs.isLocked(unnumbered));
        prefs.removeFavorite(numbered);
        assertFalse(prefs.isFavorite(numbered));
        prefs.removeLocked(numbered);
        assertFalse(prefs.isLocked(numbered));
    }

    @Test
    public void currentChannelIsMatchedByItsNumberBeforeItsUrl() {
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.setCurrentChannelId(5);
        // Current id 5 matches channel 5 with any URL. Channel 6 fails even though its URL ends in
        // /5.
        assertTrue(prefs.isCurrentChannel(channel(5, "http://127.0.0.1/live/other")));
        assertFalse(prefs.isCurrentChannel(channel(6, "http://127.0.0.1/live/5")));

        prefs.setCurrentChannelUrl("http://127.0.0.1/live/u");
        // Setting a URL drops the stored id to -1, so the unnumbered channel is then matched by
        // URL.
        assertEquals(-1, prefs.getChannelId());
        assertTrue(prefs.isCurrentChannel(channel(null, "http://127.0.0.1/live/u")));
    }

    @Test
    public void storedPlaylistKeepsCategoryAndModeButNotThePictureAndAnUnreadableOneIsDropped() {
        AppPrefs prefs = AppPrefs.getInstance();
        Channel channel = channel(5, "http://127.0.0.1/live/5");
        channel.setCategory("NEWS");
        channel.setLogoUrl("http://127.0.0.1/5.png");
        // Category, logo and aspect ratio are all set, so the checks below show which of them the
        // stored playlist keeps.
        channel.setAspectRatio(3);
        prefs.savePlaylist(Arrays.asList(channel));

        Channel stored = prefs.getPlaylist().iterator().next();
        assertEquals("NEWS", stored.getCategory());
        assertEquals(3, stored.getAspectRatio());
        assertNull(stored.getLogoUrl());

        // Corrupt JSON under the pl key makes getPlaylist return null and also removes the key.
        AppPrefs.getPrefs().edit().putString("pl", "{not a list").apply();
        Collection<Channel> unreadable = prefs.getPlaylist();
        assertNull(unreadable);
        assertFalse(AppPrefs.getPrefs().contains("pl"));
    }

    @Test
    public void currentProgrammeIsTheOneRunningNowAndNextTheFirstThatStartsLater() {
        // Guide times are in seconds, so the clock is divided by 1000 to compare with start_at and
        // stop_at.
        long now = System.currentTimeMillis() / 1000;
        Channel channel = channel(1, "http://127.0.0.1/live/1");
        assertNull(channel.getCurrentProgram());
        // The windows are [now-7200, now-3600], [now-3600, now+3600] and [now+3600, now+7200]. Now
        // falls in the second, so the current programme is Now and the next is Later.
        channel.setEpg(guide("Before", now - 7200, now - 3600, "Now", now - 3600, now + 3600, "Later", now + 3600, now + 7200));
        assertEquals("Now", channel.getCurrentProgram().getTitle());
        assertEquals("Later", channel.getNextProgram().getTitle());

        // Every programme starts in the future, so there is no current one, and the next is the
        // earliest start, Later.
        channel.setEpg(guide("Later", now + 3600, now + 7200, "Latest", now + 7200, now + 9000, "Last", now + 9000, now + 9900));
        assertNull(channel.getCurrentProgram());
        assertEquals("Later", channel.getNextProgram().getTitle());
    }

    /**
     * The name is built from the number, so two channels with the same number also share a name.
     */
    private static Channel channel(Integer number, String url) {
        Channel channel = new Channel();
        channel.setName("Channel " + number);
        channel.setNumber(number);
        channel.setUrl(url);
        return channel;
    }

    /**
     * Reads the arguments in threes (title, start, stop), so their count must be a multiple of
     * three. For example, guide("A", 10, 20) gives {"channel_id": 1, "list": [{"title": "A",
     * "start_at": 10, "stop_at": 20}]}.
     */
    private static Epg guide(Object... programmes) {
        StringBuilder json = new StringBuilder("{\"channel_id\": 1, \"list\": [");
        for (int i = 0; i < programmes.length; i += 3) {
            // A comma goes before every programme except the first.
            json.append(i > 0 ? "," : "").append("{\"title\": \"").append(programmes[i]).append("\", \"start_at\": ")
                    .append(programmes[i + 1]).append(", \"stop_at\": ").append(programmes[i + 2]).append("}");
        }
        return new Gson().fromJson(json.append("]}").toString(), Epg.class);
    }
}
