package com.lorranix.hlstv.presenter;

import com.lorranix.hlstv.model.Channel;

import java.util.ArrayList;

public interface ChannelListContract {

    /**
     * showCategoryAdded is called with a category name when that category goes from empty to
     * holding channels. showCategoryRemoved is called when one becomes empty and should be dropped.
     */
    interface ChannelListView {

        void showChannelList(ArrayList<Channel> channels);

        void showFavoriteRemoved(Channel channel);

        void refreshChannelList();

        void restoreMenuFocus();

        void showChannelUnlocked(Channel channel);

        void showChannelLocked(Channel channel);

        void showCategories(ArrayList<CharSequence> categories);

        void showChannelSelected(Channel channel);

        void startPlayback();

        /**
         * action is the value given to selectChannel; 0 marks a locked channel awaiting
         * confirmation.
         */
        void askPassword(Channel channel, final int action);

        void showCategoryRemoved(String category);

        void showAspectRatio(int aspectRatio);

        void showNoSource();

        void showCategoryName(String name);

        void showLoading();

        void showChannelInfo();

        void showPlaylistError();

        void showLockedShutter();

        void showCategoryAdded(String category);

        void stopPlayback();

        void showPlayer();

        void showChannelOptions(Channel channel, boolean locked);

        void showPlaybackError();

        void refreshView();

        void removeFromChannelList(Channel channel);

        void showFavoriteAdded(Channel channel);
    }
}
