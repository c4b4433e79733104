/*
 * Shows a special's detail as one list: row 0 is a header built from the url, detail and id
 * extras, and each later row is a comment shifted by one. onCreate loads the comments once through
 * CommentProxy and replaces the list on the main thread. After that, CommentDataRefreshEvent
 * inserts a new comment at the top or removes one by ID. getItemCount always adds the header to
 * the comments.
 */
package com.garmeren.android.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.view.item.ItemSpecialCommentHolder;
import com.garmeren.android.view.item.ItemSpecialTopHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * A special (an event shown as a header tile): its cover and description on top, then the
 * pictures posted to it as comments, newest first as the server lists them.
 */
public class SpecialDetailActivity extends DefaultActivity {
    private static final int VIEWTYPE_TOP = 0;
    private static final int VIEWTYPE_COMMENT = 1;

    private final List<Comment> comments = new ArrayList<>();
    private RecyclerView.Adapter<BaseViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        EventBus.getBus().register(this);
        final String url = getIntent().getStringExtra("url");
        final String detail = getIntent().getStringExtra("detail");
        // The event id serves twice: the header holder gets it, and getList uses it to fetch the
        // comments.
        final long eventId = getIntent().getLongExtra("id", 0L);
        // Passed as getList's first argument; 0 when the extra is absent.
        long fid = getIntent().getLongExtra("fid", 0L);

        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter<BaseViewHolder>() {
            @Override
            public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                BaseViewHolder holder;
                if (viewType == VIEWTYPE_TOP) {
                    holder = new ItemSpecialTopHolder(LayoutInflater.from(SpecialDetailActivity.this).inflate(R.layout.item_special_top, parent, false),
                            url, detail, eventId, SpecialDetailActivity.this);
                } else {
                    holder = new ItemSpecialCommentHolder(LayoutInflater.from(SpecialDetailActivity.this).inflate(R.layout.item_special_comment, parent, false));
                }
                // Both holder kinds get the activity, whichever view type was built.
                holder.setActivity(SpecialDetailActivity.this);
                return holder;
            }

            @Override
            public void onBindViewHolder(BaseViewHolder holder, int position) {
                // The header binds null, and row p binds comments[p - 1]; with 3 comments there
                // are 4 rows, and row 3 shows the third comment.
                holder.bindData(position == 0 ? null : comments.get(position - 1));
            }

            @Override
            public int getItemCount() {
                // Never 0: the header shows even while the comments are loading or when none
                // exist.
                return comments.size() + 1;
            }

            @Override
            public int getItemViewType(int position) {
                return position == 0 ? VIEWTYPE_TOP : VIEWTYPE_COMMENT;
            }
        };
        listView.setAdapter(adapter);

        CommentProxy.getInstance().getList(fid, eventId, Comment.TYPE_EVENT, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> list) {
                // On a failed load or a null list only the header remains, with no message.
                if (ret == 1 && list != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // clear then addAll replaces the list rather than appending, so
                            // comments that arrived earlier by event are not kept twice.
                            comments.clear();
                            comments.addAll(list);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    @Subscribe
    public void refreshComments(CommentDataRefreshEvent event) {
        if (event.add) {
            // A new comment goes first, matching the newest-first order the server returns.
            comments.add(0, event.comment);
        } else {
            // Matches by ID value, not by object; only the first comment with that ID is removed,
            // and nothing changes if none matches.
            for (int i = 0; i < comments.size(); i++) {
                if (comments.get(i).ID.longValue() == event.comment.ID.longValue()) {
                    comments.remove(i);
                    break;
                }
            }
        }
        // The whole list is refreshed, since an insert at 0 shifts every row after the header.
        adapter.notifyDataSetChanged();
    }
}
