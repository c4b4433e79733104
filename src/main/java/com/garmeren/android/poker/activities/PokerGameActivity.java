/*
 * Runs one poker room screen, identified by the ROOM_ID extra that play() puts in the Intent.
 * After creation it fetches the current account's profile, then the room's Like record. It
 * attaches a playing or a watching fragment only when the profile's CashPoints cover like.Points.
 * mFragment always points at whichever fragment is showing, so that a FinishAndResultEvent from
 * the shared bus can swap it for the finish fragment and the back key can be routed to a game in
 * progress. Bus registration in onCreate is paired with unregistering in onDestroy.
 */
package com.garmeren.android.poker.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.event.FinishAndResultEvent;
import com.garmeren.android.poker.fragments.GameFinishFragment;
import com.garmeren.android.poker.fragments.GameUIFragment;
import com.garmeren.android.poker.fragments.GameWatchFragment;
import com.squareup.otto.Subscribe;

public class PokerGameActivity extends AppCompatActivity {
    private GameUIFragment uiFragment;
    private GameWatchFragment watchFragment;
    private GameFinishFragment finishFragment;
    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_poker_game);

        // Registering here lets whenFinishAndResult receive FinishAndResultEvent; it must be
        // matched by the unregister in onDestroy.
        EventBus.getBus().register(this);
        // play() always supplies ROOM_ID, so a launch without it closes the screen instead of
        // fetching a room with the default id 0.
        if(!getIntent().hasExtra("ROOM_ID"))
            finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The two requests are chained so the like is fetched only after a usable profile arrives,
        // and both are in scope in the final Runnable.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event profile) {
                if(ret != 1 || profile == null) { return; }
                LikeProxy.getInstance().getLike(getIntent().getLongExtra("ROOM_ID", 0), true, new LikeCallback() {
                    @Override
                    public void callback(final Like like) {
                        // The isDestroyed check stops fragments or dialogs from being added if the
                        // activity went away during the two requests.
                        if(ret != 1 || like == null || isDestroyed()) { return; }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // For example, CashPoints 500 against Points 200 attaches a
                                // fragment; 100 against 200 shows the dialog, whose Close button
                                // finishes the activity.
                                if(profile.CashPoints >= like.Points) {
                                    // Type 0x45 gets the interactive GameUIFragment; every other
                                    // Type gets GameWatchFragment.
                                    if (like.Type == 0x45) {
                                        uiFragment = GameUIFragment.newInstance(like);
                                        getSupportFragmentManager().beginTransaction().add(R.id.container_layout, uiFragment).show(uiFragment).commit();
                                        // whenFinishAndResult removes this fragment later, and
                                        // onBackPressed uses it to tell whether play is on.
                                        mFragment = uiFragment;
                                    }
                                    else {
                                        watchFragment = GameWatchFragment.newInstance(like);
                                        getSupportFragmentManager().beginTransaction().add(R.id.container_layout, watchFragment).show(watchFragment).commit();
                                        mFragment = watchFragment;
                                    }
                                }
                                else {
                                    // 点数不够时提示并退出
                                    new AlertDialog.Builder(PokerGameActivity.this).setTitle("Warning").setMessage("You have no enough money, to start game!").setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }).show();
                                }

                                // The join command is sent only under the same funds and 0x45
                                // checks, and only when the room's AccountID differs from this
                                // account; equal ids send nothing. It is addressed to
                                // like.FollowingID with ":+" followed by like.ID.
                                if(profile.CashPoints >= like.Points && like.Type == 0x45 && like.AccountID.longValue() != AppConfiguration.get().ACCOUNT_ID.longValue()) {
                                    // 执行command命令，加入该房间
                                    EventProxy.getInstance().command(like.FollowingID, ":+" + like.ID, null, null, new CommandCallback());
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenFinishAndResult(FinishAndResultEvent ev) {
        finishFragment = GameFinishFragment.newInstance();
        // Removing the current fragment and adding the finish fragment in one transaction keeps a
        // single fragment in container_layout.
        getSupportFragmentManager().beginTransaction().remove(mFragment).add(R.id.container_layout, finishFragment).show(finishFragment).commit();
        mFragment = finishFragment;
    }

    @Override
    public void onBackPressed() {
        // The instanceof check matters because after a finish mFragment is the finish fragment,
        // while uiFragment may still report playing; in that case back closes normally.
        if(mFragment instanceof GameUIFragment && uiFragment.isPlaying()) {
            uiFragment.executeOutGame();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Entry point; the id becomes the ROOM_ID extra that onCreate requires and onPostCreate reads.
     */
    public static void play(Activity activity, Long id) {
        Intent ins = new Intent(activity, PokerGameActivity.class);
        ins.putExtra("ROOM_ID", id);
        activity.startActivity(ins);
    }
}
