/*
 * Shows one job entry with one of two panels. A viewer who does not own the entry gets a button
 * that makes or withdraws an offer, and the owner gets a count of offers that opens the offer
 * list. bindData stores the entry, and also the chat when the entry is a Chat. getCommentData
 * reads that chat, so a bind must come before the event. The isOffered flag is shared:
 * getCommentData derives it from the comment list, the make-offer click reads it to choose between
 * sending and deleting, and the server callbacks update it. All view changes made from server
 * callbacks go through runOnUiThread.
 */
package com.garmeren.android.view.item;

import android.app.AlertDialog;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.job.JobCommentDataEvent;
import com.garmeren.module.job.JobOfferListActivity;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Card row for a job entry that either offers the viewer a "make offer" button or shows the owner
 * how many offers came in. It is registered on the event bus while its row is on screen and gets
 * its comment list from JobCommentDataEvent.
 */
public class ItemStateViewHolder extends BaseViewHolder<Entry> {
    private final TextView makeOffer;
    private final TextView enterChat;
    private final TextView offerInfo;
    private final CardView cardHost;
    private final LinearLayout llTech;
    public Entry entry;
    /**
     * Replaced only when the bound entry is a Chat. Otherwise it keeps whatever an earlier bind
     * stored.
     */
    private Chat chat;
    /**
     * Holds the instance returned by builder.show(), so the send callback can dismiss that same
     * dialog.
     */
    private AlertDialog dialog;
    private List<Comment> mComments = new ArrayList<>();
    /**
     * Filled only in the owner branch of getCommentData, and handed to the offer list screen.
     */
    private List<Comment> offerComment = new ArrayList<>();
    /**
     * True when the current account already has an offer on this entry. A click then deletes that
     * offer instead of opening the send dialog.
     */
    boolean isOffered = false;

    public ItemStateViewHolder(View itemView) {
        super(itemView);
        // Registration while the row is on screen is what lets getCommentData receive
        // JobCommentDataEvent; a row taken off the screen, or closed with it, is unregistered.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                EventBus.getBus().register(ItemStateViewHolder.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                EventBus.getBus().unregister(ItemStateViewHolder.this);
            }
        });
        makeOffer = (TextView) itemView.findViewById(R.id.make_offer);
        enterChat = (TextView) itemView.findViewById(R.id.make_chat);
        offerInfo = (TextView) itemView.findViewById(R.id.offer_info);
        cardHost = (CardView) itemView.findViewById(R.id.card_host);
        llTech = (LinearLayout) itemView.findViewById(R.id.ll_tech);
        enterChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the server for a chat with the entry's account. Only a reply with ret 1 and
                // at least one Like leads anywhere: the first Like's ID is taken as the room to
                // open.
                EventProxy.getInstance().command(Event.EVENT_CHAT, ":?@" + entry.getAccountId(), null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1 && likes != null && likes.size() > 0) {
                            final Like room = likes.get(0);
                            // Starts the room activity through runOnUiThread, so it runs on the UI
                            // thread whichever thread delivers the callback.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomActivity.goActivity(mActivity, room.ID);
                                }
                            });
                        }
                    }
                });
            }
        });
        makeOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the flag as it stands at tap time; a tap before any comment event counts
                // as not offered.
                offerItemJob(isOffered);
            }
        });

        offerInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no collected offers the tap does nothing; otherwise the list, the chat's
                // CashPoints, its id and its following id go to the offer screen.
                if (offerComment.size() > 0) {
                    JobOfferListActivity.goJobOffer(mActivity, offerComment, chat.CashPoints, chat.getId(), chat.getFollowingId());
                }
            }
        });
    }


    @Override
    public void bindData(Entry data) {
        // The click handlers read entry later, so it must be set before any tap.
        entry = data;
        if (data instanceof Chat) {
            chat = (Chat) data;
        }
    }

    @Override
    public void setTileWidth(int w) {

    }

    /**
     * When isOffer is false, opens a dialog to send a priced offer. When it is true, fetches the
     * entry's comments and sends one delete per offer made by the current account.
     */
    private void offerItemJob(final boolean isOffer) {
        if (!isOffer) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.job_offer_dialog, null);
            final EditText setPrice = (EditText) view.findViewById(R.id.set_price);
            final EditText setRemarks = (EditText) view.findViewById(R.id.set_remarks);
            TextView offerJob = (TextView) view.findViewById(R.id.offer_job);
            offerJob.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty or whitespace-only price shows the estimate hint and sends nothing.
                    // The remarks field may be empty.
                    if (!TextUtils.isEmpty(setPrice.getText().toString().trim())) {
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("message", setRemarks.getText().toString().trim()));
                        // The trimmed price is sent under the photoid parameter name, next to the
                        // remarks as message.
                        params.add(new NameValue("photoid", setPrice.getText().toString().trim()));
                        CommentProxy.getInstance().sendComment(entry.getFollowingId(), entry.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_OFFER, params, new CommentCallback() {
                            @Override
                            public void callback(final Comment comments) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1) {
                                            // On success, caches the returned comment, flips the
                                            // button to its delete label and marks the entry
                                            // offered before closing the dialog.
                                            CommentProxy.getInstance().cacheComment(entry.getFollowingId(), entry.getId(), 6, 0, comments);
                                            makeOffer.setText(mActivity.getString(R.string.del_offer));
                                            isOffered = true;
                                            dialog.dismiss();
                                        } else {
                                            // On failure the dialog stays open, so the user can
                                            // tap send again.
                                            Snackbar.make(makeOffer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        Snackbar.make(makeOffer, R.string.estimate_job, Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setView(view);
            // The create() result is not kept; show() builds and displays the dialog that is
            // stored.
            builder.create();
            dialog = builder.show();
        } else {
            CommentProxy.getInstance().getList(entry.getFollowingId(), entry.getId(), Comment.TYPE_CHAT, null, true, null, null, new CommentListCallback() {
                @Override
                public void callback(final List<Comment> data) {
                    // When the activity is gone, the request failed or the list is empty, nothing
                    // changes and isOffered stays true.
                    if (mActivity != null && ret == 1 && data.size() > 0) {
                        Collections.sort(data, new Comparator<Comment>() {
                            @Override
                            public int compare(Comment lhs, Comment rhs) {
                                // Orders newest first. With CreateTime 5 and 9, compare(5, 9)
                                // returns 1, so the comment at 9 sorts ahead.
                                return lhs.CreateTime < rhs.CreateTime ? 1 : -1;
                            }
                        });
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mComments.clear();
                                mComments.addAll(data);
                                for (int x = 0; x < data.size(); x++) {
                                    if (data.get(x) instanceof Comment) {
                                        Comment comment = data.get(x);
                                        // Account ids are compared by absolute value, so a
                                        // negative id still matches the current account. Each
                                        // matching offer gets its own delete request.
                                        if (comment.CommentType == Comment.COMMENTTYPE_OFFER && Math.abs(comment.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                                            CommentProxy.getInstance().deleteComment(comment.getFollowingId(), comment.getId(), new BaseCallback() {
                                                @Override
                                                public void callback() {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Each successful delete resets the flag and the
                                                            // label; a failure leaves both and shows the
                                                            // send-failed hint.
                                                            if (ret == 1) {
                                                                isOffered = false;
                                                                makeOffer.setText(mActivity.getString(R.string.offer));
                                                            } else {
                                                                Snackbar.make(makeOffer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Subscribe
    public void getCommentData(JobCommentDataEvent event) {
        mComments.clear();
        mComments.addAll(event.comments);
        // Only SubType 0 or stick-top chats show any offer panel; every other subtype hides both
        // panels.
        if (chat.SubType == 0 || chat.SubType == Chat.SUBTYPE_STICK_TOP) {
            // The branch turns on ownership, with signs ignored: a non-owner gets the make-offer
            // panel, and the owner gets the count card.
            if (Math.abs(entry.getAccountId()) != AppConfiguration.get().ACCOUNT_ID) {
                isOffered = false;
                for (int x = 0; x < mComments.size(); x++) {
                    // Stops at the first offer by the current account. If the list is empty the
                    // loop never runs and isOffered stays false.
                    if (Math.abs(mComments.get(x).getAccountId()) == AppConfiguration.get().ACCOUNT_ID && mComments.get(x).CommentType == Comment.COMMENTTYPE_OFFER) {
                        isOffered = true;
                        break;
                    } else {
                        isOffered = false;
                    }
                }
                // The label follows the flag: the delete text when an own offer was found, the
                // offer text otherwise.
                makeOffer.setText(isOffered ? mActivity.getString(R.string.del_offer) : mActivity.getString(R.string.offer));
                llTech.setVisibility(View.VISIBLE);
                cardHost.setVisibility(View.GONE);
            } else {
                offerComment = new ArrayList<>();
                for (int x = 0; x < mComments.size(); x++) {
                    if (mComments.get(x).CommentType == Comment.COMMENTTYPE_OFFER) {
                        // offerComment is rebuilt for each event from its type-30 comments.
                        offerComment.add(mComments.get(x));
                    }
                }
                llTech.setVisibility(View.GONE);
                cardHost.setVisibility(View.VISIBLE);
                // The count is put in front of the offered string; three offer comments give 3
                // followed by that text.
                offerInfo.setText(offerComment.size() + mActivity.getString(R.string.offered));

            }
        } else {
            llTech.setVisibility(View.GONE);
            cardHost.setVisibility(View.GONE);
        }
    }
}
