/*
 * Shows a series of still pictures through the player interface. start shows videoUrl at once and
 * launches a thread that ticks once per second. Each tick adds to the elapsed time reported by
 * getCurrentPosition and, once a picture has been up long enough, takes the next queued URL. URLs
 * arrive from HostPhotoCommentEvent on the bus. Each picture is loaded with Picasso through
 * showPhotoHandler. stopPlayback, release and onDestroy clear the thread's running flag, so its
 * loop ends after the current sleep.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.events.broadcast.HostPhotoCommentEvent;
import com.garmeren.android.utils.SystemUtil;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PicturePlayerFragment extends PlayerFragment {
    private ImageView pictureView;
    private PlayThread playThread;
    /**
     * Counts seconds since start. remain counts seconds since the last queued picture was shown.
     */
    private int time = 0;
    private int remain = 0;
    /**
     * Filled by whenHostPhotoComment and drained by PlayThread on its own thread, hence a
     * concurrent queue.
     */
    public ConcurrentLinkedQueue<String> mPhotoQueue = new ConcurrentLinkedQueue<>();

    public static PicturePlayerFragment newInstance() {
        PicturePlayerFragment fragment = new PicturePlayerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hasRegisterBus prevents registering twice. onDestroy unregisters and clears it.
        if (!hasRegisterBus) {
            EventBus.getBus().register(this);
        }
        hasRegisterBus = true;
    }

    @Override
    public void onViewCreated(View view,Bundle bundle){
        super.onViewCreated(view,bundle);

    }

    @Override
    public void enableController() {

    }

    @Override
    public void disableController() {

    }

    @Override
    public void start() {
        if (statusListener != null)
            statusListener.onInitial();
        if(!TextUtils.isEmpty(videoUrl)) {
            // The first picture goes through the same handler as the queued ones, with what 0 and
            // the URL as the message object.
            Message msg = showPhotoHandler.obtainMessage(0, videoUrl);
            showPhotoHandler.sendMessage(msg);
        }

        playThread = new PlayThread();
        playThread.start();
    }

    @Subscribe
    public void whenHostPhotoComment(HostPhotoCommentEvent ev) {
        if (!TextUtils.isEmpty(ev.coverUrl)) {
            mPhotoQueue.add(ev.coverUrl);
        }
    }

    @Override
    public void onDestroy() {
        if (playThread != null) {
            // The thread exits at its next loop check, up to a second later. Dropping the
            // reference makes later stop or release calls skip it.
            playThread.running = false;
            playThread = null;
        }
        if (hasRegisterBus) {
            EventBus.getBus().unregister(this);
        }
        hasRegisterBus = false;
        super.onDestroy();
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void stopPlayback() {
        if (playThread != null) {
            playThread.running = false;
            playThread = null;
        }
    }

    @Override
    public void release(boolean flag) {
        if (playThread != null) {
            playThread.running = false;
            playThread = null;
        }
    }

    @Override
    public void setTitle(String titles) {

    }

    @Override
    public int getCurrentPosition() {
        // Converts ticked seconds to milliseconds: 7 ticks report 7000.
        return time * 1000;
    }


    /**
     * This no-argument Handler is bound to the looper of the thread that creates the fragment.
     * Messages sent from PlayThread are therefore handled there, and no picture is loaded once the
     * fragment has no activity.
     */
    public Handler showPhotoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(getActivity()!=null) {
                String url = msg.obj.toString();
                // Fits the picture inside a square as wide as the screen, keeping its aspect
                // ratio.
                Picasso.with(PicturePlayerFragment.this.getContext()).load(url).centerInside()
                        .resize(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenWidth(getActivity()))
                        .into(pictureView);
            }
        }
    };

    private class PlayThread extends Thread {
        public boolean running = true;

        @Override
        public void run() {
            while (running) {
                try {
                    sleep(1000);
                } catch (InterruptedException ine) {
                    // An interrupt only prints the trace. The tick still counts, and the loop goes
                    // on while running is true.
                    ine.printStackTrace();
                }
                time++;
                remain++;
                // show the next queued photo once the current one has been up for more than 4 seconds
                if (remain > 4 && mPhotoQueue.size() > 0) {
                    // If the queue is empty, remain keeps growing, so a URL that arrives later is
                    // shown on the very next tick. Setting remain to 0 restarts the five-tick
                    // wait.
                    String url = mPhotoQueue.poll();
                    remain = 0;
                    Message msg = showPhotoHandler.obtainMessage(0, url);
                    showPhotoHandler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_picture_player, container, false);
        pictureView = (ImageView) contentView.findViewById(R.id.picture_image_view);
        // Only inside AutoPlayActivity does tapping the picture post FullScreenEvent. Elsewhere
        // the picture does not respond to taps.
        if (getActivity() instanceof AutoPlayActivity) {
            pictureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new FullScreenEvent());
                }
            });
        }

        return contentView;
    }
}
