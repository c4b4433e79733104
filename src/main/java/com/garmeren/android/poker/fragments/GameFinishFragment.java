/*
 * Shows the end-of-game screen from fragment_game_finish. Its exit button finishes the hosting
 * activity, so leaving this screen closes the whole game screen.
 */
package com.garmeren.android.poker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.poker.R;

/**
 * The end of a game: says it is over and leaves the room on exit.
 */
public class GameFinishFragment extends Fragment {

    /**
     * Takes no arguments, so there is no Bundle state to restore.
     */
    public static GameFinishFragment newInstance() {
        return new GameFinishFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_finish, container, false);
        view.findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }
}
