package com.lorranix.hlstv.presenter;

import com.lorranix.hlstv.HlsIptvApplication;
import com.lorranix.hlstv.util.AndroidUtils;
import com.lorranix.hlstv.util.AppUtils;

import net.maximuma.iptv.R;

/**
 * Presenter that handles playlist and guide load failures by showing an empty state and scheduling
 * delayed follow-ups through uiHandler messages.
 */
public class PlaylistLoader extends ChannelListPresenter {

    @Override
    protected void onPlaylistError(Throwable error) {

        if (getView() != null) {
            onPlaylistEmpty();
            // A failure is logged only while the network is up; when offline the user gets a toast
            // instead.
            if (AndroidUtils.isNetworkConnected()) {
                AppUtils.logException(HlsIptvApplication.getInstance().getResources().getString(R.string.event_cant_load_playlist), error);
            } else {
                AndroidUtils.showNoInternetToast();
            }

        }
    }

    @Override
    protected void onEpgError(Throwable error) {
        if (getView() != null) {
            // epgErrorLogged limits this to one log entry, but MESSAGE_RELOAD_EPG is queued on
            // every failure, 60*60*1000 = 3,600,000 ms later.
            if (AndroidUtils.isNetworkConnected()&&!epgErrorLogged) {
                AppUtils.logException(HlsIptvApplication.getInstance().getResources().getString(R.string.event_cant_load_epg),error);
                epgErrorLogged = true;
            }
            uiHandler.sendEmptyMessageDelayed(MESSAGE_RELOAD_EPG,60 *60 *1000);
        }
    }

    @Override
    protected void onPlaylistEmpty() {
        if (getView() != null) {
            getView().showLoading();
            showEmpty();
        }
    }

    @Override
    protected void showEmpty() {
        getView().showPlaylistError();
        playlistLoaded = false;
        // Dropping any pending MESSAGE_LOAD_PLAYLIST first keeps exactly one 10-second retry
        // queued, however often this runs.
        uiHandler.removeMessages(MESSAGE_LOAD_PLAYLIST);
        uiHandler.sendEmptyMessageDelayed(MESSAGE_LOAD_PLAYLIST, 10000);
    }


    @Override
    public void onPlaybackError() {
        getView().showPlaybackError();
        // The check keeps repeated calls from stacking extra 5-second MESSAGE_AUTOSELECT_CHANNEL
        // messages.
        if (!uiHandler.hasMessages(MESSAGE_AUTOSELECT_CHANNEL)) {
            uiHandler.sendEmptyMessageDelayed(MESSAGE_AUTOSELECT_CHANNEL, 5000);
        }
    }

}
