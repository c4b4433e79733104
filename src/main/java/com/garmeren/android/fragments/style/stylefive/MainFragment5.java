/*
 * Hosts three child fragments in one frame and switches between them: the swipe-card home (index
 * 0), the user's profile (index 1) and a TabFragment for the discover ID (index 2). onCreateView
 * measures the title bar before init, so its height can be handed to the home fragment, and
 * initInfo then builds or recovers the three fragments. The title buttons hide the bar and pick a
 * page. A BackToHomePager event from the bus returns to the home page and shows the bar again.
 * choosePager either does the switch or, on the page already shown, a refresh.
 */
package com.garmeren.android.fragments.style.stylefive;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.BackToHomePager;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.stylecupid.CardAdapter;
import com.garmeren.android.utils.stylecupid.CardMode;
import com.garmeren.android.view.flingswipe.SwipeFlingAdapterView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MainFragment5 extends Fragment implements View.OnClickListener {

    private RelativeLayout rlTitle;
    private ImageView ivUserInfo;
    private ImageView ivChatRoom;
    private TextView liveCupidTitle;
    /**
     * Title bar height, measured before initInfo so CenterHomeFragment.newInstance receives it.
     */
    private int mTopHeight;

    private FrameLayout flLayout;
    private ImageView leftUnlike;
    private ImageView rightLike;


    private View contentView;
    private ViewPager vpContent;
    private List<Fragment> dataPagers;


    private SwipeFlingAdapterView frameCardInfo;
    private ArrayList<CardMode> al;
    private CardAdapter adapter;

    private int i;
    private ImageView[] mTitleButtons;
    private Event currentChannel;
    private String chatTitle;
    private String homeTitle = "Live Cupid";
    private List<List<String>> list = new ArrayList<>();
    /**
     * Index into fragments of the page now shown; it starts at 0, matching the home page that
     * initInfo shows.
     */
    private int currentTabIndex;
    /**
     * Page asked for by the last click or bus event, read by choosePager.
     */
    private int index;

    /**
     * Fixed order: home, profile, chat, matching the index values 0, 1 and 2.
     */
    private Fragment[] fragments;
    private Fragment homeFragment;
    private Fragment leftProfileFragment;
    private Fragment rightChatFragment;
    private Fragment chatFragment;
    private Fragment activityFragment;

    private CenterHomeFragment centerHomeFragment;

    public static MainFragment5 newInstance() {
        MainFragment5 fragment = new MainFragment5();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MainFragment5() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_main_style_5, container, false);

        // Registered in onCreateView and unregistered in onDestroyView, so each view has one
        // registration on the bus.
        EventBus.getBus().register(this);

        flLayout = (FrameLayout) contentView.findViewById(R.id.fl_layout);

        ivUserInfo = (ImageView) contentView.findViewById(R.id.iv_user_info);
        ivChatRoom = (ImageView) contentView.findViewById(R.id.iv_chat_room);
        rlTitle = (RelativeLayout) contentView.findViewById(R.id.rl_title);
        liveCupidTitle = (TextView) contentView.findViewById(R.id.live_cupid_title);
        // UNSPECIFIED specs give the bar's wanted height before any layout pass.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        rlTitle.measure(w, h);
        mTopHeight = rlTitle.getMeasuredHeight();

        ivUserInfo.setOnClickListener(this);
        ivChatRoom.setOnClickListener(this);

        // Must come after the measure, because the home fragment is created with mTopHeight.
        init();
        return contentView;
    }

    @Override
    public void onClick(View view) {
        // A view with any other ID leaves index unchanged, so choosePager then takes its same-page
        // path.
        int id = view.getId();
        if (id == R.id.iv_user_info) {
            // The bar is hidden for the profile and chat pages.
            rlTitle.setVisibility(View.GONE);
            index = 1;
        } else if (id == R.id.iv_chat_room) {
            rlTitle.setVisibility(View.GONE);
            index = 2;
        }
        choosePager();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    private void init() {
        initInfo();
    }

    /**
     * Called by the bus for each posted BackToHomePager while this fragment is registered.
     */
    @Subscribe
    public void ForBackToHomePager(BackToHomePager backToHomePager) {
        // switch back to the home page and show the title bar again
        index = 0;
        choosePager();
        rlTitle.setVisibility(View.VISIBLE);
    }

    private void choosePager() {
        // Example: going from home (0) to chat (2) hides home, adds chat if needed and shows it.
        // On the same page, a TabFragment scrolls to the top and refreshes, a UserInfoFragment
        // refreshes, and the home page is left as is.
        if (currentTabIndex != index) {
            FragmentTransaction trx = getChildFragmentManager().beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            // Pages added by initInfo are already added; this check stops a second add of the same
            // fragment.
            if (!fragments[index].isAdded()) {
                trx.add(R.id.fl_layout, fragments[index]);
            }
            trx.show(fragments[index]).commit();
        } else if (fragments[index] instanceof TabFragment) {
            ((TabFragment) fragments[index]).scrollTopRefresh();
        } else if (fragments[index] instanceof UserInfoFragment) {
            ((UserInfoFragment) fragments[index]).refresh(true);
        }
        // Set after the transaction so the next switch hides this page.
        currentTabIndex = index;
    }

    private void initInfo() {

        // After a restore, the child manager already holds the fragments under their tags; reusing
        // them avoids adding the pages a second time.
        Fragment restoredHome = getChildFragmentManager().findFragmentByTag("home");
        if (restoredHome != null) {
            centerHomeFragment = (CenterHomeFragment) restoredHome;
            leftProfileFragment = getChildFragmentManager().findFragmentByTag("profile");
            rightChatFragment = getChildFragmentManager().findFragmentByTag("chat");
            fragments = new Fragment[]{ centerHomeFragment,leftProfileFragment, rightChatFragment};
            return;
        }

        // The listener keeps chatTitle in step with the loaded tab event and records a broadcast
        // event picked while the chat page is shown.
        rightChatFragment = TabFragment.getInstance(AppConfiguration.get().discoverId, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onLoaded(final Event event) {
                // The load callback may run off the UI thread or after detach, so it is posted
                // only while an activity is attached.
                if (MainFragment5.this.getActivity() != null)
                    MainFragment5.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatTitle = event.DeviceName;
                        }
                    });
            }

            @Override
            public void onSelected(Event event) {
                if (currentTabIndex == 2 && event.isBroadcast()) {
                    currentChannel = event;
                }
            }
        });
        leftProfileFragment = UserInfoFragment.newInstance(AppConfiguration.get().ACCOUNT_ID,null,true);
        // A null LoadCupidCallback is passed, and mTopHeight has already been measured at this
        // point.
        centerHomeFragment = CenterHomeFragment.newInstance(AppConfiguration.get().homeId,null,mTopHeight);
        fragments = new Fragment[]{ centerHomeFragment,leftProfileFragment, rightChatFragment};
        // One transaction adds all three pages under the tags used for recovery, with only home
        // shown.
        getChildFragmentManager().beginTransaction().add(R.id.fl_layout, leftProfileFragment, "profile")
                .hide(leftProfileFragment).add(R.id.fl_layout, rightChatFragment, "chat")
                .hide(rightChatFragment).add(R.id.fl_layout, centerHomeFragment, "home")
                .show(centerHomeFragment).commit();

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
