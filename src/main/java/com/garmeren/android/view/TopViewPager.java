/*
 * Builds its view lazily in getContentView, where the pager, adapter and page dots are wired
 * together; setData replaces the adapter's entries and resets the dots, and onPageSelected keeps
 * the dots on the current page. TopAdapter inflates a fresh page for each entry on demand, picking
 * the image field by the entry's type, and loads it with Picasso after signing the address through
 * TransferMgr.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.PagerFlipperBar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The top panel of a channel: a pager of cover pages (an event's cover, a chat's picture or a
 * room's cover) with their titles and page dots, as high as the given size is wide over 2. A tap
 * opens the event or the chat. getContentView must be called before setData or redraw.
 */
public class TopViewPager implements ViewPager.OnPageChangeListener {

    private Activity mActivity;
    /**
     * Pixel width of the panel; its height is half of it.
     */
    private int width;
    private View contentView;
    private ViewPager viewPager;
    private PagerFlipperBar flipperBar;
    private TopAdapter adapter;

    public TopViewPager(Activity activity, int width) {
        mActivity = activity;
        this.width = width;
    }

    public View getContentView() {
        // Built once; later calls return the same view.
        if (contentView == null) {
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.top_view_pager, null, false);
            // Example: a width of 1080 gives a panel 1080 × 540.
            contentView.setLayoutParams(new ViewGroup.LayoutParams(width, width / 2));
            viewPager = (ViewPager) contentView.findViewById(R.id.top_view_pager);
            flipperBar = (PagerFlipperBar) contentView.findViewById(R.id.flipper_bar);
            flipperBar.setSize(mActivity.getResources().getDimensionPixelSize(R.dimen.view_pager_flipper_radius), mActivity.getResources().getDimensionPixelSize(R.dimen.content_margin));
            flipperBar.setPointColor(mActivity.getResources().getColor(R.color.black_black_small), mActivity.getResources().getColor(R.color.grey));
            // Selecting a page moves the highlighted dot.
            viewPager.addOnPageChangeListener(this);
            adapter = new TopAdapter();
            viewPager.setAdapter(adapter);
        }
        return contentView;
    }

    public void setData(List<Entry> entries) {
        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list are not seen.
        adapter.entries.clear();
        adapter.entries.addAll(entries);
        adapter.notifyDataSetChanged();
        // Back to the first page, matching the dots reset to index 0 below.
        viewPager.setCurrentItem(0);
        // A single page, or none, shows no dots.
        if (adapter.getCount() > 1) {
            flipperBar.setVisibility(View.VISIBLE);
            flipperBar.reset(adapter.getCount(), 0);
        } else {
            flipperBar.setVisibility(View.GONE);
        }
    }

    public void redraw() {
        // With getItemPosition answering POSITION_NONE, every live page is rebuilt from the
        // entries as they are now.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        flipperBar.setIndex(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private class TopAdapter extends PagerAdapter {
        List<Entry> entries = new ArrayList<>();

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are made again on every change of data.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Entry entry = entries.get(position);
            View page = LayoutInflater.from(mActivity).inflate(R.layout.top_view_page, container, false);
            ImageView imageView = (ImageView) page.findViewById(R.id.top_image_view);
            TextView titleView = (TextView) page.findViewById(R.id.top_title_view);
            String cover = null;
            // The image field depends on the type; any other type leaves the image empty.
            if (entry instanceof Event) {
                cover = ((Event) entry).CoverUrl;
            } else if (entry instanceof Chat) {
                cover = ((Chat) entry).FileUrl;
            } else if (entry instanceof Like) {
                cover = ((Like) entry).AudioUrl;
            }
            if (!TextUtils.isEmpty(cover)) {
                Picasso.with(mActivity).load(TransferMgr.signUrl(cover)).into(imageView);
            }
            titleView.setText(entry.getTitle());
            // An empty or null title hides the line instead of leaving a blank strip.
            titleView.setVisibility(TextUtils.isEmpty(entry.getTitle()) ? View.GONE : View.VISIBLE);
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only events with an ID and chats open anything; taps on other pages do
                    // nothing.
                    if (entry instanceof Event && ((Event) entry).ID != null) {
                        ActivityHelper.goEvent(mActivity, (Event) entry);
                    } else if (entry instanceof Chat) {
                        ItemActivity.goActivity(mActivity, entry.getFollowingId(), entry.getId());
                    }
                }
            });
            // The page itself is the key handed back to the pager, which isViewFromObject and
            // destroyItem rely on.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
