/*
 * Shows a swipeable guide of images whose asset names come from the activity meta-data key
 * "welcome_images". A PagerFlipperBar tracks the selected page and appears only when there is more
 * than one image. A WelcomeHelper receives the control layout and has initView called on it. Views
 * are built in onCreateView; the adapter must be created after flipperBar is found, because its
 * constructor configures that bar.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.WelcomeHelper;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PagerFlipperBar;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */

public class WelcomeFragment extends Fragment {
    private static final String TAG = "WelcomeFragment";

    private PagerFlipperBar flipperBar;

    private WelcomeHelper mHelper;
    public WelcomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     * @return A new instance of fragment WelcomeFragment.
     */
    public static WelcomeFragment newInstance() {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout.fragment_welcome, container, false);
        flipperBar = contentView.findViewById(R.id.flipper_bar);
        // Sets both indicator dimensions to 8dp, converted to pixels for the current screen
        // density.
        flipperBar.setSize(Util.dip2px(getContext(), 8), Util.dip2px(getContext(), 8));
        guidePager = contentView.findViewById(R.id.guidePager);
        guidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator in step with the page the user swiped to.
                flipperBar.setIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Built only after flipperBar is assigned, because the constructor calls setVisibility and
        // reset on it.
        GuideAdapter adapter = new GuideAdapter();
        guidePager.setAdapter(adapter);
        mHelper = new WelcomeHelper(getActivity(), contentView.findViewById(R.id.welcome_control_layout));
        mHelper.initView();
        return contentView;
    }

    private ViewPager guidePager;
    private class GuideAdapter extends PagerAdapter {
        List<String> welcomeImages = new ArrayList<>();

        private GuideAdapter() {
            // Comma-separated asset names from the activity meta-data; blank entries are skipped,
            // so "a.png,,b.png" yields two images.
            String metaData = SystemUtil.getActivityMetaData(getActivity(), "welcome_images");
            String[] welcomeArray = metaData.split(",");
            if (welcomeArray != null && welcomeArray.length > 0) {
                for (String tem : welcomeArray) {
                    if(!TextUtils.isEmpty(tem)) {
                        welcomeImages.add(tem);
                    }
                }
            }
            // With one or zero images the bar keeps the visibility from its layout; with two or
            // more it is shown and reset to that count with page 0 selected.
            if (welcomeImages.size() > 1) {
                flipperBar.setVisibility(View.VISIBLE);
                flipperBar.reset(welcomeImages.size(), 0);
            }
        }

        @Override
        public int getCount() {
            return welcomeImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key is the view itself, so the check is a plain identity comparison.
            return view == object;
        }

        /**
         * Each page is a new ImageView loaded from the asset at that position and added to the
         * container; the view itself is returned as the page key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(ImageUtil.loadAssetsImage(getContext(), welcomeImages.get(position)));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view created in instantiateItem, which is also the key object passed
            // here.
            container.removeView((View) object);
        }
    }
}
