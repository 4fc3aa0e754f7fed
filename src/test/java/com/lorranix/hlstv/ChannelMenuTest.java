/*
 * Exercises the channel menu over the copied playlist. It covers opening and closing the menu by
 * key and by the drawer arrow, moving between categories with the D-pad and the picker arrows,
 * starting a channel from a row, and searching by name with the match highlighted. The expected
 * rows and category order come from the files AppTestBase copies.
 */
package com.lorranix.hlstv;

import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import net.maximuma.iptv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChannelMenuTest extends AppTestBase {

    @Test
    public void menuOpensAndItsCategoriesChangeByDpadAndArrows() throws Exception {
        // Waits until the guide has arrived before any key is sent.
        startWithGuide();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, view(R.id.channel_menu_layout).getVisibility());

        // One step right from ALL selects SPORT, whose only row is SPORT ONE. Rows show titles in
        // upper case.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("SPORT", selectedCategory());
        assertEquals(Arrays.asList("SPORT ONE"), rows());
        click(R.id.picker_right_arrow);
        assertEquals("NEWS", selectedCategory());
        assertEquals(Arrays.asList("WORLD NEWS", "CITY NEWS"), rows());
        // The left arrow goes back to SPORT and D-pad left goes back to ALL, so both controls move
        // one category either way.
        click(R.id.picker_left_arrow);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("ALL", selectedCategory());

        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, view(R.id.channel_menu_layout).getVisibility());
        click(R.id.player_ib_drawer_arrow);
        assertEquals(View.VISIBLE, view(R.id.channel_menu_layout).getVisibility());
    }

    @Test
    public void rowStartsItsChannelAndClosingTheMenuReturnsToThePlayingCategory() throws Exception {
        startWithGuide();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Clicking a row plays that channel's stream. The panel shows the title in the playlist's
        // own case, not upper case.
        row("SPORT ONE").performClick();
        idle();
        assertEquals("http://127.0.0.1:8089/live/3.m3u8", playing());
        assertEquals("Sport One", text(R.id.player_current_channel_title));

        // Moves to NEWS without picking a channel. BACK then closes the menu, and the picker
        // returns to SPORT, the playing channel's category.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Arrays.asList("WORLD NEWS", "CITY NEWS"), rows());
        key(KeyEvent.KEYCODE_BACK);

        assertEquals(View.GONE, view(R.id.channel_menu_layout).getVisibility());
        assertEquals("SPORT", selectedCategory());
        assertEquals(Arrays.asList("SPORT ONE"), rows());
    }

    @Test
    public void searchFiltersByNameWithTheMatchHighlightedAndClosingRestoresTheList() throws Exception {
        // A channel whose name contains ß is appended to the playlist copy before start, so it is
        // loaded with the others.
        Files.write(new File(files, "android.m3u").toPath(),
                "#EXTINF:id=5;category=sport,Straße 5\nhttp://127.0.0.1:8089/live/5.m3u8\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        startWithGuide();
        // F3 opens the menu with its search field already shown.
        key(KeyEvent.KEYCODE_F3);
        assertEquals(View.VISIBLE, view(R.id.channel_menu_layout).getVisibility());
        SearchView search = view(R.id.channel_layout_search_view);
        assertEquals(View.VISIBLE, search.getVisibility());

        search.setQuery("news", false);
        assertEquals(Arrays.asList("WORLD NEWS", "CITY NEWS"), rows());
        CharSequence title = ((TextView) row("WORLD NEWS").findViewById(R.id.text_view_channel_title)).getText();
        ForegroundColorSpan[] marks = ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class);
        // In "WORLD NEWS" the match for "news" spans 6 to 10 with an exclusive end, so exactly
        // NEWS is highlighted.
        assertEquals(6, ((Spanned) title).getSpanStart(marks[0]));
        assertEquals(10, ((Spanned) title).getSpanEnd(marks[0]));
        // The query "straße" matches the row shown as STRASSE 5, because upper-casing turns ß into
        // SS. The span ends at 7 and covers all of STRASSE, one character more than the query.
        search.setQuery("straße", false);
        title = ((TextView) row("STRASSE 5").findViewById(R.id.text_view_channel_title)).getText();
        marks = ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals(7, ((Spanned) title).getSpanEnd(marks[0]));

        // The back arrow hides the search layout and brings back the full list in playlist order,
        // with the appended channel last.
        click(R.id.channel_layout_back_arrow);
        assertEquals(View.GONE, view(R.id.channel_layout_reveal_layout).getVisibility());
        assertEquals(Arrays.asList("WORLD NEWS", "CITY NEWS", "SPORT ONE", "MOVIE CLUB", "STRASSE 5"), rows());
        // The search button shows the field again.
        click(R.id.channel_layout_search_button);
        assertTrue(search.isShown());
    }
}
