/*
 * Shows one marketplace entry followed by its comments in a RecyclerView, with the entry always at
 * position 0 and each newly appended comment inserted at position 1, just below it. Network calls
 * go through CommentProxy and EventProxy, and their callbacks check that the fragment still has an
 * activity before posting UI work with runOnUiThread. Both bottom buttons ask EventProxy for the
 * chat room with the entry's account; the offer button also sends an offer comment. likeItem posts
 * a like comment, and lifecycle calls are forwarded to the inherited header holder when it is a
 * map holder.
 */
package com.garmeren.module.market;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.view.item.ItemTextCommentViewHolder;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Relies on the inherited mItem being set before onViewCreated, because that method and both
 * button listeners read it without a null check.
 */
public class MarketPlaceItemFragment extends BaseItemFragment {
    private static final String TAG = "MarketPlaceItemFragment";

    private RecyclerView listView;
    private CommentAdapter listAdapter;

    private boolean isLoadMore = false;

    private TextView offerButton;

    private TextView chatButton;

    /**
     * Kept from onCreate so the adapter can hand it to the market holder it builds later in
     * onCreateViewHolder, which is not given the bundle.
     */
    private Bundle savedInstanceState;

    /**
     * The entry is set on the field, not put in the arguments bundle; BaseItemFragment keeps it in
     * the saved state for a fragment the system rebuilds.
     */
    public static MarketPlaceItemFragment newInstance(Entry item) {
        MarketPlaceItemFragment fragment = new MarketPlaceItemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mItem = item;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Set in onCreate, which runs before onCreateView, so the width is known before any holder
        // is created.
        this.tileWidth = SystemUtil.getScreenWidth(getActivity());
    }

    private LinearLayout actionBottomBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_market_item, container, false);
        listView = (RecyclerView) rootView.findViewById(R.id.list_view);
        offerButton = (TextView) rootView.findViewById(R.id.offer_button);
        chatButton = (TextView) rootView.findViewById(R.id.chat_button);
        actionBottomBar = (LinearLayout) rootView.findViewById(R.id.action_bottom_bar);
        // The adapter stores no rows of its own; it reads the fragment's comments list, which
        // belongs to the fragment and lasts longer than this view.
        listAdapter = new CommentAdapter();

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.addItemDecoration(new DividerDecoration(getActivity()));
        listView.setAdapter(listAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Treats the list as scrolled to its end when the last visible index reaches the
                // last item and the finger moves down, for example 5 items with the last visible
                // index at 4 and dy > 0.
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                if (lastVisibleItem >= totalItemCount - 1 && dy > 0) {
                    if (isLoadMore) {
                        CLog.i(TAG, "Ignore load");
                    } else {
                        if (mItem.getId() > 0) {
                        }
                    }
                }
            }
        });

        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CommandCallback fills ret and likes before callback runs. Success needs ret == 1
                // and at least one Like, and the first Like's ID is used as the room to open.
                EventProxy.getInstance().command(Long.valueOf(Event.EVENT_CHAT), ":?@" + mItem.getAccountId(), null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        // The reply can arrive after the fragment has detached, so a null activity
                        // ends the flow before any UI is touched.
                        if (ret == 1 && likes != null && likes.size() > 0 && getActivity() != null) {
                            final Like room = likes.get(0);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The cast requires mItem to be a Chat; any other Entry here
                                    // throws ClassCastException.
                                    Chat chat = (Chat) mItem;
                                    // The room opens with the entry's CashPoints, and the same
                                    // value is then sent as photoid in the offer comment.
                                    RoomActivity.goActivity(getActivity(), room.ID, chat.CashPoints);
                                    List<NameValue> params = NameValue.list();
                                    params.add(new NameValue("message", "offer it."));
                                    params.add(new NameValue("photoid", chat.CashPoints));
                                    CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_OFFER, params, new CommentCallback() {
                                        @Override
                                        public void callback(final Comment comment) {
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // This ret belongs to the CommentCallback. Only a
                                                    // failed send shows a message; a successful offer
                                                    // changes nothing on this screen.
                                                    if (ret != 1) {
                                                        Snackbar.make(offerButton, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same room lookup as the offer button, but it only opens the room and sends no
                // comment.
                EventProxy.getInstance().command(Long.valueOf(Event.EVENT_CHAT), ":?@" + mItem.getAccountId(), null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1 && likes != null && likes.size() > 0 && getActivity() != null) {
                            final Like room = likes.get(0);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomActivity.goActivity(getActivity(), room.ID);
                                }
                            });
                        }
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The entry goes in first, so it takes position 0 and getItemViewType gives it the market
        // holder.
        listAdapter.appendData(mItem);
        // Comments are fetched only for an entry with a positive id, here with no last-item time
        // and with fromServer set.
        if (mItem.getId() > 0) {
            loadMore(null, true);
        }

        // The absolute value is compared, so a stored account id of -42 also hides the bar when
        // ACCOUNT_ID is 42. Users see the offer and chat buttons only on other people's entries.
        if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
            actionBottomBar.setVisibility(View.GONE);
        } else {
            actionBottomBar.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // This override and the four below forward the call only when the header holder is an
        // ItemMapHeadViewHolder; any other holder type gets no lifecycle calls from here.
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onSaveInstanceState(bundle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onDestroy();
        }
    }

    private void loadMore(final Long lastitemtime, boolean fromServer) {
        // The callback's ret and the list size decide whether anything happens; an empty result or
        // a failed request returns without touching the adapter.
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, lastitemtime, fromServer, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                if (getActivity() == null) {
                    return;
                }
                if (ret == 1 && comments.size() > 0) {
                    // newest first
                    Collections.sort(comments, new Comparator<Comment>() {
                        @Override
                        public int compare(Comment lhs, Comment rhs) {
                            // For comments with times 5 and 9, compare(5, 9) returns 1, so the one
                            // created at 9 sorts ahead.
                            return (lhs.CreateTime < rhs.CreateTime) ? 1 : -1;
                        }
                    });
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        });
    }

    @Override
    public void likeItem(){
        // A like is sent as an ordinary comment of COMMENTTYPE_LIKE, with a fixed message and
        // photoid 0.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", "Like it."));
        params.add(new NameValue("photoid", 0));
        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_LIKE, params, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                // As in loadMore, stop here if the fragment is no longer attached.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success the liked id is recorded in CacheMap, the comment is inserted
                        // at position 1, and it is handed to CommentProxy's cache.
                        if (ret == 1) {
                            CacheMap.saveLikeItemId(getActivity(), mItem.getId());
                            listAdapter.appendData(comment);
                            CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, comment);
                        } else {
                            // The failure message is anchored on the list, because this path has
                            // no button to attach it to.
                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shared by the fragment and its adapter. Index 0 holds the entry, and later rows are the
     * comments in the order appendData inserted them.
     */
    List<Entry> comments = new ArrayList<>();

    public class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        private static final int ITEMVIEWTYPE_ACTION_BAR = 0;

        private static final int ITEMVIEWTYPE_TYPE_MARKET = 11;

        private Chat chat;

        /**
         * Inserting at index 1 keeps the entry on top and puts the newest addition right below it:
         * [entry, c1] plus c2 gives [entry, c2, c1]. On an empty list the item becomes index 0.
         * notifyDataSetChanged rebinds every row.
         */
        public void appendData(Entry en) {
            if (comments.size() >= 1) {
                comments.add(1, en);
            } else {
                comments.add(en);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the taken time of the last row, or null when the list is empty or its last
         * element is not a Comment.
         */
        public Long getLastItemTime() {
            Long lastItemTime = null;
            if (comments.size() > 0) {
                Entry en = comments.get(comments.size() - 1);
                if (en instanceof Comment) {
                    lastItemTime = en.getTakenTime();
                }
            }

            return lastItemTime;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The entry gets the market holder; every row below it (a like) is a text comment.
            BaseViewHolder holder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_MARKET:
                    // The market holder receives the bundle the fragment got in onCreate, so it
                    // can restore its own state.
                    holder = new ItemMarketViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_market_place_comment, parent, false), savedInstanceState);
                    break;
                default:
                    holder = new ItemTextCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_text, parent, false));
            }
            // Each holder gets the activity, whichever view type was created.
            holder.setActivity(getActivity());
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            final Entry entry = comments.get(position);
            holder.bindData(entry);

            // Only rows past index 1 can be deleted by a long press. The listener is cleared on
            // the other rows because holders are recycled: a holder first bound at position 3 and
            // later rebound at 0 would otherwise keep its delete dialog.
            if (position > 1) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        new AlertDialog.Builder(v.getContext())
                                .setTitle(getResources().getString(R.string.delete))
                                .setMessage(R.string.tip_remove_this_comment)
                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface v, int which) {
                                        // The callback removes the item only when the delete
                                        // succeeded, and does so on the UI thread.
                                        CommentProxy.getInstance().deleteComment(entry.getFollowingId(), entry.getId(), new BaseCallback() {
                                            @Override
                                            public void callback() {
                                                if (ret != 1 || getActivity() == null) {
                                                    return;
                                                }
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The row is removed by the entry captured at bind
                                                        // time, not by its position, so the right row goes
                                                        // even if other rows were inserted while the delete
                                                        // request was running.
                                                        comments.remove(entry);
                                                        notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface v, int which) {
                                        v.dismiss();
                                    }
                                })
                                .show();
                        // Returning true consumes the long press, so no ordinary click follows it.
                        return true;
                    }
                });
            } else {
                holder.itemView.setOnLongClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            // Includes the entry row, so the count is never below 1 once onViewCreated has run.
            return comments.size();
        }

        @Override
        public int getItemViewType(int position) {
            Entry entry = comments.get(position);
            // Every row except position 0 reports ITEMVIEWTYPE_ACTION_BAR.
            return (position == 0) ? ITEMVIEWTYPE_TYPE_MARKET : ITEMVIEWTYPE_ACTION_BAR;
        }
    }

}
