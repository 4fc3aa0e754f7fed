/*
 * Starts the app with its guide and checks the first-start state. AppPrefs holds version code 12
 * and is activated, the shutter is gone, and the player shows World News and Headlines while
 * stream live/1 plays.
 */
package com.lorranix.hlstv;

import android.view.View;

import com.lorranix.hlstv.settings.AppPrefs;

import org.junit.Test;

import net.maximuma.iptv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartIsHandledAndThePlayerScreenShowsTheFirstChannel() throws Exception {
        startWithGuide();

        assertEquals(12, AppPrefs.getInstance().getVersionCode());
        assertTrue(AppPrefs.getInstance().isActivated());
        assertEquals(View.GONE, view(R.id.shutter).getVisibility());
        assertEquals("World News", text(R.id.player_current_channel_title));
        assertEquals("Headlines", text(R.id.player_current_program_title));
        assertEquals("http://127.0.0.1:8089/live/1.m3u8", playing());
    }
}
