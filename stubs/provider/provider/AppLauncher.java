/*
 * The start command (see README): starts the provider stand-in, then the app as Android does,
 * under Robolectric (HlsIptvApplication and MainActivity from the manifest), does the device's
 * part, waits for the playlist and the guide, prints what the screen shows, and stops.
 */
package provider;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorranix.hlstv.ui.activity.MainActivity;
import com.wefika.horizontalpicker.HorizontalPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import net.maximuma.iptv.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class AppLauncher {

    @Test
    public void run() throws Exception {
        File files = new File("stubs/provider/files");
        ProviderServer server = new ProviderServer(Integer.getInteger("provider.port", 8089), files);
        System.setProperty("hlstv.server", server.getBaseUrl());
        Device.knowStreams(new File(files, "android.m3u"));
        try {
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Device.createSurface(activity);
            Device.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ((TextView) activity.findViewById(R.id.player_current_program_title)).length() > 0;
                }
            });
            // The key reaches onKeyDown directly, skipping Android's dispatchKeyEvent path through
            // the focused view, which could consume it first.
            activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            // Unlike a device's main looper, which keeps running, this condition is already true,
            // so idleUntil idles the main looper a single time and returns without waiting.
            Device.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return true;
                }
            });
            System.out.println("Categories: " + Arrays.toString(((HorizontalPicker) activity.findViewById(R.id.picker)).getValues()));
            ViewGroup list = (ViewGroup) activity.findViewById(R.id.channel_layout_channels_list);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + text(row, R.id.text_view_channel_title) + ": now " + text(row, R.id.text_view_channel_current_program)
                        + " (" + text(row, R.id.text_view_channel_current_program_begin) + "-" + text(row, R.id.text_view_channel_current_program_end)
                        + "), next " + text(row, R.id.text_view_channel_next_program) + " " + text(row, R.id.text_view_channel_next_program_counter));
            }
            System.out.println("Playing: " + text(activity.getWindow().getDecorView(), R.id.player_current_channel_title)
                    + ", " + text(activity.getWindow().getDecorView(), R.id.player_current_program_title) + ", " + Device.lastStream);
        } finally {
            server.stop();
        }
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
