/*
 * Tests how the app loads, shows and retries its playlist by driving the activity through the test
 * base's helpers. Each test starts the app, presses keys or clicks, moves the clock with advance
 * and polls the screen with waitFor. It then checks the category picker, the channel rows, the
 * shutter message and the stream that plays. The two retry tests break the android.m3u file in the
 * files folder before start, then restore it before advancing the clock, so the next attempt finds
 * channels.
 */
package com.lorranix.hlstv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import net.maximuma.iptv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistTest extends AppTestBase {

    @Test
    public void playlistIsGroupedIntoCategoriesAndTheFirstChannelPlays() throws Exception {
        startWithGuide();

        assertEquals(Arrays.asList("ALL", "SPORT", "NEWS", "MOVIES"), categories());
        // The category and row checks come after the centre key. The restart test also presses it
        // before reading them.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("ALL", selectedCategory());
        // The first row of ALL, WORLD NEWS, goes with the stream live/1.m3u8 that is asserted to
        // play.
        assertEquals(Arrays.asList("WORLD NEWS", "CITY NEWS", "SPORT ONE", "MOVIE CLUB"), rows());
        assertEquals("http://127.0.0.1:8089/live/1.m3u8", playing());
    }

    @Test
    public void failedPlaylistWhileOfflineShowsTheMessageAndAToastAndIsTriedAgainEvery10Seconds() throws Exception {
        File playlist = new File(files, "android.m3u");
        File saved = folder.newFile();
        // REPLACE_EXISTING is needed because folder.newFile() has already created the target, and
        // without it the move throws.
        Files.move(playlist.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device looks offline, which the internet-connection toast
        // checked below goes with.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        waitFor(shutterSays(R.string.error_cant_load_playlist));
        assertEquals(View.VISIBLE, view(R.id.shutter).getVisibility());
        assertEquals(activity.getString(R.string.error_check_internet_connection), ShadowToast.getTextOfLatestToast());

        // No REPLACE_EXISTING is needed here, because the playlist path has been empty since the
        // first move.
        Files.move(saved.toPath(), playlist.toPath());
        // Nine seconds and then one more pins the retry period: nothing plays at 9 s, and the
        // channel comes up only once 10 s have passed.
        advance(Duration.ofSeconds(9));
        assertNull(playing());
        advance(Duration.ofSeconds(1));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "World News".equals(text(R.id.player_current_channel_title));
            }
        });
    }

    @Test
    public void emptyPlaylistShowsTheMessageAndIsTriedAgain() throws Exception {
        // A file with only the header and no entries gives the same can't-load message as a
        // missing one.
        Files.write(new File(files, "android.m3u").toPath(), "#EXTM3U\n".getBytes());
        start();
        waitFor(shutterSays(R.string.error_cant_load_playlist));
        assertNull(playing());

        // The provider's sample playlist overwrites the empty file, which still exists, so the
        // copy needs REPLACE_EXISTING.
        Files.copy(new File("stubs/provider/files/android.m3u").toPath(), new File(files, "android.m3u").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        advance(Duration.ofSeconds(10));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return playing() != null;
            }
        });
    }

    @Test
    public void lastChannelAndCategoryAreRememberedAcrossRestarts() throws Exception {
        startWithGuide();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The picker order is ALL, SPORT, NEWS, MOVIES, so one step right from ALL lands on SPORT.
        click(R.id.picker_right_arrow);
        assertEquals("SPORT", selectedCategory());
        row("SPORT ONE").performClick();
        idle();
        assertEquals("http://127.0.0.1:8089/live/3.m3u8", playing());

        // After the restart the title, the stream, the category and its single row must all come
        // back as they were before.
        restart();

        assertEquals("Sport One", text(R.id.player_current_channel_title));
        assertEquals("http://127.0.0.1:8089/live/3.m3u8", playing());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("SPORT", selectedCategory());
        assertEquals(Arrays.asList("SPORT ONE"), rows());
    }

    /**
     * Returns a condition for waitFor that reads the shutter text on each call. It can therefore
     * wait until the message appears after an asynchronous load.
     */
    private Callable<Boolean> shutterSays(final int message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(message).equals(text(R.id.choose_channel_message));
            }
        };
    }
}
