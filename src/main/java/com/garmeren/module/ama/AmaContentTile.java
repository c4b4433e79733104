/*
 * Renders one question-and-answer chat as a grid tile and drives the asker's and the answerer's
 * actions on it. bindData fills the header, the price line, the status, the action buttons and the
 * answer preview from the bound Chat, comparing its account fields with the signed-in account. The
 * reply and redo buttons register an AnswerReceiver on the event bus before launching the
 * recorder. When a CreateAnswerChatEvent arrives, that receiver posts a reply comment linking the
 * new chat. A successful comment, like a confirmed refusal, triggers refreshData, which refetches
 * the chat and rebinds the tile through the handler.
 */
package com.garmeren.module.ama;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;

import java.util.List;

public class AmaContentTile extends BaseViewHolder<Chat> {
    /**
     * Created along with the tile, so posted runnables run on the thread that built the view
     * holder; proxy callbacks change views only through it.
     */
    private Handler handler = new Handler();
    private TextView userNameView, targetNameView, helpTipView, questionContentView, askTimeView, statusView;

    private ImageView userHeadView;
    private ViewGroup actionLayout;
    private ViewGroup answerLayout;
    private View redoBtn, replyBtn, refuseBtn;
    private TextView answerUserNameView, answerTimeView, answerTipView;
    private View maskView;
    private ImageView answerImageView;

    /**
     * Last chat passed to bindData; it is null until the first bind, which is why the avatar click
     * checks it.
     */
    private Chat chat;
    /**
     * The receiver started by this tile's latest reply; the receiver clears it itself once it
     * handles an event.
     */
    private AnswerReceiver receiver;
    /**
     * Shared by all tiles so that only one answer receiver is registered at a time; goReply
     * unregisters the previous one before adding a new one, even if another tile started it.
     */
    private static AnswerReceiver pendingReceiver;

    public AmaContentTile(View itemView) {
        super(itemView);
        userHeadView = itemView.findViewById(R.id.user_head_view);
        userNameView = itemView.findViewById(R.id.user_name_view);
        targetNameView = itemView.findViewById(R.id.target_name_view);
        helpTipView = itemView.findViewById(R.id.help_tip_view);
        questionContentView = itemView.findViewById(R.id.question_content_view);
        askTimeView = itemView.findViewById(R.id.ask_time_view);
        statusView = itemView.findViewById(R.id.status_view);

        actionLayout = itemView.findViewById(R.id.action_layout);
        answerLayout = itemView.findViewById(R.id.answer_layout);
        redoBtn = itemView.findViewById(R.id.redo_btn);
        redoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replay();
            }
        });
        replyBtn = itemView.findViewById(R.id.reply_btn);
        replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replay();
            }
        });
        refuseBtn = itemView.findViewById(R.id.refuse_btn);
        refuseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refuse();
            }
        });

        answerUserNameView = itemView.findViewById(R.id.answer_user_name_view);
        answerTimeView = itemView.findViewById(R.id.answer_time_view);
        answerImageView = itemView.findViewById(R.id.answer_image_view);
        answerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Math.abs strips the sign from ReferenceID before the lookup; the fetched chat is
                // played with the question's CashPoints, and nothing happens unless ret is 1.
                ChatProxy.getInstance().getChat(Math.abs(chat.ReferenceID), new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> cs) {
                        if (ret == 1) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (c != null) {
                                        HLSPlayerActivity.goPlay(answerImageView.getContext(), null, c.ID, c.PageUrl, chat.CashPoints);
                                    } else {
                                        Toast.makeText(itemView.getContext(), R.string.tip_may_be_deleted, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        answerTipView = itemView.findViewById(R.id.answer_tip_view);
        maskView = itemView.findViewById(R.id.mask_view);
        userHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks can arrive before the first bind, so the null check keeps the lookup from
                // failing.
                if (chat != null) {
                    ActivityHelper.goProfile(itemView.getContext(), Math.abs(chat.AccountID));
                }
            }
        });
    }

    /**
     * One-shot bus subscriber for a single reply: goReply registers it, and it handles at most one
     * CreateAnswerChatEvent before unregistering itself.
     */
    public class AnswerReceiver {
        /**
         * Captured when goReply constructs the receiver, so the reply comment targets the question
         * shown at that moment even if the holder is rebound to another chat while recording.
         */
        private final Chat question = chat;

        @Subscribe
        public void whenCreateAnswer(CreateAnswerChatEvent ev) {
            // Unregistering comes before any check on the event, so the receiver fires at most
            // once; both references are cleared only if they still point here, so a newer receiver
            // is left in place.
            EventBus.getBus().unregister(this);
            if (receiver == this) {
                receiver = null;
            }
            if (pendingReceiver == this) {
                pendingReceiver = null;
            }
            // An event without a chat only tears the receiver down; otherwise a reply comment is
            // sent on the captured question with the new chat's ID under referenceid, and the tile
            // is refreshed if ret is 1.
            if (ev.chat != null) {
                List<NameValue> paras = NameValue.list();
                paras.add(new NameValue("message", itemView.getContext().getString(R.string.answer_question)));
                paras.add(new NameValue("referenceid", ev.chat.ID));
                CommentProxy.getInstance().sendComment(Event.EVENT_AMA, question.ID, Comment.TYPE_CHAT, Comment.COMMENTTYPE_AMA_REPLY, paras, new CommentCallback() {
                    @Override
                    public void callback(Comment comment) {
                        if (ret == 1) {
                            refreshData();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void bindData(Chat c) {
        // The holder is recycled, so every view that depends on the chat is reset here: text is
        // overwritten and visibility is set in both branches.
        this.chat = c;
        String shortname = Util.getShortName(chat.m_FirstName, chat.m_LastName);
        FaceLoader.load(userHeadView.getContext(), Math.abs(chat.AccountID), shortname, Util.getBackgroundColor(Math.abs(chat.AccountID)), userHeadView.getLayoutParams().width, userHeadView);
        userNameView.setText(chat.getAccountName());
        // Cleared first because the price line is built only with append calls.
        targetNameView.setText("");
        if (chat.hasExtraInfo("askcncents") || chat.hasExtraInfo("askuscents")) {
            if (chat.hasExtraInfo("askcncents")) {
                // Amounts are stored in cents as text and divided by 100 for display, so
                // askcncents "1250" shows as 12.5 followed by the currency name; a non-numeric
                // value makes parseFloat throw NumberFormatException.
                float amount = Float.parseFloat(chat.getExtraInfo("askcncents"));
                String currency = itemView.getContext().getString(R.string.cny);
                SpannableString span = Util.getColorSpan(itemView.getResources(), (amount / 100) + " " + currency, android.R.color.holo_red_dark);
                targetNameView.append(span);
            }
            if (chat.hasExtraInfo("askuscents")) {
                float amount = Float.parseFloat(chat.getExtraInfo("askuscents"));
                String currency = itemView.getContext().getString(R.string.usd);
                SpannableString span = Util.getColorSpan(itemView.getResources(), (amount / 100) + " " + currency, android.R.color.holo_red_dark);
                // The "or" separator is added only when the CNY part was written, so a USD-only
                // price starts with the space alone; with both, the line reads CNY amount, or, USD
                // amount, then the ask word and the second account name.
                if (!TextUtils.isEmpty(targetNameView.getText().toString())) {
                    targetNameView.append(" " + itemView.getResources().getString(R.string.or));
                }
                targetNameView.append(" ");
                targetNameView.append(span);
            }
        }
        targetNameView.append(" " + itemView.getContext().getString(R.string.lower_ask) + " " + chat.getAccountName2());
        // The points shown depend on the viewer: the asker or the original account see half the
        // CashPoints with the coins icon (20 becomes 10), and anyone else sees the full price with
        // the diamond icon.
        if (chat.CashPoints > 0) {
            if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID || Math.abs(chat.OriginalID) == AppConfiguration.get().ACCOUNT_ID) {
                Util.setRichTextIcon(helpTipView, itemView.getContext().getString(R.string.someone_look_will_pay), "" + (chat.CashPoints / 2), R.mipmap.coins);
            } else {
                Util.setRichTextIcon(helpTipView, itemView.getContext().getString(R.string.pay_can_watch_the_answer), "" + chat.CashPoints, R.mipmap.diamond);
            }
        } else {
            helpTipView.setText(itemView.getContext().getString(R.string.answer_for_free));
        }
        questionContentView.setText(chat.Message);
        askTimeView.setText(DateUtil.getDateTimeAgo12(askTimeView.getContext(), chat.CreateTime));

        // Order matters: the waiting text needs the exact viewer ID (no Math.abs) and a
        // ReferenceID of zero or less; only otherwise does a negative AccountID show the refused
        // text, and every other case hides the status.
        if (chat.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue() && chat.ReferenceID <= 0) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(itemView.getContext().getString(R.string.wait_for_anwser));
        } else if (chat.AccountID < 0) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(itemView.getContext().getString(R.string.refused));
        } else {
            statusView.setVisibility(View.GONE);
        }
        // Reply controls appear only for the original account and only while AccountID is
        // positive; a chat with a positive ReferenceID offers redo alone, and one without offers
        // reply and refuse.
        if (Math.abs(chat.OriginalID) != AppConfiguration.get().ACCOUNT_ID) {
            actionLayout.setVisibility(View.GONE);
        } else {
            if (chat.AccountID > 0) {
                actionLayout.setVisibility(View.VISIBLE);
                if (chat.ReferenceID > 0) {
                    redoBtn.setVisibility(View.VISIBLE);
                    replyBtn.setVisibility(View.GONE);
                    refuseBtn.setVisibility(View.GONE);
                } else {
                    redoBtn.setVisibility(View.GONE);
                    replyBtn.setVisibility(View.VISIBLE);
                    refuseBtn.setVisibility(View.VISIBLE);
                }
            } else {
                actionLayout.setVisibility(View.GONE);
            }
        }

        // The answer section appears only for a positive ReferenceID; the preview uses FromID's
        // avatar and uses ModifyTime as the answer time.
        if (chat.ReferenceID > 0) {
            answerLayout.setVisibility(View.VISIBLE);
            answerUserNameView.setText(chat.getAccountName2());
            FaceLoader.load(itemView.getContext(), Math.abs(chat.FromID), "", Util.getBackgroundColor(Math.abs(chat.FromID)), answerImageView.getLayoutParams().width, answerImageView);
            answerTimeView.setText(DateUtil.getDateTimeAgo12(answerTimeView.getContext(), chat.ModifyTime));
            // The asker and the original account always see the tap-to-view tip. Others see it for
            // free answers; for priced ones, CacheMap's paid flag for this viewer and chat chooses
            // between the paid text and the pay-and-see price.
            if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID || Math.abs(chat.OriginalID) == AppConfiguration.get().ACCOUNT_ID) {
                answerTipView.setText(R.string.tap_2_view);
            } else {
                if(chat.CashPoints > 0) {
                        if (CacheMap.hasPaid(mActivity, AppConfiguration.get().ACCOUNT_ID, chat.ID)) {
                            answerTipView.setText(R.string.paid);
                        } else {
                            Util.setRichTextIcon(answerTipView, itemView.getContext().getString(R.string.pay_and_see), "" + chat.CashPoints, R.mipmap.diamond);
                        }
                } else {
                    answerTipView.setText(R.string.tap_2_view);
                }
            }
        } else {
            answerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTileWidth(int w) {
        // The preview and the mask are the tile width less 96dp, at a 16:9 ratio: with w 1080px at
        // density 3, the width is 1080 - 288 = 792 and the height is 792 * 9 / 16 = 445 after
        // integer division.
        maskView.getLayoutParams().width = w - Util.dip2px(maskView.getContext(), 96);
        maskView.getLayoutParams().height = maskView.getLayoutParams().width * 9 / 16;

        answerImageView.getLayoutParams().width = w - Util.dip2px(answerImageView.getContext(), 96);
        answerImageView.getLayoutParams().height = answerImageView.getLayoutParams().width * 9 / 16;
        // The tip view is sized to cover the preview image exactly, so its text lies over it.
        answerTipView.getLayoutParams().width = answerImageView.getLayoutParams().width;
        answerTipView.getLayoutParams().height = answerImageView.getLayoutParams().height;
    }

    private void refuse() {
        // Refusal needs confirmation; cancel only dismisses the dialog.
        new AlertDialog.Builder(itemView.getContext()).setMessage(R.string.tip_question_reject_question)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<NameValue> paras = NameValue.list();
                        paras.add(new NameValue("message", itemView.getContext().getString(R.string.reject_question)));
                        // The refuse comment is sent with the chat's FollowingID and ID, and the
                        // tile is rebound only when ret is 1.
                        CommentProxy.getInstance().sendComment(chat.FollowingID, chat.ID, Comment.TYPE_CHAT, Comment.COMMENTTYPE_AMA_REFUSE, paras, new CommentCallback() {
                            @Override
                            public void callback(Comment comment) {
                                if (ret == 1) {
                                    refreshData();
                                }
                            }
                        });
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Shared by the reply and redo buttons. From Android M on, the recorder opens only if
     * requestRecordPermission returns true; otherwise this click does nothing further.
     */
    private void replay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (SystemUtil.requestRecordPermission(mActivity)) {
                goReply();
            }
        } else {
            goReply();
        }
    }

    private void goReply() {
        // Only one receiver may wait at a time across all tiles, so any earlier pending one is
        // unregistered before it is replaced.
        if (pendingReceiver != null) {
            EventBus.getBus().unregister(pendingReceiver);
        }
        receiver = new AnswerReceiver();
        pendingReceiver = receiver;
        // Registration happens before the recorder launches so the answer event cannot be missed.
        EventBus.getBus().register(receiver);
        HLSRecorderActivity.goActivityForAnswer(itemView.getContext(), Event.EVENT_AMA, null, chat.CashPoints, 0);
    }

    private void refreshData() {
        // Refetches by the currently bound chat's ID; a null result or a ret other than 1 leaves
        // the tile unchanged, and the rebind is posted to the handler so views change on its
        // thread.
        ChatProxy.getInstance().getChat(chat.ID, new ChatCallback() {
            @Override
            public void callback(Chat c, List<Comment> comments) {
                if (ret == 1) {
                    if (c != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bindData(c);
                            }
                        });
                    }
                }
            }
        });
    }
}
