/*
 * Drives the row of per-item actions for one item view: fix, edit, share, forward, favourite,
 * like, delete and report. The constructor wires every button once, and each handler reads the
 * entry field, so bindData must run before any click; share, forward and delete also use the
 * public activity field without a null check. bindData sets colours and visibility from local
 * caches, the entry's own flags and whether the item belongs to the current account. It then
 * fetches the entry's following event and, on the UI thread, chooses between delete and report,
 * sometimes after a group-membership lookup. Favourite, like and delete are only posted on the
 * shared event bus, not performed here.
 */
package com.garmeren.android.view.item;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.EditChatActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.SelectEventActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ToDeleteChatItemEvent;
import com.garmeren.android.events.ToFavChatItemEvent;
import com.garmeren.android.events.ToLikeChatItemEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.BroadcastFixer;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.CustomizedDialog;

import java.io.File;
import java.util.List;

public class ItemActionBarViewHolder extends BaseViewHolder<Entry> {
    private static final String TAG = "ItemActionBarViewHolder";
    public FragmentActivity activity;
    /**
     * Kept in a field so the confirm and cancel handlers of the delete prompt can close the dialog
     * they belong to; each delete tap replaces it.
     */
    private CustomizedDialog dialog;
    /**
     * The currently bound item, set only by bindData and read by every click handler at the moment
     * of the click.
     */
    public Entry entry;
    public View shareBtn;
    public View forwardBtn;
    public ImageView favBtn;
    public ImageView likeBtn;
    public View deleteBtn;
    public View reportBtn;
    public View editBtn;
    public View fixBtn;

    /**
     * Mirrors the like state shown on likeBtn: set by bindData from the cache or the chat's own
     * flag, and flipped by likeBtn clicks.
     */
    public boolean liked = false;
    private boolean bound = false;

    public ItemActionBarViewHolder(View itemView) {
        super(itemView);

        fixBtn = itemView.findViewById(R.id.action_fix_btn);
        editBtn = itemView.findViewById(R.id.action_edit_btn);
        shareBtn = itemView.findViewById(R.id.action_share_btn);
        forwardBtn = itemView.findViewById(R.id.action_forward_btn);
        favBtn = (ImageView) itemView.findViewById(R.id.action_fav_btn);
        likeBtn = (ImageView) itemView.findViewById(R.id.action_like_btn);
        deleteBtn = itemView.findViewById(R.id.action_delete_btn);
        reportBtn = itemView.findViewById(R.id.action_report_btn);
        fixBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The cast assumes a Chat; bindData makes this button visible only for Chat
                // entries owned by the current account.
                final Chat chat = (Chat) entry;
                new BroadcastFixer(fixBtn.getContext(), chat, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> list) {
                        // Only when ret is 1 does the returned PageUrl replace the bound chat's,
                        // so later binds see the new value.
                        if (ret == 1) {
                            chat.PageUrl = c.PageUrl;
                        }
                    }
                }).executeFix();
            }
        });
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Entries with an id of 0 or below are not editable; bindData hides this button
                // for them as well.
                if (entry.getId() > 0) {
                    EditChatActivity.goActivity(v.getContext(), entry.getId());
                }
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (entry.getId() > 0 && entry instanceof Chat) {
                    final Chat chat = (Chat) entry;
                    // A share record is created through ChatProxy first, and the share sheet is
                    // built from what that request returns, because the share URL and account name
                    // come from the returned chat c.
                    ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                        @Override
                        public void callback(Chat c, List<Comment> list) {
                            if (ret == 1 && c != null) {
                                // The title falls back to the message when it is empty. The file
                                // URL is signed through TransferMgr only when one is present;
                                // otherwise null is passed.
                                final ShareEntry entry = new ShareEntry(5, "From " + c.getAccountName() + " (" + shareBtn.getContext().getResources().getString(R.string.app_name) + ")",
                                        !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message,
                                        c.getShareUrl(),
                                        !TextUtils.isEmpty(chat.FileUrl) ?  TransferMgr.signUrl(chat.FileUrl) : null,
                                        c.getAccountName(),
                                        "");
                                // The share sheet is opened on the UI thread because the
                                // callback's thread is not assumed to be that thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShareHelper.sendShare(ItemActivity.instance, entry);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        forwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btn) {
                // The number given to each NameValue is the id that onOptionSelected switches on,
                // so these values and the switch cases below must stay in step.
                if (entry.getId() > 0) {
                    List<NameValue> options = NameValue.list();
                    options.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.forward_channel), 0));
                    options.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.forward_friend_group), 1));
                    options.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.forward_channel_briefcase_top), 2));
                    options.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.forward_room_top), 3));
                    options.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.copy_url), 4));
                    options.add(new NameValue(forwardBtn.getContext().getResources().getString(R.string.copy_internal_url), 5));
                    OptionListDialog.show(activity, options, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int id) {
                            switch (id) {
                                // Choices 0 to 3 open an event picker or a room picker, each with
                                // its own number (5, 6, 7 or 8), which keeps the four forward
                                // targets distinguishable.
                                case 0: {
                                    SelectEventActivity.pickEvent(activity, 5);
                                    break;
                                }
                                case 1: {
                                    SelectRoomActivity.pickRoom(activity, 7);
                                    break;
                                }
                                case 2: {
                                    SelectEventActivity.pickEvent(activity, 6);
                                    break;
                                }
                                case 3: {
                                    SelectRoomActivity.pickRoom(activity, 8);
                                    break;
                                }
                                // Copying the public link needs a share record, so this makes the
                                // same newShareItem request as shareBtn and copies getShareUrl
                                // from the returned chat; non-Chat entries do nothing.
                                case 4:
                                    if (entry instanceof Chat) {
                                        Chat chat = (Chat) entry;
                                        ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                                            @Override
                                            public void callback(Chat c, List<Comment> list) {
                                                if (ret == 1 && c != null) {
                                                    SystemUtil.copy2Clipboard(forwardBtn.getContext(), R.string.copied, c.getShareUrl());
                                                }
                                            }
                                        });
                                    }
                                    break;
                                case 5:
                                    String inUrl = "chat://" + entry.getId();
                                    SystemUtil.copy2Clipboard(forwardBtn.getContext(), R.string.copied, inUrl);
                                    break;
                            }
                        }
                    });
                }
            }
        });
        favBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btn) {
                // Favouriting works one way only: once the button is selected, further taps do
                // nothing until bindData resets it. The button turns red before the event is
                // posted.
                if (entry.getId() > 0 && !favBtn.isSelected()) {
                    favBtn.setSelected(true);
                    favBtn.setColorFilter(Color.RED);
                    EventBus.getBus().post(new ToFavChatItemEvent((Chat)entry, favBtn));
                }
            }
        });
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btn) {
                // A liked item is unliked without checking its id, while liking needs a positive
                // id and an unselected button.
                if (liked) {
                    liked = false;
                    likeBtn.setSelected(false);
                    likeBtn.setColorFilter(mActivity.getResources().getColor(R.color.foreLight));
                    EventBus.getBus().post(new ToLikeChatItemEvent(false));
                } else if (entry.getId() > 0 && !likeBtn.isSelected()) {
                    liked = true;
                    likeBtn.setSelected(true);
                    likeBtn.setColorFilter(Color.RED);
                    EventBus.getBus().post(new ToLikeChatItemEvent(true));
                }
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (entry.getId() > 0) {
                    // Only the sure button posts the delete event; both buttons close the dialog.
                    dialog = new CustomizedDialog();
                    dialog.initView(activity, activity.getString(R.string.delete_this_item));
                    dialog.getSureBtn().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getBus().post(new ToDeleteChatItemEvent((Chat) entry));
                            dialog.cancleDialog();
                        }
                    });
                    dialog.getCancleBtn().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancleDialog();
                        }
                    });
                }
            }
        });
        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (entry.getId() > 0) {
                    new AlertDialog.Builder(reportBtn.getContext())
                            .setMessage(R.string.tip_report_this_item)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The report is filed as a new item in the configured report
                                    // event and carries the reported entry's id, title and account
                                    // name. The dialog closes right away without waiting for the
                                    // request, and the Snackbar appears only when ret is 1.
                                    ChatProxy.getInstance().newShareItem(AppConfiguration.get().reportEventId, entry.getId(),
                                            "Report item ID:(" + entry.getId() + ")", "Title:(" + entry.getTitle() + ") from user : " + entry.getAccountName(), 6, new ChatCallback() {
                                                @Override
                                                public void callback(Chat chat, List<Comment> list) {
                                                    if (ret == 1) {
                                                        Snackbar.make(reportBtn, R.string.tip_reported, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });

    }

    /**
     * Empty, so this row does not resize itself by tile width.
     */
    @Override
    public void setTileWidth(int w) {
    }

    @Override
    public void bindData(Entry data) {
        entry = data;
        // Edit starts visible for any positive id and is hidden again below when the item is not
        // the current account's.
        if (data.getId() > 0) {
            editBtn.setVisibility(View.VISIBLE);
        } else {
            editBtn.setVisibility(View.GONE);
        }
        // A cached favourite is shown red and disabled so it cannot be posted twice. Otherwise the
        // filter and selection are cleared, so binding a new item does not carry over the previous
        // item's state.
        if (CacheMap.hasFavItemId(mActivity, entry.getId()) && entry.getId() > 0) {
            favBtn.setColorFilter(Color.RED);
            favBtn.setEnabled(false);
        } else {
            favBtn.clearColorFilter();
            favBtn.setSelected(false);
            favBtn.setEnabled(true);
        }
        // The like cache takes precedence over the chat's own m_Like flag, and non-Chat entries
        // fall back to the unliked look.
        if (CacheMap.hasLikeItemId(mActivity, entry.getId())) {

            likeBtn.setColorFilter(Color.RED);
            liked = true;
        } else if (entry instanceof Chat) {
            Chat chat = (Chat) entry;
            if (chat.m_Like.intValue() == 1) {
                likeBtn.setColorFilter(Color.RED);
                liked = true;
            } else {
                liked = false;
                likeBtn.setColorFilter(mActivity.getResources().getColor(R.color.foreLight));
                likeBtn.setEnabled(true);
            }
        } else {
            liked = false;
            likeBtn.setColorFilter(mActivity.getResources().getColor(R.color.foreLight));
            likeBtn.setEnabled(true);
        }
        // Account ids are compared by absolute value, so an entry stored with the negated current
        // account id counts as the user's own. Own items hide the like button.
        if (Math.abs(data.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
            likeBtn.setVisibility(View.GONE);
            if (entry instanceof Chat) {
                final Chat chat = (Chat) entry;
                // The fix button needs three things together: a PageUrl, a PageUrl that does not
                // contain vod, and an existing cache folder named after the chat id.
                File cacheFolder = new File(FileUtil.getDirectory("cache"), chat.getId().toString());
                if (chat.PageUrl != null && !chat.PageUrl.contains("vod") && cacheFolder.exists()) {
                    fixBtn.setVisibility(View.VISIBLE);
                } else {
                    fixBtn.setVisibility(View.GONE);
                }
            } else {
                fixBtn.setVisibility(View.GONE);
            }
        } else {
            likeBtn.setSelected(false);
            likeBtn.setVisibility(View.VISIBLE);
            editBtn.setVisibility(View.GONE);
            fixBtn.setVisibility(View.GONE);
        }
        // The delete-or-report choice depends on the entry's following event, so it is made
        // asynchronously. If activity is null, both buttons keep their current visibility, because
        // the result is applied only on that activity's UI thread.
        EventProxy.getInstance().getEvent(entry.getFollowingId(), false, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && event != null) {
                                // Delete is offered when the current account owns either the entry
                                // or the event, with both ids compared by absolute value.
                                if (Math.abs(entry.getAccountId()) == AppConfiguration.get().ACCOUNT_ID
                                        || AppConfiguration.get().ACCOUNT_ID == Math.abs(event.AccountID)) {
                                    deleteBtn.setVisibility(View.VISIBLE);
                                    reportBtn.setVisibility(View.GONE);
                                } else {
                                    // Otherwise the event's group transfer value decides. If it
                                    // parses as a long, membership in that group is checked and a
                                    // ret of 1 offers delete; any other value offers report.
                                    String group = event.getTransferInfo("group");
                                    if (Util.isLong(group)) {
                                        ActivityHelper.isInGroup(itemView.getContext(), Long.parseLong(group), new BaseCallback() {
                                            @Override
                                            public void callback() {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (ret == 1) {
                                                            deleteBtn.setVisibility(View.VISIBLE);
                                                            reportBtn.setVisibility(View.GONE);
                                                        } else {
                                                            deleteBtn.setVisibility(View.GONE);
                                                            reportBtn.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        deleteBtn.setVisibility(View.GONE);
                                        reportBtn.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                // A failed lookup or a null event falls back to offering report.
                                deleteBtn.setVisibility(View.GONE);
                                reportBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });
    }
}
