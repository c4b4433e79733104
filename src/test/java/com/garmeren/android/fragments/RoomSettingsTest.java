package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.RoomFixture;
import com.garmeren.android.TestServer;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Like;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A room's settings (RoomUpdateFragment), opened from the room's option menu. */
@RunWith(RobolectricTestRunner.class)
public class RoomSettingsTest {
    /**
     * Built fresh for each test in setUp and closed in tearDown.
     */
    private RoomFixture f;

    @Before
    public void setUp() throws Exception {
        f = new RoomFixture();
    }

    @After
    public void tearDown() {
        f.close();
    }

    private RoomActivity openSettings(RoomActivity room) throws Exception {
        f.waitUntil("chat shown", () -> room.findViewById(R.id.list_view) != null);
        shadowOf(room).clickMenuItem(R.id.action_option);
        // The settings open as another RoomActivity from the started intent, so that intent is
        // then hosted as its own activity.
        Intent intent = shadowOf(room).getNextStartedActivity();
        RoomActivity settings = Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
        // The settings are treated as loaded once the edit-panel tile (kind 0) has been laid out.
        f.waitUntil("settings panel", () -> tile(settings, 0) != null);
        return settings;
    }

    // The tile of that kind (0 the edit panel, -1 the add button) after laying the grid out.
    private static RoomUpdateFragment.MemberViewHolder tile(Activity a, int kind) {
        // Each call measures and lays out the grid at 480 by 4000, so the rows exist before the
        // tiles are searched. It returns null when no tile of that kind is attached.
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.list_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 4000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            RoomUpdateFragment.MemberViewHolder holder = (RoomUpdateFragment.MemberViewHolder) grid.getChildViewHolder(grid.getChildAt(i));
            if (holder.itemType == kind) {
                return holder;
            }
        }
        return null;
    }

    // The room as the server has it now, or null.
    private Like fetch(Long id) throws InterruptedException {
        // A one-element array carries the fetched room out of the anonymous callback, and it stays
        // null if the callback passes null.
        final Like[] got = new Like[1];
        final CountDownLatch done = new CountDownLatch(1);
        LikeProxy.getInstance().getLike(id, true, new LikeCallback() {
            @Override
            public void callback(Like like) {
                got[0] = like;
                done.countDown();
            }
        });
        TestServer.await(done);
        return got[0];
    }

    @Test
    public void theRoomsNameAndMembersAreSaved() throws Exception {
        RoomActivity settings = openSettings(f.open(f.room.ID));

        tile(settings, -1).itemView.performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Stands in for the member picker by answering with "userids" holding the fixture's third
        // account.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("userids", new long[]{f.third.ID}));
        f.waitUntil("new member shown", () -> {
            RecyclerView grid = (RecyclerView) settings.findViewById(R.id.list_view);
            // The grid is expected to reach 5 items once the added member is shown.
            return grid.getAdapter().getItemCount() == 5;
        });

        ((EditText) settings.findViewById(R.id.name_box)).setText("Team chat");
        shadowOf(settings).clickMenuItem(R.id.action_done);
        // Saving asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        f.waitUntil("settings closed", settings::isFinishing);

        assertEquals("Team chat", fetch(f.room.ID).Title);
        // Membership is read back from the server, so this checks the saved state and not the
        // grid.
        assertTrue(members().contains(f.third.ID));
    }

    // The room's members on the server.
    private List<Long> members() throws InterruptedException {
        final List<Long> members = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        LikeProxy.getInstance().getMembers(f.room.FollowingID, f.room.ID, true, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                for (Comment c : comments) {
                    members.add(c.AccountID);
                }
                done.countDown();
            }
        });
        TestServer.await(done);
        return members;
    }

    /** Leaving closes the room for the one who leaves; the other keeps it, and it goes with the last. */
    @Test
    public void leavingTheRoomLeavesItToTheOtherMember() throws Exception {
        RoomActivity room = f.open(f.room.ID);
        RoomActivity settings = openSettings(room);
        // Leaving is expected to close both the settings and the room behind them.
        settings.findViewById(R.id.delete_btn).performClick();
        f.waitUntil("settings closed", settings::isFinishing);
        f.waitUntil("room closed", room::isFinishing);
        // After this user leaves, the server lists only the other member.
        assertEquals(Collections.singletonList(f.other.ID), members());

        // From here on, server calls are made as the other member, through that member's GID from
        // the fixture.
        AppConfiguration.get().GID = f.otherGid;
        final CountDownLatch left = new CountDownLatch(1);
        // The other member now sends the same kind of delete. As the last member, the room must
        // then be gone, so fetch returns null.
        EventProxy.getInstance().deleteItem(f.room.ID, 3, new BaseCallback() {
            @Override
            public void callback() {
                left.countDown();
            }
        });
        TestServer.await(left);
        assertNull(fetch(f.room.ID));
    }
}
