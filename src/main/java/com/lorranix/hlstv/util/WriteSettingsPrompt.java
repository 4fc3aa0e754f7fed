/*
 * On Android 6.0 and later, when the app cannot write system settings, shows an alert whose button
 * opens this package's write-settings screen. A static field tracks the last dialog, so requests
 * made while it is showing are ignored. The permission code picks the title and message. Pressing
 * the button also sets the user_declined_settings_access preference to true.
 */
package com.lorranix.hlstv.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import net.maximuma.iptv.R;

public class WriteSettingsPrompt {

  private static Dialog settingsDialog;

  public static void showWriteSettingsPrompt(final Activity activity, final int permission) {
    if (AndroidUtils.isMarshmallowOrLater() && !canWriteSettings(activity)) {
      showIfNeeded(activity, permission);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  public static boolean canWriteSettings(Context context) {
    // Below API 23, write-settings access is granted at install time, so this returns true there.
    return !AndroidUtils.isMarshmallowOrLater() || Settings.System.canWrite(context);
  }

  public static void showIfNeeded(final Activity activity, final int permission) {
    // Nothing is shown for a finishing activity, since it cannot host a new window.
    if (!activity.isFinishing() && (settingsDialog == null || !settingsDialog.isShowing())) {
      settingsDialog = buildWriteSettingsDialog(activity, permission);
    }
  }

  private static Dialog buildWriteSettingsDialog(final Activity activity, final int permission) {
    int titleResId = 0;
    int descriptionResId = 0;

    switch (permission) {
      // screen brightness access
      case 43:
        titleResId = R.string.permission_allow_settings_access_brightness_title;
        descriptionResId = R.string.permission_allow_settings_access_brightness_description;
        break;
    }

    return new android.support.v7.app.AlertDialog.Builder(activity)
        .setTitle(String.format(activity.getString(titleResId), activity.getString(R.string.app_name)))
        .setMessage(activity.getString(descriptionResId))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(activity.getString(R.string.permission_ask_again), new DialogInterface.OnClickListener() {

          @Override public void onClick(DialogInterface dialog, int which) {
            SharedPreferences defaultSharedPreferences =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(activity);

            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: URI opens this app's own entry on the write-settings screen.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));

            try {
              // A failure to open the screen is ignored, and the preference below is still
              // written.
              activity.startActivity(intent);
            } catch (Exception e) {
            }

            SharedPreferences.Editor prefsEditor = defaultSharedPreferences.edit();
            prefsEditor.putBoolean("user_declined_settings_access", true);
            prefsEditor.apply();
          }
        }).show();
  }
}
