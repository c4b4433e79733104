/*
 * Robolectric tests for two slideshows. AutoPlayActivity plays a list of post IDs in order and
 * then finishes, and PicturePlayerFragment queues the host photos that arrive on the event bus.
 * Before each test, setUp starts the test server, signs up an owner and creates a "#istyle=1"
 * channel; tearDown closes every screen opened through Fixture.open. Progress is observed by
 * polling the UI with Fixture.idleUntil and by advancing virtual time with Fixture.idleFor.
 */
package com.garmeren.android.player;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.events.broadcast.HostPhotoCommentEvent;
import com.garmeren.android.fragments.PicturePlayerFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.danmaku.ijk.media.widget.IjkVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The autoplay slideshow of a channel's posts, and the picture slideshow of a photo broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {

    /**
     * Created fresh in setUp for every test.
     */
    private Event channel;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        Fixture.signUp("Owner");
        channel = Fixture.channel("#istyle=1");
    }

    @After
    public void tearDown() {
        Fixture.closeAll();
    }

    /**
     * The fragment currently in the autoplay page container. It is null until the first page is
     * attached.
     */
    private static Fragment page(AutoPlayActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.autoplay_page_container);
    }

    /**
     * True only when the page has a view, its video view is playing, and its title text equals
     * title exactly. A missing page or view returns false instead of throwing, so idleUntil keeps
     * polling while pages are swapped.
     */
    private static boolean plays(AutoPlayActivity activity, String title) {
        Fragment page = page(activity);
        if (page == null || page.getView() == null) {
            return false;
        }
        IjkVideoView video = page.getView().findViewById(R.id.video_view);
        TextView titleView = page.getView().findViewById(R.id.title_view);
        return video != null && video.isPlaying() && title.equals(titleView.getText().toString());
    }

    @Test
    public void autoplayAdvancesThroughTheChannelsPostsThenCloses() throws Exception {
        // Both posts point at fake videos whose shadow-reported length is 2000 ms.
        Chat first = Fixture.post(channel.ID, "title", "First", "pageurl", Fixture.videoFile(2000));
        Chat second = Fixture.post(channel.ID, "title", "Second", "pageurl", Fixture.videoFile(2000));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // a post that is gone is left out
        AutoPlayActivity.goPlay(from, new long[]{first.ID, 99999L, second.ID});
        AutoPlayActivity activity = Fixture.open(AutoPlayActivity.class, shadowOf(from).getNextStartedActivity());

        Fixture.idleUntil(() -> plays(activity, "First"));
        // 2100 ms of virtual time is just past First's 2000 ms length, so playback should move on
        // to Second. The same step after Second runs out the list, and the activity then finishes.
        Fixture.idleFor(2100);
        Fixture.idleUntil(() -> plays(activity, "Second"));
        Fixture.idleFor(2100);
        Fixture.idleUntil(activity::isFinishing);
    }

    @Test
    public void pictureSlideshowShowsTheHostsPhotosInTurn() throws Exception {
        // The post carries only a photo URL as its fileurl, and watching it puts a
        // PicturePlayerFragment in player_view_layout.
        Chat post = Fixture.post(channel.ID, "fileurl", "http://127.0.0.1/photos/first.jpg");
        HLSPlayerActivity activity = Fixture.watch(channel, post);
        PicturePlayerFragment pictures = (PicturePlayerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.player_view_layout);
        // Waits until the first photo has been on screen for at least 1000 ms, so the two later
        // photos arrive while it is still showing.
        Fixture.idleUntil(() -> pictures.getCurrentPosition() >= 1000);

        // the host's photos queue up, as the overlay hands them over, and each shows for more than four seconds
        EventBus.getBus().post(new HostPhotoCommentEvent("http://127.0.0.1/photos/second.jpg"));
        EventBus.getBus().post(new HostPhotoCommentEvent("http://127.0.0.1/photos/third.jpg"));
        // The queue shrinks from two to one once second.jpg is taken up, and peek checks that
        // third.jpg is still waiting without removing it.
        Fixture.idleUntil(() -> pictures.mPhotoQueue.size() == 1);
        assertEquals("http://127.0.0.1/photos/third.jpg", pictures.mPhotoQueue.peek());
        // At least 5000 ms on the position shows that time kept running from the 1000 ms mark and
        // past the first photo's more than four seconds.
        assertTrue(pictures.getCurrentPosition() >= 5000);
    }
}
