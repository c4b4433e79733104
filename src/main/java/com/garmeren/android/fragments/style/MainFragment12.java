/*
 * Builds a bottom tab bar with four image-and-label tabs and swaps the matching child fragments in
 * one container as tabs are tapped or a bus event selects one. Each of the first three tabs gets a
 * TabFragment only when its id is set in AppConfiguration; otherwise its views are hidden and its
 * slot in the fragments array stays null. The fourth slot always holds the profile fragment. A
 * separate add button is set up once, after the tabs, to post content, open a recorder or picker,
 * or start auto-play. Which of these it does depends on a server-side post check and the
 * configured action id. State shared across these paths lives in currentTabIndex, currentChannel,
 * homeEvent and the extra fragment field.
 */
package com.garmeren.android.fragments.style;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ChatFormActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.activities.ScreenRecordActivity;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.PoolliveEvent;
import com.garmeren.android.fragments.ChatIdsFragment;
import com.garmeren.android.fragments.EventFragment;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CustomeProfileFactory;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.AddContentDialog;
import com.squareup.otto.Subscribe;

public class MainFragment12 extends Fragment implements View.OnClickListener {

    /**
     * Tab index chosen by the last onClick; it is passed straight on to setSlect.
     */
    private int index;
    /**
     * Index of the tab now highlighted. It indexes fragments, mImageTabs and mTextTabs alike, so
     * all three arrays must keep the same order: home, chat, search, myself.
     */
    private int currentTabIndex;
    private ImageView addButton;
    private ImageView[] mImageTabs;
    private TextView[] mTextTabs;

    private Fragment homeFragment;
    private Fragment chatFragment;
    private Fragment activityFragment;
    private Fragment profileFragment;
    /**
     * Extra TabFragment the add button can show over the current tab; setSlect hides it on every
     * later tab change.
     */
    private Fragment fragment;
    private Fragment[] fragments;
    /**
     * Broadcast event last selected inside the visible TabFragment. The add button and goAutoPlay
     * read it.
     */
    private Event currentChannel;
    /**
     * Event loaded by the home tab; the add button posts to it when currentChannel belongs to the
     * signed-in account.
     */
    private Event homeEvent;
    Long postId;
    private int flag;
    /**
     * Makes the overlay permission prompt appear at most once per fragment instance.
     */
    private boolean askedFloatWindow = false;

    public MainFragment12() {
        // Required empty public constructor
    }

    /**
     * Factory method for a new instance of this fragment.
     *
     * @return A new instance of fragment MainFragment12.
     */
    public static MainFragment12 newInstance() {
        // Arguments are an empty Bundle; the fragment reads its setup from AppConfiguration, not
        // from arguments.
        MainFragment12 fragment = new MainFragment12();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subscribing here pairs with the unregister in onDestroyView, so each created view holds
        // one bus registration.
        View contentView=inflater.inflate(R.layout.fragment_main_style_12, container, false);
        EventBus.getBus().register(this);
        addButton=(ImageView)contentView.findViewById(R.id.add_button);
        mImageTabs = new ImageView[4];
        mImageTabs[0] = (ImageView) contentView.findViewById(R.id.tab_home_button);
        mImageTabs[1] = (ImageView) contentView.findViewById(R.id.tab_chat_button);
        mImageTabs[2] = (ImageView) contentView.findViewById(R.id.tab_search_button);
        mImageTabs[3] = (ImageView) contentView.findViewById(R.id.tab_myself_button);
        // Home starts selected to match the initial currentTabIndex of 0.
        mImageTabs[0].setSelected(true);
        // Every tab first gets the light color and this fragment as click listener; the next line
        // then gives only the home tab the strong color.
        for (ImageView mTab : mImageTabs) {
            mTab.setColorFilter(getResources().getColor(R.color.tabForeLight));
            mTab.setOnClickListener(this);
        }
        mImageTabs[0].setColorFilter(getResources().getColor(R.color.tabFore));
        mTextTabs = new TextView[4];
        mTextTabs[0] = (TextView) contentView.findViewById(R.id.tab_home_tag);
        mTextTabs[1] = (TextView) contentView.findViewById(R.id.tab_chat_tag);
        mTextTabs[2] = (TextView) contentView.findViewById(R.id.tab_search_tag);
        mTextTabs[3] = (TextView) contentView.findViewById(R.id.tab_myself_tag);
        mTextTabs[0].setSelected(true);
        for (TextView mTag : mTextTabs) {
            mTag.setTextColor(getResources().getColor(R.color.tabForeLight));
            mTag.setOnClickListener(this);
        }
        mTextTabs[0].setTextColor(getResources().getColor(R.color.tabFore));
        // When homeId is null, the home tab is hidden and homeFragment stays null, so fragments[0]
        // is null.
        if (AppConfiguration.get().homeId != null) {
            homeFragment = TabFragment.getInstance(AppConfiguration.get().homeId, new TabFragment.OnTabEventLoaded() {
                @Override
                public void onLoaded(final Event event) {
                    // The result is moved to the UI thread before any view is touched. The null
                    // check drops it once the fragment is no longer attached to an activity.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The loaded event's DeviceName replaces the tab label.
                                mTextTabs[0].setText(event.DeviceName);
                                // Stored in the same UI-thread step as the label, so the add
                                // button sees the home event only after the tab shows it.
                                homeEvent=event;
                            }
                        });
                }

                @Override
                public void onSelected(Event event) {
                    // A selection counts only while this tab is the one shown and the event is a
                    // broadcast. Selections in hidden tabs, or non-broadcast ones, leave
                    // currentChannel unchanged.
                    if (currentTabIndex == 0 && event.isBroadcast()){
                        currentChannel = event;
                    }
                }
            });
        } else {
            mImageTabs[0].setVisibility(View.GONE);
            mTextTabs[0].setVisibility(View.GONE);
        }

        if (AppConfiguration.get().discoverId != null) {
            chatFragment = TabFragment.getInstance(AppConfiguration.get().discoverId, new TabFragment.OnTabEventLoaded() {
                @Override
                public void onLoaded(final Event event) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTextTabs[1].setText(event.DeviceName);
                            }
                        });
                }

                @Override
                public void onSelected(Event event) {
                    // Same rule as the home tab, applied to tab index 1.
                    if (currentTabIndex == 1 && event.isBroadcast()){
                        currentChannel = event;
                    }
                }
            });
        } else {
            mImageTabs[1].setVisibility(View.GONE);
            mTextTabs[1].setVisibility(View.GONE);
        }

        if (AppConfiguration.get().activityId != null) {
            activityFragment = TabFragment.getInstance(AppConfiguration.get().activityId, new TabFragment.OnTabEventLoaded() {
                @Override
                public void onLoaded(final Event event) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTextTabs[2].setText(event.DeviceName);
                            }
                        });
                }

                @Override
                public void onSelected(Event event) {
                    // Same rule, applied to tab index 2.
                    if (currentTabIndex == 2 && event.isBroadcast()){
                        currentChannel = event;
                    }
                }
            });
        } else {
            mImageTabs[2].setVisibility(View.GONE);
            mTextTabs[2].setVisibility(View.GONE);
        }
        // The profile slot is always filled, so fragments[3] is never null.
        profileFragment = CustomeProfileFactory.newInstance();
        // Order must match the tab view arrays, because one index addresses all of them.
        fragments = new Fragment[]{
                homeFragment, chatFragment, activityFragment, profileFragment
        };
        // Every present fragment is added once, with a tag, in one transaction. The other tabs are
        // hidden and home is shown, so later switches only hide and show them.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (chatFragment != null)
            transaction.add(R.id.fragment_container, chatFragment, "chat").hide(chatFragment);
        if (activityFragment != null)
            transaction.add(R.id.fragment_container, activityFragment, "activity").hide(activityFragment);
        transaction.add(R.id.fragment_container, profileFragment, "profile").hide(profileFragment);
        if (homeFragment != null)
            transaction.add(R.id.fragment_container, homeFragment, "home").show(homeFragment);
        transaction.commit();
        // Runs after the tabs are built, because its click handler reads currentTabIndex,
        // fragments and the tab views.
        configAddBtn();
        return contentView;
    }

    private void configAddBtn(){
        // The post check runs only for a host that is not fresh and on Android 4.3 (API 18) or
        // later. Otherwise the button falls back to auto-play.
        if(!UserProxy.getInstance().isHostFresh() && Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The callback reports whether content can be posted (ret) and the event to post into.
            // That event is later passed to the recorders, forms and goPost.
            ActivityHelper.checkEventCanPost(getActivity(), AppConfiguration.get().postId, new AddContentDialog.AddCallback() {
                @Override
                public void callback(final boolean ret, final Event event) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The button's look and action are chosen once, when the check
                                // answers; the action id itself is read again on each click.
                                if (ret) {
                                    addButton.setImageResource(R.mipmap.home_broadcast);
                                    addButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Dispatch on actionId: 0 opens a story with postId; 1
                                            // and 2 open the HLS recorder with mode 0 or 1; 3
                                            // picks one photo; 4 picks a video; 5 and 6 open the
                                            // link and remux forms; 7 records the screen. A null
                                            // or any other value falls to the final branch.
                                            if(AppConfiguration.get().actionId!=null&&AppConfiguration.get().actionId == 0){
                                                StoryActivity.go(getActivity(),AppConfiguration.get().postId);
                                            }else {
                                                if(AppConfiguration.get().actionId!=null&&AppConfiguration.get().actionId == 1){
                                                    HLSRecorderActivity.goActivity(getActivity(),event.getId(),null,0);
                                                }else{
                                                    if(AppConfiguration.get().actionId!=null&&AppConfiguration.get().actionId == 2){
                                                        HLSRecorderActivity.goActivity(getActivity(),event.getId(),null,1);
                                                    }else {
                                                        if(AppConfiguration.get().actionId!=null&&AppConfiguration.get().actionId == 3){
                                                            PickPhotoActivity.pickPhotoForBroadcast(getActivity(),1);
                                                        }else{
                                                            if(AppConfiguration.get().actionId!=null&&AppConfiguration.get().actionId == 4){
                                                                PickVideoActivity.pickVideoForContent(getActivity());
                                                            }else{
                                                                if(AppConfiguration.get().actionId!=null&&AppConfiguration.get().actionId == 5){
                                                                    ChatFormActivity.doLinkForm(getActivity(), event.getId());
                                                                }else{
                                                                    if(AppConfiguration.get().actionId!=null&&AppConfiguration.get().actionId == 6){
                                                                        ChatFormActivity.doRemuxForm(getActivity(),event.getId());
                                                                    }else{
                                                                        if(AppConfiguration.get().actionId!=null&&AppConfiguration.get().actionId == 7){
                                                                            // The prompt is shown only on the first tap without
                                                                            // overlay permission. On later taps, whatever was
                                                                            // answered, the screen recorder opens directly.
                                                                            if (!askedFloatWindow && !SystemUtil.canFloatWindow(getActivity())) {
                                                                                new AlertDialog.Builder(getActivity()).setTitle(R.string.tips).setMessage(R.string.tip_allow_popup_float_window)
                                                                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                                                            @Override
                                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                                                                                // The package: URI opens the overlay setting for
                                                                                                // this app.
                                                                                                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                                                                                // Started through the activity, so the result is
                                                                                                // delivered to the activity's onActivityResult with
                                                                                                // SystemUtil.REQUEST_FLOAT_WINDOW_PERMISSION.
                                                                                                getActivity().startActivityForResult(intent, SystemUtil.REQUEST_FLOAT_WINDOW_PERMISSION);
                                                                                            }
                                                                                        })
                                                                                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                                                            @Override
                                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                            }
                                                                                        })
                                                                                        .show();
                                                                                // Set right after the dialog appears, before the
                                                                                // user answers.
                                                                                askedFloatWindow = true;
                                                                            } else {
                                                                                ScreenRecordActivity.goBroadcast(getActivity(), event.getId());
                                                                            }
                                                                        }
                                                                        else{
                                                                            // The absolute value of AccountID is compared. For
                                                                            // example, AccountID -42 with ACCOUNT_ID 42 matches,
                                                                            // and the post then goes to homeEvent rather than to
                                                                            // the checked event.
                                                                            if (currentChannel != null && Math.abs(currentChannel.AccountID)==AppConfiguration.get().ACCOUNT_ID)
                                                                                ActivityHelper.goPost(getContext(), homeEvent);
                                                                            else{
                                                                                // postStyle is a string parsed as an int. "1" shows
                                                                                // a TabFragment in place, any other number posts
                                                                                // through goPost, and non-numeric text makes
                                                                                // parseInt throw NumberFormatException.
                                                                                if(AppConfiguration.get().postStyle!=null && Integer.parseInt(AppConfiguration.get().postStyle)==1){
                                                                                    // actionId is used as the tab id here. Each tap
                                                                                    // builds and adds a new TabFragment and overwrites
                                                                                    // the field, so setSlect hides only the newest one.
                                                                                    fragment = TabFragment.getInstance(AppConfiguration.get().actionId, new TabFragment.OnTabEventLoaded() {
                                                                                        @Override
                                                                                        public void onLoaded(Event event) {

                                                                                        }

                                                                                        @Override
                                                                                        public void onSelected(Event event) {

                                                                                        }
                                                                                    });
                                                                                    // currentTabIndex is the tab last chosen through
                                                                                    // setSlect. The fragment in that slot is hidden
                                                                                    // under the new one.
                                                                                    getChildFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).hide(fragments[currentTabIndex]).show(fragment).commit();
                                                                                    // Only the current tab is deselected, so no tab
                                                                                    // looks selected while the extra fragment is shown.
                                                                                    // currentTabIndex keeps the hidden tab, so the next
                                                                                    // switch hides it and clears its highlight.
                                                                                    mImageTabs[currentTabIndex].setSelected(false);
                                                                                    mImageTabs[currentTabIndex].setColorFilter(getResources().getColor(R.color.tabForeLight));
                                                                                    mTextTabs[currentTabIndex].setSelected(false);
                                                                                    mTextTabs[currentTabIndex].setTextColor(getResources().getColor(R.color.tabForeLight));
                                                                                }else {
                                                                                    ActivityHelper.goPost(getContext(),event);
                                                                                }
                                                                            }
                                                                        }

                                                                    }
                                                                }

                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // When posting is not allowed, the button becomes the
                                    // auto-play button.
                                    addButton.setImageResource(R.mipmap.home_autoplay);
                                    addButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            goAutoPlay();
                                        }
                                    });
                                }
                            }
                        });
                }
            });
        } else {
            // Same auto-play setup as a refused post check, reached without asking the server.
            addButton.setImageResource(R.mipmap.home_autoplay);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goAutoPlay();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // The button and the label of a tab map to the same index.
        int viewId = view.getId();
        switch (viewId) {
            // default is placed before the home cases and falls through into them, so any other
            // view id selects tab 0.
            default:
            case R.id.tab_home_button:
            case R.id.tab_home_tag:
                //home button
                index = 0;
                break;
            case R.id.tab_chat_button:
            case R.id.tab_chat_tag:
                //chat button
                index = 1;
                break;
            case R.id.tab_search_button:
            case R.id.tab_search_tag:
                //search button
                index = 2;
                break;
            case R.id.tab_myself_button:
            case R.id.tab_myself_tag:
                //myself button
                index = 3;
                break;
        }
        // Always delegates, even when the tab is already current; setSlect treats that case as a
        // refresh.
        setSlect(index);
    }

    /**
     * Shows the tab at index (0 to 3) and moves the highlight to it. Call it only after
     * onCreateView, since fragments and the tab views are built there. Example: with home shown
     * (0), tapping chat gives index 1. Fragment 0 is hidden and fragment 1 shown, the home icon
     * and label turn light, chat turns strong, and currentTabIndex becomes 1.
     */
    public void setSlect(int index) {
        // The extra fragment is hidden in its own commit. The field is not cleared, so it is
        // hidden again on each later call.
        if ( fragment != null )
        getChildFragmentManager().beginTransaction().hide(fragment).commit();
        if (fragments.length > 0) {
            if (currentTabIndex != index) {
                // The profile's accountId is set to the signed-in account before it is shown, so
                // it displays that user.
                if (fragments[index] instanceof UserInfoFragment) {
                    UserInfoFragment userInfoFragment = (UserInfoFragment) fragments[index];
                    userInfoFragment.accountId = AppConfiguration.get().ACCOUNT_ID;
                }
                FragmentTransaction trx = getChildFragmentManager().beginTransaction();
                trx.hide(fragments[currentTabIndex]);
                // Fragments added in onCreateView are skipped; this only adds a slot not yet in
                // the child manager.
                if (!fragments[index].isAdded()) {
                    trx.add(R.id.fragment_container, fragments[index]);
                }
                trx.show(fragments[index]).commit();
            } else {
                // Tapping the current tab again shows it once more and refreshes it: a TabFragment
                // scrolls to top and reloads, and a UserInfoFragment refreshes.
                getChildFragmentManager().beginTransaction().show(fragments[index]).commit();
                if (fragments[index] instanceof TabFragment) {
                    TabFragment tabFragment = (TabFragment) fragments[index];
                    tabFragment.scrollTopRefresh();
                } else if (fragments[index] instanceof UserInfoFragment) {
                    UserInfoFragment userInfoFragment = (UserInfoFragment) fragments[index];
                    userInfoFragment.refresh(true);
                }
            }
            // When index equals currentTabIndex, the tab is cleared and then set again, so it ends
            // up highlighted.
            mImageTabs[currentTabIndex].setSelected(false);
            mImageTabs[currentTabIndex].setColorFilter(getResources().getColor(R.color.tabForeLight));
            mImageTabs[index].setSelected(true);
            mImageTabs[index].setColorFilter(getResources().getColor(R.color.tabFore));
            mTextTabs[currentTabIndex].setSelected(false);
            mTextTabs[currentTabIndex].setTextColor(getResources().getColor(R.color.tabForeLight));
            mTextTabs[index].setSelected(true);
            mTextTabs[index].setTextColor(getResources().getColor(R.color.tabFore));

            // Updated last, because the lines above still need the old index to clear the previous
            // highlight.
            currentTabIndex = index;
        }
    }

    /**
     * Auto-plays the chat items of the fragment whose current event is currentChannel. It does
     * nothing when no broadcast has been selected yet.
     */
    public void goAutoPlay() {
        if (currentChannel != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof EventFragment) {
                    EventFragment eventFragment = (EventFragment) fragment;
                    // IDs are compared as primitive longs; == on two boxed Long values would
                    // compare references.
                    if (currentChannel.ID.longValue() == eventFragment.getCurrentEvent().ID.longValue()) {
                        if (fragment instanceof ChatIdsFragment) {
                            // Only a fragment that is both an EventFragment and a ChatIdsFragment
                            // supplies ids; every match found starts AutoPlayActivity.
                            long[] ids = ((ChatIdsFragment) fragment).getChatDataIds();
                            AutoPlayActivity.goPlay(getActivity(), ids);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with request code 30 are passed on to the profile fragment;
        // other results stop at the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 30) {
            profileFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        // Ends the bus subscription made in onCreateView, so whenLmenuClick no longer fires once
        // the tab views are gone.
        EventBus.getBus().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Bus handler: a PoolliveEvent selects a tab from outside the bar.
     */
    @Subscribe
    public void whenLmenuClick(PoolliveEvent ev){
        // flag is used directly as a tab index. It must be 0 to 3, or the array lookups in
        // setSlect throw ArrayIndexOutOfBoundsException.
        flag=ev.flag;
        this.setSlect(flag);
    }
}
