/*
 * Checks that favorites can be toggled from the panel star, from a row's star and from a row's
 * long-press options. A FAVORITES category appears right after ALL only while at least one
 * favorite exists, and it survives a restart.
 */
package com.lorranix.hlstv;

import android.view.KeyEvent;

import org.junit.Test;

import java.util.Arrays;

import net.maximuma.iptv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FavoritesTest extends AppTestBase {

    @Test
    public void panelStarAddsAndRemovesThePlayingChannelAndFavoritesAreKept() throws Exception {
        startWithGuide();
        // A tap in the middle of the screen shows the panels, including the star button.
        swipe(500, 300, 500, 300);
        click(R.id.player_ib_favorite);
        assertEquals(Arrays.asList("ALL", "FAVORITES", "SPORT", "NEWS", "MOVIES"), categories());

        restart();
        assertEquals(Arrays.asList("ALL", "FAVORITES", "SPORT", "NEWS", "MOVIES"), categories());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // FAVORITES holds only WORLD NEWS, which shows the panel star marked the channel playing
        // at start.
        assertEquals(Arrays.asList("WORLD NEWS"), rows());
        key(KeyEvent.KEYCODE_BACK);

        swipe(500, 300, 500, 300);
        click(R.id.player_ib_favorite);
        // Pressing the star again removes the only favorite, so the category disappears.
        assertFalse(categories().contains("FAVORITES"));
    }

    @Test
    public void rowStarAndLongPressOptionsToggleFavorites() throws Exception {
        startWithGuide();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        row("SPORT ONE").findViewById(R.id.image_favorite).performClick();
        idle();
        assertEquals(Arrays.asList("ALL", "FAVORITES", "SPORT", "NEWS", "MOVIES"), categories());
        // The options for a favorite offer removal; for CITY NEWS, which is not a favorite, they
        // offer adding.
        row("SPORT ONE").performLongClick();
        choose(dialog(), R.string.remove_from_favorites);
        assertFalse(categories().contains("FAVORITES"));

        row("CITY NEWS").performLongClick();
        choose(dialog(), R.string.add_to_favorites);
        assertEquals(Arrays.asList("ALL", "FAVORITES", "SPORT", "NEWS", "MOVIES"), categories());
    }
}
