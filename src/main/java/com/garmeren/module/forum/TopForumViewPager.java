/*
 * Builds a swipeable strip of images and videos from a list of paths, with a dot indicator that
 * follows the selected page. A caller first calls getContentView, which inflates the layout and
 * attaches the adapter, and then setData with the paths. setData, setInformation and redraw all
 * touch views that only exist after that first call. The adapter creates a TopHolder for each page
 * it shows. For an image path the holder loads the image with Picasso. For a video path it shows a
 * play button and takes a thumbnail either from a cached file or from a frame extracted on a
 * ThumbLoader thread, which hands the bitmap back through a main-thread Handler.
 */
package com.garmeren.module.forum;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PagerFlipperBar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

public class TopForumViewPager implements ViewPager.OnPageChangeListener {

    private Context context;
    private View contentView;

    private ViewPager viewPager;
    private PagerFlipperBar flipperBar;
    private TextView infoView;
    private TopAdapter adapter;
    private int height;

    private class TopAdapter extends PagerAdapter {

        List<String> items = new ArrayList<>();
        /**
         * setData sizes holders to match items. Each slot holds the live holder for an
         * instantiated position, or null when that page does not exist.
         */
        TopHolder[] holders;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String path = items.get(position);
            TopHolder holder = new TopHolder(path);
            holder.initView();
            holder.bindData();

            container.addView(holder.mItemView);
            // Storing the holder by position lets destroyItem find the view to remove. This relies
            // on setData having sized holders for the current items.
            holders[position] = holder;
            return holder.mItemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            TopHolder holder = holders[position];
            // A null slot means the page was never created or is already removed, so destroying it
            // again does nothing.
            if (holder != null) {
                container.removeView(holder.mItemView);
                holders[position] = null;
            }
        }
    }

    public TopForumViewPager(Context context, int height) {
        this.context = context;
        this.height = height;
    }

    public View getContentView() {
        // Inflation and wiring happen only once. Later calls return the same view, so the listener
        // and adapter are never attached twice.
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.top_view_pager, null, false);

            viewPager = (ViewPager) contentView.findViewById(R.id.top_view_pager);
            flipperBar = (PagerFlipperBar) contentView.findViewById(R.id.flipper_bar);
            flipperBar.setSize(context.getResources().getDimensionPixelSize(R.dimen.view_pager_flipper_radius), context.getResources().getDimensionPixelSize(R.dimen.content_margin));
            flipperBar.setPointColor(context.getResources().getColor(R.color.black_black_small), context.getResources().getColor(R.color.grey));
            infoView = (TextView) contentView.findViewById(R.id.info_view);

            // The pager reports page changes to this object, which moves the flipper bar's
            // indicator in onPageSelected.
            viewPager.addOnPageChangeListener(this);
            adapter = new TopAdapter();
            viewPager.setAdapter(adapter);
        }
        return contentView;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        flipperBar.setIndex(position);
    }

    public void redraw() {
        adapter.notifyDataSetChanged();
    }

    public void setInformation(String string) {
        infoView.setVisibility(View.VISIBLE);
        infoView.setText(string);
    }

    public void setData(List<String> paths) {
        viewPager.setVisibility(View.VISIBLE);
        adapter.items.clear();
        adapter.items.addAll(paths);
        // holders is sized to the new item count before notifyDataSetChanged, so instantiateItem
        // can index every new position.
        adapter.holders = new TopHolder[adapter.items.size()];
        adapter.notifyDataSetChanged();

        viewPager.setCurrentItem(0);

        // The dot indicator appears only for two or more pages and restarts at index 0 to match
        // setCurrentItem(0). A single page or an empty list hides it.
        if (adapter.getCount() > 1) {
            flipperBar.setVisibility(View.VISIBLE);
            flipperBar.reset(adapter.getCount(), 0);
        } else {
            flipperBar.setVisibility(View.GONE);
        }
    }

    private class TopHolder {
        View mItemView;
        private ImageView mImageView;
        private ImageView enterPlay;
        public String path = "";
        private ThumbLoader loader;

        TopHolder(String path) {
            this.path = path;
        }

        public void initView() {
            mItemView = LayoutInflater.from(context).inflate(R.layout.forum_top_view, null, false);
            mImageView = (ImageView) mItemView.findViewById(R.id.top_image_view);
            enterPlay = (ImageView) mItemView.findViewById(R.id.enter_play);
            mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the page plays the video when the play button is showing or the
                    // image tag is empty. Otherwise it opens the large image for the tagged path.
                    // The tags set in bindData carry the path each branch opens.
                    if (enterPlay.getVisibility() == View.VISIBLE || TextUtils.isEmpty(mImageView.getTag().toString())) {
                        if (!TextUtils.isEmpty(enterPlay.getTag().toString())) {
                            ContainerActivity.go(context, ContainerActivity.TYPE_VIDEO, enterPlay.getTag().toString());
                        }
                    } else {
                        ContainerActivity.go(context, ContainerActivity.TYPE_LARGE_IMAGE, mImageView.getTag().toString());
                    }
                }
            });
            enterPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(enterPlay.getTag().toString())) {
                        ContainerActivity.go(context, ContainerActivity.TYPE_VIDEO, enterPlay.getTag().toString());
                    }
                }
            });
        }

        public void bindData() {
            if (!TextUtils.isEmpty(path)) {
                // Paths ending in .vod or .mp4 are treated as videos, and every other non-empty
                // path as an image. An empty path leaves the page blank.
                if (path.endsWith(".vod") || path.endsWith(".mp4")) {
                    enterPlay.setVisibility(View.VISIBLE);
                    // Any earlier loader is told to stop first, so its frame is never posted to
                    // this holder's image.
                    if (loader != null) {
                        loader.triggerStop();
                        loader = null;
                    }
                    loader = new ThumbLoader(path);
                    enterPlay.setTag(path);
                    loader.load();
                } else {
                    mImageView.setTag(path);
                    enterPlay.setVisibility(View.GONE);
                    Picasso picasso = Picasso.with(context);
                    RequestCreator creator;
                    // Remote URLs are loaded directly. Anything else is either a numeric stream
                    // entry id or a local file path.
                    if (path.startsWith("http://") || path.startsWith("https://")) {

                        creator = picasso.load(path);
                    } else if (Util.validateNumber(path)) {
                        // a numeric path is the id of a locally stored stream entry
                        StreamEntry stream = StreamEntry.load(StreamEntry.class, Long.parseLong(path));
                        // If no stream entry exists for the id, the number itself is tried as a
                        // file path.
                        creator = picasso.load(new File(stream != null ? stream.path : path));
                    } else {
                        creator = picasso.load(new File(path));
                    }
                    // A failed load shows the action_blue color in place of the image.
                    creator.error(R.color.action_blue);
                    creator.into(mImageView);
                }
            }
        }

        /**
         * The Handler is created without a looper argument, so it uses the looper of the thread
         * that creates the holder. That is the main thread in instantiateItem, so handleMessage
         * sets the bitmap on the UI thread.
         */
        private Handler uiHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Bitmap bmp = (Bitmap) msg.obj;
                mImageView.setImageBitmap(bmp);
            }
        };

        private class ThumbLoader extends Thread {

            private boolean running = true;
            private MediaMetadataRetriever retriever;
            private final String videoUrl;
            String mPath;

            ThumbLoader(String videoUrl) {
                this.videoUrl = videoUrl;
            }

            @SneakyThrows
            @Override
            public void run() {
                // On the worker thread, the retriever opens the signed URL with empty headers and
                // takes a frame at getFrameAtTime's default time. Any failure leaves bitmap null,
                // and nothing is shown.
                retriever = new MediaMetadataRetriever();
                String finalUrl = TransferMgr.signUrl(videoUrl);
                Bitmap bitmap = null;
                try {
                    retriever.setDataSource(finalUrl, new HashMap<String, String>());
                    bitmap = retriever.getFrameAtTime();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // triggerStop can also release this retriever, so a RuntimeException from
                        // a second release is ignored.
                        retriever.release();
                    } catch (RuntimeException ignored) {
                    }
                }

                if (bitmap != null) {
                    // The frame is saved to the path chosen in load, so a later bind for the same
                    // video reads it from disk. It is saved even after a stop, but it is posted to
                    // the image only while running is true.
                    FileUtil.saveBitmap(bitmap, new File(mPath));
                    if (running) {
                        Message msg = uiHandler.obtainMessage(0, bitmap);
                        uiHandler.sendMessage(msg);
                    }
                }
                loader = null;
            }

            @SneakyThrows
            private void triggerStop() {
                // Clearing running keeps a finished frame from being posted to this holder's
                // image.
                running = false;
                if (retriever != null) {
                    retriever.release();
                }
            }

            private void load() {
                String videoName = Util.parseFileName(videoUrl);
                File dir = FileUtil.getDirectory("video");
                // The cache file name is the URL's parsed file name plus .thumb, so videos whose
                // URLs parse to the same name share one thumbnail.
                File image = new File(dir, videoName + ".thumb");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // When a cached thumbnail exists, Picasso shows it and no thread starts. Otherwise
                // mPath is set before start, so run knows where to save the frame.
                if (image.exists()) {
                    Picasso.with(context).load(image).into(mImageView);
                } else {
                    mPath = image.getAbsolutePath();
                    start();
                    loader = this;
                }
            }
        }
    }
}
