/*
 * Shows and posts the comments for one event. onCreateView reads the event id and flag from the
 * arguments, loads the comment list, and sets up a text box, a camera button, an optional voice
 * button and pull-to-refresh. Text is sent from the keyboard's send action. A picked photo that
 * comes back to onActivityResult is uploaded through TransferMgr and then sent as a comment whose
 * page URL points at the stored file, and a comment returned as JSON is added directly. Network
 * callbacks move to the UI thread and first check that the fragment still has an activity.
 * CommentAdapter owns the shared comments list and picks a photo row or a text row by whether a
 * comment has a page URL.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemPhotoCommentViewHolder;
import com.garmeren.android.view.item.ItemTextCommentViewHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.gram.Gram1Event;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SendCommentsFragment extends Fragment {
    private static final String TAG = "SendCommentsFragment";

    private RecyclerView listView;

    /**
     * Checked in the scroll listener when the list is scrolled to its last item. While true, that
     * check logs and returns.
     */
    private boolean isLoadMore = false;
    /**
     * Read from the arguments in onCreateView and used as both ids in every list, send and cache
     * call, and in the upload key.
     */
    private Long eventId ;
    private CommentAdapter listAdapter;
    private EditText commentEditBox;

    private int tileWidth;
    /**
     * From the arguments. When it is 1 the voice button is shown and posts a Gram1Event on the
     * bus.
     */
    private int flag;
    private ImageView voice;
    private View cameraBtn;
    private Bundle savedInstanceState;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * eventId is unboxed by putLong, so a null eventId throws a NullPointerException here.
     */
    public static SendCommentsFragment newInstance(Long eventId , int flag){
        SendCommentsFragment fragment = new SendCommentsFragment();
        Bundle args = new Bundle();
        args.putLong("eventId" , eventId);
        args.putInt("flag" , flag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Full screen width in pixels, taken once when the fragment is created.
        tileWidth = SystemUtil.getScreenWidth(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_comments, container, false);

        eventId = getArguments().getLong("eventId");
        flag = getArguments().getInt("flag");

        voice = (ImageView) view.findViewById(R.id.pic_voice_btn);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiprefreshlayout);

        // For any flag other than 1 the voice button keeps its visibility from the layout and gets
        // no click listener.
        if ( flag == 1 ) {
            voice.setVisibility(View.VISIBLE);
            voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new Gram1Event());
                }
            });
        }

        cameraBtn = view.findViewById(R.id.pic_camera_btn);
        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickPhotoActivity.pickPhoto(getActivity(), 1);
            }
        });
        commentEditBox = (EditText) view.findViewById(R.id.comment_edit_box);
        // Only the IME send action is handled and returns true. Other actions return false and
        // fall through to the default editor behaviour.
        commentEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    //隐藏键盘
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the text is checked, so it closes even when
                    // nothing is sent.
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow( v.getApplicationWindowToken(), 0 );
                    }
                    // Empty text sends nothing. For non-empty text, the message goes with a
                    // photoid of 0, which marks a text-only comment.
                    if (!TextUtils.isEmpty(v.getText())) {
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("message",v.getText().toString()));
                        params.add(new NameValue("photoid", 0));
                        CommentProxy.getInstance().sendComment(eventId, eventId , 1 , 24 , params, new CommentCallback() {
                            @Override
                            public void callback(final Comment comment) {
                                // The callback can arrive on a thread other than the UI thread, so
                                // adapter changes are posted to it. As in loadMore, nothing is
                                // posted once the fragment has no activity.
                                Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // When ret is 1 the new comment is put at the top of the
                                        // list and stored in the local comment cache. Any other
                                        // value leaves the list unchanged and shows a send-failed
                                        // snackbar.
                                        if(ret == 1){
                                            listAdapter.appendData(comment);
                                            CommentProxy.getInstance().cacheComment(eventId, eventId, 6 , 0, comment);
                                        }
                                        else{
                                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                    // The box is cleared right after the request is started, whether or not any
                    // text was sent.
                    commentEditBox.setText("");
                    handled = true;
                }
                return handled;
            }
        });
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        listAdapter = new CommentAdapter();
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);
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
                // Fires only on downward scrolls (dy > 0) that reach the last item. For example,
                // with 10 items the last visible position must be at least 9.
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                if ( lastVisibleItem >= totalItemCount - 1 && dy > 0 ) {
                    if ( isLoadMore ) {
                        CLog.i(TAG, "Ignore load");
                        return;
                    }
                }
            }
        });
        // The first load runs while the view is being created. The pull-to-refresh indicator is
        // turned off when the list comes back, empty or not, or the request fails.
        loadMore(null, true , eventId);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        return view;
    }
    /**
     * Pull-to-refresh reloads the whole list. appendData(List) then replaces the current contents
     * and stops the indicator.
     */
    private void refresh() {
        loadMore(null, true, eventId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK results are handled. Request code 2 brings back photo paths to upload,
        // and 9 brings back a ready comment as JSON.
        if ( resultCode == Activity.RESULT_OK ) {
            if ( requestCode == 2) {
                String[] pathes = intent.getStringArrayExtra("photos");
                // Only the first path is used. For event 42 and a path ending in a.jpg, the key is
                // "file/42/a.jpg".
                if ( pathes.length > 0 ) {
                    String path = pathes[0];
                    TransferMgr transferMgr = new TransferMgr(getActivity());
                    File imageFile = new File(path);
                    String key = "file/" + eventId + "/" + imageFile.getName();
                    transferMgr.upload(key, path, new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String path, String key) {
                            String url = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                            List<NameValue> params = NameValue.list();
                            params.add(new NameValue("message", "Photo"));
                            params.add(new NameValue("pageurl", url));
                            CommentProxy.getInstance().sendComment(eventId, eventId , Comment.TYPE_EVENT , Comment.COMMENTTYPE_GENERIC, params, new CommentCallback() {
                                @Override
                                public void callback(final Comment comment) {
                                    Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(ret == 1){
                                                listAdapter.appendData(comment);
                                                CommentProxy.getInstance().cacheComment(eventId, eventId, 6 , 0, comment);
                                            }
                                            else{
                                                Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
            else if ( requestCode == 9 ) {
                // The "data" extra must hold a Comment as JSON. It is put at the top of the list
                // and cached in the same way as a sent comment.
                Gson gson = new Gson();
                String json = intent.getStringExtra("data");
                Comment comment = gson.fromJson(json, Comment.class);
                listAdapter.appendData(comment);
                CommentProxy.getInstance().cacheComment(eventId, eventId, 6 , 0, comment);
            }
        }
    }

    /**
     * Asks CommentProxy for this event's comment list. The callback returns early if the fragment
     * has no activity, and otherwise does all its view work on the UI thread.
     */
    private void loadMore(final Long lastitemtime, boolean fromServer , Long eventId) {

        CommentProxy.getInstance().getList(eventId, eventId, Comment.TYPE_EVENT, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                if(getActivity() == null){
                    return;
                }
                // If the request fails or returns an empty list, the list is left as it was and
                // the refresh indicator stops.
                if (ret == 1) {
                    // A non-empty list replaces the adapter contents, and appendData(List) itself
                    // stops the refresh indicator, so this branch returns without the call below.
                    if (comments.size() > 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listAdapter.appendData(comments);
                            }
                        });
                        return;
                    }
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }


    /**
     * Owns the comments list shown by this fragment. Each method that changes it calls
     * notifyDataSetChanged, so the whole list is rebound after every change.
     */
    class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int COMMENT_PHOTO = 1;
        private static final int COMMENT_TEXT = 8;
        /**
         * Both branches place the entry first: insert at index 0 when the list has items, or plain
         * add when it is empty. Sent comments therefore appear at the top.
         */
        public void appendData(Entry en) {
            if(comments.size() >= 1){
                comments.add(0,en);
            }
            else{
                comments.add(en);
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces, not appends: the old contents are cleared before the new list is added. It
         * also stops the pull-to-refresh indicator.
         */
        public void appendData(List<Comment> cs) {
            comments.clear();
            comments.addAll(cs);
            notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
        }

        /**
         * Removes the first entry equal to en, if any. The list is refreshed even when nothing was
         * removed.
         */
        void deleteData(Entry en) {
            if(comments.size() > 0){
                comments.remove(en);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the taken time of the last entry, or null when the list is empty or that entry
         * is not a Comment.
         */
        public Long getLastItemTime() {
            Long j = null;
            if (comments.size() > 0) {
                Entry c = comments.get(comments.size () - 1);
                if(c instanceof Comment){
                    j = c.getTakenTime();
               }
            }
            return j;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder<Comment> holder = null;
            // Only the two codes from getItemViewType reach here: 1 builds a photo row and 8
            // builds a text row.
            switch (viewType){
                case COMMENT_PHOTO:
                    holder = new ItemPhotoCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_photo , parent , false));
                    break;
                case COMMENT_TEXT:
                    holder = new ItemTextCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_comment_text , parent , false));
                    break;
            }
            if ( holder != null ) {
                // Each holder gets this adapter and the current activity, so row code can reach
                // the list and the screen.
                holder.setAdapter(listAdapter);
                holder.setActivity(getActivity());
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            Entry entry = comments.get(position);
            holder.bindData(entry);
        }

        @Override
        public int getItemCount() {
            int count = 0;
            if ( comments !=null ) {
                count = comments.size();
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Every entry is cast to Comment. A non-empty PageUrl, such as the URL set on an
            // uploaded photo, selects the photo row, and an empty or null PageUrl selects the text
            // row.
            Comment comment = (Comment)comments.get(position);
            return !TextUtils.isEmpty(comment.PageUrl) ? COMMENT_PHOTO : COMMENT_TEXT;
        }

    }

    /**
     * Shared by the adapter methods above and read by position when binding. New items are added
     * at the front and a reload replaces the whole list.
     */
    List<Entry> comments = new ArrayList<>();
}
