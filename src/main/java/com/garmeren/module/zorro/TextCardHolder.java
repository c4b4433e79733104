/*
 * Shows one poll card for a Chat and sends the user's vote. bindData fills the title, description
 * and either a yes/no layout or up to four option rows. A tap sends the choice through ChatProxy
 * and records it as a comment. It then redraws the percentage bars, posts MoveToNextEvent, and may
 * copy the poll into a channel named in the event's transfer info. isAnswer runs at bind time and
 * restores an earlier vote from the comment list. Two fields tie the paths together: clickFlag
 * blocks further votes, and selectLocation is the chosen slot, which the percentage methods
 * compare with PhotoID to mark answers right or wrong.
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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Card holder for a text poll; it uses the inherited mContext as the Activity for inflation,
 * UI-thread hops and unit conversion.
 */
public class TextCardHolder extends CardDeforeHolder {

    /**
     * Root of the inflated layout, handed out by getView and tagged with this holder.
     */
    private CardView cardView;

    /**
     * Option rows 1 to 4; a row is made visible only when the chat has extra info under the
     * matching key, and rl1 is also used to show the question text in yes/no mode.
     */
    private RelativeLayout rl1, rl2, rl3, rl4;
    private FontTextView userNameTv, questionTv, descriptionTv;
    private FontTextView option1Tv, option2Tv, option3Tv, option4Tv;
    /**
     * Yes and No buttons of the yes/no layout; they vote with slots 2 and 3 respectively.
     */
    private FontTextView yesEdit, noEdit;
    private LinearLayout llYesOrNo;
    /**
     * Bar images sized by the percentage methods and swapped to the correct or error marker; Y and
     * N belong to the yes/no layout, 1 to 4 to the option rows.
     */
    private RoundedImageView bgImage1, bgImage2, bgImage3, bgImage4, bgImageY, bgImageN;
    private FontTextView percentTv1, percentTv2, percentTv3, percentTv4, percentTvY, percentTvN;
    /**
     * Bar widths in pixels, each the int-truncated product of the available width and a fraction;
     * 5 and 6 are the yes and no bars.
     */
    private int percentWidth1 = 0, percentWidth2 = 0, percentWidth3 = 0, percentWidth4 = 0,percentWidth5 = 0,percentWidth6 = 0;
    /**
     * Vote fractions between 0 and 1 of the summed counts; 1 to 4 are option rows, 5 is yes and 6
     * is no.
     */
    private double percent1 = 0, percent2 = 0, percent3 = 0, percent4 = 0, percent5 = 0, percent6 = 0;
    /**
     * Set as soon as a vote is sent or a past vote is found, so later taps return at once; reset
     * only when the server gives no chat back. It also gates the correct/error marking, which is
     * skipped while it is false.
     */
    private boolean clickFlag = false;
    /**
     * Slot the user picked: 1 to 4 for option rows, 2 for yes and 3 for no, 0 until a vote is made
     * or restored; compared with PhotoID and sent as photoid by addChat.
     */
    private int selectLocation = 0;

    /**
     * Holds the TransferInfo of the last fetched event; it is read only to test for emptiness
     * before the addQuiz channel is looked up.
     */
    private String transinfo = "";

    /**
     * Chat bound by bindData; click handlers read its ids, while the bars are drawn from the chat
     * the server returns.
     */
    private Chat mChat;

    /**
     * Registers with the bus before anything else, then inflates the card and looks up every view
     * once so bindData can reuse them.
     */
    public TextCardHolder(Activity context, ViewGroup contentView, Long channelId, Chat chat) {
        EventBus.getBus().register(this);
        this.mContext = context;
        // Inflated with attachToRoot false: the parent only supplies layout params, and the caller
        // adds getView() to the hierarchy itself.
        View view = LayoutInflater.from(context).inflate(R.layout.poll_text_item_view, contentView, false);
        cardView = (CardView) view.findViewById(R.id.fund_card_view);
        // The tag lets code holding only the CardView get back to this holder.
        cardView.setTag(this);

        rl1 = (RelativeLayout) view.findViewById(R.id.rl1);
        rl2 = (RelativeLayout) view.findViewById(R.id.rl2);
        rl3 = (RelativeLayout) view.findViewById(R.id.rl3);
        rl4 = (RelativeLayout) view.findViewById(R.id.rl4);

        userNameTv = (FontTextView) view.findViewById(R.id.username_text);
        questionTv = (FontTextView) view.findViewById(R.id.question_text);
        descriptionTv = (FontTextView) view.findViewById(R.id.description_text);
        option1Tv = (FontTextView) view.findViewById(R.id.option1_text);
        option2Tv = (FontTextView) view.findViewById(R.id.option2_text);
        option3Tv = (FontTextView) view.findViewById(R.id.option3_text);
        option4Tv = (FontTextView) view.findViewById(R.id.option4_text);

        llYesOrNo = (LinearLayout) view.findViewById(R.id.ll_yes_or_no);
        yesEdit = (FontTextView) view.findViewById(R.id.yes_edit);
        noEdit = (FontTextView) view.findViewById(R.id.no_edit);

        bgImage1 = (RoundedImageView) view.findViewById(R.id.percentage_option1);
        bgImage2 = (RoundedImageView) view.findViewById(R.id.percentage_option2);
        bgImage3 = (RoundedImageView) view.findViewById(R.id.percentage_option3);
        bgImage4 = (RoundedImageView) view.findViewById(R.id.percentage_option4);

        // The layout ids percentage_option5 and percentage_option6 are the yes and no bars.
        bgImageY = (RoundedImageView) view.findViewById(R.id.percentage_option5);
        bgImageN = (RoundedImageView) view.findViewById(R.id.percentage_option6);

        percentTv1 = (FontTextView) view.findViewById(R.id.percent_option1);
        percentTv2 = (FontTextView) view.findViewById(R.id.percent_option2);
        percentTv3 = (FontTextView) view.findViewById(R.id.percent_option3);
        percentTv4 = (FontTextView) view.findViewById(R.id.percent_option4);

        // percent_option5 and percent_option6 are the yes and no percentage labels.
        percentTvY = (FontTextView) view.findViewById(R.id.percent_option5);
        percentTvN = (FontTextView) view.findViewById(R.id.percent_option6);
    }

    @Override
    public void bindData(final Chat data) {
        mChat = data;

        // The profile arrives asynchronously and the name is set inside runOnUiThread, because
        // view changes must happen on the UI thread.
        UserProxy.getInstance().getProfile(mChat.AccountID, true, new EventCallback() {@Override
        public void callback(final Event event) {mContext.runOnUiThread(new Runnable() {@Override
        public void run() {

            // A null event leaves the name text as inflated.
            if (event != null) {
                userNameTv.setText(event.DeviceName);
            }
        }});
        }});

        questionTv.setText(mChat.Title);
        // The description view is made visible only for a non-empty Message.
        if (!TextUtils.isEmpty(mChat.Message)) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(mChat.Message);
        }

        // Bar area is the screen width minus Util.dip2px(40); if that gives 120 on a 1080-pixel
        // screen, width is 960, and yes/no bars use half of it, 480.
        final int width = SystemUtil.getScreenWidth(mContext) - Util.dip2px(mContext,40);

        // Only chats with Radius 0 get their options bound; any other Radius leaves every row and
        // the yes/no block as inflated.
        if (mChat.Radius == 0) {
            // SubType 1 is the yes/no layout: row 1 shows the text from key "1" without a
            // percentage, and the Yes/No buttons carry the vote.
            if (mChat.SubType == 1) {
                if (mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    percentTv1.setVisibility(View.GONE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                    llYesOrNo.setVisibility(View.VISIBLE);

                    // Starts the past-answer lookup before listeners are attached; because it
                    // completes later, a tap before it returns can still send a vote.
                    isAnswer(mChat, width);

                    yesEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ignores taps while a vote is in flight or after one is recorded.
                            if (clickFlag) {
                                return;
                            }
                            clickFlag = true;
                            // Yes is slot 2, which setText1Percent draws on bgImageY; the same "2"
                            // goes out as pf.
                            selectLocation = 2;
                            List<NameValue> nvs = NameValue.list();
                            nvs.add(new NameValue("pf", "2"));
                            // The vote request carries pf with the slot and a type field of 50.
                            nvs.add(new NameValue("type", 50));
                            // Sends the vote for the bound chat; the reply chat carries the
                            // updated counts.
                            ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), nvs, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> comments) {
                                    mContext.runOnUiThread(new Runnable() {@Override
                                    public void run() {
                                        // A non-null chat means the vote was accepted; everything
                                        // after uses that returned chat.
                                        if (chat != null) {//上传成功
                                            // Records the slot as a comment so isAnswer can find
                                            // this vote on a later bind.
                                            answer(chat, "2");
                                            // Yes/no bars share the row, so each is drawn against
                                            // half the width.
                                            setText1Percent(chat, width / 2);
                                            // Posted on the UI thread after the bars are redrawn,
                                            // carrying the voted chat's id.
                                            EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                            // Fetches the chat's event only to read its transfer
                                            // info for the addQuiz channel.
                                            EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                @Override
                                                public void callback(final Event event) {
                                                    // Proceeds only when ret equals 1; event fields are
                                                    // read without a null check.
                                                    if (ret == 1) {
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                transinfo = event.TransferInfo;
                                                                if (!TextUtils.isEmpty(transinfo)) {
                                                                    // A zero from getChannelId, which an empty addQuiz
                                                                    // value gives, skips the copy; the value is parsed
                                                                    // twice.
                                                                    if (getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                        addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        } else {
                                            // On a null reply the flag is cleared so the user can
                                            // tap again.
                                            clickFlag = false;
                                        }
                                    }});
                                }
                            });
                        }
                    });

                    // Mirrors the Yes handler with slot 3, drawn on bgImageN.
                    noEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickFlag) {
                                return;
                            }
                            clickFlag = true;
                            selectLocation = 3;
                            List<NameValue> nvs = NameValue.list();
                            nvs.add(new NameValue("pf", "3"));
                            nvs.add(new NameValue("type", 50));
                            ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), nvs, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> comments) {
                                    mContext.runOnUiThread(new Runnable() {@Override
                                    public void run() {
                                        if (chat != null) {//上传成功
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
                                                                if (!TextUtils.isEmpty(transinfo)) {
                                                                    if (getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                        addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "3");
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        } else {
                                            clickFlag = false;
                                        }
                                    }});
                                }
                            });
                        }
                    });
                }
            } else {
                // Multiple-choice layout: the past-answer lookup starts before any row is shown,
                // and it runs even when no option keys exist.
                isAnswer(mChat, width);
                // Each of the four keys is checked on its own, so rows can be missing anywhere; a
                // missing key leaves that row as inflated.
                if (mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));

                    option1Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickFlag) {
                                return;
                            }
                            clickFlag = true;
                            // Option 1 is slot 1, bar bgImage1, sent as pf "1".
                            selectLocation = 1;
                            List<NameValue> nvs = NameValue.list();
                            nvs.add(new NameValue("pf", "1"));
                            nvs.add(new NameValue("type", 50));
                            ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), nvs, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> comments) {
                                    // Unlike the other option handlers, this one checks ret before
                                    // switching to the UI thread; the flag is cleared only when
                                    // ret is not 1, not when the returned chat is null.
                                    if (ret == 1) {
                                        mContext.runOnUiThread(new Runnable() {@Override
                                        public void run() {
                                            if (chat != null) {//上传成功
                                                answer(chat, "1");
                                                // Option rows each get the full width, since every
                                                // bar spans its own row.
                                                setText2Percent(chat, width);
                                                EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                                EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                    @Override
                                                    public void callback(final Event event) {
                                                        if (ret == 1) {
                                                            mContext.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    transinfo = event.TransferInfo;
                                                                    if (!TextUtils.isEmpty(transinfo)) {
                                                                        if (getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "1");
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        }});
                                    } else {
                                        clickFlag = false;
                                    }
                                }
                            });
                        }
                    });


                }

                if (mChat.hasExtraInfo("2")) {
                    rl2.setVisibility(View.VISIBLE);
                    option2Tv.setText(formatString(mChat.getExtraInfo("2")));

                    option2Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickFlag) {
                                return;
                            }
                            clickFlag = true;
                            // Slot 2 here maps to bgImage2 in setText2Percent, not to the yes bar.
                            selectLocation = 2;
                            List<NameValue> nvs = NameValue.list();
                            nvs.add(new NameValue("pf", "2"));
                            nvs.add(new NameValue("type", 50));
                            ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), nvs, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> comments) {
                                    mContext.runOnUiThread(new Runnable() {@Override
                                    public void run() {
                                        if (chat != null) {//上传成功
                                            answer(chat, "2");
                                            setText2Percent(chat, width);
                                            EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                            EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                @Override
                                                public void callback(final Event event) {
                                                    if (ret == 1) {
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                transinfo = event.TransferInfo;
                                                                if (!TextUtils.isEmpty(transinfo)) {
                                                                    if (getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                        addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        } else {
                                            clickFlag = false;
                                        }
                                    }});
                                }
                            });
                        }
                    });


                }

                if (mChat.hasExtraInfo("3")) {
                    rl3.setVisibility(View.VISIBLE);
                    option3Tv.setText(formatString(mChat.getExtraInfo("3")));

                    option3Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickFlag) {
                                return;
                            }
                            clickFlag = true;
                            // Slot 3 maps to bgImage3 in setText2Percent.
                            selectLocation = 3;
                            List<NameValue> nvs = NameValue.list();
                            nvs.add(new NameValue("pf", "3"));
                            nvs.add(new NameValue("type", 50));
                            ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), nvs, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> comments) {
                                    mContext.runOnUiThread(new Runnable() {@Override
                                    public void run() {
                                        if (chat != null) {//上传成功
                                            answer(chat, "3");
                                            setText2Percent(chat, width);
                                            EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                            EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                @Override
                                                public void callback(final Event event) {
                                                    if (ret == 1) {
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                transinfo = event.TransferInfo;
                                                                if (!TextUtils.isEmpty(transinfo)) {
                                                                    if (getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                        addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "3");
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        } else {
                                            clickFlag = false;
                                        }
                                    }});
                                }
                            });
                        }
                    });


                }

                if (mChat.hasExtraInfo("4")) {
                    rl4.setVisibility(View.VISIBLE);
                    option4Tv.setText(formatString(mChat.getExtraInfo("4")));

                    option4Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (clickFlag) {
                                return;
                            }
                            clickFlag = true;
                            // Slot 4 maps to bgImage4 in setText2Percent.
                            selectLocation = 4;
                            List<NameValue> nvs = NameValue.list();
                            nvs.add(new NameValue("pf", "4"));
                            nvs.add(new NameValue("type", 50));
                            ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), nvs, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> comments) {
                                    mContext.runOnUiThread(new Runnable() {@Override
                                    public void run() {
                                        if (chat != null) {//上传成功
                                            answer(chat, "4");
                                            setText2Percent(chat, width);
                                            EventBus.getBus().post(new MoveToNextEvent(chat.getId()));
                                            EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                @Override
                                                public void callback(final Event event) {
                                                    if (ret == 1) {
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                transinfo = event.TransferInfo;
                                                                if (!TextUtils.isEmpty(transinfo)) {
                                                                    if (getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                        addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "4");
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        } else {
                                            clickFlag = false;
                                        }
                                    }});
                                }
                            });
                        }
                    });


                }
            }
        }
    }

    /**
     * Draws the yes/no result: yes is ShareCount and no is LiveCount, each divided by the sum of
     * all four counts. With ShareCount 3, LiveCount 1 and the others 0, the total is 4, so yes is
     * 0.75 and no is 0.25; at width 480 the bars become 360 and 120 pixels, labelled "75.0%" and
     * "25.0%".
     */
    private void setText1Percent(Chat chat, int width) {
        // A zero total skips everything, avoiding division by zero and leaving bars and labels
        // unchanged.
        if (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount != 0) {

            //是或否
            percent5 = (double) chat.ShareCount / (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth5 = (int) (width * percent5);

            percent6 = (double) chat.LiveCount / (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percentWidth6 = (int) (width * percent6);

            // "#.0" gives one decimal and no leading zero below 1, so 0.5 percent prints ".5%"; an
            // exact zero is special-cased to "0%".
            DecimalFormat df = new DecimalFormat("#.0");

            // The width is written into the existing params object, with no setLayoutParams call
            // following.
            RelativeLayout.LayoutParams prLayoutParams1 = (RelativeLayout.LayoutParams) bgImageY.getLayoutParams();
            prLayoutParams1.width = percentWidth5;
            percentTvY.setText(percent5 != 0 ? df.format(percent5 * 100) + "%" : "0%");

            RelativeLayout.LayoutParams prLayoutParams2 = (RelativeLayout.LayoutParams) bgImageN.getLayoutParams();
            prLayoutParams2.width = percentWidth6;
            percentTvN.setText(percent6 != 0 ? df.format(percent6 * 100) + "%" : "0%");

            // Markers are drawn only when PhotoID names a correct slot and the user has voted or a
            // past vote was restored.
            if (chat.PhotoID > 0 && clickFlag) {
                // A right answer gets only the correct marker on the chosen bar.
                if (chat.PhotoID == selectLocation) {//答对

                    // Slots 2 and 3 map to the yes and no bars; 1 and 4 map to option-row bars,
                    // which this layout does not show a percentage for.
                    switch (chat.PhotoID) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;
                    }


                } else {//答错

                    // A wrong answer marks the correct slot first, then the chosen slot as an
                    // error; with PhotoID 2 and a pick of 3, yes turns correct and no turns error.
                    switch (chat.PhotoID) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;
                    }

                    switch (selectLocation) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_error);
                            break;
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_error);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_error);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_error);
                            break;
                    }

                }
            }
        }
    }

    /**
     * Draws the option-row result: VoteNumber, ShareCount, LiveCount and TimeCount feed options 1
     * to 4 in that order, each over their sum. With counts 2, 1, 1, 0 at width 960, the bars are
     * 480, 240, 240 and 0 pixels, labelled "50.0%", "25.0%", "25.0%" and "0%".
     */
    private void setText2Percent(Chat nChat, int width) {

        // A zero total returns without drawing, so no division by zero occurs.
        if (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount != 0) {

            percent1 = (double) nChat.VoteNumber / (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount);
            percentWidth1 = (int) (width * percent1);

            percent2 = (double) nChat.ShareCount / (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount);
            percentWidth2 = (int) (width * percent2);

            percent3 = (double) nChat.LiveCount / (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount);
            percentWidth3 = (int) (width * percent3);

            percent4 = (double) nChat.TimeCount / (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount);
            percentWidth4 = (int) (width * percent4);

            RelativeLayout.LayoutParams prLayoutParams1 = (RelativeLayout.LayoutParams) bgImage1.getLayoutParams();
            prLayoutParams1.width = percentWidth1;

            DecimalFormat df = new DecimalFormat("#.0");
            percentTv1.setText(percent1 != 0 ? df.format(percent1 * 100) + "%" : "0%");

            RelativeLayout.LayoutParams prLayoutParams2 = (RelativeLayout.LayoutParams) bgImage2.getLayoutParams();
            prLayoutParams2.width = percentWidth2;
            percentTv2.setText(percent2 != 0 ? df.format(percent2 * 100) + "%" : "0%");

            RelativeLayout.LayoutParams prLayoutParams3 = (RelativeLayout.LayoutParams) bgImage3.getLayoutParams();
            prLayoutParams3.width = percentWidth3;
            percentTv3.setText(percent3 != 0 ? df.format(percent3 * 100) + "%" : "0%");

            RelativeLayout.LayoutParams prLayoutParams4 = (RelativeLayout.LayoutParams) bgImage4.getLayoutParams();
            prLayoutParams4.width = percentWidth4;
            percentTv4.setText(percent4 != 0 ? df.format(percent4 * 100) + "%" : "0%");

            // Same gate as the yes/no view: a correct slot must be known and a vote must be
            // recorded.
            if (nChat.PhotoID > 0 && clickFlag) {
                if (nChat.PhotoID == selectLocation) {//答对

                    switch (nChat.PhotoID) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImage2.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImage3.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;
                    }

                } else {//答错

                    // The correct bar is marked before the chosen one; on a wrong answer the two
                    // slots differ, so neither marker overwrites the other.
                    switch (nChat.PhotoID) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImage2.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImage3.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;
                    }

                    switch (selectLocation) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_error);
                            break;
                        case 2:
                            bgImage2.setImageResource(R.mipmap.bg_error);
                            break;
                        case 3:
                            bgImage3.setImageResource(R.mipmap.bg_error);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_error);
                            break;
                    }

                }
            }
        }
    }

    /**
     * URL-decodes an option label as UTF-8, so "A%20B" and "A+B" both become "A B"; null or empty
     * input is returned unchanged.
     */
    private String formatString(String str) {
        String currentString = str;
        if (currentString != null && currentString.length() > 0) {
            try {
                currentString = URLDecoder.decode(currentString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return currentString;
    }

    /**
     * Posts a new chat into the given channel, copying the voted chat's title, message, type,
     * subtype and extra info; the reply is not used.
     */
    private void addChat(Chat chat, Long channelId, String pf) {
        String geocode;
        // The geocode string depends only on whether Radius is zero.
        if (chat.Radius == 0) {
            geocode = "0,0,0";
        } else {
            geocode = "0,0,1";
        }
        List<NameValue> nvs = NameValue.list();

        nvs.add(new NameValue("title", chat.Title));
        nvs.add(new NameValue("message", chat.Message));
        nvs.add(new NameValue("type", chat.Type));
        // photoid carries the user's pick from selectLocation, not the source chat's PhotoID.
        nvs.add(new NameValue("photoid", selectLocation));
        nvs.add(new NameValue("subtype", chat.SubType));
        nvs.add(new NameValue("extrainfo", chat.ExtraInfo));
        nvs.add(new NameValue("geocode", geocode));
        // A null chat id here, unlike the vote calls, which pass the existing chat's id.
        ChatProxy.getInstance().chatApi(channelId, null, nvs, new ChatCallback() {@Override
        public void callback(Chat chat, List<Comment> comments) {mContext.runOnUiThread(new Runnable() {@Override
        public void run() {if (ret == 1) {}}});
        }});

    }


    /**
     * Turns the addQuiz transfer value into a channel id: null or empty gives 0, which callers
     * read as no channel, and "123" gives 123; any non-numeric text makes Long.parseLong throw
     * NumberFormatException.
     */
    public static long getChannelId(String action) {
        long channelid = 0;
        if (!TextUtils.isEmpty(action)) {
            channelid = Long.parseLong(action);
        }
        return channelid;
    }

    /**
     * Stores the chosen slot as a chat comment with message "1" to "4"; isAnswer later parses that
     * message with Integer.parseInt, so it has to stay numeric. The reply is not acted on.
     */
    private void answer(Chat chat, String selection) {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("message", selection));
        CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), Comment.TYPE_CHAT, 50, nvs, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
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

    /**
     * Rebuilds a past vote: it lists the chat's comments and takes the first written by the
     * current account. That comment's message becomes selectLocation, and the bars are drawn from
     * the bound chat's own counts.
     */
    private void isAnswer(final Chat chat, final int width) {
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), Comment.TYPE_CHAT, null, true, null, null, new CommentListCallback() {@Override
        public void callback(final List<Comment> comments) {
            // Nothing happens unless ret equals 1 and at least one comment came back.
            if (ret == 1) {
                if (comments.size() > 0) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < comments.size(); i++) {
                                // Account ids are compared by absolute value, so a comment stored
                                // with a negated id still counts as the current user's.
                                if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID) {//判断是否已经答过题
                                    // Expects the numeric message written by answer; other text
                                    // makes Integer.parseInt throw.
                                    selectLocation = Integer.parseInt(comments.get(i).Message);
                                    // Set before drawing so the correct/error markers appear and
                                    // further taps are ignored.
                                    clickFlag = true;
                                    if (chat.SubType == 1) {//是或否
                                        setText1Percent(chat, width / 2);
                                    } else {
                                        setText2Percent(chat, width);
                                    }
                                    // Only the first matching comment is used.
                                    break;
                                }
                            }
                        }


                    });
                }
            }
        }});
    }

    /**
     * forChat, start, pause and release add nothing here and defer to CardDeforeHolder.
     */
    @Override
    public void forChat(Chat data) {
        super.forChat(data);
    }

    @Override
    public CardView getView() {
        return cardView;
    }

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
}
