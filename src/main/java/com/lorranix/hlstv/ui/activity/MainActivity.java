/*
 * Fills in the hooks of BaseMainActivity: an info dialog, version-change handling before playback,
 * and three error displays shown on the shutter view or through dialogs. onCreate runs the base
 * setup first and then setupPlayer. initPlayback compares the stored version code with the
 * installed one. A stored -1 wipes older preferences keyed by channel_url and marks the app
 * activated, while a newer install records its code and turns auto-update off.
 */
package com.lorranix.hlstv.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.lorranix.hlstv.HlsIptvApplication;
import com.lorranix.hlstv.settings.AppPrefs;
import com.lorranix.hlstv.util.AndroidUtils;
import com.lorranix.hlstv.util.DialogUtils;

import java.io.File;

import net.maximuma.iptv.R;

public class MainActivity extends BaseMainActivity {

    @Override
    protected void showInfoDialog() {
        String msg = getResources().getString(R.string.settings_app_version) + ": 1.2";
        DialogUtils.showDialog(this, getResources().getString(R.string.menu_item_info), msg, true);
    }


    /**
     * Runs only when the older channel_url key exists. It clears every preference, restores the
     * default password and deletes the cached playlist.m3u file; the delete result is ignored.
     */
    private void clearOldSettings() {
        String sourceUrl = AppPrefs.getPrefs().getString("channel_url", null);
        if (sourceUrl != null) {
            AppPrefs.getPrefs().edit().clear().apply();
            AppPrefs.initDefaultPassword();
            File f = new File(this.getFilesDir(), "playlist.m3u");
            f.delete();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPlayer();
    }

    @Override
    protected void initPlayback() {
        int prevCode = AppPrefs.getInstance().getVersionCode();
        int currentCode = AndroidUtils.getVersionCode(HlsIptvApplication.getInstance());

        // Nothing changes when the codes match or when the installed code is lower than the stored
        // one. A stored -1 is treated as no earlier version.
        if (currentCode != prevCode) {
            if (prevCode == -1) {
                clearOldSettings();
                AppPrefs.getInstance().setVersionCode(currentCode);
                AppPrefs.getInstance().setActivated(true);
            } else if (currentCode > prevCode) {
                AppPrefs.getInstance().setVersionCode(currentCode);
                AppPrefs.getInstance().setAutoUpdate(false);
            }
        }
    }

    @Override
    public void showPlaybackError() {
        shutterView.setVisibility(View.VISIBLE);
        shutterViewMessage.setText(getResources().getString(R.string.error_cant_connect_to_the_channel));
        shutterView.bringToFront();
        AndroidUtils.showNoInternetToast();

    }

    @Override
    public void showNoSource() {
        DialogUtils.showInitializationError(this);
    }

    @Override
    public void showPlaylistError() {
        shutterView.setVisibility(View.VISIBLE);
        shutterViewMessage.setText(getResources().getString(R.string.error_cant_load_playlist));
    }
}
