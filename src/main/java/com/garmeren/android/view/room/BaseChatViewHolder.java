/*
 * Base RecyclerView holder for one chat row. It looks up the sender, time, status, content and
 * checkbox views, binds a Chat's sender, time and send state, and routes taps and long presses.
 * The adapter's mode decides what a tap means: in mode 0 a tap on a child wired to
 * itemClickListener runs the subclass's executeClick. In any other mode the tap toggles selection,
 * and the checkbox is mirrored into adapter.selectedMap keyed by chat ID. A long press outside
 * mode 1 opens an OptionListDialog built from getExtraAction plus forward, favorite, delete for
 * one's own message and more. Selected actions post EventBus events or start activities and
 * services. bindData, setAdapter and setActivity must run before any click, since handlers read
 * chat, adapter and mActivity.
 */
package com.garmeren.android.view.room;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.AiteUserInChatRoomEvent;
import com.garmeren.android.events.EditChatActionEvent;
import com.garmeren.android.events.MultiChatActionEvent;
import com.garmeren.android.events.ResumeMessageEvent;
import com.garmeren.android.events.SwitchRoomModeEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;

import java.util.List;

public abstract class BaseChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Action codes carried by NameValue options and matched in onOptionSelected. COPY, EDIT,
     * DETAIL and RECOGNIZE are handled here, but only a subclass's getExtraAction can offer them.
     */
    public final static int ACTION_COPY = 0;
    public final static int ACTION_EDIT = 1;
    public final static int ACTION_DELETE = 2;
    public final static int ACTION_FORWARD = 3;
    public final static int ACTION_FAVORITE = 4;
    public final static int ACTION_MORE = 5;
    public final static int ACTION_DETAIL = 6;
    public final static int ACTION_RECOGNIZE = 7;

    public final static int ITEMTYPE_TEXT = 0;
    public final static int ITEMTYPE_IMAGE = 1;
    public final static int ITEMTYPE_MAP = 2;
    public final static int ITEMTYPE_BROADCAST = 3;
    public final static int ITEMTYPE_FILE = 4;
    public final static int ITEMTYPE_VIDEO = 5;
    public final static int ITEMTYPE_VOICE = 6;
    public final static int ITEMTYPE_PROFILE = 7;
    public final static int ITEMTYPE_FULL = 8;
    public final static int ITEMTYPE_YOUTUBE = 9;
    public ImageView senderHeadView;
    public TextView senderNameView;
    public TextView sendTimeView;
    public ViewGroup contentLayout;
    public View sendingView;
    public View failureView;
    public View goItemBtn;
    public CheckBox checkBox;
    protected FragmentActivity mActivity;
    public Chat chat;
    protected ChatListAdapter adapter;
    private boolean isHost;
    /**
     * Runs first on every itemClickListener tap, before the mode handling.
     */
    private View.OnClickListener exClickListener;

    public void setAdapter(ChatListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setActivity(FragmentActivity activity) {
        this.mActivity = activity;
    }

    /**
     * The layout must contain every id looked up below; a missing view leaves null, and the
     * listener setup then throws.
     */
    public BaseChatViewHolder(View view, boolean isHost) {
        super(view);
        this.isHost = isHost;
        checkBox = (CheckBox) view.findViewById(R.id.check_box);
        senderHeadView = (ImageView) itemView.findViewById(R.id.sender_head_view);
        senderNameView = (TextView) itemView.findViewById(R.id.sender_name_view);
        sendTimeView = (TextView) itemView.findViewById(R.id.send_time_view);
        contentLayout = (ViewGroup) itemView.findViewById(R.id.content_layout);
        sendingView = itemView.findViewById(R.id.state_sending_tip);
        failureView = itemView.findViewById(R.id.state_send_failure_tip);
        goItemBtn = itemView.findViewById(R.id.go_item_btn);

        senderHeadView.setOnClickListener(this);
        senderHeadView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns true so the long press is consumed and the head's tap handler, which
                // opens the profile, does not also fire.
                EventBus.getBus().post(new AiteUserInChatRoomEvent(Math.abs(chat.AccountID), chat.getAccountName()));
                return true;
            }
        });
        contentLayout.setOnClickListener(this);
        failureView.setOnClickListener(this);
        goItemBtn.setOnClickListener(this);

        // Long presses on the row and on the content both open the option dialog. Row taps go to
        // itemClickListener, while content taps go to onClick.
        view.setOnLongClickListener(this);
        view.setOnClickListener(itemClickListener);
        contentLayout.setOnLongClickListener(this);

        // Keeps selectedMap in step with any check change, including ones made through setChecked
        // from code.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    adapter.selectedMap.remove(chat.ID);
                } else {
                    adapter.selectedMap.put(chat.ID, chat);
                }
            }
        });
    }

    protected View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (exClickListener != null) {
                exClickListener.onClick(v);
            }
            if (adapter != null) {
                // In mode 0 a tap on the row view itself does nothing here; only child views a
                // subclass wires to this listener run executeClick.
                if (adapter.getMode() == 0) {
                    if (v != itemView) {
                        executeClick();
                    }
                } else {
                    // Example: tapping an unchecked row puts the chat into the map, then
                    // setChecked(true) fires the listener above, which repeats the same put.
                    if (checkBox.isChecked()) {
                        adapter.selectedMap.remove(chat.ID);
                    } else {
                        adapter.selectedMap.put(chat.ID, chat);
                    }
                    checkBox.setChecked(!checkBox.isChecked());
                }
            }
        }
    };

    public void bindData(final Chat chat) {
        this.chat = chat;
        String shortname = Util.getShortName(chat.m_FirstName, chat.m_LastName);
        // The avatar is keyed by the absolute account id, with initials and a colour derived from
        // that id, sized to the head view's layout width.
        FaceLoader.load(senderHeadView.getContext(), Math.abs(chat.AccountID), shortname, Util.getBackgroundColor(Math.abs(chat.AccountID)), senderHeadView.getLayoutParams().width, senderHeadView);
        sendTimeView.setText(DateUtil.getDateTimeAgo24(sendTimeView.getContext(), chat.TakenTime));
        senderNameView.setText(chat.getAccountName());

        // State 0 hides both indicators and 2 shows the failure tip. Any other value, such as the
        // 1 set by the retry in onClick, shows the sending tip.
        if (chat.state == 0) {
            sendingView.setVisibility(View.GONE);
            failureView.setVisibility(View.GONE);
        } else if (chat.state == 2) {
            sendingView.setVisibility(View.GONE);
            failureView.setVisibility(View.VISIBLE);
        } else {
            sendingView.setVisibility(View.VISIBLE);
            failureView.setVisibility(View.GONE);
        }
    }

    public void setExClickListener(View.OnClickListener exClickListener) {
        this.exClickListener = exClickListener;
    }

    protected abstract void configClick();

    protected abstract void executeClick();

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sender_head_view) {
            ActivityHelper.goProfile(itemView.getContext(), Math.abs(chat.AccountID));
        } else if (v.getId() == R.id.content_layout) {

        } else if (v.getId() == R.id.state_send_failure_tip) {
            // Marks the message as sending again, so the next bind shows the sending tip, and asks
            // for a resend by chat ID.
            chat.state = 1;
            EventBus.getBus().post(new ResumeMessageEvent(chat.ID));
        } else if (v.getId() == R.id.go_item_btn) {
            ItemActivity.goActivity(itemView.getContext(), chat.FollowingID, chat.ID);
        }
    }

    protected abstract List<NameValue> getExtraAction();

    @Override
    public boolean onLongClick(View v) {
        // In mode 1 no dialog opens, but the press is still consumed by returning true.
        if (adapter.getMode() != 1) {
            // getExtraAction must return a mutable list because the common actions are appended to
            // it.
            List<NameValue> options = getExtraAction();
            options.add(new NameValue(itemView.getContext().getString(R.string.forward), ACTION_FORWARD));

            options.add(new NameValue(itemView.getContext().getString(R.string.favorite), ACTION_FAVORITE));
            // Delete is offered only when the sender's absolute id equals the signed-in
            // ACCOUNT_ID.
            if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                options.add(new NameValue(itemView.getContext().getString(R.string.delete), ACTION_DELETE));
            }
            options.add(new NameValue(itemView.getContext().getString(R.string.more), ACTION_MORE));

            // mActivity must have been set through setActivity.
            OptionListDialog.show(mActivity, options, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int action) {
                    switch (action) {
                        case ACTION_COPY:
                            SystemUtil.copy2Clipboard(itemView.getContext(), R.string.copied, chat.Message);
                            break;
                        case ACTION_EDIT:
                            EventBus.getBus().post(new EditChatActionEvent(chat));
                            break;
                        case ACTION_DETAIL:
                            ItemActivity.goActivity(itemView.getContext(), chat.FollowingID, chat.ID);
                            break;
                        case ACTION_FAVORITE:
                            MultiChatActionEvent favoriteEvent = new MultiChatActionEvent(1);
                            favoriteEvent.addId(chat);
                            EventBus.getBus().post(favoriteEvent);
                            break;
                        case ACTION_FORWARD:
                            MultiChatActionEvent forwardEvent = new MultiChatActionEvent(0);
                            forwardEvent.addId(chat);
                            EventBus.getBus().post(forwardEvent);
                            break;
                        case ACTION_DELETE:
                            MultiChatActionEvent deleteEvent = new MultiChatActionEvent(2);
                            deleteEvent.addId(chat);
                            EventBus.getBus().post(deleteEvent);
                            break;
                        case ACTION_RECOGNIZE:
                            String audioUrl;
                            // A numeric FileUrl means the playable audio is in AudioUrl. An http
                            // URL is signed through TransferMgr, and any other value is used as it
                            // is.
                            if (Util.isInteger(chat.FileUrl)) {
                                audioUrl = chat.AudioUrl;
                            } else if (chat.FileUrl.startsWith("http")) {
                                audioUrl = TransferMgr.signUrl(chat.FileUrl);
                            } else {
                                audioUrl = chat.FileUrl;
                            }

                            // Nothing starts when no URL results; action 1 is passed to
                            // VoicePlayService.
                            if (!TextUtils.isEmpty(audioUrl)) {
                                Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                                intent.putExtra("url", audioUrl);
                                intent.putExtra("action", 1);
                                itemView.getContext().startService(intent);
                            }
                            break;
                        case ACTION_MORE:
                            // Posts SwitchRoomModeEvent with 1, the same value onLongClick checks
                            // against the adapter's mode.
                            EventBus.getBus().post(new SwitchRoomModeEvent(1));
                            break;
                    }
                }
            });
        }
        return true;
    }

    /**
     * Shows the message in a full-screen scrolling popup anchored to this row.
     */
    protected void showTextFullScreen(String message) {
        View popView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.scroll_text, null, false);
        TextView textView = (TextView) popView.findViewById(R.id.text_view);
        textView.setText(message);
        final PopupWindow popWin = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popWin.setFocusable(true);
        popWin.setOutsideTouchable(true);
        // On older Android versions a PopupWindow only dismisses on an outside touch or back press
        // when it has a background.
        popWin.setBackgroundDrawable(new BitmapDrawable());
        popWin.showAtLocation(itemView, Gravity.CENTER, 0, 0);
    }

    public void setCheckVisible(boolean visible) {
        checkBox.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Fires the checkbox listener, so selectedMap changes along with the box.
     */
    public void setChecked(boolean selected) {
        checkBox.setChecked(selected);
    }
}
