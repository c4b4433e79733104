/*
 * Opens one item by its chat id and shows it in a page chosen by its Type. The chat is fetched in
 * onCreate and shown from the UI thread; a failure ends the screen with a toast. While resumed,
 * the activity listens on the bus for the page's like, delete and favourite requests. Delete and
 * favourite are sent to the server through EventProxy. The static instance points at the latest
 * open item screen until that screen is destroyed.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.ToDeleteChatItemEvent;
import com.garmeren.android.events.ToFavChatItemEvent;
import com.garmeren.android.events.ToLikeChatItemEvent;
import com.garmeren.android.fragments.APPItemFragment;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.fragments.ChatItemFragment;
import com.garmeren.android.fragments.MatchItemFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.module.forum.ForumItemFragment;
import com.garmeren.module.job.JobItemFragment;
import com.garmeren.module.market.MarketPlaceItemFragment;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Detail screen of one item. The chat is fetched by id and shown in the page that fits its type;
 * the page's action bar reaches this activity through the bus (like, delete, favourite), and
 * results of pickers started from the page are passed on to it.
 */
public class ItemActivity extends DefaultActivity {
    /**
     * The item screen that is open now, or null; other screens post their uploads and UI work
     * through it.
     */
    public static Activity instance;
    /**
     * Stays null until the chat arrives, which is why the result and like handlers check it.
     */
    private BaseItemFragment itemFragment;

    public static void goActivity(Context context, Long chatId) {
        // Called without a following id, so that extra is stored as null.
        goActivity(context, null, chatId);
    }

    public static void goActivity(Context context, Long followingId, Long chatId) {
        Intent intent = new Intent(context, ItemActivity.class);
        intent.putExtra("followingId", followingId);
        intent.putExtra("chatId", chatId);
        context.startActivity(intent);
    }

    /**
     * linkId is the id of the item that was tapped when it only links to chatId.
     */
    public static void goActivity(Context context, Long followingId, Long chatId, long linkId) {
        Intent intent = new Intent(context, ItemActivity.class);
        intent.putExtra("followingId", followingId);
        intent.putExtra("chatId", chatId);
        intent.putExtra("linkId", linkId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first thing, so the screen can be found while its chat is still loading; onDestroy
        // clears it only if no newer item screen has replaced it.
        instance = this;
        setContentView(R.layout.activity_item);

        // A missing extra fetches chat id 0.
        Long chatId = getIntent().getLongExtra("chatId", 0L);
        ChatProxy.getInstance().getChat(chatId, new ChatCallback() {
            @Override
            public void callback(final Chat c, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The answer may arrive after the user has left; nothing is shown then.
                        if (isFinishing()) {
                            return;
                        }
                        // Both a success code of 1 and a chat are required; anything else counts
                        // as a failure.
                        if (ret == 1 && c != null) {
                            showItem(c);
                        } else {
                            Toast.makeText(ItemActivity.this, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * App entries (Type 40), jobs (28), forum topics (29), market goods (30) and matches (34) get
     * their own page; every other item shows its content, action bar and comments.
     */
    private void showItem(Chat c) {
        setActionBarTitle(c.Title);
        if (c.Type == Chat.TYPE_APP) {
            itemFragment = APPItemFragment.newInstance(c);
        } else if (c.Type == Chat.TYPE_JOB) {
            itemFragment = JobItemFragment.newInstance(c);
        } else if (c.Type == Chat.TYPE_FORUM) {
            itemFragment = ForumItemFragment.newInstance(c);
        } else if (c.Type == Chat.TYPE_MARKET) {
            itemFragment = MarketPlaceItemFragment.newInstance(c);
        } else if (c.Type == Chat.TYPE_MATCH) {
            itemFragment = MatchItemFragment.newInstance(c);
        } else {
            itemFragment = ChatItemFragment.newInstance(c);
        }
        // Allowing state loss matters because this runs from a network answer, which may come
        // after the activity saved its state.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, itemFragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening only between onResume and onPause means requests from the page are handled
        // only while this screen is in front.
        EventBus.getBus().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getBus().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer item screen may already have taken the field, so it is cleared only if it still
        // points here.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pickers are started with the activity, so their results are handed to the page here.
        if (itemFragment != null) {
            itemFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe
    public void toLikeChatItem(ToLikeChatItemEvent event) {
        // An unlike is handled by the page itself.
        if (event.liked && itemFragment != null) {
            itemFragment.likeItem();
        }
    }

    @Subscribe
    public void toDeleteChatItem(final ToDeleteChatItemEvent event) {
        // The server delete is asynchronous. On success a ChatChangedEvent carrying the chat is
        // posted to the bus before this screen closes; on failure the screen stays open.
        EventProxy.getInstance().deleteItem(event.chat.ID, Comment.TYPE_CHAT, new BaseCallback() {
            @Override
            public void callback() {
                // ret is read on the callback's thread, before the hop to the UI thread.
                final boolean ok = ret == 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            EventBus.getBus().post(new ChatChangedEvent(1, event.chat));
                            finish();
                        } else {
                            Toast.makeText(ItemActivity.this, R.string.tip_del_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Subscribe
    public void toFavChatItem(final ToFavChatItemEvent event) {
        // Favourites are the items forwarded into the favourites channel.
        EventProxy.getInstance().forwardItem(Event.EVENT_FAVORITE, event.chat.ID, Comment.TYPE_CHAT, new BaseCallback() {
            @Override
            public void callback() {
                // The local favourite list is updated only on a success code of 1; a failure shows
                // nothing.
                if (ret == 1) {
                    CacheMap.saveFavItemId(ItemActivity.this, event.chat.ID);
                }
            }
        });
    }
}
