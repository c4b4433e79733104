/*
 * Shows story chats as cards, plus an add-story card made from a placeholder Chat whose Type is 1.
 * The list version of appendData rebuilds the rows from the story chats it is given and adds the
 * placeholder when there are fewer than six. The single-chat version inserts one chat into the
 * current rows. getItemViewType maps Type 1 to the add-story layout and any other Type to the
 * story card layout. Every story card holder gets the full, unfiltered chat list.
 */
package com.garmeren.module.cupid.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.cupid.holder.ItemAddStoryViewHolder;
import com.garmeren.module.cupid.holder.ItemStoryViewHolder;

import java.util.ArrayList;
import java.util.List;

public class StoryAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private static final int ITEMVIEWTYPE_STORY_ADD = 1;
    private static final int ITEMVIEWTYPE_STORY_COTENT = 2;
    private final FragmentActivity mActivity;
    private final Long mAccountId;
    private final Long mId;
    /**
     * mChats holds the rows shown; datas holds every chat last passed to the list appendData,
     * including non-story chats.
     */
    List<Chat> mChats = new ArrayList<Chat>();
    List<Chat> datas = new ArrayList<Chat>();

    public StoryAdapter(FragmentActivity activity, Long accountId, Long id) {
        mActivity = activity;
        mAccountId = accountId;
        mId = id;
    }

    public void appendData(Chat en) {
            // Inserts at index 2 once there are at least two rows, or else appends: with 5 rows
            // the new chat becomes the third row, and with 1 row it becomes the second.
            if (mChats.size() >= 2) {
                mChats.add(2, en);
            } else {
                mChats.add(en);
            }
        notifyDataSetChanged();
    }

    public void appendData(List<Chat> cs) {
        // Both lists are cleared first, so each call replaces the rows rather than adding to them.
        mChats.clear();
        datas.clear();
        datas.addAll(cs);
        for (int i = 0; i<cs.size();i++) {
            if (cs.get(i).Type == Chat.TYPE_CUPID_STORY) {
                mChats.add(cs.get(i));
            }
        }
            // A placeholder row is added after the stories while there are fewer than six: 4
            // stories give 5 rows, the last being the add card, and 6 or more stories give no add
            // card.
            if (mChats.size() < 6) {
                Chat chat = new Chat();
                chat.Type = 1;
                chat.FollowingID = mId;
                chat.AccountID = mAccountId;
                mChats.add(chat);
            }

        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            case ITEMVIEWTYPE_STORY_ADD:
                holder =new ItemAddStoryViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.add_story_layout, parent, false));
                break;
            case ITEMVIEWTYPE_STORY_COTENT:
                // Every story holder gets this same datas instance, so a later appendData call
                // changes what existing holders see.
                holder = new ItemStoryViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.story_card_slim, parent, false),datas);
                break;

        }
        holder.setActivity(mActivity);
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        Chat chat = mChats.get(position);
        holder.bindData(chat);
    }

    @Override
    public int getItemCount() {
        return mChats.size();
    }

    @Override
    public int getItemViewType(int position) {
        Chat chat = mChats.get(position);
        // Any row whose Type is 1 gets the add card layout, including the placeholder built in
        // appendData.
        if (chat.Type == 1) {
            return ITEMVIEWTYPE_STORY_ADD;
        }else {
            return ITEMVIEWTYPE_STORY_COTENT;
        }
    }
}
