/*
 * Hosts a three-page ViewPager under a row of three buttons plus a live button. The pages are a
 * left tab page, a middle camera page and a right tab page. Tapping a button or receiving a bus
 * event switches pages, and scrolling animates the buttons' margins. On the middle page, holding
 * the middle button posts start and stop recording events, and a plain click posts a photo event;
 * MiddleFragment subscribes to these. The fragment registers on the bus in onCreate and
 * unregisters in onDestroy, and all view setup waits for onViewCreated because every lookup goes
 * through contentView.
 */
package com.garmeren.android.fragments.style;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChatInfoEnterEvent;
import com.garmeren.android.activities.DiscoverPagerEvent;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.fragments.style.stylethree.StartRecordVideo;
import com.garmeren.android.fragments.style.stylethree.StopRecordVideo;
import com.garmeren.android.fragments.style.stylethree.TakePhoto3;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.widget.HoldTextButton;
import com.garmeren.android.widget.OnHoldListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/*菜单覆盖样式*/
public class MainFragment3 extends Fragment implements View.OnClickListener {

    private static final String TAG = "";
    private View contentView;
    private ViewPager vpContent;
    /**
     * Indexed by page position: 0 is left, 1 is middle, 2 is right. The adapter, onClick,
     * onPageSelected and the hold click all rely on this order.
     */
    private List<Fragment> dataPagers;
    private Fragment leftFragment;
    private Fragment rightFragment;
    private MiddleFragment middleFragment;

    private HoldTextButton imageMiddle;//使用自定义控件
    private RoundedImageView imageLeft;
    private RoundedImageView imageRight;
    private Button live_go;

    /**
     * Attaches an empty argument bundle; no arguments are read back.
     */
    public static MainFragment3 newInstance() {
        MainFragment3 fragment = new MainFragment3();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Permissions are requested again each time the fragment is created, before it joins the
        // bus.
        SystemUtil.requestRecordPermission(getActivity());
        SystemUtil.requestCameraPermission(getActivity());
        // Paired with the unregister in onDestroy, so the two @Subscribe methods receive events
        // for this fragment's whole lifetime.
        EventBus.getBus().register(this);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        contentView = inflater.inflate(R.layout.fragment_main_style_3, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here, not in onCreate, because init reads contentView, which is set only in
        // onCreateView.
        init();
    }

    /**
     * 初始化首部pager样式
     */
    private void init() {
        // The order matters: initView fills the view fields, initPagerData builds the list the
        // adapter reads, and the adapter must be set before initPagerSelect selects a page. The
        // page change listener from initView then sees the move to page 1 and applies the
        // middle-page button state.
        initView();
        initPagerData();
        initAdapter();
        initPagerSelect();
        initFunction();
    }


    private void initFunction() {
        imageMiddle.setOnHoldListener(new OnHoldListener() {
            // This starting value is never relied on; onClick re-reads the current item before
            // each use.
            int currentItem = vpContent.getCurrentItem();
            @Override
            public void onHoldStart(View holdButton) {
                Toast.makeText(getActivity(),"开始录制",Toast.LENGTH_SHORT).show();
                // MiddleFragment.startVideo handles this whichever page is showing; nothing here
                // checks the current page.
                EventBus.getBus().post(new StartRecordVideo());
            }

            @Override
            public void onHoldEnd(View holdButton) {
                // MiddleFragment.stopVideo handles this by stopping the muxer and scheduling the
                // upload.
                EventBus.getBus().post(new StopRecordVideo());
                Toast.makeText(getActivity(),"停止录制，保存",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onHoldMove(View holdButton, float x) {

            }

            @Override
            public void onClick(View holdButton) {
                // A click on a side page only returns to the camera page. For example, on page 2 a
                // click selects page 1 and posts nothing. Only on page 1 does a click post
                // TakePhoto3.
                currentItem = vpContent.getCurrentItem();
                if (currentItem==0||currentItem==2){
                    Toast.makeText(getActivity(),"之前",Toast.LENGTH_SHORT).show();
                    vpContent.setCurrentItem(1);
                    Toast.makeText(getActivity(),"之后",Toast.LENGTH_SHORT).show();
                }else if (currentItem==1){
                    EventBus.getBus().post(new TakePhoto3());
                }
            }
        });
    }

    /**
     * 选择pager
     */
    private void initPagerSelect() {
        // Starts on the camera page, with a smooth scroll from the adapter's initial page 0.
        vpContent.setCurrentItem(1, true);
    }

    /**
     * 初始化pager数据
     */
    private void initPagerData() {
        dataPagers = new ArrayList<>();
        // Both side pages are TabFragment instances keyed by different configuration ids, and both
        // callbacks do nothing.
        leftFragment = TabFragment.getInstance(AppConfiguration.get().discoverId, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onLoaded(Event event) {
            }

            @Override
            public void onSelected(Event event) {

            }
        });
        rightFragment = TabFragment.getInstance(AppConfiguration.get().activityId, new TabFragment.OnTabEventLoaded() {
            @Override
            public void onLoaded(Event event) {
            }

            @Override
            public void onSelected(Event event) {

            }
        });
        // Built with the plain constructor, so it gets no argument bundle.
        middleFragment = new MiddleFragment();
        // The insertion order fixes the page positions used throughout the class.
        dataPagers.add(leftFragment);
        dataPagers.add(middleFragment);
        dataPagers.add(rightFragment);
    }

    /**
     * 初始化pager适配器
     */
    private void initAdapter() {
        // This uses the child fragment manager, so the pages are attached as children of this
        // fragment.
        ChoosePagerAdapter adapter = new ChoosePagerAdapter(getChildFragmentManager());
        vpContent.setAdapter(adapter);
    }

    /**
     * pager控件初始化
     */
    private void initView() {
        // The margin code in onPageScrolled also assumes that the three buttons sit in a
        // RelativeLayout.
        vpContent = (ViewPager) contentView.findViewById(R.id.vp_content);
        imageLeft = (RoundedImageView) contentView.findViewById(R.id.imageLeft);
        imageLeft.setOnClickListener(this);

        imageMiddle = (HoldTextButton) contentView.findViewById(R.id.imageMiddle);
        imageMiddle.setOnClickListener(this);

        imageRight = (RoundedImageView) contentView.findViewById(R.id.imageRight);
        imageRight.setOnClickListener(this);

        live_go = (Button) contentView.findViewById(R.id.live_go);
        live_go.setOnClickListener(this);

        // setOnPageChangeListener keeps a single listener, so setting it again replaces this one.
        vpContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the left page of the pair in view, and positionOffset lies in [0,1).
                // Between middle and right (position 1), the margins shrink as the offset grows:
                // at 0.25 the bottom margin is 37 and the side margins are 112. Between left and
                // middle they grow: at 0.5 the bottom margin is 25 and the side margins are 50.
                // Settled on the middle page they are 50 and 150; settled on either side page they
                // are 0. Margins are in pixels.
                RelativeLayout.LayoutParams ml = (RelativeLayout.LayoutParams) imageMiddle.getLayoutParams();
                RelativeLayout.LayoutParams left = (RelativeLayout.LayoutParams) imageLeft.getLayoutParams();
                RelativeLayout.LayoutParams right = (RelativeLayout.LayoutParams) imageRight.getLayoutParams();
                float currentPosition;
                if (position == 1) {
                    currentPosition = 1 - positionOffset;
                    ml.bottomMargin = (int) (50 * currentPosition);
                    left.rightMargin = (int) (currentPosition * 150);
                    right.leftMargin = (int) (currentPosition * 150);
                    imageLeft.setLayoutParams(left);
                    imageMiddle.setLayoutParams(ml);
                    imageRight.setLayoutParams(right);
                } else {
                    currentPosition = positionOffset;
                    ml.bottomMargin = (int) (50 * currentPosition);
                    left.rightMargin = (int) (currentPosition * 100);
                    right.leftMargin = (int) (currentPosition * 100);
                    imageMiddle.setLayoutParams(ml);
                    imageLeft.setLayoutParams(left);
                    imageRight.setLayoutParams(right);
                }

            }

            @Override
            public void onPageSelected(int position) {
                // Highlights the button for the current side page and clears the other. live_go is
                // shown only on the camera page.
                switch (position) {
                    case 0:
                        imageRight.setBackgroundResource(android.R.color.transparent);
                        imageLeft.setBackgroundResource(R.drawable.button);
                        live_go.setVisibility(View.GONE);
                        break;
                    case 1:
                        imageLeft.setBackgroundResource(android.R.color.transparent);
                        imageRight.setBackgroundResource(android.R.color.transparent);
                        live_go.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        imageLeft.setBackgroundResource(android.R.color.transparent);
                        imageRight.setBackgroundResource(R.drawable.button);
                        live_go.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    @Override
    public void onClick(View v) {
        // The side branches set the highlight directly, and onPageSelected also sets it when the
        // page actually changes.
        if (v.getId() == R.id.imageLeft) {
            vpContent.setCurrentItem(0);
            imageLeft.setBackgroundResource(R.drawable.button);
        } else if (v.getId() == R.id.imageMiddle) {
            vpContent.setCurrentItem(1);
        } else if (v.getId() == R.id.imageRight) {
            vpContent.setCurrentItem(2);
            imageRight.setBackgroundResource(R.drawable.button);
        } else if (v.getId() == R.id.live_go) {
            // Opens the recorder screen with the configured postId, a null argument and 0.
            HLSRecorderActivity.goActivity(getActivity(), AppConfiguration.get().postId, null, 0);
        }
    }

    /**
     * 收到聊天信息进入事件时切换到左侧pager
     */
    @Subscribe
    public void ChatPagerChanged(ChatInfoEnterEvent chatInfoEnterEvent) {
        // When the page changes, setCurrentItem has already run onPageSelected, which made
        // imageRight transparent. The next line then paints it white.
        vpContent.setCurrentItem(0, false);
        imageLeft.setBackgroundResource(R.drawable.button);
        imageRight.setBackgroundColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * 切换到发现pager
     */
    @Subscribe
    public void DiscoverPagerChanged(DiscoverPagerEvent discoverPagerEvent) {
        vpContent.setCurrentItem(2, false);
        // Same ordering as ChatPagerChanged: onPageSelected runs first, and imageLeft ends up
        // white instead of transparent.
        imageLeft.setBackgroundColor(Color.parseColor("#FFFFFF"));
        imageRight.setBackgroundResource(R.drawable.button);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        EventBus.getBus().unregister(this);
    }

    /**
     * pager适配器
     */
    class ChoosePagerAdapter extends FragmentPagerAdapter {

        public ChoosePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment for the position is already in
            // the child manager, so the prebuilt instances are reused.
            return dataPagers.get(position);
        }

        @Override
        public int getCount() {
            // Always 3 with the list built in initPagerData.
            return dataPagers.size();
        }
    }
}
