/*
 * Drives the settings menu, opened by MENU or by the settings button. It covers the password
 * change checks and how the new password is stored, the autostart setting as the boot receiver
 * sees it, the info dialog, and the exit confirmation.
 */
package com.lorranix.hlstv;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.hash.Hashing;
import com.lorranix.hlstv.receiver.StartActivityAtBootReceiver;
import com.lorranix.hlstv.settings.AppPrefs;
import com.lorranix.hlstv.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.Permission;

import net.maximuma.iptv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainMenuTest extends AppTestBase {

    @Test
    public void changePasswordChecksOldNewAndRepeatAndSavesTheHash() throws Exception {
        startWithGuide();
        // Gives the change dialog a known old password.
        AppPrefs.getInstance().setPassword("1234");
        key(KeyEvent.KEYCODE_MENU);
        choose(dialog(), R.string.menu_item_password);
        MaterialDialog change = dialog();

        type(change, R.id.old_password, "0000");
        // A new password of one space is rejected as blank, so whitespace alone counts as blank.
        // Both field errors appear after a single OK.
        type(change, R.id.new_password, " ");
        ok(change);
        assertEquals(activity.getString(R.string.error_incorrect_password), error(change, R.id.input_layout_old_password));
        assertEquals(activity.getString(R.string.error_password_cant_be_blank), error(change, R.id.input_layout_new_password));
        type(change, R.id.old_password, "1234");
        type(change, R.id.new_password, "5678");
        type(change, R.id.new_password_repeat, "5679");
        ok(change);
        // With a correct old password and a repeat that differs, the error appears only under the
        // repeat field.
        assertEquals(activity.getString(R.string.error_passwords_do_not_match), error(change, R.id.input_layout_new_password_repeat));
        type(change, R.id.new_password_repeat, "5678");
        ok(change);

        assertEquals(activity.getString(R.string.password_was_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(AppPrefs.getInstance().checkPassword("5678"));
        // The value stored under "password" is the MD5 hex digest of the password's UTF-8 bytes,
        // not the text itself.
        assertEquals(Hashing.md5().hashString("5678", StandardCharsets.UTF_8).toString(), AppPrefs.getPrefs().getString("password", null));
    }

    @Test
    public void autostartSettingLetsTheBootReceiverStartThePlayer() throws Exception {
        startWithGuide();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Calling the receiver directly while autostart is off starts no activity.
        new StartActivityAtBootReceiver().onReceive(RuntimeEnvironment.getApplication(), boot);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        click(R.id.player_ib_settings);
        choose(dialog(), R.string.menu_item_autostart);
        MaterialDialog autostart = dialog();
        choose(autostart, R.string.setting_enabled);
        ok(autostart);
        assertTrue(AppPrefs.getInstance().isStartAfterBootEnabled());

        // This time the broadcast goes through the application, limited to this package, and the
        // started intent names MainActivity.
        RuntimeEnvironment.getApplication().sendBroadcast(boot.setPackage(activity.getPackageName()));
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void infoShowsTheVersion() throws Exception {
        startWithGuide();
        key(KeyEvent.KEYCODE_MENU);
        choose(dialog(), R.string.menu_item_info);
        MaterialDialog info = dialog();
        assertEquals("Info", info.getTitleView().getText().toString());
        assertEquals("Version: 1.2", ((TextView) info.getContentView()).getText().toString());
    }

    @Test
    public void exitAsksAndYesClosesTheApp() throws Exception {
        startWithGuide();
        click(R.id.player_ib_exit);
        MaterialDialog exit = dialog();
        assertEquals(activity.getString(R.string.dialog_exit_confirm), exit.getTitleView().getText().toString());
        // System.exit would end the test JVM, so this SecurityManager turns checkExit into an
        // exception that carries the status. checkPermission is overridden to allow everything
        // else, including putting the old manager back.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            ok(exit);
        } catch (SecurityException expected) {
            // When exit is called, its status must be 0; if it is not called, the test still
            // relies on isFinishing.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Put back in finally, so the rest of the run uses the previous manager even if an
            // assertion fails.
            System.setSecurityManager(previous);
        }
        // The activity is finishing, in addition to any exit call.
        assertTrue(activity.isFinishing());
    }
}
