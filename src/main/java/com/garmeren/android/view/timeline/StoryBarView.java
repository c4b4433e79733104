/*
 * Shows a horizontal strip of chat cards in a RecyclerView. getContentView creates the list and
 * its adapter once; setData replaces the shared items list and refreshes it, so getContentView
 * must be called first. Each holder reads style when it is created, which picks the card layout,
 * the text colour and, for circle cards, a fixed width. A tap on any card's image or title starts
 * AutoPlayActivity with the IDs of every item in list order.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class StoryBarView {
    /**
     * Style values select the card layout; any value other than these falls back to the default
     * layout.
     */
    private static final int STYLE_DEFAULT = 0;
    private static final int STYLE_SQUARE = 1;
    private static final int STYLE_CIRCLE = 2;
    private static final int STYLE_SLIM = 3;

    protected Activity mActivity;
    protected View contentView;
    private int style =  STYLE_DEFAULT;
    private RecyclerView listView;
    /**
     * Shared by the adapter and every card's click listener, so both always see the latest setData
     * contents.
     */
    List<Chat> items = new ArrayList<>();

    public StoryBarView(Activity act) {
        mActivity = act;
    }

    public void setStyle(int newStyle){
        style = newStyle;
    }

    public View getContentView(){
        if (contentView == null){
            listView = new RecyclerView(mActivity);
            contentView = listView;
            // Only the left and top get 8dp padding.
            listView.setPadding(Util.dip2px(mActivity, 8), Util.dip2px(mActivity, 8), 0, 0);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
            mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            listView.setLayoutManager(mLayoutManager);
            RecyclerView.Adapter adapter = new RecyclerView.Adapter<StoryItemHolder>() {
                @Override
                public StoryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    // Style is read here, so a setStyle call affects only holders created
                    // afterwards.
                    int resId;
                    if (style == STYLE_CIRCLE)
                        resId = R.layout.category_card_circle;
                    else
                        if (style == STYLE_SLIM)
                            resId = R.layout.category_card_slim;
                        else
                            if (style == STYLE_SQUARE)
                                resId =  R.layout.category_card_square;
                            else
                                resId =  R.layout.category_card_default;
                    View view = LayoutInflater.from(mActivity).inflate(resId, parent, false);
                    return new StoryItemHolder(view){};
                }

                @Override
                public void onBindViewHolder(StoryItemHolder holder, int position) {
                    holder.bindData(items.get(position));
                }

                @Override
                public int getItemCount() {
                    return items.size();
                }
            };
            listView.setAdapter(adapter);
        }
        return contentView;
    }

    private class StoryItemHolder extends RecyclerView.ViewHolder{
        private TextView tv;
        private ImageView iv;
        private Chat mChat;
        public StoryItemHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.image_view);
            tv = itemView.findViewById(R.id.text_view);
            // Only default and circle cards get the fore colour on their titles.
            if (style == STYLE_DEFAULT || style == STYLE_CIRCLE)
                tv.setTextColor(mActivity.getResources().getColor(R.color.fore));
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped card is ignored: with items whose IDs are 5, 9 and 2, playback
                    // gets [5, 9, 2].
                    long[] chatIds = new long[items.size()];
                    for (int i = 0; i < items.size(); i++){
                        chatIds[i] = items.get(i).ID;
                    }
                    AutoPlayActivity.goPlay(mActivity, chatIds);
                }
            };
            iv.setOnClickListener(listener);
            tv.setOnClickListener(listener);
            if (style == STYLE_CIRCLE){
                // Circle cards take a quarter of the screen width minus 10dp, e.g. 1080px wide
                // gives 270px less that margin, so four cards fit per screen.
                int perWidth = SystemUtil.getScreenWidth(mActivity) / 4 - Util.dip2px(mActivity, 10);
                itemView.getLayoutParams().width = perWidth;
                tv.getLayoutParams().width = perWidth;
            }
        }
        public void bindData(Chat chat){
            mChat = chat;
            // A chat without FileUrl shows no image, while the
            // title is always updated.
            if (!TextUtils.isEmpty(mChat.FileUrl)){
                // The URL is signed before loading, and the target size comes from Util.resize of
                // the image view's layout size; Picasso's centerCrop needs that explicit resize.
                // Load errors are ignored by the empty callback.
                String signUrl = TransferMgr.signUrl(mChat.FileUrl);
                int[] newSize = Util.resize(iv.getLayoutParams().width,iv.getLayoutParams().height);
                Picasso.with(mActivity).load(signUrl).centerCrop()
                        .resize(newSize[0],newSize[1]).into(iv, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                });
            } else {
                // Cancelling stops a pending load for a recycled view's earlier chat from filling
                // the image later.
                Picasso.with(mActivity).cancelRequest(iv);
                iv.setImageDrawable(null);
            }
            tv.setText(chat.Title);
        }
    }

    public void setTitle(String title) {

    }

    /**
     * Items are copied into the own list, so later changes to the caller's list have no effect
     * until setData is called again.
     */
    public void setData(List<Chat> items) {
        this.items.clear();
        this.items.addAll(items);
        listView.getAdapter().notifyDataSetChanged();
    }
}
