/*
 * Runs the live game screen: it splits itself into an RTC pane and a control pane, places them
 * side by side in landscape and stacked in portrait, and puts a GameRTCFragment and a
 * GameControlFragment into them. While the fragment exists it listens on the shared event bus and
 * reports game start, game end and each round's result to the server through the like and chat
 * proxies, using the room given to newInstance. The leave button passes the exit to the control
 * child while a game is in progress and otherwise closes the activity.
 */
package com.garmeren.android.poker.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.event.BackupMessageEvent;
import com.garmeren.android.poker.core.event.GameServerDestroyEvent;
import com.garmeren.android.poker.core.event.GameServerInitialEvent;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.List;

public class GameUIFragment extends Fragment {
    /**
     * Set only by newInstance and never saved to a Bundle, so a copy the system recreates with the
     * empty constructor has a null room.
     */
    private Like room;
    private View outBtn;

    private View rtcLayout;
    private View controlLayout;

    /**
     * Both children are assigned by loadFragments from onViewCreated and stay null until then, so
     * isPlaying and the event handlers that use controlFragment rely on the view having been
     * created.
     */
    private GameRTCFragment rtcFragment;
    private GameControlFragment controlFragment;

    public GameUIFragment() {
    }

    public static GameUIFragment newInstance(Like room) {
        GameUIFragment fragment = new GameUIFragment();
        fragment.room = room;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps the @Subscribe methods receiving
        // events for the fragment's whole lifetime, including while its view is gone.
        EventBus.getBus().register(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // configLayout reads rtcLayout and controlLayout, so this relies on onCreateView having
        // already run.
        configLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_ui, container, false);

        outBtn = view.findViewById(R.id.out_btn);
        outBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // During a game, leaving first asks for confirmation and then goes through the
                // control fragment; otherwise the activity closes at once.
                if(isPlaying()){
                    executeOutGame();
                }else{
                    getActivity().finish();
                }
            }
        });

        rtcLayout = view.findViewById(R.id.rtc_layout);
        controlLayout = view.findViewById(R.id.control_layout);

        configLayout();

        return view;
    }

    /**
     * Landscape gives the RTC pane a 140dp-wide full-height column with the control pane to its
     * right; portrait gives it a full-width 160dp-tall row with the control pane below it.
     */
    private void configLayout() {
        RelativeLayout.LayoutParams controlLayoutParam = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
        if (SystemUtil.isLandscape(getContext())) {
            rtcLayout.getLayoutParams().width = Util.dip2px(getContext(), 140);
            rtcLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The same params object is reused on every call, so the rule from the other
            // orientation must be removed; otherwise, after a rotation, the control pane would be
            // placed both below and to the right of the RTC pane.
            controlLayoutParam.removeRule(RelativeLayout.BELOW);
            controlLayoutParam.addRule(RelativeLayout.RIGHT_OF, R.id.rtc_layout);
        } else {
            rtcLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            rtcLayout.getLayoutParams().height = Util.dip2px(getContext(), 160);
            controlLayoutParam.removeRule(RelativeLayout.RIGHT_OF);
            controlLayoutParam.addRule(RelativeLayout.BELOW, R.id.rtc_layout);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Child fragments are added after the view exists so their container ids resolve; a pair
        // restored by the child fragment manager is reused instead of adding another.
        loadFragments();
    }

    public boolean isPlaying(){
        return controlFragment.isPlaying();
    }

    /**
     * "Leave" passes the exit to the control fragment before dismissing; "Cancel" only dismisses.
     */
    public void executeOutGame() {
        new AlertDialog.Builder(getContext()).setTitle("Warning").setMessage("Do you want to leave game?").setPositiveButton("Leave", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                controlFragment.executeOutGame();
                dialogInterface.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * If the child fragment manager has restored both children into their containers, they are
     * reused so a second pair is not stacked on top; if only one of them is found, new instances
     * of both are added.
     */
    private void loadFragments() {
        Fragment existingRtc = getChildFragmentManager().findFragmentById(R.id.rtc_layout);
        Fragment existingControl = getChildFragmentManager().findFragmentById(R.id.control_layout);
        if (existingRtc instanceof GameRTCFragment && existingControl instanceof GameControlFragment) {
            rtcFragment = (GameRTCFragment) existingRtc;
            controlFragment = (GameControlFragment) existingControl;
            return;
        }
        rtcFragment = GameRTCFragment.newInstance(room);
        controlFragment = GameControlFragment.newInstance(room);
        getChildFragmentManager().beginTransaction().add(R.id.rtc_layout, rtcFragment).add(R.id.control_layout, controlFragment).show(rtcFragment).show(controlFragment).commit();
    }

    @Subscribe
    public void WhenGameServerInitial(GameServerInitialEvent ev) {
        // The opponent's details are appended to the room's ExtraInfo; for example, ExtraInfo "x",
        // AccountID 7, otherId "b" and name "N" give "x #opponentAccountId=7 #opponentIrcId=b
        // #opponentUserName=N". The callback is empty, so the response is ignored.
        Event opponentProfile = controlFragment.getOpponentProfile();
        List<NameValue> paras = NameValue.list();
        paras.add(new NameValue("extrainfo", room.ExtraInfo + " #opponentAccountId=" + opponentProfile.AccountID + " #opponentIrcId=" + ev.otherId + " #opponentUserName=" + opponentProfile.getAccountName()));
        LikeProxy.getInstance().likeApi(room.FollowingID, room.ID, paras, new LikeCallback() {
            @Override
            public void callback(Like like) {

            }
        });
    }

    @Subscribe
    public void WhenGameServerDestroy(GameServerDestroyEvent ev) {
        List<NameValue> paras = NameValue.list();
        // GameWatchFragment treats a room whose SubType is at or above this value as finished and
        // opens it on the record list.
        paras.add(new NameValue("subtype", Like.SUBTYPE_POKER_COMPLETED));
        LikeProxy.getInstance().likeApi(room.FollowingID, room.ID, paras, new LikeCallback() {
            @Override
            public void callback(Like like) {

            }
        });
    }

    @Subscribe
    public void whenBackupMessage(BackupMessageEvent ev) {
        List<NameValue> para = NameValue.list();
        para.add(new NameValue("type", Chat.TYPE_POKER));
        // The win flag becomes subtype 1 or 0, and the round number is sent in the photoid field;
        // the watch screen replays a record by passing its PhotoID to playRecord.
        para.add(new NameValue("subtype", ev.isWinFlag ? 1 : 0));
        para.add(new NameValue("room", room.ID));
        para.add(new NameValue("photoid", ev.round));
        para.add(new NameValue("message", ev.message));
        ChatProxy.getInstance().chatApi(room.FollowingID, null, para, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {

            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops any further events from reaching a fragment
        // that is being destroyed.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
