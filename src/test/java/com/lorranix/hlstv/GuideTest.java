/*
 * Checks how guide data from android.epg reaches the panel and the channel rows. It covers the
 * current and next programmes, the hourly retry after a failed load, the daily reload, and the
 * rows being refreshed every minute. Scheduled time is moved with advance on the main looper, and
 * Thread.sleep is used where real clock seconds matter.
 */
package com.lorranix.hlstv;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import net.maximuma.iptv.R;

import static org.junit.Assert.assertEquals;

public class GuideTest extends AppTestBase {

    @Test
    public void currentAndNextProgrammesReachTheRowsAndThePanel() throws Exception {
        startWithGuide();
        assertEquals("Headlines", text(R.id.player_current_program_title));
        key(KeyEvent.KEYCODE_DPAD_CENTER);

        View worldNews = row("WORLD NEWS");
        // The WORLD NEWS row shows the current programme, its category, a visible progress bar and
        // the next programme.
        assertEquals("Headlines", text(worldNews, R.id.text_view_channel_current_program));
        assertEquals("News", text(worldNews, R.id.text_view_channel_current_program_category));
        assertEquals(View.VISIBLE, worldNews.findViewById(R.id.seekBar_channel_current_program_progress).getVisibility());
        assertEquals("Late Edition", text(worldNews, R.id.text_view_channel_next_program));
        View cityNews = row("CITY NEWS");
        assertEquals("City Today", text(cityNews, R.id.text_view_channel_current_program));
        // CITY NEWS has a current programme, but its next-programme image is INVISIBLE, which
        // keeps its space in the layout.
        assertEquals(View.INVISIBLE, cityNews.findViewById(R.id.image_next).getVisibility());
    }

    @Test
    public void failedGuideIsTriedEveryHourAndTheGuideIsRefreshedDaily() throws Exception {
        // The guide file is removed before start so the first load fails, and its content is kept
        // so it can be served again later.
        File guide = new File(files, "android.epg");
        String served = new String(Files.readAllBytes(guide.toPath()));
        Files.delete(guide.toPath());
        start();
        // Waits for playback instead of the guide, because the guide cannot arrive yet.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return playing() != null;
            }
        });
        Thread.sleep(1000);
        // After 59 minutes the panel is still empty; the file is still missing as well.
        advance(Duration.ofMinutes(59));
        assertEquals("", text(R.id.player_current_program_title));

        Files.write(guide.toPath(), served.getBytes());
        // The 60th minute brings the hourly retry, which now finds the file.
        advance(Duration.ofMinutes(1));
        waitFor(panelShows("Headlines"));

        // A changed title shows whether the guide is fetched again. The 23 extra hours bring the
        // total to 24 since the successful load.
        Files.write(guide.toPath(), served.replace("Headlines", "Breakfast").getBytes());
        advance(Duration.ofHours(23));
        waitFor(panelShows("Breakfast"));
    }

    @Test
    public void rowsAreRefreshedEveryMinute() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Writes two programmes for channel_id 1 from the current Unix time in seconds: one that
        // ends 10 seconds from now and one that starts then.
        Files.write(new File(files, "android.epg").toPath(), ("[{\"channel_id\": 1, \"list\": ["
                + "{\"id\": 1, \"title\": \"Ending\", \"start_at\": " + (now - 100) + ", \"stop_at\": " + (now + 10) + "},"
                + "{\"id\": 2, \"title\": \"Starting\", \"start_at\": " + (now + 10) + ", \"stop_at\": " + (now + 3600) + "}]}]").getBytes());
        startWithGuide();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Ending", text(row("WORLD NEWS"), R.id.text_view_channel_current_program));

        // Sleeps until one second after the switch, because programme times are compared with the
        // real clock. Advancing 60 seconds then runs the per-minute refresh, which updates both
        // the row and the panel.
        Thread.sleep((now + 11) * 1000 - System.currentTimeMillis());
        advance(Duration.ofSeconds(60));
        assertEquals("Starting", text(row("WORLD NEWS"), R.id.text_view_channel_current_program));
        assertEquals("Starting", text(R.id.player_current_program_title));
    }

    private Callable<Boolean> panelShows(final String title) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return title.equals(text(R.id.player_current_program_title));
            }
        };
    }

    /**
     * Reads a field inside one row instead of from the whole activity.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
