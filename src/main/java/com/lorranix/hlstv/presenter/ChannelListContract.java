package com.lorranix.hlstv.presenter;

import com.lorranix.hlstv.model.Channel;

import java.util.ArrayList;

public interface ChannelListContract {

    /**
     * showError is called with a category name when that category goes from empty to holding
     * channels. showCategoryChange is called when one becomes empty and should be dropped.
     */
    interface ChannelListView {

        void showChannelList(ArrayList<Channel> channels);

        void showChannelRemoved(Channel channel);

        void clearChannels();

        void showChannelChanged();

        void showChannelUpdated(Channel channel);

        void showChannelRestored(Channel channel);

        void showCategories(ArrayList<CharSequence> categories);

        void showChannelSelected(Channel channel);

        void showPlayingState();

        /**
         * action is the nfy value from selectChannel; 0 marks a locked channel awaiting
         * confirmation.
         */
        void showChannelAction(Channel channel, final int action);

        void showCategoryChange(String category);

        void showVolume(int volume);

        void showNoSource();

        void showCategoryName(String name);

        void showLoading();

        void hideLogo();

        void hideLoading();

        void showRefresh();

        void showError(String category);

        void hideChannelDetails();

        void showPlayer();

        void showChannelState(Channel channel, boolean locked);

        void showLockedMessage();

        void refreshView();

        void showChannelUnfavorited(Channel channel);

        void showChannelAdded(Channel channel);
    }
}
