/*
 * Binds one market post (a Chat) into a list row: title, rich-text message, a photo or a video
 * thumbnail, the poster's avatar and distance, a comment count, a price, and an event header
 * fetched asynchronously. The constructor runs once per row and wires click listeners and an
 * optional map preview. bindData runs for each item and stores the item and its video link in
 * fields. Because of that, every listener and the map callback act on whatever was bound last.
 * Video thumbnails come from a background ThumbLoader thread, which caches them on disk and hands
 * the bitmap to the main thread through uiHandler.
 */
package com.garmeren.module.market;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

/**
 * Views are looked up once here and reused when the row is rebound. Listeners read the chat,
 * videoUrl and mEvent fields when clicked instead of capturing values at construction.
 */
public class ItemMarketViewHolder extends BaseViewHolder<Chat> {

    private final MapController mMapController;
    private final LinearLayout eventItem;
    public TextView messageContentView,msgTitleView;
    public ImageView imageContentView;
    public Chat chat;
    private ThumbLoader loader;
    private String videoUrl;
    /**
     * Carries a finished thumbnail from the ThumbLoader thread to the view. msg.obj is the Bitmap,
     * and the what code is ignored. The no-argument Handler binds to the looper of the thread that
     * builds the holder.
     */
    private final Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            final Bitmap bitmap = (Bitmap) msg.obj;
            imageContentView.setImageBitmap(bitmap);
        }
    };
    private final ImageView enterPlay;
    private final RelativeLayout imageContainerView;
    private final TextView userName,userLocation,eventName,viewerCountView,tvPriceView;
    private final RoundedImageView userIcon,eventIcon;
    private final FrameLayout mapContainer;
    /**
     * Set only inside the asynchronous event lookup in bindData. Until that callback runs, it
     * still holds the previous item's event, or null.
     */
    private Event mEvent;

    public ItemMarketViewHolder(View itemView, Bundle saveInstanceState) {
        super(itemView);
        messageContentView = (TextView) itemView.findViewById(R.id.description_view);
        msgTitleView = (TextView) itemView.findViewById(R.id.msg_title_view);
        tvPriceView = (TextView) itemView.findViewById(R.id.tv_price_view);
        viewerCountView = (TextView) itemView.findViewById(R.id.viewer_count_view);
        mapContainer = (FrameLayout) itemView.findViewById(R.id.item_map_container);
        imageContentView = (ImageView) itemView.findViewById(R.id.theme_image_view);
        eventIcon = (RoundedImageView) itemView.findViewById(R.id.event_icon);
        eventName = (TextView) itemView.findViewById(R.id.text);
        userName = (TextView) itemView.findViewById(R.id.user_name);
        userLocation = (TextView) itemView.findViewById(R.id.user_location);
        imageContainerView = (RelativeLayout) itemView.findViewById(R.id.image_container_view);
        final View mapItem = itemView.findViewById(R.id.map_item);
        userIcon = (RoundedImageView) itemView.findViewById(R.id.icon);
        eventItem = (LinearLayout) itemView.findViewById(R.id.event_item);


        enterPlay = (ImageView) itemView.findViewById(R.id.enter_play);

        imageContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the large-image screen with the signed FileUrl, and does nothing when the
                // bound item has no file.
                if(!TextUtils.isEmpty(chat.FileUrl)) {
                    ContainerActivity.go(imageContentView.getContext(), ContainerActivity.TYPE_LARGE_IMAGE, TransferMgr.signUrl(chat.FileUrl));
                }
            }
        });

        eventItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goEvent(mActivity,mEvent);
            }
        });

        enterPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!TextUtils.isEmpty(videoUrl)) {
                    ContainerActivity.go(mActivity, ContainerActivity.TYPE_VIDEO, videoUrl);
                }
            }
        });

        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the absolute account id, as the avatar lookup in bindData does, so a
                // negative id still maps to a profile.
                ActivityHelper.goProfile(v.getContext(),Math.abs(chat.getAccountId()));
            }
        });

        // generateController may return null. Then no map view is added, no geo listener is set,
        // and the map row keeps its layout visibility.
        mMapController = MapProxy.generateController(itemView.getContext());
        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {

                @Override
                public void onLocationChanged(double lat, double lng, double radius) {

                }

                @Override
                public void onLocationChanged(List<MapPoint> pointList) {
                }

                @Override
                public void onInitComplete() {
                    // Map initialisation can finish before any item is bound; with no chat yet,
                    // nothing is shown or placed.
                    if (chat != null) {
                        MapPoint point = getMapPoint();

                        // Zero on either axis counts as no location. For example, lat 0 with lng
                        // 12.5 hides the map just as 0,0 does.
                        if (point.lat != 0 && point.lng != 0) {
                            mapContainer.setVisibility(View.VISIBLE);
                            mapItem.setVisibility(View.VISIBLE);
                        } else {
                            mapContainer.setVisibility(View.GONE);
                            mapItem.setVisibility(View.GONE);
                        }

                        mMapController.setPoint(point);
                    }
                }

                @Override
                public void callback(MapPoint point) {
                }

                @Override
                public void callback(List<MapPoint> pointList) {
                }
            });

            mapContainer.addView(mMapController.getMapView(itemView.getContext(), saveInstanceState));

            mapItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(chat != null) {
                        final AlertDialog mDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.tips).setMessage(R.string.map_app)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Builds a URI such as geo:37.5,-122.1 from the item bound
                                        // at click time, so any installed map app can handle
                                        // ACTION_VIEW.
                                        Uri mUri = Uri.parse("geo:" + chat.getLat() + "," +
                                                chat.getLng());
                                        Intent it = new Intent(Intent.ACTION_VIEW, mUri);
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
    }

    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void bindData(Chat data) {
        // Assigned first because the listeners, the map callback and ThumbLoader all read this
        // field.
        chat = data;

        if (!TextUtils.isEmpty(chat.Title)) {
            msgTitleView.setText(chat.Title);
            msgTitleView.setVisibility(View.VISIBLE);
        } else {
            msgTitleView.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(chat.Message)) {
            Util.setRichText(messageContentView,chat.Message);
            messageContentView.setVisibility(View.VISIBLE);
        } else {
            messageContentView.setVisibility(View.GONE);
        }

        // Only a PageUrl ending in .vod or .mp4 counts as a video. Any other link leaves videoUrl
        // null, which hides the play button and changes the image branch below.
        if(!TextUtils.isEmpty(chat.PageUrl) && (chat.PageUrl.endsWith(".vod") || chat.PageUrl.endsWith(".mp4"))) {
            videoUrl = chat.PageUrl;
        } else {
            videoUrl = null;
        }

        enterPlay.setVisibility(TextUtils.isEmpty(videoUrl) ? View.GONE : View.VISIBLE);

        // A FileUrl takes priority even when a video exists; the video thumbnail is used only when
        // FileUrl is empty.
        if (!TextUtils.isEmpty(chat.FileUrl)) {
            Picasso picasso = Picasso.with(imageContentView.getContext());
            final RequestCreator creator;

            // Anything without an http or https prefix is treated as local.
            if (!chat.FileUrl.startsWith("http://") && !chat.FileUrl.startsWith("https://")) {
                // A numeric FileUrl refers to a locally stored stream entry
                if (Util.validateNumber(chat.FileUrl)) {
                    final StreamEntry stream = StreamEntry.load(StreamEntry.class, Long.parseLong(chat.FileUrl));
                    // When no stream entry exists for that id, the raw number is used as the file
                    // path; a failed load shows the error drawable set below.
                    creator = picasso.load(new File(stream != null ? stream.path : chat.FileUrl));
                } else {
                    creator = picasso.load(new File(chat.FileUrl));
                }
            } else {
                // Remote URLs are signed by TransferMgr before Picasso fetches them.
                creator = picasso.load(TransferMgr.signUrl(chat.FileUrl));
            }
            creator.error(R.mipmap.photolib_white);
            creator.into(imageContentView);
            imageContainerView.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(videoUrl)) {
            imageContainerView.setVisibility(View.GONE);
        } else {
            imageContainerView.setVisibility(View.VISIBLE);
            // Stops a thumbnail job left over from a previously bound item so its frame is not
            // posted into this row.
            if (loader != null) {
                loader.triggerStop();
                loader = null;
            }
            loader = new ThumbLoader();
            loader.load();
        }
        userName.setText(data.getAccountName());

        // The avatar is the poster's face, drawn from initials with a color derived from AccountID
        // when there is none; PageUrl is the item's link or video, not a photo of the poster.
        FaceLoader.load(userIcon.getContext(), Math.abs(data.AccountID), Util.getShortName(data.m_FirstName, data.m_LastName),
                Util.getBackgroundColor(data.AccountID), userIcon.getLayoutParams().width, userIcon);


        // Distance runs from the location held in AppConfiguration to the item's Lat/Log and is
        // formatted by convertDistance; an invalid item location shows the unknown-place string.
        if(Util.validateLocation(data.Lat,data.Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng,chat.Lat,chat.Log);
            userLocation.setText(Util.convertDistance(mActivity,distance));
        } else {
            userLocation.setText(mActivity.getString(R.string.unknow_planet));
        }

        // For a count of 5 the label is 5 followed by the people_watched text; a count of 0 gives
        // an empty label.
        String cm = (chat.CommentCount > 0 && chat.CommentCount.toString() != null)?
                chat.CommentCount + itemView.getContext().getString(R.string.people_watched):"";
        viewerCountView.setText(cm);

        if(chat.CashPoints != null && chat.CashPoints > 0) {
            // CashPoints are stored in cents
            float f = chat.CashPoints / 100f;
            // The ".00" pattern gives two decimals with no forced leading zero. For example, 1999
            // gives $19.99 and 50 gives $.50.
            DecimalFormat decimalFormat = new DecimalFormat(".00");
            String p = decimalFormat.format(f);
            tvPriceView.setText("$"+p);
        }

        // The result is handled inside runOnUiThread so views are touched on the main thread
        // whichever thread delivers the callback.
        EventProxy.getInstance().getEvent(data.getFollowingId(), true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEvent = event;
                        if(event != null) {
                            if(!TextUtils.isEmpty(event.HostPhotoUrl)) {
                                Picasso.with(mActivity).load(event.HostPhotoUrl).resize(eventIcon.getLayoutParams().width,eventIcon.getLayoutParams().width).centerCrop().into(eventIcon);
                            }
                            eventName.setText(event.DeviceName);
                        } else {
                            // A null event shows a short message and then finishes the hosting
                            // activity.
                            Snackbar.make(msgTitleView, R.string.null_message, Snackbar.LENGTH_SHORT).show();
                            mActivity.finish();
                        }
                    }
                });
            }
        });

    }

    // Grabs a frame of the video as a thumbnail and caches it on disk
    private class ThumbLoader extends Thread {
        /**
         * Created inside run, so it stays null until the thread has started.
         */
        private MediaMetadataRetriever retriever;
        /**
         * Cleared by triggerStop and checked only after the frame grab, so a stopped job still
         * writes the cache file but posts nothing.
         */
        private boolean running = true;
        /**
         * Absolute path of the cache file; load sets it before calling start.
         */
        private String path;

        @Override
        public void run() {

            retriever = new MediaMetadataRetriever();
            // Reads the outer videoUrl when the thread runs, not when the loader was created.
            String signedUrl = TransferMgr.signUrl(videoUrl);
            Bitmap bitmap = null;
            try {
                // With a URL string and an empty header map, the retriever reads the remote video;
                // getFrameAtTime with no argument returns a frame of its own choosing.
                retriever.setDataSource(signedUrl, new HashMap<String, String>());
                bitmap = retriever.getFrameAtTime();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // Released in finally so the native retriever is freed after both success and
                    // failure; errors during release are swallowed.
                    retriever.release();
                } catch (Exception ex) {
                    // Ignore failures while cleaning up.
                }
            }
            if (bitmap != null) {
                FileUtil.saveBitmap(bitmap, new File(path));
                if (running) {
                    Message msg = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(msg);
                }
            }
            // Clears the outer reference once the job ends, whether or not a frame was found.
            loader = null;
        }

        /**
         * Called from the main thread to abandon the job. It blocks the post and releases the
         * retriever if run has already created it.
         */
        private void triggerStop() {
            running = false;
            if (retriever != null)
                try {
                    retriever.release();
                } catch (Exception ex) {
                }
        }

        private void load() {
            // The cache key is the file name parsed from the video URL plus ".thumb", stored in
            // the "video" directory.
            final String fileName = Util.parseFileName(videoUrl);

            File folder = FileUtil.getDirectory("video");
            File file = new File(folder, fileName + ".thumb");
            // Creates the directory so saveBitmap has a place to write.
            if (!folder.exists()) {
                folder.mkdirs();
            }

            // A cached thumbnail is loaded straight through Picasso with no thread; otherwise the
            // thread is started to extract and save one.
            if (file.exists()) {
                Picasso.with(itemView.getContext()).load(file).into(imageContentView);
            } else {
                path = file.getAbsolutePath();
                start();
                loader = this;
            }
        }
    }

    private MapPoint getMapPoint() {
        // Builds the map marker from the bound chat. The radius is fixed at 0, and lat/lng of 0
        // are treated by onInitComplete as having no location.
        final MapPoint point = new MapPoint();
        point.id = chat.ID;

        point.lat = chat.getLat();

        point.lng = chat.getLng();

        point.radius = 0.0;

        point.title = chat.Title;
        point.descripteion = chat.getContent();

        point.type = chat.getItemType();

        return point;
    }
}
