/*
 * Shows a match entry (mItem) as a list: the entry itself first, then its chat comments, then a
 * footer row. It also lets viewers buy access to this one match or a year of access. onViewCreated
 * seeds the list with the entry and calls loadUserInfo, which looks for the viewer's year purchase
 * and then starts loadMore; loadMore fetches the comments and sets the purchase buttons. The
 * account that posted the entry gets a comment dialog instead, whose photo comes back through
 * onActivityResult and is uploaded before sending. Purchases go from showPayDialog to goPay (or
 * straight to sendComment at zero price), and a successful sendComment flips hasOffer or
 * hasOfferYear.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.events.CommentDataRefreshEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.fragments.helper.FootObject;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.view.item.ItemMatchCommentHolder;
import com.garmeren.android.view.item.ItemMatchViewHolder;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers on the event bus in onCreate and unregisters in onDestroy, so RefreshCommentDataList
 * can add or remove rows while the fragment exists.
 */
public class MatchItemFragment extends BaseItemFragment {
    private static final String TAG = "MatchItemFragment";

    /**
     * Backing list for CommentAdapter: position 0 is the match entry, comments follow, and every
     * append keeps footObject as the last element.
     */
    List<Entry> comments = new ArrayList<>();
    /**
     * Marker entry for the footer row; its contentView is the FootView's view, which the footer
     * holder wraps directly.
     */
    public FootObject footObject = new FootObject ();
    private FootView footView;
    private CommentAdapter listAdapter;
    private RecyclerView listView;
    private CardView commentButton;
    private TextView payOne;
    private TextView payYear;
    /**
     * True once the viewer owns this match, from a type-34 comment by this account found in
     * loadMore or from a successful single-match sendComment.
     */
    private boolean hasOffer = false;
    /**
     * True once the viewer owns year access, set by loadUserInfo or by a successful year-purchase
     * sendComment.
     */
    private boolean hasOfferYear = false;
    /**
     * Time of the year-purchase comment; showLeaguerDialog unboxes it, so it must be set before
     * that dialog opens, which only happens when hasOfferYear is true.
     */
    private Long mTime;
    /**
     * Holds the last AlertDialog shown here, either the comment dialog or the membership dialog;
     * the comment send callback dismisses whatever is held at that moment.
     */
    private AlertDialog dialog;
    private TextView tvEnterPay;
    /**
     * Price in hundredths, sent as the purchase comment's photoid and divided by 100 for the
     * payment amount; showPayDialog sets it, and for year purchases only once the event request
     * answers.
     */
    private Integer cash;
    /**
     * Set only while a payment runs, so onActivityResult can forward request 22 to it; the pay
     * callback destroys and clears it.
     */
    private PayProxy payProxy;
    private ImageView commentIcon;
    private View bottomView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_match_item ,container, false);
        bottomView = rootView.findViewById(R.id.comment_bottom_bar);
        listView = (RecyclerView) rootView.findViewById(R.id.list_view);
        commentButton = (CardView) rootView.findViewById(R.id.comment_button);
        payOne = (TextView) rootView.findViewById(R.id.pay_one_button);
        payYear = (TextView) rootView.findViewById(R.id.pay_year_button);
        listAdapter = new CommentAdapter();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.addItemDecoration(new DividerDecoration(getActivity ()));
        listView.setAdapter(listAdapter);
        footView = new FootView(getActivity());
        footView.getContentView();
        // A single footer view is created per view creation and reused for every footer holder.
        footObject.contentView = footView.getContentView();

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click inflates a fresh dialog and rebinds commentIcon to it, so a later
                // photo result updates the newest dialog's icon.
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.comment_send_dialog, null);
                commentIcon = (ImageView) view.findViewById(R.id.comment_icon_btn);
                final EditText setCommentName = (EditText) view.findViewById(R.id.set_comment_name);
                TextView sendComment = (TextView) view.findViewById(R.id.send_comment);
                final EditText setComment = (EditText) view.findViewById(R.id.set_comment);

                commentIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picked photo path returns through onActivityResult, which uploads it
                        // and stores the resulting URL as commentIcon's tag.
                        PickPhotoActivity.pickPhoto(getActivity(), 1);
                    }
                });
                sendComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sending needs an uploaded photo (a non-blank tag), a non-blank name and
                        // a non-blank text; if any is missing a snackbar prompts and nothing is
                        // sent.
                        if (commentIcon.getTag() != null && !TextUtils.isEmpty(setCommentName.getText().toString().trim()) && !TextUtils.isEmpty(commentIcon.getTag().toString().trim()) && !TextUtils.isEmpty(setComment.getText().toString().trim())) {
                            List<NameValue> nvs = NameValue.list();
                            nvs.add(new NameValue("pageurl", commentIcon.getTag().toString().trim()));
                            nvs.add(new NameValue("photoid", 0));
                            // Name and text travel in one message field joined by "%|", so name
                            // "Ann" and text "Hi" become "Ann%|Hi".
                            nvs.add(new NameValue("message", setCommentName.getText().toString().trim() + "%|" + setComment.getText().toString().trim()));
                            CommentProxy.getInstance().sendComment(mItem.getFollowingId (), mItem.getId (), Comment.TYPE_CHAT, Comment.COMMENTTYPE_COMMENT_MATCH, nvs, new CommentCallback() {
                                @Override
                                public void callback(final Comment comment) {
                                    // The callback's thread is not assumed to be the UI thread, so
                                    // list and dialog updates are posted to it.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // On success (ret 1) the new comment goes to
                                                // cacheComment for this entry's ids, then is
                                                // appended through the single-entry appendData,
                                                // which does not notify on its own, hence the
                                                // explicit notify below.
                                                CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, comment);

                                                listAdapter.appendData(comment);
                                                listAdapter.notifyDataSetChanged();
                                                dialog.dismiss();
                                            } else {
                                                Snackbar.make(commentIcon, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        } else
                            Snackbar.make(commentIcon, R.string.snakebar_info1_match, Snackbar.LENGTH_SHORT).show();
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(view);
                builder.create();
                // show() both builds and displays the dialog; keeping the result in the field lets
                // the send callback close it.
                dialog = builder.show();
            }
        });
        payOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase flow treats mItem as a Chat; the cast throws for any other entry
                // type.
                final Chat chat = (Chat) mItem;
                // The "time" extra is parsed as epoch milliseconds; before that moment the match
                // is upcoming and the button only buys, afterwards holders may play. parseLong
                // throws if the extra is missing or not numeric.
                if (System.currentTimeMillis() < Long.parseLong(chat.getExtraInfo("time"))) {
                    if(hasOffer || hasOfferYear){
                        // do nothing
                    }else if (hasOfferYear) {
                        getActivity ().runOnUiThread (new Runnable () {
                            @Override
                            public void run() {
                                hasOffer =true;
                                payOne.setText (R.string.ordered);
                                payOne.setBackgroundColor (Color.GRAY);
                            }
                        });
                    } else if(hasOffer){
                        payOne.setText(R.string.ordered);
                        payOne.setBackgroundColor(Color.GRAY);
                    }else {
                        // Not yet bought and still upcoming: open the single-match purchase sheet.
                        showPayDialog(false);
                    }
                } else {
                    if (hasOfferYear || hasOffer) {
                        // Playback starts for an rtmp URL, or for an .m3u8 URL only once at least
                        // 180060 ms have passed since ModifyTime; anything else shows a toast
                        // instead.
                        if (chat.PageUrl.startsWith ("rtmp://") || (chat.PageUrl.endsWith (".m3u8") && (System.currentTimeMillis () - chat.ModifyTime) >= 180060)) {
                            // The id passed on is the absolute ReferenceID when it is non-zero,
                            // otherwise the entry's own ID; for example ReferenceID -42 plays as
                            // 42.
                            HLSPlayerActivity.goPlay (getContext (), chat.getFollowingId (), chat.ReferenceID != 0 ? Math.abs (chat.ReferenceID) : chat.ID, chat.PageUrl);
                        } else {
                            Toast.makeText (getActivity (), R.string.toast_info, Toast.LENGTH_LONG).show ();
                        }
                    } else {
                          showPayDialog (false);
                    }
                }
            }
        });
        payYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Year holders see their membership dates; anyone else is offered the year
                // purchase.
                if (hasOfferYear) {
                    showLeaguerDialog();
                } else {
                    showPayDialog(true);
                }
            }
        });
        return rootView;
    }

    //vip管理
    private void showLeaguerDialog() {
        // Builds the membership dialog from mTime: start is the purchase time, stop is the same
        // month, day and time one year later, and the remaining days count down from 365.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.leaguer_dialog_view, null);
        TextView tvStartTime = (TextView) view.findViewById(R.id.tv_start_time);
        TextView tvStopTime = (TextView) view.findViewById(R.id.tv_stop_time);
        TextView tvStopDay = (TextView) view.findViewById(R.id.tv_stop_day);
        tvStartTime.setText(DateUtil.formatTime(mTime.longValue(), "yyyy/MM/dd HH:mm"));
        String mData = DateUtil.formatTime(mTime, "yyyy");
        String mStringData = DateUtil.formatTime(mTime, "MM/dd HH:mm");
        long timeMillis = System.currentTimeMillis();
        // Whole days since purchase, truncated by integer division; 10.5 days elapsed gives 10, so
        // the dialog shows 355 days left.
        int day = (int) ((timeMillis - mTime) / (1000 * 60 * 60 * 24));
        // The stop text adds one to the year and reuses the rest, so a purchase in year Y shows
        // year Y+1 with the same month, day and time.
        tvStopTime.setText((Long.parseLong(mData) + 1) + "/" + mStringData);
        tvStopDay.setText((365 - day) + getString(R.string.day));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.create();
        dialog = builder.show();

    }

    /**
     * all=true sells year access priced from the followed event's Payment value; all=false sells
     * this match at its own CashPoints.
     */
    private void showPayDialog(final boolean all) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pay_dialog_view, null);
        // This local dialog shadows the field, so the sheet is closed only by its close button,
        // the enter button or an outside touch.
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog_background);
        ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);
        final TextView tvMatchPayMuch = (TextView) view.findViewById(R.id.match_pay_much);
        final TextView tvMatchTitle = (TextView) view.findViewById(R.id.tv_match_title);
        tvEnterPay = (TextView) view.findViewById(R.id.tv_enter_pay);
        tvMatchTitle.setText(all?getString(R.string.recharge_match):getString(R.string.buy_match));
        if(all){
            // The year price arrives asynchronously; cash and the price text are set only when the
            // answer carries a non-empty Payment and ret is 1 for the text.
            EventProxy.getInstance().getEvent(mItem.getFollowingId(), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    if (event == null) return;
                    if (!TextUtils.isEmpty(event.getTransferInfo("Payment"))) {
                        // Payment is a decimal amount turned into hundredths: "12.5" gives 1250.0
                        // and cash 1250, and the int cast drops any leftover fraction.
                        double s = Double.valueOf(event.getTransferInfo("Payment")) * 100;
                        cash = (int) s;
                        if (ret == 1) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The shown price is the parsed double, so "12.50" appears as
                                    // 12.5.
                                    tvMatchPayMuch.setText(event.getTransferInfo("Payment").isEmpty() ? getString(R.string.free) : "" + Double.valueOf(event.getTransferInfo("Payment")));
                                }
                            });
                        }
                    }
                }

            });
        }else{
            final Chat chat = ((Chat) mItem);
            // CashPoints are hundredths: 250 shows "2.5", and 0 shows the free label.
            cash = chat.CashPoints;
            tvMatchPayMuch.setText(chat.CashPoints / 100f == 0?getString(R.string.free):Float.toString(chat.CashPoints / 100f));
        }
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // A y offset of the display height together with full width pushes the sheet toward the
        // bottom edge, where the slide animation runs.
        wl.y = getActivity().getWindowManager().getDefaultDisplay().getHeight();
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
                // A zero price skips payment and records the purchase directly through
                // sendComment; any other price pays first through goPay.
                if((cash /100f)==0){
                    sendComment(all);
                }else{
                    goPay(all);
                }
                // The sheet closes at once; the outcome shows later as toasts and button changes.
                dialog.dismiss();
            }
        });
    }

    private void goPay(final boolean all) {
        PayEntry entry = new PayEntry();
        entry.currency = "USD";
        entry.description = getString(R.string.buymatch);
        // The order id joins the account id and the current millis, so account 7 at time 1000
        // gives "7_1000".
        entry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
        // Converts hundredths to currency units: cash 250 becomes an amount of 2.5.
        entry.amount = (cash / 100f);
        entry.productID = "temporder";
        getActivity();
        payProxy = new PayProxy();
        // While this payment runs, results for request 22 reach the proxy through
        // onActivityResult.
        payProxy.pay(0, getActivity(), entry, new PayCallback() {
            @Override
            public void payCallback(final int ret, final String message, Bundle extra) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a successful payment (ret 1) records the purchase; a failure shows
                        // the provider's message.
                        if (ret == 1) {
                            sendComment(all);
                            Toast.makeText(getActivity(), getString(R.string.tip_pay_success), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The proxy is released right after the UI work is posted, whatever the result.
                if (payProxy != null) {
                    payProxy.destroy();
                    payProxy = null;
                }
            }
        });
    }

    private void sendComment(final boolean all) {
        // Records a purchase as a type-34 comment with message "offer it." and the price in
        // photoid. A year purchase targets the followed id with type 1; a single purchase targets
        // the entry id with type 6.
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("message", "offer it."));
        nvs.add(new NameValue("photoid", cash));
        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), all ? mItem.getFollowingId() : mItem.getId(), all ? 1 : 6, 34, nvs, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                if (ret == 1) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (all) {
                                // The comment's time becomes the membership start read by
                                // showLeaguerDialog.
                                mTime = comment.getTime();
                                hasOfferYear = true;
                                payYear.setText(R.string.account_info);
                            } else {
                                Chat chat = (Chat)mItem;
                                // SubType 20 marks the button as ordered and grey; any other sub
                                // type turns it into the watch label.
                                if (chat.SubType == 20) {
                                    hasOffer = true;
                                    payOne.setText(R.string.ordered);
                                    payOne.setBackgroundColor(Color.GRAY);
                                } else {
                                    hasOffer = true;
                                    payOne.setText(R.string.watch);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Only an entry with a positive id is put in the list and loads purchase state and
        // comments; otherwise the list stays empty.
        if (mItem.getId() > 0) {
            comments.add(mItem);
            loadUserInfo();
        }
        // The account that posted the entry (sign ignored) gets the comment button and no purchase
        // buttons; for others the bottom bar becomes visible later, in loadUserInfo.
        if(Math.abs (mItem.getAccountId ()) == AppConfiguration.get().ACCOUNT_ID){
            bottomView.setVisibility(View.VISIBLE);
            commentButton.setVisibility(View.VISIBLE);
            payOne.setVisibility(View.GONE);
            payYear.setVisibility(View.GONE);
        }else{
            commentButton.setVisibility(View.GONE);
            payOne.setVisibility(View.VISIBLE);
            payYear.setVisibility(View.VISIBLE);
        }
    }

    private void loadUserInfo() {
        // Reads the followed id's TYPE_EVENT comments to find a year purchase by this account
        // before any match comments load.
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getFollowingId(), Comment.TYPE_EVENT, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                if (ret == 1) {
                    for (int i = 0; i < comments.size(); i++) {
                        // Builds, from each comment's time, a start text and a text whose year is
                        // one higher, and compares them with this account's type-34 comments in
                        // the check below.
                        String s1 = DateUtil.formatTime(comments.get(i).getTime(), "yyyy");
                        String s2 = DateUtil.formatTime(comments.get(i).getTime(), "MM-dd HH:mm:ss");
                        String stopTime = (Long.parseLong(s1) + 1) + s2;
                        String startTime = DateUtil.formatTime(comments.get(i).getTime(), "yyyy-MM-dd HH:mm:ss");
                        if(Math.abs (comments.get (i).getAccountId ()) == AppConfiguration.get().ACCOUNT_ID && comments.get(i).CommentType == 34 && !startTime.equals(stopTime)) {
                            // If several comments qualify, the last one in list order supplies
                            // mTime.
                            mTime = comments.get(i).getTime();
                            hasOfferYear = true;
                        }
                    }
                    Activity activity = getActivity();
                    // The fragment may be detached when the answer arrives; then nothing is shown
                    // and loadMore is not started.
                    if (activity == null) return;
                    activity.runOnUiThread (new Runnable () {
                        @Override
                        public void run() {

                            bottomView.setVisibility(View.VISIBLE);
                            if (hasOfferYear) {
                                payYear.setText(R.string.account_info);
                            } else {
                                payYear.setText(R.string.pay_year);
                            }
                            // Comments load only after the year state is known, so loadMore's
                            // button labels see the final hasOfferYear.
                            loadMore(null, true);
                        }
                    });
                }
            }
        });

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Lifecycle calls are forwarded to the header holder only when it is the map variant.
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
        // Matches the register call in onCreate, so no bus events reach a destroyed fragment.
        EventBus.getBus().unregister(this);
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onDestroy();
        }
    }

    private void loadMore(final Long lastitemtime, boolean fromServer) {
        // Fetches the entry's TYPE_CHAT comments; only COMMENTTYPE_COMMENT_MATCH rows are shown,
        // while any type-34 comment by this account sets hasOffer.
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, lastitemtime, fromServer, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> data) {
                final List<Comment> comment = new ArrayList<>();
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).CommentType == Comment.COMMENTTYPE_COMMENT_MATCH) {
                        comment.add(data.get(i));
                    }
                    if (Math.abs (data.get (i).getAccountId ()) == AppConfiguration.get().ACCOUNT_ID && data.get(i).CommentType == 34) {
                        hasOffer = true;
                    }
                }
                // The hasOffer flag from the loop is already set even when this returns early on
                // detach or failure.
                if (getActivity() == null || ret != 1) return;
                if (comment.size() >= 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Chat chat = (Chat) mItem;
                            // Before the match time, year holders and single buyers see a grey
                            // ordered button and others a red buy button; afterwards holders see
                            // watch and others the buy label.
                            if (System.currentTimeMillis() < Long.parseLong(chat.getExtraInfo("time"))) {
                                if (hasOfferYear) {
                                    payOne.setText(hasOffer ? R.string.ordered : R.string.ordered);
                                    payOne.setBackgroundColor(hasOffer ? Color.GRAY : Color.GRAY);
                                } else {
                                    payOne.setText(hasOffer ? R.string.ordered : R.string.pay_one);
                                    payOne.setBackgroundColor(hasOffer ? Color.GRAY :Color.RED);
                                }
                            } else {
                                if(hasOfferYear){
                                    payOne.setText(hasOffer ? R.string.watch : R.string.watch);
                                }else{
                                    payOne.setText(hasOffer ? R.string.watch : R.string.pay_one);
                                }

                            }
                            // The footer reads "no comments" when this batch had no match
                            // comments, otherwise "no more".
                            if (comment.size() == 0) {
                                footView.setLoading(FootView.STATE_NOCOMMENT);
                            } else {
                                footView.setLoading(FootView.STATE_NOMORE);
                            }
                            listAdapter.appendData(comment);
                        }
                    });
                }
            }
        });
    }

    @Subscribe
    public void RefreshCommentDataList(CommentDataRefreshEvent comment) {
        // Adds and refreshes when the event's add flag is set; otherwise deleteData removes the
        // row and refreshes.
        if (comment.add) {
            listAdapter.appendData(comment.comment);
            listAdapter.notifyDataSetChanged();
        } else {
            listAdapter.deleteData(comment.comment);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Photo results use request code 2; only the first path in the "photos" array is
            // uploaded, and only while a comment dialog's icon exists.
            if (requestCode == 2) {
                final String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0 && commentIcon != null) {
                    String photo = photos[0];
                    TransferMgr transferMgr = new TransferMgr(getActivity());
                    // Upload key pattern: account 7, entry 9 at time 1000 gives
                    // "flash/7/sc9-1000.jpg".
                    String name = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + mItem.getId() + "-" + System.currentTimeMillis() + ".jpg";
                    transferMgr.upload(name, photo, new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long user, String filePath, String name) {
                            // The local file is deleted once the upload succeeds.
                            File tmpFile = new File(filePath);
                            if (tmpFile.exists())
                                tmpFile.delete();
                            String url = "http://" + TransferConfig.get().getS3Domain() + "/" + name;
                            // The tag holds the public URL sent as pageurl; a non-blank tag is
                            // what lets the send button proceed.
                            commentIcon.setTag(url);
                            Picasso.with(getActivity())
                                    .load(url)
                                    .resize(commentIcon.getLayoutParams().width, commentIcon.getLayoutParams().height)
                                    .centerCrop()
                                    .into(commentIcon);
                        }

                        @Override
                        public void onFailure(Long user) {
                            // A failure leaves the tag as it was and asks the user to pick again.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(commentIcon, "please choose again...", Snackbar.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            } else if (requestCode == 22) {
                if (payProxy != null) {
                    payProxy.onActivityResult (requestCode, resultCode, data);
                }
            }
        }
    }

    public static MatchItemFragment newInstance(Entry entry) {
        MatchItemFragment fragment = new MatchItemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // The entry is set on the instance field; the arguments bundle stays empty.
        fragment.mItem = entry;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // tileWidth is the full screen width.
        tileWidth = SystemUtil.getScreenWidth (getActivity ());
        EventBus.getBus().register(this);
    }

    /**
     * Holder for the footer row; it binds nothing because the footer is updated directly through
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
    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_TYPE_MATCH = 1;
        private static final int ITEMVIEWTYPE_COMMENT_PHOTO = 6;
        private static final int ITEMVIEWTYPE_FOOT_VIEW = 8;

        /**
         * Removes the footer, adds the entry and re-adds the footer, keeping it last; remove drops
         * only the first match. Callers must notify.
         */
        public void appendData(Entry en) {
            comments.remove(footObject);
            comments.add(en);
            comments.add(footObject);
        }
        /**
         * Removes the first equal entry and always refreshes, even when the list was empty.
         */
        void deleteData(Entry en) {
            if (comments.size() > 0)
                comments.remove(en);
            notifyDataSetChanged();
        }
        /**
         * Same footer handling as the single-entry version, but this one notifies the list itself.
         */
        public void appendData(List<Comment> cs) {
            comments.remove(footObject);
            if (cs.size() > 0)
                comments.addAll(cs);
            comments.add(footObject);
            notifyDataSetChanged();
        }
        /**
         * Returns the time of the element just before the footer, or null when that element is not
         * a Comment; a non-empty list must hold at least two elements.
         */
        public Long getLastItemTime() {
            Long l = null;
            if (comments.size() > 0) {
                Entry en = comments.get(comments.size() - 2);
                if (en instanceof Comment) {
                    l = en.getTakenTime();
                }
            }
            return l;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            // A view type not listed here leaves the holder null.
            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_MATCH:
                    holder = new ItemMatchViewHolder(LayoutInflater.from(getActivity())
                            .inflate(R.layout.item_match_view, parent, false));
                    break;
                case ITEMVIEWTYPE_COMMENT_PHOTO:
                    holder = new ItemMatchCommentHolder(LayoutInflater.from(getActivity())
                            .inflate(R.layout.item_match_comment, parent, false), mItem);
                    break;

                case ITEMVIEWTYPE_FOOT_VIEW:
                    // Every footer holder wraps the same contentView instance.
                    holder = new JustViewHolder(footObject.contentView);
                    break;
            }
            if (holder != null) {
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
            return comments.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the match row, whatever entry sits there; later rows are footer
            // or comment by type.
            if (position == 0) {
                return ITEMVIEWTYPE_TYPE_MATCH;
            }
            Entry entry = comments.get(position);
            if (entry instanceof FootObject) {
                return ITEMVIEWTYPE_FOOT_VIEW;
            }
            return ITEMVIEWTYPE_COMMENT_PHOTO;
        }
    }


}
