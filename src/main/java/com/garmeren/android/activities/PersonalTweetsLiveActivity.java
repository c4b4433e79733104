package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import java.util.List;

/**
 * Posts to the post channel from outside the app: kind 0 a live stream pushed from the user's own
 * encoder (its address as the page URL), kind 1 an advertisement and kind 2 a banner (a picture
 * link each). Done posts it and closes the screen.
 */
public class PersonalTweetsLiveActivity extends DefaultActivity {

    private int kind;
    private EditText titleBox;
    private EditText linkBox;

    public static void goActivity(Context context) {
        context.startActivity(new Intent(context, PersonalTweetsLiveActivity.class));
    }

    public static void goActivity(Activity activity, int kind) {
        Intent intent = new Intent(activity, PersonalTweetsLiveActivity.class);
        intent.putExtra("kind", kind);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_tweets_live);
        kind = getIntent().getIntExtra("kind", 0);
        titleBox = (EditText) findViewById(R.id.title_box);
        linkBox = (EditText) findViewById(R.id.link_box);
        if (kind == 0) {
            setActionBarTitle(getString(R.string.push_stream));
            linkBox.setHint(R.string.stream_address_hint);
        } else {
            setActionBarTitle(getString(kind == 1 ? R.string.advertisement : R.string.banner));
            linkBox.setHint(R.string.picture_link_hint);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        String link = linkBox.getText().toString().trim();
        if (TextUtils.isEmpty(link)) {
            Toast.makeText(this, R.string.link_required, Toast.LENGTH_SHORT).show();
            return;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", titleBox.getText().toString()));
        params.add(new NameValue(kind == 0 ? "pageurl" : "fileurl", link));
        params.add(new NameValue("type", "14"));
        ChatProxy.getInstance().chatApi(AppConfiguration.get().postId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                final boolean posted = ret == 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (posted) {
                            finish();
                        } else {
                            Toast.makeText(PersonalTweetsLiveActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
