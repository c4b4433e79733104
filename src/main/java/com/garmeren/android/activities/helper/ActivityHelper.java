package com.garmeren.android.activities.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.activeandroid.query.Update;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.OpenDrawEvent;
import com.garmeren.android.fragments.bot.BotActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.service.IMService;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.AddContentDialog;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.module.forum.ForumFormActivity;
import com.garmeren.module.fund.activity.CreateFundActivity;
import com.garmeren.module.market.MarketFormActivity;
import com.garmeren.module.market.MatchFormActivity;
import com.garmeren.module.poker.CreatePokerGameFragment;
import com.garmeren.module.team.CreateTeamActivity;
import com.garmeren.module.team.LeaveTeamEvent;

import java.util.List;

/**
 * Opens the screen for a profile, an event or a top-bar action, and answers the group checks
 * the screens make before they show their admin buttons.
 */
public class ActivityHelper {
    private static final String TAG = "ActivityHelper";

    public static void goProfile(Context context, Long accountId) {
        goProfile(context, accountId, true);
    }

    public static void goProfile(Context context, Long accountId, boolean normal) {
        UserInfoActivity.goActivity(context, accountId, normal);
    }

    /**
     * A user profile opens its owner's profile page; any other event opens its timeline.
     */
    public static void goEvent(Activity activity, Event event) {
        if (event.isUserProfile()) {
            goProfile(activity, Math.abs(event.AccountID));
        } else {
            EventTimelineActivity.goActivity(activity, event.ID);
        }
    }

    /**
     * A fund, forum, match or market channel opens its own form; any other event the post menu:
     * the kinds of content the account can add to it.
     */
    public static void goPost(Context context, Event event) {
        if (event.isFund()) {
            CreateFundActivity.createFund(context, event.ID);
        } else if (event.isForum()) {
            ForumFormActivity.doChatMsgForm(context, event.ID, event.getTitle(), false);
        } else if (event.isMatchPost()) {
            MatchFormActivity.doMarchForm(context, event.ID, event.getTitle(), false);
        } else if (event.isMarket()) {
            MarketFormActivity.doMarketPostForm(context, event.ID, event.getTitle(), false);
        } else {
            AddContentDialog.show((FragmentActivity) context, event.ID);
        }
    }

    /**
     * Tells (maybe on a network thread) whether the signed-in account may post to the event: with
     * a numeric iGroup only that group's members may, else the event must be open for posts
     * (PostPhotoFlag 0) or be the account's own.
     */
    public static void checkEventCanPost(final Activity activity, Long eventId, final AddContentDialog.AddCallback callback) {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                String iGroup = event != null ? event.getTransferInfo("iGroup") : null;
                if (ret != 1) {
                    callback.callback(false, event);
                } else if (!TextUtils.isEmpty(iGroup) && Util.isLong(iGroup)) {
                    isInGroup(activity, Long.parseLong(iGroup), new BaseCallback() {
                        @Override
                        public void callback() {
                            callback.callback(ret == 1, event);
                        }
                    });
                } else {
                    callback.callback(event.PostPhotoFlag == 0
                            || Math.abs(event.AccountID) == AppConfiguration.get().ACCOUNT_ID, event);
                }
            }
        });
    }

    /**
     * Runs a button's action command on the event it belongs to.
     */
    public static void executeActionCommand(final Activity activity, Event event, String action) {
        CLog.i(TAG, "action " + action + " on " + event.ID);
        if (action.startsWith("func://back")) {
            activity.finish();
        } else if (action.startsWith("menu://")) {
            EventBus.getBus().post(new OpenDrawEvent(OpenDrawEvent.LEFT_DRAW, activity.hashCode()));
        } else if (action.startsWith("post://")) {
            goPost(activity, event);
        } else if (action.startsWith("me://")) {
            goProfile(activity, AppConfiguration.get().ACCOUNT_ID);
        } else if (action.startsWith("redirect://")) {
            String id = action.substring("redirect://".length()).trim();
            if (Util.isLong(id)) {
                EventProxy.getInstance().getEvent(Long.parseLong(id), new EventCallback() {
                    @Override
                    public void callback(final Event target) {
                        if (ret == 1) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    goEvent(activity, target);
                                }
                            });
                        }
                    }
                });
            }
        } else if (action.startsWith("addTeam://")) {
            CreateTeamActivity.createTeam(activity);
        } else if (action.startsWith("removeMember://")) {
            // The signed-in account leaves the event through its profile, and the team pages learn
            // of it.
            EventProxy.getInstance().command(event.ID, ":-" + AppConfiguration.get().PROFILE_ID, null, null, true,
                    new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventBus.getBus().post(new LeaveTeamEvent());
                                    }
                                });
                            }
                        }
                    });
        } else if (action.startsWith("groupAdd://")) {
            // A new group room of the event (a team's groups timeline), named first; the host's
            // main fragment makes it from the result of request 43.
            ContainerActivity.goForResult(activity, ContainerActivity.TYPE_ENTER_TEXT, 43, event.getTitle(), null, null,
                    String.valueOf(event.ID));
        } else if (action.startsWith("like://")) {
            // like://<event id>?<a=1&b=2>: a game room of that event, its form answering request 44.
            String target = action.substring("like://".length());
            int query = target.indexOf('?');
            Bundle bundle = new Bundle();
            bundle.putString(CreatePokerGameFragment.TITLE, event.getTitle());
            bundle.putLong(CreatePokerGameFragment.EVENTID, Long.parseLong(query < 0 ? target : target.substring(0, query)));
            bundle.putString(CreatePokerGameFragment.PARA_TEXT, query < 0 ? null : target.substring(query + 1));
            DefaultActivity.goComponent(activity, CreatePokerGameFragment.class.getName(), bundle, 44);
        } else if (action.startsWith("botAdd://")) {
            // A new bot room of the kind picked, in the event (a team's bots timeline).
            final Long eventId = event.ID;
            List<NameValue> kinds = NameValue.list();
            kinds.add(new NameValue("YouTube", BotActivity.YOUTUBE_BOT));
            kinds.add(new NameValue(activity.getString(R.string.ama), BotActivity.AMA_BOT));
            OptionListDialog.show((FragmentActivity) activity, kinds, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int kind) {
                    BotActivity.create(activity, eventId, kind, 0);
                }
            });
        } else if (action.startsWith("http://") || action.startsWith("https://")) {
            BrowserActivity.goActivity(activity, event.DeviceName, action);
        }
    }

    /**
     * Signs out on this device only: the local account is no longer current, the session and the
     * instant messages are closed, and the main screen is brought back, which then asks for a
     * sign-in.
     */
    public static void logoutLocal(Activity activity) {
        new Update(User.class).set("iscurrent=?", 0).execute();
        AppConfiguration.get().ACCOUNT_ID = null;
        AppConfiguration.get().PROFILE_ID = null;
        AppConfiguration.get().GID = null;
        AppConfiguration.save();
        IMService.disconnect(activity);
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * Sets callback.ret to 1 when the signed-in account is a member of the group event (its
     * owner counts as one), else 0. An answer is kept for a day.
     */
    public static void isInGroup(final Context context, final Long groupId, final BaseCallback callback) {
        final Long host = AppConfiguration.get().ACCOUNT_ID;
        int cached = CacheMap.isInGroup(context, host, groupId);
        if (cached != -1) {
            callback.ret = cached;
            callback.callback();
            return;
        }
        EventProxy.getInstance().getEvent(groupId, true, new EventCallback() {
            @Override
            public void callback(Event group) {
                if (ret == 1) {
                    int in = group.m_ConfirmFlag != 0 || Math.abs(group.AccountID) == host ? 1 : 0;
                    CacheMap.saveInGroup(context, host, groupId, in);
                    callback.ret = in;
                } else {
                    callback.ret = 0;
                    callback.error = error;
                }
                callback.callback();
            }
        });
    }
}
