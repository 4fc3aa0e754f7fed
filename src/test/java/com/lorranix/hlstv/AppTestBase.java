/*
 * Gives every UI test the same fixture. Before each test the provider files are copied from
 * stubs/provider/files into a temporary folder, a ProviderServer serves that folder, and its base
 * URL is published under the hlstv.server system property. After each test the server is stopped
 * and static state is reset through reflection. Tests launch MainActivity under Robolectric with
 * start or startWithGuide and then drive it with the key, click, swipe and dialog helpers, which
 * end in idle so the UI has settled before the next assertion. restart imitates a new process that
 * keeps the stored preferences.
 */
package com.lorranix.hlstv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.lorranix.hlstv.network.EpgServiceHolder;
import com.lorranix.hlstv.network.PlaylistServiceHolder;
import com.lorranix.hlstv.settings.AppPrefs;
import com.lorranix.hlstv.ui.activity.MainActivity;
import com.wefika.horizontalpicker.HorizontalPicker;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.maximuma.iptv.R;
import provider.Device;
import provider.ProviderServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the provider stand-in on a copy of its files, and the app as Android does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public abstract class AppTestBase {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so files one test changes
     * never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected File files;
    private ProviderServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startProvider() throws Exception {
        // Tests may rewrite these copies before calling start, for example by appending a channel
        // to android.m3u or deleting android.epg.
        files = folder.newFolder("provider");
        for (File file : new File("stubs/provider/files").listFiles()) {
            Files.copy(file.toPath(), new File(files, file.getName()).toPath());
        }
        // The server is given 0 and the copied folder; the URL handed on is read back from
        // getBaseUrl instead of being built here.
        server = new ProviderServer(0, files);
        System.setProperty("hlstv.server", server.getBaseUrl());
        // Reads the streams from the copied playlist as it is at this moment; PlayerTest calls
        // this again after rewriting the file.
        Device.knowStreams(new File(files, "android.m3u"));
    }

    @After
    public void stopProvider() throws Exception {
        server.stop();
        // Static fields outlive a test, so clearing them here keeps one test's settings, services
        // and click state out of the next.
        resetStatics();
    }

    /** What a new process has: no settings loaded, no services built. */
    protected static void resetStatics() throws Exception {
        // Each name must match a declared static field of AppPrefs exactly, or getDeclaredField
        // throws NoSuchFieldException and the teardown fails.
        for (String name : Arrays.asList("instance", "favoriteIds", "favoriteUrls", "lockedIds", "lockedUrls")) {
            setStatic(AppPrefs.class, name, null);
        }
        // A boolean field cannot take null, so it gets false, the value a new process would start
        // with.
        setStatic(AppPrefs.class, "passwordEntered", false);
        setStatic(PlaylistServiceHolder.class, "playlistService", null);
        setStatic(EpgServiceHolder.class, "epgService", null);
        // Butter Knife's debouncing listener turns this static flag off on a click and turns it
        // back on from a posted task. If a test ends before that task runs, every click in the
        // next test would be ignored.
        setStatic(DebouncingOnClickListener.class, "enabled", true);
    }

    /**
     * setAccessible lets this reach private fields, and null is the target because the fields are
     * static. A primitive field such as the boolean is set from its boxed value.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the player screen and waits for the playlist. */
    protected MainActivity start() throws Exception {
        // Robolectric's setup runs create, start, postCreate, resume and makes the activity
        // visible, so the activity is on screen when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        // Runs after setup, once the activity and its views exist.
        Device.createSurface(activity);
        return activity;
    }

    /** Starts the player screen and waits until the guide reaches the panel. */
    protected MainActivity startWithGuide() throws Exception {
        start();
        // Polled through Device.idleUntil. The guide counts as arrived once the panel's programme
        // title is no longer empty.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.player_current_program_title).length() > 0;
            }
        });
        return activity;
    }

    /** Ends the process and starts the app again on the same stored settings. */
    protected MainActivity restart() throws Exception {
        // Takes the old activity through pause, stop and destroy in that order before any static
        // state is cleared.
        controller.pause().stop().destroy();
        resetStatics();
        // Must come after resetStatics, which clears the AppPrefs instance. The application object
        // and its stored preferences stay, and that is why settings persist across the restart.
        AppPrefs.init(activity.getApplication());
        return startWithGuide();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        Device.idleUntil(condition);
    }

    /** Runs what is due and draws the next frames, which moves what scrolls (the picker). */
    protected void idle() {
        // 40 frames of 16 ms move the main looper on by 640 ms in total. A draw follows each step,
        // so scrollers and animations that advance on draw make progress.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (activity != null) {
                // The 960 by 540 bitmap matches the configured w960dp-h540dp screen and is thrown
                // away after the draw.
                activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888)));
            }
        }
    }

    protected static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    protected void key(int keyCode) {
        // Sends down and then up, as a remote control does, so handlers that act on either one
        // fire.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) view(id)).getText().toString();
    }

    protected List<CharSequence> categories() {
        return Arrays.asList(((HorizontalPicker) view(R.id.picker)).getValues());
    }

    protected String selectedCategory() {
        HorizontalPicker picker = view(R.id.picker);
        // getValues holds the picker's labels, and getSelectedItem gives the index into them.
        return picker.getValues()[picker.getSelectedItem()].toString();
    }

    /** The channel rows of the menu's list, as the user reads them. */
    protected List<String> rows() {
        // Runs pending work first, so a change of category or filter shows in the list.
        idle();
        ViewGroup list = view(R.id.channel_layout_channels_list);
        // The list is measured and laid out by hand, because a ListView creates its child rows
        // only at layout. 2000 pixels is taller than the 540-pixel screen, so rows below the
        // visible area are created too.
        list.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 960, 2000);
        List<String> rows = new ArrayList<>();
        // Only rows that exist as children are read, so the result is limited to what fits in
        // those 2000 pixels.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.text_view_channel_title)).getText().toString());
        }
        return rows;
    }

    protected View row(String title) {
        // Called only for its layout side effect; the list it returns is ignored.
        rows();
        ViewGroup list = view(R.id.channel_layout_channels_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text_view_channel_title)).getText().toString().equals(title)) {
                return row;
            }
        }
        // Fails the test and names the title it looked for.
        throw new AssertionError("no row " + title);
    }

    protected MaterialDialog dialog() {
        idle();
        // The newest dialog shown, which after idle is the one the last click opened.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** A touch on the player screen from one point to another. */
    protected void swipe(float fromX, float fromY, float toX, float toY) {
        View screen = view(R.id.screen);
        // All event times are 0, and the coordinates are in the screen view's own space. Equal
        // start and end points, as in swipe(500, 300, 500, 300), make a tap.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Four moves at quarter steps: from (100, 400) to (100, 300) they pass through y = 375,
        // 350, 325 and 300.
        for (int step = 1; step <= 4; step++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    /** Picks the list item of the dialog that shows this text. */
    protected void choose(MaterialDialog dialog, int text) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compared as strings, so the item's toString must equal the resource text exactly.
            if (list.getAdapter().getItem(i).toString().equals(activity.getString(text))) {
                // Fires the list's item click listener with the row view the adapter builds, as a
                // tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Reached only when no item carries the text.
        throw new AssertionError("no item " + activity.getString(text));
    }

    /** Types into the dialog's field. */
    protected void type(MaterialDialog dialog, int field, String text) {
        ((EditText) dialog.getCustomView().findViewById(field)).setText(text);
    }

    /** The error that the dialog shows under a field. */
    protected static String error(MaterialDialog dialog, int layout) {
        // When no error is set, getError returns null and String.valueOf turns it into the text
        // "null".
        return String.valueOf(((TextInputLayout) dialog.getCustomView().findViewById(layout)).getError());
    }

    protected void ok(MaterialDialog dialog) {
        // Presses the positive button. The dialog may check its fields and stay open, which
        // LockTest and MainMenuTest rely on.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    protected static String playing() {
        // Read from Device. PlayerTest's error test expects null here when no stream plays.
        return Device.lastStream;
    }
}
