/*
 * Shows one job post and its comment thread, with a bottom action bar whose buttons and behaviour
 * depend on who is viewing and on the job's SubType. The viewer is the poster when the item's
 * account id matches the logged-in account, and the worker when the chat's OriginalID matches;
 * anyone else is treated as a bidder. Each action either changes the job's subtype through
 * ChatProxy.chatApi or posts a typed comment through CommentProxy: offers with a price,
 * disapproval reasons, or a closing rating. onViewCreated seeds the list with the job entry, fixes
 * button visibility and loads comments from the server. ChangeOfferState then derives the offer
 * state and disapproval rows, and bus events add or remove single rows.
 */
package com.garmeren.module.job;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.fragments.BaseItemFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.view.item.ItemStateViewHolder;
import com.garmeren.android.view.item.ItemStateViewStateHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class JobItemFragment extends BaseItemFragment {
    private static final String TAG = "JobItemFragment";

    /**
     * Container for the four action buttons; onViewCreated decides which of them are shown from
     * the viewer's role and mChat.SubType.
     */
    private LinearLayout actionBottomBar;
    private TextView finishButton, callButton, chatButton, offerButton;
    private boolean isLoadMore = false;
    private CommentAdapter listAdapter;
    private EditText setReason;
    /**
     * True when the current non-poster account already has a JOB_OFFER comment on this job; set by
     * ChangeOfferState and offerItemJob, and passed to offerItemJob to choose between opening the
     * offer dialog and deleting the offers.
     */
    private boolean isOffered;
    /**
     * Backing list that CommentAdapter reads directly; the job entry is added first, and later
     * single inserts go to index 1, so it stays at index 0.
     */
    List<Entry> mData = new ArrayList<>();
    /**
     * Disapproval comments taken from the last loaded list; cleared and refilled on each
     * ChangeOfferState call.
     */
    private List<Entry> reasonData;
    /**
     * The item cast to Chat in onViewCreated; every button handler and the visibility logic read
     * SubType, OriginalID and the ids from it.
     */
    private Chat mChat;
    /**
     * Shared by the offer dialog and the reason dialog; a successful offer dismisses whichever
     * dialog was stored here last.
     */
    private AlertDialog dialog;
    /**
     * Rating picked in the score dialog; -1 means no change has been reported, and the Done
     * handler then sends 5.
     */
    private float mRating = -1.0f;
    /**
     * JOB_OFFER comments collected for the poster by ChangeOfferState; the offer button hands them
     * to the offer list screen.
     */
    private List<Comment> offerComment = new ArrayList<>();
    /**
     * mItem is set on the instance, not in the arguments bundle; BaseItemFragment keeps it in the
     * saved state for a copy the system recreates.
     */
    public static JobItemFragment newInstance(Entry entry) {
        JobItemFragment fragment = new JobItemFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.mItem = entry;

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values go to fields owned by BaseItemFragment; tileWidth is the full screen width
        // in pixels.
        this.savedInstanceState = savedInstanceState;
        this.tileWidth = SystemUtil.getScreenWidth(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_job_item, container, false);

        // Needed for JobCommentDataRefreshEvent to receive events; onDestroy unregisters it, so
        // the registration lasts until the fragment is destroyed, not just until its view is.
        EventBus.getBus().register(this);

        final RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.list_view);
        actionBottomBar = (LinearLayout) rootView.findViewById(R.id.action_bottom_bar);
        finishButton = (TextView) rootView.findViewById(R.id.finish_button);
        chatButton = (TextView) rootView.findViewById(R.id.chat_button);
        callButton = (TextView) rootView.findViewById(R.id.call_button);
        offerButton = (TextView) rootView.findViewById(R.id.offer_button);
        // The adapter is an inner class, so it reads and changes the fragment's mData and mItem
        // directly rather than holding its own copy.
        listAdapter = new CommentAdapter();

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.addItemDecoration(new DividerDecoration(getActivity()));
        listView.setAdapter(listAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                if (lastVisibleItem >= totalItemCount - 1 && dy > 0) {
                    if (isLoadMore) {
                        CLog.i(TAG, "Ignore load");
                    } else {

                        if (JobItemFragment.this.mItem.getId() > 0) {
                        }
                    }
                }
            }
        });
        // The poster opens the list of received offers; any other viewer toggles their own offer,
        // making a new one when isOffered is false and deleting existing ones when it is true.
        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The absolute values are compared, so an account id stored as a negative number
                // still counts as the same account; the same check recurs in every handler below.
                if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                    if (offerComment.size() > 0) {
                        // Passes the offers gathered by ChangeOfferState together with the chat's
                        // CashPoints, id and following id; the list is empty until the first
                        // comment load has finished, which gives the none_offers message instead.
                        JobOfferListActivity.goJobOffer(getActivity(),offerComment,mChat.CashPoints,mChat.getId(),mChat.getFollowingId());
                    } else {
                        Snackbar.make(offerButton, R.string.none_offers, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    offerItemJob(isOffered);
                }
            }
        });
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the overlay and the recording permission checks must return true; if either
                // returns false, the click does nothing more here.
                if (SystemUtil.requestFloatWindowPermission(getActivity()) && SystemUtil.requestRecordPermission(getActivity())) {
                    List<NameValue> options = new ArrayList<>();
                    // The option ids 0 and 1 come back as optionsId and are passed unchanged to
                    // RoomActivity to pick video or audio.
                    options.add(new NameValue(getActivity().getString(R.string.video_call), 0));
                    options.add(new NameValue(getActivity().getString(R.string.audio_call), 1));
                    OptionListDialog.show(getActivity(), options, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(final int optionsId) {
                                Long id;
                                // Picks the other party: the poster calls the worker stored in
                                // OriginalID, and everyone else calls the chat's owner account.
                                if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                                    id = mChat.OriginalID;
                                } else {
                                    id = mChat.getAccountId();
                                }
                                // Looks up a chat room for that account id; only a result with ret
                                // 1 and at least one Like opens a room, using the first Like's ID,
                                // and the activity start is posted to the UI thread.
                                EventProxy.getInstance().command(Event.EVENT_CHAT, ":?@" + Math.abs(id), null, null, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        if (ret == 1 && likes != null && likes.size() > 0) {
                                            final Like room = likes.get(0);
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    RoomActivity.goActivity(getActivity(), optionsId, room.ID);
                                                }
                                            });
                                        }
                                    }
                                });
                        }
                    });
                }
            }

        });
        // Same room lookup as the call button, with the same choice of the other party, but it
        // opens the room without a call mode.
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Long id;
                if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                    id = mChat.OriginalID;
                } else {
                    id = mChat.getAccountId();
                }
                EventProxy.getInstance().command(Event.EVENT_CHAT, ":?@" + Math.abs(id), null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1 && likes != null && likes.size() > 0) {
                            final Like room = likes.get(0);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomActivity.goActivity(getActivity(), room.ID);
                                }
                            });
                        }

                    }
                });
            }
        });
        // Advances the job's state. For the poster it acts on SubType 2 and 4 and shows messages
        // for 1 and SUBTYPE_JOB_FINISH; for the worker it acts on SubType 1 and shows messages for
        // the rest. For other viewers the click does nothing, and onViewCreated hides the button
        // for them.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Demander
                if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                    // SubType 2 is the value the worker sends from the confirm dialog below, so
                    // the poster can now either close the job or reject the work.
                    if (mChat.SubType == 2) {
                        List<NameValue> options = new ArrayList<>();
                        NameValue nameValueOne = new NameValue(getString(R.string.finish_job), 1);
                        NameValue nameValueTwo = new NameValue(getString(R.string.disapprove_job), 2);
                        options.add(nameValueOne);
                        options.add(nameValueTwo);
                        OptionListDialog.show(getActivity(), options, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int id) {
                                if (id == 1) {
                                    List<NameValue> params = NameValue.list();
                                    // Closing sends SUBTYPE_JOB_FINISH, and only after ret 1 does
                                    // the rating dialog open; any other result shows try_again.
                                    params.add(new NameValue("subtype", Chat.SUBTYPE_JOB_FINISH));
                                    ChatProxy.getInstance().chatApi(null, mItem.getId(), params, new ChatCallback() {
                                        @Override
                                        public void callback(Chat chat, List<Comment> comments) {
                                            if (ret == 1) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setScore();
                                                    }
                                                });
                                            } else {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } else if (id == 2) {
                                    // Rejecting asks for a reason first; the subtype changes only
                                    // once a non-empty reason is sent from that dialog.
                                    setReason();
                                }
                            }
                        });
                    } else if (mChat.SubType == 1) {
                        Snackbar.make(offerButton, R.string.progress_job, Snackbar.LENGTH_SHORT).show();
                    } else if (mChat.SubType == Chat.SUBTYPE_JOB_FINISH) {
                        Snackbar.make(offerButton, R.string.finished_job, Snackbar.LENGTH_SHORT).show();
                    } else if (mChat.SubType == 4) {
                        // SubType 4 is what doChangeState(4) sets after a rejection; from there
                        // the poster can still close the job after a confirm dialog, or send it
                        // back with subtype 1.
                        List<NameValue> options = new ArrayList<>();
                        NameValue nameValueOne = new NameValue(getString(R.string.finish_job), 1);
                        NameValue nameValueTwo = new NameValue(getString(R.string.job_state_redo), 2);
                        options.add(nameValueOne);
                        options.add(nameValueTwo);
                        OptionListDialog.show(getActivity(), options, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int id) {
                                if (id == 1) {
                                    AlertDialog mDialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.tips)
                                            .setMessage(R.string.finished_state)
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, int which) {
                                                    List<NameValue> params = NameValue.list();
                                                    params.add(new NameValue("subtype", Chat.SUBTYPE_JOB_FINISH));
                                                    ChatProxy.getInstance().chatApi(null, mItem.getId(), params, new ChatCallback() {
                                                        @Override
                                                        public void callback(Chat chat, List<Comment> comments) {
                                                            if (ret == 1) {
                                                                // Dismisses the confirm dialog passed to this
                                                                // listener before the rating dialog is shown on the
                                                                // UI thread.
                                                                dialog.dismiss();
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        setScore();
                                                                    }
                                                                });
                                                            } else {
                                                                Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();

                                                            }
                                                        }
                                                    });
                                                }
                                            })
                                            .create();
                                    mDialog.setCanceledOnTouchOutside(true);
                                    mDialog.show();
                                } else if (id == 2) {
                                    // Sending subtype 1 here needs no reason, unlike the redo
                                    // button in the reason dialog; on ret 1 the host activity
                                    // finishes.
                                    List<NameValue> params = NameValue.list();
                                    params.add(new NameValue("subtype", 1));
                                    params.add(new NameValue("tmp", System.currentTimeMillis()));
                                    ChatProxy.getInstance().chatApi(null, mItem.getId(), params, new ChatCallback() {
                                        @Override
                                        public void callback(Chat chat, List<Comment> comments) {
                                            if (ret == 1) {
                                                getActivity().finish();
                                            } else {
                                                Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();

                                            }
                                        }
                                    });
                                }
                            }
                        });

                    } else {
                        // Any SubType not handled above, including 0, only shows can_not.
                        Snackbar.make(offerButton, R.string.can_not, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    //Apply
                    if (Math.abs(mChat.OriginalID) == AppConfiguration.get().ACCOUNT_ID) {
                        // The worker branch: OriginalID holds the assigned account, and only
                        // SubType 1 lets the worker mark the work done.
                        if (mChat.SubType == 1) {
                            AlertDialog mDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.tips)
                                    .setMessage(R.string.sure_finished)
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            List<NameValue> params = NameValue.list();
                                            // Subtype 2 is the state the poster's branch waits
                                            // for; the screen closes on ret 1, and a failure shows
                                            // a Snackbar anchored to the offer button.
                                            params.add(new NameValue("subtype", 2));
                                            params.add(new NameValue("tmp", System.currentTimeMillis()));
                                            ChatProxy.getInstance().chatApi(null, mItem.getId(), params, new ChatCallback() {
                                                @Override
                                                public void callback(Chat chat, List<Comment> comments) {
                                                    if (ret == 1) {
                                                        getActivity().finish();
                                                    } else {
                                                        Snackbar.make(offerButton, R.string.try_again, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    })
                                    .create();
                            mDialog.setCanceledOnTouchOutside(true);
                            mDialog.show();
                        } else if (mChat.SubType == 2) {
                            Snackbar.make(offerButton, R.string.confirmation, Snackbar.LENGTH_SHORT).show();
                        } else if (mChat.SubType == Chat.SUBTYPE_JOB_FINISH) {
                            Snackbar.make(offerButton, R.string.finished, Snackbar.LENGTH_SHORT).show();
                        } else if (mChat.SubType == 4) {
                            Snackbar.make(offerButton, R.string.disapprove_state, Snackbar.LENGTH_SHORT).show();
                        } else {
                            Snackbar.make(offerButton, R.string.can_not, Snackbar.LENGTH_SHORT).show();
                        }
                    }

                }

            }
        });
        return rootView;
    }

    /**
     * Builds the rejection dialog; both of its buttons go through doChangeState and therefore both
     * require a reason. Send reason moves the job to 4, and redo moves it to 1.
     */
    private void setReason() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.disapprove_state_dialog, null);
        // Kept in a field so doChangeState can read the text; each call replaces it with the new
        // dialog's field.
        setReason = (EditText) view.findViewById(R.id.set_reason);
        TextView tvRedo = (TextView) view.findViewById(R.id.tv_redo);
        TextView sendReason = (TextView) view.findViewById(R.id.send_reason);
        sendReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doChangeState(4);
            }
        });
        tvRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doChangeState(1);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.create();
        // Stored in the shared dialog field; nothing here dismisses it, and on success
        // doChangeState finishes the activity instead.
        dialog = builder.show();
    }

    /**
     * Validates the reason, sends the new subtype, and only after ret 1 posts the trimmed reason
     * as a JOB_DISAPPROVE comment. Example: doChangeState(1) with reason "late" sends subtype 1,
     * then the comment "late". The screen closes only when both calls succeed and a comment comes
     * back; a failure of either shows try_again.
     */
    private void doChangeState(final int state) {
        if (TextUtils.isEmpty(setReason.getText().toString().trim())) {
            Snackbar.make(setReason, getString(R.string.please_enter_your_reason), Snackbar.LENGTH_SHORT).show();
        } else {
            List<NameValue> params = NameValue.list();
            params.add(new NameValue("subtype", state));
            params.add(new NameValue("tmp", System.currentTimeMillis()));
            ChatProxy.getInstance().chatApi(null, mItem.getId(), params, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> comments) {
                    if (ret == 1) {
                        List<NameValue> data = NameValue.list();
                        // The reason is read again from the field when the response arrives, so it
                        // holds whatever the box contains at that moment.
                        data.add(new NameValue("message", setReason.getText().toString().trim()));
                        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_JOB_DISAPPROVE, data, new CommentCallback() {
                            @Override
                            public void callback(Comment outComment) {
                                if (ret == 1 && outComment != null) {
                                    getActivity().finish();
                                } else {
                                    Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }

    }

    /**
     * With isOffer false, shows a dialog for a price and remarks and posts a JOB_OFFER comment.
     * With isOffer true, reloads the thread from the server and deletes every JOB_OFFER comment
     * written by the current account.
     */
    private void offerItemJob(final boolean isOffer) {
        if (!isOffer) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.job_offer_dialog, null);
            final EditText setPrice = (EditText) view.findViewById(R.id.set_price);
            final EditText setRemarks = (EditText) view.findViewById(R.id.set_remarks);
            TextView offerJob = (TextView) view.findViewById(R.id.offer_job);
            offerJob.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Blank input and the exact text "0" both show the estimate_job hint and send
                    // nothing.
                    if (TextUtils.isEmpty(setPrice.getText().toString().trim()) || setPrice.getText().toString().trim().equals("0")) {
                        Snackbar.make(offerButton, R.string.estimate_job, Snackbar.LENGTH_SHORT).show();
                    } else {
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("message", setRemarks.getText().toString().trim()));
                        // Non-numeric text such as "." or "1,5" is rejected here with the same hint;
                        // the only check above rejects an empty field and the literal "0", so
                        // "0.0" or "-3" gets through.
                        float price;
                        try {
                            price = Float.parseFloat(setPrice.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            Snackbar.make(offerButton, R.string.estimate_job, Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        // Rounded to whole cents, so "1.05" gives 105 and "19.99" 1999.
                        int cents = Math.round(price * 100);
                        // The price in cents travels in the photoid parameter of the offer
                        // comment, and the remarks travel in message.
                        params.add(new NameValue("photoid", cents));
                        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_JOB_OFFER, params, new CommentCallback() {
                            @Override
                            public void callback(final Comment comment) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1) {
                                            CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, comment);
                                            offerButton.setText(getActivity().getString(R.string.del_offer));
                                            isOffered = true;
                                            Toast.makeText(getActivity(), R.string.success_offered, Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                        } else {
                                            Snackbar.make(offerButton, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            }
                        });
                    }

                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);
            builder.create();
            dialog = builder.show();

        } else {
            // A null last-item time with fromServer true asks for the thread from the server
            // rather than only a cached page.
            CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, null, true, null, null, new CommentListCallback() {
                @Override
                public void callback(final List<Comment> data) {
                    if (getActivity() != null) {
                        if (ret == 1 && data.size() > 0) {
                            // Sorts newest first by CreateTime: a comparator result of 1 places
                            // comment1 after comment2 when it is older.
                            Collections.sort(data, new Comparator<Comment>() {
                                @Override
                                public int compare(Comment comment1, Comment comment2) {
                                    return comment1.CreateTime < comment2.CreateTime ? 1 : -1;
                                }
                            });
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each matching offer gets its own delete request, and each
                                    // successful response separately resets isOffered and the
                                    // button text, so one success is enough to flip the button
                                    // back to offer.
                                    for (int position = 0; position < data.size(); position++) {
                                        final Comment comment = data.get(position);
                                        if (comment.CommentType == Comment.COMMENTTYPE_JOB_OFFER) {
                                            if (Math.abs(comment.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
                                                CommentProxy.getInstance().deleteComment(comment.getFollowingId(), comment.getId(), new BaseCallback() {
                                                    @Override
                                                    public void callback() {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (ret == 1) {
                                                                    isOffered = false;
                                                                    offerButton.setText(getActivity().getString(R.string.offer));
                                                                } else {
                                                                    Snackbar.make(offerButton, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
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
                }
            });
        }
    }

    /**
     * Rating dialog shown after a job is closed: it sends a score of 1 to 5 in photoid to the
     * chat, then posts the text as a closing comment, and finishes the activity only when both
     * succeed.
     */
    private void setScore() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.rating_popupwindow, null);
        MaterialRatingBar rtbCore = (MaterialRatingBar) view.findViewById(R.id.rtb_core);
        final EditText contentEditBox = (EditText) view.findViewById(R.id.content_edit_box);
        TextView tvDone = (TextView) view.findViewById(R.id.tv_done);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.create();
        AlertDialog dialog = builder.show();
        // The dialog cannot be dismissed by touching outside it; this local dialog is separate
        // from the shared dialog field.
        dialog.setCanceledOnTouchOutside(false);
        rtbCore.setOnRatingChangeListener(new MaterialRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(MaterialRatingBar ratingBar, float rating) {
                // Maps the rating to a hint: below 2 gives not_satisfied, 2 up to below 3 so_so, 3
                // up to below 4 satisfied, 4 up to below 5 very_satisfied, and exactly 5 perfect.
                // Example: 3.5 shows satisfied.
                if (rating >= 0f && rating < 2f) {
                    contentEditBox.setHint(R.string.not_satisfied);
                } else if (rating >= 2f && rating < 3f) {
                    contentEditBox.setHint(R.string.so_so);
                } else if (rating >= 3f && rating < 4f) {
                    contentEditBox.setHint(R.string.satisfied);
                } else if (rating >= 4f && rating < 5f) {
                    contentEditBox.setHint(R.string.very_satisfied);
                } else if (rating == 5f) {
                    contentEditBox.setHint(R.string.perfect);
                }
                mRating = rating;
            }
        });
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<NameValue> params = NameValue.list();
                int i;
                // With no rating change, mRating is still -1 and the score becomes 5; otherwise it
                // is cut to an integer, so 3.5 sends 3. mRating is a field, so a value from an
                // earlier dialog on this fragment carries over.
                if (mRating == -1) {
                    i = 5;
                } else {
                    i = (int) mRating;
                }
                params.add(new NameValue("photoid", i));
                // The absolute chat id is used here, while the other chatApi calls pass
                // mItem.getId() unchanged.
                ChatProxy.getInstance().chatApi(null, Math.abs(mChat.getId()), params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if (ret == 1) {
                            List<NameValue> data = NameValue.list();
                            // An empty comment box sends the current hint text instead, which is
                            // the hint for the chosen rating, or the layout's own hint if the
                            // rating never changed.
                            data.add(new NameValue("message", TextUtils.isEmpty(contentEditBox.getText().toString().trim()) ? contentEditBox.getHint().toString() : contentEditBox.getText().toString().trim()));
                            CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_JOB_OVRER_COMMENT, data, new CommentCallback() {
                                @Override
                                public void callback(Comment outComment) {
                                    if (ret == 1 && outComment != null) {
                                        getActivity().finish();
                                    } else {
                                        Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
    }

    /**
     * Renders mData: row 0 is the job card, row 1 a state title, and the remaining rows are either
     * state rows or disapproval comments.
     */
    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * The only values getItemViewType returns; onCreateViewHolder has a case for each, so it
         * never gets an unmatched type from this adapter.
         */
        private static final int ITEMVIEWTYPE_TYPE_JOB = 12;
        private static final int ITEMVIEWTYPE_ACTION_STATE = 13;
        private static final int ITEMVIEWTYPE_TYPE_DISAPPROVE = 14;
        private static final int ITEMVIEWTYPE_TYPE_STATE = 15;

        /**
         * Inserts right after the job card once a card exists. Example: with [job, a, b], adding c
         * gives [job, c, a, b]; with an empty list the entry is simply added at index 0.
         */
        public void appendData(Entry en) {
            if (mData.size() >= 1) {
                mData.add(1, en);
            } else {
                mData.add(en);
            }
            notifyDataSetChanged();
        }

        /**
         * Appends at the end; a null or empty list changes nothing and does not refresh the view.
         */
        public void appendData(List<Entry> en) {
            if (en != null && en.size() > 0) {
                mData.addAll(en);
                notifyDataSetChanged();
            }
        }

        /**
         * Removes the first element that equals the entry, if any; the view is refreshed even when
         * nothing was removed.
         */
        void deleteData(Entry en) {
            if (mData.size() > 0) {
                mData.remove(en);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the taken time of the last row only when that row is a Comment; it returns null
         * for an empty list or when the last row is the job entry.
         */
        public Long getLastItemTime() {
            Long lastItemTime = null;
            if (mData.size() > 0) {
                Entry en = mData.get(mData.size() - 1);
                if (en instanceof Comment) {
                    lastItemTime = en.getTakenTime();
                }
            }

            return lastItemTime;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_JOB:
                    holder = new ItemJobViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_job_comment, parent, false));
                    break;
                case ITEMVIEWTYPE_ACTION_STATE:
                    holder = new ItemStateViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_job_state, parent, false));
                    break;
                case ITEMVIEWTYPE_TYPE_DISAPPROVE:
                    holder = new ItemJobCommentViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_job_disapprove_comment, parent, false), mItem);
                    break;
                case ITEMVIEWTYPE_TYPE_STATE:
                    holder = new ItemStateViewStateHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_job_state_title, parent, false));
                    break;
            }
            // The adapter and activity are given only while the fragment is attached; without an
            // activity the holder is returned without them.
            if (holder != null && getActivity() != null) {
                holder.setAdapter(listAdapter);
                holder.setActivity(getActivity());
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            Entry entry = mData.get(position);
            holder.bindData(entry);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The type comes from position first and from the class only after that. Position 0 is
            // the job card and position 1 is always the state title, whatever entry sits there.
            // From position 2 on, non-Comment entries become state rows and Comment entries become
            // disapproval rows.
            return position == 0 ? ITEMVIEWTYPE_TYPE_JOB : position == 1 ? ITEMVIEWTYPE_TYPE_STATE
                    : !(mData.get(position) instanceof Comment) ? ITEMVIEWTYPE_ACTION_STATE : ITEMVIEWTYPE_TYPE_DISAPPROVE;
        }
    }

    /**
     * Puts the job entry into the list, keeps the Chat view of it, starts the comment load for a
     * saved item, and sets the bottom bar for the poster, the worker or another viewer.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
            // The list is empty at this point, so the job entry lands at index 0.
            listAdapter.appendData(mItem);
            if (mItem instanceof Chat) {
                mChat = (Chat) mItem;
            }
            // Only an item with a positive id is loaded; the rest of this method does not wait for
            // the load.
            if (mItem.getId() > 0) {
                 loadMore(null, true);
            }
        // Poster view: the offer button is shown only while SubType is 0, and the call, chat and
        // finish buttons only after that.
        if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
            //Customer interface
            actionBottomBar.setVisibility(View.VISIBLE);
            offerButton.setVisibility(mChat.SubType == 0 ? View.VISIBLE : View.GONE);
            callButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            chatButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            finishButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            // Green marks the states in which the poster has a choice to make, 2 and 4, matching
            // the branches of the finish handler.
            finishButton.setTextColor(mChat.SubType == 2 || mChat.SubType == 4 ? getActivity().getResources().getColorStateList(R.color.text_green)
                    : getActivity().getResources().getColorStateList(R.color.black_black_small));
        } else if (Math.abs(mChat.OriginalID) == AppConfiguration.get().ACCOUNT_ID) {
            //Master interface
            actionBottomBar.setVisibility(View.VISIBLE);
            offerButton.setVisibility(mChat.SubType == 0 ? View.VISIBLE : View.GONE);
            finishButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            chatButton.setVisibility(View.VISIBLE);
            callButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            // For the worker, green marks SubType 1, the only state in which the worker's finish
            // click does something.
            finishButton.setTextColor(mChat.SubType == 1?getActivity().getResources().getColorStateList(R.color.text_green):
                    getActivity().getResources().getColorStateList(R.color.black_black_small));
        } else {
            //Other users
            actionBottomBar.setVisibility(mChat.SubType ==0 ? View.VISIBLE:View.GONE);
            // Other viewers see the bar only while SubType is 0, and the finish button never; call
            // and chat visibility are still set but stay inside the hidden bar after that.
            offerButton.setVisibility(mChat.SubType == 0 ? View.VISIBLE : View.GONE);
            finishButton.setVisibility(View.GONE);
            callButton.setVisibility(mChat.SubType == 0 ? View.GONE : View.VISIBLE);
            chatButton.setVisibility(View.VISIBLE);
            finishButton.setTextColor(getActivity().getResources().getColorStateList(R.color.black_black_small));
        }

    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Lifecycle calls are passed on to the header holder only when it is a map header; this
        // and the next three overrides follow the same pattern.
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The map header writes its own state into the same bundle that the base class has just
        // filled.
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

        // Matches the registration in onCreateView, so bus events stop only once the fragment
        // itself is destroyed.
        EventBus.getBus().unregister(this);

        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onDestroy();
        }
    }

    /**
     * Fetches the comment thread and, on ret 1, hands it to ChangeOfferState on the UI thread,
     * even when the list is empty; other results and a detached fragment are ignored.
     */
    private void loadMore(Long lastitemtime, boolean fromServer) {

        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, lastitemtime, fromServer, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                if (getActivity() != null) {
                    if (ret == 1) {
                        if (comments.size() > 0) {
                            // Newest first, with the same CreateTime comparison that offerItemJob
                            // uses.
                            Collections.sort(comments, new Comparator<Comment>() {
                                @Override
                                public int compare(Comment lhs, Comment rhs) {
                                    return lhs.CreateTime < rhs.CreateTime ? 1 : -1;
                                }
                            });
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread because ChangeOfferState sets button text
                                // and changes the adapter.
                                ChangeOfferState(comments);
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Derives offer and rejection data from one loaded thread. A non-poster gets isOffered and a
     * matching button label; the poster gets the rebuilt offer list and a count label. Every
     * viewer gets the disapproval comments added as rows.
     */
    private void ChangeOfferState(List<Comment> comments) {
        if (Math.abs(mChat.getAccountId()) != AppConfiguration.get().ACCOUNT_ID) {
            // The flag ends true as soon as one JOB_OFFER comment by this account is found, and
            // false otherwise; an empty list leaves isOffered as it was.
            for (int position = 0; position < comments.size(); position++) {
                if (Math.abs(comments.get(position).getAccountId()) == AppConfiguration.get().ACCOUNT_ID && comments.get(position).CommentType == Comment.COMMENTTYPE_JOB_OFFER) {
                    isOffered = true;
                    break;
                } else {
                    isOffered = false;
                }
            }
            offerButton.setText(isOffered ?getActivity().getString(R.string.del_offer):getActivity().getString(R.string.offer));
        } else{
            // Rebuilt from scratch on each load, so offers deleted on the server drop out of the
            // list.
            if(offerComment.size() !=0){
                offerComment.clear();
            }
            for (int position = 0; position < comments.size(); position++) {
                if(comments.get(position).CommentType == Comment.COMMENTTYPE_JOB_OFFER){
                    offerComment.add(comments.get(position));
                }
            }
            // While SubType is 0 the label shows the offer count; for example, three offers give
            // "3 " followed by the offered text, and any later state shows the plain offer text.
            offerButton.setText(mChat.SubType == 0 ? offerComment.size() + " " + getActivity().getString(R.string.offered) : getActivity().getString(R.string.offer));
        }
        // Filled from the current list only, so earlier reasons are not kept between loads.
        if (reasonData == null) {
            reasonData = new ArrayList<>();
        }
        reasonData.clear();
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).CommentType == Comment.COMMENTTYPE_JOB_DISAPPROVE) {
                reasonData.add(comments.get(i));
            }
        }
        if (reasonData.size() > 0) {
            // Inserting the job entry at index 1 gives the state-title row its data, and the
            // reasons follow at the end. Example: [job] becomes [job, job, r1, r2]. Each load that
            // finds reasons adds these rows again.
            listAdapter.appendData(mItem);
            listAdapter.appendData(reasonData);
        }
    }

    /**
     * Called through the event bus: an add event inserts the comment at index 1 through
     * appendData, and any other event removes it through deleteData.
     */
    @Subscribe
    public void JobCommentDataRefreshEvent(JobCommentDataRefreshEvent event ){
        if (event.add){
            listAdapter.appendData(event.comment);
        }else {
            listAdapter.deleteData(event.comment);
        }
    }

}
