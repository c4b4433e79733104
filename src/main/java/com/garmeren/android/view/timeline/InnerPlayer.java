/*
 * Plays queued comments one at a time as an overlay inside a given RelativeLayout. Each comment's
 * PageUrl is shown either as an image for eight seconds or as a video until it ends or fails, with
 * a PathView running alongside for the same time. addToQueue enqueues a comment and calls
 * triggerPlay, which starts an InnerView only when none is active. When an item finishes,
 * disappear slides it away, clears instance and calls triggerPlay again, so the queue drains in
 * order. The instance field is the shared marker of whether something is playing, and stopCurrent
 * and dispose clear it.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.garmeren.android.R;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PathView;
import com.squareup.picasso.Picasso;

import java.util.concurrent.ConcurrentLinkedQueue;

public class InnerPlayer {

    private Activity mActivity;
    private RelativeLayout mContainerLayout;

    // A thread-safe Queue for holding comments that need to be play.
    public ConcurrentLinkedQueue<Comment> mQueue = new ConcurrentLinkedQueue<>();

    // Schedules the delayed hiding of image items
    private Handler uiHandler;

    /**
     * The item on screen, or null when idle; triggerPlay starts a new item only while this is
     * null.
     */
    private InnerView instance;

    public InnerPlayer(Activity act, RelativeLayout rootLayout) {
        this.mActivity = act;
        this.mContainerLayout = rootLayout;
        uiHandler = new Handler();
    }

    /**
     * synchronized makes each add-then-trigger pair run under the player's lock.
     */
    public synchronized void addToQueue(Comment comment) {
        mQueue.add(comment);
        triggerPlay();
    }

    public void triggerPlay() {
        // Takes the head of the queue only when idle. If an item is playing, the comment waits
        // until that item's disappear calls triggerPlay.
        if (instance == null && mQueue.size() > 0) {
            Comment comment = mQueue.poll();
            instance = new InnerView(comment);
            instance.play();
        }
    }

    public void stopCurrent() {
        // Stops video playback and takes the view off the container at once, with no slide. The
        // rest of the queue stays, and nothing new starts until triggerPlay is called again.
        if (instance != null) {
            instance.stop();
            instance.remove();
            instance = null;
        }
    }

    public void dispose() {
        // Drops every pending comment and stops playback. Unlike stopCurrent, it does not remove
        // the view from the container.
        mQueue.clear();
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    private class InnerView {
        private View mContentView;
        private VideoView videoView;
        private Comment comment;
        private ImageView imageView;
        private PathView pathView;
        private TextView userNameView;

        /**
         * Builds the overlay for one comment and adds it to the container straight away, 60dp from
         * the top and 16dp from the left, before play is called.
         */
        InnerView(Comment comment) {
            this.comment = comment;
            mContentView = LayoutInflater.from(mActivity)
                    .inflate(R.layout.inner_video_view, null, false);
            userNameView = (TextView) mContentView.findViewById(R.id.v_user_name_view);
            imageView = (ImageView) mContentView.findViewById(R.id.v_image_view);
            pathView = (PathView) mContentView.findViewById(R.id.path_view);

            videoView = (VideoView) mContentView.findViewById(R.id.v_video_view);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    disappear();
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    disappear();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and disappear is not triggered a second time for
                    // this failure.
                    return true;
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                   // getDuration can be non-positive when the length is unknown; in that case the
                   // PathView keeps whatever duration it already had.
                   if(mediaPlayer.getDuration() > 0) {
                       pathView.setDuration(mediaPlayer.getDuration());
                   }
                    pathView.start(pathView.getLayoutParams().width,pathView.getLayoutParams().height);
                }
            });
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = Util.dip2px(mActivity, 60);
            layoutParams.leftMargin = Util.dip2px(mActivity, 16);
            mContainerLayout.addView(mContentView, layoutParams);
            // Only a jpg ending gets a square 160 by 160 dp path area. Any other ending, including
            // img, gets 160 by 210.
            if(comment.PageUrl.endsWith("jpg")) {
                pathView.getLayoutParams().width = Util.dip2px(mActivity,160);
                pathView.getLayoutParams().height = Util.dip2px(mActivity,160);

            } else {
                pathView.getLayoutParams().width = Util.dip2px(mActivity,160);
                pathView.getLayoutParams().height = Util.dip2px(mActivity,210);
            }
        }

        void play() {
            userNameView.setText("@" + comment.getAccountName());
            // Endings jpg and img count as images; anything else is handed to the VideoView as a
            // path.
            if (comment.PageUrl.endsWith("jpg") || comment.PageUrl.endsWith("img")) {
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                Picasso.with(mActivity).load(comment.PageUrl)
                        .resize(imageView.getLayoutParams().width, imageView.getLayoutParams().height)
                        .centerCrop()
                        .into(imageView);
                // Images have no end event, so a fixed 8000 ms timer ends them, and the PathView
                // is given the same 8000 ms.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        disappear();
                    }
                }, 8000);
                pathView.setDuration(8000);
                pathView.start(pathView.getLayoutParams().width,
                        pathView.getLayoutParams().height);
            } else {
                imageView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoPath(comment.PageUrl);
                videoView.start();
                videoView.setBackgroundColor(Color.TRANSPARENT);
            }

        }

        void disappear() {
            // Returns at once when instance is null, as after stopCurrent or dispose, so a timer
            // or player callback arriving while idle stops here.
            if (instance == null) return;
            ViewGroup parent = (ViewGroup) videoView.getParent();
            parent.removeView(mContentView);
            // Slides the view up by 600dp over 400 ms; setFillAfter holds it at the end position.
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
                    -Util.dip2px(mActivity,600));
            animation.setFillAfter(true);
            animation.setDuration(400);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing instance and calling triggerPlay here chains to the next queued
                    // comment once the slide finishes.
                    remove();
                    instance = null;
                    triggerPlay();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mContentView.startAnimation(animation);
        }

        void remove() {
            ViewGroup parent = (ViewGroup) mContentView.getParent();
            parent.removeView(mContentView);
        }

        /**
         * Only a playing video is stopped; for an image, the pending 8000 ms timer is left in
         * place.
         */
        void stop() {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        }
    }
}
