/*
 * Binds a match-replay row of a timeline list: the title, a formatted start time, an optional
 * icon, and a button whose label shows whether the current account has already bought access.
 * bindData stores the Chat, then asks the comment service for offer comments, first on the
 * followed channel and, only if none by this account is found there, on the chat itself, applying
 * each answer on the UI thread. The flags these lookups set are shared with the pay dialog, whose
 * confirm button posts an offer comment to the same chat. Tapping the row or the button opens the
 * item screen for the channel and chat.
 */
package com.garmeren.android.view.timeline;

import android.app.Dialog;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

public class MatchReplayHolder extends BaseViewHolder<Chat> {
    private final TextView titleView;
    private final TextView timeView;

    private final ImageView matchIcon;

    private final TextView matchReplay;
    /**
     * Set by bindData and read later by click listeners, the dialog and the async callbacks, so
     * they all act on the most recently bound chat.
     */
    private Chat chat;
    /**
     * Set when the channel-level lookup finds an offer by this account; once true it stays true
     * for this holder, and the chat-level lookup is then skipped.
     */
    private boolean hasOfferYear = false;
    /**
     * Set by the chat-level lookup or by a successful purchase from the dialog; like hasOfferYear
     * it is never set back to false here.
     */
    private boolean hasOfferOne = false;

    public MatchReplayHolder(View inflate){
        super(inflate);
        titleView = (TextView) inflate.findViewById(R.id.match_title);
        timeView    = (TextView) inflate.findViewById(R.id.match_time);
        matchReplay = (TextView) inflate.findViewById(R.id.match_reserve);

        matchIcon = (ImageView) inflate.findViewById(R.id.match_icon);

        // The button does not start a purchase itself; like the row click, it only navigates,
        // reading chat at click time rather than at construction.
        matchReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemActivity.goActivity(mActivity, channel.ID, chat.ID);
            }
        });
    }

    /**
     * Builds a bottom-sheet-style purchase dialog for the bound chat; chat must already be set by
     * bindData or the price line fails.
     */
    private void showPayDialog(){
        View view = LayoutInflater.from(mActivity).inflate(R.layout.pay_dialog_view,null);
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);
        TextView matchPayMuch = (TextView) view.findViewById(R.id.match_pay_much);
        TextView tvMatchTitle = (TextView) view.findViewById(R.id.tv_match_title);
        final TextView tvEnterPay = (TextView) view.findViewById(R.id.tv_enter_pay);

        tvMatchTitle.setText(R.string.buy);
        // CashPoints is divided by 100 with integer division, so 250 gives 2 and anything below
        // 100 gives 0, which shows a fixed label instead of a number.
        long num = (chat.CashPoints/100);
        matchPayMuch.setText(num==0 ? "免費" : Long.toString(chat.CashPoints/100));

        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // Offsets the window vertically by the full display height, pushing the dialog toward the
        // bottom, while the width fills the screen.
        wl.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvEnterPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offer is sent as a comment carrying a fixed message and a photo id of 0,
                // typed as a match offer so the lookups in bindData will later find it.
                final List<NameValue> params = NameValue.list();
                params.add(new NameValue("message", "offer it."));
                params.add(new NameValue("photoid", 0));
                CommentProxy.getInstance().sendComment(chat.getFollowingId(),chat.getId(),Comment.TYPE_CHAT,Comment.COMMENTTYPE_COMMENT_MATCH_OFFER, params, new CommentCallback() {
                    @Override
                    public void callback(Comment comment) {
                        // ret comes from the callback and 1 means success; only then is the
                        // purchase recorded, on the UI thread since the callback may run
                        // elsewhere.
                        if(ret == 1){
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    hasOfferOne = true;
                                }
                            });
                        }else{
                            // On failure the message is anchored to the confirm button, which has
                            // already left the screen with the dialog.
                            Snackbar.make(tvEnterPay, R.string.purchase_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
                // The dialog closes as soon as the request is sent, without waiting for the reply.
                dialog.dismiss();
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        chat = data;

        // Look for a purchase comment (type 34) by the current account, first on the channel, then on this item
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getFollowingId(), Comment.TYPE_EVENT, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                if (ret == 1){
                    for (int i = 0;i < comments.size();i++){
                        // Only offer comments count; the account id is compared by absolute value,
                        // so a stored id of -42 matches account 42.
                        if(comments.get(i).CommentType == Comment.COMMENTTYPE_COMMENT_MATCH_OFFER){
                            Long accountID = comments.get(i).getAccountId();
                            long abs = Math.abs(accountID);

                            if(abs == AppConfiguration.get().ACCOUNT_ID){
                                hasOfferYear = true;
                                break;
                            }
                        }
                    }

                    // The UI decision, and the chat-level request it may start, run on the UI
                    // thread after the channel scan has finished.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(hasOfferYear){
                                matchReplay.setText(R.string.buyed);
                                matchReplay.setTextColor(Color.WHITE);
                                matchReplay.setBackgroundResource(R.drawable.rounder_light_grey);
                            }else{
                                // Second lookup, scoped to this chat's id with the chat comment
                                // type instead of the channel's event type.
                                CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), Comment.TYPE_CHAT, null, true, null, null, new CommentListCallback() {
                                    @Override
                                    public void callback(final List<Comment> comments) {
                                        if (ret == 1){
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // This scan runs inside the UI runnable, so reading
                                                    // the result and updating the button happen together
                                                    // on one thread.
                                                    for (int i = 0;i < comments.size();i++){
                                                        if(comments.get(i).CommentType == Comment.COMMENTTYPE_COMMENT_MATCH_OFFER){
                                                            Long accountID = comments.get(i).getAccountId();
                                                            long abs = Math.abs(accountID);

                                                            if(abs == AppConfiguration.get().ACCOUNT_ID){
                                                                hasOfferOne = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    // Buyed shows white text on grey; not bought shows
                                                    // red text on a light red background as an
                                                    // invitation to buy.
                                                    if(hasOfferOne){
                                                        matchReplay.setText(R.string.buyed);
                                                        matchReplay.setTextColor(Color.WHITE);
                                                        matchReplay.setBackgroundResource(R.drawable.rounder_light_grey);
                                                    }else{
                                                        matchReplay.setText(R.string.poollive_buy);
                                                        matchReplay.setTextColor(Color.RED);
                                                        matchReplay.setBackgroundResource(R.drawable.rounder_light_red);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

        });



        titleView.setText(chat.getTitle());

        // The time extra is stored as epoch text and must be numeric when present, or parseLong
        // throws.
        if (TextUtils.isEmpty(chat.getExtraInfo("time"))){
            timeView.setText("");
        } else
            timeView.setText(DateUtil.formatTime(Long.parseLong(chat.getExtraInfo("time")),"yyyy-MM-dd HH:mm"));

        if (!TextUtils.isEmpty(chat.FileUrl)){
            RequestCreator requestCreator;
            Picasso picasso = Picasso.with(matchIcon.getContext());
            // Web URLs are signed before loading; a numeric value is looked up as a StreamEntry id
            // and its local path used, falling back to the raw string as a file path if no entry
            // exists; anything else is treated as a local file path.
            if (chat.FileUrl.startsWith("http://") || chat.FileUrl.startsWith("https://")){

                String url = TransferMgr.signUrl(chat.FileUrl);
                requestCreator = picasso.load(url);
            } else if(Util.validateNumber(chat.FileUrl)) {
                StreamEntry entry = StreamEntry.load(StreamEntry.class, Long.parseLong(chat.FileUrl));
                requestCreator = picasso.load(new File(entry != null ? entry.path : chat.FileUrl));
            } else
                requestCreator = picasso.load(new File(chat.FileUrl));

            // A failed load shows the placeholder image rather than leaving the view empty.
            requestCreator.error(R.mipmap.photolib_white);
            requestCreator.into(matchIcon);

            // The icon is only made visible here; when FileUrl is empty its visibility is left
            // untouched.
            matchIcon.setVisibility(View.VISIBLE);
        }

        // The listener is replaced on every bind so the row always opens the chat it currently
        // shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemActivity.goActivity(mActivity, channel.ID, chat.ID);
            }
        });
    }

    /**
     * Tile width is ignored; this row lays itself out from its inflated layout.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
