/*
 * Feeds a ViewPager with one profile card per Event. appendData replaces the event list.
 * instantiateItem inflates a card, binds its event and records the CardView by position, so
 * CardAdapter callers can read each card and the shared base elevation. Binding sets the header
 * views at once, wires the chat and share buttons to proxy commands, and starts an asynchronous
 * command whose returned entries fill or reveal profile sections on the UI thread. A link entry
 * starts a second comment fetch, and meet-style values go to a nested horizontal RecyclerView
 * adapter.
 */
package com.garmeren.module.wepro;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.FlowLayout;
import com.garmeren.android.widget.CardAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager positions index both mDatas and mViews, so a card found through getCardViewAt belongs to
 * the event at the same index of getItemData.
 */
public class WeproPageAdapter extends PagerAdapter implements CardAdapter {

    /**
     * Cards by pager position. A slot becomes null when its page is destroyed, and getCardViewAt
     * returns null for such slots and for out-of-range positions.
     */
    private List<CardView> mViews;
    private List<Event> mDatas;
    /**
     * Stays zero until the first card is instantiated, then holds that card's elevation as the
     * baseline every later card scales from.
     */
    private float mBaseElevation;

    private Activity mActivity;
    private Long mChannelId;
    /**
     * Shared between bindings: holds the most recent meet-style values split on commas, and is
     * read only when a MeetAdapter is constructed. It must therefore be assigned just before each
     * adapter is created.
     */
    private String[] split;

    public WeproPageAdapter(Activity act, Long eventId) {
        mViews = new ArrayList<>();
        mDatas = new ArrayList<>();
        mActivity = act;
        mChannelId = eventId;
    }

    /**
     * Replaces rather than appends: the old events are cleared before ds is added, then the pager
     * is told to rebuild its pages. A null ds makes addAll throw.
     */
    public void appendData(List<Event> ds) {
        if (mDatas != null) {
            mDatas.clear();

        }
        mDatas.addAll(ds);
        notifyDataSetChanged();
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        return position >= 0 && position < mViews.size() ? mViews.get(position) : null;
    }

    /**
     * Returns null only when there are no events; otherwise position must lie in range or the list
     * lookup throws.
     */
    public Event getItemData(int position) {
        return mDatas.size() > 0 ? mDatas.get(position) : null;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated root view itself as the page key, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching, then added by hand, because PagerAdapter expects
        // instantiateItem to put its page into the container itself.
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.wepro_page_item_view, container, false);

        container.addView(view);
        bind(mDatas.get(position), view);
        CardView cardView = (CardView) view.findViewById(R.id.fund_card_view);

        // The first card fixes the baseline and later cards reuse it, so the maximum elevation is
        // eight times the first card's elevation; a first elevation of 2 gives 16 for every card.
        if (mBaseElevation == 0) {
            mBaseElevation = cardView.getCardElevation();
        }

        cardView.setMaxCardElevation(mBaseElevation * 8);
        // Reuses the slot of a page that was built and later destroyed; otherwise appends, which
        // matches the position when pages are first built in ascending order.
        if (mViews.size() > position) {
            mViews.set(position, cardView);
        } else {
            mViews.add(cardView);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Nulls the slot rather than removing it, so list size and the indexes of the other cards
        // stay stable; getCardViewAt yields null here until the page is rebuilt.
        mViews.set(position, null);
    }

    /**
     * Fills one inflated card from event. The optional sections stay as the layout defines them
     * until the asynchronous command result reveals them, and each proxy callback posts its view
     * changes to mActivity's UI thread before touching any view captured here.
     */
    private void bind(final Event event, View itemView) {
        final ImageView sexTag = (ImageView) itemView.findViewById(R.id.sex_tag);
        final ImageView coverImageView = (ImageView) itemView.findViewById(R.id.cover_image_view);
        final ImageView headIconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        TextView userNameView = (TextView) itemView.findViewById(R.id.user_name_view);
        final TextView userIdView = (TextView) itemView.findViewById(R.id.user_id_view);
        final TextView userInfoView = (TextView) itemView.findViewById(R.id.user_info_view);
        final ImageView shareBtn = (ImageView) itemView.findViewById(R.id.share_btn);

        final LinearLayout llInterestLayout = (LinearLayout) itemView.findViewById(R.id.ll_interest_item);

        final FlowLayout flowInterestLayout = (FlowLayout) itemView.findViewById(R.id.flow_interest_layout);

        final LinearLayout llBioItem = (LinearLayout) itemView.findViewById(R.id.ll_bio_item);
        final TextView tvBioMessage = (TextView) itemView.findViewById(R.id.tv_bio_message);

        final ImageView verfiedButton = (ImageView) itemView.findViewById(R.id.verified_button);

        final LinearLayout llLookingItem = (LinearLayout) itemView.findViewById(R.id.ll_looking_item);
        final TextView tvLookingMessage = (TextView) itemView.findViewById(R.id.tv_looking_message);

        final LinearLayout llMeeItem = (LinearLayout) itemView.findViewById(R.id.ll_meet_item);
        final RecyclerView rcyMessage = (RecyclerView) itemView.findViewById(R.id.rcy_message);
        final TextView meetMessage = (TextView) itemView.findViewById(R.id.meet_message);

        final LinearLayout llIndustryItem = (LinearLayout) itemView.findViewById(R.id.ll_industry_item);
        final TextView tvIndustryMessage = (TextView) itemView.findViewById(R.id.tv_industry_message);

        final LinearLayout llOrganizationItem = (LinearLayout) itemView.findViewById(R.id.ll_organizations_item);
        final TextView tvOrganizationMessage = (TextView) itemView.findViewById(R.id.tv_organizations_message);

        final LinearLayout llEducationItem = (LinearLayout) itemView.findViewById(R.id.ll_education_item);
        final TextView tvEducationMessage = (TextView) itemView.findViewById(R.id.tv_education_message);

        final LinearLayout llLinkItem = (LinearLayout) itemView.findViewById(R.id.ll_link_item);

        final LinearLayout llLinkedItem = (LinearLayout) itemView.findViewById(R.id.ll_linked_item);
        final LinearLayout llPublicationItem = (LinearLayout) itemView.findViewById(R.id.ll_publication_item);

        final ImageView ivLinkPublicationIcon = (ImageView) itemView.findViewById(R.id.iv_link_publication_icon);
        ivLinkPublicationIcon.setColorFilter(Color.GRAY);
        final TextView tvLinkPublication = (TextView) itemView.findViewById(R.id.tv_link_publication);

        FloatingActionButton EnterChat = (FloatingActionButton) itemView.findViewById(R.id.add_content_float_btn);

        // Hides the chat button on the signed-in account's own card; the two account ids are
        // compared by their int values.
        if (AppConfiguration.get().ACCOUNT_ID.intValue() == event.getAccountId().intValue()) {
            EnterChat.setVisibility(View.GONE);
        } else {
            EnterChat.setVisibility(View.VISIBLE);
        }
        EnterChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ownership check is repeated at click time. On success the first returned
                // Like's ID names the room to open; with no likes nothing happens.
                if (AppConfiguration.get().ACCOUNT_ID.intValue() != event.getAccountId().intValue()) {
                    EventProxy.getInstance().command(Event.EVENT_CHAT, ":?@" + event.getAccountId(), null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            // ret and likes are callback fields the proxy fills before calling
                            // back; only ret equal to 1 counts as success here.
                            if (ret == 1) {
                                if (likes != null && likes.size() > 0) {
                                    final Like room = likes.get(0);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            RoomActivity.goActivity(mActivity, room.ID);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        });

        ImageView ivLinkInIcon = (ImageView) itemView.findViewById(R.id.iv_link_in_icon);
        ivLinkInIcon.setColorFilter(Color.GRAY);
        final TextView tvLinkIn = (TextView) itemView.findViewById(R.id.tv_link_in);

        final LinearLayout llWebIcon = (LinearLayout) itemView.findViewById(R.id.ll_web_item);
        ImageView ivLinkWebIcon = (ImageView) itemView.findViewById(R.id.iv_link_web_icon);
        ivLinkWebIcon.setColorFilter(Color.GRAY);
        final TextView tvLinkWeb = (TextView) itemView.findViewById(R.id.tv_link_web);

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the chat proxy to create a share item for this event; the Chat it returns
                // supplies the share URL and the account name used in the share sheet.
                ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, event.ID, event.getAccountName(), event.getContent(), Chat.SUBTYPE_LINK_EVENT, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> comments) {
                        if (ret == 1 && c != null) {
                            // The title is built as the returned account name followed by " is
                            // live on " and the app name. The image is the signed head icon URL of
                            // the event's account, or null when that account has no head icon URL.
                            final ShareEntry entry = new ShareEntry(5, c.getAccountName() + " is live on " + mActivity.getResources().getString(R.string.app_name),
                                    (!TextUtils.isEmpty(event.getAccountName()) ? event.getContent() : event.getContent()), c.getShareUrl(), "", c.getAccountName(), (!TextUtils.isEmpty(FaceLoader.getHeadIconUrl(event.AccountID))
                                    ? TransferMgr.signUrl(FaceLoader.getHeadIconUrl(event.AccountID)) : null));
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShareHelper.sendShare(mActivity, entry);
                                }
                            });

                        }
                    }
                });
            }
        });

        // Loads this event's profile entries. Each returned Chat's PhotoID picks the section it
        // fills: 1 interests, 2 bio, 3 looking for, 4 meet style, 5 industry, 6 organizations, 7
        // education, 8 links. Entries with any other value are skipped, and a ret other than 1
        // leaves every section untouched.
        EventProxy.getInstance().command(event.getId(), ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret != 1) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int index = 0;
                        // Every item in the returned list is cast to Chat, so the list must hold
                        // only Chat entries or the cast throws.
                        List<Entry> all = getAll();
                        while (index < all.size()) {
                            final Chat chat = (Chat) all.get(index);
                            if (chat.PhotoID == 1) {
                                if (TextUtils.isEmpty(chat.getContent())) {
                                    llInterestLayout.setVisibility(View.GONE);
                                } else {
                                    llInterestLayout.setVisibility(View.VISIBLE);
                                    // Emptiness is tested on getContent but the tags come from
                                    // Message split on '#'. For "#a#b" the pieces are "", "a" and
                                    // "b"; the empty leading piece is skipped, giving the chips
                                    // "#a" and "#b".
                                    String[] split = chat.Message.split("#");
                                    for (int i = 0; i < split.length; i++) {
                                        if (!TextUtils.isEmpty(split[i])) {
                                            View view = LayoutInflater.from(mActivity)
                                                    .inflate(R.layout.flowlayout_item, null);
                                            TextView tvItemTitle = (TextView) view.findViewById(R.id.tv_item_title);
                                            tvItemTitle.setText("#" + split[i]);
                                            // Each chip wraps its content and gets 10 px of right
                                            // and top margin, so the FlowLayout spaces chips both
                                            // within a row and between rows.
                                            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            params.rightMargin = 10;
                                            params.topMargin = 10;
                                            view.setLayoutParams(params);
                                            flowInterestLayout.addView(view);
                                        }
                                    }
                                }
                            } else if (chat.PhotoID == 2) {
                                llBioItem.setVisibility(View.VISIBLE);
                                tvBioMessage.setText(chat.getContent());
                            } else if (chat.PhotoID == 3) {
                                llLookingItem.setVisibility(View.VISIBLE);
                                tvLookingMessage.setText(chat.getContent());
                            } else if (chat.PhotoID == 4) {
                                llMeeItem.setVisibility(View.VISIBLE);
                                // Any of these labels appearing anywhere in the content switches
                                // the section to the icon list; content with none of them shows a
                                // fixed prompt instead.
                                if (chat.getContent().contains("Breakfast") || chat.getContent().contains("Coffee") || chat.getContent().contains("Dinner")
                                        || chat.getContent().contains("Lunch") || chat.getContent().contains("On A Walk") || chat.getContent().contains("Video Call")
                                        || chat.getContent().contains("Voice Call") || chat.getContent().contains("Weekends")
                                        || chat.getContent().contains("After Work")) {
                                    rcyMessage.setVisibility(View.VISIBLE);
                                    meetMessage.setVisibility(View.GONE);
                                    // Must run before new MeetAdapter(), which copies this field.
                                    // For example "Coffee, Lunch" splits into "Coffee" and "
                                    // Lunch", and the holder trims each piece before matching it
                                    // to an icon.
                                    split = chat.getContent().split(",");
                                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(
                                            mActivity, LinearLayoutManager.HORIZONTAL, false);
                                    rcyMessage.setLayoutManager(mLayoutManager);
                                    MeetAdapter listAdapter = new MeetAdapter();
                                    rcyMessage.setAdapter(listAdapter);

                                } else {
                                    rcyMessage.setVisibility(View.GONE);
                                    meetMessage.setVisibility(View.VISIBLE);
                                    meetMessage.setText("Tell your matches what are the most practical times or ways to get together for a first meeting...");
                                }

                            } else if (chat.PhotoID == 5) {
                                llIndustryItem.setVisibility(View.VISIBLE);
                                // An empty content falls back to a fixed industry label instead of
                                // leaving the text blank.
                                tvIndustryMessage.setText(TextUtils.isEmpty(chat.getContent()) ? "Computer Software" : chat.getContent());
                            } else if (chat.PhotoID == 6) {
                                llOrganizationItem.setVisibility(View.VISIBLE);
                                tvOrganizationMessage.setText(chat.getContent());
                            } else if (chat.PhotoID == 7) {
                                llEducationItem.setVisibility(View.VISIBLE);
                                tvEducationMessage.setText(chat.getContent());
                            } else if (chat.PhotoID == 8) {
                                // Link entries need a second fetch: the comments on this chat.
                                // Comments with PhotoID 10, 11 and 12 fill the linked, web and
                                // publication rows; the link section is shown whenever ret is 1,
                                // even when the list is empty.
                                CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), Comment.TYPE_CHAT, null, true, null, null, new CommentListCallback() {
                                    @Override
                                    public void callback(final List<Comment> comments) {
                                        if (ret == 1) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    llLinkItem.setVisibility(View.VISIBLE);
                                                    if (comments.size() > 0) {
                                                        for (int i = 0; i < comments.size(); i++) {
                                                            if (comments.get(i).PhotoID == 10) {
                                                                llLinkedItem.setVisibility(View.VISIBLE);
                                                                tvLinkIn.setText(comments.get(i).getContent());
                                                            } else if (comments.get(i).PhotoID == 11) {
                                                                llWebIcon.setVisibility(View.VISIBLE);
                                                                tvLinkWeb.setText(comments.get(i).getContent());
                                                            } else if (comments.get(i).PhotoID == 12) {
                                                                llPublicationItem.setVisibility(View.VISIBLE);
                                                                tvLinkPublication.setText(comments.get(i).getContent());
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                            index++;
                        }

                    }
                });
            }
        });

        RelativeLayout rlBg = (RelativeLayout) itemView.findViewById(R.id.rl_bg);

        // The card counts as unverified when the weProVerified transfer info is absent, empty or
        // "0"; any other value shows the verified icon. The button is visible in both cases, only
        // its image changes.
        if (!event.hasTransferInfo("weProVerified") || TextUtils.isEmpty(event.getTransferInfo("weProVerified")) || event.getTransferInfo("weProVerified").equals("0")) {
            verfiedButton.setVisibility(View.VISIBLE);
            verfiedButton.setImageResource(R.mipmap.verify_not);
        } else {
            verfiedButton.setVisibility(View.VISIBLE);
            verfiedButton.setImageResource(R.mipmap.verify);
        }

        // The head icon is keyed by account id, with the short name built from the first and last
        // names and a per-account background color, sized to the view's layout width.
        FaceLoader.load(headIconView.getContext(), event.AccountID,
                Util.getShortName(event.FirstName, event.LastName),
                Util.getBackgroundColor(event.AccountID), headIconView.getLayoutParams().width, headIconView);
        // m_Sex values 1 and 2 pick the male and female icons; any other value hides the tag
        // entirely.
        if (event.m_Sex == 1) {
            sexTag.setImageResource(R.mipmap.male);
            sexTag.setVisibility(View.VISIBLE);
        } else if (event.m_Sex == 2) {
            sexTag.setImageResource(R.mipmap.female);
            sexTag.setVisibility(View.VISIBLE);
        } else {
            sexTag.setVisibility(View.GONE);
        }
        userNameView.setText(event.getAccountName());
        if (!TextUtils.isEmpty(event.Description)) {
            userInfoView.setVisibility(View.VISIBLE);
            userInfoView.setText(event.Description);
        } else {
            userInfoView.setVisibility(View.GONE);
        }
        // The id line combines the app name, the text " ID:" and the account id, e.g. "<app name>
        // ID:42" for account 42.
        userIdView.setText(userIdView.getContext().getString(R.string.app_name) + " ID:" + event.getAccountId());
        // The cover height is set to 160 dp in pixels before the image request reads it, so the
        // resize below uses this value.
        coverImageView.getLayoutParams().height = Util.dip2px(mActivity, 160);
        if (!TextUtils.isEmpty(event.CoverUrl)) {
            rlBg.setBackgroundResource(R.color.rlbg);
            // The image is decoded at half the screen width by half the cover height, then
            // center-cropped into the view. Without a cover URL only the accent background color
            // is applied.
            Picasso.with(mActivity).load(TransferMgr.signUrl(event.CoverUrl)).centerCrop().resize(SystemUtil.getScreenWidth(mActivity) / 2, coverImageView.getLayoutParams().height / 2).into(coverImageView);
        } else {
            rlBg.setBackgroundResource(R.color.colorAccent);
        }
    }

    /**
     * Holds one meet-style chip; bindData sets the label and chooses the icon by exact text match.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {
        private TextView tvMeetStyle;
        private ImageView ivMeetIcon;

        ItemHolder(View itemView) {
            super(itemView);
            tvMeetStyle = (TextView) itemView.findViewById(R.id.tv_meet_style);
            ivMeetIcon = (ImageView) itemView.findViewById(R.id.iv_meet_icon);
        }

        public void bindData(String title) {
            tvMeetStyle.setText(title);
            // Labels must match exactly after trimming; a label outside this set leaves the icon
            // image unchanged.
            if (title.equals("After Work"))
                ivMeetIcon.setImageResource(R.mipmap.after_work);
            else if (title.equals("Breakfast"))
                ivMeetIcon.setImageResource(R.mipmap.breakfast);
            else if (title.equals("Coffee"))
                ivMeetIcon.setImageResource(R.mipmap.coffee);
            else if (title.equals("Dinner"))
                ivMeetIcon.setImageResource(R.mipmap.dinner);
            else if (title.equals("Lunch"))
                ivMeetIcon.setImageResource(R.mipmap.lunch);
            else if (title.equals("On A Walk"))
                ivMeetIcon.setImageResource(R.mipmap.on_wark);
            else if (title.equals("Video Call"))
                ivMeetIcon.setImageResource(R.mipmap.video_call);
            else if (title.equals("Voice Call"))
                ivMeetIcon.setImageResource(R.mipmap.voice_call);
            else if (title.equals("Weekends"))
                ivMeetIcon.setImageResource(R.mipmap.weekends);
        }
    }

    /**
     * Shows one card's meet styles as a horizontal list, one holder per comma-separated piece,
     * using its own snapshot of the values.
     */
    private class MeetAdapter extends RecyclerView.Adapter<ItemHolder> {
        // Keep this page's own items; the shared field is overwritten when other pages bind
        private final String[] items = split;

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.meet_style_item, parent, false);
            return new ItemHolder(inflate);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // Positions run from zero to items.length minus one, because getItemCount reports the
            // same array's length.
            String title = items[position];
            holder.bindData(title.trim());
        }

        @Override
        public int getItemCount() {
            return items.length;
        }
    }
}
