package com.garmeren.android.modules.forum;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.ReplyChatActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.modules.Modules;
import com.garmeren.module.forum.ForumFormActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A forum topic is posted through the form's steps; a reader comments on it from the topic's page. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    @Test
    public void aTopicIsPostedAndACommentOnItIsShownAndKept() throws Exception {
        Modules.signUp("Fo");
        Event forum = Modules.channel("title", "Gardening");
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ForumFormActivity.doChatMsgForm(host, forum.ID, "Gardening", false);
        final ForumFormActivity form = Modules.started(host, ForumFormActivity.class);
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Tomatoes");
        ((EditText) form.findViewById(R.id.content_edit_box)).setText("When to plant them?");
        shadowOf(form).clickMenuItem(R.id.action_next);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return form.findViewById(R.id.link_edit_box) != null;
            }
        });
        shadowOf(form).clickMenuItem(R.id.action_done);
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
        final Chat topic = Modules.listed(forum.ID).get(0);
        assertEquals("Tomatoes", topic.Title);
        assertEquals(29, topic.Type.intValue());

        Modules.signUp("Re");
        final ItemActivity item = Robolectric.buildActivity(ItemActivity.class,
                new Intent().putExtra("chatId", topic.ID)).setup().get();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = (RecyclerView) item.findViewById(R.id.list_view);
                // the topic's page is shown once its head and its list's foot are in
                return item.findViewById(R.id.reply_button) != null && list != null
                        && list.getAdapter() != null && list.getAdapter().getItemCount() >= 2;
            }
        });
        final RecyclerView list = (RecyclerView) item.findViewById(R.id.list_view);
        final int rows = list.getAdapter().getItemCount();
        item.findViewById(R.id.reply_button).performClick();
        final ReplyChatActivity reply = Modules.started(item, ReplyChatActivity.class);
        ((EditText) reply.findViewById(R.id.text_box)).setText("In May");
        reply.findViewById(R.id.send_btn).performClick();
        Modules.until(new Callable<Boolean>() {
            public Boolean call() {
                return reply.isFinishing() && list.getAdapter().getItemCount() == rows + 1;
            }
        });
        List<Comment> comments = new ArrayList<>();
        Modules.fetch(topic.ID, comments);
        assertEquals("In May", comments.get(0).Message);
    }
}
