/*
 * Shows a game for watching: a record list child and a player child share one container, and only
 * one of them is visible at a time. Picking a record hides the list and plays that record's round.
 * When playback ends, the list returns if the room is completed and has more than one record;
 * otherwise the activity closes. On first display a completed room opens on the list, and any
 * other room opens on the player and starts round 0 after one second.
 */
package com.garmeren.android.poker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;

public class GameWatchFragment extends Fragment {
    private Like room;

    private GameRecordFragment recordFragment;
    private GamePlayerFragment playerFragment;

    public GameWatchFragment() {
        // Required empty public constructor
    }


    public static GameWatchFragment newInstance(Like room) {
        GameWatchFragment fragment = new GameWatchFragment();
        fragment.room = room;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_watch, container, false);

        // Both children are built with listeners that capture this fragment, so they switch the
        // visible child through its child fragment manager; the selected chat's PhotoID is the
        // round number passed to playRecord.
        recordFragment = GameRecordFragment.newInstance(room, new GameRecordFragment.OnRecordSelectedListener() {
            @Override
            public void onSelected(Chat chat) {
                getChildFragmentManager().beginTransaction().hide(recordFragment).show(playerFragment).commit();

                playerFragment.playRecord(chat.PhotoID);
            }
        });
        playerFragment = GamePlayerFragment.newInstance(room, new GamePlayerFragment.OnPlayFinishListener() {
            @Override
            public void onFinish() {
                // For example, a completed room with one record, a room with a null record list,
                // or a room below the completed subtype closes the activity instead of going back
                // to the list.
                if(room.SubType >= Like.SUBTYPE_POKER_COMPLETED && recordFragment.getRecords()!=null && recordFragment.getRecords().size()>1) {
                    getChildFragmentManager().beginTransaction().hide(playerFragment).show(recordFragment).commit();
                }else{
                    getActivity().finish();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        // A copy the system recreates has no room; the activity adds a new one.
        if(room == null) return;
        // Both children go into the same container, and hide and show run in the same transaction,
        // so only one of them is visible once it commits.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction().add(R.id.container_layout, recordFragment).add(R.id.container_layout, playerFragment);
        if(room.SubType >= Like.SUBTYPE_POKER_COMPLETED){
            transaction.hide(playerFragment);
            transaction.show(recordFragment);
        }else{
            transaction.hide(recordFragment);
            transaction.show(playerFragment);
            // playRecord(0) is posted to run one second later rather than called here, so it runs
            // after the commit below, which is applied asynchronously.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playerFragment.playRecord(0);
                }
            }, 1000);
        }
        transaction.commit();
    }
}
