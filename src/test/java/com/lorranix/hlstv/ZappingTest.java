/*
 * Checks switching channels on the player screen in the order World News, City News, Sport One,
 * Movie Club. DPAD down moves forward and DPAD up moves back, wrapping at both ends. A
 * right-to-left swipe moves forward and a left-to-right one moves back. A swipe that does not move
 * shows the next and previous buttons, which also switch channels.
 */
package com.lorranix.hlstv;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;

import net.maximuma.iptv.R;

import static org.junit.Assert.assertEquals;

public class ZappingTest extends AppTestBase {

    @Test
    public void dpadButtonsAndSwipesZapThroughTheCategoryWithTheOverlayShown() throws Exception {
        startWithGuide();

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("http://127.0.0.1:8089/live/2.m3u8", playing());
        assertEquals(View.VISIBLE, view(R.id.channel_overlay).getVisibility());
        assertEquals("City News", text(R.id.channel_overlay_title));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("http://127.0.0.1:8089/live/1.m3u8", playing());
        // Up from the first channel wraps to the last, Movie Club, and down from there wraps back
        // to World News.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Movie Club", text(R.id.player_current_channel_title));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("World News", text(R.id.player_current_channel_title));

        swipe(700, 300, 400, 300);
        assertEquals("City News", text(R.id.player_current_channel_title));
        swipe(400, 300, 700, 300);
        assertEquals("World News", text(R.id.player_current_channel_title));

        // Start and end points are equal, so this swipe has no direction. After idle(), it leaves
        // the next and previous buttons visible.
        swipe(500, 300, 500, 300);
        idle();
        assertEquals(View.VISIBLE, view(R.id.next_previous_buttons_layout).getVisibility());
        click(R.id.player_ib_next);
        assertEquals("City News", text(R.id.player_current_channel_title));
        click(R.id.player_ib_previous);
        assertEquals("World News", text(R.id.player_current_channel_title));
        assertEquals(View.GONE, view(R.id.channel_overlay).getVisibility());
    }
}
