/*
 * Checks channel locking behind the password set in AppPrefs. It covers the password dialog's
 * checks, locking from the panel and from a row's options, playing a locked channel only after the
 * password is entered, and unlocking. A LOCKED category is added last while any channel is locked,
 * and it survives a restart.
 */
package com.lorranix.hlstv;

import android.view.KeyEvent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorranix.hlstv.settings.AppPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import net.maximuma.iptv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LockTest extends AppTestBase {

    @Test
    public void lockButtonAsksThePasswordAndLocksThePlayingChannel() throws Exception {
        startWithGuide();
        // The password is set after start, so the dialog has a known password to check.
        AppPrefs.getInstance().setPassword("1234");
        swipe(500, 300, 500, 300);
        click(R.id.player_ib_lock);
        MaterialDialog password = dialog();

        // An empty entry and a wrong one each keep the dialog open with an error under the field;
        // the right one closes it.
        ok(password);
        assertEquals(activity.getString(R.string.error_password_cant_be_blank), error(password, R.id.input_layout_password));
        type(password, R.id.password, "0000");
        ok(password);
        assertEquals(activity.getString(R.string.error_incorrect_password), error(password, R.id.input_layout_password));
        type(password, R.id.password, "1234");
        ok(password);

        assertEquals("Channel World News is locked", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("ALL", "SPORT", "NEWS", "MOVIES", "LOCKED"), categories());
        // Locking the playing channel does not stop its stream.
        assertEquals("http://127.0.0.1:8089/live/2.m3u8", playing());
        restart();
        assertEquals(Arrays.asList("ALL", "SPORT", "NEWS", "MOVIES", "LOCKED"), categories());
    }

    @Test
    public void lockedChannelPlaysOnlyAfterThePasswordAndUnlocksFromTheOptions() throws Exception {
        startWithGuide();
        AppPrefs.getInstance().setPassword("1234");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        row("SPORT ONE").performLongClick();
        choose(dialog(), R.string.lock);
        type(dialog(), R.id.password, "1234");
        ok(dialog());
        assertTrue(categories().contains("LOCKED"));

        // Four steps right from ALL pass SPORT, NEWS and MOVIES and land on LOCKED.
        click(R.id.picker_right_arrow);
        click(R.id.picker_right_arrow);
        click(R.id.picker_right_arrow);
        click(R.id.picker_right_arrow);
        assertEquals("LOCKED", selectedCategory());
        row("SPORT ONE").performClick();
        idle();
        // Clicking a locked row shows the locked message and keeps the previous stream until the
        // password is entered.
        assertEquals(activity.getString(R.string.info_channel_is_locked), text(R.id.choose_channel_message));
        assertEquals("http://127.0.0.1:8089/live/1.m3u8", playing());
        type(dialog(), R.id.password, "1234");
        ok(dialog());
        assertEquals("http://127.0.0.1:8089/live/3.m3u8", playing());

        row("SPORT ONE").performLongClick();
        choose(dialog(), R.string.unlock);
        type(dialog(), R.id.password, "1234");
        ok(dialog());
        // Unlocking the only locked channel removes the LOCKED category.
        assertEquals("Channel Sport One is unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("ALL", "SPORT", "NEWS", "MOVIES"), categories());
    }
}
