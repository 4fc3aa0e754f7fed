/*
 * Launches MainActivity in a new task when a broadcast arrives, but only if AppPrefs reports
 * start-after-boot enabled. The receiver's context is not an activity, so the new-task flag is
 * required.
 */
package com.lorranix.hlstv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorranix.hlstv.settings.AppPrefs;
import com.lorranix.hlstv.ui.activity.MainActivity;

public class StartActivityAtBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppPrefs.getInstance().isStartAfterBootEnabled()) {
            Intent newIntent = new Intent(context, MainActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newIntent);
        }
    }
}
