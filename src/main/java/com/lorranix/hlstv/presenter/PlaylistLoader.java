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
    protected void onCategoryError(Throwable error) {
        if (getView() != null) {
            // categoriesLoaded limits this to one log entry, but message 7 is queued on every
            // failure, 60*60*1000 = 3,600,000 ms later.
            if (AndroidUtils.isNetworkConnected()&&!categoriesLoaded) {
                AppUtils.logException(HlsIptvApplication.getInstance().getResources().getString(R.string.event_cant_load_epg),error);
                categoriesLoaded = true;
            }
            uiHandler.sendEmptyMessageDelayed(7,60 *60 *1000);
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
        loading = false;
        // Dropping any pending message 6 first keeps exactly one 10-second retry queued, however
        // often this runs.
        uiHandler.removeMessages(6);
        uiHandler.sendEmptyMessageDelayed(6, 10000);
    }


    @Override
    public void showLoadingHint() {
        getView().showPlaybackError();
        // The check keeps repeated calls from stacking extra 5-second messages 8.
        if (!uiHandler.hasMessages(8)) {
            uiHandler.sendEmptyMessageDelayed(8, 5000);
        }
    }

}
