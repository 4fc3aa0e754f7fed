/*
 * The device's part when the app runs under Robolectric, for the start command and the tests:
 * Robolectric's SurfaceView never creates its surface, its MediaPlayer plays only the streams that
 * it is told of, and its main looper runs only when asked.
 */
package provider;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.maximuma.iptv.R;

import static org.robolectric.Shadows.shadowOf;

public final class Device {

    /** The URL of the stream that the player opened last. */
    public static volatile String lastStream;

    /** Lets the media player play each stream URL of the playlist file. */
    public static void knowStreams(File playlist) throws IOException {
        lastStream = null;
        final Map<DataSource, String> streams = new HashMap<>();
        for (String line : Files.readAllLines(playlist.toPath())) {
            if (line.startsWith("http")) {
                streams.put(DataSource.toDataSource(line.trim()), line.trim());
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                lastStream = streams.get(source);
                return lastStream != null ? new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 100) : null;
            }
        });
    }

    /** Creates the video surface of the player screen, as the device's window does. */
    public static void createSurface(Activity activity) {
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.video_view)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
        }
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("the app did not get there in 10 s");
    }
}
