/*
 * Shows a room as two panes: the upper container gets a card or map fragment, and the under
 * container gets a post or comments fragment, each chosen from the fetched room event and the flag
 * passed to newInstance. onCreateView sizes both panes to five twelfths of the screen height,
 * registers with the event bus, requests the user's profile for ads, and starts two independent
 * event fetches. Their callbacks add the child fragments on the UI thread. Bus events later swap
 * the under pane's fragment, tracked in currentFragment2, and that fragment also receives
 * successful activity results. Orientation changes place the panes side by side or stacked and
 * move the ad slot.
 */
package com.garmeren.android.fragments.gram;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.fragments.GramPostFragment;
import com.garmeren.android.fragments.MapFragment;
import com.garmeren.android.fragments.RoomFragment;
import com.garmeren.android.fragments.SendCommentsFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.gram.Gram1Event;
import com.garmeren.module.gram.GramEvent;
import com.squareup.otto.Subscribe;

public class UpDownFragment extends Fragment implements RoomActivity.OnBackPress {
    /**
     * Values of flag that pick how both panes are filled: FROM_MAP for the map-oriented choice,
     * FROM_CHAT for the chat-oriented one.
     */
    private static final int FROM_MAP = 0;
    private static final int FROM_CHAT = 1;
    private Context context;
    private RelativeLayout upperContainer;
    private RelativeLayout underContainer;
    private Long roomId;
    private String name;
    /**
     * Room event saved by configUnderContainner's callback; whenClickVoice reads its following id,
     * so it is null until that fetch returns.
     */
    private Event mEvent;
    private int flag;
    private Long followId;
    private Event user;
    private RelativeLayout adContainner;
    private RelativeLayout adContainner1;
    private AdsProxy adsProxy;
    /**
     * Child added to the upper container only after the command callback succeeds.
     */
    private Fragment currentFragment1;
    /**
     * Child now in the under container. The bus handlers remove it before adding its replacement,
     * and onActivityResult forwards to it, so both need it to be set.
     */
    private Fragment currentFragment2;
    private Menu mMenu;
    public ImageView actionBackBtn;
    private TextView actionTitle;
    private ImageView recommondBtn;
    ActionBar actionBar;
    private RoomFragment roomFragment;
    private static final String TAG = "UpDownFragment";

    /**
     * Room id, name, flag and follow id are also stored in the arguments Bundle so they are
     * restored if the system recreates the fragment; the context is kept only in a field.
     */
    public static UpDownFragment newInstance(Context context, Long roomId, String name, int flag, long followId) {
        Bundle args = new Bundle();
        args.putSerializable("roomId", roomId);
        args.putString("name", name);
        args.putInt("flag", flag);
        args.putLong("followId", followId);
        UpDownFragment fragment = new UpDownFragment();
        fragment.setArguments(args);
        fragment.context = context;
        fragment.roomId = roomId;
        fragment.name = name;
        fragment.flag = flag;
        fragment.followId = followId;
        return fragment;
    }

    /**
     * Stores a menu that the FROM_CHAT branch refreshes; onPrepareOptionsMenu also replaces this
     * reference.
     */
    public void setMenu(Menu menu) {
        mMenu = menu;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // newInstance always writes followId, so its presence marks a Bundle built there; its
        // values then overwrite the fields.
        if (args != null && args.containsKey("followId")) {
            roomId = (Long) args.getSerializable("roomId");
            name = args.getString("name");
            flag = args.getInt("flag");
            followId = args.getLong("followId");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_up_down, container, false);
        // Registered here and unregistered only in onDestroy, so the @Subscribe handlers can fire
        // from this point on.
        EventBus.getBus().register(this);
        upperContainer = (RelativeLayout) contentView.findViewById(R.id.upper_container);
        underContainer = (RelativeLayout) contentView.findViewById(R.id.under_container);
        adContainner = (RelativeLayout) contentView.findViewById(R.id.ad_container1);
        adContainner1 = (RelativeLayout) contentView.findViewById(R.id.ad_container2);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) upperContainer.getLayoutParams();
        // Multiplying before dividing keeps integer precision: a 1000 px screen gives 5000 / 12 =
        // 416 px, with the remainder dropped.
        params.height = SystemUtil.getScreenHeight(getActivity()) * 5 / 12;
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) underContainer.getLayoutParams();
        // Like the upper area, this takes five twelfths of the screen height; a 1920 px screen
        // gives 800 px.
        params1.height = SystemUtil.getScreenHeight(getActivity()) * 5 / 12;

        // Ads are shown only to accounts not created today
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The profile may arrive after the fragment is detached, when getActivity()
                // returns null; a null event also skips the ads.
                final FragmentActivity activity = getActivity();
                if (activity == null || event == null) return;
                // View changes are handed to the UI thread through the activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user is only set inside this callback; onConfigurationChanged skips
                        // the ads until the profile has arrived.
                        user = event;
                        if (!DateUtil.isCreatToday(user.CreateTime)) {
                            adContainner1.setVisibility(View.VISIBLE);
                            adsProxy = new AdsProxy();
                            // Fills adContainner1, the ad slot used in portrait.
                            adsProxy.insertAds(getActivity(), adContainner1, 2);
                        }

                    }
                });
            }
        });
        // The host must be a DefaultActivity, or the cast fails. Both pane callbacks check this
        // action bar before setting a title.
        actionBar = ((DefaultActivity) getActivity()).getSupportActionBar();
        // Each pane fetches the room event separately, so either pane may be filled first.
        configUpContainner();
        configUnderContainner();
        return contentView;
    }

    @Override
    public boolean onBackPress() {
        return true;
    }

    private void configUpContainner() {
        // Fetches the room event, then sends a command carrying its latitude, longitude and radius
        // joined by commas; the upper fragment is chosen only inside that command's callback.
        EventProxy.getInstance().getEvent(roomId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // A null event or a detached fragment ends the chain, leaving the upper pane
                // empty.
                if (event == null) return;
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String geocode = event.getLat() + "," + event.getLng() + "," + event.Radius;
                        EventProxy.getInstance().command(roomId, ":", geocode, null, true, new CommandCallback() {
                            @Override
                            public void callback() {
                                // ret and chats belong to the CommandCallback itself; any ret
                                // other than 1, or a detached fragment, leaves the upper pane
                                // empty.
                                if (ret == 1 && UpDownFragment.this.getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (flag == FROM_MAP) {
                                                // From the map, a non-empty chat list shows cards
                                                // starting at follow id 0; an empty list shows the
                                                // room on a map instead.
                                                if (chats.size() > 0) {
                                                    currentFragment1 = CardFragment.newInstance(roomId, 0L, 0);
                                                } else {
                                                    currentFragment1 = MapFragment.newInstance(roomId);
                                                }
                                            } else if (flag == FROM_CHAT) {
                                                // Window feature 0 is the options panel.
                                                // Invalidating it and calling onPrepareOptionsMenu
                                                // directly on a stored menu makes menu_action_option
                                                // show at once.
                                                getActivity().getWindow().invalidatePanelMenu(0);
                                                if (mMenu != null) {
                                                    onPrepareOptionsMenu(mMenu);
                                                }
                                                if (actionBar != null) {
                                                    ((DefaultActivity) getActivity()).setActionBarTitle(name);
                                                }

                                                // From chat, the cards open at the follow id passed
                                                // to newInstance.
                                                currentFragment1 = CardFragment.newInstance(roomId, followId, 1);
                                            }

                                            // commit() schedules the transaction rather than
                                            // running it immediately.
                                            getChildFragmentManager().beginTransaction().add(R.id.upper_container, currentFragment1).show(currentFragment1).commit();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });


    }

    private void configUnderContainner() {

        EventProxy.getInstance().getEvent(roomId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (event == null) return;
                // Stored before the detach check, so whenClickVoice can use it even if the UI step
                // is skipped.
                mEvent = event;
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (flag == FROM_MAP) {
                            if (actionBar != null) {
                                ((DefaultActivity) getActivity()).setActionBarTitle(mEvent.DeviceName);
                            }

                            // Distance from the position held in AppConfiguration to the room; it
                            // is compared with 0.2 below.
                            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, event.getLat(), event.getLng());

                            // isEmpty short-circuits before parseInt, so an empty postStyle is
                            // never parsed. Example: postStyle "1" with distance 0.1 gives the
                            // post fragment, while postStyle "1" with distance 0.5 and any other
                            // Rank gives the comments fragment.
                            if (!TextUtils.isEmpty(AppConfiguration.get().postStyle) && Integer.parseInt(AppConfiguration.get().postStyle) == 1 && (distance <= 0.2 || mEvent.Rank == 205)) {
                                currentFragment2 = GramPostFragment.newInstance(roomId, FROM_MAP, followId);
                            } else {
                                currentFragment2 = SendCommentsFragment.newInstance(roomId, 0);
                            }
                        } else if (flag == FROM_CHAT) {
                            // From chat, the post fragment is always used, with the chat mode and
                            // follow id.
                            currentFragment2 = GramPostFragment.newInstance(roomId, FROM_CHAT, followId);
                        }


                        getChildFragmentManager().beginTransaction().add(R.id.under_container, currentFragment2).show(currentFragment2).commit();

                    }
                });
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape each pane becomes half the screen width and the full height, so a 1920 px
        // wide screen gives 960 px each. The under pane then gets new params placing it right of
        // the upper pane and below adContainner.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) upperContainer.getLayoutParams();
            params.width = SystemUtil.getScreenWidth(getActivity()) * 1 / 2;
            params.height = SystemUtil.getScreenHeight(getActivity());
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) underContainer.getLayoutParams();
            params1.width = SystemUtil.getScreenWidth(getActivity()) * 1 / 2;
            params1.height = SystemUtil.getScreenHeight(getActivity());

            RelativeLayout.LayoutParams centerParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            centerParams1.addRule(RelativeLayout.RIGHT_OF, upperContainer.getId());
            centerParams1.addRule(RelativeLayout.BELOW, adContainner.getId());
            underContainer.setLayoutParams(centerParams1);
            // Once the profile has arrived, the ads move from adContainner1 to adContainner with a
            // fresh AdsProxy, and each rotation inserts them again.
            if (user != null && !DateUtil.isCreatToday(user.CreateTime)) {
                adContainner1.setVisibility(View.GONE);
                adContainner.setVisibility(View.VISIBLE);
                adsProxy = new AdsProxy();
                adsProxy.insertAds(getActivity(), adContainner, 2);
            }

        } else {
            // Portrait restores the five-twelfths heights and stacks the under pane below
            // adContainner1, the ad slot for this orientation.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) upperContainer.getLayoutParams();
            params.height = SystemUtil.getScreenHeight(getActivity()) * 5 / 12;
            params.width = SystemUtil.getScreenWidth(getActivity());
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) underContainer.getLayoutParams();
            params2.height = SystemUtil.getScreenHeight(getActivity()) * 5 / 12;
            params.width = SystemUtil.getScreenWidth(getActivity());

            RelativeLayout.LayoutParams centerParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            centerParams1.addRule(RelativeLayout.BELOW, adContainner1.getId());
            underContainer.setLayoutParams(centerParams1);
            if (user != null && !DateUtil.isCreatToday(user.CreateTime)) {
                adContainner.setVisibility(View.GONE);
                adContainner1.setVisibility(View.VISIBLE);
                adsProxy = new AdsProxy();
                adsProxy.insertAds(getActivity(), adContainner1, 2);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK results are forwarded, and only to the under pane's fragment, which must
        // already be set.
        if (resultCode == getActivity().RESULT_OK) {
            currentFragment2.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView; after this the handlers receive no more
        // events.
        EventBus.getBus().unregister(this);
    }


    /**
     * Otto calls this for each posted GramEvent while the fragment is registered. The under pane's
     * fragment is replaced by comments in chat mode, and the field is updated so the next swap
     * removes the right child.
     */
    @Subscribe
    public void whenClickChat(GramEvent ev) {
        Fragment sendCommentsFragment = SendCommentsFragment.newInstance(roomId, FROM_CHAT);
        getChildFragmentManager().beginTransaction().remove(currentFragment2).add(R.id.under_container, sendCommentsFragment).show(sendCommentsFragment).commit();
        currentFragment2 = sendCommentsFragment;
    }

    /**
     * A posted Gram1Event swaps the under pane to a post fragment with mode 0 and the room's
     * following id. mEvent must already be loaded, or the call fails with a NullPointerException.
     */
    @Subscribe
    public void whenClickVoice(Gram1Event ev) {
        Fragment gramPostFragment = GramPostFragment.newInstance(roomId, 0, mEvent.getFollowingId());
        getChildFragmentManager().beginTransaction().remove(currentFragment2).add(R.id.under_container, gramPostFragment).show(gramPostFragment).commit();
        currentFragment2 = gramPostFragment;
    }

    /**
     * Each call keeps the menu for later refreshes, drops whatever items it held and inflates
     * menu_action_option, so items never build up across calls.
     */
    @Override
    public void onPrepareOptionsMenu(Menu m) {
        mMenu = m;
        mMenu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_action_option, mMenu);
    }
}
