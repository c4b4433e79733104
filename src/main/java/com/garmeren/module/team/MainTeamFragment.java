/*
 * Hosts a bottom tab bar with five slots, where each tab shows a child fragment. The tabs are
 * filled either from channel ids in AppConfiguration (default mode) or from one team Event and the
 * channel ids in its transfer info (team mode). switchDefault and switchTeam each build a list of
 * ids; loadChannels fetches the tab titles and toggles the bar, and switchUI swaps the child
 * fragments. The chosen team id is written to CacheMap so that onViewCreated can restore it, and
 * bus events from the drawer, leaving a team and member removal re-run these paths. The add button
 * and onActivityResult start posting flows and server commands tied to the team held in mTeam.
 */
package com.garmeren.module.team;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChatFormActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.ScreenRecordActivity;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.events.ResetDrawerMenuEvent;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.CustomeProfileFactory;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.AddContentDialog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MainTeamFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "MainTeamFragment";

    private View contentView;

    private View postBtn;
    private View bottomBar;
    private View seperator;
    /**
     * The four arrays are parallel and indexed by tab slot 0 to 4, with slot 4 wired to the
     * profile views. fragments[i] stays null for slots that switchUI did not fill.
     */
    private View[] mTabBtns = new View[5];
    private ImageView[] mImageTabs = new ImageView[5];
    private TextView[] mTextTabs = new TextView[5];
    private Fragment fragments[] = new Fragment[5];
    /**
     * Holds the current team in team mode and is null in default mode; while it is null, a
     * request-41 result does nothing.
     */
    private Event mTeam;
    /**
     * Set once the overlay prompt has been shown, so later taps in this fragment instance skip the
     * prompt and start screen recording even if permission is still off.
     */
    private boolean askedFloatWindow = false;

    public static MainTeamFragment newInstance() {
        MainTeamFragment fragment = new MainTeamFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the @Subscribe handlers below receive
        // events from onCreate until onDestroy.
        EventBus.getBus().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_main_team, container, false);
        postBtn = contentView.findViewById(R.id.add_button);
        bottomBar = contentView.findViewById(R.id.fragment_bottom_container);
        seperator = contentView.findViewById(R.id.separetor_line);
        // For home styles 201 and 203 the bar starts hidden, and loadChannels keeps it hidden for
        // those styles even when there are several channels.
        if (AppConfiguration.get().homeStyle == 201 || AppConfiguration.get().homeStyle == 203) {
            bottomBar.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
        }

        mImageTabs[0] = (ImageView) contentView.findViewById(R.id.channel_image_1);
        mImageTabs[1] = (ImageView) contentView.findViewById(R.id.channel_image_2);
        mImageTabs[2] = (ImageView) contentView.findViewById(R.id.channel_image_3);
        mImageTabs[3] = (ImageView) contentView.findViewById(R.id.channel_image_4);
        mImageTabs[4] = (ImageView) contentView.findViewById(R.id.profile_image);

        mTextTabs[0] = (TextView) contentView.findViewById(R.id.channel_text_1);
        mTextTabs[1] = (TextView) contentView.findViewById(R.id.channel_text_2);
        mTextTabs[2] = (TextView) contentView.findViewById(R.id.channel_text_3);
        mTextTabs[3] = (TextView) contentView.findViewById(R.id.channel_text_4);
        mTextTabs[4] = (TextView) contentView.findViewById(R.id.profile_text);

        mTabBtns[0] = contentView.findViewById(R.id.channel_btn_1);
        mTabBtns[1] = contentView.findViewById(R.id.channel_btn_2);
        mTabBtns[2] = contentView.findViewById(R.id.channel_btn_3);
        mTabBtns[3] = contentView.findViewById(R.id.channel_btn_4);
        mTabBtns[4] = contentView.findViewById(R.id.profile_btn);
        for (int i = 0; i < 5; i++) {
            View mTab = mTabBtns[i];
            // The tag carries the slot index, which onClick reads back to pick the fragment to
            // show.
            mTab.setTag(new Integer(i));
            // Every tab starts in the light colour; switchUI later highlights slot 0.
            mImageTabs[i].setColorFilter(getResources().getColor(R.color.tabForeLight));
            mTextTabs[i].setTextColor(getResources().getColor(R.color.tabForeLight));
            mTab.setOnClickListener(this);
        }
        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while UserProxy reports the host as fresh, or on API levels
                // below 18 (JELLY_BEAN_MR2).
                if (UserProxy.getInstance().isHostFresh() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                    return;
                // checkEventCanPost is given the configured postId and answers through the
                // callback, and only a true result starts a flow. Values 0 to 7 of actionId each
                // open a different activity, while a null or any other actionId falls through to
                // goPost with the returned event.
                ActivityHelper.checkEventCanPost(getActivity(), AppConfiguration.get().postId, new AddContentDialog.AddCallback() {
                    @Override
                    public void callback(boolean ret, final Event evt) {
                        if (ret == true) {
                            if (AppConfiguration.get().actionId != null && AppConfiguration.get().actionId == 0) {
                                StoryActivity.go(getActivity(), AppConfiguration.get().postId);
                            } else if (AppConfiguration.get().actionId != null && AppConfiguration.get().actionId == 1) {
                                HLSRecorderActivity.goActivity(getActivity(), evt.getId(), null, 0);
                            } else if (AppConfiguration.get().actionId != null && AppConfiguration.get().actionId == 2) {
                                HLSRecorderActivity.goActivity(getActivity(), evt.getId(), null, 1);
                            } else if (AppConfiguration.get().actionId != null && AppConfiguration.get().actionId == 3) {
                                PickPhotoActivity.pickPhotoForBroadcast(getActivity(), 1);
                            } else if (AppConfiguration.get().actionId != null && AppConfiguration.get().actionId == 4) {
                                PickVideoActivity.pickVideoForContent(getActivity());
                            } else if (AppConfiguration.get().actionId != null && AppConfiguration.get().actionId == 5) {
                                ChatFormActivity.doLinkForm(getActivity(), evt.getId());
                            } else if (AppConfiguration.get().actionId != null && AppConfiguration.get().actionId == 6) {
                                ChatFormActivity.doRemuxForm(getActivity(), evt.getId());
                            } else if (AppConfiguration.get().actionId != null && AppConfiguration.get().actionId == 7) {
                                // The overlay prompt appears at most once per fragment instance,
                                // and only when SystemUtil says floating windows are not allowed.
                                // On that tap no recording starts.
                                if (!askedFloatWindow && !SystemUtil.canFloatWindow(getActivity())) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.tips)
                                            .setMessage(R.string.tip_allow_popup_float_window)
                                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                                    // Started from the activity rather than the
                                                    // fragment, so the result for request code 35 goes
                                                    // to the activity's onActivityResult, not to this
                                                    // fragment's.
                                                    getActivity().startActivityForResult(intent, 35);
                                                }
                                            })
                                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).show();
                                    askedFloatWindow = true;
                                } else {
                                    ScreenRecordActivity.goBroadcast(getActivity(), evt.getId());
                                }
                            } else {
                                ActivityHelper.goPost(getContext(), evt);
                            }
                        }
                    }
                });
            }
        });
        return contentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // switchTeam writes the last selected team id here and switchDefault resets it to 0, so 0
        // means default mode.
        final Long preTeamId = CacheMap.getPreTeamId(getContext());
        if (preTeamId == 0) {
            switchDefault();
        } else {
            // Only the cached copy is checked: if EventProxy has no cached event for the id, the
            // fragment falls back to default mode instead of fetching it.
            Event teamEvent = EventProxy.getInstance().getEventInCache(preTeamId);
            if (teamEvent != null) {
                switchTeam(teamEvent);
            } else {
                switchDefault();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Subscribe
    public void whenKickOutMember(final KickOutMemberEvent ev) {
        // Refreshes the TabFragment in slot 0, which in team mode is built from the team's own id.
        TabFragment teamFragment = (TabFragment) fragments[0];
        teamFragment.scrollTopRefresh();
    }

    @Subscribe
    public void whenLeaveTeam(final LeaveTeamEvent ev) {
        // The drawer is told to reset its selection before the tabs go back to the default
        // channels.
        EventBus.getBus().post(new ResetDrawerMenuEvent());
        switchDefault();
    }

    @Subscribe
    public void whenDrawerMenuItemSelected(final DrawerMenuItemSelectedEvent ev) {
        // A selected item without an event means the default entry was picked.
        if (ev.event != null) {
            final Event event = ev.event;
            switchTeam(event);
        } else {
            switchDefault();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request 41 adds the first returned profile to the current team by sending ":+"
            // followed by its id. When the callback's ret is 1, slot 0 is refreshed. Only
            // profileids[0] is used.
            if (requestCode == 41) {
                if (data.hasExtra("profileIds") && mTeam != null) {
                    long[] profileids = data.getLongArrayExtra("profileIds");
                    long[] accountIds = data.getLongArrayExtra("accountIds");
                    String[] names = data.getStringArrayExtra("accountNames");
                    EventProxy.getInstance().command(mTeam.ID, ":+" + profileids[0], null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            Activity activity = getActivity();
                            // The callback can arrive after the fragment is detached; with no
                            // activity the refresh is dropped.
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1) {
                                        TabFragment teamFragment = (TabFragment) fragments[0];
                                        teamFragment.scrollTopRefresh();
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (requestCode == 43
                    || requestCode == 40) {
                // For requests 43 and 40, the "extra" string is both the target event id, parsed
                // to a Long, and the referenceid parameter. Request 43 sends the group alert type
                // and 40 sends the official alert type.
                Long toEventId = Long.parseLong(data.getStringExtra("extra"));
                List<NameValue> paras = NameValue.list();
                paras.add(new NameValue("title", data.getStringExtra("text")));
                if (requestCode == 43) {
                    paras.add(new NameValue("type", Like.TYPE_GROUP_ALERT_ON));
                } else {
                    paras.add(new NameValue("type", Like.TYPE_OFFICIAL_ALERT_ON));
                }
                paras.add(new NameValue("referenceid", data.getStringExtra("extra")));
                LikeProxy.getInstance().likeApi(toEventId, null, paras, new LikeCallback() {
                    @Override
                    public void callback(final Like like) {
                        // On success, a NewRoomEvent for the followed id is posted and the room
                        // for the new Like opens. Any other outcome, including a detached
                        // fragment, goes to the failure toast, which itself does nothing when
                        // detached.
                        if (ret == 1 && like != null && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getBus().post(new NewRoomEvent(like.FollowingID));
                                    RoomActivity.goActivity(getContext(), like.ID);
                                }
                            });
                        } else {
                            showResultMessage(false);
                        }
                    }
                });
            } else if (requestCode == 1) {
                // Request 1 is forwarded to the fragment in slot 0.
                fragments[0].onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Posts a short toast on the UI thread, and is skipped when the fragment has no activity.
     */
    private void showResultMessage(final boolean ret) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ret) {
                        Toast.makeText(getContext(), "Create Success", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "Create failed", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Builds the default channel list from configuration in the order home, discover, action,
     * activity, skipping null ids. Example: with home and discover set and the other two null,
     * there are two ids, so the account id is appended for three tabs. With only home set there is
     * one id, no account tab, and loadChannels hides the bar.
     */
    private void switchDefault() {
        mTeam = null;
        List<Long> channelIdList = new ArrayList<>();
        if (AppConfiguration.get().homeId != null) {
            channelIdList.add(AppConfiguration.get().homeId);
        }
        if (AppConfiguration.get().discoverId != null) {
            channelIdList.add(AppConfiguration.get().discoverId);
        }
        // actionId serves both as a channel id and as the post-action selector, and the add button
        // shows only for values 0 and 1.
        if (AppConfiguration.get().actionId != null) {
            channelIdList.add(AppConfiguration.get().actionId);
            if (AppConfiguration.get().actionId == 0 || AppConfiguration.get().actionId == 1) {
                postBtn.setVisibility(View.VISIBLE);
            } else {
                postBtn.setVisibility(View.GONE);
            }
        } else {
            postBtn.setVisibility(View.GONE);
        }
        if (AppConfiguration.get().activityId != null) {
            channelIdList.add(AppConfiguration.get().activityId);
        }
        // The account id is appended only when there are at least two channels, so a single
        // channel shows without a bar. With all four configured ids this makes five, and slot 4
        // then holds the profile fragment rather than a TabFragment.
        if (channelIdList.size() > 1) {
            channelIdList.add(AppConfiguration.get().ACCOUNT_ID);
        }
        loadChannels(channelIdList.toArray(new Long[channelIdList.size()]));
        // Storing 0 makes onViewCreated start in default mode next time.
        CacheMap.setPreTeamId(getContext(), 0L);
    }

    /**
     * In team mode the team's own id comes first, followed by the optional chat, bot and stream
     * ids parsed from the event's transfer info. Example: a team with only TeamChatId gives team
     * and chat, plus the account id, for three tabs. The add button's visibility is left as it
     * was.
     */
    private void switchTeam(Event event) {
        mTeam = event;
        List<Long> channelIdList = new ArrayList<>();
        channelIdList.add(event.ID);
        if (event.hasTransferInfo("TeamChatId")) {
            channelIdList.add(Long.parseLong(event.getTransferInfo("TeamChatId")));
        }
        if (event.hasTransferInfo("TeamBotId")) {
            channelIdList.add(Long.parseLong(event.getTransferInfo("TeamBotId")));
        }
        if (event.hasTransferInfo("TeamStreamId")) {
            channelIdList.add(Long.parseLong(event.getTransferInfo("TeamStreamId")));
        }
        if (channelIdList.size() > 1) {
            channelIdList.add(AppConfiguration.get().ACCOUNT_ID);
        }
        loadChannels(channelIdList.toArray(new Long[channelIdList.size()]));
        CacheMap.setPreTeamId(getContext(), event.ID);
        // After switching, the ":!" command is sent for the team with a plain CommandCallback, so
        // its result is not inspected here.
        EventProxy.getInstance().command(event.ID, ":!", null, null, new CommandCallback());
    }

    private void loadChannels(final Long[] ids) {
        // One id or none hides the bar; with more ids the bar is shown unless the home style is
        // 201 or 203.
        if (ids.length <= 1) {
            bottomBar.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
        } else if (AppConfiguration.get().homeStyle != 201 && AppConfiguration.get().homeStyle != 203) {
            bottomBar.setVisibility(View.VISIBLE);
            seperator.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < ids.length; i++) {
            final int index = i;
            // Titles are fetched only for slots 0 to 3, so slot 4 keeps its layout text. Each
            // fetch updates its own slot through the captured index on the UI thread, and is
            // ignored if ret is not 1, the event is null, or the fragment is detached.
            if (i < 4) {
                EventProxy.getInstance().getEvent(ids[i], new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1 && event != null) {
                                        mTextTabs[index].setText(event.DeviceName);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
        // switchUI runs right away, so tabs appear before their titles arrive.
        switchUI(ids);
    }

    /**
     * Removes the old fragments, then adds new ones. Slot 0 is shown and highlighted, and the
     * others are added hidden. Tabs at or beyond ids.length are hidden and left empty. Index 4
     * always gets the profile fragment, and indices 0 to 3 get a TabFragment for their id.
     */
    private void switchUI(Long[] ids) {
        // Removing the previous children and adding the new ones share one transaction, so both
        // apply together once it is committed.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] != null)
                ft.remove(fragments[i]);
            fragments[i] = null;
            mTabBtns[i].setVisibility(i < ids.length ? View.VISIBLE : View.GONE);
        }
        for (int i = 0; i < ids.length; i++) {
            if (i < 4)
                fragments[i] = TabFragment.getInstance(ids[i]);
            else
                fragments[i] = CustomeProfileFactory.newInstance();
            mImageTabs[i].setVisibility(View.VISIBLE);
            ft.add(R.id.fragment_timeline_container, fragments[i]);
            if (i == 0) {
                mImageTabs[0].setColorFilter(getResources().getColor(R.color.tabFore));
                mTextTabs[0].setTextColor(getResources().getColor(R.color.tabFore));
                ft.show(fragments[0]);
            } else {
                mImageTabs[i].setColorFilter(getResources().getColor(R.color.tabForeLight));
                mTextTabs[i].setTextColor(getResources().getColor(R.color.tabForeLight));
                ft.hide(fragments[i]);
            }
        }
        // commit schedules the transaction on the main thread rather than running it at once.
        ft.commit();
    }

    @Override
    public void onDestroy() {
        // Unregistering before super stops bus events from reaching a destroyed fragment.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Every slot is reset to the light colour before the tapped one is highlighted; resetting
        // a hidden slot does not make it visible.
        for (int i = 0; i < mTabBtns.length; i++) {
            mTextTabs[i].setTextColor(getResources().getColor(R.color.tabForeLight));
            mImageTabs[i].setColorFilter(getResources().getColor(R.color.tabForeLight));
        }
        // Unboxes the Integer slot index that onCreateView stored as the tag.
        int index = (int) v.getTag();


        mImageTabs[index].setColorFilter(getResources().getColor(R.color.tabFore));
        mTextTabs[index].setTextColor(getResources().getColor(R.color.tabFore));

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < 5; i++) {
            // Empty slots are skipped and every filled slot other than the tapped one is hidden,
            // so only the tapped child stays visible.
            if (fragments[i] == null) continue;
            if (i == index) {
                ft.show(fragments[i]);
            } else {
                ft.hide(fragments[i]);
            }
        }
        ft.commit();
    }
}
