/*
 * Fills a timeline tile from a Chat with a cover picture or generated face, an optional head icon,
 * the account name, the rich-text title and a viewer count. The cover keeps a 12:5 shape set by
 * setTileWidth, and bindData sizes its Picasso request from the same stored tileWidth. A tap on
 * the tile either posts a SelectItemEvent and finishes mActivity in selection mode or goes to
 * setOnMultiClick, with forChat and forChatList behind the click overrides. A tap on the head icon
 * calls ActivityHelper.goProfile unless the chat's account matches AppConfiguration's ACCOUNT_ID.
 */
package com.garmeren.android.view.timeline;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatYkItem4Holder extends BaseViewHolder<Chat>{
    private static final String TAG = "ChatFullHolder";

    /**
     * Rebound on every bindData; the tile and head-icon listeners read it when clicked, so they
     * follow the latest chat.
     */
    public Chat chat;

    private int tileWidth;
    public View actionLayout;
    public ImageView headIconView;
    public TextView nameView;
    public ImageView themeView;
    public TextView descriptionView;
    public TextView viewerView;
    public ImageView viewerIcon;

    public ChatYkItem4Holder(View contentView) {
        super(contentView);

        actionLayout = contentView.findViewById(R.id.action_layout);
        headIconView = (ImageView) contentView.findViewById(R.id.head_icon_view);
        nameView = (TextView) contentView.findViewById(R.id.user_name_view);

        themeView = (ImageView)contentView.findViewById(R.id.theme_image_view);

        descriptionView = (TextView) contentView.findViewById(R.id.description_view);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        viewerView = (TextView) contentView.findViewById(R.id.viewer_count_view);
        viewerIcon = (ImageView)contentView.findViewById(R.id.viewer_count_icon);
    }

    @Override
    public void bindData(Chat c) {
        chat = c;


        String shortname = Util.getShortName(chat.m_FirstName, chat.m_LastName);


        // The cover is loaded only when FileUrl holds "sc" followed by the chat ID; otherwise the
        // generated face fills the cover view.
        if(chat.FileUrl != null && chat.FileUrl.length() > 0 && chat.FileUrl.contains("sc"+chat.ID)){
            String signUrl = TransferMgr.signUrl(chat.FileUrl);

            // Once setTileWidth has run, both resize bounds come from tileWidth (height is five
            // twelfths of it); before that, the current layout params are used.
            int tempWidth = tileWidth > 0 ? tileWidth:themeView.getLayoutParams().width;
            // For tileWidth 480 the bounds become 480 by 200 before Util.resize adjusts them.
            int []newSize = Util.resize(tempWidth, tileWidth > 0 ? tileWidth * 5 / 12: themeView.getLayoutParams().height);
            Picasso.with(themeView.getContext()).load(signUrl).resize(newSize[0], newSize[1]).centerCrop().into(themeView,new Callback(){

                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                }

            });
        }else {
            FaceLoader.load(themeView.getContext(), Math.abs(chat.AccountID), shortname, Util.getBackgroundColor(Math.abs(chat.AccountID)), themeView.getLayoutParams().width, themeView);
        }

        // The head icon is optional in the layout; when present it shows the same face and color
        // as the fallback cover, sized to its own layout width.
        if(headIconView != null){
            FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), shortname, Util.getBackgroundColor(Math.abs(chat.AccountID)), headIconView.getLayoutParams().width, headIconView);

        }

        nameView.setText(chat.getAccountName());


        Util.setRichText(descriptionView, chat.Title);

        // A null ViewerCount is tested before unboxing; zero or less also hides the count and its
        // icon.
        if(chat.ViewerCount != null && chat.ViewerCount > 0){
            viewerView.setText(""+chat.ViewerCount);
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        }else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }

        // Reassigned on every bind, so whichever click mode is active at this bind replaces the
        // previous one.
        if(isSelectFunction()){
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        }else {
            setOnMultiClick(itemView);
        }

        // Set per bind and only when the head icon exists in this layout.
        if(headIconView != null){
            headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Math.abs is applied before the comparison, so an account ID of -5 matches a
                    // configured ACCOUNT_ID of 5 and no goProfile call is made.
                    if(Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID){
                        ActivityHelper.goProfile(v.getContext(), Math.abs(chat.AccountID));
                    }
                }
            });
        }

        // A chat carrying "file" extra info hides the action row; every other chat shows it.
        actionLayout.setVisibility(chat.hasExtraInfo("file") ? View.GONE : View.VISIBLE);

    }

    @Override
    public void setTileWidth(int width) {
        // The cover becomes width wide and width*5/12 tall, truncated, e.g. 100 gives 100 by 41.
        tileWidth = width;
        themeView.getLayoutParams().width = tileWidth;
        themeView.getLayoutParams().height = tileWidth * 5 / 12;
    }

    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }

}
