/*
 * Posts a chat reply. goChat passes the quoted content, its author, the comment id and the topic's
 * ids as extras. onCreate shows the quote, and the send button validates the text, builds the
 * message parameters and calls send. send posts through CommentProxy. On success it caches the
 * comment, announces it with CommentDataRefreshEvent and closes; on failure it re-enables the
 * button and shows a message.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Comment;

import java.util.List;

/**
 * Writes a reply to a topic, optionally quoting one of its comments. A quote goes into the message
 * as ***name: quoted text*** before the reply, and the quoted comment is the reply's reference.
 */
public class ReplyChatActivity extends DefaultActivity {
    private EditText textBox;

    public static void goChat(Activity activity, String content, String name, Long commentId, Long followingId, Long itemId) {
        Intent intent = new Intent(activity, ReplyChatActivity.class);
        intent.putExtra("content", content);
        intent.putExtra("name", name);
        intent.putExtra("commentId", commentId);
        intent.putExtra("followingId", followingId);
        intent.putExtra("itemId", itemId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.reply));
        setContentView(R.layout.activity_reply_chat);
        final String content = getIntent().getStringExtra("content");
        final String name = getIntent().getStringExtra("name");
        TextView quoteView = (TextView) findViewById(R.id.quote_view);
        // Empty or missing content means no quote: the view is hidden, and later neither the quote
        // markup nor a reference is sent.
        if (TextUtils.isEmpty(content)) {
            quoteView.setVisibility(View.GONE);
        } else {
            quoteView.setText(name + ": " + content);
        }
        textBox = (EditText) findViewById(R.id.text_box);
        findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so text of only whitespace counts as empty and is refused.
                String text = textBox.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    Snackbar.make(textBox, R.string.tip_please_enter_text, Snackbar.LENGTH_SHORT).show();
                    return;
                }
                List<NameValue> params = NameValue.list();
                if (TextUtils.isEmpty(content)) {
                    params.add(new NameValue("message", text));
                } else {
                    // With name "Ann", content "hi" and text "ok" the message is "***Ann:
                    // hi***ok", with no space after the closing stars.
                    params.add(new NameValue("message", "***" + name + ": " + content + "***" + text));
                    // A missing commentId extra sends 0 as the reference.
                    params.add(new NameValue("referenceid", getIntent().getLongExtra("commentId", 0L)));
                }
                // photoid 0 goes with every reply, quoted or not.
                params.add(new NameValue("photoid", 0));
                // Disabled until the server answers, so a second tap cannot post twice; only the
                // failure path enables it again, because success finishes the activity.
                v.setEnabled(false);
                send(params, v);
            }
        });
    }

    private void send(List<NameValue> params, final View sendBtn) {
        // A missing followingId or itemId becomes 0.
        final Long followingId = getIntent().getLongExtra("followingId", 0L);
        final Long itemId = getIntent().getLongExtra("itemId", 0L);
        CommentProxy.getInstance().sendComment(followingId, itemId, Comment.TYPE_CHAT, Comment.COMMENTTYPE_GENERIC, params, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                // The result touches views and may finish the activity, so it is handled on the
                // main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && comment != null) {
                            // Cached under the topic's ids before the event announces it as an
                            // addition (true), so listeners get it before the activity closes.
                            CommentProxy.getInstance().cacheComment(followingId, itemId, Comment.TYPE_CHAT, 0, comment);
                            EventBus.getBus().post(new CommentDataRefreshEvent(comment, true));
                            finish();
                        } else {
                            sendBtn.setEnabled(true);
                            Snackbar.make(textBox, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
