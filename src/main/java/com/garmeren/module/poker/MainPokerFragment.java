/*
 * Shows the poker home screen: a tab list of channels hosted in a child TabFragment, a points
 * counter, and two buttons whose labels and commands come from the selected channel's transfer
 * info. The user profile is fetched asynchronously into profileEvent. configFirstBtn is called
 * both on tab selection and when the profile arrives, so the counter gets filled whichever of the
 * two happens last. When CreatePokerGameFragment returns its form with request code 44, the values
 * become request parameters for LikeProxy.likeApi. A successful reply refreshes the tabs and opens
 * the new game room. The fragment stays registered on the event bus from onCreate to onDestroy.
 */
package com.garmeren.module.poker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PaymentActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.activities.PokerGameActivity;
import com.garmeren.android.service.IMService;
import com.squareup.otto.Subscribe;

import java.util.List;

public class MainPokerFragment extends android.support.v4.app.Fragment {
    private static final String TAG = "MainPokerFragment";
    private TabFragment mTabFragment;
    private View contentView;
    private View pointBtn;
    private TextView pointTextView;
    private TextView actionBtn;
    private TextView infoBtn;
    /**
     * Set only from the profile callback and null until then; configFirstBtn treats null as
     * nothing to show.
     */
    private Event profileEvent;

    // basic constructor
    public MainPokerFragment() {
    }

    // create instance of the fragment
    public static MainPokerFragment newInstance() {
        MainPokerFragment livepoker = new MainPokerFragment();
        Bundle args = new Bundle();
        // The arguments are an empty bundle, and nothing in this class reads them.
        livepoker.setArguments(args);
        return livepoker;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the bus drops its reference when the
        // fragment is destroyed.
        EventBus.getBus().register(this);
    }

    // On create Fragment method
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Init views
        contentView = inflater.inflate(R.layout.fragment_main_poker, container, false);
        // TabFragment
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        mTabFragment = TabFragment.getInstance(AppConfiguration.get().homeId, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onLoaded(Event tab) {
            }

            // The channel keys btText2 and btText3 label the action and info buttons. Their click
            // handlers below run the matching btAct2 and btAct3 commands.
            @Override
            public void onSelected(final Event channel) {
                configFirstBtn(channel);
                actionBtn.setText(channel.getTransferInfo("btText2"));
                infoBtn.setText(channel.getTransferInfo("btText3"));
            }
        });
        // Added through the child fragment manager, so the tab list lives inside this fragment's
        // layout container.
        ft.add(R.id.fragment_timeline_container, mTabFragment).show(mTabFragment);
        ft.commit();

        pointTextView = (TextView) contentView.findViewById(R.id.point_text_view);
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event ev) {
                // The success case is the callback's ret equal to 1 with a non-null event; any
                // other reply leaves the counter unchanged. The activity check drops replies that
                // arrive after the fragment has been detached.
                if (ret == 1 && ev != null) {
                    if (getActivity() == null) {
                        return;
                    }
                    profileEvent = ev;
                    // profileEvent is assigned before posting, so configFirstBtn inside the
                    // runnable can already use it. The views are touched only on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When a channel is selected, the counter follows that channel's
                            // btAct1 scheme. When none is selected, it falls back to CashPoints.
                            if (mTabFragment.getCurrentEvent() != null) {
                                configFirstBtn(mTabFragment.getCurrentEvent());
                            } else {
                                pointTextView.setText("" + profileEvent.CashPoints);
                            }
                        }
                    });
                }
            }
        });
        pointBtn = contentView.findViewById(R.id.point_btn);
        pointBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTabFragment.getCurrentEvent() != null && mTabFragment.getCurrentEvent().hasTransferInfo("btAct1")) {
                    if (mTabFragment.getCurrentEvent().getTransferInfo("btAct1").startsWith("clip://")) {
                        // cash point
                        PaymentActivity.goPay(getContext());
                    }
                }
            }
        });
        actionBtn = (TextView) contentView.findViewById(R.id.action_btn);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTabFragment.getCurrentEvent() != null) {
                    // If btAct2 is missing, the tap is ignored rather than running an empty
                    // command.
                    String action = mTabFragment.getCurrentEvent().getTransferInfo("btAct2");
                    if (action != null) {
                        ActivityHelper.executeActionCommand(getActivity(), mTabFragment.getCurrentEvent(), action);
                    }
                }
            }
        });
        infoBtn = (TextView) contentView.findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTabFragment.getCurrentEvent() != null) {
                    String action = mTabFragment.getCurrentEvent().getTransferInfo("btAct3");
                    if (action != null) {
                        ActivityHelper.executeActionCommand(getActivity(), mTabFragment.getCurrentEvent(), action);
                    }
                }
            }
        });
        return contentView;
    }

    private void configFirstBtn(Event channel) {

        if (channel != null && channel.hasTransferInfo("btAct1") && profileEvent != null) {
            if (channel.getTransferInfo("btAct1").startsWith("clip://")) {
                pointTextView.setText("" + profileEvent.CashPoints);
            } else if (channel.getTransferInfo("btAct1").startsWith("token://")) {
                pointTextView.setText("" + profileEvent.Points);
            }
        }
    }

    // on Activity Result
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 44 with RESULT_OK is handled; the extras come from
        // CreatePokerGameFragment's done action.
        if (resultCode == Activity.RESULT_OK && requestCode == 44) {
            List<NameValue> paras = NameValue.list();
            paras.add(new NameValue("title", data.getStringExtra(CreatePokerGameFragment.TITLE)));
            paras.add(new NameValue("type", 69));
            // The bet is sent as cashpoints and the limit as points. RoomPlayerHolder later shows
            // these two fields in its bet and player-minimum views.
            paras.add(new NameValue("cashpoints", data.getStringExtra(CreatePokerGameFragment.BET)));
            paras.add(new NameValue("points", data.getStringExtra(CreatePokerGameFragment.LIMIT)));
            // Records this client's IM id in extrainfo as the host id of the game.
            paras.add(new NameValue("extrainfo", "#pokerIrcHostId=" + IMService.getIMID()));
            String paraText = data.getStringExtra(CreatePokerGameFragment.PARA_TEXT);
            // PARA_TEXT must be present, as name=value pairs joined by &. For example, "a=1&b=2"
            // adds NameValue("a","1") and NameValue("b","2"). Each piece needs an = followed by a
            // non-empty value. A value that contains a second = is cut at it, so "a=x=y" sends
            // "x".
            String[] paraTextArray = paraText.split("&");
            for (String s : paraTextArray) {
                String[] paraNV = s.split("=");
                paras.add(new NameValue(paraNV[0], paraNV[1]));
            }
            // create the game room
            LikeProxy.getInstance().likeApi(data.getLongExtra(CreatePokerGameFragment.EVENTID, 0), null, paras, new LikeCallback() {
                @Override
                public void callback(final Like like) {
                    // Read once, so both UI runnables use this activity reference. A detached
                    // fragment skips the reply entirely.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    if (ret == 1 && like != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Refreshes the tab list first, then opens the created room by its
                                // ID.
                                mTabFragment.scrollTopRefresh();
                                PokerGameActivity.play(activity, like.ID);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Create failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
    }

    @Subscribe
    public void whenDrawerMenuItemSelected(DrawerMenuItemSelectedEvent ev) {
    }

    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
