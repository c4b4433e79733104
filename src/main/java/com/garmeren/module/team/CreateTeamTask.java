/*
 * Creates a team on the server in stages and hands the resulting Event to CreateCallback on the UI
 * thread. Three channel events (chat, stream, bot) are requested first; when all three succeed,
 * the team event is created with their ids in its transferinfo. Success of the team event adds the
 * signed-in profile as a member, creates two default rooms and sets each channel's originalid to
 * the team id. Progress lives in flags and the done booleans, so start() can be called again after
 * a failure and resume from the unfinished steps.
 */
package com.garmeren.module.team;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

import java.util.List;

public class CreateTeamTask{
    public interface CreateCallback{
        void callback(Event team);
    }

    private Activity mActivity;
    private ProgressDialog progressDialog;
    private CreateCallback mCallback;
    private Event mTeam;
    private String teamTitle;

    /**
     * Indexed by the CHANNEL_* and ADD_HOST_MEMBER constants; an entry turns true when that step
     * completes.
     */
    private boolean[] flags = {false, false, false, false, false};
    /**
     * memberAdded mirrors flags[ADD_HOST_MEMBER]; it and the two room flags below gate
     * createFinish.
     */
    private boolean memberAdded = false;
    private boolean defaultChatCreated = false;
    private boolean defaultBotCreated = false;

    private static final int CHANNEL_CHAT = 0;
    private static final int CHANNEL_STREAM = 1;
    private static final int CHANNEL_BOT = 2;
    private static final int CHANNEL_TEAM = 3;
    private static final int ADD_HOST_MEMBER = 4;

    /**
     * Server ids of the created events, indexed from CHANNEL_CHAT to CHANNEL_TEAM and 0 until that
     * event succeeds; ADD_HOST_MEMBER (4) is past its end.
     */
    private Long[] ids = {0L, 0L, 0L, 0L};

    public CreateTeamTask(Activity activity, String title, CreateCallback callback){
        teamTitle = title;
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * A new progress dialog is created and shown on each call.
     */
    public void start(){
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.show();

        // Example: if chat and bot succeed but stream fails, a retry finds only
        // flags[CHANNEL_STREAM] false and re-sends that request. Its success then sees all three
        // flags set and starts the team event.
        if(flags[CHANNEL_CHAT] && flags[CHANNEL_STREAM] && flags[CHANNEL_BOT]){
            if(flags[CHANNEL_TEAM]){
                if(!flags[ADD_HOST_MEMBER])
                    addHostAsMember();
                // With the team already created, only the member add and the rooms not yet done
                // are repeated.
                if(!defaultChatCreated)
                    createDefaultRoom(teamTitle + " Talk", Like.TYPE_GROUP_ALERT_ON, ids[CHANNEL_CHAT]);
                if(!defaultBotCreated)
                    createDefaultRoom(teamTitle + " Bulletin Board", Like.TYPE_OFFICIAL_ALERT_ON, ids[CHANNEL_BOT]);
            }
            else{
                createEvent(CHANNEL_TEAM);
            }
        }
        else{
            // The missing channel requests run concurrently; whichever callback completes the set
            // starts the team event.
            if(!flags[CHANNEL_CHAT])createEvent(CHANNEL_CHAT);
            if(!flags[CHANNEL_STREAM])createEvent(CHANNEL_STREAM);
            if(!flags[CHANNEL_BOT])createEvent(CHANNEL_BOT);
        }
    }

    /**
     * Builds the parameters for one channel type and sends them as a new event, with a null id.
     * Any other type returns without a request.
     */
    private void createEvent(final int channelType) {
        List<NameValue> params = NameValue.list();
        if (channelType == CHANNEL_CHAT) {
            params.add(new NameValue("startup", 2));
            params.add(new NameValue("title", "Groups"));
            params.add(new NameValue("actionurl", "like://1037556?q=referenceid=this"));
            params.add(new NameValue("transferinfo", "#timeline #rtAct=groupAdd:// #rtIcon=icon_add #room #iCMD=:@"));
        } else if (channelType == CHANNEL_STREAM) {
            params.add(new NameValue("startup", Event.STARTUP_BROADCAST));
            params.add(new NameValue("title", "Streams"));
            params.add(new NameValue("transferinfo", "#rtAct=post:// #rtIcon=icon_add #iCMD=:"));
        } else if (channelType == CHANNEL_BOT) {
            params.add(new NameValue("startup", 2));
            params.add(new NameValue("title", "Bots"));
            params.add(new NameValue("actionurl", "like://1037556?q=referenceid=this"));
            params.add(new NameValue("transferinfo", "#timeline #rtAct=botAdd:// #rtIcon=icon_add #room #iCMD=:%%"));
        } else if (channelType == CHANNEL_TEAM) {
            params.add(new NameValue("weekendflag", 12));
            params.add(new NameValue("startup", Event.STARTUP_TEAM));
            params.add(new NameValue("title", teamTitle));
            // Embeds the three channel ids from ids, so it is only correct once all three channel
            // events have succeeded.
            String transferInfo =
                    "#itext=Search #itextLocalOnly "
                            + "#timeline "
                            + "#rtAct=addMember:// "
                            + "#TeamIcon=icon_team_home #TeamChatIcon=icon_team_chat #TeamStreamIcon=icon_team_stream #TeamBotIcon=icon_team_bot #TeamMeIcon=icon_team_me "
                            + "#rtIcon=icon_add #iCMD=: #TeamChatId=" + ids[CHANNEL_CHAT]
                            + " #TeamStreamId=" + ids[CHANNEL_STREAM] + " #TeamBotId=" + ids[CHANNEL_BOT]
                            + " #Style=" + 31 + " #teamFreeMax=" + 5 + " #teamMax=" + 50;
            params.add(new NameValue("transferinfo", transferInfo));
        } else {
            return;
        }

        EventProxy.getInstance().eventApi(null, params, new EventCallback() {
            @Override
            public synchronized void callback(Event item) {
                if (ret == 1) {
                    // Each success records its id. A channel success marks its flag and, if it was
                    // the last of the three, chains to the team event.
                    ids[channelType] = item.ID;
                    if (channelType < CHANNEL_TEAM) {
                        flags[channelType] = true;
                        if (flags[CHANNEL_CHAT] && flags[CHANNEL_STREAM] && flags[CHANNEL_BOT]) {
                            createEvent(CHANNEL_TEAM);
                        }
                    } else {
                        // mTeam has to be set before addHostAsMember and updateChannelOriginalId,
                        // which read mTeam.ID.
                        mTeam = item;
                        flags[CHANNEL_TEAM] = true;

                        addHostAsMember();
                        // The Talk room references the chat channel and the Bulletin Board room
                        // references the bot channel.
                        createDefaultRoom(teamTitle + " Talk", Like.TYPE_GROUP_ALERT_ON, ids[CHANNEL_CHAT]);
                        createDefaultRoom(teamTitle + " Bulletin Board", Like.TYPE_OFFICIAL_ALERT_ON, ids[CHANNEL_BOT]);

                        updateChannelOriginalId(ids[CHANNEL_CHAT]);
                        updateChannelOriginalId(ids[CHANNEL_BOT]);
                        updateChannelOriginalId(ids[CHANNEL_STREAM]);
                    }
                }
                else{
                    // Any ret other than 1 stops with a retry prompt; the step's flag stays false,
                    // so start() repeats it.
                    failed();
                }
            }
        });
    }

    /**
     * Sends ":+" plus the signed-in PROFILE_ID as a command on the team event; mTeam has to be set
     * first.
     */
    private void addHostAsMember(){
        // The success flag is set whatever the command's result.
        EventProxy.getInstance().command(mTeam.ID, ":+" + AppConfiguration.get().PROFILE_ID, null, null, new CommandCallback(){
            @Override
            public void callback(){
                memberAdded = flags[ADD_HOST_MEMBER] = true;
                createFinish();
            }
        });
    }

    /**
     * Creates a room as a Like under EVENT_CHAT with the given title, type and referenceid (the
     * channel id). It then adds the room and the account by command. TYPE_GROUP_ALERT_ON marks the
     * Talk room done; any other type marks the Bulletin Board done.
     */
    private void createDefaultRoom(String title, final int type, Long channelId) {
        List<NameValue> paras = NameValue.list();
        paras.add(new NameValue("title", title));
        paras.add(new NameValue("type", type));
        paras.add(new NameValue("referenceid", channelId));
        LikeProxy.getInstance().likeApi(Event.EVENT_CHAT, null, paras, new LikeCallback() {
            @Override
            public void callback(Like item) {
                if (ret != 1 || item == null) {
                    failed();
                } else {
                    // The room is only counted as created after this second command's
                    // callback.
                    String command = ":+" + item.ID + "+@" + AppConfiguration.get().ACCOUNT_ID + "|";
                    EventProxy.getInstance().command(Event.EVENT_CHAT, command, null, null, new CommandCallback(){
                        @Override
                        public void callback(){
                            if(type == Like.TYPE_GROUP_ALERT_ON){
                                defaultChatCreated = true;
                            }
                            else{
                                defaultBotCreated = true;
                            }
                            createFinish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Points the given channel event's originalid at the team. The result is ignored, so this step
     * neither calls failed() nor holds back createFinish.
     */
    private void updateChannelOriginalId(Long channelId) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("originalid", mTeam.ID));
        EventProxy.getInstance().eventApi(channelId, params, new EventCallback() {
            @Override
            public void callback(Event event) {
            }
        });
    }

    /**
     * On any failure the dialog is hidden and the user is asked to retry; start() then skips the
     * steps already done.
     */
    private void failed(){
        hideProgress();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, "Create failed, please retry.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Dismissal is posted with runOnUiThread, so this may be called from any thread.
     */
    private void hideProgress(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // several failed requests may each ask to hide the same dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    private void createFinish(){
        // The member add and each room call this; the callback runs only when all three are done.
        if(memberAdded && defaultChatCreated && defaultBotCreated){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.callback(mTeam);
                }
            });

            // hideProgress checks for null again on the UI thread before dismissing.
            if(progressDialog != null && progressDialog.isShowing())
                hideProgress();
        }
    }
}
