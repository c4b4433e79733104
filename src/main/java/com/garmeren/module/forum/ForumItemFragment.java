/*
 * Shows one forum entry followed by its chat comments in a vertical RecyclerView. Comments are
 * fetched ten per page, and another page is appended when a downward scroll comes within two rows
 * of the end. The shared comments list holds the entry at position 0, then the visible comments,
 * then footObject as the last row; the adapter, the fetch callback and the event-bus handlers all
 * edit it. mData collects every fetched comment, filtered ones included, and is handed to the
 * header row's holder. Registration with the event bus spans onCreate to onDestroy, so add, delete
 * and scroll events arrive only between those calls.
 */
package com.garmeren.module.forum;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ReplyChatActivity;
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.events.ScrollToItemEvent;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.fragments.helper.FootObject;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.view.item.ItemPhotoForumViewHolder;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ForumItemFragment extends BaseItemFragment {

	private final static String TAG = "ForumItemFragment";

	private RecyclerView listView;

	private CommentAdapter listAdapter;

	private FootView footView;

	/**
	 * Starts true so the first downward scroll can page; each fetch resets it to whether that page
	 * came back full.
	 */
	private boolean isLoadMore = true;
	
	/**
	 * Rows in adapter order; the footer object is removed before each append and re-added after it
	 * so it stays last.
	 */
	List<Entry> comments = new ArrayList<>();

	/**
	 * Single footer row whose content view is the FootView built in onCreateView.
	 */
	public FootObject footObject = new FootObject();
	/**
	 * Page number of the latest scroll-triggered request; the first load passes page 1 directly
	 * instead of reading this field.
	 */
	private int page = 1;
	private List<Comment> mData = new ArrayList<>();

	/**
	 * The entry is kept in a field rather than in the arguments bundle; BaseItemFragment keeps it in
	 * the saved state for a copy the system recreates.
	 */
	public static ForumItemFragment newInstance(Entry entry) {
		ForumItemFragment fragment = new ForumItemFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		fragment.mItem = entry;
		return fragment;
	}

	public ForumItemFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;

		tileWidth = SystemUtil.getScreenWidth(getActivity());
		// Paired with the unregister in onDestroy; the @Subscribe methods below receive events
		// only while registered.
		EventBus.getBus().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_forum_item, container, false);

		listView = (RecyclerView) rootView.findViewById(R.id.list_view);
		TextView replyButton = (TextView) rootView.findViewById(R.id.reply_button);
		listAdapter = new CommentAdapter();
		final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

		listView.setLayoutManager(mLayoutManager);
		listView.addItemDecoration(new DividerDecoration(getActivity()));

		listView.setAdapter(listAdapter);

		footView = new FootView(getActivity());
		footView.getContentView();
		footObject.contentView = footView.getContentView();
		listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Example: with 12 rows and the last visible at position 10, 10 >= 12 - 2, so a
				// downward scroll requests the next page; dy > 0 keeps upward scrolls from paging.
				int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
				int totalItemCount = mLayoutManager.getItemCount();
				if(lastVisibleItem >= (totalItemCount - 2) && dy > 0 && isLoadMore){
					CLog.i(TAG, "Ignore load");
					// The counter advances before the call, and loadMore receives the new number
					// as its own page argument.
					page++;
					loadMore(null, true, page);
				}
			}
		});

		replyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the reply chat for this entry, passing its following id and its id.
				ReplyChatActivity.goChat(getActivity(), null, null, null,
						mItem.getFollowingId(), mItem.getId());
			}
		});
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Only entries with a positive id are fetched; otherwise the list stays empty with no
		// header row, since the entry is added only by the page-1 callback.
		if (mItem.getId() > 0) {
			loadMore(null, true, 1);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Forwards the lifecycle call to the header holder when it is an ItemMapHeadViewHolder;
		// the same check repeats in onSaveInstanceState, onResume, onPause and onDestroy.
		if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
			((ItemMapHeadViewHolder) headViewholder).onLowMemory();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
			((ItemMapHeadViewHolder) headViewholder).onSaveInstanceState(outState);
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
		EventBus.getBus().unregister(this);
		if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
			((ItemMapHeadViewHolder) headViewholder).onDestroy();
		}
	}

	/**
	 * Holder for the footer row; binding does nothing because the footer view is driven through
	 * footView.setLoading.
	 */
	private class JustViewHolder extends BaseViewHolder<Entry> {

		JustViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		public void bindData(Entry data) {
		}

		@Override
		public void setTileWidth(int w) {
		}
	}


	/**
	 * Requests one page of chat comments for mItem with page size 10 and no last-item time. On the
	 * UI thread it then adds everything to mData, puts the entry first on page 1, sets the footer
	 * state and appends the visible comments.
	 */
	private void loadMore(final Long lastitemtime, boolean reload, final int page) {
		final CommentProxy proxy = CommentProxy.getInstance();
		proxy.getList(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT,
				lastitemtime, reload, 10, page, new CommentListCallback() {
					@Override
					public void callback(final List<Comment> data) {
						// The callback runs off the main thread, so the adapter and the shared
						// lists are only touched inside runOnUiThread below.
						final List<Comment> comment = new ArrayList<>();
						comment.addAll(data);
						// Comments of type 48 are dropped from what is shown, but they are
						// still added to mData and count in the page-size check.
						for (int i = 0; i < data.size(); i++) {
							if (data.get(i).CommentType == Comment.COMMENTTYPE_HOST_POST) {
								comment.remove(data.get(i));
							}
						}
						// A full page of 10 fetched items, type 48 included, means more may
						// follow; a short page stops further paging.
						isLoadMore = (data.size() == 10);
						// Skipped once the fragment has no activity, since there is nothing to
						// post the UI work to.
						if (getActivity() != null)
							if (ret == 1 && comment.size() >= 0) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (data.size() > 0) {
											mData.addAll(data);
										}
										// The entry becomes row 0 only on the first page, ahead of
										// the comments appended below.
										if (page == 1) {
											comments.add(mItem);
										}
										// An empty first page gets its own footer state; otherwise
										// the state depends on whether another page may follow.
										if (page == 1 && comment.size() == 0) {
											footView.setLoading(4);
										} else {
											footView.setLoading(isLoadMore ? 0 : 2);
										}
										listAdapter.appendData(comment);
									}
								});
							}
					}
				});
	}

	/**
	 * Feeds the fragment's comments list to the RecyclerView, so edits made elsewhere appear after
	 * the next notify call.
	 */
	private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {

		private static final int ITEMVIEWTYPE_COMMENT_PHOTO = 6;
		private static final int ITEMVIEWTYPE_FOOT_VIEW = 8;
		private static final int ITEMVIEWTYPE_TYPE_FORUM = 10;

		/**
		 * Appends a single entry ahead of the footer without notifying; RefreshCommentDataList
		 * calls notifyDataSetChanged after it.
		 */
		public void appendData(Entry en) {
			comments.remove(footObject);
			comments.add(en);
			if (!isLoadMore) {
				footView.setLoading(2);
			}
			comments.add(footObject);
		}

		void deleteData(Entry en) {
			if (comments.size() > 0) {
				// remove matches by equals and drops only the first equal entry; nothing changes
				// if none matches.
				comments.remove(en);
			}
			notifyDataSetChanged();
		}


		public void appendData(List<Comment> cs) {
			comments.remove(footObject);
			if (cs.size() > 0) {
				comments.addAll(cs);
			}
			comments.add(footObject);
			notifyDataSetChanged();
		}

		/**
		 * Returns the taken time of the row just before the footer, or null when that row is not a
		 * Comment.
		 */
		public Long getLastItemTime() {
			Long time = null;
			if (comments.size() > 0) {
				// the last entry is the foot object, so look at the one before it
				Entry en = comments.get(comments.size() - 2);
				if (en instanceof Comment) {
					time = en.getTakenTime();
				}
			}
			return time;
		}

		public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			BaseViewHolder itemViewHolder = null;
			// Only the three types produced by getItemViewType are built; any other type leaves
			// the holder null.
			switch (viewType) {
				case ITEMVIEWTYPE_COMMENT_PHOTO:
					View viewNews = LayoutInflater.from(ForumItemFragment.this.getActivity()).inflate(R.layout.item_photo_forum, viewGroup, false);
					itemViewHolder = new ItemPhotoForumViewHolder(viewNews, mItem);
					break;
				case ITEMVIEWTYPE_FOOT_VIEW:
					// All footer holders wrap the same content view.
					itemViewHolder = new JustViewHolder(footObject.contentView);
					break;
				case ITEMVIEWTYPE_TYPE_FORUM:
					View viewNews1 = LayoutInflater.from(ForumItemFragment.this.getActivity()).inflate(R.layout.item_forum_comment, viewGroup, false);
					itemViewHolder = new ItemForumViewHolder(viewNews1, mData);
					break;
			}
			if (itemViewHolder != null) {
				itemViewHolder.setAdapter(listAdapter);
				itemViewHolder.setActivity(ForumItemFragment.this.getActivity());
			}
			return itemViewHolder;
		}

		@Override
		public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
			Entry entry = comments.get(position);
			viewHolder.bindData(entry);
		}

		@Override
		public int getItemCount() {
			return comments.size();
		}

		@Override
		public int getItemViewType(int position) {
			int type;

			// Position 0 is always drawn as the forum entry, whatever object sits there.
			if (position == 0) {
				type = ITEMVIEWTYPE_TYPE_FORUM;
			} else {
				Entry obj = comments.get(position);
				// FootObject rows use the footer layout; every other row after position 0 is drawn
				// as a comment.
				if (obj instanceof FootObject) {
					type = ITEMVIEWTYPE_FOOT_VIEW;
				} else {
					type = ITEMVIEWTYPE_COMMENT_PHOTO;
				}
			}
			return type;
		}
	}

	@Subscribe
	public void RefreshCommentDataList(CommentDataRefreshEvent e) {
		// An add event appends the comment before the footer; otherwise the matching comment is
		// removed.
		if (e.add) {
			listAdapter.appendData(e.comment);
			listAdapter.notifyDataSetChanged();
		} else {
			listAdapter.deleteData(e.comment);
		}
	}

	@Subscribe
	public void ScrollToListItem(ScrollToItemEvent e) {
		// A commentId of 0 means no target; otherwise the view scrolls smoothly to the first row
		// whose id matches when both are compared as ints.
		if (e.commentId != 0) {
			for (int i = 0; i < comments.size(); i++) {
				if (comments.get(i).getId().intValue() == e.commentId.intValue()) {
					listView.smoothScrollToPosition(i);
					return;
				}
			}
		}
	}

}
