/*
 * Shows a video comment row: the sender's face, name, relative time, and a thumbnail that opens
 * the video on tap. Each bind stops the earlier ThumbLoader and starts a new one. The loader shows
 * a cached .thumb file through Picasso when one exists. Otherwise a background thread grabs a
 * frame with MediaMetadataRetriever, saves it to that file and posts the bitmap to uiHandler. The
 * holder and its thread share the loader field: the thread clears it when done, and setting
 * running to false stops a replaced loader from posting its frame.
 */
package com.garmeren.android.view.item;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;

public class ItemVideoCommentViewHolder extends BaseViewHolder<Comment> {

    public Comment comment;
    public ImageView senderHeadView;
    public TextView senderNameView;
    public TextView sendTimeView;

    public ImageView imageView;
    public ImageView playMask;
    private ThumbLoader loader;

    /**
     * A Handler made with no Looper argument uses the looper of the thread that builds the holder.
     * It carries the bitmap from the loader thread to imageView.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Bitmap bitmap = (Bitmap) message.obj;
            imageView.setImageBitmap(bitmap);
        }
    };

    public ItemVideoCommentViewHolder(View itemView) {
        super(itemView);
        senderHeadView = (ImageView) itemView.findViewById(R.id.sender_head_view);
        senderNameView = (TextView) itemView.findViewById(R.id.sender_name_view);
        sendTimeView = (TextView) itemView.findViewById(R.id.send_time_view);
        playMask = (ImageView) itemView.findViewById(R.id.image_mask_view);
        imageView = (ImageView) itemView.findViewById(R.id.image_content_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(mActivity, ContainerActivity.TYPE_VIDEO, comment.PageUrl);
            }
        });
    }

    @Override
    public void bindData(Comment data) {
        comment = data;
        String shortname = Util.getShortName(data.m_FirstName, data.m_LastName);
        FaceLoader.load(senderHeadView.getContext(), Math.abs(data.AccountID), shortname, Util.getBackgroundColor(Math.abs(data.AccountID)), senderHeadView.getLayoutParams().width, senderHeadView);
        sendTimeView.setText(DateUtil.getDateTimeAgo24(sendTimeView.getContext(), data.CreateTime));
        senderNameView.setText(data.getAccountName());
        // Fixes the image to the tile size before loading, because both Picasso's resize and the
        // layout read these params.
        imageView.getLayoutParams().width = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
        imageView.getLayoutParams().height = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);
        // Stopping the old loader keeps a recycled row from showing an older comment's frame after
        // this bind.
        if(loader != null) {
            loader.triggerStop();
            loader = null;
        }
        loader = new ThumbLoader();
        loader.load();
    }

    @Override
    public void setTileWidth(int w) {

    }

    /**
     * item captures comment when the loader is created, so the thread keeps working on that
     * comment even if the holder is rebound.
     */
    class ThumbLoader extends Thread {
        public MediaMetadataRetriever retriever;
        private final Comment item = comment;
        public String path;
        public boolean running = true;

        @Override
        public void run() {
            try {
                retriever = new MediaMetadataRetriever();
                String videoUrl = TransferMgr.signUrl(item.PageUrl);

                Bitmap bmp = null;
                try {
                    // Passes an empty header map. Any runtime failure while opening the source or
                    // grabbing a frame is printed and leaves bmp null.
                    retriever.setDataSource(videoUrl, new HashMap<String, String>());
                    bmp = retriever.getFrameAtTime();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Release errors are swallowed here so they cannot replace the result of
                        // the frame grab.
                        retriever.release();
                    } catch (RuntimeException e) {
                    }
                }
                if (bmp != null) {
                    // The file is written even after a stop, so a later bind for the same video
                    // finds the .thumb and skips decoding.
                    FileUtil.saveBitmap(bmp, new File(path));
                    if (running) {
                        Message msg = uiHandler.obtainMessage(0, bmp);
                        uiHandler.sendMessage(msg);
                    }
                }
                // Clears the shared field only when no newer loader has replaced this one.
                if (loader == this) {
                    loader = null;
                }
            } catch (Throwable t) {
                throw rethrowUnchecked(t);
            }
        }

        public void triggerStop () {
            try {
                running = false;
                // retriever stays null until run() begins; stopping before that only clears the
                // running flag.
                if(retriever != null) {
                    retriever.release();
                }
            } catch (Throwable t) {
                throw rethrowUnchecked(t);
            }
        }

        public void load () {
            // The thumbnail is named after the file name parsed from PageUrl plus .thumb, in the
            // video directory, which is created when absent.
            String name = Util.parseFileName(comment.PageUrl);
            File dir = FileUtil.getDirectory("video");
            File thumbnail = new File(dir, name + ".thumb");
            if(!dir.exists()) {
                dir.mkdirs();
            }
            if(thumbnail.exists()) {
                // On a cache hit the thread is never started, and the loader field keeps this
                // unstarted instance.
                Picasso.with(itemView.getContext()).load(thumbnail).resize(imageView.getLayoutParams().width, imageView.getLayoutParams().height).centerCrop().into(imageView);
            } else {
                // path must be set before start(), because run() writes the bitmap to it.
                path = thumbnail.getAbsolutePath();
                start();
                loader = this;
            }
        }

        // Lets checked exceptions (e.g. from release()) pass through unchanged
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // The cast is erased at run time, so the original throwable is thrown as is. The
            // RuntimeException return type only lets callers write throw.
            throw (T) thrown;
        }
    }
}
