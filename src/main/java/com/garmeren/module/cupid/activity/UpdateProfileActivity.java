/*
 * Lets the user pick several entries from a fixed list for one profile item and saves the picks as
 * a comment on a chat of the event. The ITEM extra chooses both the list shown and where the
 * answer is stored. Items 1 to 4 go to chats whose PhotoID is 1 and items 5 to 10 to chats whose
 * PhotoID is 2, with the comment's photo id numbered within that group. Taps in the list add or
 * remove titles in info, and the action bar back button joins them with commas and runs the chain
 * updateProfile, getCommentList, deleteComment, sendComment. A successful send posts
 * RefreshProfileItem, then closes.
 */
package com.garmeren.module.cupid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.RefreshProfileItem;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.module.cupid.util.DataUtils;

import java.util.ArrayList;
import java.util.List;

public class UpdateProfileActivity extends DefaultActivity
{

    private RecyclerView        rcyList;
    private int                 itemId;
    private List<String>        data;
    private Long                eventId;
    private String              mData;

    /**
     * Titles the user has ticked, in tap order; the holders share it, and it becomes the saved
     * message.
     */
    List<String> info = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);
        EventBus.getBus().register(this);
        init();
    }

    private void init() {
        initInfo();
        initListener();
    }


    private void initListener()
    {
        // Sets up the list as well as the back button; init calls initInfo first so that data and
        // itemId are ready before the adapter reads them.
        rcyList = (RecyclerView) findViewById(R.id.rcy_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(UpdateProfileActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rcyList.setLayoutManager(layoutManager);
        ChooseListAdapter mAdapter = new ChooseListAdapter();
        rcyList.setAdapter(mAdapter);


        actionBackBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With nothing ticked the screen just closes, leaving any existing answer
                // untouched.
                if (info.size()!= 0) {
                    // Example: ticking "A" then "B" gives the message "A,B".
                    mData = listToString(info, ',');
                    updateProfile();
                } else {
                    finish();
                }
            }
        });

    }

    /**
     * Appends each element followed by the separator, then cuts the final character, so it expects
     * a non-empty list; the only caller checks that first.
     */
    public String listToString(List list, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i)).append(separator);
        }
        return sb.toString().substring(0,sb.toString().length()-1);
    }


    private void updateProfile()
    {
        ChatProxy.getInstance().getList(eventId, null,null, true, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chats) {
                // Every chat in the matching group is handled, so several matching chats lead to
                // several comment updates.
                if (ret == 1&&chats.size()>0) {
                    for (int i=0;i<chats.size();i++){
                        // Example: itemId 3 selects chats with PhotoID 1, while itemId 7 selects
                        // chats with PhotoID 2.
                        if (itemId<=4){
                            if (chats.get(i).PhotoID==1){
                                getCommentList(chats.get(i).getId());
                            }
                        }else {
                            if (chats.get(i).PhotoID==2){
                                getCommentList(chats.get(i).getId());
                            }
                        }
                    }
                }else{
                    // A failed request or an empty chat list ends the screen with a toast, and the
                    // picks are discarded.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UpdateProfileActivity.this, getString(R.string.tip_update_failed), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * 拿到评论列表
     *
     * @param chatId
     */
    private void getCommentList(Long chatId) {

        CommentProxy.getInstance().getList(eventId, chatId, Comment.TYPE_CHAT,null, true,10, 1, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                // If ret is not 1, nothing further happens and the screen stays open.
                if (ret==1){
                    if (comments.size()!=0){
                        for (int i=0;i<comments.size();i++){
                            if (itemId<=4){
                                // An earlier answer for the same item is found by its photo id;
                                // for itemId 7 that is 3, so comments with PhotoID 3 are deleted.
                                if (comments.get(i).PhotoID==itemId){
                                    deleteComment(chatId,comments.get(i).getId());
                                }
                            }else{
                                if (comments.get(i).PhotoID==itemId-4){
                                    deleteComment(chatId,comments.get(i).getId());
                                }
                            }
                        }
                        // The new comment is sent right after the delete requests are issued,
                        // without waiting for their callbacks.
                        sendComment(chatId);
                    }else{
                        sendComment(chatId);
                    }

                }
            }
        });
    }
    /**
     * 移除评论
     *
     * @param chatId
     */
    private void deleteComment(Long chatId,Long commentId)
    {
        CommentProxy.getInstance().deleteComment(chatId, commentId, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> commentList) {


            }
        });
    }
    /**
     * 发送评论
     */
    private void sendComment(Long chatId) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message",mData));
        // Items above 4 are renumbered within their group, so item 5 is stored with photoid 1
        // while item 4 keeps photoid 4.
        params.add(new NameValue("photoid",itemId>4?itemId-4:itemId));

        CommentProxy.getInstance().sendComment(eventId,chatId, Comment.TYPE_CHAT,Comment.COMMENTTYPE_CUPID_COMMENT,params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if (ret==1){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The posted id is the original ITEM value, not the renumbered photo
                            // id, and the message is the one the server returned.
                            EventBus.getBus().post(new RefreshProfileItem(itemId,comment.Message));
                            finish();
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UpdateProfileActivity.this,getString(R.string.tip_update_failed), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }

    private void initInfo()
    {
        Intent intent = getIntent();
        // ITEM defaults to 0, which matches no case below, so data stays empty and the list is
        // blank.
        itemId = intent.getIntExtra("ITEM", 0);
        eventId = intent.getLongExtra("EVENT_ID", 0);
        String item_title = intent.getStringExtra("ITEM_TITLE");
        setActionBarTitle(item_title);
        // data is filled once here from DataUtils for the chosen item, and the adapter reads it
        // directly for every row.
        if (data ==null){
            data = new ArrayList<>();
        }
        data.clear();
        switch (itemId){
            case 1:
                data.addAll(DataUtils.getJobData());
                break;
            case 2:
                data.addAll(DataUtils.getEducationData());
                break;
            case 3:
                data.addAll(DataUtils.getFaceData());
                break;
            case 4:
                data.addAll(DataUtils.getLanguageData());
                break;
            case 5:
                data.addAll(DataUtils.getSportsData());
                break;
            case 6:
                data.addAll(DataUtils.getMusicData());
                break;
            case 7:
                data.addAll(DataUtils.getFoodData());
                break;
            case 8:
                data.addAll(DataUtils.getMoviesData());
                break;
            case 9:
                data.addAll(DataUtils.getAuthorData());
                break;
            case 10:
                data.addAll(DataUtils.getOutgoingData());
                break;
        }
    }

    private class ChooseListAdapter extends RecyclerView.Adapter<ChooseItemHolder>
    {

        @Override
        public ChooseItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.work_choose_item, parent, false);
            return new ChooseItemHolder(inflate);
        }

        @Override
        public void onBindViewHolder(ChooseItemHolder holder, int position)
        {
            String title = data.get(position);
            holder.bindData(title);
        }

        @Override
        public int getItemCount()
        {
            return data.size();
        }
    }

    private class ChooseItemHolder extends RecyclerView.ViewHolder
    {
        private final TextView tvTitle;
        private final RelativeLayout    rlItem;
        private RadioButton rbnIsChoose;

        ChooseItemHolder(View itemView)
        {
            super(itemView);
            rlItem = (RelativeLayout) itemView.findViewById(R.id.rl_item);
            rbnIsChoose = (RadioButton) itemView.findViewById(R.id.rbn_is_choose);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_work_title);

            rlItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The radio button is toggled by hand so a second tap unticks it; bindData
                    // sets it from info, so a reused holder shows its own title's state.
                    if (rbnIsChoose.isChecked()){
                        rbnIsChoose.setChecked(false);
                        info.remove(tvTitle.getText().toString());
                    }else{
                        rbnIsChoose.setChecked(true);
                        info.add(tvTitle.getText().toString());
                    }
                }
            });
        }

        public void bindData(String title)
        {
            tvTitle.setText(title);
            rbnIsChoose.setChecked(info.contains(title));
        }
    }
}
