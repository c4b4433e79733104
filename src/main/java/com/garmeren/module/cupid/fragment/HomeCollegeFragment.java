/*
 * Shows the results of one event's command as a stack of swipeable cards, with pull-to-refresh, a
 * filter button and a QR code image that can be long-pressed to share. refreshView fetches the
 * event, runs its command and fills mData and pageData, the two lists given to
 * CollegeEventAdapter. loadMore runs the same command for the next page once the last card is
 * swiped away. A FilterRefresh from the bus stores gender and age bounds and turns filtering on,
 * after which each command URL is the event's ActionUrl with those conditions spliced in. Network
 * callbacks return early when the fragment has no activity and change lists and views only on the
 * UI thread.
 */
package com.garmeren.module.cupid.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.events.FilterRefresh;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.cupid.activity.FilterHomeDataActivity;
import com.garmeren.module.cupid.adapter.CollegeEventAdapter;
import com.garmeren.module.cupid.view.CardItemAnimator;
import com.garmeren.module.cupid.view.CardItemTouchHelperCallback;
import com.garmeren.module.cupid.view.CardLayoutManager;
import com.garmeren.module.cupid.view.OnSwipeListener;
import com.squareup.otto.Subscribe;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeCollegeFragment extends Fragment {

	private final static String TAG = "HomeCollegeFragment";
	private CollegeEventAdapter listAdapter;
	private RecyclerView listView;
	private SwipeRefreshLayout refreshPullDownView;
	private LinearLayout errorLayout;
	private LinearLayout bottomView;

	/**
	 * The cards shown now. The adapter and the swipe callback share this list, and each load
	 * clears or refills it.
	 */
	final List<Event> mData = new ArrayList<>();

	/**
	 * Scratch copy used only while the screen configuration changes.
	 */
	final List<Event> data = new ArrayList<>();
	/**
	 * 分页加载展示数据源
	 */
	List<Event> pageData = new ArrayList<>();

	/**
	 * Event whose command fills the cards, read from the "eventID" argument in onCreateView.
	 */
	private long eventId;

	/**
	 * False until the first FilterRefresh arrives. No code here sets it back to false, so every
	 * later refresh and loadMore is filtered.
	 */
	private boolean isFilter = false;

	private int width;

	/**
	 * Values from the last FilterRefresh. Gender and the age bounds go into the command URL.
	 */
	private float distance;
	private int gender,minAge,maxAge;

	private ImageView ivQrCode;

	private Bitmap qrCodeBitmap;

    private int tileWidth;

	/**
	 * Set by each successful refreshView. A filtered loadMore reads its ActionUrl, so a refresh
	 * must succeed before cards can be paged with a filter.
	 */
	private Event mEvent;

	private Bundle savedInstanceState;

	/**
	 * Built on the thread that creates the fragment, so the bitmap is set on that thread's looper.
	 * The message contents are ignored.
	 */
	private Handler imageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			ivQrCode.setImageBitmap(qrCodeBitmap);
		}
	};

	/**
	 * The id is stored as a primitive long, so passing a null Long throws on unboxing.
	 */
	public static HomeCollegeFragment newInstance(Long id) {
		HomeCollegeFragment fragment = new HomeCollegeFragment();
		Bundle args = new Bundle();
		args.putLong("eventID", id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		EventBus.getBus().register(this);
        tileWidth = SystemUtil.getScreenWidth(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home_college, container, false);
		eventId = getArguments().getLong("eventID");
		listView = (RecyclerView) rootView.findViewById(R.id.list_view);
        WindowManager wm = getActivity().getWindowManager();
        width = wm.getDefaultDisplay().getWidth();
		errorLayout = (LinearLayout)rootView.findViewById(R.id.error_layout);
		refreshPullDownView = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_pull_down_view);
		bottomView = (LinearLayout)rootView.findViewById(R.id.bottom_view);
		ivQrCode = (ImageView)rootView.findViewById(R.id.iv_qr_code);
		// Needs listView, refreshPullDownView, bottomView and ivQrCode found first, since initInfo
		// wires them all.
		initInfo(savedInstanceState);
		View btnFilter = rootView.findViewById(R.id.filter_btn);
		View btnBackLeft = rootView.findViewById(R.id.left_btn);
		View btnMenuRight = rootView.findViewById(R.id.right_btn);
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the filter screen. Its choice returns here as a FilterRefresh on the bus,
				// handled by whenDataNeedFilter.
				FilterHomeDataActivity.goActivty(getActivity());
			}
		});
		btnBackLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		btnMenuRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		return rootView;
	}

	private CardItemTouchHelperCallback cardCallback;

	private void initInfo(Bundle savedInstanceState) {
		listView.setItemAnimator(new CardItemAnimator());
		listView.getItemAnimator().setRemoveDuration(500);
		listAdapter = new CollegeEventAdapter(mData,pageData,getActivity(),savedInstanceState);
		// Picks the adapter's layout type from the current orientation; screenChanged updates it
		// later.
		listAdapter.setType(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		listView.setAdapter(listAdapter);

		// The callback gets the same mData list that the adapter shows.
		cardCallback = new CardItemTouchHelperCallback<>(listView.getAdapter(), mData);
		cardCallback.setOnSwipedListener(new OnSwipeListener<Event>() {

			@Override
			public void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction) {

			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, Event o, int direction) {

			}

			@Override
			public void onSwipedClear() {
				// Runs when every card has been swiped away, fetching the next page in the current
				// filter mode.
				loadMore(isFilter);
			}

		});
		final ItemTouchHelper touchHelper = new ItemTouchHelper(cardCallback);
		final CardLayoutManager cardLayoutManager = new CardLayoutManager(listView, touchHelper);
		listView.setLayoutManager(cardLayoutManager);
		// The layout manager holds the touch helper, and the helper is attached to the same list.
		touchHelper.attachToRecyclerView(listView);

		ivQrCode.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// With no usable bitmap there is nothing to save or share.
				if(qrCodeBitmap == null || qrCodeBitmap.isRecycled()){
					return false ;
				}
				File pictureDir = FileUtil.getDirectory("picture");
				pictureDir.mkdirs();
				// Every long press overwrites the same file in the picture directory.
				final File file = new File(pictureDir, "qrcode.jpg");
				FileUtil.saveBitmap(qrCodeBitmap,file);
				// The profile's account name and content fill the share text, and the saved file
				// is attached to the share entry.
				UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
					@Override
					public void callback(final Event event) {
						if(getActivity() == null){
							return;
						}
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(ret != 1 || getActivity() == null){
									return;
								}

								final ShareEntry entry = new ShareEntry(5, event.getAccountName() + " share " + getActivity().getResources().getString(R.string.app_name) + " with you",
										!TextUtils.isEmpty(event.getAccountName())?event.getContent():event.getContent(), "http://app.share-host.example/conf/" + AppConfiguration.get().APP + ".html",
										"", event.getAccountName(),file.getAbsolutePath());
								ShareHelper.sendShare(getActivity(),entry);
							}
						});
					}
				});

				// Returns false whether or not a share was started.
				return false;
			}
		});

		refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Old cards are cleared and the adapter is told before the forced reload.
				mData.clear();
				pageData.clear();
				listAdapter.notifyDataSetChanged();
				refreshView(true,isFilter);
			}
		});

		Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(),R.mipmap.ic_launcher);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] bytes = baos.toByteArray();
		// The launcher icon goes through PNG bytes to give a fresh bitmap, which is passed to
		// createQRCode with a 200 dp square size.
		Bitmap imgBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

		qrCodeBitmap = EncodingUtils.createQRCode("http://app.share-host.example/conf/"
				+ AppConfiguration.get().APP + ".html",
				Util.dip2px(getContext(),200), Util.dip2px(getContext(),200), imgBitmap);


		if(qrCodeBitmap == null || qrCodeBitmap.isRecycled()){
			return ;
		}
		// The bitmap is shown later through imageHandler rather than set directly here.
		imageHandler.sendEmptyMessage(0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The first load runs once initInfo has wired the views in onCreateView.
		refreshView(true,isFilter);
	}

	public void refreshView(final boolean force, final boolean isFilter) {
		EventProxy.getInstance().getEvent(eventId, force, new EventCallback() {
			@Override
			public void callback(Event event) {
				if (ret == 1 && event != null && getActivity() != null) {
					mEvent = event;
					String url = ":";
					if(isFilter){
						String baseUrl = event.ActionUrl;
						// Splits ActionUrl at its last "&r" so the conditions go just before it.
						// With ActionUrl "q&r=1", gender 2 and ages 20 to 30, the URL becomes
						// ":@@q AND originalid=2 AND rank>=20 AND rank<=30&r=1".
						String prefixUrl = baseUrl.substring(0,baseUrl.lastIndexOf("&r"));
						String suffixUrl = baseUrl.substring(baseUrl.lastIndexOf("&r"),baseUrl.length());
						String keyWords = "";
						if(gender == 0){
							// Gender 0 adds only the age conditions, with no originalid term.
							keyWords = " AND rank>="+minAge+" AND rank<="+maxAge;
						}else {
							keyWords = " AND originalid="+gender+" AND rank>="+minAge+" AND rank<="+maxAge;
						}
						url = ":@@" + prefixUrl + keyWords + suffixUrl;
					}
					// A refresh passes null for the last item time and the page, unlike loadMore.
					EventProxy.getInstance().command(event.getId(),isFilter ? url : ":",null, null, null, 12, force, new CommandCallback() {
						@Override
						public void callback() {
							if (ret == 1 && getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// An empty result stops the refresh indicator, and a
										// filtered one empties the cards.
										if (events.size() > 0) {
											// A filtered result replaces the current cards, while
											// an unfiltered one is appended to them.
											if(isFilter){
												mData.clear();
												pageData.clear();
											}
											mData.addAll(events);
											pageData.addAll(events);
											refreshPullDownView.setRefreshing(false);
											refreshPullDownView.setVisibility(View.GONE);
											bottomView.setVisibility(View.VISIBLE);
											errorLayout.setVisibility(View.GONE);
											listAdapter.notifyDataSetChanged();
										} else {
											refreshPullDownView.setRefreshing(false);
											if (isFilter) {
												mData.clear();
												pageData.clear();
												listAdapter.notifyDataSetChanged();
											}
										}
									}
								});
							} else if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										refreshPullDownView.setRefreshing(false);
									}
								});
							}
						}
					});
				} else if (getActivity() != null) {
					// The error code is read in the callback and kept in a final local so the UI
					// runnable can use it.
					final boolean showError = "99".equals(error);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshPullDownView.setRefreshing(false);
							if (showError) {
								errorLayout.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}
		});
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getBus().unregister(this);
	}

	/**
	 * Builds the same filtered URL as refreshView, but asks for the page after the adapter's last
	 * item time and always forces the request.
	 */
	public void loadMore(boolean isFilter){
		String url = ":";
		if(isFilter){
			String baseUrl = mEvent.ActionUrl;
			String prefixUrl = baseUrl.substring(0,baseUrl.lastIndexOf("&r"));
			String suffixUrl = baseUrl.substring(baseUrl.lastIndexOf("&r"),baseUrl.length());
			String keyWords = "";
			if(gender == 0){
				keyWords = " AND rank>="+minAge+" AND rank<="+maxAge;
			}else {
				keyWords = " AND originalid="+gender+" AND rank>="+minAge+" AND rank<="+maxAge;
			}
			url = ":@@" + prefixUrl + keyWords + suffixUrl;
		}
		EventProxy.getInstance().command(eventId,isFilter ? url : ":",null, listAdapter.getLastItemTime(), listAdapter.getNextDataPage(), 12, true, new CommandCallback() {
			@Override
			public void callback() {
				if(getActivity() == null){
					return;
				}
				listView.post(new Runnable() {
					@Override
					public void run() {
						// A failed or empty page shows the refresh view again and hides the bottom
						// bar.
						if (ret != 1 || events.size() <= 0 || getActivity() == null) {
							refreshPullDownView.setVisibility(View.VISIBLE);
							bottomView.setVisibility(View.GONE);
							return;
						}
						// mData holds only the new page, while pageData keeps adding up every page
						// loaded.
						mData.clear();
						mData.addAll(events);
						pageData.addAll(events);
						// Already on the UI thread through listView.post, so runOnUiThread runs
						// this right away.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listAdapter.notifyDataSetChanged();
								refreshPullDownView.setRefreshing(false);
								refreshPullDownView.setVisibility(View.GONE);
								bottomView.setVisibility(View.VISIBLE);
							}
						});
					}
				});
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Cleared first so the copy holds only the cards from before the change.
		data.clear();
		screenChanged(newConfig);
	}

	private void screenChanged(Configuration newConfig) {
		// Copies the cards, removes them from view, puts the same cards back and redraws them in
		// the layout type for the new orientation.
		data.addAll(listAdapter.getData());
		mData.clear();
		pageData.clear();
		listAdapter.notifyItemRangeRemoved(0, listAdapter.getItemCount());
		mData.addAll(data);
		pageData.addAll(data);
		listAdapter.setType(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		listAdapter.notifyDataSetChanged();
	}

	@Subscribe
	public void whenDataNeedFilter(FilterRefresh ev){
		distance = ev.distance;
		gender = ev.gender;
		minAge = ev.minAge;
		maxAge = ev.maxAge;
		// Filtering stays on from now on, and the forced refresh replaces the cards with filtered
		// results.
		isFilter = true;
		refreshView(true,isFilter);
	}

}
