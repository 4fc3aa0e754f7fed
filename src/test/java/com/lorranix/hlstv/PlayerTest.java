/*
 * Covers the playback screen: aspect modes cycled by button and D-pad and kept per channel, volume
 * and brightness set by vertical swipes and by the volume bar, panels that hide themselves,
 * seeking, and trying a channel again after a playback error. System settings, AppOpsManager and
 * AudioManager are set up through Robolectric shadows.
 */
package com.lorranix.hlstv;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.lorranix.hlstv.settings.AppPrefs;
import com.lorranix.hlstv.ui.view.media.NgVideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import net.maximuma.iptv.R;
import provider.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTestBase {

    @Test
    public void aspectButtonAndDpadCycleTheSevenModesAndTheModeIsKeptPerChannel() throws Exception {
        startWithGuide();
        swipe(500, 300, 500, 300);
        // The aspect button steps to 4:3.
        click(R.id.player_ib_aspect);
        assertEquals(activity.getString(R.string.surface_4x3), text(R.id.player_overlay_textinfo));
        // Two steps left from 4:3 reach ORIGINAL, and one step right reaches 16:9, so the modes
        // run ORIGINAL, 16:9, 4:3 and the D-pad moves both ways through them.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(activity.getString(R.string.surface_original), text(R.id.player_overlay_textinfo));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(activity.getString(R.string.surface_16x9), text(R.id.player_overlay_textinfo));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Each poll advances the looper one second, until the preference "pl" has been written and
        // the mode is saved.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                advance(Duration.ofSeconds(1));
                return AppPrefs.getPrefs().contains("pl");
            }
        });

        // Down switches channel. One step right there shows 4:3, so this channel starts from its
        // own mode and not the previous channel's.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(activity.getString(R.string.surface_4x3), text(R.id.player_overlay_textinfo));
        restart();
        // After the restart, Up goes back to the channel whose mode was saved, and one step right
        // gives FIT_HORIZONTAL, which shows the mode was kept.
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(activity.getString(R.string.surface_fit_horizontal), text(R.id.player_overlay_textinfo));
    }

    @Test
    public void verticalSwipesAndTheBarSetVolumeAndBrightnessAndOutsideVolumeIsFollowed() throws Exception {
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        // The starting point is automatic brightness mode at level 100, so the test can see
        // whether the app leaves that mode alone.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 100);
        startWithGuide();
        // WRITE_SETTINGS is refused, so the app can change only its own window's brightness.
        writeSettings(AppOpsManager.MODE_ERRORED);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = view(R.id.player_volume_control);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        // A 50-pixel upward swipe on the right side raises the stream volume, and the bar shows
        // the new volume.
        swipe(900, 400, 900, 350);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > before);
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), bar.getProgress());

        // The left side controls brightness. Without permission a prompt appears, yet the window
        // brightness still goes above 0.6 and the system mode stays automatic.
        swipe(100, 400, 100, 300);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(activity.getWindow().getAttributes().screenBrightness > 0.6f);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE));
        prompt.dismiss();
        // Once permission is allowed, a downward swipe on the left lowers brightness and sets the
        // system mode to manual.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        swipe(100, 350, 100, 400);
        assertTrue(activity.getWindow().getAttributes().screenBrightness < brightness);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE));

        // The bar's listener is called by hand around setProgress to act like a drag, and the
        // stream volume follows the progress.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        // A volume change made outside the app is picked up once the settings content URI reports
        // a change, and the bar then shows 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle();
        assertEquals(5, bar.getProgress());
    }

    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the mode in the shadow AppOpsManager for this app's uid and package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void tapShowsAndHidesThePanelsWhichHideThemselvesAfter6Seconds() throws Exception {
        startWithGuide();
        // A tap shows both panels. They are still visible after 5 seconds and gone after 6.
        swipe(500, 300, 500, 300);
        assertEquals(View.VISIBLE, view(R.id.top_panel).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.bottom_panel).getVisibility());
        advance(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, view(R.id.top_panel).getVisibility());
        advance(Duration.ofSeconds(1));
        assertEquals(View.GONE, view(R.id.top_panel).getVisibility());

        // The first tap shows the panels again, and the second hides them.
        swipe(500, 300, 500, 300);
        swipe(500, 300, 500, 300);
        assertEquals(View.GONE, view(R.id.bottom_panel).getVisibility());
    }

    @Test
    public void seekWhilePlayingMovesTheStream() throws Exception {
        startWithGuide();
        NgVideoView video = view(R.id.video_view);
        // 60000 ms is one minute, and the position must reach at least that.
        video.seekTo(60000);
        idle();
        assertTrue(video.getCurrentPosition() >= 60000);
    }

    @Test
    public void playbackErrorShowsTheMessageAndTriesTheChannelAgainAfter5Seconds() throws Exception {
        File playlist = new File(files, "android.m3u");
        String known = new String(Files.readAllBytes(playlist.toPath()));
        // The first channel's URL is changed after setUp has already read the playlist, so Device
        // has not been told of the new stream.
        Files.write(playlist.toPath(), known.replace("/live/1.m3u8", "/live/1-off-air.m3u8").getBytes());
        startWithGuide();
        // Nothing plays, the shutter covers the video, and the connection error message is shown.
        assertNull(playing());
        assertEquals(View.VISIBLE, view(R.id.shutter).getVisibility());
        assertEquals(activity.getString(R.string.error_cant_connect_to_the_channel), text(R.id.choose_channel_message));

        // Device now learns the renamed stream. The retry comes 5 seconds after the error, so at 4
        // seconds nothing plays yet, and at 5 the stream plays and the shutter is gone.
        Device.knowStreams(playlist);
        advance(Duration.ofSeconds(4));
        assertNull(playing());
        advance(Duration.ofSeconds(1));
        assertEquals("http://127.0.0.1:8089/live/1-off-air.m3u8", playing());
        assertEquals(View.GONE, view(R.id.shutter).getVisibility());
    }
}
