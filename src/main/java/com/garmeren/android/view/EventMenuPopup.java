/*
 * Shows the action menu for one event and runs the chosen action: posting the event to the
 * recommend chat, forwarding it, opening a briefcase picker, editing it or deleting it. Edit and
 * delete appear only for the account that owns the event. Server work goes through ChatProxy and
 * EventProxy, whose callbacks treat ret == 1 as success. delete removes an event on the server
 * and, when that event is this popup's own, follows up on the UI thread. forward opens a second
 * option list of forward targets and copy actions.
 */
package com.garmeren.android.view;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.EditEventActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.SelectEventActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.module.team.DeleteTeamEvent;

import java.util.List;

public class EventMenuPopup {

    /**
     * Option ids that popupMenu hands to OptionListDialog and matches in its switch.
     */
    private static final int MENU_RECOMMENDS = 0;
    private static final int MENU_SHARE = 1;
    private static final int MENU_FORWARD = 2;
    private static final int MENU_BRIEFCASE = 3;
    private static final int MENU_EDIT = 4;
    private static final int MENU_DELETE = 5;
    private static final int MENU_CREATE = 6;

    private FragmentActivity mActivity;
    private Event mEvent;

    public EventMenuPopup(FragmentActivity act, Event e) {
        mActivity = act;
        mEvent = e;
    }

    /**
     * Builds the option list in display order and shows it; the listener dispatches on the id of
     * the chosen option.
     */
    public void popupMenu() {

        List<NameValue> menuItems = NameValue.list();
        // Info row showing the event ID. Its id -1 matches no case in the switch below, so
        // choosing it does nothing here.
        menuItems.add(new NameValue("ID:" + mEvent.ID, -1));
        menuItems.add(new NameValue(mActivity.getString(R.string.add_into_recommends), MENU_RECOMMENDS));
        menuItems.add(new NameValue(mActivity.getString(R.string.forward), MENU_FORWARD));
        menuItems.add(new NameValue(mActivity.getString(R.string.add_into_briefcase), MENU_BRIEFCASE));
        // Edit and delete are added only for the owner, when the event's AccountID equals the
        // signed-in ACCOUNT_ID.
        if (mEvent.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
            menuItems.add(new NameValue(mActivity.getString(R.string.edit), MENU_EDIT));
            menuItems.add(new NameValue(mActivity.getString(R.string.delete), MENU_DELETE));
        }
        OptionListDialog.show(mActivity, menuItems, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int id) {
                switch (id) {
                    case MENU_RECOMMENDS: {
                        List<NameValue> paras = NameValue.list();
                        // Uses the cover image when one is set, otherwise the host photo.
                        paras.add(new NameValue("fileurl", !TextUtils.isEmpty(mEvent.CoverUrl) ? mEvent.CoverUrl : mEvent.HostPhotoUrl));
                        paras.add(new NameValue("referenceid", mEvent.ID));
                        paras.add(new NameValue("title", mEvent.DeviceName));

                        paras.add(new NameValue("type", Chat.TYPE_SHARE));
                        paras.add(new NameValue("subtype", 1));

                        // Posts a share-type chat item that refers to this event into the chat
                        // whose id is AppConfiguration's recommendId.
                        ChatProxy.getInstance().chatApi(AppConfiguration.get().recommendId, null, paras, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> list) {
                                if (ret == 1 && chat != null) {
                                    if (mActivity != null)
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mActivity, R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                }
                            }
                        });
                        break;
                    }
                    case MENU_SHARE:
                        // A share item is created on the server first, because the share URL and
                        // the account name come from the returned Chat.
                        ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, mEvent.ID, mEvent.DeviceName, mEvent.Description, 0, new ChatCallback() {
                            @Override
                            public void callback(Chat c, List<Comment> list) {
                                if (ret == 1 && c != null) {
                                    // The cover URL is signed through TransferMgr before it is
                                    // handed to the share. With no cover, the entry carries a null
                                    // image.
                                    ShareEntry shareEntry = new ShareEntry(5, "From " + c.getAccountName() + " (" + mActivity.getString(R.string.app_name) + ")", mEvent.DeviceName, c.getShareUrl(), !TextUtils.isEmpty(mEvent.CoverUrl) ? TransferMgr.signUrl(mEvent.CoverUrl) : null, c.getAccountName(), "");
                                    ShareHelper.sendShare(mActivity, shareEntry);
                                }
                            }
                        });
                        break;
                    case MENU_FORWARD:
                        forward();
                        break;
                    case MENU_BRIEFCASE:
                        SelectEventActivity.pickEvent(mActivity, 19);
                        break;
                    case MENU_EDIT:
                        EditEventActivity.goEdit(mActivity, mEvent.ID);
                        break;
                    case MENU_DELETE:
                        // Deletion waits for confirmation; the cancel button only dismisses the
                        // dialog.
                        new AlertDialog.Builder(mActivity).setMessage(R.string.delete_this_item)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Sends the server delete. Closing the screen and the team
                                        // cleanup happen in delete's callback.
                                        delete(mEvent.ID);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                        break;
                }
            }
        });
    }
    /**
     * Deletes an event on the server. For the current event it closes the timeline screen, and for
     * a team event (StartUp 35) also deletes its linked chat, stream and bot events and posts
     * DeleteTeamEvent.
     */
    public void delete(Long eventId){
        EventProxy eventProxy = EventProxy.getInstance();
        eventProxy.deleteEvent(eventId, new BaseCallback() {
            @Override
            public void callback() {
                // Only a successful delete of this popup's own event goes further. The three
                // linked ids deleted below differ from mEvent.ID, so their callbacks stop here and
                // the recursion goes only one level deep.
                if (ret == 1 && mActivity != null && eventId.longValue() == mEvent.ID.longValue()) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The event no longer exists on the server, so its timeline screen is
                            // closed.
                            if (mActivity instanceof EventTimelineActivity) {
                                mActivity.finish();
                            }
                            // Each linked id comes from the event's transfer info and must parse
                            // as a long. DeleteTeamEvent is posted as soon as the three delete
                            // requests are sent, without waiting for their results.
                            if(mEvent.StartUp == Event.STARTUP_TEAM){
                                // a team event also owns its chat, stream and bot events
                                delete(Long.parseLong(mEvent.getTransferInfo("TeamChatId")));
                                delete(Long.parseLong(mEvent.getTransferInfo("TeamStreamId")));
                                delete(Long.parseLong(mEvent.getTransferInfo("TeamBotId")));
                                EventBus.getBus().post(new DeleteTeamEvent(mEvent));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Second-level menu. Options 0 to 3 open an event picker or a room picker with a different
     * numeric argument each, option 4 copies a server share URL, and option 5 copies an in-app
     * link.
     */
    public void forward() {
        List<NameValue> optionList = NameValue.list();
        optionList.add(new NameValue(mActivity.getResources().getString(R.string.forward_channel), 0));
        optionList.add(new NameValue(mActivity.getResources().getString(R.string.forward_friend_group), 1));
        optionList.add(new NameValue(mActivity.getResources().getString(R.string.forward_channel_briefcase_top), 2));
        optionList.add(new NameValue(mActivity.getResources().getString(R.string.forward_room_top), 3));
        optionList.add(new NameValue(mActivity.getResources().getString(R.string.copy_url), 4));
        optionList.add(new NameValue(mActivity.getResources().getString(R.string.copy_internal_url), 5));
        OptionListDialog.show(mActivity, optionList, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int id) {
                switch (id) {
                    case 0:
                        SelectEventActivity.pickEvent(mActivity, 5);
                        break;
                    case 1:
                        SelectRoomActivity.pickRoom(mActivity, 7);
                        break;
                    case 2:
                        SelectEventActivity.pickEvent(mActivity, 6);
                        break;
                    case 3:
                        SelectRoomActivity.pickRoom(mActivity, 8);
                        break;
                    case 4:
                        // The public URL exists only after the server creates a share item, so the
                        // copy happens in the callback and only on success.
                        ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, mEvent.ID, mEvent.DeviceName, mEvent.Description, 0, new ChatCallback() {
                            @Override
                            public void callback(Chat c, List<Comment> list) {
                                if (ret == 1 && c != null) {
                                    SystemUtil.copy2Clipboard(mActivity, R.string.copied, c.getShareUrl());
                                }
                            }
                        });
                        break;
                    case 5:
                        String inUrl = "event://" + mEvent.getId();
                        SystemUtil.copy2Clipboard(mActivity, R.string.copied, inUrl);
                        break;
                }
            }
        });
    }

}
