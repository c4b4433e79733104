/*
 * Shows one job entry in a list: the poster's avatar, name and distance, a title, a rich-text
 * description, a price or bid label, an image or video thumbnail, a reverse-geocoded address and,
 * for finished jobs, a star rating with the review comment. bindData copies fields out of a Chat
 * entry into the holder and then fills each view. The click handlers set up in the constructor
 * read the entry and the video URL at click time. Review text and address arrive off the UI thread
 * and are posted back with runOnUiThread. Video thumbnails come from a ThumbLoader thread that
 * caches a frame on disk and returns it through uiHandler; the holder keeps a reference to one
 * loader at a time.
 */
package com.garmeren.module.job;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class ItemJobViewHolder extends BaseViewHolder<Entry> {
    public Entry entry;
    private final ImageView userIcon;
    private final TextView userName;
    private final ImageView enterPlay;
    private final TextView userAddress;
    private final TextView jobDetailTitle;
    private final TextView jobAddress;
    private TextView mJobTitleView;
    private TextView messageContentView;
    private ImageView mJobHeadView;
    private TextView mJobPrice;
    /**
     * Assigned only from a Chat page URL ending in .vod or .mp4. It is read by the play button, by
     * the thumbnail loader, and by bindData when choosing whether to show the play button and the
     * image area.
     */
    private String videoUrl;
    private final RelativeLayout imageContainerView;
    private final MaterialRatingBar jobScore;

    private final LinearLayout reviewLayout;
    private final TextView reviewDetailMsg;
    private final View viewLine;
    private String m_firstName;
    private String m_lastName;
    /**
     * Star rating for finished jobs, taken from the chat's PhotoID field.
     */
    private Integer mRating;
    private Integer mSubType;

    public ItemJobViewHolder(View itemView) {
        super(itemView);
        messageContentView = (TextView) itemView.findViewById(R.id.job_detail_msg);
        mJobTitleView = (TextView) itemView.findViewById(R.id.job_title_view);
        mJobHeadView = (ImageView) itemView.findViewById(R.id.job_head_view);
        mJobPrice = (TextView) itemView.findViewById(R.id.job_price);

        userIcon = (ImageView) itemView.findViewById(R.id.icon);
        userName = (TextView) itemView.findViewById(R.id.user_name);
        enterPlay = (ImageView) itemView.findViewById(R.id.enter_play);
        userAddress = (TextView) itemView.findViewById(R.id.user_location);
        jobDetailTitle = (TextView) itemView.findViewById(R.id.job_detail_title);
        jobAddress = (TextView) itemView.findViewById(R.id.job_address);
        imageContainerView = (RelativeLayout) itemView.findViewById(R.id.image_container_view);
        reviewLayout = (LinearLayout) itemView.findViewById(R.id.review_layout);
        reviewDetailMsg = (TextView) itemView.findViewById(R.id.review_detail_msg);
        jobScore = (MaterialRatingBar) itemView.findViewById(R.id.job_score);
        viewLine = itemView.findViewById(R.id.view_line);
        mJobHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Chat entries carry an image. The full-size view receives the signed form of
                // the file URL.
                if (entry instanceof Chat) {
                    Chat chat = (Chat) entry;
                    if (!TextUtils.isEmpty(chat.FileUrl)) {
                        ContainerActivity.go(mActivity, ContainerActivity.TYPE_LARGE_IMAGE, TransferMgr.signUrl(chat.FileUrl));
                    }
                }
            }
        });

        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goProfile(v.getContext(), Math.abs(entry.getAccountId()));
            }
        });
        enterPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(videoUrl)){
                    ContainerActivity.go(mActivity, ContainerActivity.TYPE_VIDEO, videoUrl);
                }

            }
        });
        jobAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map prompt is skipped while the address label still reads the unknown-place
                // string, which bindData shows for invalid coordinates and failed lookups.
                if (!jobAddress.getText().equals(mActivity.getString(R.string.unknow_planet))
                        && entry != null){
                    AlertDialog mDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.tips)
                            .setMessage(R.string.map_app).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Builds a geo URI from the entry's raw coordinates, so lat
                                    // 48.1 and lng 11.5 give geo:48.1,11.5, and leaves the choice
                                    // of map app to the system.
                                    Uri uri = Uri.parse("geo:" + entry.getLat() + "," + entry.getLng() );
                                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                    mActivity.startActivity(it);
                                    dialog.dismiss();
                                }
                            }).create();
                    mDialog.setCanceledOnTouchOutside(true);
                    mDialog.show();
                }
            }
        });
    }

    @Override
    public void bindData(Entry data) {
        entry = data;
        String title = null;
        // An entry that is not a Chat keeps its class name as the message, so the detail section
        // still shows text for it.
        String message = data.getClass().getName();
        String file = null;
        Integer cash = null;

        if (data instanceof Chat) {
            Chat chat = (Chat) data;
            title = chat.Title;
            message = chat.Message;
            file = chat.FileUrl;
            cash = chat.CashPoints;
            // Only page URLs ending in .vod or .mp4 count as videos.
            if (!TextUtils.isEmpty(chat.PageUrl) && (chat.PageUrl.endsWith(".vod") || chat.PageUrl.endsWith(".mp4"))){
                videoUrl = chat.PageUrl;
            }
            m_firstName = chat.m_FirstName;
            m_lastName = chat.m_LastName;
            mRating = chat.PhotoID;
            mSubType = chat.SubType;


        }
        // Finished jobs show the review section, with a rating bar and the text of the job-over
        // comment fetched from the server.
        if (mSubType == Chat.SUBTYPE_JOB_FINISH){
            reviewLayout.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
            // Ratings outside 0..5 fall back to 2.5. For example, a PhotoID of 7 shows two and a
            // half stars, while 4 shows four.
            jobScore.setRating((mRating >= 0 && mRating <= 5) ? mRating : 2.5f);
            // Requests the chat-type comments for this entry. The callback runs off the UI thread,
            // so the view update is posted back.
            CommentProxy.getInstance().getList(entry.getFollowingId(), entry.getId(), Comment.TYPE_CHAT, null, true, null,null, new CommentListCallback() {
                @Override
                public void callback(final List<Comment> data) {
                    if (ret == 1 && data.size() > 0){
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < data.size(); i++){
                                    // The first comment of the job-over type wins. If none
                                    // matches, the review text is left as it was.
                                    if (data.get(i).CommentType == Comment.COMMENTTYPE_JOB_OVRER_COMMENT){
                                        reviewDetailMsg.setText(data.get(i).Message);
                                        break;
                                    }
                                }
                            }
                        });
                    }
                }
            });
        } else {
            reviewLayout.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        }
        enterPlay.setVisibility(TextUtils.isEmpty(videoUrl) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(title)) {
            mJobTitleView.setText(title);
            mJobTitleView.setVisibility(View.VISIBLE);
        } else {
            mJobTitleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(message)) {
            Util.setRichText(messageContentView, message);
            messageContentView.setVisibility(View.VISIBLE);
            jobDetailTitle.setVisibility(View.VISIBLE);
        } else {
            messageContentView.setVisibility(View.GONE);
            jobDetailTitle.setVisibility(View.GONE);
        }

        // Cash is stored in hundredths, so 1250 becomes 12.5 and formats as 12.50. The .00 pattern
        // requires no integer digit, so 50 gives .50. A zero or null amount shows the bid label
        // instead.
        if (cash != null && cash > 0){
            float cashFloat = (float)cash / 100;
            DecimalFormat decimalFormat = new DecimalFormat(".00");
            String b = decimalFormat.format(cashFloat);
            mJobPrice.setText(mActivity.getString(R.string.estimated_price) + " " + b);
        } else {
            mJobPrice.setText(mActivity.getString(R.string.bid));
        }

        if (!TextUtils.isEmpty(file)) {
            RequestCreator creator;
            Picasso picasso = Picasso.with(mJobHeadView.getContext());
            // Remote files load through a signed URL. A purely numeric value is taken as a
            // StreamEntry id whose stored path is used, falling back to the value itself when no
            // row is found. Anything else is treated as a local path.
            if (file.startsWith("http://") || file.startsWith("https://")) {
                creator = picasso.load(TransferMgr.signUrl(file));
            } else if (Util.validateNumber(file)) {
                StreamEntry stream = StreamEntry.load(StreamEntry.class, Long.parseLong(file));
                creator = picasso.load(new File(stream != null ? stream.path : file));
            } else {
                creator = picasso.load(new File(file));
            }
            // A failed load shows the placeholder picture.
            creator.error(R.mipmap.photolib_white);
            creator.into(mJobHeadView);
            imageContainerView.setVisibility(View.VISIBLE);
        } else {
            // Without a file, the image area appears only for a video, and a frame taken from that
            // video becomes the picture.
            if (TextUtils.isEmpty(videoUrl)){
                imageContainerView.setVisibility(View.GONE);
            } else {
                imageContainerView.setVisibility(View.VISIBLE);
                // A loader still running from an earlier bind is told to stop, so its frame is not
                // posted onto this row.
                if (loader != null){
                    loader.triggerStop();
                    loader = null;
                }
                loader = new ThumbLoader();
                loader.load();
            }
        }

        userName.setText(data.getAccountName());
        FaceLoader.load(userIcon.getContext(), Math.abs(data.getAccountId()), Util.getShortName(m_firstName, m_lastName), Util.getBackgroundColor(data.getAccountId()),
                userIcon.getLayoutParams().width, userIcon);

        if (Util.validateLocation(data.getLat(), data.getLng())) {
            // The distance is measured from the position held in the app configuration to the
            // entry's coordinates.
            Double dist = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, data.getLat(), data.getLng());
            userAddress.setText(Util.convertDistance(mActivity, dist));
        } else {
            userAddress.setText(mActivity.getString(R.string.unknow_planet));
        }
        if (Util.validateLocation(data.getLat(), data.getLng())) {
            GeocoderProxy geocoderProxy = new GeocoderProxy(mActivity);
            // The lookup answers on another thread. A failure or an empty address shows the
            // unknown-place string, which also turns off the map prompt.
            geocoderProxy.searchAddressByGeo(data.getLat(), data.getLng(), new SearchAddressCallback() {
                @Override
                public void callback(final boolean b, final GpsLocation location) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (b){
                                jobAddress.setText(TextUtils.isEmpty(location.address) ? mActivity.getString(R.string.unknow_planet) : location.address);
                            } else {
                                jobAddress.setText(mActivity.getString(R.string.unknow_planet));
                            }

                        }
                    });
                }
            });
        } else{
            jobAddress.setText(mActivity.getString(R.string.unknow_planet));
        }

    }

    @Override
    public void setTileWidth(int w) {

    }

    /**
     * Fetches a frame of the video on a background thread, caches it to disk and hands it to the
     * UI thread through uiHandler.
     */
    private class ThumbLoader extends Thread {
        public String path;
        /**
         * Cleared by triggerStop. A stopped loader still saves its frame but no longer posts it.
         */
        public boolean running = true;
        MediaMetadataRetriever retriever;

        @Override
        public void run() {
            retriever = new MediaMetadataRetriever();
            String url = TransferMgr.signUrl(videoUrl);
            Bitmap bitmap = null;
            try {
                // Reads the remote video through its signed URL with no extra headers. Calling
                // getFrameAtTime without a time returns a representative frame chosen by the
                // platform.
                retriever.setDataSource(url, new HashMap<String, String>());
                bitmap = retriever.getFrameAtTime();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Release errors are ignored, since triggerStop may already have released the
                // retriever.
                try {
                    retriever.release();
                } catch (Exception ex) {
                }
            }
            if (bitmap != null) {
                // The frame is written to the .thumb file chosen in load, so a later bind of the
                // same video reads it from disk instead of starting a thread.
                FileUtil.saveBitmap(bitmap, new File(path));
                if (running) {
                    Message msg = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(msg);
                }
            }
            // Clears the holder's reference when finished, whether or not a frame was obtained.
            loader = null;
        }

        void triggerStop() {
            running = false;
            // The retriever is null until run creates it, so a stop before then only clears the
            // flag.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ex) {
                }
            }
        }

        public void load() {
            // The cache file is named from the video URL's file name plus .thumb, inside the video
            // directory, which is created if absent.
            String fileName = Util.parseFileName(videoUrl);
            File dir = FileUtil.getDirectory("video");
            File file = new File(dir, fileName + ".thumb");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // A cached thumbnail is shown directly and no thread starts. Otherwise the path is
            // recorded before start so that run can save the frame there.
            if (file.exists()) {
                Picasso.with(itemView.getContext()).load(file).into(mJobHeadView);
            } else {
                path = file.getAbsolutePath();
                start();
                loader = this;
            }
        }
    }
    /**
     * Runs on the looper of the thread that built the holder and puts the bitmap sent by a loader
     * into the job image view.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bitmap bitmap = (Bitmap) msg.obj;
            mJobHeadView.setImageBitmap(bitmap);
        }
    };
    private ThumbLoader loader;
}
