/*
 * Shows the avatars of the local player and the opponent, stacked vertically in landscape and in a
 * row in portrait. An avatar is filled when a JoinGameEvent arrives on the shared event bus, to
 * which the fragment subscribes from onCreate until onDestroy.
 */
package com.garmeren.android.poker.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.event.JoinGameEvent;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;

public class GameRTCFragment extends Fragment {
    private ImageView selfIconView;
    private ImageView opponentIconView;
    private Like room;
    private LinearLayout contentView;

    public static GameRTCFragment newInstance(Like room) {
        GameRTCFragment fragment = new GameRTCFragment();
        fragment.room = room;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getBus().register(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called only when the activity handles configuration changes itself; otherwise the view
        // is rebuilt and onCreateView sets the orientation.
        contentView.setOrientation(SystemUtil.isLandscape(getContext()) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        contentView = (LinearLayout) inflater.inflate(R.layout.fragment_game_rtc, container, false);
        selfIconView = (ImageView) contentView.findViewById(R.id.self_player_icon);
        opponentIconView = (ImageView) contentView.findViewById(R.id.opponent_player_icon);
        contentView.setOrientation(SystemUtil.isLandscape(getContext()) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        return  contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Subscribe
    public void whenOpponentJoin(JoinGameEvent ev){
        showPlayer(ev.profile);
    }

    /**
     * Picks the view by comparing the profile's AccountID with the signed-in account from
     * AppConfiguration; any other account goes to the opponent view. longValue is compared so that
     * two Long objects holding equal values match.
     */
    public void showPlayer(Event profile){
        ImageView playerIcon;
        if(profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()){
            playerIcon = selfIconView;
        }else{
            playerIcon = opponentIconView;
        }
        // Loads the face into the chosen view at 128 dp converted to pixels, passing a short name
        // and a background color derived from the account id.
        FaceLoader.load(getContext(), profile.AccountID, Util.getShortName(profile.FirstName, profile.LastName), Util.getBackgroundColor(profile.AccountID), Util.dip2px(getContext(), 128), playerIcon);
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
