/*
 * Fetches every post in the id list, then plays them one page at a time. goPlay packs the nag id
 * and the post ids into the intent; onCreate sets up the grid, the overlay fragment and the bus,
 * then starts loadItems. Once the last answer arrives, loadItems fills items and shows page 0.
 * showPage disposes the old page, wires the new one's callbacks and starts it. Its onFinished
 * calls showNext, which shows the next page or closes the screen. items, current and currentPage
 * are shared by the grid, back handling and the page callbacks, and are only touched on the UI
 * thread.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.autoplay.ExitEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.fragments.autoplay.AbstractAutoplayFragment;
import com.garmeren.android.fragments.autoplay.AutoPlayUIFragment;
import com.garmeren.android.fragments.autoplay.AutoplayGiftFragment;
import com.garmeren.android.fragments.autoplay.AutoplayMediaFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays posts one after another, each on its own autoplay page: a gift page for the items of the
 * gift channel, a media page for the others. A media page ends when its player completes or its
 * time is up, and the next one follows; after the last one the screen closes. Over the pages the
 * overlay shows the page's progress, a close button and a grid of all the posts to jump to; a tap
 * on the picture hides or shows it.
 */
public class AutoPlayActivity extends AppCompatActivity implements AutoPlayUIFragment.AutoplayUICallback {
    /**
     * Read from the intent with 0 as the default, and handed unchanged to every page built in
     * showPage.
     */
    private Long nagId;
    /**
     * Filled once, after all fetches answer, in the order of the requested ids; grid positions and
     * page indexes both refer to this list.
     */
    private final List<Chat> items = new ArrayList<>();
    /**
     * Stays -1 until the first page is shown, which lets onBackPressed tell "nothing loaded yet"
     * from a real page.
     */
    private int current = -1;
    /**
     * Needed both to dispose the page being replaced and to ignore late onFinished reports from
     * replaced pages.
     */
    private AbstractAutoplayFragment currentPage;
    private AutoPlayUIFragment uiFragment;
    private View uiContainer;
    private GridView gridView;

    public static void goPlay(Context context, long[] chatIds) {
        // The nag id 0 stands for "no nag list", matching the default read back in onCreate.
        goPlay(context, 0L, chatIds);
    }

    /**
     * nagId names the nag list the items come from (0 for none); the pages drop each item they
     * play from its cache.
     */
    public static void goPlay(Context context, Long nagId, long[] chatIds) {
        Intent intent = new Intent(context, AutoPlayActivity.class);
        intent.putExtra("nagId", nagId);
        intent.putExtra("chatIds", chatIds);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_play);
        // A missing extra gives 0, the same as the no-list case.
        nagId = getIntent().getLongExtra("nagId", 0L);

        uiContainer = findViewById(R.id.autoplay_ui_container);
        gridView = (GridView) findViewById(R.id.autoplay_grid_view);
        // The adapter reads items directly, so the grid stays empty until loadItems calls
        // notifyDataSetChanged.
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid is hidden before the chosen page is built, so the picked post plays
                // from its start with the overlay visible.
                gridView.setVisibility(View.GONE);
                showPage(position);
            }
        });

        // Passing this as the callback lets the overlay's grid button reach showGridLayout.
        uiFragment = AutoPlayUIFragment.newInstance(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.autoplay_ui_container, uiFragment).commit();
        // Registered here and unregistered in onDestroy, so ExitEvent and FullScreenEvent reach
        // the screen for its whole life, paused or not.
        EventBus.getBus().register(this);

        loadItems(getIntent().getLongArrayExtra("chatIds"));
    }

    /** Fetches all the posts, then plays the first; posts that cannot be had are left out. */
    private void loadItems(long[] chatIds) {
        // With nothing to fetch, the screen closes at once rather than waiting for answers that
        // never come.
        if (chatIds == null || chatIds.length == 0) {
            finish();
            return;
        }
        // One slot per requested id keeps the final order equal to the request order, whatever
        // order the answers arrive in. The counter is a one-element array so the anonymous
        // callbacks can change it.
        final Chat[] loaded = new Chat[chatIds.length];
        final int[] answered = {0};
        for (int i = 0; i < chatIds.length; i++) {
            final int index = i;
            ChatProxy.getInstance().getChat(chatIds[i], new ChatCallback() {
                @Override
                public void callback(final Chat chat, List<Comment> comments) {
                    // ret is read on the callback's thread before the hop to the UI thread; only 1
                    // counts as success.
                    final int ret = this.ret;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                loaded[index] = chat;
                            }
                            // Counted only on the UI thread, so there is no race. For example, if
                            // 3 ids are requested and the second fails, the third answer triggers
                            // the merge and items holds posts one and three.
                            if (++answered[0] == loaded.length) {
                                for (Chat c : loaded) {
                                    if (c != null) {
                                        items.add(c);
                                    }
                                }
                                gridAdapter.notifyDataSetChanged();
                                if (items.isEmpty()) {
                                    finish();
                                } else if (!isFinishing()) {
                                    showPage(0);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    private void showPage(int index) {
        if (currentPage != null) {
            // The old page is stopped before it is replaced, so two players never run at once.
            currentPage.dispose();
        }
        current = index;
        Chat item = items.get(index);
        final AbstractAutoplayFragment page;
        if (item.FollowingID.equals(AppConfiguration.get().giftId)) {
            page = AutoplayGiftFragment.newInstance(nagId, item);
        } else {
            page = AutoplayMediaFragment.newInstance(nagId, item);
        }
        page.setPlayStateCallback(new AbstractAutoplayFragment.PlayStateCallback() {
            @Override
            public void onProgress(int progress) {
                uiFragment.updateProgress(progress);
            }

            @Override
            public void onStarted() {
                uiFragment.updateProgress(0);
            }

            @Override
            public void onFinished() {
                // a page replaced meanwhile may still report its end
                if (page == currentPage && !isFinishing()) {
                    showNext();
                }
            }
        });
        // Assigned before the commit and start, so the onFinished check above already sees this
        // page as current.
        currentPage = page;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.autoplay_page_container, page)
                .commitNowAllowingStateLoss();
        page.start();
    }

    private void showNext() {
        // For example, with 3 items and current at 2, the screen closes.
        if (current + 1 < items.size()) {
            showPage(current + 1);
        } else {
            finish();
        }
    }

    @Override
    public void showGridLayout() {
        if (currentPage != null) {
            // The page is only paused here; leaving the grid by back or by a tap builds a fresh
            // page, so playback restarts rather than resuming.
            currentPage.pause();
        }
        gridView.setVisibility(View.VISIBLE);
    }

    /** Back on the grid closes it and plays the page again. */
    @Override
    public void onBackPressed() {
        if (gridView.getVisibility() == View.VISIBLE) {
            gridView.setVisibility(View.GONE);
            // If back is pressed before any page was shown, it only hides the grid.
            if (current >= 0) {
                showPage(current);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe
    public void whenExit(ExitEvent ev) {
        finish();
    }

    @Subscribe
    public void whenFullScreen(FullScreenEvent ev) {
        // Toggles only the overlay; the page underneath keeps playing.
        uiContainer.setVisibility(uiContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    private final BaseAdapter gridAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The post's own ID serves as the grid item id.
            return items.get(position).ID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Recycled views are reused; only new ones are inflated.
                view = LayoutInflater.from(AutoPlayActivity.this).inflate(R.layout.autoplay_grid_item, parent, false);
            }
            Chat item = items.get(position);
            ((TextView) view.findViewById(R.id.title_view)).setText(item.Title);
            ImageView coverView = (ImageView) view.findViewById(R.id.cover_view);
            if (!TextUtils.isEmpty(item.FileUrl)) {
                Picasso.with(AutoPlayActivity.this).load(TransferMgr.signUrl(item.FileUrl)).into(coverView);
            } else {
                // A recycled view would otherwise keep the cover of the post it showed before.
                coverView.setImageDrawable(null);
            }
            return view;
        }
    };
}
