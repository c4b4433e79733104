/*
 * Renders one poll card and lets the user vote on it. The options are either photos (SubType 2 to
 * 4) or a single photo with yes and no buttons (SubType 1), and after the vote the card shows each
 * option's share. bindData fills the header, sizes and loads the images for the layout picked by
 * SubType, asks isAnswer to restore an earlier answer, and attaches one click handler per option.
 * Each handler sets clickFlag and selectLocation and sends the vote through ChatProxy. On a
 * non-null reply it stores the pick as a comment via answer, draws shares with setImageCover or
 * setText1Percent, posts MoveToNextEvent, and may call addChat when the fetched event's "addQuiz"
 * transfer info holds a non-zero channel id. Every network reply is moved onto the UI thread with
 * mContext.runOnUiThread before any view is touched.
 */
package com.garmeren.module.zorro;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.zorro.MoveToNextEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Holds the cached child views and the vote state of one card. The fields below are shared between
 * the click handlers and the asynchronous callbacks that bindData creates, so their values must be
 * set in the order those paths expect.
 */
public class PhotoCardHolder extends CardDeforeHolder {

    /**
     * Set to true once a vote has been sent for this card or an earlier answer by the current user
     * has been found. While it is true, every option handler returns at once, so at most one vote
     * request is pending. It is cleared only when a vote reply comes back with a null chat. It
     * also gates the right/wrong highlighting in setImageCover and setText1Percent.
     */
    private boolean clickFlag = false;
    private Chat mChat;
    /**
     * Option number the user picked, 1 to 4. It is set by the tapped handler or parsed from the
     * user's earlier comment in isAnswer, and it equals the pf value sent with the vote. It is
     * compared with the chat's PhotoID to choose the highlight, and addChat sends it as photoid.
     * Zero means nothing has been picked yet.
     */
    private int selectLocation = 0;
    /**
     * Pixel widths of the yes and no result bars, computed in setText1Percent as half the card
     * width times the option's share. For example, a half width of 480 and a share of 0.25 gives
     * 120.
     */
    private int percentWidth5 = 0;
    private int percentWidth6 = 0;
    /**
     * Shares of the four photo options, each between 0 and 1. setImageCover recomputes them from
     * VoteNumber, ShareCount, LiveCount and TimeCount, in that option order.
     */
    private double percent1 = 0;
    private double percent2 = 0;
    private double percent3 = 0;
    private double percent4 = 0;
    /**
     * Shares of the yes and no options, taken from ShareCount and LiveCount and recomputed by
     * setText1Percent.
     */
    private double percent5 = 0;
    private double percent6 = 0;
    /**
     * Last TransferInfo read from the event fetched after a vote. An empty value stops the addChat
     * step.
     */
    private String transinfo = "";
    /**
     * Root view handed out by getView. The constructor tags it with this holder.
     */
    private CardView cardView;
    private FontTextView userNameTv;

    /**
     * Question and description lines filled from the chat's Title and Message in bindData.
     */
    private FontTextView questionTv;
    private FontTextView descriptionTv;

    /**
     * One container per photo SubType, plus the single-photo one. bindData makes visible only the
     * container matching the chat's SubType.
     */
    private LinearLayout photoStyle1;
    private RelativeLayout photoStyle2;
    private LinearLayout photoStyle3;
    private LinearLayout photoStyle4;


    /**
     * Picasso load targets. The first number is the option's position and the Style suffix names
     * the container it sits in, so style 2 holds two images, style 3 three and style 4 four.
     */
    private RoundedImageView imageView1Style1;

    private RoundedImageView imageView1Style2;
    private RoundedImageView imageView2Style2;

    private RoundedImageView imageView1Style3;
    private RoundedImageView imageView2Style3;
    private RoundedImageView imageView3Style3;

    private RoundedImageView imageView1Style4;
    private RoundedImageView imageView2Style4;
    private RoundedImageView imageView3Style4;
    private RoundedImageView imageView4Style4;

    /**
     * Row holding the yes and no buttons, made visible only for SubType 1.
     */
    private LinearLayout llYesOrNo;

    /**
     * Overlays laid over the photos. They act as the tap targets for voting and later show the
     * percentage text and the right/wrong background. Tv1 and Tv2 serve SubType 2, Tv3 to Tv5
     * SubType 3, and Tv6 to Tv9 SubType 4.
     */
    private TextView imagePrecentTv1;
    private TextView imagePrecentTv2;
    private TextView imagePrecentTv3;
    private TextView imagePrecentTv4;
    private TextView imagePrecentTv5;
    private TextView imagePrecentTv6;
    private TextView imagePrecentTv7;
    private TextView imagePrecentTv8;
    private TextView imagePrecentTv9;
    /**
     * SubType 1 widgets: the yes and no percent labels, the two tap targets, and the bar images
     * whose width and image setText1Percent changes.
     */
    private FontTextView percentTvY;
    private FontTextView percentTvN;
    private FontTextView yesEdit;
    private FontTextView noEdit;
    private RoundedImageView bgImageY;
    private RoundedImageView bgImageN;

    /**
     * Builds the view tree once and caches every child lookup, so bindData needs no findViewById
     * calls. The holder registers itself on the shared EventBus before anything else is done.
     */
    public PhotoCardHolder(final Activity context, ViewGroup parentView, Long channelID, Chat chat) {
        EventBus.getBus().register(this);
        mContext = context;

        // Inflating with attachToRoot false applies the parent's layout params but does not add
        // the view to parentView here.
        View viewItem = LayoutInflater.from(context).inflate(R.layout.poll_photo_item_view, parentView, false);
        cardView = (CardView) viewItem.findViewById(R.id.fund_card_view);
        // Tagging the card with its holder lets code that only has the view reach this holder
        // through getTag.
        cardView.setTag(this);
        userNameTv = (FontTextView) viewItem.findViewById(R.id.username_text_photo_poll);

        questionTv = (FontTextView) viewItem.findViewById(R.id.question_text_photo_poll);
        descriptionTv = (FontTextView) viewItem.findViewById(R.id.description_text_photo_poll);

        photoStyle1 = (LinearLayout) viewItem.findViewById(R.id.photo_style1);
        photoStyle2 = (RelativeLayout) viewItem.findViewById(R.id.photo_style2);
        photoStyle3 = (LinearLayout) viewItem.findViewById(R.id.photo_style3);
        photoStyle4 = (LinearLayout) viewItem.findViewById(R.id.photo_style4);

        imageView1Style1 = (RoundedImageView) viewItem.findViewById(R.id.imageView1_photo_style1);

        imageView1Style2 = (RoundedImageView) viewItem.findViewById(R.id.image1_photo_style2);
        imageView2Style2 = (RoundedImageView) viewItem.findViewById(R.id.image2_photo_style2);
        imageView1Style3 = (RoundedImageView) viewItem.findViewById(R.id.image1_photo_style3);
        imageView2Style3 = (RoundedImageView) viewItem.findViewById(R.id.image2_photo_style3);
        imageView3Style3 = (RoundedImageView) viewItem.findViewById(R.id.image3_photo_style3);
        imageView1Style4 = (RoundedImageView) viewItem.findViewById(R.id.image1_photo_style4);
        imageView2Style4 = (RoundedImageView) viewItem.findViewById(R.id.image2_photo_style4);
        imageView3Style4 = (RoundedImageView) viewItem.findViewById(R.id.image3_photo_style4);
        imageView4Style4 = (RoundedImageView) viewItem.findViewById(R.id.image4_photo_style4);

        llYesOrNo = (LinearLayout) viewItem.findViewById(R.id.ll_yes_or_no);

        imagePrecentTv1 = (TextView) viewItem.findViewById(R.id.precentTv1);
        imagePrecentTv2 = (TextView) viewItem.findViewById(R.id.precentTv2);
        imagePrecentTv3 = (TextView) viewItem.findViewById(R.id.precentTv3);
        imagePrecentTv4 = (TextView) viewItem.findViewById(R.id.precentTv4);
        imagePrecentTv5 = (TextView) viewItem.findViewById(R.id.precentTv5);
        imagePrecentTv6 = (TextView) viewItem.findViewById(R.id.precentTv6);
        imagePrecentTv7 = (TextView) viewItem.findViewById(R.id.precentTv7);
        imagePrecentTv8 = (TextView) viewItem.findViewById(R.id.precentTv8);
        imagePrecentTv9 = (TextView) viewItem.findViewById(R.id.precentTv9);

        percentTvY = (FontTextView) viewItem.findViewById(R.id.percent_option5);
        percentTvN = (FontTextView) viewItem.findViewById(R.id.percent_option6);
        yesEdit = (FontTextView) viewItem.findViewById(R.id.yes_edit);
        noEdit = (FontTextView) viewItem.findViewById(R.id.no_edit);
        bgImageY = (RoundedImageView) viewItem.findViewById(R.id.percentage_option5);
        bgImageN = (RoundedImageView) viewItem.findViewById(R.id.percentage_option6);
    }

    /**
     * Fills the card for one chat. It sets the header text, then handles the layout picked by
     * SubType: each branch sizes and loads its images, calls isAnswer to restore a previous
     * answer, and installs one click handler per option. SubType values other than 1 to 4 leave
     * every photo container as it was and install no handlers.
     */
    @Override
    public void bindData(Chat data) {
        mChat = data;
        // The poster's name arrives asynchronously. The callback may run off the UI thread, so the
        // text is set inside runOnUiThread, and only when a profile came back.
        UserProxy.getInstance().getProfile(mChat.AccountID, true, new EventCallback() {

            @Override
            public void callback(final Event event) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (event != null) {
                            userNameTv.setText(event.DeviceName);
                        }
                    }
                });
            }
        });

        // Title always replaces the question text. Unlike Message, it has no empty check.
        questionTv.setText(mChat.Title);
        // An empty Message leaves the description view's visibility unchanged, so the view is
        // switched to visible only when there is text.
        if (!TextUtils.isEmpty(mChat.Message)) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(mChat.Message);
        }
        // Card content width: the screen width minus 40dp as converted by Util.dip2px. SubType 1
        // result bars use half of it. For example, a 1080 px screen with 120 px of margin gives
        // 960, so each bar can grow to 480 px.
        final int width = SystemUtil.getScreenWidth(mContext) - Util.dip2px(mContext,40);
        // Single-photo yes/no poll. Everything in this branch, including isAnswer and both
        // handlers, depends on the chat carrying extra info "1". Without it the card shows only
        // the header.
        if (mChat.SubType == 1) {
            if (mChat.hasExtraInfo("1")) {
                photoStyle1.setVisibility(View.VISIBLE);
                // A present but empty extra value leaves the image unloaded, while the rest of the
                // poll still works. The photo is resized to a square of the screen width minus
                // 150dp and center-cropped.
                if (!TextUtils.isEmpty(mChat.getExtraInfo("1"))) {
                    Picasso.with(mContext).load(mChat.getExtraInfo("1")).
                            resize(SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150)
                                    , SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150)).centerCrop().into(imageView1Style1);
                }
                llYesOrNo.setVisibility(View.VISIBLE);
                // Called before the handlers are attached, but it completes later. If it finds an
                // earlier answer it sets clickFlag, which disables the buttons installed below.
                isAnswer(mChat, width);
                // Yes is option 2: it sends pf 2, and setText1Percent takes its share from
                // ShareCount.
                yesEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while a vote is pending or once one has been counted.
                        if (clickFlag) {
                            return;
                        }
                        clickFlag = true;
                        // selectLocation must be set before the request, because the reply path
                        // reads it in setText1Percent and addChat to draw the highlight and fill
                        // photoid.
                        selectLocation = 2;
                        // Vote parameters: pf carries the option number, and type is fixed at 50,
                        // the same value answer passes to sendComment.
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("pf", "2"));
                        params.add(new NameValue("type", 50));
                        // The vote goes to the chat named by its following id and id. The reply
                        // chat carries the updated counters used to draw the results, while mChat
                        // itself is not replaced.
                        ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> comments) {
                                // The reply callback may arrive off the UI thread, so all view
                                // work and field updates for the result run in a posted Runnable.
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null chat means the vote failed. In that case nothing
                                        // is recorded, no results are shown, the card does not
                                        // advance and the flag is cleared so the vote can be tried
                                        // again.
                                        if (chat != null) {
                                            // The steps run in order: the pick is stored as a
                                            // comment first, then the bar widths are drawn from
                                            // the reply's counters using half the card width, then
                                            // MoveToNextEvent is posted.
                                            answer(chat, "2");
                                            setText1Percent(chat, width / 2);
                                            // The event carries the reply chat's id. It is posted
                                            // right after the results are drawn, whether or not
                                            // the addChat step below ever runs.
                                            EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                            // A second request fetches the event for the chat's
                                            // following id. If its TransferInfo is set and
                                            // "addQuiz" holds a channel id other than 0, the same
                                            // poll is handed to addChat for that channel.
                                            EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                @Override
                                                public void callback(final Event event) {
                                                    // ret is read from the callback object, and only a
                                                    // value of 1 continues. The check runs on the
                                                    // callback's own thread, and only the field and view
                                                    // work moves to the UI thread.
                                                    if (ret == 1) {
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // transinfo is kept in a field but only tested here
                                                                // for emptiness. The channel id itself is read
                                                                // separately with getTransferInfo("addQuiz").
                                                                transinfo = event.TransferInfo;
                                                                // getChannelId parses the same string twice. Text
                                                                // that Long.parseLong cannot read throws
                                                                // NumberFormatException here, inside the UI-thread
                                                                // Runnable.
                                                                if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                    addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        } else {
                                            clickFlag = false;
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
                // No is option 3: it sends pf 3, and its share comes from LiveCount. Apart from
                // those values it follows the yes handler step for step, including clearing
                // clickFlag when the reply is null.
                noEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickFlag) {
                            return;
                        }
                        clickFlag = true;
                        selectLocation = 3;
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("pf", "3"));
                        params.add(new NameValue("type", 50));
                        ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> comments) {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (chat != null) {
                                            if (chat != null) {
                                                // Records "3" so that isAnswer can later parse it
                                                // back into selectLocation.
                                                answer(chat, "3");
                                                setText1Percent(chat, width / 2);
                                                EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                                EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                    @Override
                                                    public void callback(final Event event) {
                                                        if (ret == 1) {
                                                            mContext.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    transinfo = event.TransferInfo;
                                                                    if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                        addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "3");
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });

                                            }
                                        } else {
                                            clickFlag = false;
                                        }
                                    }
                                });

                            }
                        });
                    }
                });
            }
        } else if (mChat.SubType == 2) {
            // Two photos side by side. Each overlay is (screen width minus 152dp) / 2 wide and
            // screen width minus 150dp tall, and the images are resized to exactly that size so
            // each overlay covers its photo.
            photoStyle2.setVisibility(View.VISIBLE);
            isAnswer(mChat, width);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) imagePrecentTv1.getLayoutParams();
            // Example: on a 1080 px screen where 152dp is 456 px and 150dp is 450 px, each cell is
            // 312 px wide and 630 px tall.
            params1.width = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2;
            params1.height = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150);
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imagePrecentTv2.getLayoutParams();
            params2.width = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2;
            params2.height = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150);
            // Missing extra info leaves that photo slot empty, but its overlay still accepts a
            // vote.
            if (!TextUtils.isEmpty(mChat.getExtraInfo("1"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("1")).
                        resize((SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2
                                , SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150)).centerCrop().into(imageView1Style2);
            }
            if (!TextUtils.isEmpty(mChat.getExtraInfo("2"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("2")).
                        resize((SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2
                                , SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150)).centerCrop().into(imageView2Style2);
            }
            // Option 1 of the two-photo poll. Its share is the VoteNumber part of the total.
            imagePrecentTv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (clickFlag) {
                        return;
                    }
                    clickFlag = true;
                    // The option index, the pf value and the later answer text all use 1 for this
                    // cell.
                    selectLocation = 1;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "1"));
                    params.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chat != null) {
                                        answer(chat, "1");
                                        // Photo polls draw their results with setImageCover, which
                                        // reads the reply chat's SubType to choose which overlays
                                        // to fill.
                                        setImageCover(chat);
                                        EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "1");
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        clickFlag = false;
                                    }
                                }
                            });
                        }
                    });
                }
            });
            // Option 2 of the two-photo poll. Its share comes from ShareCount, and the rest
            // matches the option 1 handler.
            imagePrecentTv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickFlag) {
                        return;
                    }
                    clickFlag = true;
                    selectLocation = 2;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "2"));
                    params.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chat != null) {
                                        answer(chat, "2");
                                        setImageCover(chat);
                                        EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        clickFlag = false;
                                    }
                                }
                            });
                        }
                    });
                }
            });

        } else if (mChat.SubType == 3) {
            // Three photos: two cells of (screen minus 152dp) / 2 by (screen minus 150dp) / 2, and
            // a third cell (screen minus 150dp) wide at the same height. With 456 and 450 px for
            // those margins on a 1080 px screen, the small cells are 312 by 315 and the wide one
            // 630 by 315.
            photoStyle3.setVisibility(View.VISIBLE);
            isAnswer(mChat, width);
            // Overlays 3, 4 and 5 stand for options 1, 2 and 3, as the handlers below show.
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) imagePrecentTv3.getLayoutParams();
            params1.width = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2;
            params1.height = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150)) / 2;
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imagePrecentTv4.getLayoutParams();
            params2.width = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2;
            params2.height = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150)) / 2;
            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) imagePrecentTv5.getLayoutParams();
            params3.width = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150);
            params3.height = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150)) / 2;
            // Each image is resized to the same size as its overlay, so the crop matches the tap
            // area.
            if (!TextUtils.isEmpty(mChat.getExtraInfo("1"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("1")).
                        resize((SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2
                                , (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150)) / 2).centerCrop().into(imageView1Style3);
            }
            if (!TextUtils.isEmpty(mChat.getExtraInfo("2"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("2")).
                        resize((SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2
                                , (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150)) / 2).centerCrop().into(imageView2Style3);
            }
            if (!TextUtils.isEmpty(mChat.getExtraInfo("3"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("3")).
                        resize(SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150)
                                , (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150)) / 2).centerCrop().into(imageView3Style3);
            }

            // Option 1 of the three-photo poll, on overlay 3. Its share comes from VoteNumber.
            imagePrecentTv3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickFlag) {
                        return;
                    }
                    clickFlag = true;
                    selectLocation = 1;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "1"));
                    params.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chat != null) {
                                        answer(chat, "1");
                                        setImageCover(chat);
                                        EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "1");
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        clickFlag = false;
                                    }
                                }
                            });
                        }
                    });
                }
            });
            // Option 2 of the three-photo poll, on overlay 4. Its share comes from ShareCount.
            imagePrecentTv4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickFlag) {
                        return;
                    }
                    clickFlag = true;
                    selectLocation = 2;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "2"));
                    params.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chat != null) {
                                        answer(chat, "2");
                                        setImageCover(chat);
                                        EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        clickFlag = false;
                                    }
                                }
                            });
                        }
                    });
                }
            });
            // Option 3, the wide cell on overlay 5. Its share comes from LiveCount, and
            // setImageCover marks it with the "across" backgrounds.
            imagePrecentTv5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickFlag) {
                        return;
                    }
                    clickFlag = true;
                    selectLocation = 3;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "3"));
                    params.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chat != null) {
                                        answer(chat, "3");
                                        setImageCover(chat);
                                        EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "3");
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        clickFlag = false;
                                    }
                                }
                            });
                        }
                    });
                }
            });

        } else if (mChat.SubType == 4) {
            // Four photos in a grid. The overlays are (screen minus 152dp) / 2 wide but (screen
            // minus 150dp) / 2 tall, while each image is resized to a square of (screen minus
            // 152dp) / 2. With 456 and 450 px for those margins on a 1080 px screen, an overlay is
            // 312 by 315 and its photo 312 by 312.
            photoStyle4.setVisibility(View.VISIBLE);
            isAnswer(mChat, width);
            // Overlays 6 to 9 stand for options 1 to 4 in the handlers below.
            RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams) imagePrecentTv6.getLayoutParams();
            params6.width = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2;
            params6.height = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150)) / 2;
            RelativeLayout.LayoutParams params7 = (RelativeLayout.LayoutParams) imagePrecentTv7.getLayoutParams();
            params7.width = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2;
            params7.height = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150)) / 2;
            RelativeLayout.LayoutParams params8 = (RelativeLayout.LayoutParams) imagePrecentTv8.getLayoutParams();
            params8.width = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2;
            params8.height = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150)) / 2;
            RelativeLayout.LayoutParams params9 = (RelativeLayout.LayoutParams) imagePrecentTv9.getLayoutParams();
            params9.width = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2;
            params9.height = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 150)) / 2;

            if (!TextUtils.isEmpty(mChat.getExtraInfo("1"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("1")).
                        resize((SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2
                                , (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2).centerCrop().into(imageView1Style4);
            }
            if (!TextUtils.isEmpty(mChat.getExtraInfo("2"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("2")).
                        resize((SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2
                                , (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2).centerCrop().into(imageView2Style4);
            }
            if (!TextUtils.isEmpty(mChat.getExtraInfo("3"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("3")).
                        resize((SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2
                                , (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2).centerCrop().into(imageView3Style4);
            }
            if (!TextUtils.isEmpty(mChat.getExtraInfo("4"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("4")).
                        resize((SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2
                                , (SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 152)) / 2).centerCrop().into(imageView4Style4);
            }

            // Option 1 of the four-photo poll, on overlay 6. Its share comes from VoteNumber.
            imagePrecentTv6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickFlag) {
                        return;
                    }
                    clickFlag = true;
                    selectLocation = 1;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "1"));
                    params.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chat != null) {
                                        answer(chat, "1");
                                        setImageCover(chat);
                                        EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "1");
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        clickFlag = false;
                                    }
                                }
                            });
                        }
                    });
                }
            });
            // Option 2 of the four-photo poll, on overlay 7. Its share comes from ShareCount.
            imagePrecentTv7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickFlag) {
                        return;
                    }
                    clickFlag = true;
                    selectLocation = 2;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "2"));
                    params.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chat != null) {
                                        answer(chat, "2");
                                        setImageCover(chat);
                                        EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        clickFlag = false;
                                    }
                                }
                            });
                        }
                    });
                }
            });

            // Option 3 of the four-photo poll, on overlay 8. Its share comes from LiveCount.
            imagePrecentTv8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickFlag) {
                        return;
                    }
                    clickFlag = true;
                    selectLocation = 3;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "3"));
                    params.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chat != null) {
                                        answer(chat, "3");
                                        setImageCover(chat);
                                        EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "3");
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        clickFlag = false;
                                    }
                                }
                            });
                        }
                    });
                }
            });

            // Option 4, on overlay 9, with its share from TimeCount. It is the only handler that
            // sends pf 4 and sets selectLocation to 4.
            imagePrecentTv9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickFlag) {
                        return;
                    }
                    clickFlag = true;
                    selectLocation = 4;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "4"));
                    params.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chat != null) {
                                        answer(chat, "4");
                                        setImageCover(chat);
                                        EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "4");
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        clickFlag = false;
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns the card inflated in the constructor. It is the same view object on every call for
     * this holder.
     */
    @Override
    public CardView getView() {
        return cardView;
    }


    /**
     * Shows each photo option's share of the four counters and marks the right and wrong choices.
     * Option n maps to VoteNumber, ShareCount, LiveCount and TimeCount for n = 1 to 4, matching
     * the pf values the handlers send. When all counters are zero nothing changes, which also
     * keeps the division below from dividing by zero.
     */
    private void setImageCover(Chat chat) {
        if (0 != (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount)) {
            // Example: VoteNumber 3, ShareCount 1, LiveCount 0 and TimeCount 0 give a total of 4.
            // So percent1 = 0.75 and percent2 = 0.25, shown as "75.0%" and "25.0%", while percent3
            // is 0 and shows "0%".
            percent1 = (double) chat.VoteNumber / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent2 = (double) chat.ShareCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent3 = (double) chat.LiveCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent4 = (double) chat.TimeCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);

            // "#.0" keeps one decimal and no forced integer digit, so 33.333 prints as "33.3" and
            // a share of 0.004 prints as ".4%". DecimalFormat rounds HALF_EVEN by default.
            DecimalFormat df = new DecimalFormat("#.0");

            // The reply chat's SubType picks which overlays get text: two for SubType 2, three for
            // 3 and four for 4. Each filled overlay first gets the plain default_color background,
            // which replaces any earlier highlight.
            if (chat.SubType == 2) {
                imagePrecentTv1.setText(percent1 != 0 ? df.format(percent1 * 100d) + "%" : "0%");
                imagePrecentTv2.setText(percent2 != 0 ? df.format(percent2 * 100d) + "%" : "0%");
                imagePrecentTv1.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
                imagePrecentTv2.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
            } else if (chat.SubType == 3) {
                imagePrecentTv3.setText(percent1 != 0 ? df.format(percent1 * 100d) + "%" : "0%");
                imagePrecentTv4.setText(percent2 != 0 ? df.format(percent2 * 100d) + "%" : "0%");
                imagePrecentTv5.setText(percent3 != 0 ? df.format(percent3 * 100d) + "%" : "0%");

                imagePrecentTv3.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
                imagePrecentTv4.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
                imagePrecentTv5.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
            } else if (chat.SubType == 4) {
                imagePrecentTv6.setText(percent1 != 0 ? df.format(percent1 * 100d) + "%" : "0%");
                imagePrecentTv7.setText(percent2 != 0 ? df.format(percent2 * 100d) + "%" : "0%");
                imagePrecentTv8.setText(percent3 != 0 ? df.format(percent3 * 100d) + "%" : "0%");
                imagePrecentTv9.setText(percent4 != 0 ? df.format(percent4 * 100d) + "%" : "0%");

                imagePrecentTv6.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
                imagePrecentTv7.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
                imagePrecentTv8.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
                imagePrecentTv9.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
            }

            // Highlighting needs a correct option from the server (PhotoID above 0) and a vote or
            // restored answer; clickFlag is already true on every call path in this class. When
            // the pick matches PhotoID, only that cell gets the "sure" background. Otherwise the
            // PhotoID cell gets "sure" and the picked cell gets "error".
            if (chat.PhotoID > 0 && clickFlag) {
                if (chat.PhotoID == selectLocation) {
                    // The two-photo layout uses the vertical images, the grids use the plain ones,
                    // and the wide third cell of the three-photo layout uses the "across" images.
                    switch (chat.PhotoID) {
                        case 1:
                            if (chat.SubType == 2) {
                                imagePrecentTv1.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3) {
                                imagePrecentTv3.setBackgroundResource(R.mipmap.bg_sure_photo);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv6.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 2:
                            if (chat.SubType == 2) {
                                imagePrecentTv2.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3) {
                                imagePrecentTv4.setBackgroundResource(R.mipmap.bg_sure_photo);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv7.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 3:
                            if (chat.SubType == 3) {
                                imagePrecentTv5.setBackgroundResource(R.mipmap.bg_sure_photo_across);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv8.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        // Only the four-photo layout has a fourth option. This case sets overlay 9
                        // without checking SubType.
                        case 4:
                            imagePrecentTv9.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                    }
                } else {
                    // Wrong pick: the correct option is marked first, then the user's own choice,
                    // so both backgrounds end up visible.
                    switch (chat.PhotoID) {
                        case 1:
                            if (chat.SubType == 2) {
                                imagePrecentTv1.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3) {
                                imagePrecentTv3.setBackgroundResource(R.mipmap.bg_sure_photo);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv6.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 2:
                            if (chat.SubType == 2) {
                                imagePrecentTv2.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3) {
                                imagePrecentTv4.setBackgroundResource(R.mipmap.bg_sure_photo);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv7.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 3:
                            if (chat.SubType == 3) {
                                imagePrecentTv5.setBackgroundResource(R.mipmap.bg_sure_photo_across);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv8.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 4:
                            imagePrecentTv9.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                    }

                    // selectLocation is the user's option here, and its cell gets the error
                    // background.
                    switch (selectLocation) {
                        case 1:
                            if (chat.SubType == 2) {
                                imagePrecentTv1.setBackgroundResource(R.mipmap.bg_error_photo_vertical);
                            } else if (chat.SubType == 3) {
                                imagePrecentTv3.setBackgroundResource(R.mipmap.bg_error_photo);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv6.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 2:
                            if (chat.SubType == 2) {
                                imagePrecentTv2.setBackgroundResource(R.mipmap.bg_error_photo_vertical);
                            } else if (chat.SubType == 3) {
                                imagePrecentTv4.setBackgroundResource(R.mipmap.bg_error_photo);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv7.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 3:
                            if (chat.SubType == 3) {
                                imagePrecentTv5.setBackgroundResource(R.mipmap.bg_error_photo_across);
                            } else if (chat.SubType == 4) {
                                imagePrecentTv8.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 4:
                            imagePrecentTv9.setBackgroundResource(R.mipmap.bg_error_photo);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Yes/no counterpart of setImageCover for SubType 1. width is half the card width as the
     * callers pass it, and each bar's width is that times its share, truncated to int. With
     * ShareCount 1 and LiveCount 3 out of 4 and a width of 480, the yes bar is 120 px at "25.0%"
     * and the no bar 360 px at "75.0%". VoteNumber and TimeCount still count toward the total.
     */
    private void setText1Percent(Chat chat, int width) {
        if (0 != (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount)) {
            percent5 = (double) chat.ShareCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth5 = (int) (width * percent5);
            percent6 = (double) chat.LiveCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth6 = (int) (width * percent6);

            DecimalFormat df = new DecimalFormat("#.0");

            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) bgImageY.getLayoutParams();
            params1.width = percentWidth5;
            percentTvY.setText(percent5 != 0 ? df.format(percent5 * 100d) + "%" : "0%");

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bgImageN.getLayoutParams();
            params2.width = percentWidth6;
            percentTvN.setText(percent6 != 0 ? df.format(percent6 * 100d) + "%" : "0%");

            // Same rule as the photo layouts, but only options 2 (yes) and 3 (no) can be
            // highlighted, by setting the bar's image to bg_correct or bg_error.
            if (chat.PhotoID > 0 && clickFlag) {
                if (chat.PhotoID == selectLocation) {
                    switch (chat.PhotoID) {
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                    }
                } else {
                    switch (chat.PhotoID) {
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                    }

                    // When the pick is wrong, the user's bar is overwritten with bg_error after
                    // the correct bar was set.
                    switch (selectLocation) {
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_error);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_error);
                            break;
                    }
                }

            }
        }
    }

    /**
     * After a vote, sends the poll's content to the channel named by the event's "addQuiz" value.
     * The request copies title, message, type, subtype and extra info from the reply chat and adds
     * the user's pick as photoid, so selectLocation must still hold the pick when this runs.
     */
    private void addChat(Chat chat, Long channelId, String pf) {
        String geocode;
        // geocode records only whether the chat has a radius: "0,0,0" for Radius 0, and "0,0,1"
        // for any other value, positive or negative.
        if (chat.Radius == 0) {
            geocode = "0,0,0";
        } else {

            geocode = "0,0,1";
        }

        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", chat.Title));
        params.add(new NameValue("message", chat.Message));
        params.add(new NameValue("type", chat.Type));
        params.add(new NameValue("photoid", selectLocation));
        params.add(new NameValue("subtype", chat.SubType));
        params.add(new NameValue("extrainfo", chat.ExtraInfo));
        params.add(new NameValue("geocode", geocode));
        // The second argument is null here, unlike the vote calls, which pass the chat's id.
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat result, List<Comment> list) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {

                        }
                    }
                });
            }
        });
    }

    /**
     * Turns the "addQuiz" transfer value into a channel id. null or "" gives 0, which callers
     * treat as no channel, and "42" gives 42. Non-numeric text, or a number outside the long
     * range, makes Long.parseLong throw NumberFormatException, which reaches the caller.
     */
    public static long getChannelId(String action) {
        long channelid = 0;
        if (!TextUtils.isEmpty(action)) {
            channelid = Long.parseLong(action);
        }
        return channelid;
    }

    /**
     * Stores the user's pick as a chat comment whose message is the option number as text, such as
     * "2". isAnswer later finds this comment by account id and parses the message back into
     * selectLocation, so the message must stay a plain integer.
     */
    private void answer(Chat chat, String selection) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", selection));
        // The comment goes to the chat's following id and id with Comment.TYPE_CHAT and 50, the
        // same type value the vote request carries.
        CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), Comment.TYPE_CHAT, 50, params, new CommentCallback() {
            @Override
            public void callback(Comment commt) {
                if (ret == 1) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }
        });
    }

    // Restores the current user's earlier answer, if there is one, and shows the results.
    private void isAnswer(Chat chat, int width) {
        // Loads the chat's comments. The code goes on only for a reply with ret 1 and at least one
        // comment.
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), Comment.TYPE_CHAT, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                if (ret == 1) {
                    // An empty list means there is no earlier answer, so clickFlag stays false and
                    // the handlers remain active.
                    if (comments.size() > 0) {
                        mContext.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Comments are checked in list order. The first one from the
                                // current account wins, and later ones are not examined.
                                for (int i = 0; i < comments.size(); i++) {
                                    // Math.abs lets a comment whose AccountID is stored negated
                                    // still match the current account.
                                    if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                                        // Both fields are restored before the results are drawn.
                                        // This lets the highlight compare the earlier pick with
                                        // PhotoID, and the set clickFlag keeps the option handlers
                                        // from sending a second vote. A message that is not an
                                        // integer makes Integer.parseInt throw.
                                        selectLocation = Integer.parseInt(comments.get(i).Message);
                                        clickFlag = true;
                                        // Results are drawn from the chat given to bindData rather
                                        // than from a fresh vote reply, so the shares are the
                                        // counters that chat held when it was bound.
                                        if (chat.SubType == 1) {
                                            setText1Percent(chat, width / 2);
                                        } else {
                                            setImageCover(chat);
                                        }
                                        break;
                                    }
                                }

                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * These lifecycle hooks add nothing here and only pass through to the superclass.
     */
    @Override
    public void start() {
        super.start();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * forChat only delegates to the superclass. This card's views are filled in bindData.
     */
    @Override
    public void forChat(Chat data) {
        super.forChat(data);
    }
}
