/*
 * Hosts one bot form fragment, chosen by the "kind" extra, and sends its parameters through
 * LikeProxy.likeApi when Next or Done is pressed. create starts it for a new bot room with no room
 * id, while editGreeting starts it for an existing room with that room's id and current greeting.
 * The fragment is held as GetHttpParams, so each of the three forms must implement that interface.
 * On success the activity finishes with RESULT_OK and the returned room's id; on failure it shows
 * the error and stays open.
 */
package com.garmeren.android.fragments.bot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Like;

import java.util.List;

/**
 * Hosts one bot form: a new YouTube (room SubType 11) or AMA (12) bot room in a channel, or a bot
 * room's greeting. Next/Done sends the form's parameters and finishes with the room's "id".
 */
public class BotActivity extends DefaultActivity {
    /**
     * The values 11 and 12 double as the "subtype" sent for a new room.
     */
    public static final int YOUTUBE_BOT = 11;
    public static final int AMA_BOT = 12;
    /**
     * This is also the default kind, so a missing or unrecognised kind opens the greeting form.
     */
    public static final int EDIT_GREETING = 0;

    private int kind;
    private Long eventId;
    /**
     * Null for a new room; it is set only when the intent carries "roomId".
     */
    private Long roomId;
    private GetHttpParams form;

    public static void create(Activity activity, Long eventId, int kind, int requestCode) {
        Intent intent = new Intent(activity, BotActivity.class);
        intent.putExtra("kind", kind);
        intent.putExtra("eventId", eventId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void editGreeting(Activity activity, Like room, int requestCode) {
        Intent intent = new Intent(activity, BotActivity.class);
        intent.putExtra("kind", EDIT_GREETING);
        // The room's FollowingID is passed as the event id, and its "Bot_greetings" extra fills
        // the form.
        intent.putExtra("eventId", room.FollowingID);
        intent.putExtra("roomId", room.ID);
        intent.putExtra("greeting", room.getExtraInfo("Bot_greetings"));
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        kind = getIntent().getIntExtra("kind", EDIT_GREETING);
        eventId = getIntent().getLongExtra("eventId", 0);
        // hasExtra keeps a missing id as null instead of 0, so a new room sends no room id.
        roomId = getIntent().hasExtra("roomId") ? getIntent().getLongExtra("roomId", 0) : null;
        Fragment fragment;
        if (kind == YOUTUBE_BOT) {
            fragment = new CreateYoutubeBotFragment();
        } else if (kind == AMA_BOT) {
            fragment = new CreateAMABotFragment();
        } else {
            fragment = EditBotGreetFragment.newInstance(getIntent().getStringExtra("greeting"));
        }
        // This cast throws ClassCastException unless the chosen fragment implements GetHttpParams.
        form = (GetHttpParams) fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_next && item.getItemId() != R.id.action_done) {
            return super.onOptionsItemSelected(item);
        }
        List<NameValue> params = form.getHttpParams();
        // A null list means the form gave no parameters; nothing is sent, but the press still
        // counts as handled.
        if (params == null) {
            return true;
        }
        if (kind != EDIT_GREETING) {
            // the YouTube form picks its room type (68 private, 69 public); an AMA bot is public
            if (kind == AMA_BOT) {
                // For an AMA bot the list ends with type 69 and subtype 12, while for YouTube only
                // subtype 11 is added. The list is changed in place, so the form must return a
                // mutable one.
                params.add(new NameValue("type", 69));
            }
            params.add(new NameValue("subtype", kind));
        }
        LikeProxy.getInstance().likeApi(eventId, roomId, params, new LikeCallback() {
            @Override
            public void callback(final Like like) {
                // The result and any toast are handled on the UI thread; a ret of 1 with a
                // non-null room counts as success.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && like != null) {
                            setResult(RESULT_OK, new Intent().putExtra("id", like.ID));
                            finish();
                        } else {
                            Toast.makeText(BotActivity.this, error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        return true;
    }
}
