/*
 * Shows one entry as a scrolling list: the first row is a head view chosen from the entry's kind,
 * the second is an action bar, and the remaining rows are chat comments. The fragment and its
 * inner CommentAdapter share the comments list. onViewCreated seeds it with the entry twice for
 * the two fixed rows, and loadMore appends server comments sorted newest first. Sent text, like
 * and photo comments, and comments returned by another activity, are inserted at index 2 so they
 * sit directly under the action bar. Every send goes through CommentProxy.sendComment, whose
 * callbacks hop to the UI thread before touching the adapter, and lifecycle calls are forwarded to
 * the head holder when it is the map head.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ToLikeChatItemEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Photo;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemActionBarViewHolder;
import com.garmeren.android.view.item.ItemAudioCommentViewHolder;
import com.garmeren.android.view.item.ItemBroadcastHeadViewHolder;
import com.garmeren.android.view.item.ItemFileHeadViewHolder;
import com.garmeren.android.view.item.ItemFilePdfViewHolder;
import com.garmeren.android.view.item.ItemFullHeadViewHolder;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.view.item.ItemPhotoCommentViewHolder;
import com.garmeren.android.view.item.ItemTextCommentViewHolder;
import com.garmeren.android.view.item.ItemVideoCommentViewHolder;
import com.garmeren.android.view.item.ItemYoutubeViewHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatItemFragment extends BaseItemFragment{
	private static final String TAG = "ChatItemFragment";

	private EditText commentEditBox;
	private View cameraBtn;
	private RecyclerView listView;
	private CommentAdapter listAdapter;
	/**
	 * Screen width read in onCreate; only the broadcast head holder receives it.
	 */
	private int tileWidth;
	/**
	 * Kept from onCreate so that onCreateViewHolder can hand it to the map head holder, which is
	 * built well after onCreate returns.
	 */
	private Bundle savedInstanceState;
	private boolean isLoadMore = false;
	/**
	 * Backing list of the adapter. Index 0 is the head entry, index 1 is the same entry again for
	 * the action bar, and index 2 onward are comments; getItemViewType and onBindViewHolder depend
	 * on these positions.
	 */
	List<Entry> comments = new ArrayList<>();
	
	/**
	 * Creates the fragment with an empty arguments bundle and sets the shown entry directly on the
	 * instance rather than through the bundle.
	 */
	public static ChatItemFragment newInstance(Entry entry) {
		ChatItemFragment fragment = new ChatItemFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		fragment.mItem = entry;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		tileWidth = SystemUtil.getScreenWidth(getActivity());
		// Pairs with the unregister in onDestroy, so the bus delivers ToLikeChatItemEvent for the
		// fragment's whole lifetime, not only while its view exists.
		EventBus.getBus().register(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_item, container, false);
		cameraBtn = rootView.findViewById(R.id.pic_camera_btn);
		cameraBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PickPhotoActivity.pickPhoto(getActivity(), 1);
			}
		});
		commentEditBox = (EditText) rootView.findViewById(R.id.comment_edit_box);
		commentEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the IME send action is consumed; other actions return false and are left to
				// the editor's default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden even when the box is empty and nothing gets sent.
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);
					}
					if (!TextUtils.isEmpty(v.getText())) {
						List<NameValue> params = NameValue.list();
						params.add(new NameValue("message", v.getText().toString()));
						params.add(new NameValue("photoid", 0));

						// The result is posted to the UI thread before the adapter is touched, and
						// it is dropped if the fragment is no longer attached to an activity.
						CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_GENERIC, params, new CommentCallback() {
							@Override
							public void callback(final Comment comment) {
								final Activity activity = getActivity();
								if (activity == null) {
									return;
								}
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// A ret of 1 counts as success: the comment is inserted
										// below the action bar and cached. Any other value shows a
										// snackbar instead.
										if (ret == 1) {
											listAdapter.appendData(comment);
											CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, comment);
										} else {
											Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
										}
									}
								});
							}
						});
					}
					// The box is cleared whether or not anything was sent.
					commentEditBox.setText("");
					handled = true;
				}
				return handled;
			}
		});
		listView = (RecyclerView) rootView.findViewById(R.id.list_view);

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

				int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
				int totalItemCount = mLayoutManager.getItemCount();
				// True when the last row is visible and the list is moving down, e.g. 12 rows with
				// position 11 visible and dy > 0.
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
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Two copies of the entry fill positions 0 and 1. The first call adds to an empty list,
		// and the second finds one element and so also appends; later appendData(Entry) calls then
		// insert at index 2.
		listAdapter.appendData(mItem);
		listAdapter.appendData(mItem);
		// Only an entry with a positive id is asked for comments; the initial load passes a null
		// time and forces the server.
		if (mItem != null && mItem.getId() > 0) {
			loadMore(null, true);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The head holder gets this call only when it is the map variant; the same check repeats
		// in onSaveInstanceState, onResume, onPause and onDestroy.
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
	 * Asks CommentProxy for the entry's chat comments, passing lastItemTime and fromServer through
	 * unchanged. A successful, non-empty result is appended at the end of the list.
	 */
	private void loadMore(Long lastItemTime, boolean fromServer) {
		CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, lastItemTime, fromServer, null, null, new CommentListCallback() {
			@Override
			public void callback(final List<Comment> comments) {
				if (ret == 1 && getActivity() != null && comments.size() > 0) {
					// Sorted newest first, because the comparator returns 1 when lhs is older: a
					// CreateTime of 200 comes before 100. The sort runs on the callback's thread,
					// before the hand-off.
					Collections.sort(comments, new Comparator<Comment>() {
						@Override
						public int compare(Comment lhs, Comment rhs) {
							return lhs.CreateTime < rhs.CreateTime ? 1 : -1;
						}
					});

					// The list change and notifyDataSetChanged run together on the UI thread,
					// where the RecyclerView reads the list.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listAdapter.appendData(comments);
						}
					});
				}
			}
		});
	}

	/**
	 * Otto delivers ToLikeChatItemEvent here. Only an unlike event acts, by sending a dislike
	 * comment.
	 */
	@Subscribe
	public void toLikeChatItem(ToLikeChatItemEvent event) {
		if (!event.liked) {
			disLikeItem();
		}
	}

	/**
	 * Sends a dislike-typed comment. On success only the cached dislike id is recorded; unlike
	 * likeItem, the list is left unchanged.
	 */
	private void disLikeItem() {
		List<NameValue> paras = NameValue.list();
		paras.add(new NameValue("message", "DisLike it."));
		paras.add(new NameValue("photoid", 0));
		CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_DISLIKE, paras, new CommentCallback() {
			@Override
			public void callback(final Comment comment) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ret == 1) {
							CacheMap.dislikeItemId(getActivity(), mItem.getId());
						} else {
							Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	/**
	 * On success the liked id is cached, and the returned like comment is inserted under the
	 * action bar.
	 */
	@Override
	public void likeItem() {
		List<NameValue> params = NameValue.list();
		params.add(new NameValue("message", "Like it."));
		params.add(new NameValue("photoid", 0));
		CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_LIKE, params, new CommentCallback() {
			@Override
			public void callback(final Comment comment) {
				final Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ret == 1) {
							CacheMap.saveLikeItemId(activity, mItem.getId());
							listAdapter.appendData(comment);
						} else {
							Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Only RESULT_OK results are handled: request 2 carries picked photo paths, and request 9
		// carries a comment as JSON.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 2) {
				String[] pathes = result.getStringArrayExtra("photos");
				if (pathes.length > 0) {
					// Only the first picked path is uploaded.
					String path = pathes[0];
					TransferMgr transferMgr = new TransferMgr(ItemActivity.instance);
					File imageFile = new File(path);
					String key = "file/" + mItem.getFollowingId() + "/" + imageFile.getName();
					transferMgr.upload(key, path, new TransferUploadListener() {
						
						@Override
						public void onSuccess(Long dataId, String path, final String key) {
							String url = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
							List<NameValue> params = NameValue.list();
							params.add(new NameValue("message", "Photo"));
							params.add(new NameValue("pageurl", url));
							
							CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_GENERIC, params, new CommentCallback() {
								@Override
								public void callback(final Comment comment) {
									ItemActivity.instance.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (ret == 1) {
												listAdapter.appendData(comment);
												CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, comment);
											} else {
												Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
											}
										}
									});
								}
							});
						}
						
						@Override
						public void onFailure(Long dataId) {
							ItemActivity.instance.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
								}
							});
						}
					});
				}
			} else if(requestCode == 9){
				// The data extra is parsed into a Comment, which is inserted and cached the same
				// way as a sent comment.
				Gson gson = new Gson();
				String json = result.getStringExtra("data");
				Comment comment = gson.fromJson(json, Comment.class);
				listAdapter.appendData(comment);
				CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, comment);
			}
		}
	}

	/**
	 * Row roles come from position (0 head, 1 action bar, the rest comments), with the head
	 * variant and the comment variant read from the entries themselves.
	 */
	public class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
		/**
		 * View type ids; each has a matching case in onCreateViewHolder.
		 */
		private static final int ITEMVIEWTYPE_HEAD_MAP = 1;
		private static final int ITEMVIEWTYPE_HEAD_BROADCAST = 3;
		private static final int ITEMVIEWTYPE_ACTION_BAR = 0;
		private static final int ITEMVIEWTYPE_HEAD_FULL = 2;
		private static final int ITEMVIEWTYPE_COMMENT_TEXT = 4;
		private static final int ITEMVIEWTYPE_COMMENT_AUDIO = 5;
		private static final int ITEMVIEWTYPE_COMMENT_PHOTO = 6;
		private static final int ITEMVIEWTYPE_COMMENT_VIDEO = 7;
		private static final int ITEMVIEWTYPE_NULL = 8;
		private static final int ITEMVIEWTYPE_HEAD_FILE = 9;
		private static final int ITEMVIEWTYPE_VIDEO_YOUTUBE = 10;
		private static final int ITEMVIEWTYPE_FILE_PDF = 11;
		/**
		 * The Chat most recently seen at position 0 by getItemViewType.
		 */
		private Chat chat;

		/**
		 * Once the two fixed rows exist, inserts at index 2 so the newest entry shows right below
		 * the action bar. With fewer than two rows it appends, which is how onViewCreated builds
		 * the fixed rows.
		 */
		public void appendData(Entry entry) {
			if (comments.size() >= 2){
				comments.add(2, entry);
			}else {
				comments.add(entry);
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Appends a batch after everything already listed; loadMore feeds it results already
		 * sorted newest first.
		 */
		public void appendData(List<Comment> newComments) {
			comments.addAll(newComments);
			notifyDataSetChanged();
		}
		
		/**
		 * Returns the taken time of the last row when it is a Comment. It returns null for an
		 * empty list or when the last row is the head or action bar entry.
		 */
		public Long getLastItemTime() {
			Long lastItemTime = null;
			if (comments.size() > 0) {
				Entry entry = comments.get(comments.size() -1);
				if (entry instanceof Comment) {
					lastItemTime = entry.getTakenTime();
				}
			}
			return lastItemTime;
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			BaseViewHolder holder = null;
			switch (viewType) {
			case ITEMVIEWTYPE_HEAD_MAP:
				holder = new ItemMapHeadViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_head_map, parent, false), savedInstanceState);
				headViewholder = holder;
				break;
			case ITEMVIEWTYPE_HEAD_FULL:
				holder = new ItemFullHeadViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_head_full, parent, false));
				headViewholder = holder;
				break;
			case ITEMVIEWTYPE_HEAD_BROADCAST:
				holder = new ItemBroadcastHeadViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_head_broadcast, parent, false), tileWidth);
				headViewholder = holder;
				break;
			case ITEMVIEWTYPE_COMMENT_TEXT:
				holder = new ItemTextCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_text, parent, false));
				break;
			case ITEMVIEWTYPE_COMMENT_AUDIO:
				holder = new ItemAudioCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_audio, parent, false));
				break;
			case ITEMVIEWTYPE_COMMENT_PHOTO:
				holder = new ItemPhotoCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_photo, parent, false));
				break;
			case ITEMVIEWTYPE_COMMENT_VIDEO:
				holder = new ItemVideoCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_video, parent, false));
				break;
			case ITEMVIEWTYPE_ACTION_BAR:
				holder = new ItemActionBarViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_action_bar, parent, false));
				((ItemActionBarViewHolder) holder).activity = getActivity();
				actionViewholder = holder;
				break;
			case ITEMVIEWTYPE_HEAD_FILE:
				// The file head reuses the full head layout.
				holder = new ItemFileHeadViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_head_full, parent, false));
				headViewholder = holder;
				break;
			case ITEMVIEWTYPE_VIDEO_YOUTUBE:
				// The YouTube and PDF holders share the PDF view layout.
				holder = new ItemYoutubeViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_pdf_view, parent, false));
				break;
			case ITEMVIEWTYPE_FILE_PDF:
				holder = new ItemFilePdfViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_pdf_view, parent, false));
				break;
			case ITEMVIEWTYPE_NULL:
				// Used for a head entry that is neither Chat nor Photo: an empty TextView that
				// binds nothing.
				holder = new BaseViewHolder(new TextView(getActivity())) {
					@Override
					public void bindData(Entry data) {

					}

					@Override
					public void setTileWidth(int width) {

					}
				};
				break;
			}
			holder.setActivity(getActivity());
			return holder;
		}

		@Override
		public void onBindViewHolder(BaseViewHolder holder, int position) {
			final Entry entry = comments.get(position);
			holder.bindData(entry);
			// Long-press delete is attached only to comment rows. Positions 0 and 1 use other view
			// types, so their holders are never rebound at comment positions.
			if (position > 1) {
				holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {

						new AlertDialog.Builder(v.getContext())
								.setTitle(getResources().getString(R.string.delete))
								.setMessage(R.string.tip_remove_this_comment)
								.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Deletes by the comment's own following id and id. The
										// row is then removed by value with List.remove(Object),
										// not by the position captured at bind time, so a row
										// shifted by later inserts is still found.
										CommentProxy.getInstance().deleteComment(entry.getFollowingId(), entry.getId(), new BaseCallback() {
											@Override
											public void callback() {
												getActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														comments.remove(entry);
														notifyDataSetChanged();
													}
												});
											}
										});
									}
								}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
						return true;
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return comments.size();
		}

		@Override
		public int getItemViewType(int position) {
			// The map head is the default, so any Chat that reaches the TYPE_MAPCHAT branch keeps
			// it.
			int type = ITEMVIEWTYPE_HEAD_MAP;
			Entry entry = comments.get(position);
			if (position == 0) {
				// The first matching check wins. A Chat whose PageUrl ends with m3u8 gets the
				// broadcast head even if its Type is file chat, and a youtu.be PageUrl gets the
				// YouTube row only when the chat is not a file or map chat and has no file extra.
				if (mItem instanceof Chat) {
					chat = (Chat) entry;
					if (!TextUtils.isEmpty(chat.PageUrl) && chat.PageUrl.endsWith("m3u8")) {
						type = ITEMVIEWTYPE_HEAD_BROADCAST;
					} else if(chat.Type == Chat.TYPE_FILECHAT){
						type = ITEMVIEWTYPE_HEAD_FILE;
					}else if(chat.Type == Chat.TYPE_MAPCHAT){
						// chat type 8 keeps the map head
					}else if(chat.hasExtraInfo("file")){
						type = ITEMVIEWTYPE_FILE_PDF;
					}else if(!TextUtils.isEmpty(chat.PageUrl) && chat.PageUrl.contains("youtu.be")){
						type = ITEMVIEWTYPE_VIDEO_YOUTUBE;
					} else {
						type = ITEMVIEWTYPE_HEAD_FULL;
					}
				} else if(mItem instanceof Photo){
					type = ITEMVIEWTYPE_HEAD_FULL;
				}else {
					type = ITEMVIEWTYPE_NULL;
				}
			} else if(position == 1){
				type = ITEMVIEWTYPE_ACTION_BAR;
			} else {
				// Rows from 2 on are treated as comments: no PageUrl means text, .vod or .mp4
				// means video, and any other URL means photo. For example, .../clip.mp4 gives
				// video and .../a.jpg gives photo.
				Comment comment = (Comment) entry;
				if (comment == null || TextUtils.isEmpty(comment.PageUrl)) {
					type = ITEMVIEWTYPE_COMMENT_TEXT;
				} else if (comment.PageUrl.endsWith(".vod") || comment.PageUrl.endsWith(".mp4")) {
					type = ITEMVIEWTYPE_COMMENT_VIDEO;
				} else {
					type = ITEMVIEWTYPE_COMMENT_PHOTO;
				}
			}
			return type;
		}
	}
}
